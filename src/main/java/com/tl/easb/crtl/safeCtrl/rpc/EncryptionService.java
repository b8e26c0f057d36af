/*
 * Declares the remote encryption operations: session key negotiation, session verification,
 * symmetric key management commands, single meter identity authentication and a named terminal
 * authentication call. Each returns a list of strings or throws, so callers must handle checked
 * exceptions.
 */
package com.tl.easb.crtl.safeCtrl.rpc;

import java.util.List;

public interface EncryptionService {
	//2 密钥协商服务
	public List<String> getInitSession(String tesam, String casctr,
			String symmEncVer) throws Exception;
    
    //3 密钥验证服务  
	public List<String> getVerifySession(String tesam, String randHost,
			String sessionData, String sign)throws Exception;
    
    //8 对称秘钥管理类命令服务
    public List<String> getSessionData(String tesam, String sessionKey,
			int taskType, String taskData)throws Exception;
    
    //9 单个身份认证委托
	public List<String> getVerifyMeter(int iKeyState,int iOperateMode,String cESAMID,String cSessionKey,String cTaskData,
			String cMAC)throws Exception;
	/**
	 * 密钥协商接口（正式接口、终端认证）
	 * @param name   名称
	 * @param list   请求信息
	 * @return  返回的信息
	 * @throws Exception 加密异常
	 */
	List<String> Terminal_Formal_Service(String name, List list) throws Exception;
	
	
}
