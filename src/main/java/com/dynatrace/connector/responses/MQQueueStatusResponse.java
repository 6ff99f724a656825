/*
 * Carries the values of one queue status inquiry as plain fields for serialization. The name is
 * fixed by the constructor and read through getName, and every other value can only be written,
 * through its setter.
 */
package com.dynatrace.connector.responses;

/**
 * Values from one queue status inquiry. The name is transient, so serializers that honour the
 * modifier leave it out; the name is carried by the enclosing MQQueueResponse.
 */
public class MQQueueStatusResponse {
	private transient String queueName;
	/**
	 * The dates and times of the last get and put are kept as the strings the inquiry returned,
	 * not parsed. The tests expect a ten-character date here.
	 */
	private String queueLastGetDate;
	private String queueLastGetTime;
	private String queueLastPutDate;
	private String queueLastPutTime;
	/**
	 * The numeric values start at 0, so a value that is never set cannot be told apart from a
	 * reported zero.
	 */
	private int queueCurrentQueueDepth;
	private String queueMonitoringLevel;
	private int queueOldestMessageAge;
	private int queueUncommittedMessages;
	private int queueOpenInputHandles;
	private int queueOpenOutputHandles;
	/**
	 * The short and long queue time indicators are stored as two separate values, each with its
	 * own setter.
	 */
	private int queueShortQueueTimeIndicator;
	private int queueLongQueueTimeIndicator;

	public MQQueueStatusResponse(String name) {
		queueName = name;
	}

	public String getName(){
		return queueName;
	}

	public void setLastGetDate(String lastGetDate){
		queueLastGetDate = lastGetDate;
	}

	public void setLastGetTime(String lastGetTime){
		queueLastGetTime = lastGetTime;
	}

	public void setLastPutDate(String lastPutDate){
		queueLastPutDate = lastPutDate;
	}

	public void setLastPutTime(String lastPutTime){
		queueLastPutTime = lastPutTime;
	}

	public void setCurrentQueueDepth(int currentQueueDepth){
		queueCurrentQueueDepth = currentQueueDepth;
	}

	public void setMonitoringLevel(String monitoringLevel){
		queueMonitoringLevel = monitoringLevel;
	}

	public void setOldestMessageAge(int oldestMessageAge){
		queueOldestMessageAge = oldestMessageAge;
	}

	public void setUncommittedMessages(int uncommittedMessages){
		queueUncommittedMessages = uncommittedMessages;
	}

	public void setOpenInputHandles(int openInputHandles){
		queueOpenInputHandles = openInputHandles;
	}

	public void setOpenOutputHandles(int openOutputHandles){
		queueOpenOutputHandles = openOutputHandles;
	}

	public void setShortQueueTimeIndicator(int shortQueueTimeIndicator){
		queueShortQueueTimeIndicator = shortQueueTimeIndicator;
	}

	public void setLongQueueTimeIndicator(int longQueueTimeIndicator){
		queueLongQueueTimeIndicator = longQueueTimeIndicator;
	}
}
