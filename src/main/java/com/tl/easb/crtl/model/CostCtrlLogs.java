package com.tl.easb.crtl.model;

/**
 * One M_OP_EXE record: the outcome of a control command on a data item of a meter.
 */
public class CostCtrlLogs {

	private int dataItemId;
	private String objId;
	private String state;
	private String cpNo;
	private String failureMemo;
	private String orgNo;

	public int getDataItemId() {
		return dataItemId;
	}

	public void setDataItemId(int dataItemId) {
		this.dataItemId = dataItemId;
	}

	public String getObjId() {
		return objId;
	}

	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getCpNo() {
		return cpNo;
	}

	public void setCpNo(String cpNo) {
		this.cpNo = cpNo;
	}

	public String getFailureMemo() {
		return failureMemo;
	}

	public String getOrgNo() {
		return orgNo;
	}
}
