package com.tl.dpp.base.log;

import com.tl.dpp.datarate.model.JobExecuteResult;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Stand-in for the data-processing platform's job log: one DPP_JOB_LOG row for each job result,
 * committed on the caller's connection.
 */
public class JobLogger {

	public static void log(Connection conn, JobExecuteResult result) {
		String sql = "INSERT INTO DPP_JOB_LOG (JOB_NAME, JOB_ARGS, STATE, START_TIME, END_TIME) VALUES (?, ?, ?, ?, ?)";
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, result.getJobName());
			ps.setString(2, result.getArgs());
			ps.setString(3, result.getState());
			ps.setTimestamp(4, new Timestamp(result.getStartTime()));
			ps.setTimestamp(5, new Timestamp(result.getEndTime()));
			ps.executeUpdate();
			if (!conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}
}
