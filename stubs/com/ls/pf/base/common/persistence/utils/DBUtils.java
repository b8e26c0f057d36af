package com.ls.pf.base.common.persistence.utils;

import com.ls.pf.base.exception.PlatformError;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * Stand-in for the platform's persistence helper: plain JDBC on the database named in
 * jdbc.properties. Connections come with auto-commit on, as JDBC gives them; calls without a
 * connection open their own and close it, and a query run that way returns a detached, cached
 * result.
 */
public class DBUtils {
	private static final Properties CONFIG = new Properties();

	static {
		try (InputStream in = DBUtils.class.getClassLoader().getResourceAsStream("jdbc.properties")) {
			CONFIG.load(in);
			Class.forName(CONFIG.getProperty("jdbc.driverClassName"));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(CONFIG.getProperty("jdbc.url"), CONFIG.getProperty("jdbc.username"),
					CONFIG.getProperty("jdbc.password"));
		} catch (SQLException e) {
			throw new PlatformError("getConnection", e);
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, Object... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		if (params != null) {
			// Like the platform, binds the statement's placeholders and passes over extra values.
			for (int i = 0; i < Math.min(params.length, ps.getParameterMetaData().getParameterCount()); i++) {
				ps.setObject(i + 1, params[i]);
			}
		}
		return ps;
	}

	public static ResultSet executeQuery(Connection conn, String sql, Object... params) {
		try {
			PreparedStatement ps = prepare(conn, sql, params);
			// The statement closes with the result set that the caller closes.
			ps.closeOnCompletion();
			return ps.executeQuery();
		} catch (SQLException e) {
			throw new PlatformError(sql, e);
		}
	}

	public static ResultSet executeQuery(String sql, Object... params) {
		Connection conn = getConnection();
		try {
			ResultSet rs = executeQuery(conn, sql, params);
			CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
			cached.populate(rs);
			// Columns are found by their labels (aliases), as in the platform's own results.
			RowSetMetaDataImpl meta = (RowSetMetaDataImpl) cached.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				meta.setColumnName(i, meta.getColumnLabel(i));
			}
			return cached;
		} catch (SQLException e) {
			throw new PlatformError(sql, e);
		} finally {
			close(conn);
		}
	}

	public static int executeUpdate(Connection conn, String sql, Object... params) {
		PreparedStatement ps = null;
		try {
			ps = prepare(conn, sql, params);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw new PlatformError(sql, e);
		} finally {
			close(ps);
		}
	}

	public static int executeUpdate(String sql, Object... params) {
		Connection conn = getConnection();
		try {
			return executeUpdate(conn, sql, params);
		} finally {
			close(conn);
		}
	}

	public static int[] execBatchUpdate(Connection conn, String sql, Object[][] params) {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			for (Object[] row : params) {
				for (int i = 0; i < row.length; i++) {
					ps.setObject(i + 1, row[i]);
				}
				ps.addBatch();
			}
			return ps.executeBatch();
		} catch (SQLException e) {
			throw new PlatformError(sql, e);
		} finally {
			close(ps);
		}
	}

	/** Each row as a map of its column labels, in upper case, or in lower case when lowerCase is set. */
	public static List<Map<String, Object>> resultSetToListMap(ResultSet rs, boolean lowerCase) throws SQLException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		ResultSetMetaData meta = rs.getMetaData();
		while (rs.next()) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String label = meta.getColumnLabel(i);
				row.put(lowerCase ? label.toLowerCase() : label.toUpperCase(), rs.getObject(i));
			}
			list.add(row);
		}
		return list;
	}

	public static void commit(Connection conn) {
		try {
			if (conn != null && !conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			throw new PlatformError("commit", e);
		}
	}

	public static void rollback(Connection conn) {
		try {
			if (conn != null && !conn.isClosed()) {
				conn.rollback();
			}
		} catch (SQLException e) {
			// nothing left to undo on a broken connection
		}
	}

	public static void close(AutoCloseable resource) {
		try {
			if (resource != null) {
				resource.close();
			}
		} catch (Exception e) {
			// closing is best effort
		}
	}

	public static void close(Connection conn, Statement st, ResultSet rs) {
		close(rs);
		close(st);
		close(conn);
	}
}
