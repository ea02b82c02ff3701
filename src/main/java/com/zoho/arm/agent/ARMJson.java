/*
 * JSON object that also carries message metrics and a header map; these are plain Java fields, not
 * JSON members, so they are not part of the object's keys or its JSON text.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMMsgMetric;

import java.util.Map;

import org.json.JSONObject;

public class ARMJson extends JSONObject{

	private ARMMsgMetric statsTime;
	private Map<String, String> messageHeader;
	
	public ARMJson() {
		
	}
	
	public ARMJson(JSONObject jsonObj) {
		// Copies each top-level key of jsonObj into the new object; the metrics and header start
		// out null.
		super(jsonObj,jsonObj.keySet().toArray(new String[0]));
	}
	
	
	public ARMMsgMetric getStatsTime() {
		return statsTime;
	}
	
	public Map<String, String> getHeader() {
		return messageHeader;
	}

	public void setStatsTime(ARMMsgMetric statsTime) {
		this.statsTime = statsTime;
	}

	public void setHeader(Map<String, String> header) {
		this.messageHeader = header;
	}
}
