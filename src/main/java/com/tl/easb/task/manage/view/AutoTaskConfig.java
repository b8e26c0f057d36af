package com.tl.easb.task.manage.view;

/**
 * One auto-task configuration, a row of R_AUTOTASK_CONFIG.
 */
public class AutoTaskConfig {
	private String autotaskId;

	public String getAutotaskId() {
		return autotaskId;
	}

	public void setAutotaskId(String autotaskId) {
		this.autotaskId = autotaskId;
	}
}
