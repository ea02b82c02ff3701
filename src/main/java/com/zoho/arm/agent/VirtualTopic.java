/*
 * Maps a logical topic name to an actual topic, a transport type and a messaging system, which are
 * all stored as strings. initialize resolves the strings to a TransportLayers value and, for Kafka
 * only, a MessagingSystems value; it throws RuntimeException when either cannot be resolved.
 * VirtualTopicBuilder creates the instance, and setActualTopic can later replace the actual topic.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.VOBase;

import java.util.Map;

public class VirtualTopic extends VOBase
{
	@SerializeField
	private String topicName;
	@SerializeField
	private String actualTopic;
	@SerializeField
	private String transportType;
	@SerializeField
	private String messagingSystemType;
	@SerializeField
	private String messagingSystemName;
	
	/**
	 * These are not serialized fields; they stay null until initialize resolves them.
	 */
	private ARMAgent.TransportLayers transport;
	private ARMAgentUtil.MessagingSystems ms;
	private VirtualTopic()
	{
	}
	
	String getTopicName()
	{
		return topicName;
	}
	/**
	 * The actual topic is the only value that can change after build.
	 */
	void setActualTopic(String topic)
	{
		this.actualTopic = topic;
	}
	String getActualTopic()
	{
		return actualTopic;
	}
	String getTransPortTypeString()
	{
		return transportType;
	}
	ARMAgent.TransportLayers getTransportType()
	{
		return transport;
	}
	String getMessagingSystemTypeString()
	{
		return messagingSystemType;
	}
	ARMAgentUtil.MessagingSystems getMessagingSystem()
	{
		return ms;
	}
	String getMessagingSystemName()
	{
		return messagingSystemName;
	}

	@Override
	protected void initialize(Map<String, Object> data)
	{
		// An unknown transport string throws here, so a topic cannot be initialized without a
		// transport.
		this.transport = ARMAgent.TransportLayers.getTransportLayers(transportType);
		if(transport == null)
		{
			throw new RuntimeException("TransportLayers Can't be Null");
		}
		
		// The messaging system is resolved only for Kafka; for any other transport ms stays null
		// and getMessagingSystem returns null.
		if(this.transport == ARMAgent.TransportLayers.Kafka)
		{
			this.ms = ARMAgentUtil.MessagingSystems.getMessagingSystems(messagingSystemType);
			if(this.ms == null)
			{
				throw new RuntimeException("MessagingSystems Can't be Null");
			}
		}
	}
	
	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector)
	{
		return null;
	}

	public static class VirtualTopicBuilder
	{
		private VirtualTopic data;
		public VirtualTopicBuilder(String topicName, String actualTopic,
				String transportType, String msSystemType, String msName)
		{
			data =  new VirtualTopic();
			data.topicName = topicName;
			data.actualTopic = actualTopic;
			data.transportType = transportType;
			data.messagingSystemType = msSystemType;
			data.messagingSystemName = msName;
		}
		/**
		 * build does not call initialize, so transport and ms are still null on the returned
		 * instance.
		 */
		public VirtualTopic build()
		{
			VirtualTopic vt = data;
			data = null;
			return vt;
		}
	}
}
