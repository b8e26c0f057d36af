/*
 * Constants shared by the push sender and the caches: cache key separators, the system-parameter
 * key for the URL, request parameter names and values, and the response charset.
 */
package com.tl.easb.eventpush;

public class EventPushDefine {
	/**
	 * 缓存数据分隔符
	 */
	public static final String CACHE_DATA_SEPARATE = "_";

	/**
	 * 缓存中推送人分隔符
	 */
	public static final String CACHE_TMNL_MAN_SEPARATE = ",";

	// 从系统参数中获得推送地址的key
	public static final String URL_SYSPARA_KEY = "SP_MSG_SEND_EVENT";

	// 接受编码
	public static final String URL_RECEIVE_CODE = "UTF-8";

	// 接受参数的key
	public static final String URL_PARAMS_KEYS = "EventPushParams";

	// 事件类型编码类型
	public static final String EVENT_TYPE_STANDARD_CODE_TYPE_CODE = "termination_event_type";
	
	//发送事件的方法号msgCode
	public static final String MSG_CODE_PARAMS_KEYS = "msgCode";
	/**
	 * Sent under msgCode with every push request.
	 */
	public static final String MSG_CODE_EVENT_SEND = "MSG_EVENT";
	
	//接收者类型：用户
	public static final String RECEIVE_TYPE_USER = "USER";

}
