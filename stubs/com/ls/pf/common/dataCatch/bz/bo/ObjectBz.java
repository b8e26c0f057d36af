package com.ls.pf.common.dataCatch.bz.bo;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform data cache's terminal document: what its setters are given, kept by
 * property name, and handed out as the fields of a Redis hash.
 */
public class ObjectBz implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	public void setTmnlId(String tmnlId) {
		fields.put("tmnlId", tmnlId);
	}

	public void setAreaCode(String areaCode) {
		fields.put("areaCode", areaCode);
	}

	public void setTermAdd(String termAdd) {
		fields.put("termAdd", termAdd);
	}

	public void setDepartCode(String departCode) {
		fields.put("departCode", departCode);
	}

	public void setProtocolId(String protocolId) {
		fields.put("protocolId", protocolId);
	}

	public void setPointNum(Map<String, String> pointNum) {
		fields.put("pointNum", pointNum);
	}

	public void setCommAddr(Map<String, String> commAddr) {
		fields.put("commAddr", commAddr);
	}

	public void setMeterIdMap(Map<String, String> meterIdMap) {
		fields.put("meterIdMap", meterIdMap);
	}

	public void setUserFlag(Map<String, String> userFlag) {
		fields.put("userFlag", userFlag);
	}

	public void setPortNum(Map<String, String> portNum) {
		fields.put("portNum", portNum);
	}

	public void setTotalNum(Map<String, String> totalNum) {
		fields.put("totalNum", totalNum);
	}

	public void setMeterAttribute(List<Map<String, String>> meterAttribute) {
		fields.put("meterAttribute", meterAttribute);
	}

	public void setMeterMP(List<Map<String, String>> meterMP) {
		fields.put("meterMP", meterMP);
	}

	/**
	 * The document as Redis hash fields: text as it was set, maps and lists as JSON, unset and null
	 * values left out.
	 */
	public Map<String, String> toHash() {
		Map<String, String> hash = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> field : fields.entrySet()) {
			Object value = field.getValue();
			if (value != null) {
				hash.put(field.getKey(), value instanceof String ? (String) value : JSON.toJSONString(value));
			}
		}
		return hash;
	}
}
