/*
 * Polls a profile table for terminal change rows and passes each batch to the doc helper, one
 * transaction per batch. A single background thread loops: it locks up to 11 unprocessed rows and
 * splits them into removals and saves. It then builds terminal documents from the run, customer
 * and point tables, hands them to ThreeMeterRedisDocHelp, marks the rows processed and commits.
 * The Queries holder lets the same loop run against other profile and point tables; the utility
 * set is wired in by default.
 */
package com.tl.easb.recordsync.exec;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.common.dataCatch.bz.bo.ObjectBz;
import com.ls.pf.common.dataCath.bz.service.IOperateBzData;
import com.tl.easb.recordsync.model.RecordsSyncDefine;
import com.tl.easb.task.param.ParamConstants;
import com.tl.easb.task.thread.TaskThreadPool;
import com.tl.easb.threeMeter.recordsync.ThreeMeterRedisDocHelp;
import com.tl.easb.utils.SpringUtils;
import com.tl.easb.utils.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class RecordsSyncUtilityExec {
	private static Logger log = Logger.getLogger(RecordsSyncUtilityExec.class);

	private static final String SEPARATOR = "#";

	/**
	 * One worker thread, so batches never overlap within this process.
	 */
	private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(new TaskThreadPool("RecordsSyncThreadPool"));

	/**
	 * Takes at most 11 rows still at D_STATUS 0 and locks them until the transaction ends, so
	 * another transaction cannot lock the same rows meanwhile.
	 */
	public static final String FIND_TMNL_PROFILE_SQL = " SELECT * FROM (SELECT PROFILE_ID, CHG_OBJ_ID, CHG_MODE FROM R_UTILITY_TMNL_PROFILE WHERE D_STATUS = 0 ) AA LIMIT 11 FOR UPDATE ";
	public static final String GET_TMNL_INFO_SQL = " SELECT CP.ORG_NO, TMNL.TERMINAL_ID, TMNL.CP_NO, TMNL.TERMINAL_ADDR, TMNL.AREA_CODE FROM R_CP CP, R_TMNL_RUN TMNL WHERE CP.CP_NO = TMNL.CP_NO AND TMNL.TERMINAL_ID IN ";
	/**
	 * Setting D_STATUS to 1 is what keeps a handled row out of the next poll; the caller appends
	 * the PROFILE_ID filter.
	 */
	public static final String UPDATE_TMNL_PROFILE_STATUS_SQL = " UPDATE R_UTILITY_TMNL_PROFILE SET D_STATUS = 1 ";
	public static final String GET_ORG_NO_SQL = " SELECT ORG_NO, CP_NO FROM R_CP ";
	public static final String GET_TMNL_RUN_INFO_SQL = " SELECT CP.ORG_NO, RUN.TERMINAL_ID, RUN.CP_NO, RUN.TERMINAL_ADDR, RUN.AREA_CODE, MD.PROTOCOL_ID FROM R_CP CP, R_TMNL_RUN RUN, R_TMNL_MODEL MD WHERE CP.CP_NO = RUN.CP_NO AND RUN.RTUMODEL_ID = MD.RTUMODEL_ID and RUN.RUN_DATE is not null";
	public static final String GET_MPED_INFO_SQL = getMpedInfoSql();
	public static final String GET_TOTAL_INFO_SQL = " SELECT TOTAL_ID, TOTAL_INDEX FROM P_TOTAL WHERE CP_NO = ? ";

	/** The queries that set one records sync apart from another: its change rows and its points. */
	static class Queries {
		/**
		 * findProfile selects and locks change rows and updateProfile marks them done. mpedInfo
		 * lists a customer's points and mpedIdx fetches point index 1 as a fallback; both point
		 * queries take CP_NO as their one parameter.
		 */
		final String findProfile, updateProfile, mpedInfo, mpedIdx;

		Queries(String findProfile, String updateProfile, String mpedInfo, String mpedIdx) {
			this.findProfile = findProfile;
			this.updateProfile = updateProfile;
			this.mpedInfo = mpedInfo;
			this.mpedIdx = mpedIdx;
		}
	}

	/**
	 * GET_MPED_IDX_SQL is declared further down but, as a compile-time constant, already has its
	 * value here; GET_MPED_INFO_SQL is set by a method call, so it must stay declared above this
	 * line.
	 */
	private static final Queries UTILITY_QUERIES = new Queries(FIND_TMNL_PROFILE_SQL, UPDATE_TMNL_PROFILE_STATUS_SQL, GET_MPED_INFO_SQL, RecordsSyncUtilityExec.GET_MPED_IDX_SQL);

	public static final long SLEEP_TIME = ParamConstants.RECORDS_SYNC_SLEEP;

	public static IOperateBzData operateBzData = null;
	public static ThreeMeterRedisDocHelp operateBzHelp = null;

	static {
		// Runs when the class first loads, so the Spring context must already hold the
		// operateBzData bean.
		operateBzData = (IOperateBzData) SpringUtils.getBean("operateBzData");
		operateBzHelp = new ThreeMeterRedisDocHelp();
	}

	/**
	 * Doc changes are made before the rows are marked. If marking or the commit fails, the caller
	 * rolls back, and the rows, still at status 0, are handled again on a later poll.
	 */
	private static void recordsSync(Connection con, Queries queries) throws Exception {
		ResultSet rs = DBUtils.executeQuery(con, queries.findProfile, null);

		if (rs == null) {
			// Rolling back releases the row locks before the idle sleep.
			con.rollback();
			Thread.sleep(SLEEP_TIME);
			return;
		}

		List<Map<String, Object>> tmnlProfileList = DBUtils.resultSetToListMap(rs, false);
		if (tmnlProfileList == null || tmnlProfileList.size() == 0) {
			con.rollback();
			Thread.sleep(SLEEP_TIME);
			return;
		}

		List<String> rmList = new ArrayList<String>();
		List<String> saveList = new ArrayList<String>();

		assort(tmnlProfileList, rmList, saveList);

		rmDocInfoFromRedis(con, rmList, queries);

		saveDocInfoFromRedis(con, saveList, queries);

		updateTmnlProfile(con, tmnlProfileList, queries);

		con.commit();
	}

	/**
	 * 分类
	 * 
	 * @param tmnlProfileList
	 * @param removeList
	 * @param saveList
	 */
	private static void assort(List<Map<String, Object>> tmnlProfileList, List<String> removeList, List<String> saveList) {
		String chgMode;
		for (Map<String, Object> tmnlProfile : tmnlProfileList) {
			// Any mode other than the removal code, including unknown ones, counts as a save; e.g.
			// rows (A, removal) and (B, other) give remove [A] and save [B]. A null mode or object
			// id throws.
			chgMode = tmnlProfile.get("CHG_MODE").toString();

			if (RecordsSyncDefine.TMNL_PROFILE_CHG_MODE_REMOVE.equals(chgMode)) {
				removeList.add(tmnlProfile.get("CHG_OBJ_ID").toString());
			} else {
				saveList.add(tmnlProfile.get("CHG_OBJ_ID").toString());
			}
		}
	}

	private static void rmDocInfoFromRedis(Connection con, List<String> rmList, Queries queries) throws Exception {
		List<ObjectBz> list = getTerminalInfo(con, rmList, true, queries);

		if (list == null || list.size() == 0) {
			return;
		}

		operateBzHelp.removeObj(list);
	}

	private static void saveDocInfoFromRedis(Connection con, List<String> saveList, Queries queries) throws Exception {
		List<ObjectBz> list = getTerminalInfo(con, saveList, false, queries);

		if (list == null || list.size() == 0) {
			return;
		}

		operateBzHelp.saveObj(list);
	}

	private static List<ObjectBz> getTerminalInfo(Connection con, List<String> list, boolean isDel, Queries queries) throws Exception {
		if (list == null || list.size() == 0) {
			return null;
		}

		// For three ids the loop yields " ?, ?, ?," and the trailing comma is cut, giving " AND
		// TERMINAL_ID IN (  ?, ?, ? ) "; the base query already has a WHERE clause, so AND fits.
		StringBuffer wheresql = new StringBuffer(" AND TERMINAL_ID IN ( ");
		for (int i = 0; i < list.size(); i++) {
			wheresql.append(" ?,");
		}
		wheresql.delete(wheresql.length() - 1, wheresql.length());
		wheresql.append(" ) ");

		List<ObjectBz> doclist = new ArrayList<ObjectBz>();
		ObjectBz objBz = null;
		String cpNo;
		ResultSet rs = DBUtils.executeQuery(con, GET_TMNL_RUN_INFO_SQL + wheresql, list.toArray());
		while (rs.next()) {
			objBz = new ObjectBz();

			objBz.setAreaCode(rs.getString("AREA_CODE"));
			objBz.setTermAdd(rs.getString("TERMINAL_ADDR"));
			objBz.setTmnlId(rs.getString("TERMINAL_ID"));

			objBz.setDepartCode(rs.getString("ORG_NO"));
			objBz.setProtocolId(rs.getString("PROTOCOL_ID"));

			// Removals need only the identity fields, so point lookups are skipped.
			if (isDel) {
				doclist.add(objBz);
				continue;
			}
			cpNo = rs.getString("CP_NO");

			ResultSet rs2 = DBUtils.executeQuery(queries.mpedInfo, new String[] { cpNo });
			Map<String, String> pointNum2Map = new HashMap<String, String>();
			Map<String, String> commAddr2Map = new HashMap<String, String>();

			Map<String, String> userFlagMap = new HashMap<String, String>();

			List<Map<String, String>> meterAttributeList = new ArrayList<Map<String, String>>();
			// A point with index 1, id 10 and flag X adds pointNum {1=10}, userFlag {1=X} and a
			// meter entry {MPINDEX#1=1, MPID#1=10}; rows with a blank index are skipped.
			while (rs2.next()) {
				Map<String, String> meterAttribute = new HashMap<String, String>();

				String mpedIndex = rs2.getString("MPED_INDEX");
				if (StringUtil.isBlank(mpedIndex)) {
					continue;
				}
				String MPED_ID = rs2.getString("MPED_ID");
				pointNum2Map.put(mpedIndex, MPED_ID);
				userFlagMap.put(mpedIndex, rs2.getString("USERFLAG"));

				meterAttribute.put("MPINDEX" + SEPARATOR + mpedIndex, mpedIndex);

				meterAttribute.put("MPID" + SEPARATOR + mpedIndex, MPED_ID);

				meterAttributeList.add(meterAttribute);
			}

			// When no point with index 1 carries a user flag, the index-1 query fills that slot
			// from its first row, if there is one.
			if (userFlagMap.get("1") == null || userFlagMap.get("1").isEmpty()) {
				ResultSet rs3 = DBUtils.executeQuery(queries.mpedIdx, new String[] { cpNo });
				if (rs3.next()) {
					pointNum2Map.put("1", rs3.getString("MPED_ID"));
					userFlagMap.put("1", rs3.getString("USERFLAG"));
				}
			}

			objBz.setPointNum(pointNum2Map);
			objBz.setCommAddr(commAddr2Map);
			objBz.setUserFlag(userFlagMap);
			objBz.setMeterAttribute(meterAttributeList);
			Map<String, String> portNum2Map = new HashMap<String, String>();
			portNum2Map.put("1", "1");
			objBz.setPortNum(portNum2Map);

			// Terminals left with no points are dropped, so they are not saved.
			if (pointNum2Map.size() >= 1) {
				doclist.add(objBz);
			}
		}

		return doclist;
	}

	/**
	 * Marks every row of the batch, removals and saves alike, even where no terminal matched; two
	 * rows give " WHERE PROFILE_ID IN (  ?, ? ) ".
	 */
	private static void updateTmnlProfile(Connection con, List<Map<String, Object>> tmnlProfileList, Queries queries) {
		List<Object> params = new ArrayList<Object>();
		StringBuffer wheresql = new StringBuffer(" WHERE PROFILE_ID IN ( ");
		for (Map<String, Object> tmnlProfile : tmnlProfileList) {
			params.add(tmnlProfile.get("PROFILE_ID").toString());
			wheresql.append(" ?,");
		}
		wheresql.delete(wheresql.length() - 1, wheresql.length());
		wheresql.append(" ) ");

		DBUtils.executeUpdate(con, queries.updateProfile + wheresql, params.toArray());
	}

	public static void startThread() {
		startThread(singleThreadExecutor, UTILITY_QUERIES);
	}

	/** Runs the sync loop over the given queries on the given single-thread executor. */
	static void startThread(ExecutorService executor, final Queries queries) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits ten seconds before the first poll; an interrupt here is only printed,
					// and the loop still starts.
					Thread.sleep(10000l);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Connection con = null;

				// Never ends. A sleep follows a poll that finds no rows or fails; the next poll
				// starts on a fresh connection.
				while (true) {
					try {
						con = DBUtils.getConnection();
						// Autocommit is off so the FOR UPDATE locks last until recordsSync commits
						// or a rollback runs.
						con.setAutoCommit(false);
						recordsSync(con, queries);
					} catch (Exception e) {
						log.error("e:", e);
						try {
							if (con != null) {
								con.rollback();
							}
						} catch (SQLException e1) {
							log.error("e1:", e1);
						}
						try {
							Thread.sleep(SLEEP_TIME);
						} catch (InterruptedException e2) {
							log.error("e2:", e2);
						}
					} finally {
						DBUtils.close(con);
					}
				}
			}
		});

		executor.shutdown();
	}

	public static final String GET_MPED_IDX_SQL = " SELECT /*+ index(P_MPED LOC_P_MPED_CP_NO)*/MPED_ID, MPED_INDEX, USERFLAG FROM P_UTILITY_MPED WHERE CP_NO = ? and MPED_INDEX=1";

	private static String getMpedInfoSql() {
		return "select p.USERFLAG   as USERFLAG, "
				+ "  p.mped_id    as mped_id, "
				+ " p.mped_index as mped_index "
				+ " from P_UTILITY_MPED p "
				+ " where p.cp_no = ?";
	}
}
