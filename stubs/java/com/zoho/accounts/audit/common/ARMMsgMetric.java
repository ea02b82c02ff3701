/*
 * Stand-in for the audit library's message metric, written from its callers: the times and names
 * set on it, as a JSON string.
 */
package com.zoho.accounts.audit.common;

import org.json.JSONObject;

public class ARMMsgMetric {

	private final JSONObject stats = new JSONObject();

	public void setServiceMsgSentTime(long time) {
		stats.put("serviceMsgSentTime", time);
	}

	public void setApiReqTime(long time) {
		stats.put("apiReqTime", time);
	}

	public void setAuditType(String auditType) {
		stats.put("auditType", auditType);
	}

	public void setServiceName(String serviceName) {
		stats.put("serviceName", serviceName);
	}

	public String getStatsTimeJsonStr() {
		return stats.toString();
	}
}
