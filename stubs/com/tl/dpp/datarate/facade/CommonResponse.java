package com.tl.dpp.datarate.facade;

/**
 * Stand-in for the job server's reply: the server's log name of the run, and the run's
 * JobExecuteResult as a JSON document (empty when the run gave nothing).
 */
public class CommonResponse {
	private String logName;
	private String result;

	public String getLogName() {
		return logName;
	}

	public void setLogName(String logName) {
		this.logName = logName;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}
}
