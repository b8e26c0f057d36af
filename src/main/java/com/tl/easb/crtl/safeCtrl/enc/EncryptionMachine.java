/*
 * Wraps a native cryptographic library loaded through JNA behind a lazily created singleton, with
 * each public method calling one native function. getInstance reads the library location from the
 * address entry of a properties file on first use, and the private constructor loads that library
 * into the static mylib field that every wrapper calls through, so getInstance must run before any
 * wrapper is used. A typical wrapper allocates fixed-size output byte buffers, calls the native
 * function, and for most functions returns null when the status code is nonzero. On success the
 * buffers are reduced by dropping every zero byte, cutting at the first zero byte, or copying a
 * fixed-length prefix. The pieces are then decoded into strings in a list whose positions match
 * the native output parameters.
 */
package com.tl.easb.crtl.safeCtrl.enc;

import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 加密机工具类
 */
public class EncryptionMachine {

    /**
     * Shared handle to the loaded native library; set only by the private constructor and used by
     * every wrapper method, so it is null until getInstance has created the instance.
     */
    private static DLL mylib;

    /**
     * Declared volatile so the double-checked locking in getInstance publishes the fully
     * constructed object to threads that read it outside the synchronized block.
     */
    private static volatile EncryptionMachine instance;

    /**
     * Holds the address property read from encryption_ip_address.properties; the constructor
     * passes it to Native.loadLibrary as the library name, so this value decides which native
     * library is loaded.
     */
    private static String address;

    /**
     * The first null check avoids taking the lock once the instance exists. Inside the lock the
     * properties file is read only while address is still null or empty, and the second null check
     * stops two threads that both passed the first check from each loading the library.
     */
    public static EncryptionMachine getInstance() {
        if (instance == null) {
            synchronized (EncryptionMachine.class) {
                // Skipped once a non-empty address has been read, so the file is read again only
                // if an earlier attempt left address null or empty.
                if (address == null || "".equals(address)) {
                    String path = GetFilePath.getFilePath("encryption_ip_address.properties");
                    // try-with-resources closes the stream even when loading fails. Any exception,
                    // such as a missing file, is printed and swallowed, leaving address unchanged,
                    // and construction below still goes ahead with that value; an absent property
                    // makes getProperty return null.
                    try (FileInputStream is = new FileInputStream(new File(path))) {
                        Properties p = new Properties();
                        p.load(is);
                        address = p.getProperty("address");
                        System.out.println("address===" + address);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (instance == null) {
                    instance = new EncryptionMachine();
                }
            }
        }
        return instance;
    }

    /**
     * Private so getInstance is the only way to build the object; because mylib is static, the
     * library loaded here is shared by all callers.
     */
    private EncryptionMachine() {
        mylib = Native.loadLibrary(address, DLL.class);
    }

    /**
     * 设置加密机地址，参数格式为 ip:端口
     */
    public int loadKeyDll(String ip) {
        String[] ipList = ip.split(":");
        return mylib.SetIp(ipList[0], ipList[1], "3");
    }

    /**
     * 终端进行会话初始化请求（仅单密钥）功能
     * @throws Exception
     */
    public List<String> obj_Meter_Formal_InitSession(int iKeyState, String cMeterNo, String cAsctr, String cFlag) throws Exception {

        // Left-pads the meter number with zeros to 16 characters: "12345" takes the first 11 zeros
        // and becomes "0000000000012345". Numbers of 16 characters or more pass through unchanged,
        // and a null cMeterNo throws NullPointerException here.
        if (cMeterNo.length() < 16) {
            String zeros = "0000000000000000".substring(0, (16 - cMeterNo.length()));
            cMeterNo = zeros + cMeterNo;
        }

        //出参们
        List<String> resList = new ArrayList<String>();
        // Output buffers the native call fills; they are decoded in full below, so any bytes after
        // the written data stay in the strings as NUL characters.
        byte[] cOutRandHost = new byte[64];
        byte[] cOutSessionInit = new byte[64];
        byte[] cOutSign = new byte[8];
        //cAsctr原始值
        Integer decCas = Integer.valueOf(cAsctr);
        // cAsctr arrives as a decimal string and becomes upper-case hex padded to 8 digits: "255"
        // parses to 255, becomes "FF", then "000000FF". Negative values already give 8 hex digits
        // ("-1" gives "FFFFFFFF"), and a non-numeric or out-of-int-range string throws
        // NumberFormatException, which the throws clause lets reach the caller.
        cAsctr = Integer.toHexString(decCas).toUpperCase();
        if (cAsctr.length() < 8) {
            String zeros = "00000000".substring(0, (8 - cAsctr.length()));
            cAsctr = zeros + cAsctr;
        }
        System.out.println("iKeyState===" + iKeyState);
        System.out.println("cMeterNo===" + cMeterNo);
        System.out.println("cAsctr===" + cAsctr);
        System.out.println("cFlag===" + cFlag);
        // Status 0 means success; any other code returns null before the outputs are read, so
        // callers must test the result for null.
        int res = mylib.Obj_Meter_Formal_InitSession(iKeyState, cMeterNo, cAsctr, cFlag, cOutRandHost, cOutSessionInit, cOutSign);
        System.out.println("RESRES===" + res);
        if (res != 0) {
            return null;
        }
        // List order is cOutRandHost, cOutSessionInit, cOutSign, each decoded with the platform
        // default charset.
        resList.add(new String(cOutRandHost));
        resList.add(new String(cOutSessionInit));
        resList.add(new String(cOutSign));
        System.out.println("res[]cOutRandHost===" + resList.get(0));
        System.out.println("res[]cOutSessionInit===" + resList.get(1));
        System.out.println("res[]cOutSign===" + resList.get(2));
        return resList;
    }

    /**
     * 终端进行会话密钥协商 验证（仅单密钥）
     */
    public List<String> obj_Meter_Formal_VerifySession(int iKeyState, String cMeterNo, String cRandHost, String cSessionData, String cSign) {

        // Same 16-character zero padding as obj_Meter_Formal_InitSession, so both steps see the
        // meter number in the same form.
        if (cMeterNo.length() < 16) {
            String zeros = "0000000000000000".substring(0, (16 - cMeterNo.length()));
            cMeterNo = zeros + cMeterNo;
        }

        // The key's text length is found by dropping zero bytes below, not from a length returned
        // by the native call.
        byte[] cOutSessionKey = new byte[512];
        //出参
        List<String> resList = new ArrayList<String>();
        // A nonzero status returns null; on success the list holds exactly one element, the key
        // string.
        int res = mylib.Obj_Meter_Formal_VerifySession(iKeyState, cMeterNo, cRandHost, cSessionData, cSign, cOutSessionKey);
        System.out.println("obj_Meter_Formal_VerifySession_RES===" + res);
        if (res != 0) {
            return null;
        }

        // Every zero byte is removed, not only trailing ones: {'4','1',0,'B',0,0} becomes "41B".
        // The copy into a primitive array is needed because new String takes a byte[] rather than
        // a List<Byte>.
        List<Byte> finalList = new ArrayList();
        for (int i = 0; i < cOutSessionKey.length; i++) {
            if (cOutSessionKey[i] == 0) {
                continue;
            }
            finalList.add(cOutSessionKey[i]);
        }

        byte[] finalArr = new byte[finalList.size()];
        int j = 0;
        for (Byte b : finalList) {
            finalArr[j++] = b;
        }

        resList.add(new String(finalArr));

        return resList;
    }

    /**
     * 计费终端会话数据加密并计算MAC (仅单密钥) (电力)
     */
    public List<String> obj_Meter_Formal_GetSessionData(int iOperateMode, String ctEsamId, String cSessionKey, int cTaskType, String cTaskData) {

        // Four output buffers; each is stripped of all zero bytes below and the list returns them
        // in the order sid, attach data, data, MAC.
        byte[] cOutSid = new byte[8];
        byte[] cOutAttachData = new byte[512];
        byte[] cOutData = new byte[512];
        byte[] cOutMac = new byte[8];
        //出参
        List<String> resList = new ArrayList<String>();
        System.out.println("GETSESSIONDATA_PARAMS===" + "iOperateMode==" + iOperateMode);
        System.out.println("GETSESSIONDATA_PARAMS===" + "ctEsamId==" + ctEsamId);
        System.out.println("GETSESSIONDATA_PARAMS===" + "cTaskType==" + cTaskType);
        System.out.println("GETSESSIONDATA_PARAMS===" + "cTaskData==" + cTaskData);
        // A nonzero status returns null before the result is logged, so the log line below only
        // prints 0.
        int res = mylib.Obj_Meter_Formal_GetSessionData(iOperateMode, ctEsamId, cSessionKey, cTaskType, cTaskData, cOutSid, cOutAttachData, cOutData, cOutMac);
        if (res != 0) {
            return null;
        }
        System.out.println("obj_Meter_Formal_GetSessionData-RES===" + res);
        // Same strip-and-copy pattern as obj_Meter_Formal_VerifySession, repeated once per buffer;
        // with cOutSid holding {'0','1',0,...} the first element is "01".
        List<Byte> finalList = new ArrayList();
        for (int i = 0; i < cOutSid.length; i++) {
            if (cOutSid[i] == 0) {
                continue;
            }
            finalList.add(cOutSid[i]);
        }

        byte[] finalArr = new byte[finalList.size()];
        int j = 0;
        for (Byte b : finalList) {
            finalArr[j++] = b;
        }

        resList.add(new String(finalArr));

        // finalList is replaced with a new list rather than reused, so bytes from cOutSid are not
        // carried into the attach data string.
        finalList = new ArrayList();
        for (int i = 0; i < cOutAttachData.length; i++) {
            if (cOutAttachData[i] == 0) {
                continue;
            }
            finalList.add(cOutAttachData[i]);
        }

        finalArr = new byte[finalList.size()];
        j = 0;
        for (Byte b : finalList) {
            finalArr[j++] = b;
        }

        resList.add(new String(finalArr));

        // Fresh list again, so the data string holds only bytes from cOutData.
        finalList = new ArrayList();
        for (int i = 0; i < cOutData.length; i++) {
            if (cOutData[i] == 0) {
                continue;
            }
            finalList.add(cOutData[i]);
        }

        finalArr = new byte[finalList.size()];
        j = 0;
        for (Byte b : finalList) {
            finalArr[j++] = b;
        }

        resList.add(new String(finalArr));

        // The MAC buffer is only 8 bytes, so this string has at most 8 characters once its zero
        // bytes are removed.
        finalList = new ArrayList();
        for (int i = 0; i < cOutMac.length; i++) {
            if (cOutMac[i] == 0) {
                continue;
            }
            finalList.add(cOutMac[i]);
        }

        finalArr = new byte[finalList.size()];
        j = 0;
        for (Byte b : finalList) {
            finalArr[j++] = b;
        }

        resList.add(new String(finalArr));

        return resList;
    }

    /**
     * 计费终端数据解密及MAC验证(仅单密钥) (电力)
     */
    public List<String> obj_Meter_Formal_VerifyMeterData(int iKeyState, int iOperateMode, String cESAMID, String cSessionKey, String cTaskData, String cMAC) {

        // Single 512-byte output; a nonzero status returns null, otherwise the list holds the data
        // with every zero byte removed, the same way obj_Meter_Formal_VerifySession treats its
        // key.
        byte[] cOutData = new byte[512];
        int res = mylib.Obj_Meter_Formal_VerifyMeterData(iKeyState, iOperateMode, cESAMID, cSessionKey, cTaskData, cMAC, cOutData);
        System.out.println("obj_Meter_Formal_VerifyMeterData_RES===" + res);
        if (res != 0) {
            return null;
        }

        List<String> resList = new ArrayList<String>();

        List<Byte> finalList = new ArrayList();
        for (int i = 0; i < cOutData.length; i++) {
            if (cOutData[i] == 0) {
                continue;
            }
            finalList.add(cOutData[i]);
        }

        byte[] finalArr = new byte[finalList.size()];
        int j = 0;
        for (Byte b : finalList) {
            finalArr[j++] = b;
        }

        resList.add(new String(finalArr));

        return resList;
    }

    /**
     * 终端外部认证 (外部认证)
     **/
    public List Terminal_Formal_ExternalAuth(String PutState, String PutTESAMNo, String PutR4, String PutEncR4, String PutR5) {
        // The native call fills a 64-byte buffer but only its first 32 bytes are returned, copied
        // as a fixed prefix wherever the written data ends, so shorter output leaves zero bytes as
        // NUL characters in the string.
        byte[] OutEncR5Recv = new byte[64];
        System.out.println("Terminal_Formal_ExternalAuth__PARAMS__PutState==" + PutState);
        System.out.println("Terminal_Formal_ExternalAuth__PARAMS__PutTESAMNo==" + PutTESAMNo);
        System.out.println("Terminal_Formal_ExternalAuth__PARAMS__PutR4==" + PutR4);
        System.out.println("Terminal_Formal_ExternalAuth__PARAMS__PutEncR4==" + PutEncR4);
        System.out.println("Terminal_Formal_ExternalAuth__PARAMS__PutR5==" + PutR5);
        int res = mylib.Terminal_Formal_ExternalAuth(PutState, PutTESAMNo, PutR4, PutEncR4, PutR5, OutEncR5Recv);
        System.out.println("Terminal_Formal_ExternalAuth===" + res);
        if (res != 0) {
            return null;
        }
        byte[] OutEncR5 = new byte[32];
        System.arraycopy(OutEncR5Recv, 0, OutEncR5, 0, 32);
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(OutEncR5);
        return listConverter(lst);
    }


    /**
     * 终端证书状态变更 (证书更新)
     **/
    public List Terminal_Formal_CertificateStateChange(String PutState, String PutTESAMNo, String PutCertificateState, String PutR6) {
        // On success fixed prefixes are kept: 32 of the 64-byte encrypted buffer and 8 of the
        // 40-byte MAC buffer, returned in that order.
        byte[] OutEncR6 = new byte[64];
        byte[] OutMacRecv = new byte[40];
        System.out.println("Terminal_Formal_CertificateStateChange__PARAMS_PutState==" + PutState);
        System.out.println("Terminal_Formal_CertificateStateChange__PARAMS_PutTESAMNo==" + PutTESAMNo);
        System.out.println("Terminal_Formal_CertificateStateChange__PARAMS_PutCertificateState==" + PutCertificateState);
        System.out.println("Terminal_Formal_CertificateStateChange__PARAMS_PutR6==" + PutR6);
        int res = mylib.Terminal_Formal_CertificateStateChange(PutState, PutTESAMNo, PutCertificateState, PutR6, OutEncR6, OutMacRecv);
        System.out.println("Terminal_Formal_CertificateStateChange===" + res);
        if (res != 0) {
            return null;
        }
        byte[] OutEnc = new byte[32];
        byte[] OutMac = new byte[8];
        System.arraycopy(OutEncR6, 0, OutEnc, 0, 32);
        System.arraycopy(OutMacRecv, 0, OutMac, 0, 8);
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(OutEnc);
        lst.add(OutMac);
        return listConverter(lst);
    }

    /**
     * 终端获取R1 （获取R1）
     **/
    public List Terminal_Formal_GetR1() {
        // The whole 32-byte buffer is decoded with no trimming, and the same decoding is done
        // twice, once for the log and once for the result.
        byte[] OutR1Recv = new byte[32];
        int res = mylib.Terminal_Formal_GetR1(OutR1Recv);
        System.out.println("Terminal_Formal_GetR1===" + res);
        if (res != 0) {
            return null;
        }
        System.out.println("Terminal_Formal_GetR1===" + new String(OutR1Recv));
        List<String> lst = new ArrayList<String>();
        lst.add(new String(OutR1Recv));
        return lst;
    }

    /**
     * Terminal_Formal_SessionInitRec (会话初始化协商)
     **/
    public List<String> Terminal_Formal_SessionInitRec(String PutState, String PutTESAMNo, String PutVersionNum, String PutSessionID, String PutR1, String PutTCK, String PutSIV) {
        // Each result is later cut at its first zero byte, so a buffer with no zero keeps its full
        // size, 4128 bytes for the certificate.
        byte[] OutCertificateRecv = new byte[4128];
        byte[] OutEncR1Recv = new byte[64];
        byte[] OutMacRecv = new byte[40];
        byte[] OutSign1Recv = new byte[160];
        System.out.println("==============Terminal_Formal_SessionInitRec PARAMS==============");
        System.out.println("PutState==" + PutState);
        System.out.println("PutTESAMNo==" + PutTESAMNo);
        System.out.println("PutVersionNum==" + PutVersionNum);
        System.out.println("PutSessionID==" + PutSessionID);
        System.out.println("PutR1==" + PutR1);
        System.out.println("==============Terminal_Formal_SessionInitRec PARAMS==============");
        // Empty key or IV strings are turned into null so the native function receives a null
        // pointer instead of an empty string; both parameters must be non-null on entry, since
        // equals is called on them.
        if (PutTCK .equals("")){
            PutTCK=null;
        }
        if (PutSIV .equals("")){
            PutSIV=null;
        }
        int res = mylib.Terminal_Formal_SessionInitRec(PutState, PutTESAMNo, PutVersionNum, PutSessionID, PutR1, PutTCK, PutSIV, OutCertificateRecv, OutEncR1Recv, OutMacRecv, OutSign1Recv);
        System.out.println("Terminal_Formal_SessionInitRec===" + res);
        if (res != 0) {
            return null;
        }
        // Each loop stops at the first zero byte, leaving its index as the data length: for
        // {'A','B',0,...} the index ends at 2. The indices are declared outside the loops because
        // allocation and copying use them afterwards.
        int i = 0;
        int j = 0;
        int k = 0;
        int m = 0;

        for (i = 0; i < OutCertificateRecv.length; i++) {
            if (OutCertificateRecv[i] == 0) {
                break;
            }
        }
        byte[] OutCertificate = new byte[i];

        for (j = 0; j < OutEncR1Recv.length; j++) {
            if (OutEncR1Recv[j] == 0) {
                break;
            }
        }
        byte[] OutEncR1 = new byte[j];

        for (k = 0; k < OutMacRecv.length; k++) {
            if (OutMacRecv[k] == 0) {
                break;
            }
        }
        byte[] OutMac = new byte[k];

        for (m = 0; m < OutSign1Recv.length; m++) {
            if (OutSign1Recv[m] == 0) {
                break;
            }
        }
        byte[] OutSign1 = new byte[m];

        // Copying exactly i, j, k and m bytes keeps the terminating zero and everything after it
        // out of the strings.
        System.arraycopy(OutCertificateRecv, 0, OutCertificate, 0, i);
        System.arraycopy(OutEncR1Recv, 0, OutEncR1, 0, j);
        System.arraycopy(OutMacRecv, 0, OutMac, 0, k);
        System.arraycopy(OutSign1Recv, 0, OutSign1, 0, m);
        System.out.println("OutCertificateRecv==" + new String(OutCertificate));
        System.out.println("OutEncR1Recv==" + new String(OutEncR1));
        System.out.println("OutMacRecv==" + new String(OutMac));
        System.out.println("OutSign1Recv==" + new String(OutSign1));
        // Result order is certificate, encrypted R1, MAC, signature.
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(OutCertificate);
        lst.add(OutEncR1);
        lst.add(OutMac);
        lst.add(OutSign1);
        return listConverter(lst);
    }


    /**
     * Terminal_Formal_SessionKeyConsult (会话密钥协商)
     **/
    public List Terminal_Formal_SessionKeyConsult(String PutState, String PutTESAMNo, String PutVersionNum, String PutSessionID, String PutCRLCertificateNo, String PutMasterCertificateNo, String PutTerminalCertificate, String PutEncR2, String PutSign2, String PutR1) {
        // The received buffers are larger than the parts kept; after success fixed prefixes are
        // copied: 226 of 258, 194 of 226, 8 of 40, 128 of 160, and 32 of 64 for each of the
        // remaining eight.
        byte[] OutEncM1Recv = new byte[258];
        byte[] OutSign3Recv = new byte[226];
        byte[] OutMac2Recv = new byte[40];
        byte[] OutSign4Recv = new byte[160];
        byte[] OutSMKRecv = new byte[64];
        byte[] OutSEKRecv = new byte[64];
        byte[] OutSCKRecv = new byte[64];
        byte[] OutSIVRecv = new byte[64];
        byte[] OutTMKRecv = new byte[64];
        byte[] OutTEKRecv = new byte[64];
        byte[] OutTCKRecv = new byte[64];
        byte[] OutM1Recv = new byte[64];
        System.out.println("PutState===" + PutState);
        System.out.println("PutTESAMNo===" + PutTESAMNo);
        System.out.println("PutVersionNum===" + PutVersionNum);
        System.out.println("PutSessionID===" + PutSessionID);
        System.out.println("PutCRLCertificateNo===" + PutCRLCertificateNo);
        System.out.println("PutMasterCertificateNo===" + PutMasterCertificateNo);
        System.out.println("PutTerminalCertificate===" + PutTerminalCertificate);
        System.out.println("PutEncR2===" + PutEncR2);
        System.out.println("PutSign2===" + PutSign2);
        System.out.println("PutR1===" + PutR1);
        // Ten inputs followed by twelve output buffers; this argument order has to match the DLL
        // interface declaration, since the buffers are passed by position.
        int res = mylib.Terminal_Formal_SessionKeyConsult(PutState, PutTESAMNo, PutVersionNum, PutSessionID, PutCRLCertificateNo, PutMasterCertificateNo, PutTerminalCertificate, PutEncR2, PutSign2, PutR1,
                OutEncM1Recv, OutSign3Recv, OutMac2Recv, OutSign4Recv, OutSMKRecv, OutSEKRecv, OutSCKRecv, OutSIVRecv, OutTMKRecv, OutTEKRecv, OutTCKRecv, OutM1Recv);
        System.out.println("Terminal_Formal_SessionKeyConsult===" + res);
        if (res != 0) {
            return null;
        }
        byte[] OutEncM1 = new byte[226];
        byte[] OutSign3 = new byte[194];
        byte[] OutMac2 = new byte[8];
        byte[] OutSign4 = new byte[128];
        byte[] OutSMK = new byte[32];
        byte[] OutSEK = new byte[32];
        byte[] OutSCK = new byte[32];
        byte[] OutSIV = new byte[32];
        byte[] OutTMK = new byte[32];
        byte[] OutTEK = new byte[32];
        byte[] OutTCK = new byte[32];
        byte[] OutM1 = new byte[32];

        System.arraycopy(OutEncM1Recv, 0, OutEncM1, 0, 226);
        System.arraycopy(OutSign3Recv, 0, OutSign3, 0, 194);
        System.arraycopy(OutMac2Recv, 0, OutMac2, 0, 8);
        System.arraycopy(OutSign4Recv, 0, OutSign4, 0, 128);
        System.arraycopy(OutSMKRecv, 0, OutSMK, 0, 32);
        System.arraycopy(OutSEKRecv, 0, OutSEK, 0, 32);
        System.arraycopy(OutSCKRecv, 0, OutSCK, 0, 32);
        System.arraycopy(OutSIVRecv, 0, OutSIV, 0, 32);
        System.arraycopy(OutTMKRecv, 0, OutTMK, 0, 32);
        System.arraycopy(OutTEKRecv, 0, OutTEK, 0, 32);
        System.arraycopy(OutTCKRecv, 0, OutTCK, 0, 32);
        System.arraycopy(OutM1Recv, 0, OutM1, 0, 32);
        // The twelve strings keep the order the buffers were passed in, so callers read them by
        // index: 0 is OutEncM1, 4 is OutSMK, 10 is OutTCK and 11 is OutM1.
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(OutEncM1);
        lst.add(OutSign3);
        lst.add(OutMac2);
        lst.add(OutSign4);
        lst.add(OutSMK);
        lst.add(OutSEK);
        lst.add(OutSCK);
        lst.add(OutSIV);
        lst.add(OutTMK);
        lst.add(OutTEK);
        lst.add(OutTCK);
        lst.add(OutM1);
        return listConverter(lst);
    }


    /**
     * Terminal_Formal_SessionConsultVerify (验证会话密钥协商结果)
     **/
    public List Terminal_Formal_SessionConsultVerify(String PutTCK, String PutSIV, String PutR3, String PutMac3) {
        // Only PutR3 and PutMac3 are logged; on success the 128-byte buffer is cut at its first
        // zero byte and returned as a single string.
        byte[] OutSessionR3 = new byte[128];
        System.out.println("Terminal_Formal_SessionConsultVerify PARAMs==PutR3" + PutR3);
        System.out.println("Terminal_Formal_SessionConsultVerify PARAMs==PutMac3" + PutMac3);
        int res = mylib.Terminal_Formal_SessionConsultVerify(PutTCK, PutSIV, PutR3, PutMac3, OutSessionR3);
        System.out.println("Terminal_Formal_SessionConsultVerify===" + res);
        if (res != 0) {
            return null;
        }
        int i = 0;
        for (i = 0; i < OutSessionR3.length; i++) {
            if (OutSessionR3[i] == 0) {
                break;
            }
        }
        byte[] OutSessionR3Data = new byte[i];
        System.arraycopy(OutSessionR3, 0, OutSessionR3Data, 0, i);
        List lst = new ArrayList<byte[]>();
        lst.add(OutSessionR3Data);
        return listConverter(lst);
    }


    /**
     * Terminal_Formal_SymmetricKeyUpdate (对称密钥更新)
     **/
    public List Terminal_Formal_SymmetricKeyUpdate(String PutState, String PutTESAMNo, String PutTMK, String PutSIV) {
        // The key number keeps a fixed first 2 bytes of its 36-byte buffer, while the encrypted
        // key data is cut at its first zero byte, up to the full 4128 bytes.
        byte[] OutKeyNumRecv = new byte[36];
        byte[] OutEncKeyDataRecv = new byte[4128];
        int res = mylib.Terminal_Formal_SymmetricKeyUpdate(PutState, PutTESAMNo, PutTMK, PutSIV, OutKeyNumRecv, OutEncKeyDataRecv);
        System.out.println("Terminal_Formal_SymmetricKeyUpdate===" + res);
        if (res != 0) {
            return null;
        }
        System.out.println("OutKeyNumRecv======" + new String(OutKeyNumRecv));
        System.out.println();
        int i = 0;
        int j = 0;
        for (i = 0; i < OutKeyNumRecv.length; i++) {
            if (OutKeyNumRecv[i] == 0) {
                break;
            }
        }
        for (j = 0; j < OutEncKeyDataRecv.length; j++) {
            if (OutEncKeyDataRecv[j] == 0) {
                break;
            }
        }
        byte[] OutKeyNum = new byte[2];
        byte[] OutEncKeyData = new byte[j];
        System.arraycopy(OutKeyNumRecv, 0, OutKeyNum, 0, 2);
        System.arraycopy(OutEncKeyDataRecv, 0, OutEncKeyData, 0, j);
        List lst = new ArrayList<byte[]>();
        lst.add(OutKeyNum);
        lst.add(OutEncKeyData);
        return listConverter(lst);
    }


    /**
     * Terminal_Formal_CACertificateUpdate (CA证书更新)
     **/
    public List Terminal_Formal_CACertificateUpdate(String PutCertificateState, String PutCertificateType, String PutTEK, String PutTCK, String PutSIV, String PutSessionR3) {
        // On success the 4096-byte buffer is cut at its first zero byte; if no byte is zero, all
        // 4096 bytes are returned.
        byte[] OutEncCertificateDataRecv = new byte[4096];
        System.out.println("Terminal_Formal_CACertificateUpdate===PutCertificateState==" + PutCertificateState);
        System.out.println("Terminal_Formal_CACertificateUpdate===PutCertificateType==" + PutCertificateType);
        System.out.println("Terminal_Formal_CACertificateUpdate===PutSessionR3==" + PutSessionR3);
        int res = mylib.Terminal_Formal_CACertificateUpdate(PutCertificateState, PutCertificateType, PutTEK, PutTCK, PutSIV, PutSessionR3, OutEncCertificateDataRecv);
        System.out.println("Terminal_Formal_CACertificateUpdate===" + res);
        if (res != 0) {
            return null;
        }
        int i = 0;
        for (i = 0; i < OutEncCertificateDataRecv.length; i++) {
            if (OutEncCertificateDataRecv[i] == 0) {
                break;
            }
        }
        byte[] OutEncCertificateData = new byte[i];
        System.arraycopy(OutEncCertificateDataRecv, 0, OutEncCertificateData, 0, i);
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(OutEncCertificateData);
        return listConverter(lst);
    }


    /**
     * Terminal_Formal_SessionRecoveryVerify (会话恢复验证)
     **/
    public List Terminal_Formal_SessionRecoveryVerify(String state, String ESAMNo, String PutVersionNum, String PutSessionID, String PutR1, String PutM1, String PutEncR2, String PutR3, String PutMac) {
        // Seven 96-byte key buffers each give a fixed 32-byte prefix and the 160-byte R3 buffer a
        // 128-byte prefix; the eight strings come back as SMK, SEK, SCK, SIV, TMK, TEK, TCK,
        // SessionR3.
        byte[] OutSMKRecv = new byte[96];
        byte[] OutSEKRecv = new byte[96];
        byte[] OutSCKRecv = new byte[96];
        byte[] OutSIVRecv = new byte[96];
        byte[] OutTMKRecv = new byte[96];
        byte[] OutTEKRecv = new byte[96];
        byte[] OutTCKRecv = new byte[96];
        byte[] OutSessionR3Recv = new byte[160];
        int res = mylib.Terminal_Formal_SessionRecoveryVerify(state, ESAMNo, PutVersionNum, PutSessionID, PutR1, PutM1, PutEncR2, PutR3, PutMac, OutSMKRecv, OutSEKRecv, OutSCKRecv, OutSIVRecv, OutTMKRecv, OutTEKRecv, OutTCKRecv, OutSessionR3Recv);
        System.out.println("Terminal_Formal_SessionRecoveryVerify===" + res);
        if (res != 0) {
            return null;
        }
        byte[] OutSMK = new byte[32];
        byte[] OutSEK = new byte[32];
        byte[] OutSCK = new byte[32];
        byte[] OutSIV = new byte[32];
        byte[] OutTMK = new byte[32];
        byte[] OutTEK = new byte[32];
        byte[] OutTCK = new byte[32];
        byte[] OutSessionR3 = new byte[128];
        System.arraycopy(OutSMKRecv, 0, OutSMK, 0, 32);
        System.arraycopy(OutSEKRecv, 0, OutSEK, 0, 32);
        System.arraycopy(OutSCKRecv, 0, OutSCK, 0, 32);
        System.arraycopy(OutSIVRecv, 0, OutSIV, 0, 32);
        System.arraycopy(OutTMKRecv, 0, OutTMK, 0, 32);
        System.arraycopy(OutTEKRecv, 0, OutTEK, 0, 32);
        System.arraycopy(OutTCKRecv, 0, OutTCK, 0, 32);
        System.arraycopy(OutSessionR3Recv, 0, OutSessionR3, 0, 128);
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(OutSMK);
        lst.add(OutSEK);
        lst.add(OutSCK);
        lst.add(OutSIV);
        lst.add(OutTMK);
        lst.add(OutTEK);
        lst.add(OutTCK);
        lst.add(OutSessionR3);
        return listConverter(lst);
    }


    /**
     * Terminal_Formal_SetOfflineCounter (离线计数器设置)
     **/
    public List Terminal_Formal_SetOfflineCounter(String PutState, String PutTESAMNo, String PutTEK, String PutTCK, String PutSIV, String PutSessionR3, String PutCounter) {
        // Returns the first 40 of the 72 received bytes as one string, or null on a nonzero
        // status.
        byte[] OutEncCounterRecv = new byte[72];
        int res = mylib.Terminal_Formal_SetOfflineCounter(PutState, PutTESAMNo, PutTEK, PutTCK, PutSIV, PutSessionR3, PutCounter, OutEncCounterRecv);
        System.out.println("Terminal_Formal_SetOfflineCounter===" + res);
        if (res != 0) {
            return null;
        }
        byte[] OutEncCounter = new byte[40];
        System.arraycopy(OutEncCounterRecv, 0, OutEncCounter, 0, 40);
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(OutEncCounter);
        return listConverter(lst);
    }


    /**
     * ConnectServer  ---- 连接通用服务器
     **/
    public List ConnectServer(String PutpcAddr, int PutnPort, int PutnTimeOut) {
        // IntByReference gives the native function a pointer to an int it fills. The value is
        // logged even on failure but returned only when the status is 0, as a decimal string in
        // the form CloceConnect parses back with Integer.valueOf.
        IntByReference ibr = new IntByReference();
        int res = mylib.ConnectServer(PutpcAddr, PutnPort, PutnTimeOut, ibr);
        System.out.println("ConnectServer===" + res + "___" + ibr.getValue());
        if (res != 0) {
            return null;
        }
        List<String> finalList = new ArrayList<String>();
        finalList.add(String.valueOf(ibr.getValue()));
        return finalList;
    }

    /**
     * CloceConnect  ---- 断开连接服务器
     **/
    public List CloceConnect(String PutnSock) {
        // Unlike most wrappers this one returns a list in every case, holding the status code as a
        // string, so callers must check for "0" themselves; a non-numeric PutnSock throws
        // NumberFormatException before the native call.
        int res = mylib.Sjj_CloceConnect(Integer.valueOf(PutnSock));
        System.out.println("closing_connection_res===" + res);
        List<String> lst = new ArrayList<String>();
        lst.add(String.valueOf(res));
        return lst;
    }


    /**
     * 解密加密数据验证签名
     **/
    public List Sjj_VerSignAndDec(int PutnSockHand, String PutcUserCert, String PutcData) {
        // On success the 1056-byte output is cut at its first zero byte and returned as one
        // string.
        byte[] cOutDataRecv = new byte[1056];
        int res = mylib.Sjj_VerSignAndDec(PutnSockHand, PutcUserCert, PutcData, cOutDataRecv);
        System.out.println("Sjj_VerSignAndDec===" + res);
        if (res != 0) {
            return null;
        }
        int i = 0;
        for (i = 0; i < cOutDataRecv.length; i++) {
            if (cOutDataRecv[i] == 0) {break;}
        }
        byte[] cOutData = new byte[i];
        System.arraycopy(cOutDataRecv, 0, cOutData, 0, i);
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(cOutData);
        return listConverter(lst);
    }



    /**
     * Sjj_VerifyMac  ---- 带MAC黑数据进行验证
     **/
    public List Sjj_VerifyMac(int PutnSockHand, String PutcData) {
        // Only the status is reported: success returns a list holding "0", any other code returns
        // null.
        int res = mylib.Sjj_VerifyMac(PutnSockHand, PutcData);
        System.out.println("Sjj_VerifyMac===" + res);
        if (res != 0) {
            return null;
        }
        List<String> finalList = new ArrayList<String>();
        finalList.add(String.valueOf(res));
        return finalList;
    }



    /**
     * 功能：对数据进行签名处理，返回签名及签名证书
     *
     * @return 签名组串
     */
    public List Sjj_SignData(int putSockHand, String cData) {
        // Signature (up to 288 bytes) and signing certificate (up to 4128 bytes) are each cut at
        // their first zero byte; the list holds the signature first, then the certificate.
        byte[] OutcSignRecv = new byte[288];
        byte[] OutcSignCertRecv = new byte[4128];
        int res = mylib.Sjj_SignData(putSockHand, cData, OutcSignRecv, OutcSignCertRecv);
        System.out.println("Sjj_SignData===" + res);
        if (res != 0) {
            return null;
        }

        int i = 0;
        int j = 0;
        for (i = 0; i < OutcSignRecv.length; i++) {
            if (OutcSignRecv[i] == 0) {
                break;
            }
        }
        for (j = 0; j < OutcSignCertRecv.length; j++) {
            if (OutcSignCertRecv[j] == 0) {
                break;
            }
        }
        byte[] OutcSign = new byte[i];
        byte[] OutcSignCert = new byte[j];
        System.arraycopy(OutcSignRecv, 0, OutcSign, 0, i);
        System.arraycopy(OutcSignCertRecv, 0, OutcSignCert, 0, j);
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(OutcSign);
        lst.add(OutcSignCert);
        return listConverter(lst);
    }



    /**
     * 功能：传入UsbKey用户口令，读取UsbKey信息
     */
    public List ReadUsbKey(String userPin) {
        // The native function returns a string directly, so no status code is checked and the list
        // holds whatever came back, including null when JNA receives a null pointer.
        String res = mylib.ReadUsbKey(userPin);
        System.out.println("UK_ReadUsbKey===" + res);
        List<String> lst = new ArrayList<String>();
        lst.add(res);
        return lst;
    }



    /**
     * 功能：传入UsbKey用户口令，使用UsbKey对数据签名
     */
    public List Sign(String userPin, String cData) {
        // Same shape as ReadUsbKey: no status check, the returned string is wrapped in a
        // one-element list.
        String res = mylib.Sign(userPin, cData);
        System.out.println("UK_Sign===" + res);
        List<String> lst = new ArrayList<String>();
        lst.add(res);
        return lst;
    }


    /**
     * 功能：验证加密数据中的原文对应的签名数据（纯软件签名验证）
     */
    public List Sjj_VerifySign(int sockHand, String cUserCert, String PutcData) {
        // Success yields a list holding "0"; any other status yields null, so the numeric failure
        // code does not reach callers.
        int res = mylib.Sjj_VerifySign(sockHand, cUserCert, PutcData);
        System.out.println("Sjj_VerifySign===" + res);
        if (res != 0) {
            return null;
        }
        List<String> lst = new ArrayList<String>();
        lst.add(String.valueOf(res));
        return lst;
    }

    /**
     * 功能：业务使用软件证书加密之后的业务数据和证书，加密机完成签名验证和MAC校验
     */
    public List Sjj_VerSignAndMac(int nSockHand,String cData,String cSignCert) {
        // Success yields a list holding "0", any nonzero status null, as in Sjj_VerifySign.
        int res = mylib.Sjj_VerSignAndMac(nSockHand, cData, cSignCert);
        System.out.println("Sjj_VerSignAndMac===" + res);
        if (res != 0) {
            return null;
        }
        List<String> lst = new ArrayList<String>();
        lst.add(String.valueOf(res));
        return lst;
    }


    /**
     *功能：产生控制随机数
     */
    public List Sjj_GenInitControl(int nSockHand, int Flag) {
        // The 288-byte output is cut at its first zero byte and returned as one string, or null on
        // a nonzero status.
        byte[] cEncDataRecv = new byte[288];
        int res = mylib.Sjj_GenInitControl(nSockHand, Flag, cEncDataRecv);
        System.out.println("Sjj_GenInitControl===" + res);
        if (res != 0) {
            return null;
        }
        int i = 0;
        for (i = 0; i < cEncDataRecv.length; i++) {
            if (cEncDataRecv[i] == 0) {
                break;
            }
        }
        byte[] cEncData = new byte[i];
        System.arraycopy(cEncDataRecv, 0, cEncData, 0, i);
        List<byte[]> lst = new ArrayList<byte[]>();
        lst.add(cEncData);
        return listConverter(lst);
    }


    /**
     * Sjj_OpenSoftSwitch 打开软件开关
     */
    public List Sjj_OpenSoftSwitch(int nSockHand,String cSign,String cVerifyData) {
        // Reports only success or failure: a list holding "0", or null.
        int res = mylib.Sjj_OpenSoftSwitch(nSockHand, cSign, cVerifyData);
        System.out.println("Sjj_OpenSoftSwitch===" + res);
        if (res != 0) {
            return null;
        }
        List<String> lst = new ArrayList<String>();
        lst.add(String.valueOf(res));
        return lst;
    }


    /**
     * Sjj_CloseSoftSwitch 关闭软件开关
     */
    public List Sjj_CloseSoftSwitch(int nSockHand,String cSign,String cVerifyData) {
        // Same reporting as Sjj_OpenSoftSwitch: a list holding "0" on success, null otherwise.
        int res = mylib.Sjj_CloseSoftSwitch(nSockHand, cSign, cVerifyData);
        System.out.println("Sjj_CloseSoftSwitch===" + res);
        if (res != 0) {
            return null;
        }
        List<String> lst = new ArrayList<String>();
        lst.add(String.valueOf(res));
        return lst;
    }



    /**
     * 功能：检查软件开关状态
     */
    public List Sjj_CheckSwitchStat(int nSockHand) {
        // Only a status of 0 produces a list, which then holds "0"; any other state returns null,
        // so callers cannot tell nonzero values apart.
        int res = mylib.Sjj_CheckSwitchStat(nSockHand);
        System.out.println("Sjj_CheckSwitchStat===" + res);
        if (res != 0) {
            return null;
        }
        List<String> lst = new ArrayList<String>();
        lst.add(String.valueOf(res));
        return lst;
    }



    /**
     * GenSoftSwitchAuthData 产生软件开关指令中的密文数据
     */
    public List GenSoftSwitchAuthData(String pcUserPin,String encData) {
        // Like ReadUsbKey, the native string is returned in a one-element list with no status
        // check.
        String res = mylib.GenSoftSwitchAuthData(pcUserPin, encData);
        System.out.println("GenSoftSwitchAuthData===" + res);
        List<String> lst = new ArrayList<String>();
        lst.add(res);
        return lst;
    }


    /**
     * 将字节数组列表转换成字符串列表
     */
    private List<String> listConverter(List<byte[]> oriList) {
        // Decodes each array with the platform default charset, keeping list order. A null or
        // empty input gives an empty list, never null, so a null from the wrappers that use it
        // comes only from their status checks.
        List<String> rtnList = new ArrayList<String>();
        if (oriList != null && oriList.size() > 0) {
            for (byte[] ori : oriList) {
                rtnList.add(new String(ori));
            }
            return rtnList;
        } else {
            return rtnList;
        }
    }

}
