/*
 * Holds one alias queue, the queue it resolves to, and the cluster names it is visible in. Both
 * names start as "" and the visibility list starts empty.
 */
package com.dynatrace.connector.responses;

import java.util.ArrayList;
import java.util.List;

public class MQClusterAliasQueueResponse {
	private String aliasQueue = "";
	private String baseQueue = "";
	/**
	 * getClusterVisibility returns this live list, so changes made through it alter this object;
	 * addClusterVisibility appends without checking for duplicates.
	 */
	private List<String> clusterVisibility = new ArrayList<>();

	public String getAliasQueue() {
		return aliasQueue;
	}

	public void setAliasQueue(String name) {
		aliasQueue = name;
	}

	public String getBaseQueue() {
		return baseQueue;
	}

	public void setBaseQueue(String name) {
		baseQueue = name;
	}

	public List<String> getClusterVisibility() {
		return clusterVisibility;
	}

	public void addClusterVisibility(String name) {
		this.clusterVisibility.add(name);
	}
}
