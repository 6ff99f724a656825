/*
 * Holds a local queue name and the clusters it is visible in; the name starts as "" and the list
 * starts empty.
 */
package com.dynatrace.connector.responses;

import java.util.ArrayList;
import java.util.List;

public class MQClusterQueueResponse {
	private String localQueue = "";
	private List<String> clusterVisibility = new ArrayList<>();

	public String getLocalQueue() {
		return localQueue;
	}

	public void setLocalQueue(String name) {
		localQueue = name;
	}

	public List<String> getClusterVisibility() {
		return clusterVisibility;
	}

	/**
	 * Appends to the live list without checking for duplicates, so adding the same cluster twice
	 * stores it twice.
	 */
	public void addClusterVisibility(String name) {
		this.clusterVisibility.add(name);
	}
}
