/*
 * Holds one remote queue definition: the local name, the remote queue, its remote queue manager,
 * and the clusters it is visible in. All three names start as "" and the visibility list starts
 * empty.
 */
package com.dynatrace.connector.responses;

import java.util.ArrayList;
import java.util.List;

public class MQClusterRemoteQueueResponse {
	private String localQueue = "";
	private String remoteQueue = "";
	private String remoteQueueManager = "";
	private List<String> clusterVisibility = new ArrayList<>();

	public String getLocalQueue() {
		return localQueue;
	}

	public void setLocalQueue(String name) {
		localQueue = name;
	}

	public String getRemoteQueue() {
		return remoteQueue;
	}

	public void setRemoteQueue(String name) {
		remoteQueue = name;
	}

	public String getRemoteQueueManager() {
		return remoteQueueManager;
	}

	public void setRemoteQueueManager(String name) {
		remoteQueueManager = name;
	}

	public List<String> getClusterVisibility() {
		return clusterVisibility;
	}

	/**
	 * Appends to the same list that getClusterVisibility returns; duplicates are kept.
	 */
	public void addClusterVisibility(String name) {
		this.clusterVisibility.add(name);
	}
}
