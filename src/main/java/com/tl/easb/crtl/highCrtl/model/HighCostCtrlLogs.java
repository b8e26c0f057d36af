package com.tl.easb.crtl.highCrtl.model;

/**
 * One row of A_REMOTE_CRT_LOG: a control order's run, opened when the command is sent and closed
 * with its outcome.
 */
public class HighCostCtrlLogs {

	private int id;
	private String crId;
	private String userNo;
	private String userName;
	private String status;
	private String failMemo;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCrId() {
		return crId;
	}

	public void setCrId(String crId) {
		this.crId = crId;
	}

	public String getUserNo() {
		return userNo;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getFailMemo() {
		return failMemo;
	}

	public void setFailMemo(String failMemo) {
		this.failMemo = failMemo;
	}

}
