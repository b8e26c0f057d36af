/*
 * Plain serializable holder for one datagram detail record as the visitor reads it from the HBase
 * detail table. It holds the record's origin (area code, terminal address, afn, operation time),
 * its raw bytes and size, and four protocol header values. It has no logic: callers fill it field
 * by field through setters and read the values back unchanged.
 */
package com.tl.dppclient.datarate.model;

import java.io.Serializable;

public class DgDetailModel implements Serializable{
	private int areaCode;
	private String terminalAddr;
	private long operTime;
	/**
	 * Raw datagram bytes. The setter keeps the caller's array reference and the getter returns
	 * that same array, so a change to the array shows through both.
	 */
	private byte[] dgValue;
	private int dgSize = 0;
	private int afn = 0;
	private String rowKey = null;
	
	private int protocolType;
	private int dirFlag;
	private int permFlag;
	private int pfc;
	
	public int getAreaCode() {
		return areaCode;
	}
	public void setAreaCode(int areaCode) {
		this.areaCode = areaCode;
	}
	public String getTerminalAddr() {
		return terminalAddr;
	}
	public void setTerminalAddr(String terminalAddr) {
		this.terminalAddr = terminalAddr;
	}
	public long getOperTime() {
		return operTime;
	}
	public void setOperTime(long operTime) {
		this.operTime = operTime;
	}
	public byte[] getDgValue() {
		return dgValue;
	}
	public void setDgValue(byte[] dgValue) {
		this.dgValue = dgValue;
	}
	
	public int getDgSize() {
		return dgSize;
	}
	public void setDgSize(int dgSize) {
		this.dgSize = dgSize;
	}
	public int getAfn() {
		return afn;
	}
	public void setAfn(int afn) {
		this.afn = afn;
	}
	public String getRowKey() {
		return rowKey;
	}
	public void setRowKey(String rowKey) {
		this.rowKey = rowKey;
	}
	public int getProtocolType() {
		return protocolType;
	}
	public void setProtocolType(int protocolType) {
		this.protocolType = protocolType;
	}
	public int getDirFlag() {
		return dirFlag;
	}
	public void setDirFlag(int dirFlag) {
		this.dirFlag = dirFlag;
	}
	public int getPermFlag() {
		return permFlag;
	}
	public void setPermFlag(int permFlag) {
		this.permFlag = permFlag;
	}
	public int getPfc() {
		return pfc;
	}
	public void setPfc(int pfc) {
		this.pfc = pfc;
	}
	
}
