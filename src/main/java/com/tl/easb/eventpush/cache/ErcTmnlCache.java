/*
 * Caches, for each terminal, a comma-joined list of receivers keyed as area code, "_" and numeric
 * terminal address. The bulk query builds every list in SQL. addOrUpdateData rebuilds one entry
 * from R_ERC_TMNL rows, and getPushManInfo reloads everything when the map is empty.
 */
package com.tl.easb.eventpush.cache;

import com.ls.pf.base.common.persistence.utils.DBUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ErcTmnlCache {
	static Logger log = Logger.getLogger(ErcTmnlCache.class);
	private static Map<String, String> ercTmnlCache = new HashMap<String, String>();

	/**
	 * ROW_NUMBER numbers each terminal's ET_MAN values, and CONNECT BY chains rows 1, 2, 3 and so
	 * on. Each path is a prefix of the next, so MAX picks the longest path: receivers a, b and c
	 * give ",a,b,c", which LTRIM turns into "a,b,c". TO_NUMBER drops leading zeros, so "0012"
	 * becomes key part 12, matching the int address.
	 */
	private static final String FIND_ERC_TMNL_SQL = " SELECT AREA_CODE || '_' || TO_NUMBER(TERMINAL_ADDR) AS MAP_KEY, LTRIM(MAX(SYS_CONNECT_BY_PATH(ET_MAN, ',')), ',') AS ET_MAN_S"
			+ " FROM (SELECT TERMINAL_ADDR, AREA_CODE, ET_MAN, ROW_NUMBER() OVER(PARTITION BY AREA_CODE, TERMINAL_ADDR ORDER BY ET_MAN) RN FROM R_ERC_TMNL)"
			+ " START WITH RN = 1 CONNECT BY PRIOR RN = RN - 1 AND PRIOR TERMINAL_ADDR = TERMINAL_ADDR AND PRIOR AREA_CODE = AREA_CODE"
			+ " GROUP BY AREA_CODE, TERMINAL_ADDR"
			+ " ORDER BY AREA_CODE, TERMINAL_ADDR ";

	private static final String FIND_ERC_TMNL_BY_TMNLADDR_AREACODE = " SELECT ET_MAN FROM R_ERC_TMNL WHERE AREA_CODE = ? AND terminal_addr = ? ";

	/**
	 * 加载终端推送人
	 * 
	 */
	public static void initTmnlCache() {
		try {
			ResultSet rs = DBUtils.executeQuery(FIND_ERC_TMNL_SQL, null);
			ercTmnlCache = translate(rs);
		} catch (Exception e) {
			log.error("初始化事件推送配置数据缓存失败，@ErcDeployCache.initDeployCache", e);
		}
	}

	/**
	 * Returns null when the terminal has no entry.
	 */
	public static String getPushManInfo(String areaCode, int tmnlAddr) {
		if (ercTmnlCache == null || ercTmnlCache.size() == 0) {
			initTmnlCache();
		}
		String key = areaCode + "_" + tmnlAddr;
		return ercTmnlCache.get(key);
	}

	/**
	 * The key must be "area_tmnl" with both parts parseable as int: "3701_12" queries area 3701
	 * and terminal 12. If no rows are found, an empty string is cached, and EventPush treats that
	 * as having no receivers.
	 */
	public static void addOrUpdateData(String key) {
		// 先移除
		removeData(key);
		String[] tmp = key.split("_");
		int areaCode = Integer.parseInt(tmp[0]);
		int tmnlAddr = Integer.parseInt(tmp[1]);
		ResultSet rs = DBUtils.executeQuery(FIND_ERC_TMNL_BY_TMNLADDR_AREACODE, new Object[] {
				areaCode, tmnlAddr });
		StringBuffer mansBuffer = new StringBuffer();
		try {
			while (rs.next()) {
				mansBuffer.append(rs.getString("ET_MAN")).append(",");
			}
		} catch (SQLException e) {
			// Rows read before an SQLException are still joined and cached.
			e.printStackTrace();
		}
		// Removes the trailing comma left by the loop.
		if (mansBuffer.length() > 0) {
			// 移除最后一个字符
			mansBuffer.deleteCharAt(mansBuffer.length() - 1);
		}
		// 存入缓存
		ercTmnlCache.put(key, mansBuffer.toString());
	}

	public static void removeData(String key) {
		ercTmnlCache.remove(key);
	}

	private static Map<String, String> translate(ResultSet rs) throws SQLException {
		Map<String, String> map = new HashMap<String, String>();
		while (rs.next()) {
			map.put(rs.getString("MAP_KEY"), rs.getString("ET_MAN_S"));
		}
		return map;
	}

}
