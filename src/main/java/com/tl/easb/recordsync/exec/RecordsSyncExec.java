package com.tl.easb.recordsync.exec;

import com.tl.easb.task.thread.TaskThreadPool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Polls the terminal profile changes of R_TMNL_PROFILE and mirrors them into the Redis documents,
 * with the measuring points of P_MPED, on one background thread. The sync itself is the one of
 * RecordsSyncUtilityExec, run over these tables.
 */
public class RecordsSyncExec {

	private static ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor(new TaskThreadPool("RecordsSyncThreadPool"));

	public static final String FIND_TMNL_PROFILE_SQL = " SELECT * FROM (SELECT PROFILE_ID, CHG_OBJ_ID, CHG_MODE FROM R_TMNL_PROFILE WHERE D_STATUS = 0 ) AA LIMIT 11 FOR UPDATE ";
	public static final String UPDATE_TMNL_PROFILE_STATUS_SQL = " UPDATE R_TMNL_PROFILE SET D_STATUS = 1 ";
	public static final String GET_MPED_INFO_SQL = " SELECT USERFLAG, MPED_ID, MPED_INDEX FROM P_MPED WHERE CP_NO = ? ";
	public static final String GET_MPED_IDX_SQL = " SELECT MPED_ID, MPED_INDEX, USERFLAG FROM P_MPED WHERE CP_NO = ? AND MPED_INDEX = 1 ";

	public static void startThread() {
		RecordsSyncUtilityExec.startThread(singleThreadExecutor, new RecordsSyncUtilityExec.Queries(FIND_TMNL_PROFILE_SQL,
				UPDATE_TMNL_PROFILE_STATUS_SQL, GET_MPED_INFO_SQL, GET_MPED_IDX_SQL));
	}
}
