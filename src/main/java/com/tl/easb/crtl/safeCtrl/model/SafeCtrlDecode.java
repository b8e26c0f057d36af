/*
 * Read-only holder with getters but no setters, so its fields can be filled only by direct field
 * access such as reflection. Int fields that are never set read 0, and String fields read null.
 */
package com.tl.easb.crtl.safeCtrl.model;

/**
 * The decoded copy of one order (BR_WS_RCA_CTRLINFO_DECODE) that the order is compared with.
 */
public class SafeCtrlDecode {

	private int CR_BATCH_NO;
	private int CR_ID;
	private String CP_NO;
	private String ORG_NO;
	private String CONS_NO;
	/**
	 * An int, unlike the String METER_ID of SafeCtrlInfo, so comparing the two needs a conversion.
	 */
	private int TER_METER_ID;
	private String MAC;
	private String SHARD_NO;

	public int getCR_BATCH_NO() {
		return CR_BATCH_NO;
	}

	public int getCR_ID() {
		return CR_ID;
	}

	public String getCP_NO() {
		return CP_NO;
	}

	public String getORG_NO() {
		return ORG_NO;
	}

	public String getCONS_NO() {
		return CONS_NO;
	}

	public int getTER_METER_ID() {
		return TER_METER_ID;
	}

	public String getMAC() {
		return MAC;
	}

	public String getSHARD_NO() {
		return SHARD_NO;
	}
}
