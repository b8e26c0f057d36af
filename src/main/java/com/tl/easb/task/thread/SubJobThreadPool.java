/*
 * On one daemon thread, loads all task configs, runs each task at most once per day, then sleeps
 * for SUB_JOB_SLEEP milliseconds, and repeats. A task counts as done when its TASK2STATUS field
 * ends with yesterday's stamp. Otherwise every terminal of R_TMNL_RUN yields a sub-task id whose
 * points are fetched and logged, and only after that is the status written.
 */
package com.tl.easb.task.thread;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.coll.api.ZcTaskManager;
import com.tl.easb.task.manage.AutoTaskManage;
import com.tl.easb.task.manage.view.AutoTaskConfig;
import com.tl.easb.task.param.ParamConstants;
import com.tl.easb.utils.DateUtil;
import com.tl.easb.utils.StringUtil;
import com.tl.easb.utils.template.RedisOperation;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 子任务守护线程: each pass takes every task of R_AUTOTASK_CONFIG whose TASK2STATUS entry does
 * not yet record yesterday, collects the collection points of its sub-tasks (one per running
 * terminal, id task_area_terminal_yesterday) and records "runTime_yesterday" in TASK2STATUS.
 */
public class SubJobThreadPool {
	private static Logger log = Logger.getLogger(SubJobThreadPool.class);

	private static final String SQL_FIND_TERMINALS = "select AREA_CODE, TERMINAL_ADDR from R_TMNL_RUN";

	private static ExecutorService subJobThreadPool = Executors.newSingleThreadExecutor(new TaskThreadPool(
			"SubJobThreadPool"));

	public static void startThread() {
		subJobThreadPool.execute(new Runnable() {

			@Override
			public void run() {
				exec();
			}

		});
		// Shutdown lets the submitted loop keep running but refuses new work, so a second call to
		// startThread throws RejectedExecutionException.
		subJobThreadPool.shutdown();
	}

	private static void exec() {
		while (true) {
			try {
				// Computed once per pass, so every task in the pass compares against the same day
				// even if the pass crosses midnight.
				String yesterday = yesterday();
				for (AutoTaskConfig autoTaskConfig : AutoTaskManage.findTaskConfigs()) {
					runTask(autoTaskConfig.getAutotaskId(), yesterday);
				}
			} catch (Exception e) {
				// An exception from any task ends this pass early; the tasks after it wait for the
				// next pass.
				log.error("子任务执行失败：", e);
			}
			try {
				Thread.sleep(ParamConstants.SUB_JOB_SLEEP);
			} catch (InterruptedException e) {
				// An interrupt during the sleep ends the loop for good.
				return;
			}
		}
	}

	private static void runTask(final String autotaskId, final String yesterday) throws SQLException {
		String task2Status = RedisOperation.runWithJedis(new RedisOperation.ActionWithRet<String>() {

			@Override
			public String doWithJedis(Jedis jedis) {
				return jedis.hget("TASK2STATUS", autotaskId);
			}
		});
		// 已采集过昨天的数据
		if (task2Status != null && StringUtil.split(task2Status, "_")[1].equals(yesterday)) {
			return;
		}
		ResultSet rs = DBUtils.executeQuery(SQL_FIND_TERMINALS);
		while (rs.next()) {
			String subtaskId = StringUtil.arrToStr("_", autotaskId, rs.getString("AREA_CODE"),
					rs.getString("TERMINAL_ADDR"), yesterday);
			Set<String> cpSet = ZcTaskManager.getCps(subtaskId);
			if (!cpSet.isEmpty()) {
				log.info("子任务" + subtaskId + "采集cp结点" + cpSet);
				cpSet.clear();
			}
		}
		// Written only after all terminals have been walked, so a failure part-way leaves the old
		// status in place and the task is redone on the next pass.
		final String status = StringUtil.arrToStr("_", DateUtil.getCurrentDateTime(), yesterday);
		RedisOperation.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {

			@Override
			public void doWithJedis(Jedis jedis) {
				jedis.hset("TASK2STATUS", autotaskId, status);
			}
		});
	}

	/** Yesterday's midnight as yyyyMMddHHmmss, the date part of the sub-task ids. */
	private static String yesterday() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Calendar.add rolls the month and year over as needed, and the stamp always ends in
		// 000000.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(cal.getTime());
	}
}
