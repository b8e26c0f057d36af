package com.tl.easb.crtl.safeCtrl.enc;

import com.sun.jna.Library;
import com.sun.jna.ptr.IntByReference;

/**
 * Description:加密机相关动态库调用接口
 */
public interface DLL extends Library
{
	/**
	 * @Title: 加密机设置通讯IP及超时时间
	 *
	 * @param ip:加密机IP地址
	 * @param port:加密机端口地址
	 * @param timeout:超时时间(毫秒)
	 * @return
	 */
	public int SetIp(String ip, String port, String timeout);

	/**
	 * @Title: 随机数生成
	 *
	 * @param keyState:密钥状态
	 * @param rand:随机数
	 * @return
	 */
	public int CreateRand(int keyState, byte[] rand);

	/**
	 * @Title: 加载加密机密钥
	 *
	 * @param keyState：密钥状态
	 * @param keyName：密钥名称
	 * @param keyPass：密钥口令
	 * @return
	 */
	public int connectDevice(String keyState, String keyName, String keyPass);

	/**
	 * @Title: 主站身份认证
	 *
	 * @param sockID:加密通信编号
	 * @param Cipher:认证消息密文
	 * @param DatLen:认证消息明文
	 * @return
	 */
	public int identityAuthentication(int keyState, String cipher, String random);

	/**
	 * @Title: 主站控制权更新
	 *
	 * @param sockID:加密通信编号
	 * @param msgCipher:主站控制权更新消息密文
	 * @param msgPlain:主站控制权更新消息明文
	 * @return
	 */
	public int userControl(int keyState, String cipher, String random);

	/**
	 * @Title: 主站参数更新维护
	 *
	 * @param msgCipher:主站参数更新维护消息密文
	 * @param msgPlain:主站参数更新维护消息明文
	 * @return
	 */
	public int parameterUpdate(String cipher, String random);

	/**
	 * @Title: 主站参数更新维护成功或失败确认
	 *
	 * @param sockID:加密通信编号
	 * @param msgCipher:主站参数更新成功或失败消息密文
	 * @param msgPlain:主站参数更新成功或失败消息明文
	 * @return
	 */
	public int parameterElseUpdate(int keyState, String cipher, String random);

	/**
	 * @Title: 验签接口
	 *
	 * @param msgCipher:需验签密文
	 * @param msgPlain:需验签明文
	 * @return
	 */
	public int macCheck(String cipher, String random);

	/**
	 * @Title: 远程身份认证请求消息密文生成接口(公钥算法方式)
	 *
	 * @param sockID:加密通信编号
	 * @param msgPlain:终端生成的随机数服务主站认证随机数
	 * @param msgCipher:远程身份认证请求消息密文
	 * @param msgLen:远程身份认证请求消息密文长度
	 * @return
	 */
	public int Obj_Meter_Formal_InitSession(int keyState, String casctr, String tesam, String random, byte[] msgCipher,
			byte[] msgPlain, byte[] msgLen) throws Exception;

	/**
	 * @Title: 远程身份认证请求消息验证接口
	 *
	 * @param sockID:加密通信编号
	 * @param msgCipher1：远程身份认证请求消息原文
	 * @param msgCipher2:远程身份认证请求消息密文
	 * @param resultCipher:运行结果(OK(0000)/错误代码)密文
	 * @param msgLen:返回数据密文长度
	 * @param resultPlain:运行结果(OK(0000)/错误代码)明文
	 * @return
	 */
	public int Obj_Meter_Formal_VerifySession(int keyState, String msgCipher1, String msgCipher2, String state,
			String resultLen, byte[] resultPlain);

	/**
	 * @Title: 应用数据密文生成接口(公钥算法方式)
	 *
	 * @param sockID:加密通信编号
	 * @param msgCipher1：会话密钥
	 * @param msgCipher2:外部ESAM编号
	 * @param msgPlain:应用数据明文
	 * @param msgMsg:应用数据原文
	 * @param msgLen:应用数据明文长度
	 * @param resultCipher:应用数据密文
	 * @param resultPlain:应用数据密文附加的MAC
	 * @param resultMsg:运行结果(OK(0000)/错误代码)密文
	 * @param resultLen:运行结果(OK(0000)/错误代码)明文
	 * @return
	 */
	public int Obj_Meter_Formal_GetSessionData(int keyState, String sessionKey, String esamID, int msgLen,
			String msgPlain, byte[] msgCipher1, byte[] msgCipher2, byte[] resultCipher, byte[] resultPlain);

	/**
	 * @Title: 应用数据验证接口
	 *
	 * @param sockID:加密通信编号
	 * @param msgCipher1：会话密钥
	 * @param msgLen:应用数据明文长度
	 * @param msgCipher2:应用数据密文
	 * @param mac1:应用数据mac密文
	 * @param resultCipher:运行结果(OK(0000)/错误代码)密文
	 * @return
	 */
	public int Obj_Meter_Formal_VerifyMeterData(int keyState, int msgLen, String esamID, String sessionKey,
			String appData, String mac, byte[] resultCipher);

	/**
	 * @Title: 外部认证公钥算法方式 PL-02(外部认证请求)
	 *
	 * @param msgCipher1:当前ESAMID
	 * @param msgCipher2:业务协同方主控单元数字证书编号
	 * @param msgCipher3:业务协同方主控单元随机数Rn3
	 * @param resultPlain:证书签名
	 * @param resultCipher:运行结果(OK(0000)/错误代码)
	 * @param resultMsg:下级业务协同方主控单元设备地址ConnectionNetworkNodeAddress
	 * @return
	 */
	public int Terminal_Formal_ExternalAuth(String msgCipher1, String msgCipher2, String msgCipher3, String msgCipher4,
			String msgMsg, byte[] resultPlain);

	/**
	 * @Title: 证书状态变更(公钥密码算法方式) PL-04(证书状态变更)
	 *
	 * @param msgCipher1：当前ESAMID
	 * @param msgCipher2:命令内容
	 * @param msgMsg:子网网关主控单元证书编号
	 * @param resultPlain:命令签名
	 * @param resultCipher:运行结果(OK(0000)/错误代码)
	 * @param resultMsg:子网网关主控单元随机数Rn7
	 * @return
	 */
	public int Terminal_Formal_CertificateStateChange(String msgCipher1, String msgCipher2, String msgMsg,
			String resulrPlain, byte[] resultCipher, byte[] resultMsg);

	/**
	 * @Title: 在线计算密码体制相关随机参数R1(公钥密码算法方式) PL-08(会话初始化请求)
	 *
	 * @param resultCipher:随机12
	 * @return
	 */
	public int Terminal_Formal_GetR1(byte[] resultCipher);

	/**
	 * @Title: 会话初始化接收命令(公钥密码算法方式) PL-09(会话初始化请求响应)
	 *
	 * @param msgCipher1：当前ESAMID
	 * @param msgCipher2:随机数Rn5
	 * @param msgCipher3:随机数Rn3
	 * @param msgCipher4:会话时效门限(分钟)
	 * @param msgMsg:随机数Rn7Rn4
	 * @param msgLen1:ESAM配置的当前证书编号
	 * @param msgLen2:密钥密文
	 * @param resultCipher:CA证书更新命令密文
	 * @param resultPlain:ESAM配置的ESAM ID
	 * @param resultMsg:运行结果(OK(0000)/错误代码)
	 * @param resultLen:远程通信月通讯流量限值(小于0表示无门限,单位1KB):(密文)
	 * @return
	 */
	public int Terminal_Formal_SessionInitRec(String msgCipher1, String msgCipher2, String msgCipher3,
			String msgCipher4, String msgMsg, String msgLen1, String msgLen2, byte[] resultCipher, byte[] resultPlain,
			byte[] resultMsg, byte[] resultLen);

	/**
	 * @Title: 会话密钥协商请求接收(公钥密码算法方式) PL-10(会话密钥协商请求)
	 *
	 * @param msgCipher1：当前ESAMID
	 * @param msgCipher2:随机数Rn5
	 * @param msgCipher3:公钥证书编号N
	 * @param msgCipher4:公钥密文
	 * @param msgMsg:远程通信协议类型
	 * @param msgLen1:广播通信允许标志(0x55/0xAA) (主控单元有效)
	 * @param msgLen2:双向交换标志(0x55/0xAA)
	 * @param msgLen3:更新证书个数 P(主控单元有效)
	 * @param msgLen4:算法标志(00:SM2;01: RSA; 02: SHA256) (主控单元有效)
	 * @param msgLen5:更新证书编号n1 (主控单元有效)
	 * @param resultCipher:是否需要PLC主节点证书(0x55/0xAA)(密文)
	 * @param resultPlain:是否需要ESAM数字证书(0x55/0xAA)
	 * @param resultMsg:是否需要会话密钥协商响应
	 * @param resultLen1:运行结果(OK(0000)/错误代码)
	 * @param resultLen2:子网网关主控单元随机数Rn8
	 * @param resultLen3:SN-01[公钥,证书] (密文)
	 * @param resultLen4:要求更新命令: 证书p
	 * @param resultLen5:更新证书p数组数据单元
	 * @param resultLen6:要求更新命令: 证书n1
	 * @param resultLen7:更新证书n1数组数据单元
	 * @param resultLen8:要求更新命令: 证书nP
	 * @param resultLen9:更新证书nP数组数据单元
	 * @return
	 */
	public int Terminal_Formal_SessionKeyConsult(String msgCipher1, String msgCipher2, String msgCipher3,
			String msgCipher4, String msgMsg, String msgLen1, String msgLen2, String msgLen3, String msgLen4,
			String msgLen5, byte[] resultCipher, byte[] resultPlain, byte[] resultMsg,
			byte[] resultLen1, byte[] resultLen2, byte[] resultLen3, byte[] resultLen4, byte[] resultLen5,
			byte[] resultLen6, byte[] resultLen7, byte[] resultLen8, byte[] resultLen9);

	/**
	 * @Title: 会话密钥协商结果接收(公钥密码算法方式) PL-11(会话密钥协商结果通知)
	 *
	 * @param msgCipher1：当前ESAMID
	 * @param msgCipher2:当前设备协商结果
	 * @param msgCipher3:远程通信协议类型:
	 * @param msgMsg:广播应答/定时广播应答流程预留断点(有效值为0x55/0xAA)
	 * @param resultCipher:当前证书更新结果
	 * @param resultPlain:SN-04[子网网关命令执行返回结果]
	 * @param resultMsg:SN-05[验证码(协商)]]
	 * @return
	 */
	public int Terminal_Formal_SessionConsultVerify(String msgCipher1, String msgCipher2, String msgCipher3,
			String msgMsg, byte[] resultCipher);

	/**
	 * @Title: 会话密钥更新(公钥密码算法方式) PL-12(会话密钥更新)
	 *
	 * @param msgCipher1：当前ESAMID
	 * @param msgCipher2:当前密钥版本号N1
	 * @param msgCipher3:SN09[SMK密钥密文]N1+0x80
	 * @param msgMsg:SN09[SMK密钥密文]N1+0x80
	 * @param resultCipher:当前更新密钥版本号N1+0x80
	 * @param resultPlain:操作结果(OK:0/错误代码:非0)(密文)
	 * @return
	 */
	public int Terminal_Formal_SymmetricKeyUpdate(String msgCipher1, String msgCipher2, String msgCipher3,
			String msgMsg, byte[] resultCipher, byte[] resultPlain);

	/**
	 * @Title: CA公钥证书更新(公钥密码算法方式) PL-13(CA证书更新)
	 *
	 * @param msgCipher1：当前ESAMID
	 * @param msgCipher2:命令内容(1)
	 * @param msgCipher3:CA公钥证书密文
	 * @param msgMsg:命令内容(2)
	 * @param resultCipher:命令签名
	 * @param resultPlain:操作结果(OK:0/错误代码:非0) (密文)
	 * @return
	 */
	public int Terminal_Formal_CACertificateUpdate(String msgCipher1, String msgCipher2, String msgCipher3,
			String msgMsg, String msgLen, String msgLen2, byte[] resultCipher);

	/**
	 * @Title: 会话数据丢失恢复接收(公钥密码算法方式) PL-14(会话数据丢失恢复响应)
	 *
	 * @param msgCipher1：当前ESAMID
	 * @param msgCipher2:随机数Rn5
	 * @param msgCipher3:证书编号Ni(N1加密后数据)
	 * @param msgCipher4:密钥DN1在非对称密码体制下的密文
	 * @param msgMsg:ESAM配置的每月通信流量限额
	 * @param msgLen1:当前月流量累计数
	 * @param msgLen2:网络参数
	 * @param resultCipher:随机数Rn4
	 * @param resultPlain:ESAM配置的ESAM ID
	 * @param resultMsg:SN-07[ESAM安全状态] (密文)
	 * @param resultLen1:随机数Rn11
	 * @param resultLen2:C数据单元
	 * @param resultLen3:SN-06[SMn对称密钥密文]
	 * @param resultLen4:数据块2
	 * @param resultLen5:数据块3
	 * @return
	 */
	public int Terminal_Formal_SessionRecoveryVerify(String msgCipher1, String msgCipher2, String msgCipher3,
			String msgCipher4, String msgMsg, String msgLen1, String msgLen2, String msgLen3, String msgLen4,
			byte[] resultCipher, byte[] resultPlain, byte[] resultMsg, byte[] resultLen1, byte[] resultLen2,
			byte[] resultLen3, byte[] resultLen4, byte[] resultLen5);

	/**
	 * @Title: 设置离线计数器(公钥密码算法方式) PL-16(设置离线计数器)
	 *
	 * @param msgCipher1：当前ESAMID
	 * @param msgCipher2:命令内容
	 * @param msgCipher3:命令签名
	 * @param msgMsg:随机数Rn13
	 * @param msgLen:SN-13 [离线最大值,离线计数器]
	 * @param resultCipher:MAC
	 * @param resultPlain:操作结果(OK:0)(密文)
	 * @return 成功0,其他失败
	 */
	public int Terminal_Formal_SetOfflineCounter(String msgCipher1, String msgCipher2, String msgCipher3,
			String msgMsg, String msgLen, String msgLen2, String resultCipher, byte[] resultPlain);

	/**
	 * @Title: SM1密钥检测接口
	 *
	 * @param flag :密钥状态 1-正式环境 2-测试环境
	 * @param lenrtn :返回密钥长度 若返回值为0，则密钥长度为0
	 * @return 成功0,其他失败
	 */
	public int Sm1_CheckKey(int flag, byte[] lenrtn);

	/**
	 * @Title: 连接加密机服务器
	 *
	 * @param ipaddr : 服务器IP（点分十进制）
	 * @param port : 端口
	 * @param time : 超时，单位：秒
	 * @param pSocket : 连接成功后服务器分配的连接句柄
	 * @return 成功0,其他失败
	 */
	public int ConnectServer(String ipaddr, int port, int time, IntByReference pSocket);

	/**
	 * @Title: 关闭连接
	 *
	 * @param sockID : 连接句柄
	 * @return 成功0,其他失败
	 */
	public int Sjj_CloceConnect(int sockID);

	/**
	 * @Title: 验签并解密接口
	 *
	 * @param sockID : 连接句柄
	 * @param msgCipher1: 证书编号
	 * @param msgMsg: 数据
	 * @param msgPlain : 返回数据
	 * @return 成功0,其他失败
	 */
	public int Sjj_VerSignAndDec(int sockID, String msgCipher1, String msgMsg, byte[] msgPlain);

	/**
	 * @Title: 密钥传输加解密与MAC验证
	 *
	 * @param sockID : 连接句柄
	 * @param msg: 传入数据
	 * @return 成功0,其他失败
	 */
	public int Sjj_VerifyMac(int sockID, String msg);

	/**
	 * @Title: 数据签名
	 *
	 * @param sockID : 连接句柄
	 * @param msgMsg: 数据
	 * @param msgCipher2: 签名
	 * @param msgPlain:返回数据
	 * @return 成功0,其他失败
	 */
	public int Sjj_SignData(int sockID, String msgMsg, byte[] msgCipher2, byte[] msgPlain);

	/**
	 * @Title: 读取加密机，若加密机支持USB证书，则返回证书编号，若不支持，则返回加密机序列号
	 * @param msgPlain: 设备序列号或USB证书编号
	 */
	public String ReadUsbKey(String msgPlain);

	/**
	 * @Title: 终端数据签名接口
	 * @param msgPlain: 待签名数据
	 * @param msgCipher1: 签名结果
	 */
	public String Sign(String msgPlain, String msgCipher1);

	/**
	 * @Title: 验签接口
	 *
	 * @param msgMsg: 数据
	 * @param msgPlain: 证书数字
	 * @return 成功0,其他失败
	 */
	public int Sjj_VerifySign(int sockID, String msgMsg, String msgPlain);

	/**
	 * @Title: 验签+密文+MAC
	 *
	 * @param sockID : 连接句柄
	 * @param msgMsg: 传入数据
	 * @param msgCipher1: 证书编号
	 * @return 成功0,其他失败
	 */
	public int Sjj_VerSignAndMac(int sockID, String msgMsg, String msgCipher1);

	/**
	 * @Title: 分发/更新控制证书
	 *
	 * @param sockID : 连接句柄
	 * @param iType: 1-调试证书 2-正式证书
	 * @param msgCipher1: 返回数据
	 * @return 成功0,其他失败
	 */
	public int Sjj_GenInitControl(int sockID, int iType, byte[] msgCipher1);

	/**
	 * @Title: 打开软件通讯开关
	 *
	 * @param sockID : 连接句柄
	 * @param msgPlain: 签名
	 * @param msgCipher1: 证书编号 N+“.”+N个工作密钥+“.”+N个证书编号
	 * @return 成功0,其他失败
	 */
	public int Sjj_OpenSoftSwitch(int sockID, String msgPlain, String msgCipher1);

	/**
	 * @Title: 关闭软件通讯开关
	 *
	 * @param sockID : 连接句柄
	 * @param msgPlain: 签名
	 * @param msgCipher1: 证书编号 N+“.”+N个工作密钥+“.”+N个证书编号
	 * @return 成功0,其他失败
	 */
	public int Sjj_CloseSoftSwitch(int sockID, String msgPlain, String msgCipher1);

	/**
	 * @Title: 查询软件通讯开关状态
	 *
	 * @param sockID : 连接句柄
	 * @return 成功0,其他失败
	 */
	public int Sjj_CheckSwitchStat(int sockID);

	/**
	 * @Title: 生成软件服务开关开启/关闭授权数据
	 *
	 * @param plainIn:4位设备编号+16位开关状态
	 * @param plainOut: 授权信息
	 * @return 成功0,其他失败
	 */
	public String GenSoftSwitchAuthData(String plainIn, String plainOut);

}
