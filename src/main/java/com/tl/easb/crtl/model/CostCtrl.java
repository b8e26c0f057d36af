/*
 * Mutable bean of eighteen String fields, all starting null and all stored without checks. Even
 * numeric settings such as the baud rate and port number are kept as text, so callers have to
 * parse them. EncryptionMachineProcess reads meterId, messAuthPara, typeCmd and time from it to
 * build ciphered commands and to check the meter's answers.
 */
package com.tl.easb.crtl.model;

/**
 * A complex auto-control order of A_RCA_CTRLINFO: a control command for a meter behind a terminal,
 * taken by CostCtrlOpera's scan and finished by FrontEndProc. runStatus is its outcome (1 or the
 * communication state), logId its A_REMOTE_CRT_LOG row, token the front-end processor's call.
 */
public class CostCtrl {

	private String crId;
	/**
	 * Read by both encrypt and decrypt of EncryptionMachineProcess, so an answer is checked
	 * against the same meter that the command was ciphered for.
	 */
	private String meterId;
	private String areaCode;
	private String tmnlAddr;
	private String messAuthPara;
	private String portNo;
	/**
	 * Serial line settings for the meter's port, kept as text like the other fields; nothing here
	 * checks that they form a valid combination.
	 */
	private String baud;
	private String stopbits;
	private String parity;
	private String byteSize;
	private String commAddr;
	/**
	 * Put ahead of a fixed 00 and the time to form the plain data that gets ciphered: typeCmd 1A
	 * with time X gives 1A00X.
	 */
	private String typeCmd;
	/**
	 * Only the text is kept; any format check is left to the code that fills or sends it.
	 */
	private String time;
	private String runCount;
	private String cpNo;
	private String runStatus;
	private String logId;
	private String token;

	public String getCrId() {
		return crId;
	}

	public void setCrId(String crId) {
		this.crId = crId;
	}

	public String getMeterId() {
		return meterId;
	}

	public void setMeterId(String meterId) {
		this.meterId = meterId;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getTmnlAddr() {
		return tmnlAddr;
	}

	public void setTmnlAddr(String tmnlAddr) {
		this.tmnlAddr = tmnlAddr;
	}

	public String getMessAuthPara() {
		return messAuthPara;
	}

	public void setMessAuthPara(String messAuthPara) {
		this.messAuthPara = messAuthPara;
	}

	public String getPortNo() {
		return portNo;
	}

	public void setPortNo(String portNo) {
		this.portNo = portNo;
	}

	public String getBaud() {
		return baud;
	}

	public void setBaud(String baud) {
		this.baud = baud;
	}

	public String getStopbits() {
		return stopbits;
	}

	public void setStopbits(String stopbits) {
		this.stopbits = stopbits;
	}

	public String getParity() {
		return parity;
	}

	public void setParity(String parity) {
		this.parity = parity;
	}

	public String getByteSize() {
		return byteSize;
	}

	public void setByteSize(String byteSize) {
		this.byteSize = byteSize;
	}

	public String getCommAddr() {
		return commAddr;
	}

	public void setCommAddr(String commAddr) {
		this.commAddr = commAddr;
	}

	public String getTypeCmd() {
		return typeCmd;
	}

	public void setTypeCmd(String typeCmd) {
		this.typeCmd = typeCmd;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setRunCount(String runCount) {
		this.runCount = runCount;
	}

	public String getCpNo() {
		return cpNo;
	}

	public void setCpNo(String cpNo) {
		this.cpNo = cpNo;
	}

	public String getRunStatus() {
		return runStatus;
	}

	public void setRunStatus(String runStatus) {
		this.runStatus = runStatus;
	}

	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
