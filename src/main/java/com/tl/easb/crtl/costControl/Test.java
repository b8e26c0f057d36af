/*
 * Round-trips an ArchivesChgObject, holding shard and terminal JSON, through BytesCoverUtil's byte
 * conversion, printing the JSON before and after so the two can be compared.
 */
package com.tl.easb.crtl.costControl;

import com.alibaba.fastjson.JSONObject;
import com.ls.athena.message.redis.utils.BytesCoverUtil;
import com.tl.eas.dataprocess.archiveschg.beans.ArchivesChgObject;

public class Test {

	public static void main(String[] args) {
		
		// Printed only; the object below builds its JSON separately.
		String str = "{\"shard_no\":\"41401\",\"terminal_id\":\"941\"}";
		
		System.out.println("json=="+str);
		
		try {
			ArchivesChgObject archivesChgObject=new ArchivesChgObject();
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("shard_no", "41401");
			jsonObject.put("terminal_id", "941");
			archivesChgObject.setJSONString(jsonObject.toJSONString());
			System.out.println(jsonObject.toJSONString());
			byte[] bt =  BytesCoverUtil.converToDataBySelf(archivesChgObject);
			
			// The cast assumes the bytes decode back to an ArchivesChgObject; any failure is
			// caught and printed below.
			ArchivesChgObject out = (ArchivesChgObject) BytesCoverUtil.coverToValueBySelf(bt);
			
			System.out.println(out.getJSONString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
}
