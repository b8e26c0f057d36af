/*
 * Static JDBC helpers and Redis list keys for the safe-control workflow, used by the queue workers
 * that follow. The methods write decode rows, set batch status on BR_WS_RCA_CTRLINFO_SIGN, set one
 * chosen column on BR_WS_RCA_CTRLINFO, compare a detail row with the decode rows of its batch, and
 * copy a detail row into BR_RCA_CTRLINFO. Each method takes its own connection from DBUtils and
 * closes the statement and connection in finally. Each write method turns autocommit off and
 * commits after a single statement. SQL errors are logged and not rethrown, so void callers cannot
 * see a failure and contrastTable returns null.
 */
package com.tl.easb.crtl.safeCtrl;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.crtl.safeCtrl.model.SafeCtrlDecode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SafeRelevant {
	static final Logger log = Logger.getLogger(SafeRelevant.class);
	
	/**
	 * Redis list names: in this document U2Proving reads FEE:SAFE:U2 and pushes onto
	 * FEE:SAFE:M2MAC1, and WaitImportFeeAndUpdateDb reads FEE:SAFE:WAIT.
	 */
	public static final String FEESAFESECURITY ="FEE:SAFE:SECURITY";
	public static final String FEESAFECONTRAST ="FEE:SAFE:CONTRAST";
	public static final String FEESAFEMAC1     ="FEE:SAFE:MAC1";
	public static final String FEESAFEM2       ="FEE:SAFE:M2";
	public static final String FEESAFEU2       ="FEE:SAFE:U2";
	public static final String FEESAFEM2MAC1   ="FEE:SAFE:M2MAC1";
	public static final String FEESAFEWAIT     ="FEE:SAFE:WAIT";
	/**
	 * 插入数据到BR_WS_RCA_CTRLINFO_DECODE表里
	 */
	public static void insertDecode(final SafeCtrlDecode  ctrlDecode) {
		Connection conn = DBUtils.getConnection();
		PreparedStatement pstmt = null;
		String sql = "INSERT BR_WS_RCA_CTRLINFO_DECODE(CR_BATCH_NO,CR_ID," +
				"CP_NO,ORG_NO,CONS_NO,TER_METER_ID,MAC,INSERT_TIME,SHARD_NO)" +
				" VALUES(?,?,?,?,?,?,?,SYSDATE(),?)";
		try {
			// With autocommit off, the row is committed only by the DBUtils.commit call after
			// executeUpdate, which is skipped when the insert throws.
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			pstmt.setInt(1, ctrlDecode.getCR_BATCH_NO());
			pstmt.setInt(2, ctrlDecode.getCR_ID());
			pstmt.setString(3, ctrlDecode.getCP_NO());
			pstmt.setString(4, ctrlDecode.getORG_NO());
			pstmt.setString(5, ctrlDecode.getCONS_NO());
			pstmt.setInt(6, ctrlDecode.getTER_METER_ID());
			pstmt.setString(7, ctrlDecode.getMAC());
			pstmt.setString(8, ctrlDecode.getSHARD_NO());
			pstmt.executeUpdate();
			DBUtils.commit(conn);
		} catch (SQLException e) {
			log.error(e);
		} finally {
			DBUtils.close(pstmt);
			DBUtils.close(conn);
		}		
	}
  
	/**
	 * 数据库更新批次表里的状态信息
	 */
	public static void updateSignStatus(final String currentStatus,int crBatchNo,final String shardNo){
		Connection conn = DBUtils.getConnection();
		PreparedStatement pstmt = null;
		//更新批次表
		final String sql = new StringBuilder("UPDATE BR_WS_RCA_CTRLINFO_SIGN").
				append(" SET  INSERT_TIME=SYSDATE(),").
				append(" CURRENT_STATUS ").append("=?").
				append(" WHERE CR_BATCH_NO ").append("=").append(crBatchNo).
				append(" and SHARD_NO").append("=?").toString();
		try {
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, currentStatus);
			pstmt.setString(2, shardNo);
			pstmt.executeUpdate();
			DBUtils.commit(conn);
		} catch (SQLException e) {
			log.error(e);
		} finally {
			DBUtils.close(pstmt);
			DBUtils.close(conn);
		}	
	}
	
	/**
	 * 插入电子解密电子签名验证结果
	 */
	public static void updateInfoProvingStatus(final String columns,final String status,int crId,final String shardNo){
		Connection conn = DBUtils.getConnection();
		PreparedStatement pstmt = null;
		final String sql = new StringBuilder("UPDATE BR_WS_RCA_CTRLINFO").
				append(" SET  INSERT_TIME=SYSDATE(), ").
				append(columns).append(" =?").
				append(" WHERE CR_ID ").append("=").append(crId).
				append(" and SHARD_NO").append("=?").toString();
		try {
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, status);
			pstmt.setString(2, shardNo);
			pstmt.executeUpdate();
			DBUtils.commit(conn);
		} catch (SQLException e) {
			log.error(e);
		} finally {
			DBUtils.close(pstmt);
			DBUtils.close(conn);
		}
	}
	
	/**
	 * Returns "00" when the detail row crId in the given batch and shard equals any decode row of
	 * that batch on all six compared fields, "01" when rows exist but none match, and null when
	 * the join yields no rows or the query fails. For example, with two decode rows where the
	 * first differs in MAC and the second matches, the loop reads "01" and then "00". Under MySQL
	 * rules a NULL in any compared column makes the condition NULL, so IF gives "01".
	 */
	public static String contrastTable(int crBatchNo,int crId,final String shardNo){
		String status=null;
		//比对明细表与解密表，一致为00，否则为01
		String sql = new StringBuilder("SELECT ")
		                   .append("  IF (  ")
		                   .append("	a.CR_ID = b.CR_ID ")
		                   .append("	AND a.CP_NO = b.CP_NO ")
		                   .append("	AND a.ORG_NO = b.ORG_NO ")
		                   .append("	AND a.CONS_NO = b.CONS_NO ")
		                   .append("	AND a.TERMINAL_ID = b.TERMINAL_ID ")
		                   .append("	AND a.MAC = b.MAC,")              
		                   .append("	'00',")
		                   .append("	'01' ")
		                   .append("	) as checkStatus ")
		                   .append("  FROM ")
		                   .append("	BR_WS_RCA_CTRLINFO a,")
		                   .append("	BR_WS_RCA_CTRLINFO_DECODE b ")
		                   .append("  WHERE ")
		                   .append("	a.CR_BATCH_NO = b.CR_BATCH_NO ")
		                   .append("	and   a.CR_BATCH_NO =").append(crBatchNo)
		                   .append("	 and   a.CR_ID=").append(crId)
		                   .append("    and a.SHARD_NO").append("=?")
		                   .append("          ").toString();
		Connection conn = DBUtils.getConnection();
		PreparedStatement pstmt = null;
		try {
			// A read only, so autocommit is left unchanged and no commit is made.
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, shardNo);
			ResultSet rs = pstmt.executeQuery();
			// The join is on batch only, so every decode row of the batch is read; the order
			// matches when one of them gives "00".
			while(!"00".equals(status) && rs.next()){
				status = rs.getString(1);				
			}
			rs.close();
		} catch (SQLException e) {
			log.error(e);
		} finally {
			DBUtils.close(pstmt);
			DBUtils.close(conn);
		}
		return status;
	}
	
	/**
	 * 验证完后插入br_rca_ctrlinfo表
	 */
	public static void insertBrCtrlInfo(final int  cr_id,final String shardNo){
		Connection conn = DBUtils.getConnection();
		PreparedStatement pstmt = null;
		// Copies one BR_WS_RCA_CTRLINFO row into BR_RCA_CTRLINFO with CR_STATUS '01', PRI '2',
		// empty strings for the run, upload, stop and platform fields, the current time, and no
		// CRT_MODE or RUN_FLAG.
		// Target columns are not listed, so this select list must follow BR_RCA_CTRLINFO's column
		// order exactly.
		String sql = new StringBuilder("INSERT INTO BR_RCA_CTRLINFO ").
				append("		SELECT                          ").
				append("			CR_BATCH_NO,                ").
				append("			CR_ID,                      ").
				append("			CP_NO,                      ").
				append("			ORG_NO,                     ").
				append("			CONS_NO,                    ").
				append("			`NAME` AS CONS_NAME,        ").
				append("			TYPE_CODE AS CTR_MODE,      ").
				append("			PLAN_EXEC_DATE,             ").
				append("			SG_TIME,                    ").
				append("			SYS_USER_NO,                ").
				append("			SYS_USER_NAME,              ").
				append("			USER_COMPUTER,              ").
				append("			IP_ADDR,                    ").
				append("			CHECK_CODE,                 ").
				append("			TERMINAL_ID,                ").
				append("			OBJ_TYPE,                   ").
				append("			OBJ_NO,                     ").
				append("			RLT_FLAG,                   ").
				append("			FAIL_TYPE,                  ").
				append("			FAIL_MEMO,                  ").
				append("			WRITE_TIME,                 ").
				append("			MEMO,                       ").
				append("			'01' AS CR_STATUS,          ").
				append("			'' AS RUN_COUNT,            ").
				append("			'' AS UP_FLAG,              ").
				append("			'' AS UP_TIME,              ").
				append("			TERMINAL_ADDR,              ").
				append("			AREA_CODE,                  ").
				append("			'' AS STOP_ALARM_TIME,      ").
				append("			'' AS STOP_TIME,            ").
				append("			'2' AS PRI,                 ").
				append("			MPED_ID,                    ").
				append("			MPED_INDEX,                 ").
				append("			METER_ID,                   ").
				append("			SHARD_NO,                   ").
				append("			'' AS CURRENT_PLATFORM,     ").
				append("			'' AS FINAL_PLATFORM,       ").
				append("			'' AS CANCEL_REASON,        ").
				append("			SWITCH_FLAG,                ").
				append("			SYSDATE(), NULL, NULL       ").
				append("		FROM                            ").
				append("			BR_WS_RCA_CTRLINFO          ").
				append("		WHERE                           ").
				append("			CR_ID ").append("=").append(cr_id).
				append("	").
				append("	AND SHARD_NO").append("=? ").toString();
		try {
			conn.setAutoCommit(false);
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, shardNo);
			pstmt.executeUpdate();
			DBUtils.commit(conn);
		} catch (Exception e) {
			log.error(e);
		} finally {
			DBUtils.close(pstmt);
			DBUtils.close(conn);
		}
	}
}
