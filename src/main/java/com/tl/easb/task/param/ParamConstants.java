/*
 * Loads the properties once, when the class is initialized, and turns each key into a constant. A
 * missing file, a missing key or a bad number makes class initialization fail, and any later use
 * of the class then throws NoClassDefFoundError.
 */
package com.tl.easb.task.param;

import java.io.InputStream;
import java.util.Properties;

/**
 * Thread sizes and sleep times of the daemons, read from quartz/task.properties.
 */
public class ParamConstants {
	private static final Properties TASK = new Properties();

	static {
		// A missing resource gives a null stream, and load then throws; the catch turns that into
		// ExceptionInInitializerError.
		try (InputStream in = ParamConstants.class.getClassLoader().getResourceAsStream("quartz/task.properties")) {
			TASK.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * These fields must stay below the static block. Static initializers run in text order, so if
	 * they were moved above it they would read an empty TASK.
	 */
	public static final int COST_CTRL_THREAD_SIZE = intValue("COST_CTRL_THREAD_SIZE");
	public static final long COST_CTRL_CHECK_ABNORMAL_ORDERS_SLEEP = intValue("COST_CTRL_CHECK_ABNORMAL_ORDERS_SLEEP");
	public static final long COST_CTRL_DISPOSE_TO_DO_ORDERS_SLEEP = intValue("COST_CTRL_DISPOSE_TO_DO_ORDERS_SLEEP");
	public static final int NUM_TO_DO_ORDERS = intValue("NUM_TO_DO_ORDERS");
	public static final int EVENT_PUSH_THREAD_SIZE = intValue("EVENT_PUSH_THREAD_SIZE");
	public static final long EVENT_PUSH_SLEEP = intValue("EVENT_PUSH_SLEEP");
	public static final int INFO_PUSH_THREAD_SIZE = intValue("INFO_PUSH_THREAD_SIZE");
	public static final long INFO_PUSH_SLEEP = intValue("INFO_PUSH_SLEEP");
	public static final int MSG_MONITOR_THREAD_SIZE = intValue("MSG_MONITOR_THREAD_SIZE");
	public static final long RECORDS_SYNC_SLEEP = intValue("RECORDS_SYNC_SLEEP");
	public static final long SUB_JOB_SLEEP = intValue("SUB_JOB_SLEEP");

	private static int intValue(String key) {
		return Integer.parseInt(TASK.getProperty(key).trim());
	}
}
