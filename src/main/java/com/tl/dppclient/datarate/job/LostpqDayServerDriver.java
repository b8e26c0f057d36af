/*
 * Submits the job named by LostpqDayServerDriverClassName through BaseDriver.run.
 */
package com.tl.dppclient.datarate.job;

import com.tl.dpp.base.hadoop.config.ConfigurationMgr;
import com.tl.dpp.datarate.model.JobExecuteResult;

public class LostpqDayServerDriver extends BaseDriver {
	
	/**
	 * 调用日停电统计
	 * 
	 * @param dataDate
	 *            数据日期，如 20141208，可为 null
	 * @return 作业执行结果，失败时为 null
	 */
	public static JobExecuteResult submit(String dataDate) {
		String[] args = null;
		if (dataDate != null) {
			// A null date leaves args null, which run sends as one empty quoted argument.
			args = new String[] { dataDate };
		}

		String className = ConfigurationMgr.getConfig().get("LostpqDayServerDriverClassName");
		// The class path comes from the setting the energy calculation drivers also use.
		String classPath = ConfigurationMgr.getConfig().get("energyCalculationDriverClassPath");
		
		return run(args, className , classPath);
	}
}
