package com.tl.eas.dataprocess.archiveschg.beans;

import java.io.Serializable;

/**
 * Stand-in for the data-process archive-change bean: the change carried as a JSON string.
 */
public class ArchivesChgObject implements Serializable {
	private static final long serialVersionUID = 1L;

	private String JSONString;

	public String getJSONString() {
		return JSONString;
	}

	public void setJSONString(String JSONString) {
		this.JSONString = JSONString;
	}
}
