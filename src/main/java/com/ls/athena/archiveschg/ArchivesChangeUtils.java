/*
 * Static pass-throughs that hand the caller's connection and id list straight to
 * DoubleArchivesByOrcl and return its result as is. None of them opens, commits or closes the
 * connection, so that stays the caller's job.
 */
package com.ls.athena.archiveschg;

import com.ls.pf.common.dataCatch.bz.bo.ObjectBz;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

/**
 * The archive look-ups of the change processors, done by DoubleArchivesByOrcl's own methods.
 */
public class ArchivesChangeUtils {

	public static List<ObjectBz> getTerminalInfo(Connection con, List<String> list) throws Exception {
		return DoubleArchivesByOrcl.getTerminalInfo(con, list, false);
	}

	public static List<ObjectBz> getTerminalInfoSQR(Connection con, List<String> list) throws Exception {
		return DoubleArchivesByOrcl.getTerminalInfoSQR(con, list);
	}

	public static List<Map<String, String>> getListToOts(Connection con, List<String> list) throws Exception {
		return DoubleArchivesByOrcl.getListToOts(con, list);
	}
}
