/*
 * Seeds HBase-style cells into dpp_datagram_detail through SQL, then checks DgDetailVistor's scans
 * and gets for version order, range ends, filters and paging. Each put writes six qualifier cells
 * under one row key, and the SQL timestamp acts as the cell version. Results are reduced to
 * "minutes after T0:pfc" strings so that expected orders read easily.
 */
package com.tl.dppclient.datarate.visitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.dppclient.datarate.model.DgDetailModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

public class DgDetailVistorTest {
	/**
	 * Base time in milliseconds; T1 and T2 are one and two minutes later, which items() turns into
	 * 1 and 2.
	 */
	private static final long T0 = 1797500000000L;
	private static final long T1 = T0 + 60000;
	private static final long T2 = T0 + 120000;

	private static void put(int afn, long time, long ts, byte[] dg, int protocolType, int dirFlag, int permFlag, int pfc) {
		// Key is area_terminal_afn_time, so put(12, T0, ...) gives 9913_T13_12_1797500000000.
		byte[] row = Bytes.toBytes("9913_T13_" + afn + "_" + time);
		Object[][] cells = { { "dg", dg }, { "dgSize", Bytes.toBytes(dg.length) }, { "protocolType", Bytes.toBytes(protocolType) },
				{ "dirFlag", Bytes.toBytes(dirFlag) }, { "permFlag", Bytes.toBytes(permFlag) }, { "pfc", Bytes.toBytes(pfc) } };
		for (Object[] cell : cells) {
			DBUtils.executeUpdate("INSERT INTO dpp_datagram_detail VALUES (?, ?, ?, ?, ?)", row, Bytes.toBytes("f"),
					Bytes.toBytes((String) cell[0]), ts, cell[1]);
		}
	}

	@BeforeClass
	public static void fill() {
		DBUtils.executeUpdate("DELETE FROM dpp_datagram_detail WHERE ROW_KEY LIKE ?", Bytes.toBytes("9913_T13_%"));
		put(12, T0, 1, new byte[] { 0x68, 0x16, 0x16 }, 1, 0, 1, 5);
		// A second version of the T0 row at timestamp 2, so its latest values are pfc 6 and a
		// two-byte datagram while version 1 keeps pfc 5.
		put(12, T0, 2, new byte[] { 0x68, 0x16 }, 1, 1, 0, 6);
		put(12, T1, 1, new byte[] { 0x68 }, 2, 1, 1, 7);
		put(12, T2, 1, new byte[] { 0x68 }, 2, 0, 0, 8);
		put(13, T1, 1, new byte[] { 0x68 }, 2, 1, 1, 9);
	}

	private static List<String> items(List<DgDetailModel> list) {
		List<String> items = new ArrayList<String>();
		for (DgDetailModel m : list) {
			items.add((m.getOperTime() - T0) / 60000 + ":" + m.getPfc());
		}
		return items;
	}

	private static List<String> scan(String protocolType, String dirFlag, String permFlag, String pfc) {
		return items(DgDetailVistor.scanAllVersion(9913, "T13", 12, T0, T2, 100, 1, protocolType, dirFlag, permFlag, pfc));
	}

	@Test
	public void aTimeRangeScanGivesEveryVersionUpToAndIncludingTheEndTime() {
		List<DgDetailModel> list = DgDetailVistor.scanAllVersion(9913, "T13", 12, new Date(T0), new Date(T1), 100, null, null, null, null);

		// The T0 row gives both versions, newest first (6, then 5), and the T1 row at the end time
		// is included while T2 is not.
		assertEquals(Arrays.asList("0:6", "0:5", "1:7"), items(list));
		DgDetailModel first = list.get(0);
		assertEquals(9913, first.getAreaCode());
		assertEquals("T13", first.getTerminalAddr());
		assertEquals(12, first.getAfn());
		assertEquals(2, first.getDgSize());
		assertArrayEquals(new byte[] { 0x68, 0x16 }, first.getDgValue());
		assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(first.getProtocolType(), first.getDirFlag(), first.getPermFlag()));
	}

	@Test
	public void eachFilterKeepsTheRowsWhoseLatestValueMatches() {
		// Filters test each row's latest value but keep all its versions: protocol 2 keeps T1 and
		// T2, dirFlag 0 keeps only T2, and pfc 6 keeps both T0 versions; an unparsable or empty
		// filter is ignored, while an unmatched number gives nothing.
		assertEquals(Arrays.asList("0:6", "0:5", "1:7", "2:8"), scan(null, null, null, null));
		assertEquals(Arrays.asList("1:7", "2:8"), scan("2", null, null, null));
		assertEquals(Arrays.asList("2:8"), scan(null, "0", null, null));
		assertEquals(Arrays.asList("1:7"), scan(null, null, "1", null));
		assertEquals(Arrays.asList("0:6", "0:5"), scan(null, null, null, "6"));
		assertEquals(Arrays.asList("0:6", "0:5", "1:7", "2:8"), scan("x", null, null, null));
		assertEquals(Arrays.asList("0:6", "0:5", "1:7", "2:8"), scan("", "", "", ""));
		assertEquals(new ArrayList<String>(), scan("3", null, null, null));
	}

	@Test
	public void pagesHoldMaxResultSizeItemsEach() {
		// Pages count items, not rows: page 1 of size 2 takes both T0 versions, page 2 the next
		// two items, and page 3 is empty.
		assertEquals(Arrays.asList("0:6", "0:5"), items(DgDetailVistor.scanAllVersion(9913, "T13", 12, T0, T2, 2, 1, null, null, null, null)));
		assertEquals(Arrays.asList("1:7", "2:8"), items(DgDetailVistor.scanAllVersion(9913, "T13", 12, T0, T2, 2, 2, null, null, null, null)));
		assertEquals(0, DgDetailVistor.scanAllVersion(9913, "T13", 12, T0, T2, 2, 3, null, null, null, null).size());
	}

	@Test
	public void getAndGetAllVersionsReadOneRowsLatestValues() {
		DgDetailModel latest = DgDetailVistor.get(9913, "T13", 12, T0);
		assertEquals(6, latest.getPfc());
		assertEquals(2, latest.getDgSize());
		assertEquals("T13", latest.getTerminalAddr());

		DgDetailModel other = DgDetailVistor.getAllVersions(9913, "T13", 13, T1);
		assertEquals(9, other.getPfc());
		assertEquals(9913, other.getAreaCode());

		// A time with no row still gives a model, not null, whose fields are unset.
		assertNull(DgDetailVistor.get(9913, "T13", 12, T0 + 1).getTerminalAddr());
	}
}
