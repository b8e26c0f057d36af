/*
 * Carries one execution record for an order as a plain bean with no logic. crId and shardNo appear
 * here as they do on CostCtrl, while counts and times are kept as text.
 */
package com.tl.easb.crtl.newCtrl.model;

/**
 * 执行临时任务
 *
 */

public class CostCtrlDetail {

		private String crId;
		private String runStatus;
		private String runCounts;
		private String writeTime;
		private String setTime;
		private String shardNo;
		/**
		 * Being a primitive int, bs reads 0 when never set, whereas every String field here reads
		 * null.
		 */
		private int bs;
		private String faildemo;
		
		
		public String getFaildemo() {
			return faildemo;
		}

		public void setFaildemo(String faildemo) {
			this.faildemo = faildemo;
		}

		public int getBs() {
			return bs;
		}

		public void setBs(int bs) {
			this.bs = bs;
		}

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

		public String getRunStatus() {
			return runStatus;
		}

		public void setRunStatus(String runStatus) {
			this.runStatus = runStatus;
		}

		public String getRunCounts() {
			return runCounts;
		}

		public void setRunCounts(String runCounts) {
			this.runCounts = runCounts;
		}

		public String getWriteTime() {
			return writeTime;
		}

		public void setWriteTime(String writeTime) {
			this.writeTime = writeTime;
		}

		public String getSetTime() {
			return setTime;
		}

		public void setSetTime(String setTime) {
			this.setTime = setTime;
		}
}
