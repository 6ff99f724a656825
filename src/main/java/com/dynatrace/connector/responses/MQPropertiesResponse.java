/*
 * Holds queue-manager properties: version, maximum priority, dead-letter queue name and depth,
 * platform name and code, repository names, and queue-sharing-group details.
 */
package com.dynatrace.connector.responses;

public class MQPropertiesResponse {
	private String version = "";
	private int maxPriority = 0;
	private String deadLetterQueueName = "";
	private String platformName;
	/**
	 * Starts at -1 from the constructor so that an unset code differs from the int default of 0.
	 */
	private int platformCode;
	private int deadLetterQueueDepth = 0;
	private String repositoryName;
	private String repositoryNameList;
	/**
	 * These QSG fields have no initializer: the two strings stay null and the number stays 0 until
	 * their setters are called.
	 */
	private String QSGDb2ConnectStatus;
	private String QSGDb2Name;
	private int QSGQmgrNumber;
	private String QSGName;
	/**
	 * False by default; it is read through getIsQSG and written through setIsQSG.
	 */
	private boolean isQSG;

	/**
	 * Sets platformCode to -1 and the platform and repository strings to "". The version and
	 * dead-letter queue name are already "" and the numeric fields 0 through their initializers.
	 */
	public MQPropertiesResponse(){

		platformCode = -1;
		platformName = "";
		repositoryName = "";
		repositoryNameList = "";
		isQSG = false;
	}
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getMaxPriority() {
		return maxPriority;
	}

	public void setMaxPriority(int maxPriority) {
		this.maxPriority = maxPriority;
	}

	public String getDeadLetterQueueName() {
		return deadLetterQueueName;
	}

	public void setDeadLetterQueueName(String deadLetterQueueName) {
		this.deadLetterQueueName = deadLetterQueueName;
	}

	public String getPlatformName() {
		return platformName;
	}

	public void setPlatformName(String platformName) {
		this.platformName = platformName;
	}

	public int getDeadLetterQueueDepth() {
		return deadLetterQueueDepth;
	}

	public void setDeadLetterQueueDepth(int deadLetterQueueDepth) {
		this.deadLetterQueueDepth = deadLetterQueueDepth;
	}

	public int getPlatformCode() {
		return platformCode;
	}

	public void setPlatformCode(int platformCode) {
		this.platformCode = platformCode;
	}

	public String getRepositoryName(){ return repositoryName; }

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	public String getRepositoryNameList(){
		return repositoryNameList;
	}

	public void setRepositoryNameList(String repositoryNameList){
		this.repositoryNameList = repositoryNameList;
	}
	public void setQSGDb2ConnectStatus(String QSGDb2ConnectStatus){
		this.QSGDb2ConnectStatus = QSGDb2ConnectStatus;
	}
	public void setQSGDb2Name(String QSGDb2Name){
		this.QSGDb2Name = QSGDb2Name;
	}
	public void setQSGQmgrNumber(int QSGQmgrNumber){
		this.QSGQmgrNumber = QSGQmgrNumber;
	}
	public void setQSGName(String QSGName){
		this.QSGName = QSGName;
	}
	/**
	 * Set separately from the QSG name and Db2 fields; nothing here keeps the flag and those
	 * fields consistent.
	 */
	public void setIsQSG(boolean isQSG){
		this.isQSG = isQSG;
	}
	public boolean getIsQSG(){
		return isQSG;
	}
}
