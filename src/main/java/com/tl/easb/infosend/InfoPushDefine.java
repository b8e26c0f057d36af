package com.tl.easb.infosend;

/**
 * 消息推送接口所需的常量定义
 */
public class InfoPushDefine {

	// 消息推送地址类型
	public static final String URL_SYSPARA_KEY = "SP_MSG_SEND_INFO";
	// 消息推送地址接收字符集
	public static final String URL_RECEIVE_CODE = "UTF-8";
	
	// 事件推送参数
	public static final String URL_PARAMS_KEYS = "EventPushParams";
	// 代码参数
	public static final String MSG_CODE_PARAMS_KEYS = "msgCode";
	// 信息推送代码
	public static final String MSG_CODE_INFO_SEND = "MSG_INFO";
	
	// 接收类型角色
	public static final String RECEIVE_TYPE_ROLE = "ROLE";
	
	// 接收类型用户
	public static final String RECEIVE_TYPE_USER = "USER";
}
