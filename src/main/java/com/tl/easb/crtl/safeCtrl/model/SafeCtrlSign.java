/*
 * Batch header plus its orders: the scalar fields describe the signed batch, and infoList holds
 * one SafeCtrlInfo per order. Every field is stored as given, without checks, and the object has
 * no behaviour of its own.
 */
package com.tl.easb.crtl.safeCtrl.model;

import java.util.List;

/**
 * A signed batch of safe-control orders (BR_WS_RCA_CTRLINFO_SIGN); it travels between the
 * stages as JSON over the FEE:SAFE:* queues, with the encryption machine's socket handle.
 */
public class SafeCtrlSign {

	private int CR_BATCH_NO;
	private String SHARD_NO;
	private String SYS_USER_NO;
	private String PLAN_EXEC_DATE;
	/**
	 * A String rather than a number, so any count it holds has to be parsed by whoever reads it.
	 */
	private String NUM;
	private String MEMO;
	private String APP_SIGN;
	private String USER_CERT;
	private String USER_CERT2;
	/**
	 * A plain int carried along with the batch; nothing in this class opens or closes whatever it
	 * refers to.
	 */
	private int sock;
	/**
	 * Null until setInfoList is called, so readers must cope with a missing list as well as an
	 * empty one.
	 */
	private List<SafeCtrlInfo> infoList;

	public int getCR_BATCH_NO() {
		return CR_BATCH_NO;
	}

	public void setCR_BATCH_NO(int CR_BATCH_NO) {
		this.CR_BATCH_NO = CR_BATCH_NO;
	}

	public String getSHARD_NO() {
		return SHARD_NO;
	}

	public void setSHARD_NO(String SHARD_NO) {
		this.SHARD_NO = SHARD_NO;
	}

	public String getSYS_USER_NO() {
		return SYS_USER_NO;
	}

	public void setSYS_USER_NO(String SYS_USER_NO) {
		this.SYS_USER_NO = SYS_USER_NO;
	}

	public String getPLAN_EXEC_DATE() {
		return PLAN_EXEC_DATE;
	}

	public void setPLAN_EXEC_DATE(String PLAN_EXEC_DATE) {
		this.PLAN_EXEC_DATE = PLAN_EXEC_DATE;
	}

	public String getNUM() {
		return NUM;
	}

	public void setNUM(String NUM) {
		this.NUM = NUM;
	}

	public String getMEMO() {
		return MEMO;
	}

	public void setMEMO(String MEMO) {
		this.MEMO = MEMO;
	}

	public String getAPP_SIGN() {
		return APP_SIGN;
	}

	public void setAPP_SIGN(String APP_SIGN) {
		this.APP_SIGN = APP_SIGN;
	}

	public String getUSER_CERT() {
		return USER_CERT;
	}

	public void setUSER_CERT(String USER_CERT) {
		this.USER_CERT = USER_CERT;
	}

	public String getUSER_CERT2() {
		return USER_CERT2;
	}

	public void setUSER_CERT2(String USER_CERT2) {
		this.USER_CERT2 = USER_CERT2;
	}

	public int getSock() {
		return sock;
	}

	public void setSock(int sock) {
		this.sock = sock;
	}

	public List<SafeCtrlInfo> getInfoList() {
		return infoList;
	}

	/**
	 * Stores the caller's list itself rather than a copy, so later changes to that list show
	 * through getInfoList.
	 */
	public void setInfoList(List<SafeCtrlInfo> infoList) {
		this.infoList = infoList;
	}
}
