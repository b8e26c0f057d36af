/*
 * Turns unflagged alarms into queued messages for InfoPushThead to send. exec takes one connection
 * for all three steps. select joins each S_IMPINFO subscription with the count of S_ALARM rows
 * still flagged '0' for the same alarm type and organization. insert writes one S_IMPINFO_PROCESS
 * row per match. update sets those alarms' flag to '1' before the commit, so the next run counts
 * only newer alarms.
 */
package com.tl.easb.infosend;

import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 将重要信息保入表中
 * S_IMPINFO
 */
public class SaveSendingInfo {

	static Logger log = Logger.getLogger(SaveSendingInfo.class);
	
	/**
	 * 查询重要信息发送表中的信息, 并查询告警中的条数
	 * @param insParams 插入信息记录的sql中代入的参数
	 * @return 更新告警信息标志的sql中代入的参数
	 * @throws SQLException 
	 */
	private static Object[][] select(Connection conn, List<Object[]> insParams) throws SQLException {
		// SEQ_R_PARAM_ID.NEXTVAL gives every result row a new key, which becomes PRO_ID in the
		// insert.
		ResultSet rs = DBUtils.executeQuery(conn, SQL_FIND_ALARM_INFO, new Object[] {});
		List<Object[]> updParams = new ArrayList<Object[]>();
		String exptype = null;
		// insUnit gets seven values in the order of the insert's VALUES list; updUnit gets type
		// then org, matching ALARM_TYPE = ? AND ORG_NO = ?. Two subscriptions for type A in org X
		// with 3 unflagged alarms give two insert rows, each with count 3, and two identical
		// update rows.
		while (rs.next()) {
			List<Object> insUnit = new ArrayList<Object>();// 插入参数单个记录集
			List<Object> updUnit = new ArrayList<Object>();// 更新参数单个记录集
			
			insUnit.add(rs.getString("ID"));// 主键ID
			insUnit.add(rs.getString("INF_OBJTYPE"));// 接收类型
			insUnit.add(rs.getString("INF_OBJID"));// 接收用户
			exptype = rs.getString("INF_EXPTYPE");// 异常类型
			insUnit.add(exptype);
			updUnit.add(exptype);
			insUnit.add(rs.getString("EXPNUM"));// 异常数目
			insUnit.add(rs.getString("INF_WAY"));// 发送方式
			insUnit.add(rs.getString("ORG_NO"));// 发生告警供电所
			updUnit.add(rs.getString("ORG_NO"));// 发生告警供电所
			
			insParams.add(insUnit.toArray());
			updParams.add(updUnit.toArray());
		}
		
		// With no matching alarms this is an empty array, which update then skips.
		return updParams.toArray(new Object[][] {});
	}
	
	/**
	 * 将更新告警信息中重要信息标志位
	 * @param updParams
	 */
	private static void update(Connection conn, Object[][] updParams) {
		// An empty or null batch returns without calling the database.
		if (updParams == null || updParams.length == 0) {
			return;
		} else {
			DBUtils.execBatchUpdate(conn, SQL_UPDATE_ALARM_INFO, updParams);
		}
	}
	
	/**
	 * 将提取到的重要信息记录插入到表中
	 * @param insParams 插入信息记录的sql中代入的参数
	 */
	private static void insert(Connection conn, Object[][] insParams) {
		if (insParams == null || insParams.length == 0) {
			return;
		} else {
			DBUtils.execBatchUpdate(conn, SQL_INSERT_IMPINFO_PROCESS, insParams);
		}
	}
	
	/**
	 * 执行信息写入表操作的事务
	 * 先查询告警信息中的记录书
	 * 
	 */
	public static void exec() {
		Connection conn = null;
		try {
			conn = DBUtils.getConnection();
			List<Object[]> insParams = new ArrayList<Object[]>();
			Object[][] updParams = select(conn, insParams);
			
			// insParams was filled by select, so select must run first; the flag update comes
			// after the insert, so alarms are marked only once their counts are queued.
			insert(conn, insParams.toArray(new Object[][] {}));
			update(conn, updParams);
			conn.commit();
		} catch (SQLException e) {
			// Only SQLException is caught; the connection is closed in finally whether or not the
			// commit was reached.
			log.error("重要信息发送", e);
		} finally {
			DBUtils.close(conn);
		}
	}
	
	// 查询告警信息, 并查询发生告警的终端个数
	private final static String SQL_FIND_ALARM_INFO = " SELECT SEQ_R_PARAM_ID.NEXTVAL ID, M.INF_OBJTYPE, M.INF_OBJID, M.INF_EXPTYPE, N.EXPNUM, M.INF_WAY, M.ORG_NO " +
													  "   FROM S_IMPINFO M, " +
													  "          (SELECT ORG_NO, ALARM_TYPE, COUNT(1) EXPNUM " +
													  "             FROM S_ALARM " +
													  "            WHERE IMP_FLAG = '0'  " +
													  "           GROUP BY ALARM_TYPE, ORG_NO) N " +
													  "  WHERE M.INF_EXPTYPE = N.ALARM_TYPE " +
													  "    AND M.ORG_NO = N.ORG_NO ";
	
	// 将重要信息集插入到表中
	private final static String SQL_INSERT_IMPINFO_PROCESS = " INSERT INTO S_IMPINFO_PROCESS(PRO_ID, INF_OBJTYPE, INF_OBJID, INF_EXPTYPE, INF_NUM, INF_WAY, ORG_NO) " +
															 " VALUES (?, ?, ?, ?, ?, ?, ?) ";
	// 更新告警信息中重要信息提取标志
	private final static String SQL_UPDATE_ALARM_INFO = " UPDATE S_ALARM " +
											                "       SET IMP_FLAG = '1' " +
											                " WHERE ALARM_TYPE = ? " +
											                "   AND ORG_NO = ? ";

}
