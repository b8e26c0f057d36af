/*
 * Starts an automatic collection of yesterday's data when a terminal logs in, but only if the
 * feature switch is non-zero and the current time falls inside a configured work window. onLogin
 * calls inWorkTime first, which writes the yesterday-midnight stamp into a shared StringBuilder.
 * The Redis callback then reads that stamp. If the stamp is already recorded in the TASK2STATUS
 * hash, it stops. Otherwise it builds the subtask id, fetches its cp set, looks up the task
 * configuration and logs the collection.
 */
package com.tl.easb.task.online;

import com.tl.easb.coll.api.ZcTaskManager;
import com.tl.easb.task.manage.AutoTaskManage;
import com.tl.easb.task.manage.view.AutoTaskConfig;
import com.tl.easb.utils.PropertyUtils;
import com.tl.easb.utils.StringUtil;
import com.tl.easb.utils.template.RedisOperation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

import redis.clients.jedis.Jedis;

/**
 * 用于终端上线时进行自动采集
 * 
 */
public class LoginHandle {

	private static Logger log = Logger.getLogger(LoginHandle.class);
	/**
	 * 开关，非0表示开启该功能，0或无配置表示关闭该功能
	 */
	private static final int ONLINE_ON_OFF = PropertyUtils.getIntValue(
			"ONLINE.WORK.ON.OFF", 0);
	/**
	 * 上线时触发的任务计划ID
	 */
	private static final String ONLINE_AUTOTASK_ID = PropertyUtils
			.getProperValue("ONLINE.WORK.AUTOTASK.ID", "100001");
	/**
	 * 采集工作时间字符串，格式为"HH:mm:ss#HH:mm:ss"，多个时间段之间用英文逗号隔开
	 */
	private static final String ONLINE_WORKTIME = PropertyUtils
			.getProperValue("ONLINE.WORK.WORKTIME", "6:00:00#11:30:59");

	private LoginHandle() {
	}

	/**
	 * 终端上线的回调接口<br>
	 * <p>
	 * 终端上线时，若当前在工作时间段内，则针对昨天的数据进行自动采集<br>
	 * </P>
	 * @param areaCode
	 *            地区码
	 * @param terminalAddr
	 *            终端地址
	 */
	public static void onLogin(final String areaCode, final int terminalAddr) {

		// 如果自动采集开关关闭则直接返回
		if (ONLINE_ON_OFF == 0) {
			// The switch is read once, when the class initializes, so changing the property
			// afterwards has no effect here.
			return;
		}

		// 1、判断当前时间是否在所定义的时间段内，不是则直接返回
		final StringBuilder yesterday = new StringBuilder();
		if (!inWorkTime(yesterday)) {
			return;
		}

		// 2、在redis中获取数据是否有采集过
		RedisOperation
				.runWithJedis(new RedisOperation.ActionWithVoid<Void>() {

					@Override
					public void doWithJedis(Jedis jedis) {
						try {
							// hget returns null when the task has no status field, and then the
							// already-collected check is skipped.
							String task2Status = jedis.hget("TASK2STATUS",
									ONLINE_AUTOTASK_ID);
							if (task2Status != null) {
								String[] task2StatusArr = StringUtil.split(
										task2Status, "_");
								// 上次采集的数据为昨天的数据
								if (task2StatusArr[1].equals(String
										.valueOf(yesterday))) {
									return;
								}
							}

							// 3、利用自动采集的子任务ID获取cp结点
							String subtaskId = StringUtil.arrToStr("_",
									ONLINE_AUTOTASK_ID, areaCode, terminalAddr,
									yesterday);
							Set<String> cpSet = ZcTaskManager
									.getCps(subtaskId);

							// 4、在任务表中查找对应的任务配置
							AutoTaskConfig autoTaskConfig = AutoTaskManage
									.findTaskConfig(ONLINE_AUTOTASK_ID);
							// A missing configuration ends the call silently, without logging.
							if (autoTaskConfig == null) {
								return;
							}
							log.info("终端" + areaCode + "#" + terminalAddr
									+ "上线时进行自动采集");

							// 清空cp结点信息
							cpSet.clear();
						} catch (Exception e) {
							// Any failure is logged here and does not leave the callback.
							log.error("终端" + areaCode + "#" + terminalAddr
									+ "上线时自动采集失败：", e);
						}
					}
				});
	}

	/**
	 * 
	 * <p>
	 * 判断当前是否在工作时间段内，是则将昨天零点的时间串写入yesterday<br>
	 * 
	 * @param yesterday
	 * @return
	 */
	private static boolean inWorkTime(StringBuilder yesterday) {
		// Ranges are comma-separated "H:mm:ss#H:mm:ss" pairs. The default gives one range, 6:00:00
		// to 11:30:59.
		String[] workTimes = StringUtil.split(ONLINE_WORKTIME, ",");
		for (String workTime : workTimes) {
			String workTimeArr[] = StringUtil.split(workTime, "#");

			String[] start = StringUtil.split(workTimeArr[0], ":");
			String[] end = StringUtil.split(workTimeArr[1], ":");

			// Both bounds are set on today's date, so a range cannot span midnight.
			Calendar cal = Calendar.getInstance();
			Date nowDate = cal.getTime();
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start[0]));
			cal.set(Calendar.MINUTE, Integer.parseInt(start[1]));
			cal.set(Calendar.SECOND, Integer.parseInt(start[2]));
			Date workStartTime = cal.getTime();

			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end[0]));
			cal.set(Calendar.MINUTE, Integer.parseInt(end[1]));
			cal.set(Calendar.SECOND, Integer.parseInt(end[2]));
			Date workEndTime = cal.getTime();

			// The comparisons are strict, so the exact start and end instants are excluded, and
			// the first matching range wins.
			if (nowDate.after(workStartTime) && nowDate.before(workEndTime)) {
				// cal holds today's end time here. A login at 08:00 on 2014-08-22 yields
				// "20140821000000", and milliseconds are dropped by the format.
				cal.add(Calendar.DATE, -1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				yesterday.append(df.format(cal.getTime()));
				return true;
			}
		}
		// When no range matches, yesterday stays empty.
		return false;
	}

	public static void main(String[] args) {
		String task2Status = "20140822152851_20140819000000_4_0_1_0_1180";
		String[] task2StatusArr = StringUtil.split(task2Status, "_");
		
		StringBuilder yesterday = new StringBuilder("20140821000000");
		
		// Prints false, because field 1 is "20140819000000" and not "20140821000000".
		System.out.println(task2StatusArr[1].equals(String.valueOf(yesterday)));
	}
}
