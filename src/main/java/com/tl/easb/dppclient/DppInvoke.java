/*
 * Runs Hadoop computation jobs on request. Each public method submits one job driver with a null
 * argument, stores the returned result in the database through writeLog, and logs start, end and
 * elapsed seconds. The flow calculation also calls a stored procedure after its job. All methods
 * are static and share only the logger, and writeLog opens and closes its own connection on each
 * call. Nothing in this class makes one method depend on another having run first.
 */
package com.tl.easb.dppclient;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dpp.base.log.JobLogger;
import com.tl.dpp.datarate.model.JobExecuteResult;
import com.tl.dppclient.datarate.job.DailyDataRateStatDriver;
import com.tl.dppclient.datarate.job.DayEnergyCalculationDriver;
import com.tl.dppclient.datarate.job.DgDetailAndStatJob;
import com.tl.dppclient.datarate.job.IntegrityRateDriver;
import com.tl.dppclient.datarate.job.LostpqDayServerDriver;
import com.tl.dppclient.datarate.job.LostpqMonServerDriver;
import com.tl.dppclient.datarate.job.MonthEnergyCalculationDriver;
import com.tl.dppclient.datarate.job.MpCurCurveServerDriver;
import com.tl.dppclient.datarate.job.MpEnergyCurveServerDriver;
import com.tl.dppclient.datarate.job.MpFactorCurveServerDriver;
import com.tl.dppclient.datarate.job.MpPowerCurveServerDriver;
import com.tl.dppclient.datarate.job.MpReadCurveServerDriver;
import com.tl.dppclient.datarate.job.MpVolCurveServerDriver;
import com.tl.easb.task.job.common.exec.ProcessExecJob;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * 调用各hadoop计算任务
 *
 */
public class DppInvoke 
{
	/**
	 * Shared by every method; the class keeps no other state, so the methods can be called in any
	 * order.
	 */
	static Logger log=Logger.getLogger(DppInvoke.class);
	
	/**
	 * 流量计算调用
	 */
	public static void simFlow(){
		log.info("hadoop流量计算...开始！");
		long startTime=System.currentTimeMillis();
		// The driver is given null as its argument; whatever it returns goes to writeLog, which
		// ignores a null result.
		JobExecuteResult jobResult = DailyDataRateStatDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		// Elapsed milliseconds are divided by 1000 with integer division, so the logged seconds
		// are truncated: 2999 ms is logged as 2.
		log.info("hadoop流量计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
		//流量计算 添加存储过程
		log.info("流量计算存储过程开始调用!");
		String procName="PKG_HADOOP_ITF.PRO_S_SIM_FLOW";
		// The procedure runs after the job result has been written, and it runs even when the job
		// returned null, because writeLog only returns early. The second argument is a fixed
		// string passed to ProcessExecJob.
		ProcessExecJob.execProc(procName,"1000059");
		log.info("流量计算存储过程执行完毕!");
	}
	
	/**
	 * 报文解析调用
	 */
	public static void dgDetail(){
		log.info("hadoop报文解析...开始！");
		long startTime=System.currentTimeMillis();
		// Unlike simFlow, no stored procedure follows this job; only the job result is logged.
		JobExecuteResult jobResult = DgDetailAndStatJob.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop报文解析...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	
	/**
	 * 日电量调用
	 */
	public static void dayEnergy(){
		log.info("hadoop日电量计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = DayEnergyCalculationDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日电量计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	/**
	 * 月电量调用
	 */
	public static void monthEnergy(){
		log.info("hadoop月电量计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = MonthEnergyCalculationDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop月电量计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	
	/**
	 * 日线损调用
	 */
	public static void lostPqDay(){
		log.info("hadoop日线损计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = LostpqDayServerDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日线损计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	
	/**
	 * 月线损调用
	 */
	public static void lostPqMon(){
		log.info("hadoop月线损计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = LostpqMonServerDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop月线损计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	/**
	 * 日测量点电流曲线调用
	 */
	public static void mpCurCurve(){
		log.info("hadoop日测量点电流曲线计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = MpCurCurveServerDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日测量点电流曲线计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	/**
	 * 日测量点总电能量曲线调用
	 */
	public static void mpEnergyCurve(){
		log.info("hadoop日测量点总电能量曲线计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = MpEnergyCurveServerDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日测量点总电能量曲线计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	/**
	 * 日测量点功率因数曲线调用
	 */
	public static void mpFactorCurve(){
		log.info("hadoop日测量点功率因数曲线计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = MpFactorCurveServerDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日测量点功率因数曲线计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	/**
	 * 日测量点功率曲线调用
	 */
	public static void mpPowerCurve(){
		log.info("hadoop日测量点功率曲线计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = MpPowerCurveServerDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日测量点功率曲线计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	/**
	 * 日测量点总电能示值曲线调用
	 */
	public static void mpReadCurve(){
		log.info("hadoop日测量点总电能示值曲线计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = MpReadCurveServerDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日测量点总电能示值曲线计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	/**
	 * 日测量点电压曲线调用
	 */
	public static void mpVolCurve(){
		log.info("hadoop日测量点电压曲线计算...开始！");
		long startTime=System.currentTimeMillis();
		JobExecuteResult jobResult = MpVolCurveServerDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日测量点电压曲线计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	/**
	 * 日采集数据完整率调用
	 */
	public static void integrityRate(){
		log.info("hadoop日采集数据完整率计算...开始！");
		long startTime=System.currentTimeMillis();
		// Same sequence as the other curve and energy methods: submit, store the result, log the
		// truncated elapsed seconds.
		JobExecuteResult jobResult = IntegrityRateDriver.submit(null);
		// 日志的写入
		writeLog(jobResult);
		log.info("hadoop日采集数据完整率计算...完毕！耗时：【"+(System.currentTimeMillis()-startTime)/1000+"】秒");
	}
	
	/**
	 * 写日志到数据库
	 * @param jobResult
	 */
	private static void writeLog(JobExecuteResult jobResult){
		// A null result is skipped before any connection is opened, so no database work happens
		// for it.
		if(jobResult == null) return;
		// A new connection is taken for every write and used only for this one log entry.
		Connection conn = DBUtils.getConnection();
		try {
			// If logging throws, the exception reaches the public caller, and in simFlow the
			// stored procedure is then not called.
			JobLogger.log(conn,jobResult);
		} finally {
			// Runs in finally so the connection is released whether or not JobLogger.log throws;
			// closing is skipped when no connection was returned.
			if(conn != null) DBUtils.close(conn);
		}
	}
}
