package com.tl.dpp.base.hadoop.hbase;

import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.Filter.ReturnCode;

/**
 * Stand-in for the data-processing platform's HBase helper; no HBase runs here. Each HBase table
 * is the MariaDB table of the same name, one row per cell (ROW_KEY, FAMILY, QUALIFIER, TS,
 * CELL_VALUE), which a run fills with SQL. Rows are read in HBase order and handed on as HBase
 * Result objects; a scan's filter is HBase's own, applied to each row's cells.
 */
public class HBaseDMLHelper {

	/** The latest version of each column of the row in the family, as an HBase Get gives it. */
	public static <T> T get(String tableName, byte[] row, byte[] family, IRowResultExtractor<T> extractor) throws IOException {
		List<Result> rows = read(tableName, "ROW_KEY = ? AND FAMILY = ?", 1, row, family);
		return extractor.extract(rows.isEmpty() ? Result.create(new Cell[0]) : rows.get(0));
	}

	/**
	 * The rows from startRow up to stopRow (exclusive) that pass the filter, with up to
	 * maxVersions versions. Page p holds the extracted objects from (p - 1) * maxResultSize on,
	 * at most maxResultSize of them. Caching and block caching are HBase tuning, unused here.
	 */
	public static <T> List<T> scanAllVersion(String tableName, byte[] startRow, byte[] stopRow, int maxVersions, int caching,
			boolean cacheBlocks, long maxResultSize, int page, Filter filter, IMultipleVersionRowResultExtractor<T> extractor)
			throws IOException {
		long wanted = maxResultSize * page;
		List<T> items = new ArrayList<T>();
		for (Result result : read(tableName, "ROW_KEY >= ? AND ROW_KEY < ?", maxVersions, startRow, stopRow)) {
			if (items.size() >= wanted) {
				break;
			}
			result = filter == null ? result : filter(result, filter);
			List<T> extracted = result == null ? null : extractor.extract(result, wanted - items.size());
			if (extracted != null) {
				items.addAll(extracted);
			}
		}
		int from = (int) Math.min(items.size(), maxResultSize * (page - 1));
		return new ArrayList<T>(items.subList(from, items.size()));
	}

	/** The row's cells that the filter keeps, or null when it drops the row. */
	private static Result filter(Result result, Filter filter) throws IOException {
		filter.reset();
		List<Cell> kept = new ArrayList<Cell>();
		for (Cell cell : result.rawCells()) {
			ReturnCode code = filter.filterKeyValue(cell);
			if (code == ReturnCode.NEXT_ROW) {
				break;
			}
			if (code == ReturnCode.INCLUDE || code == ReturnCode.INCLUDE_AND_NEXT_COL) {
				kept.add(cell);
			}
		}
		filter.filterRowCells(kept);
		return filter.filterRow() || kept.isEmpty() ? null : Result.create(kept);
	}

	private static List<Result> read(String tableName, String where, int maxVersions, byte[]... params) throws IOException {
		List<Result> results = new ArrayList<Result>();
		List<Cell> cells = new ArrayList<Cell>();
		int versions = 0;
		try {
			ResultSet rs = DBUtils.executeQuery("SELECT ROW_KEY, FAMILY, QUALIFIER, TS, CELL_VALUE FROM " + tableName
					+ " WHERE " + where + " ORDER BY ROW_KEY, FAMILY, QUALIFIER, TS DESC", (Object[]) params);
			while (rs.next()) {
				KeyValue kv = new KeyValue(rs.getBytes(1), rs.getBytes(2), rs.getBytes(3), rs.getLong(4), rs.getBytes(5));
				Cell last = cells.isEmpty() ? null : cells.get(cells.size() - 1);
				if (last != null && !Arrays.equals(CellUtil.cloneRow(last), kv.getRow())) {
					results.add(Result.create(cells));
					cells = new ArrayList<Cell>();
					last = null;
				}
				versions = last != null && CellUtil.matchingColumn(last, kv) ? versions + 1 : 1;
				if (versions <= maxVersions) {
					cells.add(kv);
				}
			}
		} catch (SQLException e) {
			throw new IOException(e);
		}
		if (!cells.isEmpty()) {
			results.add(Result.create(cells));
		}
		return results;
	}
}
