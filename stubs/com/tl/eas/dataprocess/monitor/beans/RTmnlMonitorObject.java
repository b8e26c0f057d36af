package com.tl.eas.dataprocess.monitor.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * Stand-in for the data-process bean of a terminal monitoring request: which terminal to watch,
 * from when to when, and whether a publish marks the start or the end.
 */
public class RTmnlMonitorObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private String terminalId;
	private Date startTime;
	private Date endTime;
	private boolean beginEndFlag;

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public boolean isBeginEndFlag() {
		return beginEndFlag;
	}

	public void setBeginEndFlag(boolean beginEndFlag) {
		this.beginEndFlag = beginEndFlag;
	}
}
