/*
 * Builds one batch of event notifications from EventPushView records and sends it in a single HTTP
 * request. For each view, ErcDeployCache decides whether its area and event type are configured,
 * ErcTmnlCache supplies the comma-joined receivers for its terminal, and ErcEventTypeCache
 * supplies the event name used as the subject and body. Gson serializes the per-event maps into
 * one JSON array under a single request parameter, and the message code is added. The request goes
 * to a URL read from SP_SYSPARAM and then kept in the static http_post_url field for later calls.
 */
package com.tl.easb.eventpush;

import com.google.gson.Gson;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.tl.easb.eventpush.cache.ErcDeployCache;
import com.tl.easb.eventpush.cache.ErcEventTypeCache;
import com.tl.easb.eventpush.cache.ErcTmnlCache;
import com.tl.easb.eventpush.model.EventPushView;
import com.tl.easb.utils.HttpRequestProxy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class EventPush {
	static Logger log = Logger.getLogger(EventPush.class);
	public static String http_post_url = null;

	/**
	 * The URL is the SP_MSG_SEND_URL value with the value stored under the given code appended: a
	 * base "B" and a stored value "/p" yield "B/p".
	 */
	private static final String FIND_SYSPARA_URL_SQL = " SELECT (SELECT PARAM_VALUE FROM SP_SYSPARAM WHERE PARAM_CODE = 'SP_MSG_SEND_URL') || PARAM_VALUE PARAM_VALUE"
			+ " FROM SP_SYSPARAM WHERE PARAM_CODE = ? ";

	/**
	 * A null list returns without sending. An empty list, or one where every view is skipped,
	 * still sends a request whose parameter is "[]".
	 */
	public static void send(List<EventPushView> list) {
		if(list == null){
			return;
		}
		log.debug("开始发送事件异常");
		List<Map<String, String>> map2list = new ArrayList<Map<String,String>>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		for (EventPushView ercView : list) {
			// Views whose area and event-type pair has no cached deploy mode are dropped from the
			// batch.
			if (!ErcDeployCache.deplayCacheExist(ercView.getAreaCode(),ercView.getEventTypeCode())) {
				log.debug("事件类型不存在。");
				continue;
			}
			//终端推送人
			String etMans = ErcTmnlCache.getPushManInfo(ercView.getAreaCode(), ercView.getTmnlAddr());
			// A view is skipped when its terminal has no cached receiver entry, or when that entry
			// is empty.
			if(etMans == null || etMans.equals("")){
				log.debug("推送人信息为空，继续下一个");
				continue;
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("receives", etMans);
			map.put("receivesType", EventPushDefine.RECEIVE_TYPE_USER);
			map.put("subject", ErcEventTypeCache.findEventTypeName(ercView.getEventTypeCode()));
			map.put("msgBody", ErcEventTypeCache.findEventTypeName(ercView.getEventTypeCode()) + "，发生时间：" + format.format(ercView.getEventTime()));
			// 将异常数据集合放入
			map2list.add(map);
		}
		// 集合转为json
		String params = new Gson().toJson(map2list);
		// The whole JSON array travels as the one EventPushParams value rather than as one request
		// per event.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put(EventPushDefine.URL_PARAMS_KEYS, params);
        
		// 取系统参数的url
        if (http_post_url == null) {
			// The lookup runs only while the field is null, so a failed or empty lookup is retried
			// on the next call.
			http_post_url = getUrlFromSysPara(EventPushDefine.URL_SYSPARA_KEY);
			log.debug("获取url地址" + http_post_url);
		}
        paramsMap.put(EventPushDefine.MSG_CODE_PARAMS_KEYS, EventPushDefine.MSG_CODE_EVENT_SEND);
		log.debug("" + paramsMap);
		// 发送请求
		String resultValue = HttpRequestProxy.doGet2(http_post_url, paramsMap, EventPushDefine.URL_RECEIVE_CODE);
		// A null reply is treated as a timeout or network failure. It is only logged, and the
		// batch is not resent.
		if (resultValue == null) {
			log.error("事件推送，发送http的post请求超时，网络异常！");
			return;
		}
		log.debug(resultValue);
	}

	/**
	 * 从SP_SYSPARAM中获取到URL
	 */
	private static String getUrlFromSysPara(String key) {
		// Only the first row's value is used. On an SQLException the error is logged and null is
		// returned.
		ResultSet rs = DBUtils.executeQuery(FIND_SYSPARA_URL_SQL, new String[] { key });
		String url = null;
		try {
			if (rs.next()) {
				url = rs.getString("PARAM_VALUE");
			}
		} catch (SQLException e) {
			log.error("从系统参数获取url异常", e);
		}
		return url;
	}
}
