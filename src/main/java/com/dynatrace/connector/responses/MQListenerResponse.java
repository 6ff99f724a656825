/*
 * Holds one listener's name, IP, protocol, port and status.
 */
package com.dynatrace.connector.responses;

public class MQListenerResponse {
	private String listenerName = "";
	private String listenerIp = "";
	/**
	 * Unlike the other string fields, protocol has no initializer, so it is null until setProtocol
	 * is called.
	 */
	private String listenerProtocol;
	/**
	 * 0 means no port has been set yet.
	 */
	private int listenerPort = 0;
	private String listenerStatus = "";

	public String getName() {
		return listenerName;
	}

	public void setName(String name) {
		listenerName = name;
	}

	public String getStatus() {
		return listenerStatus;
	}

	public void setStatus(String status) {
		listenerStatus = status;
	}

	public String getIp() {
		return listenerIp;
	}

	public void setIp(String ip) {
		this.listenerIp = ip;
	}

	public String getProtocol() {
		return listenerProtocol;
	}

	public void setProtocol(String protocol) {
		this.listenerProtocol = protocol;
	}

	public int getPort() {
		return listenerPort;
	}

	public void setPort(int port) {
		this.listenerPort = port;
	}
}
