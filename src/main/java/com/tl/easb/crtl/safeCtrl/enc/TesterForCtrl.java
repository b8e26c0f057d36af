/*
 * Manual driver that connects to one fixed machine and, with the handle it returns, calls each
 * Sjj_ wrapper in turn on fixed sample strings. For each call it prints every returned element, or
 * a no-return marker when the result is null or empty. After the last call it pauses, then closes
 * the connection.
 */
package com.tl.easb.crtl.safeCtrl.enc;

import java.util.List;

/**
 * Description:加密机相关动态库调用接口测试
 *
 */
public class TesterForCtrl
{
	public static final String DESIGNATED_IP="203.0.113.2";
	public static final int DESIGNATED_PORT=6666;
	public static final int DESIGNATED_TIMEOUT=1000;
	public static void main(String[] args)
	{
		// Elements are cast to String below, so a non-String element would throw
		// ClassCastException.
		List<Object> connRes=EncryptionMachine.getInstance().ConnectServer(DESIGNATED_IP, DESIGNATED_PORT, DESIGNATED_TIMEOUT);
		// Keeps the last handle returned; without one the tester stops after reporting the failure.
		String sock="";
		if(null!=connRes&&connRes.size()>0)
		{
			for(Object res:connRes)
			{
				System.out.println("CONNECTION_SUCCESS [\ufffd\ufffd\ufffd\u04f3\u0279\ufffd]="+DESIGNATED_IP+":"+DESIGNATED_PORT);
				System.out.println("CONN_SOCK=="+res);
				sock=(String)res;
			}
		}
		else
		{
			System.out.println("CONNECTION FAILURE [\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd]="+DESIGNATED_IP+":"+DESIGNATED_PORT);
			return;
		}
		String cUserCert="0000000000000000";
		// Same sample data is passed to every call that takes a data string.
		String putDataTask="00000000111111112017060815190001ABCDE12345ABCDE1234500000000";
		String cCertSign="00000000000000000000000000000000";
		// Integer.valueOf parses the handle on every call; a non-numeric handle throws
		// NumberFormatException and ends the run.
		List<Object> resList=EncryptionMachine.getInstance().Sjj_VerSignAndDec(Integer.valueOf(sock), cUserCert, putDataTask);
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_VerSignAndDec==="+o.toString());
			}
		}
		else
		{
			System.out.println("Sjj_VerSignAndDec===NO_RTN_VAL!!!");
		}
		resList=EncryptionMachine.getInstance().Sjj_VerifyMac(Integer.valueOf(sock),putDataTask);
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_VerifyMac==="+o.toString());
			}
		}
		else
		{
			System.out.println("Sjj_VerifyMac===NO_RTN_VAL!!!");
		}
		resList=EncryptionMachine.getInstance().Sjj_SignData(Integer.valueOf(sock),putDataTask);
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_SignData==="+o.toString());
			}
		}
		else
		{
			System.out.println("Sjj_SignData===NO_RTN_VAL!!!");
		}
		resList=EncryptionMachine.getInstance().Sjj_VerifySign(Integer.valueOf(sock),cUserCert,putDataTask);
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_VerifySign==="+o.toString());
			}
		}
		else
		{
			System.out.println("Sjj_VerifySign===NO_RTN_VAL!!!");
		}
		resList=EncryptionMachine.getInstance().Sjj_VerSignAndMac(Integer.valueOf(sock),putDataTask,cCertSign);
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_VerSignAndMac==="+o.toString());
			}
		}
		else
		{
			System.out.println("Sjj_VerSignAndMac===NO_RTN_VAL!!!");
		}
		// Type 1 is documented on the native interface as a debug certificate, 2 as formal.
		resList=EncryptionMachine.getInstance().Sjj_GenInitControl(Integer.valueOf(sock),1);
		String encData="";
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_GenInitControl==="+o.toString());
				// Keeps only the last returned element.
				encData=o.toString();
			}
		}
		else
		{
			System.out.println("Sjj_GenInitControl===NO_RTN_VAL!!!");
		}
		resList=EncryptionMachine.getInstance().Sjj_CheckSwitchStat(Integer.valueOf(sock));
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_CheckSwitchStat==="+o.toString());
			}
		}
		else
		{
			System.out.println("Sjj_CheckSwitchStat===NO_RTN_VAL!!!");
		}
		String cSign="";
		// Builds 2 × 64 = 128 characters for the signature; the loop below builds 8 × 64 = 512
		// characters.
		for(int i=0;i<2;i++)
			cSign+="0000000000000000000000000000000000000000000000000000000000000000";
		String cVerData="";
		for(int i=0;i<8;i++)
			cVerData+="0000000000000000000000000000000000000000000000000000000000000000";
		resList=EncryptionMachine.getInstance().Sjj_OpenSoftSwitch(Integer.valueOf(sock),cSign,cVerData);
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_OpenSoftSwitch==="+o.toString());
			}
		}
		else
		{
			System.out.println("Sjj_OpenSoftSwitch===NO_RTN_VAL!!!");
		}
		resList=EncryptionMachine.getInstance().Sjj_CloseSoftSwitch(Integer.valueOf(sock),cSign,cVerData);
		if(null!=resList&&resList.size()>0)
		{
			for(Object o:resList)
			{
				System.out.println("Sjj_CloseSoftSwitch==="+o.toString());
			}
		}
		else
		{
			System.out.println("Sjj_CloseSoftSwitch===NO_RTN_VAL!!!");
		}
		//等待后关闭连接
		try
		{
			// Three-second pause between the last switch call and the close.
			Thread.sleep(3000L);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		// Guards the close for the case where no handle string was kept.
		if(!sock.equals(""))
		{
			// The close wrapper takes the handle as the string kept from the connect call.
			List<Object> res=EncryptionMachine.getInstance().CloceConnect(sock);
			if(null!=res&&res.size()>0)
			{
				for(Object o:res)
				{
					System.out.println("CLOSE_CONNECTION_RESULT=="+o.toString());
				}
			}
		}
	}
}
