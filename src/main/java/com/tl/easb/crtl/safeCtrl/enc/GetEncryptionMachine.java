/*
 * Wraps calls to the EncryptionMachine singleton so that a null or empty result from the machine
 * in use leads to loading each other configured machine in turn and repeating the call. The
 * machine addresses come from a properties file and are shared as static state: map from index to
 * address, machineNum, and serialNumber, the index of the machine last used. getInstance must run
 * first, because it fills map and loads the machine at serialNumber. Every public call is
 * synchronized on the single instance, so a reload and the call that follows it are not
 * interleaved with another caller of this class.
 */
package com.tl.easb.crtl.safeCtrl.enc;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * @Description: 封装了底层dll文件访问并实现多个加密机轮询切换访问(包含了磁盘文件读取)
 *
 *
 */
public class GetEncryptionMachine
{
	//存储加密机IP地址
	private static Map<Integer, String> map=null;
	//总加密机数目
	private static int machineNum=1;
	//当前调用的加密机
	private static int serialNumber=1;
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile GetEncryptionMachine machine;
	
	public static GetEncryptionMachine getInstance()
	{
		if(machine==null)
		{
			synchronized (GetEncryptionMachine.class)
			{
				if(machine==null)
				{
					// Map is filled before machine is assigned, so any thread that sees a non-null
					// machine also sees the loaded addresses.
					map=getEncryptionMachine();
					machine=new GetEncryptionMachine();
				}
			}
		}
		return machine;
	}
	
	/**
	 * Returns the cached map when it is non-empty; otherwise reads keys num, spuse and ip1..ipN.
	 * On any exception it prints the trace and returns whatever map holds, which may still be
	 * null.
	 */
	private static  Map<Integer, String> getEncryptionMachine()
	{
		if(map!=null&&map.size()>0)
		{
			return map;
		}
		String path=GetFilePath.getFilePath("encryption_ip_address.properties");
		try(FileInputStream is=new FileInputStream(new File(path)))
		{
			Properties p=new Properties();
			p.load(is);
			String num=p.getProperty("num");
			String serialNumberTemp=p.getProperty("spuse");//获取最后一次请求成功索引号
			// spuse is parsed before num, so a missing spuse throws here and leaves machineNum at
			// 1 and map unset.
			serialNumber=Integer.parseInt(serialNumberTemp);
			int n=Integer.parseInt(num);
			machineNum=n;
			map=new HashMap<>();
			// Keys run from 1 to n; for example num=3 reads ip1, ip2 and ip3, and a missing key is
			// stored as null.
			for(int i=1;i<=n;i++)
			{
				map.put(i, p.getProperty("ip"+i));
			}
			//连接当前索引号对应的加密机
			EncryptionMachine.getInstance().loadKeyDll(map.get(serialNumber));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * @Description:对加密机相应DLL接口调用方式进行割接并实现多个加密机轮询切换
	 */
	public synchronized List<String> getInitSession(String meterNo,String casctr,String cMasterCert) throws Exception
	{
		// Index in use on entry; the loop below skips it because that machine has just returned
		// nothing.
		int serialNumFix=serialNumber;
		//默认正式环境
		int iKeyStateDefault=1;
		String cFlagDefault="01";
		// The first attempt uses whatever machine is currently loaded, without reloading it.
		List<String> resList =EncryptionMachine.getInstance().obj_Meter_Formal_InitSession(iKeyStateDefault, meterNo, casctr, cFlagDefault);
		if(null!=resList&&resList.size()!=0)
		{
			return resList;
		}
		else
		{
			// Example: machineNum=3, serialNumFix=2 tries 1 then 3; the first with load result 0
			// and a non-null list becomes serialNumber. Unlike the first attempt, an empty list
			// counts as success here.
			for(int i=1;i<=machineNum;i++)
			{
				if(i!=serialNumFix)//避免结果为null时 再来一次
				{
					int res=EncryptionMachine.getInstance().loadKeyDll(map.get(i));
					resList =EncryptionMachine.getInstance().obj_Meter_Formal_InitSession(iKeyStateDefault, meterNo, casctr, cFlagDefault);
					if(res==0&&resList!=null)
					{
						serialNumber=i;
						return resList;
					}
				}
			}
		}
		// When every machine fails, serialNumber is unchanged but the machine loaded last stays
		// loaded.
		return null;
	}	
	
	public synchronized List<String> getVerifySession(String meterNo,String cRandHost,String cSessionData,String cSign)
	{
		int serialNumFix=serialNumber;
		//默认正式环境
		int iKeyStateDefault=1;
		List<String> resList =EncryptionMachine.getInstance().obj_Meter_Formal_VerifySession(iKeyStateDefault, meterNo, cRandHost, cSessionData, cSign);
		if(null!=resList&&resList.size()!=0)
		{
			return resList;
		}
		else
		{
			for(int i=1;i<=machineNum;i++)
			{
				if(i!=serialNumFix)//避免结果为null时 再来一次
				{
					int res=EncryptionMachine.getInstance().loadKeyDll(map.get(i));
					resList =EncryptionMachine.getInstance().obj_Meter_Formal_VerifySession(iKeyStateDefault, meterNo, cRandHost, cSessionData, cSign);
					if(res==0&&resList!=null)
					{
						serialNumber=i;
						return resList;
					}
				}
			}
		}
		return null;
	};	
	
	public synchronized List<String> getSessionData(String tesam,String sessionKey,String taskData,int taskType)
	{
		int serialNumFix=serialNumber;
		//默认正式环境
		int operateMode=3;
		List<String> resList =EncryptionMachine.getInstance().obj_Meter_Formal_GetSessionData(operateMode, tesam, sessionKey,taskType, taskData);
		if(null!=resList&&resList.size()!=0)
		{
			return resList;
		}
		else
		{
			for(int i=1;i<=machineNum;i++)
			{
				if(i!=serialNumFix)//避免结果为null时 再来一次
				{
					int res=EncryptionMachine.getInstance().loadKeyDll(map.get(i));
					resList =EncryptionMachine.getInstance().obj_Meter_Formal_GetSessionData(operateMode, tesam, sessionKey,taskType, taskData);
					if(res==0&&resList!=null)
					{
						serialNumber=i;
						return resList;
					}
				}
			}
		}
		return null;
	};	
	
	/**
	 * Key state and operate mode come from the caller rather than defaults.
	 */
	public synchronized List<String> getVerifyMeterData(int iKeyState,int iOperateMode,String cESAMID,String cSessionKey,String cTaskData,String cMAC)
	{
		int serialNumFix=serialNumber;
		List<String> resList =EncryptionMachine.getInstance().obj_Meter_Formal_VerifyMeterData(iKeyState, iOperateMode, cESAMID, cSessionKey, cTaskData, cMAC);
		if(null!=resList&&resList.size()!=0)
		{
			return resList;
		}
		else
		{
			for(int i=1;i<=machineNum;i++)
			{
				if(i!=serialNumFix)//避免结果为null时 再来一次
				{
					int res=EncryptionMachine.getInstance().loadKeyDll(map.get(i));
					resList =EncryptionMachine.getInstance().obj_Meter_Formal_VerifyMeterData(iKeyState, iOperateMode, cESAMID, cSessionKey, cTaskData, cMAC);
					if(res==0&&resList!=null)
					{
						serialNumber=i;
						return resList;
					}
				}
			}
		}
		return null;
	};
	
	/**
	 * Resolves a public EncryptionMachine method by name from the runtime classes of the list
	 * elements, so an Integer element matches only an Integer parameter, not int; a null element
	 * throws NullPointerException at getClass.
	 */
	@SuppressWarnings("rawtypes")
	public synchronized List<String> Terminal_Formal_Service(String name,List list) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException
	{
		int serialNumFix=serialNumber;
		EncryptionMachine em=EncryptionMachine.getInstance();
		Class[] args=new Class[list.size()];
		for(int i=0;i<list.size();i++)
			args[i]=list.get(i).getClass();
		Method method=em.getClass().getMethod(name,args);
		System.out.println("METHOD==="+name +"LIST_SIZE=="+list.size());	
		List<String>resList=(List<String>) method.invoke(em, list.toArray());
		if(null!=resList&&resList.size()!=0)
		{
			peekList(resList);
			return resList;
		}
		else
		{
			for(int i=1;i<=machineNum;i++)
			{
				if(i!=serialNumFix)//避免结果为null时 再来一次
				{
					int res=em.loadKeyDll(map.get(i));
					resList=(List<String>) method.invoke(em, list.toArray());
					if(res==0&&resList!=null)
					{
						serialNumber=i;
						peekList(resList);
						return resList;
					}
				}
			}
		}
		return null; 
	};
	
	/**
	 * Prints each result line to standard output.
	 */
	private void peekList(List<String> resList) 
	{
		if(resList!=null&&resList.size()>0)
		{
			for(String res:resList)
			{
				System.out.println("GetEncryptionMachinePeekList==="+res);
			}
		}
	}
}
