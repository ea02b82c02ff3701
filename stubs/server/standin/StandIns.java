/*
 * Starts what the example needs: a Kafka broker and the stand-in audit server, on the ports of the
 * standin.kafka.port and standin.https.port settings, serving the config of the example service.
 * Prints each record that arrives at either, until stopped.
 */
package standin;

import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.arm.agent.AgentDynamicConfig;
import com.zoho.arm.agent.AuditTypeMeta;
import com.zoho.arm.agent.AuditTypeMeta.FieldDetail;
import com.zoho.arm.agent.AuditTypeMeta.FieldDetail.FieldValueType;
import com.zoho.arm.agent.MessengerConnectionConfig;
import com.zoho.arm.agent.VirtualTopic;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.header.Header;

public class StandIns {

	public static final String EXAMPLE_SERVICE = "ExampleService";
	/**
	 * The example service's Kafka audit types, each on its messaging system and actual topic.
	 */
	public static final Map<String, String[]> EXAMPLE_KAFKA_AUDIT_TYPES = Map.of(
			"OrgChange", new String[] { "MQ", "example-mq" },
			"TokenUse", new String[] { "IAMKafka", "example-iamkafka" },
			"AccessLog", new String[] { "LogsQueue", "example-logsqueue" });

	public static void main(String[] args) throws Exception {
		KafkaBroker broker = new KafkaBroker(Integer.getInteger("standin.kafka.port"));
		AuditServer server = new AuditServer(Integer.getInteger("standin.https.port"), System.out);
		List<String> topics = EXAMPLE_KAFKA_AUDIT_TYPES.values().stream().map(system -> system[1]).toList();
		broker.createTopics(2, topics.toArray(new String[0]));

		AgentDynamicConfig.AgentDynamicConfigBuilder config = new AgentDynamicConfig.AgentDynamicConfigBuilder(EXAMPLE_SERVICE)
				.addAgentFeature(List.of(ARMAgent.ARMAgentFeature.Produce, ARMAgent.ARMAgentFeature.Query))
				.setARMHost(server.getUrl()).setQueryServerHost(server.getUrl()).setProduceDataValidationStatus(true)
				.addMessengerConnectionConfig("ArmApi", new MessengerConnectionConfig.MessengerConnectionConfigBuilder("ArmApi", server.getUrl()).build());
		addAuditType(config, EXAMPLE_SERVICE, "UserActivity", "Api", "ArmApi", "user-activity", null, Set.of(EXAMPLE_SERVICE));
		EXAMPLE_KAFKA_AUDIT_TYPES.forEach((auditType, system) -> {
			addAuditType(config, EXAMPLE_SERVICE, auditType, "Kafka", system[0], system[1], null, Set.of(EXAMPLE_SERVICE));
			config.addMessengerConnectionConfig(system[0], new MessengerConnectionConfig.MessengerConnectionConfigBuilder(system[0],
					broker.getBootstrapServers()).setRetry(3, 1).build());
		});
		server.register(config);
		System.out.println("Audit server at " + server.getUrl() + ", Kafka broker at " + broker.getBootstrapServers() + ". Stop with Ctrl+C.");

		try (KafkaConsumer<String, String> consumer = broker.newConsumer("stand-ins")) {
			consumer.subscribe(topics);
			while (true) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofSeconds(1))) {
					StringBuilder headers = new StringBuilder();
					for (Header header : record.headers()) {
						headers.append(' ').append(header.key()).append('=').append(new String(header.value(), StandardCharsets.UTF_8));
					}
					System.out.println("KAFKA " + record.topic() + "/" + record.partition() + " key=" + record.key() + headers + " value=" + record.value());
				}
			}
		}
	}

	/**
	 * Adds an audit type of the service: its meta (searchable fields AuditedTime, UserId, OrgId and
	 * Action, all but UserId aggregatable; at most 5 records, 3 IN values and 5 counted values per
	 * query), a virtual topic "virtual-" + actualTopic on the transport and messaging system, the
	 * spaces it may be written to, and the right to query it.
	 */
	public static void addAuditType(AgentDynamicConfig.AgentDynamicConfigBuilder config, String service, String auditType, String transport,
			String messagingSystem, String actualTopic, String partitionField, Set<String> spaces) {
		String virtualTopic = "virtual-" + actualTopic;
		config.addAuditTypeMeta(new AuditTypeMeta.AuditTypeMetaBuilder(service, auditType, partitionField).addSpace(spaces)
				.addField(new FieldDetail("AuditedTime", FieldValueType.LONG, true, true, false))
				.addField(new FieldDetail("UserId", FieldValueType.STRING, true, false, false))
				.addField(new FieldDetail("OrgId", FieldValueType.STRING, true, true, false))
				.addField(new FieldDetail("Action", FieldValueType.STRING, true, true, false))
				.setQueryMaxLimit(5).setQueryMaxInLimit(3).setQueryMaxAggregateLimit(5).build())
				.addWritableAuditType(auditType, spaces)
				.addWritableAuditTypeAndTopic(auditType, transport, messagingSystem, virtualTopic)
				.addWritableTopicMeta(transport, messagingSystem, virtualTopic,
						new VirtualTopic.VirtualTopicBuilder(virtualTopic, actualTopic, transport, messagingSystem, messagingSystem).build())
				.addQueryableAuditType(service, auditType);
	}
}
