package com.dynatrace.connector.responses;

/**
 * Error state of a connection or collection pass. The message stays null while there is no error.
 */
public class MQErrorResponse {
	private boolean error;
	private String errorMessage;

	public MQErrorResponse(boolean error, String errorMessage) {
		this.error = error;
		this.errorMessage = errorMessage;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
