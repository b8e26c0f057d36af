/*
 * Submits the job named by the dgDetailAndStatDriverCalculationDriverClassName setting through
 * BaseDriver.run, with the matching class path setting.
 */
package com.tl.dppclient.datarate.job;

import com.tl.dpp.base.hadoop.config.ConfigurationMgr;
import com.tl.dpp.datarate.model.JobExecuteResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用处理电量详单和月/日电量统计
 */
public class DgDetailAndStatJob extends BaseDriver {

	private static Logger logger = LoggerFactory.getLogger(DgDetailAndStatJob.class);

	/**
	 * 
	 * @param dataDate
	 *            数据日期，如 20141208，可为 null
	 * @return 作业执行结果，失败时为 null
	 */
	public static JobExecuteResult submit(String dataDate) {
		String[] args = null;
		// A null date leaves args null, so run sends one empty quoted argument; otherwise the date
		// is the sole argument.
		if (dataDate != null) {
			args = new String[] { dataDate };
		}

		String className = ConfigurationMgr.getConfig().get("dgDetailAndStatDriverCalculationDriverClassName");
		String classPath = ConfigurationMgr.getConfig().get("dgDetailAndStatDriverCalculationDriverClassPath");
		
		return run(args, className , classPath);
	}


}
