/*
 * Contract for publishing audit data, updating records that match a criteria and running select
 * queries; the two-argument sendMessage leaves the space to the implementation, the three-argument
 * form names it.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.response.QueryResponse;

import org.json.JSONObject;

public interface ARMAgentMessenger {

	void sendMessage(String auditType, JSONObject auditData) throws ARMException;
	
	public void sendMessage(String space, String auditType, JSONObject auditData) throws ARMException;
	
	
	public void update(String auditType, Criteria criteria, JSONObject updationData) throws ARMException;
	
	
	public QueryResponse executeQuery(SelectQuery query) throws ARMException;
	

}
