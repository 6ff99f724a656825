/*
 * Holds per-queue inquiry values: maximum depth, get and put inhibit codes, QSG disposition, and
 * the depth high and low limits.
 */
package com.dynatrace.connector.responses;

public class MQQueueInquiryResponse {
	/**
	 * transient keeps the name out of Java serialization and out of any serializer that honours
	 * the modifier, so only the numeric fields are written.
	 */
	private transient String queueName;
	private int queueMaxQueueDepth;
	private int queueInhibitGet;
	private int queueInhibitPut;

	/**
	 * The constructor sets this to -1, so an unset value differs from 0.
	 */
	private int qsgDisposition;

	/**
	 * The high and low depth limits are not touched by the constructor, so both stay 0 until set.
	 */
	private int queueDepthHighLimit;

	private int queueDepthLowLimit;

	/**
	 * Zeroes the inhibit codes and max depth and sets qsgDisposition to -1.
	 */
	public MQQueueInquiryResponse(String name) {
		queueName = name;
		queueInhibitGet = 0;
		queueInhibitPut = 0;
		queueMaxQueueDepth = 0;
		qsgDisposition = -1;
	}

	public int getMaxQueueDepth(){
		return queueMaxQueueDepth;
	}

	public void setMaxQueueDepth(int maxQueueDepth){
		queueMaxQueueDepth = maxQueueDepth;
	}

	public int getInhibitGet(){
		return queueInhibitGet;
	}

	public void setInhibitGet(int inhibitGet){
		queueInhibitGet = inhibitGet;
	}

	public int getInhibitPut(){
		return queueInhibitPut;
	}

	public void setInhibitPut(int inhibitPut){
		queueInhibitPut = inhibitPut;
	}

	public String getName(){
		return queueName;
	}
	public void setName(String name){
		queueName = name;
	}

	public void setQsgDisposition(int qsgDisposition){
		this.qsgDisposition = qsgDisposition;
	}
	public int getQsgDisposition(){
		return qsgDisposition;
	}
	public void setQDepthHighLimit(int qDepthHighLimit){queueDepthHighLimit = qDepthHighLimit;}
	public int getQDepthHighLimit(){return  queueDepthHighLimit;}
	public void setQDepthLowLimit(int qDepthLowLimit){queueDepthLowLimit = qDepthLowLimit;}
	public int getQDepthLowLimit(){return  queueDepthLowLimit;}
}
