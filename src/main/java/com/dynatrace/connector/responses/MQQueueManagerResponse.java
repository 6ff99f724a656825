/*
 * Holds a queue manager's name, status, connection count and active channel count. The strings
 * start as "" and the counts as 0.
 */
package com.dynatrace.connector.responses;

public class MQQueueManagerResponse {
	private String qmName = "";
	private String qmStatus = "";
	/**
	 * Both counts stay 0 until set, so a queue manager that was never filled in reports zero
	 * connections and channels.
	 */
	private int qmConnections = 0;
	private int qmActiveChannels = 0;

	public String getName(){
		return qmName;
	}

	public void setName(String name){
		qmName = name;
	}

	public String getStatus(){
		return qmStatus;
	}

	public void setStatus(String status){
		qmStatus = status;
	}

	public int getConnections(){
		return qmConnections;
	}

	public void setConnections(int connections){
		qmConnections = connections;
	}

	public int getActiveChannels(){
		return qmActiveChannels;
	}

	public void setActiveChannels(int activeChannels){
		qmActiveChannels = activeChannels;
	}

}
