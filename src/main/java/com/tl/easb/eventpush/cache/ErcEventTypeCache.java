/*
 * Maps event type codes to names from SP_STANDARD_CODE rows whose code type is
 * termination_event_type. The map loads lazily whenever it is empty, and no method updates single
 * entries.
 */
package com.tl.easb.eventpush.cache;

import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.eventpush.EventPushDefine;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ErcEventTypeCache {
    static Logger log = Logger.getLogger(ErcDeployCache.class);
    private static Map<String, String> ercEventTypeCache = new HashMap<String, String>();

    /**
     * The cast to text lets the keys match the string form of the int code in findEventTypeName,
     * so code 14 is looked up as "14".
     */
    private static final String FIND_ERC_EVENT_TYPE_SQL = " SELECT CAST(CODE_VALUE AS VARCHAR) CODE_VALUE, CODE_NAME FROM SP_STANDARD_CODE WHERE CODE_TYPE_CODE = ? ";

    /**
     * 加载事件类型名称
     * 
     */
    public static void initEventTypeCache() {
        try {
            ResultSet rs = DBUtils.executeQuery(FIND_ERC_EVENT_TYPE_SQL, new String[] { EventPushDefine.EVENT_TYPE_STANDARD_CODE_TYPE_CODE });
            // If the load fails, the previous map is kept.
            ercEventTypeCache = translate(rs);
        } catch (Exception e) {
            log.error("初始化事件推送配置数据缓存失败，@ErcDeployCache.initDeployCache", e);
        }
    }

    public static String findEventTypeName(int eventTypeCode) {
        if (ercEventTypeCache == null || ercEventTypeCache.size() == 0) {
            initEventTypeCache();
        }
        // Returns null for a code with no cached name.
        return ercEventTypeCache.get(eventTypeCode + "");
    }

    private static Map<String, String> translate(ResultSet rs) throws SQLException {
        Map<String, String> map = new HashMap<String, String>();
        while (rs.next()) {
            map.put(rs.getString("CODE_VALUE"), rs.getString("CODE_NAME"));
        }
        return map;
    }

}
