/*
 * An unchecked exception for cron building, whose no-argument form says a minute task has no cron
 * expression.
 */
package com.tl.easb.task.quartz.calendar;

/**
 * 
 * <p>
 * 分钟任务分析异常<br>
 */
public class CronParseException extends RuntimeException {

	private static final long serialVersionUID = 8956855352756358058L;

	public CronParseException() {
		super("本任务是分钟任务，不能生成Cron表达式！");
	}

	public CronParseException(String message) {
		super(message);
	}
}
