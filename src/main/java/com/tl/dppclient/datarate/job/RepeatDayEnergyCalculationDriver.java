/*
 * Submits the repeat-data day energy job through BaseDriver.run, using the
 * repeatEnergyCalculationDriverClassName and repeatEnergyCalculationDriverClassPath settings.
 */
package com.tl.dppclient.datarate.job;

import com.tl.dpp.base.hadoop.config.ConfigurationMgr;
import com.tl.dpp.datarate.model.JobExecuteResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepeatDayEnergyCalculationDriver extends BaseDriver {
	

	static Logger logger = LoggerFactory.getLogger(RepeatDayEnergyCalculationDriver.class);

	/**
	 * 调用重复数据日电量统计
	 * 
	 * @param dataDate
	 *            数据日期，如 20141208，可为 null
	 * @return 作业执行结果，失败时为 null
	 */
	public static JobExecuteResult submit(String dataDate) {
		String[] args = null;
		if (dataDate != null) {
			// A null date leaves args null, which run sends as one empty quoted argument; a date
			// such as 20141208 is the only argument.
			args = new String[] { dataDate };
		}

		String className = ConfigurationMgr.getConfig().get("repeatEnergyCalculationDriverClassName");
		String classPath = ConfigurationMgr.getConfig().get("repeatEnergyCalculationDriverClassPath");
		
		return run(args, className , classPath);
	}

	
}
