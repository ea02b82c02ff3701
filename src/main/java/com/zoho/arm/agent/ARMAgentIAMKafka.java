/*
 * Adds nothing of its own; all Kafka behaviour comes from the shared parent.
 */
package com.zoho.arm.agent;

/**
 * The IAMKafka messaging system: Kafka, with the producer and retry limit of the audit type's
 * connection config.
 */
class ARMAgentIAMKafka extends ARMKafkaMessagingSystem {

	ARMAgentIAMKafka(ARMMessenger messenger) {
		super(messenger);
	}
}
