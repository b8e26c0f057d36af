/*
 * Holds one cost-control order as plain fields with getters and setters and no logic, so nothing
 * here validates, converts or defaults a value. Every field is text except breakTime, and all stay
 * null until a setter runs.
 */
package com.tl.easb.crtl.newCtrl.model;

/**
 * 费控指令实体
 */
public class CostCtrl {
	/**费控指令编号**/
	private String crId;
	/**终端表号**/
	private String terminalId;
	/**写入时间**/
	private String writeTime;
	/**接收标志**/
	private String rltFlag;
	/**费控指令状态**/
	private String crStatus;
	/**下发时间**/
	private String sgTime;
	/**失败原因描述**/
	private String failMemo;
	/**失败类型**/
	private String failType;

	/**地址域  */
	private String areaCode;
	/**终端地址域  */
	private String tmnlAddr;
	/**控制模式：1  费控  2  跳闸 */
	private String crtMode;
	/**执行次数  */
	private String runCount;
	/**费控流水号  */
	private String token;
	/**规约号  */
	private String cpNo;
	
	/**第一次查询时间  */
	private String firstRecieveTime;
	/**断点时间  */
	private Long breakTime;
	/**当前存在平台（01，02，03）  */
	private String cuurrentPlatform;
	/**分表编号00-99  */
	private String shardNo;

	/**
	 * The 00-99 range in the field comment is not enforced, so any string, including null or one
	 * of another width, is stored as given.
	 */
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
	public String getTerminalId() {
		return terminalId;
	}
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	public String getWriteTime() {
		return writeTime;
	}
	public void setWriteTime(String writeTime) {
		this.writeTime = writeTime;
	}
	public String getRltFlag() {
		return rltFlag;
	}
	public void setRltFlag(String rltFlag) {
		this.rltFlag = rltFlag;
	}
	public String getCrStatus() {
		return crStatus;
	}
	public void setCrStatus(String crStatus) {
		this.crStatus = crStatus;
	}
	public String getSgTime() {
		return sgTime;
	}
	public void setSgTime(String sgTime) {
		this.sgTime = sgTime;
	}
	public String getFailMemo() {
		return failMemo;
	}
	public void setFailMemo(String failMemo) {
		this.failMemo = failMemo;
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
	/**
	 * No check limits the mode to 1 or 2, so callers that branch on it must handle other values
	 * themselves.
	 */
	public String getCrtMode() {
		return crtMode;
	}
	public void setCrtMode(String crtMode) {
		this.crtMode = crtMode;
	}
	/**
	 * The count is kept as a string, so incrementing or comparing it needs a parse by the caller,
	 * and that parse fails on null or non-numeric text.
	 */
	public String getRunCount() {
		return runCount;
	}
	public void setRunCount(String runCount) {
		this.runCount = runCount;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getCpNo() {
		return cpNo;
	}
	public void setCpNo(String cpNo) {
		this.cpNo = cpNo;
	}
	public String getFirstRecieveTime() {
		return firstRecieveTime;
	}
	public void setFirstRecieveTime(String firstRecieveTime) {
		this.firstRecieveTime = firstRecieveTime;
	}
	/**
	 * Returns a boxed Long that is null until set, and unboxing that null into a long throws
	 * NullPointerException.
	 */
	public Long getBreakTime() {
		return breakTime;
	}
	public void setBreakTime(Long breakTime) {
		this.breakTime = breakTime;
	}
	/**
	 * The setter accepts any text, not only the platform codes listed on the field.
	 */
	public String getCuurrentPlatform() {
		return cuurrentPlatform;
	}
	public void setCuurrentPlatform(String cuurrentPlatform) {
		this.cuurrentPlatform = cuurrentPlatform;
	}
	public String getFailType() {
		return failType;
	}
	public void setFailType(String failType) {
		this.failType = failType;
	}
}
