/*
 * Caches deploy modes keyed as area code, "_" and event type number, the same form the query
 * builds from AREA_CODE and EVENT_ERC. Both lookups load the map lazily, so removing every entry
 * causes a full reload on the next lookup. addOrUpdateData and removeData patch single keys from
 * "_"-separated strings without touching the database.
 */
package com.tl.easb.eventpush.cache;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.eventpush.EventPushDefine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Static map from "areaCode_eventType" to ED_MODE. It reloads from the database whenever it is
 * empty.
 */
public class ErcDeployCache {
    static Logger log = Logger.getLogger(ErcDeployCache.class);
    private static Map<String, String> ercDeployCache = new HashMap<String, String>();

    /**
     * GROUP BY removes duplicate rows. If one pair still has several ED_MODE values, translate
     * keeps whichever row it reads last, because put overwrites.
     */
    private static final String FIND_ERC_DEPLOY_SQL = " SELECT AREA_CODE || '_' || EVENT_ERC AS DEPLOY, ED_MODE FROM R_ERC_DEPLOY GROUP BY EVENT_ERC, AREA_CODE, ED_MODE ";

    /**
     * 加载推送事件方式
     * 
     */
    public static void initDeployCache() {
        try {
            ResultSet rs = DBUtils.executeQuery(FIND_ERC_DEPLOY_SQL, null);
            // The map is replaced only after translate finishes. If an exception occurs, the
            // previous map stays and the error is logged.
            ercDeployCache = translate(rs);
        } catch (Exception e) {
            log.error("初始化事件推送配置数据缓存失败，@ErcDeployCache.initDeployCache", e);
        }
    }

    /**
     * Returns true when any mode is cached for the pair: area "3701" with type 14 checks the key
     * "3701_14".
     */
    public static boolean deplayCacheExist(String areaCode, int EventType) {
        // 缓存为空时重新读入一次
        if (ercDeployCache == null || ercDeployCache.size() == 0) {
            initDeployCache();
        }
        // 根据区域和事件类型号获得数据
        String edMode = findEventPushMode(areaCode, EventType);
        if (edMode == null) {
            return false;
        }
        return true;
    }

    public static String findEventPushMode(String areaCode, int EventType) {
        if (ercDeployCache == null || ercDeployCache.size() == 0) {
            initDeployCache();
        }
        String deployInfo = areaCode + EventPushDefine.CACHE_DATA_SEPARATE + EventType;
        return ercDeployCache.get(deployInfo);
    }

    public static void addOrUpdateData(String value) {
        if (value == null || "".equals(value)) {
            return;
        }
        // Expects "area_event_mode": "3701_14_1" stores mode "1" under the key "3701_14". Any
        // parts after the third are ignored.
        String[] tmp = value.split(EventPushDefine.CACHE_DATA_SEPARATE);
        String key = tmp[0] + EventPushDefine.CACHE_DATA_SEPARATE + tmp[1];
        String val = tmp[2];
        ercDeployCache.remove(key);
        ercDeployCache.put(key, val);
    }

    public static void removeData(String value) {
        if (value == null || "".equals(value)) {
            return;
        }
        String[] tmp = value.split(EventPushDefine.CACHE_DATA_SEPARATE);
        // Only the area and event parts form the key. A trailing mode part, if present, is
        // ignored.
        String key = tmp[0] + EventPushDefine.CACHE_DATA_SEPARATE + tmp[1];
        ercDeployCache.remove(key);
    }

    private static Map<String, String> translate(ResultSet rs) throws SQLException {
        Map<String, String> map = new HashMap<String, String>();
        while (rs.next()) {
            map.put(rs.getString("DEPLOY"), rs.getString("ED_MODE"));
        }
        return map;
    }

}
