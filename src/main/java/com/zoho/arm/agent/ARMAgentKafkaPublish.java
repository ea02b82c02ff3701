/*
 * Turns the agent's send and update calls into Kafka produce and update calls. Each public entry
 * first resolves the audit type's virtual topic from the current config. The lower-level produce
 * and update then hand the call to the controller that getControllerForAuditType picks for that
 * audit type. A send without a space uses the service name as its space.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.response.QueryResponse;

import org.json.JSONObject;

/**
 * Sends audit data and updates over Kafka, through the controller of the messaging system that
 * the audit type's virtual topic names. Queries are not served here; they always go through the
 * API layer.
 */
class ARMAgentKafkaPublish extends ARMAgentMessagingSystem implements ARMAgentMessenger {

	ARMAgentKafkaPublish(ARMMessenger messenger) {
		super(messenger);
	}

	@Override
	public void sendMessage(String auditType, JSONObject auditedData) throws ARMException {
		sendMessage(messenger.getServiceName(), auditType, auditedData);
	}

	@Override
	public void sendMessage(String space, String auditType, JSONObject auditedData) throws ARMException {
		// The data must be an ARMJson, whose stats travel in the record header.
		ARMJson dataWrapper = (ARMJson) auditedData;
		// The body sent is the data's JSON text, and the stats time goes along as a separate JSON
		// string.
		produce(space, auditType, getVirtualTopicName(auditType), auditedData.toString(), dataWrapper.getStatsTime().getStatsTimeJsonStr());
	}

	@Override
	public void update(String auditType, Criteria criteria, JSONObject updateData) throws ARMException {
		// Update data must be an ARMJson as well; the criteria travel as their JSON text beside
		// the update body.
		ARMJson dataWrapper = (ARMJson) updateData;
		update(auditType, getVirtualTopicName(auditType), criteria.toJSON().toString(), updateData.toString(), dataWrapper.getStatsTime().getStatsTimeJsonStr());
	}

	@Override
	public QueryResponse executeQuery(SelectQuery query) throws ARMException {
		// Always throws QE101, so a caller never gets an empty response from this path.
		throw new ARMException(AgentErrorCode.QE101, "Queries are not served over Kafka");
	}

	@Override
	public void produce(String space, String auditType, String virtualTopic, String message, String statsTimeJsonStr) throws ARMException {
		// The controller is chosen by audit type alone; the topic and message are passed through
		// unchanged.
		getControllerForAuditType(auditType).produce(space, auditType, virtualTopic, message, statsTimeJsonStr);
	}

	@Override
	public void update(String auditType, String virtualTopic, String criteria, String message, String statsTimeJsonStr) throws ARMException {
		getControllerForAuditType(auditType).update(auditType, virtualTopic, criteria, message, statsTimeJsonStr);
	}

	private String getVirtualTopicName(String auditType) {
		// Reads the messenger's current config on every call, so a re-fetched config changes the
		// topic name for the next message.
		return messenger.getInternalAPI().getConfig().getVirtualTopicMetaForAuditType(auditType).getTopicName();
	}
}
