/*
 * A real one-node Kafka broker (KRaft) started in this JVM, for the tests and the stand-ins' start.
 */
package standin;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.Feature;
import org.apache.kafka.server.common.MetadataVersion;

public class KafkaBroker {

	private final KafkaRaftServer server;
	private final String bootstrapServers;

	/**
	 * Starts the broker on the port (0 for a free one) of localhost.
	 */
	public KafkaBroker(int port) throws Exception {
		port = port > 0 ? port : freePort();
		int controllerPort = freePort();
		Path dir = Files.createTempDirectory("kraft");
		Map<String, Object> props = new HashMap<>();
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		props.put("controller.quorum.voters", "1@localhost:" + controllerPort);
		props.put("listeners", "PLAINTEXT://localhost:" + port + ",CONTROLLER://localhost:" + controllerPort);
		props.put("controller.listener.names", "CONTROLLER");
		props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		props.put("log.dirs", dir.toString());
		props.put("offsets.topic.replication.factor", "1");
		props.put("transaction.state.log.replication.factor", "1");
		props.put("transaction.state.log.min.isr", "1");
		props.put("group.initial.rebalance.delay.ms", "0");
		new Formatter().setPrintStream(new PrintStream(OutputStream.nullOutputStream())).setSupportedFeatures(Feature.PRODUCTION_FEATURES)
				.setNodeId(1).setClusterId(Uuid.randomUuid().toString()).setDirectories(List.of(dir.toString()))
				.setMetadataLogDirectory(dir.toString()).setControllerListenerName("CONTROLLER")
				.setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).run();
		server = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
		server.startup();
		bootstrapServers = "localhost:" + port;
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public String getBootstrapServers() {
		return bootstrapServers;
	}

	public void createTopics(int partitions, String... topics) throws Exception {
		Properties config = new Properties();
		config.put("bootstrap.servers", bootstrapServers);
		List<NewTopic> newTopics = new ArrayList<>();
		for (String topic : topics) {
			newTopics.add(new NewTopic(topic, partitions, (short) 1));
		}
		try (Admin admin = Admin.create(config)) {
			admin.createTopics(newTopics).all().get();
		}
	}

	/**
	 * A consumer of string keys and values in the group, from the earliest offset.
	 */
	public KafkaConsumer<String, String> newConsumer(String groupId) {
		Properties config = new Properties();
		config.put("bootstrap.servers", bootstrapServers);
		config.put("group.id", groupId);
		config.put("auto.offset.reset", "earliest");
		config.put("key.deserializer", StringDeserializer.class.getName());
		config.put("value.deserializer", StringDeserializer.class.getName());
		return new KafkaConsumer<>(config);
	}

	public void stop() {
		server.shutdown();
		server.awaitShutdown();
	}
}
