package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.ARMQueryService;

/**
 * Entry point returned by ARMAgentManager.getInstance; it hands out the producer and the query
 * service of one agent.
 */
public interface ARMAgentAPI {
	
	/**
	 * To Get the Messenger for Producing the Message
	 * @return ARMAgentMessenger
	 * @throws ARMException
	 */
	ARMAgentMessenger getMessenger() throws ARMException;

	/**
	 * For Querying the Data
	 * @return ARMQueryService
	 * @throws ARMException
	 */
	
	ARMQueryService getQueryService()throws ARMException;
	
}
