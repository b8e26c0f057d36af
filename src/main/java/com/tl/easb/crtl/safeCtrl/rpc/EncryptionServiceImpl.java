package com.tl.easb.crtl.safeCtrl.rpc;

import com.tl.easb.crtl.safeCtrl.enc.GetEncryptionMachine;

import java.util.List;

public class EncryptionServiceImpl implements EncryptionService{

	@Override
	public List<String> getInitSession(String tesam, String casctr, String symmEncVer) throws Exception{
		List<String> initSess=GetEncryptionMachine.getInstance().getInitSession(tesam, casctr, symmEncVer);
		return initSess;
	}
	
	@Override
	public List<String> getVerifySession(String tesam, String randHost, String sessionData,
			String sign)throws Exception {
		List<String> verifySess=GetEncryptionMachine.getInstance().getVerifySession(tesam, randHost, sessionData, sign);
		return verifySess;
	}
		
	@Override
	public List<String> getSessionData(String tesam, String sessionKey, int taskType,
			String taskData)throws Exception {
		List<String> sessData=GetEncryptionMachine.getInstance().getSessionData(tesam, sessionKey, taskData, taskType);
		return sessData;
	}


	@Override
	public List<String> getVerifyMeter(int iKeyState,int iOperateMode,String cESAMID,String cSessionKey,String cTaskData,
			String cMAC)throws Exception {
		List<String> verifyMeter=GetEncryptionMachine.getInstance().getVerifyMeterData(iKeyState,iOperateMode,cESAMID,cSessionKey,cTaskData,cMAC);
		return verifyMeter;
	}

	@Override
	public List<String> Terminal_Formal_Service(String name,List list) throws Exception{
		List<String> termAuthInfo=GetEncryptionMachine.getInstance().Terminal_Formal_Service(name,list);
		return termAuthInfo;
	}
}
