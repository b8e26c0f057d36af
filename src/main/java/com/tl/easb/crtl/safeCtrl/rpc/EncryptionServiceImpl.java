/*
 * Implements the encryption service by passing each call straight to the object returned by
 * GetEncryptionMachine.getInstance(), fetched again on every call. Its list is returned as is, and
 * any exception it throws reaches the caller.
 */
package com.tl.easb.crtl.safeCtrl.rpc;

import com.tl.easb.crtl.safeCtrl.enc.GetEncryptionMachine;

import java.util.List;

public class EncryptionServiceImpl implements EncryptionService{

	@Override
	public List<String> getInitSession(String tesam, String casctr, String symmEncVer) throws Exception{
		return GetEncryptionMachine.getInstance().getInitSession(tesam, casctr, symmEncVer);
	}
	
	@Override
	public List<String> getVerifySession(String tesam, String randHost, String sessionData,
			String sign)throws Exception {
		return GetEncryptionMachine.getInstance().getVerifySession(tesam, randHost, sessionData, sign);
	}
		
	@Override
	public List<String> getSessionData(String tesam, String sessionKey, int taskType,
			String taskData)throws Exception {
		// The delegate takes the task data before the task type, so these two arguments are passed
		// in the reverse order of this method's parameters.
		return GetEncryptionMachine.getInstance().getSessionData(tesam, sessionKey, taskData, taskType);
	}


	@Override
	public List<String> getVerifyMeter(int iKeyState,int iOperateMode,String cESAMID,String cSessionKey,String cTaskData,
			String cMAC)throws Exception {
		return GetEncryptionMachine.getInstance().getVerifyMeterData(iKeyState,iOperateMode,cESAMID,cSessionKey,cTaskData,cMAC);
	}

	@Override
	public List<String> Terminal_Formal_Service(String name,List list) throws Exception{
		return GetEncryptionMachine.getInstance().Terminal_Formal_Service(name,list);
	}
}
