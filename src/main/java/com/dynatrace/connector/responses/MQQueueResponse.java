/*
 * Combines the status, inquiry and reset parts for one queue under its name.
 */
package com.dynatrace.connector.responses;

public class MQQueueResponse {
	private String name;
	/**
	 * None of the three parts is set by the constructor, so status, inquiry and reset are each
	 * null until their setters are called, and readers need to check for that.
	 */
	private MQQueueStatusResponse status;
	private MQQueueInquiryResponse inquiry;
	private MQQueueResetResponse reset;

	public MQQueueResponse(String name){
		this.name = name;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MQQueueStatusResponse getStatus() {
		return status;
	}

	public void setStatus(MQQueueStatusResponse status) {
		this.status = status;
	}

	public MQQueueInquiryResponse getInquiry() {
		return inquiry;
	}

	public void setInquiry(MQQueueInquiryResponse inquiry){
		this.inquiry = inquiry;
	}

	public MQQueueResetResponse getReset() {
		return reset;
	}

	public void setReset(MQQueueResetResponse reset) {
		this.reset = reset;
	}

}
