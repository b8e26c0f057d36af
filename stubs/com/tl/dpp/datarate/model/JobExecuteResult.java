package com.tl.dpp.datarate.model;

/**
 * Stand-in for the result of one job run on the job server: the job's class name, its args, its
 * state and its start and end times (milliseconds).
 */
public class JobExecuteResult {
	private String jobName;
	private String args;
	private String state;
	private long startTime;
	private long endTime;

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public String getArgs() {
		return args;
	}

	public void setArgs(String args) {
		this.args = args;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
}
