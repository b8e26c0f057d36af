package com.tl.easb.crtl.newCtrl.model;

/**
 * 费控执行日志实体（BR_REMOTE_CRT_LOG）
 */
public class NewCostCtrlLogs {
	/**日志编号：工单编号_执行次数**/
	private String cridN;
	/**费控指令编号**/
	private String crId;
	/**操作人编号**/
	private String userNo;
	/**操作人名称**/
	private String userName;
	/**执行状态**/
	private String status;
	/**失败原因描述**/
	private String failMemo;
	/**分表编号00-99**/
	private String shardNo;
	/**0 插入日志  1 更新日志**/
	private int bs;

	/**
	 * The entry's id is its CRID_N: BR_REMOTE_CRT_LOG.ID is generated from that column, so the
	 * closing update finds the entry that the insert of the same attempt opened.
	 */
	public String getId() {
		return cridN;
	}
	public String getCridN() {
		return cridN;
	}
	public void setCridN(String cridN) {
		this.cridN = cridN;
	}
	public String getCrId() {
		return crId;
	}
	public void setCrId(String crId) {
		this.crId = crId;
	}
	public String getUserNo() {
		return userNo;
	}
	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getFailMemo() {
		return failMemo;
	}
	public void setFailMemo(String failMemo) {
		this.failMemo = failMemo;
	}
	public String getShardNo() {
		return shardNo;
	}
	public void setShardNo(String shardNo) {
		this.shardNo = shardNo;
	}
	public int getBs() {
		return bs;
	}
	public void setBs(int bs) {
		this.bs = bs;
	}
}
