/*
 * Collects cluster data for one queue manager: its name, the clusters it belongs to, lists of
 * alias, remote and cluster queues, and an error. Only the error comes from the constructor; the
 * name starts as "" and every list starts empty.
 */
package com.dynatrace.connector.responses;

import java.util.ArrayList;
import java.util.List;

public class MQClusterResponse {
	private String name = "";
	private List<String> clusters = new ArrayList<>();
	private List<MQClusterAliasQueueResponse> aliasQueues = new ArrayList<>();
	private List<MQClusterRemoteQueueResponse> remoteQueues = new ArrayList<>();
	private List<MQClusterQueueResponse> clusterQueues = new ArrayList<>();

	/**
	 * Public and also exposed through getError and setError, so both routes read and write the
	 * same reference.
	 */
	public MQErrorResponse error;

	/**
	 * Takes only the error; the name and lists are filled in afterwards through the setters and
	 * addCluster.
	 */
	public MQClusterResponse(MQErrorResponse mqErrorResponse) {
		this.error = mqErrorResponse;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getClusters() {
		return clusters;
	}

	/**
	 * Appends to the live clusters list; duplicates are not filtered.
	 */
	public void addCluster(String name) {
		this.clusters.add(name);
	}

	public List<MQClusterAliasQueueResponse> getAliasQueues() {
		return aliasQueues;
	}

	/**
	 * Replaces the list reference rather than copying into it, so a list fetched earlier from the
	 * getter no longer belongs to this object. The same holds for the other two list setters.
	 */
	public void setAliasQueues(List<MQClusterAliasQueueResponse> aliasQueues) {
		this.aliasQueues = aliasQueues;
	}

	public List<MQClusterRemoteQueueResponse> getRemoteQueues() {
		return remoteQueues;
	}

	public void setRemoteQueues(List<MQClusterRemoteQueueResponse> remoteQueues) {
		this.remoteQueues = remoteQueues;
	}

	public List<MQClusterQueueResponse> getClusterQueues() {
		return clusterQueues;
	}

	public void setClusterQueues(List<MQClusterQueueResponse> clusterQueues) {
		this.clusterQueues = clusterQueues;
	}

	public MQErrorResponse getError() {
		return error;
	}

	public void setError(MQErrorResponse error) {
		this.error = error;
	}
}
