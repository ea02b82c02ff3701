package com.zoho.arm.agent;

/**
 * The MQ messaging system: Kafka, with the producer and retry limit of the audit type's
 * connection config.
 */
class ARMAgentMQ extends ARMKafkaMessagingSystem {

	ARMAgentMQ(ARMMessenger messenger) {
		super(messenger);
	}
}
