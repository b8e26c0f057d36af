/*
 * Starts a process that exports an EncryptionServiceImpl through RpcFramework on port 9999.
 */
package com.tl.easb.crtl.safeCtrl.rpc;

public class RpcProvider {

    public static void main(String[] args) throws Exception {
    	// 发布加密服务
        EncryptionService service = new EncryptionServiceImpl();
        RpcFramework.export(service, 9999);
    }

}
