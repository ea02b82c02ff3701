/*
 * Picks and caches one messaging-system implementation per MessagingSystems value, chosen from the
 * virtual-topic configuration of an audit type. Subclasses implement produce and update.
 * getControllerForAuditType reads the configured system, and getController builds the matching MQ,
 * IAMKafka or LogsQueue instance on first use and reuses it afterwards. The cache belongs to each
 * instance, not to the class.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class ARMAgentMessagingSystem {
	
	protected final Logger logger = Logger.getLogger(getClass().getName());
	protected final ARMMessenger messenger;
	/**
	 * One entry per messaging system; the initial capacity of 3 matches the three enum constants.
	 */
	private final Map<ARMAgentUtil.MessagingSystems, ARMAgentMessagingSystem> messengerForSystem = new ConcurrentHashMap<ARMAgentUtil.MessagingSystems, ARMAgentMessagingSystem>(3);
	
	ARMAgentMessagingSystem(ARMMessenger messenger) {
		this.messenger=messenger;
	}
	
	public abstract void produce(String space, String auditType,String virtualTopic, String message, String statsTimeJsonStr) throws ARMException;

	public abstract void update(String auditType, String virtualTopic, String criteria, String message, String statsTimeJsonStr) throws ARMException;

	public ARMAgentMessagingSystem getControllerForAuditType(String auditType) {
		ARMAgentUtil.MessagingSystems msc = messenger.getInternalAPI().getConfig().getVirtualTopicMetaForAuditType(auditType).getMessagingSystem();
		return getController(msc);
	}
	
	protected ARMAgentMessagingSystem getController(ARMAgentUtil.MessagingSystems msc) {
		ARMAgentMessagingSystem asyncMessenger =  messengerForSystem.get(msc);
		if(asyncMessenger==null){
			// Locks on the enum constant, which is a single object in the JVM, so creation for one
			// system is serialized across every instance; the second get inside the lock stops two
			// threads from both building an instance.
			synchronized(msc) {
				asyncMessenger= messengerForSystem.get(msc);
				if(asyncMessenger==null){
					switch (msc) {
					case MQ:
						asyncMessenger = new ARMAgentMQ(messenger);
						break;
					case IAMKafka:
						asyncMessenger = new ARMAgentIAMKafka(messenger);
						break;
					case LogsQueue:
						asyncMessenger = new ARMAgentLogsQueue(messenger);
						break;					
					}
					messengerForSystem.put(msc, asyncMessenger);
				}
			}
		}
		// Only logs with error AG109 rather than throwing, so callers receive the null and must
		// check it themselves.
		if (asyncMessenger==null) {
			logger.log(Level.WARNING,"MessageSystem object is null",new ARMException(AgentErrorCode.AG109));
		}
		return asyncMessenger;
	}

}
