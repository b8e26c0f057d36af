/*
 * Runs one stored procedure that takes no arguments on its own connection, committing on success
 * and rolling back on any exception. Failures are only logged, never thrown, so callers cannot
 * tell the outcome.
 */
package com.tl.easb.task.job.common.exec;

import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.sql.CallableStatement;
import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * 存储过程执行任务
 */
public class ProcessExecJob {
	static Logger log = Logger.getLogger(ProcessExecJob.class);

	/**
	 * 调用无参存储过程，失败时记录日志
	 * 
	 * @param procName
	 *            存储过程名，如 PKG_HADOOP_ITF.PRO_S_SIM_FLOW
	 * @param taskId
	 *            调用它的任务编号
	 */
	public static void execProc(String procName, String taskId) {
		Connection conn = null;
		CallableStatement proc = null;
		try {
			conn = DBUtils.getConnection();
			// The name is pasted into JDBC call syntax, so PKG_A.PRO_B becomes {call
			// PKG_A.PRO_B()}.
			proc = conn.prepareCall("{call " + procName + "()}");
			proc.execute();
			DBUtils.commit(conn);
			log.info("任务[" + taskId + "]存储过程" + procName + "执行成功");
		} catch (Exception e) {
			DBUtils.rollback(conn);
			log.error("任务[" + taskId + "]存储过程" + procName + "执行异常：", e);
		} finally {
			DBUtils.close(conn, proc, null);
		}
	}
}
