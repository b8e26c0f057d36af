/*
 * Plain mutable bean for one cost-control detail row, with eight private fields, direct getters
 * and setters, and no checks. Unlike CostCtrl it does not implement Serializable, and writeTime
 * and setTime are Strings whose format is left to whoever sets them.
 */
package com.tl.easb.crtl.costControl.model;

/**
 * @Description 费控明细表
 */
public class CostCtrlDetail {

	private String crId;

	private String runStatus;

	private String runCounts;

	private String writeTime;

	private String setTime;

	private String shardNo;

	/**
	 * The only primitive field, so it defaults to 0 rather than null, and an unset value cannot be
	 * told apart from an explicit 0.
	 */
	private int bs;

	private String faildemo;

	public String getFaildemo() {
		return faildemo;
	}

	public void setFaildemo(String faildemo) {
		this.faildemo = faildemo;
	}

	public int getBs() {
		return bs;
	}

	public void setBs(int bs) {
		this.bs = bs;
	}

	public String getShardNo() {
		return shardNo;
	}

	public void setShardNo(String shardNo) {
		this.shardNo = shardNo;
	}

	public String getCrId() {
		return crId;
	}

	public void setCrId(String crId) {
		this.crId = crId;
	}

	public String getRunStatus() {
		return runStatus;
	}

	public void setRunStatus(String runStatus) {
		this.runStatus = runStatus;
	}

	public String getRunCounts() {
		return runCounts;
	}

	public void setRunCounts(String runCounts) {
		this.runCounts = runCounts;
	}

	public String getWriteTime() {
		return writeTime;
	}

	public void setWriteTime(String writeTime) {
		this.writeTime = writeTime;
	}

	public String getSetTime() {
		return setTime;
	}

	public void setSetTime(String setTime) {
		this.setTime = setTime;
	}
}
