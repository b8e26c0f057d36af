/*
 * Carries one order's identity and its MAC and M2 values in, and the check results out.
 * CHECK_STATUS, MAC_CHECK and M2_CHECK have setters only, so this class gives no way to read them
 * back.
 */
package com.tl.easb.crtl.safeCtrl.model;

/**
 * One order of a safe-control batch (BR_WS_RCA_CTRLINFO) with its check results.
 */
public class SafeCtrlInfo {

	/**
	 * An int, so an id that was never set reads 0 rather than null and cannot be told apart from a
	 * real id of 0.
	 */
	private int CR_ID;
	/**
	 * The order's shard number, held on each order as well as on the batch's SafeCtrlSign.
	 */
	private String SHARD_NO;
	private String CP_NO;
	private String ORG_NO;
	private String CONS_NO;
	private String METER_ID;
	private String MAC;
	private String M2;
	private String CHECK_STATUS;
	private String MAC_CHECK;
	private String M2_CHECK;

	public int getCR_ID() {
		return CR_ID;
	}

	public void setCR_ID(int CR_ID) {
		this.CR_ID = CR_ID;
	}

	public String getSHARD_NO() {
		return SHARD_NO;
	}

	public void setSHARD_NO(String SHARD_NO) {
		this.SHARD_NO = SHARD_NO;
	}

	public String getCP_NO() {
		return CP_NO;
	}

	public void setCP_NO(String CP_NO) {
		this.CP_NO = CP_NO;
	}

	public String getORG_NO() {
		return ORG_NO;
	}

	public void setORG_NO(String ORG_NO) {
		this.ORG_NO = ORG_NO;
	}

	public String getCONS_NO() {
		return CONS_NO;
	}

	public void setCONS_NO(String CONS_NO) {
		this.CONS_NO = CONS_NO;
	}

	public String getMETER_ID() {
		return METER_ID;
	}

	public void setMETER_ID(String METER_ID) {
		this.METER_ID = METER_ID;
	}

	public String getMAC() {
		return MAC;
	}

	public void setMAC(String MAC) {
		this.MAC = MAC;
	}

	public String getM2() {
		return M2;
	}

	public void setM2(String M2) {
		this.M2 = M2;
	}

	public void setCHECK_STATUS(String CHECK_STATUS) {
		this.CHECK_STATUS = CHECK_STATUS;
	}

	public void setMAC_CHECK(String MAC_CHECK) {
		this.MAC_CHECK = MAC_CHECK;
	}

	public void setM2_CHECK(String M2_CHECK) {
		this.M2_CHECK = M2_CHECK;
	}
}
