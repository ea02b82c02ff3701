package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ErrorCode;
import com.zoho.accounts.fw.storage.query.Criteria;

/**
 * Receives publish and update failures that the agent reports instead of throwing, e.g. AG110 for
 * invalid data or AG112 for a non-success reply.
 */
public interface ARMAgentExceptionHandler {
	
	/**
	 * handleException -call when publishing audit data fails.
	 * 
	 * @param space - Service name the data is published under
	 * @param auditType -AuditType
	 * @param auditedData - Audited data
	 * @param errorEnum -Error Enum For Agent
	 */
	void handleException(String space, String auditType, String auditedData, ErrorCode errorEnum);

	/**
	 * handleException -call when updating audit data fails.
	 * 
	 * @param auditType - AuditType
	 * @param criteria - Criteria
	 * @param updateData - UpdateData
	 * @param errorEnum - Error Enum For Agent
	 */
	void handleException(String auditType, Criteria criteria, String updateData, ErrorCode errorEnum);

}
