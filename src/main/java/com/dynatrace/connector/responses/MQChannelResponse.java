/*
 * Mutable holder for one channel's name, status, type, job name and traffic counters. The
 * constructor zeroes every counter and sets the last-message date and time to empty strings.
 */
package com.dynatrace.connector.responses;

public class MQChannelResponse {
	/**
	 * Set from the constructor argument; setName can later replace it.
	 */
	private String channelName;
	/**
	 * Not set by the constructor, so it stays null until setStatus is called, unlike the date and
	 * time strings.
	 */
	private String channelStatus;
	private int channelMessages;
	private int channelBytesSent;
	private int channelBytesReceived;
	private int channelBuffersSent;
	private int channelBuffersReceived;
	/**
	 * Date and time are kept as two separate strings; both are "" until set, so an empty value
	 * means no message time was recorded.
	 */
	private String channelLastMessageDate;
	private String channelLastMessageTime;
	private int channelCurrentSharingConvs;
	/**
	 * Stays null until setJobName is called.
	 */
	private String channelJobName;
	/**
	 * Stored as an int code, 0 until setChannelType is called.
	 */
	private int channelType;

	/**
	 * Every int counter and the type start at 0 and the date and time at "", so a response that is
	 * never filled reports zeros rather than nulls.
	 */
	public MQChannelResponse(String name){
		channelName = name;
		channelMessages = 0;
		channelBytesSent = 0;
		channelBytesReceived = 0;
		channelBuffersSent = 0;
		channelBuffersReceived = 0;
		channelLastMessageDate = "";
		channelLastMessageTime = "";
		channelCurrentSharingConvs = 0;
		channelType = 0;
	}
	public String getName() {
		return channelName;
	}

	public void setName(String name) {
		channelName = name;
	}

	public String getStatus() {
		return channelStatus;
	}

	public void setStatus(String status) {
		channelStatus = status;
	}

	public int getMessages() {
		return channelMessages;
	}

	public void setMessages(int messages) {
		channelMessages = messages;
	}

	public int getBytesSent() {
		return channelBytesSent;
	}

	public void setBytesSent(int bytesSent) {
		channelBytesSent = bytesSent;
	}

	public int getBytesReceived() {
		return channelBytesReceived;
	}

	public void setBytesReceived(int bytesReceived) {
		channelBytesReceived = bytesReceived;
	}

	public int getBuffersSent() {
		return channelBuffersSent;
	}

	public void setBuffersSent(int buffersSent) {
		channelBuffersSent = buffersSent;
	}

	public int getBuffersReceived() {
		return channelBuffersReceived;
	}

	public void setBuffersReceived(int buffersReceived) {
		channelBuffersReceived = buffersReceived;
	}

	public String getLastMessageDate() {
		return channelLastMessageDate;
	}

	public void setLastMessageDate(String lastMessageDate) {
		channelLastMessageDate = lastMessageDate;
	}

	public String getLastMessageTime() {
		return channelLastMessageTime;
	}

	public void setLastMessageTime(String lastMessageTime) {
		channelLastMessageTime = lastMessageTime;
	}

	public int getCurrentSharingConvs() {
		return channelCurrentSharingConvs;
	}

	public void setCurrentSharingConvs(int currentSharingConvs) {
		channelCurrentSharingConvs = currentSharingConvs;
	}
	public int getChannelType(){
		return channelType;
	}
	public void setChannelType(int channelType){
		this.channelType = channelType;
	}
	public void setJobName(String jobName){
		this.channelJobName = jobName;
	}
}
