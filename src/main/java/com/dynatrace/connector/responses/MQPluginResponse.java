package com.dynatrace.connector.responses;

import java.time.Instant;
import java.util.List;

/**
 * Top-level result that bundles metrics, an error and cluster data, plus a timestamp, an execution
 * time and a list of queue names. The constructor sets only the first three; the others stay null
 * until their setters are called. Each field is public and also has accessors, and both reach the
 * same reference.
 */
public class MQPluginResponse {
	public MQErrorResponse error;
	public MQMetricsResponse metrics;
	public MQClusterResponse clusterData;
	public List<String> imsQueues;
	public Instant timestamp;
	/**
	 * Boxed Long, so it can be null until setExecutionTime is called.
	 */
	public Long executionTime;

	public MQPluginResponse(MQMetricsResponse mqMetricsResponse,  MQErrorResponse mqErrorResponse, MQClusterResponse mqClusterResponse){
		metrics = mqMetricsResponse;
		error = mqErrorResponse;
		clusterData = mqClusterResponse;
	}
	public MQMetricsResponse getMqMetricsResponse(){
		return metrics;
	}

	public void setMqMetricsResponse(MQMetricsResponse mqMetricsResponse){
		metrics = mqMetricsResponse;
	}
	public MQErrorResponse getError(){
		return error;
	}

	public void setError(MQErrorResponse error) {
		this.error = error;
	}
	public Instant getTimestamp(){
		return timestamp;
	}

	public void setTimestamp(Instant timestamp){
		this.timestamp = timestamp;
	}

	public Long getExecutionTime(){
		return executionTime;
	}
	public void setExecutionTime(Long executionTime){
		this.executionTime = executionTime;
	}
	public MQClusterResponse getMqClusterResponse(){
		return clusterData;
	}

	public void setMqClusterResponse(MQClusterResponse mqClusterResponse){
		clusterData = mqClusterResponse;
	}
	/**
	 * imsQueues is not set by the constructor, so this returns null until setImsQueues is called.
	 */
	public List<String> getImsQueues(){return imsQueues;}
	public void setImsQueues(List<String> imsQueues){this.imsQueues = imsQueues;}
}
