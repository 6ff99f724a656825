/*
 * Holds a queue's enqueue count, dequeue count and time since the last reset, along with its name.
 */
package com.dynatrace.connector.responses;

public class MQQueueResetResponse {
	/**
	 * transient excludes the name from Java serialization and from serializers that honour the
	 * modifier.
	 */
	private transient String queueName;
	private int queueEnqueue;
	private int queueDequeue;
	private int queueTimeSinceLastReset;

	/**
	 * All three counters start at -1, so a reset that was never filled in can be told apart from
	 * real zero counts.
	 */
	public MQQueueResetResponse(String name) {
		queueName = name;
		queueEnqueue = -1;
		queueDequeue = -1;
		queueTimeSinceLastReset = -1;
	}

	public int getEnqueue(){
		return queueEnqueue;
	}

	public void setEnqueue(int enqueue){
		queueEnqueue = enqueue;
	}

	public int getDequeue(){
		return queueDequeue;
	}

	public void setDequeue(int dequeue){
		queueDequeue = dequeue;
	}

	public int getTimeSinceLastReset(){
		return queueTimeSinceLastReset;
	}

	public void setTimeSinceLastReset(int timeSinceLastReset){
		queueTimeSinceLastReset = timeSinceLastReset;
	}

	public String getName(){
		return queueName;
	}
	public void setName(String name){
		queueName = name;
	}
}
