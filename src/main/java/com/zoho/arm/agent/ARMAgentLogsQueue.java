package com.zoho.arm.agent;

/**
 * The LogsQueue messaging system: Kafka, with the producer and retry limit of the audit type's
 * connection config.
 */
class ARMAgentLogsQueue extends ARMKafkaMessagingSystem {

	ARMAgentLogsQueue(ARMMessenger messenger) {
		super(messenger);
	}
}
