/*
 * Submits the month energy calculation job through BaseDriver.run, using the
 * monthEnergyCalculationDriverClassName setting.
 */
package com.tl.dppclient.datarate.job;

import com.tl.dpp.base.hadoop.config.ConfigurationMgr;
import com.tl.dpp.datarate.model.JobExecuteResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonthEnergyCalculationDriver extends BaseDriver {
	
	private static Logger logger = LoggerFactory.getLogger(MonthEnergyCalculationDriver.class);

	/**
	 * 调用月电量计算
	 * 
	 * @param dataDate
	 *            数据日期，如 20141208，可为 null
	 * @return 作业执行结果，失败时为 null
	 */
	public static JobExecuteResult submit(String dataDate) {
		String[] args = null;
		if (dataDate != null) {
			// A null date leaves args null, which run sends as one empty quoted argument; a date
			// is the only argument.
			args = new String[] { dataDate };
		}

		String className = ConfigurationMgr.getConfig().get("monthEnergyCalculationDriverClassName");
		// The class path is shared with the day energy calculation driver through
		// energyCalculationDriverClassPath.
		String classPath = ConfigurationMgr.getConfig().get("energyCalculationDriverClassPath");
		
		return run(args, className , classPath);
	}
	
}
