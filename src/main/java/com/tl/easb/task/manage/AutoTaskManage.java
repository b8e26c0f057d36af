/*
 * Both queries read only AUTOTASK_ID, so each AutoTaskConfig returned has just its id filled in.
 * The rows of both queries are mapped by one shared helper.
 */
package com.tl.easb.task.manage;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.task.manage.view.AutoTaskConfig;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the auto-task configurations of R_AUTOTASK_CONFIG.
 */
public class AutoTaskManage {
	private static final String SQL_FIND_TASK_CONFIG = "select AUTOTASK_ID from R_AUTOTASK_CONFIG where AUTOTASK_ID = ?";
	/**
	 * Sorted by id, so callers such as SubJobThreadPool walk the tasks in the same order on every
	 * pass.
	 */
	private static final String SQL_FIND_TASK_CONFIGS = "select AUTOTASK_ID from R_AUTOTASK_CONFIG order by AUTOTASK_ID";

	/**
	 * The configuration of the task, or null when R_AUTOTASK_CONFIG has no row for it.
	 */
	public static AutoTaskConfig findTaskConfig(String autotaskId) throws SQLException {
		List<AutoTaskConfig> configs = toConfigs(DBUtils.executeQuery(SQL_FIND_TASK_CONFIG, autotaskId));
		// If several rows share the id, the first row returned wins.
		return configs.isEmpty() ? null : configs.get(0);
	}

	/**
	 * The configurations of all tasks.
	 */
	public static List<AutoTaskConfig> findTaskConfigs() throws SQLException {
		return toConfigs(DBUtils.executeQuery(SQL_FIND_TASK_CONFIGS));
	}

	private static List<AutoTaskConfig> toConfigs(ResultSet rs) throws SQLException {
		List<AutoTaskConfig> configs = new ArrayList<AutoTaskConfig>();
		// A query with no rows yields an empty list, never null.
		while (rs.next()) {
			AutoTaskConfig config = new AutoTaskConfig();
			config.setAutotaskId(rs.getString("AUTOTASK_ID"));
			configs.add(config);
		}
		return configs;
	}
}
