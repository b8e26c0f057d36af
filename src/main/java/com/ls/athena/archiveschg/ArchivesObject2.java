/*
 * Plain holder of three nullable strings: terminal id, shard number and application number. It has
 * no checks, no defaults and no behaviour beyond its getters and setters.
 */
package com.ls.athena.archiveschg;

/**
 * The JSON of an archive-change message.
 */
public class ArchivesObject2 {
	private String TERMINAL_ID;
	private String SHARD_NO;
	private String APP_NO;

	public String getTERMINAL_ID() {
		return TERMINAL_ID;
	}

	public void setTERMINAL_ID(String TERMINAL_ID) {
		this.TERMINAL_ID = TERMINAL_ID;
	}

	public String getSHARD_NO() {
		return SHARD_NO;
	}

	public void setSHARD_NO(String SHARD_NO) {
		this.SHARD_NO = SHARD_NO;
	}

	public String getAPP_NO() {
		return APP_NO;
	}

	public void setAPP_NO(String APP_NO) {
		this.APP_NO = APP_NO;
	}
}
