/*
 * Gives each Kafka-backed messaging system its topic, producer and retry limits, all read from the
 * config the messenger currently holds. The producer and the connection it was built from are
 * cached as a pair and guarded by the instance lock. One producer therefore serves every audit
 * type of this system until the config hands back a different connection object.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMException;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.RetriableException;

/**
 * The Kafka side shared by the MQ, IAMKafka and LogsQueue messaging systems: the virtual topic's
 * actual topic, one producer per messaging system built from the audit type's connection config,
 * and the retry limit from that config.
 */
abstract class ARMKafkaMessagingSystem extends ARMKafkaAdapter {

	/**
	 * Replaced only inside getKafkaProducer, and shared by every audit type routed to this system.
	 */
	private KafkaProducer<String, String> producer;
	/**
	 * The connection the producer was built from; it is compared by identity, not by content.
	 */
	private MessengerConnectionConfig producerConnection;

	ARMKafkaMessagingSystem(ARMMessenger messenger) {
		super(messenger);
	}

	@Override
	public String getAcutalKafkaTopic(String auditType, String virtualTopic) {
		// Looked up by audit type in the current config, so a new config takes effect on the next
		// call.
		return messenger.getInternalAPI().getConfig().getVirtualTopicMetaForAuditType(auditType).getActualTopic();
	}

	/**
	 * Built on first use and reused while the current config holds the same connection; once the
	 * config is fetched again, the old producer is closed and a new one built. The connection's host
	 * is the bootstrap server list, and its credentials are passed on as producer settings.
	 */
	@Override
	public synchronized KafkaProducer<String, String> getKafkaProducer(String auditType, String virutalTopic, String actualKafkaTopic) {
		MessengerConnectionConfig connection = messenger.getInternalAPI().getConfig().getMessengerConfigForAuditType(auditType);
		// This is an identity check. After a clear cache re-fetches the config, even a connection
		// with equal content is a new object, so the producer is rebuilt.
		if (connection != producerConnection) {
			if (producer != null) {
				producer.close();
			}
			Map<String, Object> config = new HashMap<>();
			// Credentials are copied first, so the bootstrap.servers put below always wins over a
			// credential entry of the same name; any other producer setting can be passed this
			// way, as max.request.size is in KafkaPublishTest.
			if (connection.getAuthCredential() != null) {
				config.putAll(connection.getAuthCredential());
			}
			config.put("bootstrap.servers", connection.getHost());
			producer = new KafkaProducer<>(getBasicProducerConfig(config));
			// Remembered so that later calls under the same config return the cached producer
			// without rebuilding it.
			producerConnection = connection;
		}
		return producer;
	}

	/**
	 * A retriable Kafka failure may be sent again up to maxRetry times, any other failure up to
	 * defRetry times.
	 */
	@Override
	public int canRetryAsyncProduceException(KafkaCallBackListener listener, int currentRetry, RecordMetadata metaData, Exception exception) throws ARMException {
		MessengerConnectionConfig connection = messenger.getInternalAPI().getConfig().getMessengerConfigForAuditType(listener.auditType);
		// Returns a limit, not a yes or no. With setRetry(3, 2), a RetriableException allows 3 and
		// any other failure 2. In KafkaPublishTest the oversized record is not retriable, and the
		// limit is asked for at retries 0, 1 and 2.
		return exception instanceof RetriableException ? connection.getMaxRetry() : connection.getDefRetry();
	}
}
