package com.tl.easb.eventpush.exec;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.eventpush.cache.ErcDeployCache;
import com.tl.easb.eventpush.cache.ErcEventTypeCache;
import com.tl.easb.eventpush.cache.ErcTmnlCache;
import com.tl.easb.task.param.ParamConstants;
import com.tl.easb.task.thread.TaskThreadPool;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Each pool thread runs its own instance and polls R_BF_ERC for changes stamped at or after
 * changeTime, applying them to the deploy and terminal caches.
 */
public class EventPushExec {

	static Logger log = Logger.getLogger(EventPushExec.class);

	public static final long SLEEP_TIME = ParamConstants.EVENT_PUSH_SLEEP;
	
	private String changeTime = "";

	// 事件推送线程池初始大小
	private static int eventPushThreadPoolSize = ParamConstants.EVENT_PUSH_THREAD_SIZE;

	// 事件推送线程池
	private static ExecutorService eventPushThreadPool = null;

	// 线程初始化
	static {
		// Created once when the class loads; the pool size is fixed and also sets how many polling
		// loops startThread submits.
		eventPushThreadPool = Executors.newFixedThreadPool(eventPushThreadPoolSize, new TaskThreadPool(
				"EventPushThreadPool")); // 启动事件推送检查线程池
	}

	/**
	 * 开启多线程，线程数量为配置文件中配置的初始大小
	 */
	public static void startThread() {
		for (int i = 0; i < eventPushThreadPoolSize; i++) {
			eventPushThreadPool.execute(new Runnable() {

				@Override
				public void run() {
					// A new instance per task gives each thread its own changeTime, and each
					// thread reloads all three caches before polling.
					new EventPushExec().execute();
				}

			});
		}

		// Shutdown only stops new submissions; the submitted loops never return, so they keep
		// running. Calling startThread again would have its tasks rejected.
		eventPushThreadPool.shutdown();
	}

	/**
	 * 首次将加载信息入缓存, 先使用全量加载，今后增量加载
	 */
	public void execute() {
		// Taken before the loads, so a change stamped while they read is scanned after them.
		Date loadTime = new Date();
		// The caches are shared by all loops, so one loop at a time loads or changes them.
		synchronized (EventPushExec.class) {
			// 首次加载事件推送过滤后的主站数据到内存
			ErcDeployCache.initDeployCache();
			// ERC终端信息
			ErcTmnlCache.initTmnlCache();
			// 首次加载事件类型参数到内存
			ErcEventTypeCache.initEventTypeCache();
		}
		// 首次设置扫描开始时间
		setChangeTime(loadTime);
		
		// 睡眠指定配置时间后开始加载
		try {
			Thread.sleep(EventPushExec.SLEEP_TIME);
		} catch (InterruptedException e1) {
			log.error("事件推送，休眠错误！", e1);
		}

		// Never exits. An exception skips setChangeTime, so the next scan, after the pause, reuses
		// the old start time.
		while (true) {
			try {
				Date scanTime = new Date();
				// 监听变化信息，并将进行相关处理
				scanAndExec();
				// 设置下次扫描开始时间
				setChangeTime(scanTime);
				// 睡眠指定配置时间后开始加载
				Thread.sleep(EventPushExec.SLEEP_TIME);
			} catch (Exception e) {
				log.error("事件推送，自动加载信息入缓存错误！", e);
				try {
					Thread.sleep(EventPushExec.SLEEP_TIME);
				} catch (InterruptedException e1) {
					log.error("事件推送，休眠错误！", e1);
				}
			}
		}
	}

	/**
	 * 根据扫描到的信息，更新缓存
	 * @throws SQLException 
	 */
	private void scanAndExec() throws SQLException {
		// 扫描指定时间以后变更的信息
		ResultSet rs = DBUtils.executeQuery(SCAN_BF_ERC_SQL, new String[] {changeTime});
		// The first row is handled here and the remaining rows by the loop below. Unknown BF_SCOPE
		// values are ignored.
		if (rs.next()) {
			switch (rs.getInt("BF_SCOPE")) {
				// 当范围为时专变,则对配置缓存的信息进行维护
				case 0 : 
					changeDeployCache(rs.getInt("BF_TYPE"), rs.getString("BF_VALUE"));
					break;
				// 当范围为终端,则对终端信息缓存进行维护
				case 1 : 
					changeTmnlCache(rs.getInt("BF_TYPE"), rs.getString("BF_VALUE"));
					break;
			}
			
			while (rs.next()) {
				switch (rs.getInt("BF_SCOPE")) {
					// 当范围为时专变,则对配置缓存的信息进行维护
					case 0 : 
						changeDeployCache(rs.getInt("BF_TYPE"), rs.getString("BF_VALUE"));
						break;
					// 当范围为终端,则对终端信息缓存进行维护
					case 1 : 
						changeTmnlCache(rs.getInt("BF_TYPE"), rs.getString("BF_VALUE"));
						break;
				}
			}
		} else {
			try {
				// With no changes, the wait is ten times longer, and the caller then sleeps once
				// more; with SLEEP_TIME 1000 ms that is 10 s plus 1 s.
				Thread.sleep(EventPushExec.SLEEP_TIME * 10);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
	}

	/**
	 * 更新部署专变配置缓存
	 * @param changeType
	 * @param pkeyValue
	 */
	private static synchronized void changeDeployCache(int changeType, String pkeyValue) {
		// Types 1 and 2 both go through addOrUpdateData and 4 removes. Any other type is ignored.
		switch (changeType) {
			case 1 : // 新增一个专变配置
			case 2 : // 修改一个专变
				ErcDeployCache.addOrUpdateData(pkeyValue);
				break;
			case 4 : // 删除指定专变
				ErcDeployCache.removeData(pkeyValue);
				break;
		}
	}

	/**
	 * 更新终端信息缓存
	 * @param changeType
	 * @param pkeyValue
	 */
	private static synchronized void changeTmnlCache(int changeType, String pkeyValue) {
		// Only types 1 and 4 touch the terminal cache; type 2 is ignored here.
		switch (changeType) {
			case 1 :
				ErcTmnlCache.addOrUpdateData(pkeyValue);
				break;
			case 4:
				ErcTmnlCache.removeData(pkeyValue);
				break;
		}
	}
	
	/**
	 * 设置下次扫描开始时间
	 */
	private void setChangeTime(Date currentDate) {
		// Fourteen digits to the second, in the JVM default time zone. A local formatter is used
		// because SimpleDateFormat instances must not be shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		changeTime = format.format(currentDate);
	}
	
	/**
	 * The format must stay in step with setChangeTime. Because of ">=", a row stamped in the
	 * boundary second can be applied by two consecutive scans.
	 */
	private static final String SCAN_BF_ERC_SQL = " SELECT BF_SCOPE, BF_TYPE, BF_VALUE FROM R_BF_ERC WHERE bf_time >= STR_TO_DATE(?, '%Y%m%d%H%i%s') ";
}
