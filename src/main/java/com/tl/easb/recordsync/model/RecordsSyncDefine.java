/*
 * Holds one shared code constant, "04", which the profile change logic compares as a plain string.
 */
package com.tl.easb.recordsync.model;

public class RecordsSyncDefine {

	// 删除（注销）
	public static final String TMNL_PROFILE_CHG_MODE_REMOVE = "04";
}
