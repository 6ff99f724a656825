package com.dynatrace.connector.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the results of one metrics collection: properties, queue manager data, and lists of
 * queues, channels and listeners.
 */
public class MQMetricsResponse {
	private MQPropertiesResponse properties;
	private MQQueueManagerResponse queueManager;
	private List<MQQueueResponse> queues;
	private List<MQChannelResponse> channels;

	private List<MQListenerResponse> listeners;

	/**
	 * Creates every part up front, so the getters return non-null objects unless a setter is later
	 * passed null.
	 */
	public MQMetricsResponse(){
		properties = new MQPropertiesResponse();
		queueManager = new MQQueueManagerResponse();
		queues = new ArrayList<>();
		channels = new ArrayList<>();
		listeners = new ArrayList<>();
	}

	public List<MQQueueResponse> getQueues() {
		return queues;
	}
	/**
	 * Replaces the list reference outright; a list obtained earlier from getQueues is no longer
	 * attached, and the same applies to setChannels and setListeners.
	 */
	public void setQueues(List<MQQueueResponse> queues){
		this.queues = queues;
	}
	public List<MQChannelResponse> getChannels(){
		return channels;
	}
	public void setChannels(List<MQChannelResponse> channels){
		this.channels = channels;
	}

	public List<MQListenerResponse> getListeners(){
		return listeners;
	}

	public void setListeners(List<MQListenerResponse> listeners){
		this.listeners = listeners;
	}

	public MQPropertiesResponse getProperties() {
		return properties;
	}

	public void setProperties(MQPropertiesResponse properties) {
		this.properties = properties;
	}

	public MQQueueManagerResponse getQueueManager() {
		return queueManager;
	}

	public void setQueueManager(MQQueueManagerResponse queueManager) {
		this.queueManager = queueManager;
	}
}
