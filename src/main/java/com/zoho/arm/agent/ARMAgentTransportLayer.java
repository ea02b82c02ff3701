/*
 * Each send first passes the data through CommonUtil.addBasicInfo, then reads the transport type
 * from the audit type's virtual-topic metadata and delegates to a publish layer. The publish
 * layers are built on first use and then kept for the life of this object. Queries always go to
 * the API layer, whatever the audit type.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.response.QueryResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Routes each audit event to the API or Kafka publish layer configured for its audit type.
 */
class ARMAgentTransportLayer implements ARMAgentMessenger{

	private static final Logger LOGGER = Logger.getLogger(ARMAgentTransportLayer.class.getName());
	
	private final ARMMessenger messenger;
	private ARMAgentMessenger kafkaMessenger;
	private ARMAgentMessenger apiMessenger;
	
	ARMAgentTransportLayer(ARMMessenger messenger) {
		this.messenger=messenger;
	}
	/**
	 * Double-checked creation under the lock on this, so concurrent first callers share one Kafka
	 * publish layer.
	 */
	protected ARMAgentMessenger getARMAgentKafkaPublishLayer() {
		if(kafkaMessenger==null) {
			synchronized(this) {
				if(kafkaMessenger==null) {
					kafkaMessenger = new ARMAgentKafkaPublish(messenger);
				}
			}
		}
		return kafkaMessenger;
	}
	
	/**
	 * Same lazy, once-only creation as the Kafka layer; executeQuery also relies on this instance.
	 */
	protected ARMAgentMessenger getARMAgentApiPublishLayer() {
		if(apiMessenger ==null) {
			synchronized(this) {
				if(apiMessenger ==null) {
					apiMessenger = new ARMAgentApiPublish(messenger);
				}
			}
		}
		return apiMessenger;
	}
	
	private ARMAgentMessenger getTransportLayerMessanger(String auditType) throws ARMException {
		ARMAgent.TransportLayers transportLayer = messenger.getInternalAPI().getConfig().getVirtualTopicMetaForAuditType(auditType).getTransportType();
		switch (transportLayer) {
		case Api:
			return getARMAgentApiPublishLayer();
		case Kafka:
			return getARMAgentKafkaPublishLayer();
		default:
			// Any transport type other than Api or Kafka is logged and rejected with AG109 before
			// anything is sent.
			LOGGER.log(Level.WARNING, "no such MessagingSystem :{0}",transportLayer);
			throw new ARMException(AgentErrorCode.AG109);
		}
	}


	@Override
	public void sendMessage(String auditType, JSONObject auditData) throws ARMException {
		auditData = CommonUtil.addBasicInfo(auditData);
		// With no space given, the messenger's service name is used as the space.
		getTransportLayerMessanger(auditType).sendMessage(messenger.getServiceName(), auditType, auditData);
	}
	

	@Override
	public void sendMessage(String space, String auditType, JSONObject auditData) throws ARMException {
		auditData = CommonUtil.addBasicInfo(auditData);
		getTransportLayerMessanger(auditType).sendMessage(space, auditType, auditData);
		
	}


	@Override
	public void update(String auditType, Criteria criteria, JSONObject updationData) throws ARMException {
		// Unlike the sends, updates skip addBasicInfo and pass the data through unchanged.
		getTransportLayerMessanger(auditType).update(auditType, criteria, updationData);
	}

	@Override
	public QueryResponse executeQuery(SelectQuery query) throws ARMException {
		return getARMAgentApiPublishLayer().executeQuery(query);
	}


}
