/*
 * Stand-in for the audit library's agent constants, written from their callers: transports,
 * features, the audit server's paths, and the names of keys on the wire.
 */
package com.zoho.accounts.audit.common;

public final class ARMAgent {

	private ARMAgent() {
	}

	/**
	 * Constants whose wire name, and text, is their lower-cased name.
	 */
	public interface WireName {
		String name();

		default String getName() {
			return name().toLowerCase();
		}
	}

	public enum TransportLayers {
		Api, Kafka;

		/**
		 * Ignores case; null for an unknown or null name.
		 */
		public static TransportLayers getTransportLayers(String name) {
			for (TransportLayers layer : values()) {
				if (layer.name().equalsIgnoreCase(name)) {
					return layer;
				}
			}
			return null;
		}
	}

	public enum ARMAgentFeature {
		Produce, Query
	}

	public enum InternalAPI {
		CLEARCACHE("/armagent/clearcache"),
		INTERCLEARCACHE("/armagent/internal/clearcache"),
		AGENT_CONFIG_API("/armagent/config"),
		API_MESSAGINGSYSTEM("/armagent/message"),
		SEARCH_QUERY_API("/armagent/query");

		private final String url;

		InternalAPI(String url) {
			this.url = url;
		}

		public String getUrl() {
			return url;
		}
	}

	public enum Message implements WireName {
		SUCCESS, FAILED, ERROR, CODE, DESCRIPTION, JSON_EXCEPTION, INTERNALCLEARCACHE_EXCEPTION;

		@Override
		public String toString() {
			return getName();
		}
	}

	public enum Response implements WireName {
		STATUS, RESPONSE;

		@Override
		public String toString() {
			return getName();
		}
	}

	public enum KafkaKeys implements WireName {
		ARM_AGENT_VERSION, ARM_AGENT_MODE, ARM_AGENT_MILESTONE_VERSION, DC_NAME, HOST, TIME_STAMP, IAM_SERVICE,
		AGENT_SERVICE, REQUEST_ID, STATS_TIME, CRITERIA_HEADER, ARM_LOGS_QUEUE_RETRY
	}

	public enum APIRequestKey implements WireName {
		SERVICE, KAFKA_KEY, OPERATION, AUDIT_TYPE, AUDIT_DATA, CRITERIA, STATS_TIME, RECEIVED_TIME
	}

	public enum AgentQueryApiParams implements WireName {
		QUERY, TOKEN
	}
}
