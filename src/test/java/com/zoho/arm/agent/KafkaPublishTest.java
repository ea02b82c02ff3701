/*
 * Starts an embedded Kafka broker, routes three audit types through the MQ, IAMKafka and LogsQueue
 * systems, and reads what arrives with a fresh consumer. The broker and agent are created once for
 * the class and shared by all tests. For sends and updates it checks the topic, key, headers and
 * spread over partitions. It also checks how often a failing delivery is retried before the
 * handler hears of it. Last, it checks that clearing the cache moves later sends to a newly served
 * broker.
 */
package com.zoho.arm.agent;

import static com.zoho.arm.agent.TestSupport.SERVICE;
import static com.zoho.arm.agent.TestSupport.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.fw.storage.query.Criteria;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.KafkaBroker;
import standin.StandIns;

/**
 * MqAudit goes to topic test-mq (two partitions) through MQ; FailAudit through IAMKafka, whose
 * producer takes no record (max.request.size 1). Both allow 3 retries of a retriable failure and 2
 * of any other.
 */
class KafkaPublishTest {

	/**
	 * Matches records whose UserId is u1 and is shared by the update calls.
	 */
	private static final Criteria BY_U1 = new Criteria("UserId", Criteria.CriteriaComparator.EQUALS, new Object[] { "u1" });
	private static KafkaBroker broker;
	private static ARMMessenger agent;

	@BeforeAll
	static void start() throws Exception {
		broker = new KafkaBroker(0);
		// test-mq gets two partitions so that spread over both can be asserted.
		broker.createTopics(2, "test-mq");
		broker.createTopics(1, "test-fail", "test-moved");
		// The agent starts with its LogsQueue connection on this same broker; the last test moves
		// it.
		agent = TestSupport.start(config(broker.getBootstrapServers()));
	}

	/**
	 * MovedAudit goes to topic test-moved through LogsQueue, whose broker is the given one.
	 */
	private static AgentDynamicConfig.AgentDynamicConfigBuilder config(String logsQueueHost) {
		AgentDynamicConfig.AgentDynamicConfigBuilder config = TestSupport.config();
		// All three audit types use the Kafka transport, each through a different messaging system
		// and into its own topic.
		StandIns.addAuditType(config, SERVICE, "MqAudit", "Kafka", "MQ", "test-mq", null, Set.of(SERVICE));
		StandIns.addAuditType(config, SERVICE, "FailAudit", "Kafka", "IAMKafka", "test-fail", null, Set.of(SERVICE));
		StandIns.addAuditType(config, SERVICE, "MovedAudit", "Kafka", "LogsQueue", "test-moved", null, Set.of(SERVICE));
		config.addMessengerConnectionConfig("MQ", new MessengerConnectionConfig.MessengerConnectionConfigBuilder("MQ", broker.getBootstrapServers())
				.setRetry(3, 2).build());
		config.addMessengerConnectionConfig("IAMKafka", new MessengerConnectionConfig.MessengerConnectionConfigBuilder("IAMKafka",
				broker.getBootstrapServers()).setRetry(3, 2).setAuthCredential("max.request.size", "1").build());
		// No retry limits are set here, and the host is the parameter, so a test can point
		// LogsQueue at another broker.
		config.addMessengerConnectionConfig("LogsQueue", new MessengerConnectionConfig.MessengerConnectionConfigBuilder("LogsQueue", logsQueueHost).build());
		return config;
	}

	@AfterAll
	static void stop() {
		broker.stop();
	}

	@Test
	void sendsAndUpdatesToTheActualTopicOverItsPartitions() throws Exception {
		agent.sendMessage("MqAudit", event("u1", "o1", "login"));
		agent.sendMessage("MqAudit", event("u2", "o1", "login"));
		// The update goes to the same topic as the two sends, so three records are expected.
		agent.update("MqAudit", BY_U1, new JSONObject().put("AuditedTime", System.currentTimeMillis()).put("Action", "locked"));

		List<ConsumerRecord<String, String>> records = consume(broker, "test-mq", 3);
		// All three records share one key, yet they land on both partitions.
		assertEquals(Set.of(0, 1), records.stream().map(ConsumerRecord::partition).collect(Collectors.toSet()));
		for (ConsumerRecord<String, String> record : records) {
			assertEquals("v2_TestService_TestService_MqAudit", record.key());
			assertEquals("MqAudit", new JSONObject(header(record, "stats_time")).getString("auditType"));
		}
		// Sorting the values makes the checks independent of partition order; the update is
		// expected first, then u1, then u2.
		List<String> values = records.stream().map(ConsumerRecord::value).sorted().collect(Collectors.toList());
		assertTrue(values.get(0).contains("\"Action\":\"locked\""), values.get(0));
		assertEquals("u1", new JSONObject(values.get(1)).getString("UserId"));
		assertEquals("u2", new JSONObject(values.get(2)).getString("UserId"));
		ConsumerRecord<String, String> update = records.stream().filter(record -> record.value().contains("locked")).findFirst().get();
		// The update's criteria travel in the criteria_header header and load back into a Criteria
		// on the same field.
		assertEquals("UserId", Criteria.loadFromJSON(header(update, "criteria_header")).getField());
		// MQ records carry no arm_logs_queue_retry header.
		assertNull(records.get(0).headers().lastHeader("arm_logs_queue_retry"));
		assertTrue(TestSupport.HANDLED.isEmpty());
	}

	@Test
	void resendsAFailedDeliveryUpToTheLimitThenHandsItToTheHandler() throws Exception {
		TestSupport.HANDLED.clear();
		List<Integer> retries = new ArrayList<>();
		// Records every currentRetry it is asked about, then returns the real limit.
		ARMAgentIAMKafka system = new ARMAgentIAMKafka(agent) {
			@Override
			public int canRetryAsyncProduceException(KafkaCallBackListener listener, int currentRetry, RecordMetadata metaData, Exception exception)
					throws ARMException {
				retries.add(currentRetry);
				return super.canRetryAsyncProduceException(listener, currentRetry, metaData, exception);
			}
		};
		// Produced on a new system outside the agent. The limit is asked for at retries 0, 1 and
		// 2, which matches the limit of 2 for a failure that is not retriable.
		system.produce(SERVICE, "FailAudit", "virtual-test-fail", event("u1", "o1", "login").toString(), "{}");
		assertEquals(List.of(0, 1, 2), retries);

		agent.sendMessage("FailAudit", event("u1", "o1", "login"));
		agent.update("FailAudit", BY_U1, event("u1", "o1", "locked"));
		// Reports arrive asynchronously: one each for the direct produce above, the send and the
		// update. The wait is at most 100 polls of 100 ms.
		waitFor(() -> TestSupport.HANDLED.size() == 3);
		assertEquals(List.of(AgentErrorCode.AG112, AgentErrorCode.AG112, AgentErrorCode.AG112), TestSupport.handledCodes());
		// Index 1 is the send through the agent, reported with the default space, which is the
		// service name.
		assertEquals(SERVICE, TestSupport.HANDLED.get(1).space());
		assertEquals("UserId", TestSupport.HANDLED.get(2).criteria().getField());
	}

	@Test
	void afterTheCacheIsClearedSendsUseTheNewlyServedConnection() throws Exception {
		// test-moved exists on both brokers, so where each record lands shows which connection was
		// used.
		KafkaBroker second = new KafkaBroker(0);
		try {
			second.createTopics(1, "test-moved");
			// Sent before the switch, so u1 goes to the first broker.
			agent.sendMessage("MovedAudit", event("u1", "o1", "login"));
			// The server now serves a LogsQueue connection on the second broker; the agent picks
			// it up only after clearCache.
			TestSupport.SERVER.register(config(second.getBootstrapServers()));
			ARMMessenger.clearCache();
			// After clearCache, getInstance fetches the new config. The LogsQueue producer then
			// sees a different connection object and is rebuilt for the second broker.
			ARMMessenger.getInstance().sendMessage("MovedAudit", event("u2", "o1", "login"));
			assertEquals(List.of("u2"), userIds(consume(second, "test-moved", 1)));
			assertEquals(List.of("u1"), userIds(consume(broker, "test-moved", 1)));
		} finally {
			second.stop();
		}
	}

	private static List<String> userIds(List<ConsumerRecord<String, String>> records) {
		return records.stream().map(record -> new JSONObject(record.value()).getString("UserId")).collect(Collectors.toList());
	}

	private static String header(ConsumerRecord<String, String> record, String name) {
		return new String(record.headers().lastHeader(name).value(), StandardCharsets.UTF_8);
	}

	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Gives up after 100 polls of 100 ms without failing; the assertion that follows reports
		// any shortfall.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	private static List<ConsumerRecord<String, String>> consume(KafkaBroker from, String topic, int count) {
		List<ConsumerRecord<String, String>> records = new ArrayList<>();
		try (KafkaConsumer<String, String> consumer = from.newConsumer("test")) {
			consumer.subscribe(List.of(topic));
			// Polls in 500 ms steps for up to 30 seconds until count records arrive; fewer may be
			// returned, and the caller's assertions catch that.
			long end = System.currentTimeMillis() + 30_000;
			while (records.size() < count && System.currentTimeMillis() < end) {
				consumer.poll(Duration.ofMillis(500)).forEach(records::add);
			}
		}
		return records;
	}
}
