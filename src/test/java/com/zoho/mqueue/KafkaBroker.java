package com.zoho.mqueue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * Test helper: one real Kafka broker (KRaft, broker and controller in one) run as a child JVM on
 * the test class path. Clusters are told apart by loopback address on one port, as the library
 * takes one broker port for every host.
 */
public final class KafkaBroker implements AutoCloseable {

	private final String host;
	private final int port;
	private final String internal;
	private final Path dir;
	private final Path config;
	private Process process;

	private KafkaBroker(String host, int port, String internal, Path dir, Path config) {
		this.host = host;
		this.port = port;
		this.internal = internal;
		this.dir = dir;
		this.config = config;
	}

	public static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}

	private static int brokerPort;

	/**
	 * The one broker port of this JVM, set as mqueue.broker.port and mqueue.secure.cluster.port;
	 * call it before any library class loads, as Configurator reads the ports once.
	 */
	public static synchronized int port() throws IOException {
		if (brokerPort == 0) {
			brokerPort = freePort();
			System.setProperty("mqueue.broker.port", String.valueOf(brokerPort));
			System.setProperty("mqueue.secure.cluster.port", String.valueOf(brokerPort));
		}
		return brokerPort;
	}

	public static KafkaBroker start(String host) throws Exception {
		return start(host, port(), Map.of());
	}

	/**
	 * Points the library's producers and consumers at the host, with a short fetcher poll.
	 */
	public static void pointClientsAt(String host) {
		System.setProperty("mqueue.producer.url", host);
		System.setProperty("mqueue.consumer.url", host);
		System.setProperty("mqueue.consumer.long.poll.ms", "1000");
	}

	/**
	 * Starts a plaintext broker and points the library's producers and consumers at it.
	 */
	public static KafkaBroker startForClients(String host) throws Exception {
		KafkaBroker broker = start(host);
		pointClientsAt(host);
		return broker;
	}

	/**
	 * The overrides replace or add server properties. Their "listeners" (default
	 * PLAINTEXT://host:port) are the ones clients use, and are advertised; a plaintext INTERNAL
	 * listener, for the broker itself and for createTopic, and the controller listener are added.
	 */
	public static KafkaBroker start(String host, int port, Map<String, String> overrides) throws Exception {
		Path dir = Files.createTempDirectory("kafka-" + host + "-");
		int controllerPort = freePort();
		String internal = host + ":" + freePort();
		Properties props = new Properties();
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		props.put("controller.quorum.voters", "1@" + host + ":" + controllerPort);
		props.put("listeners", "PLAINTEXT://" + host + ":" + port);
		props.put("controller.listener.names", "CONTROLLER");
		props.put("inter.broker.listener.name", "INTERNAL");
		props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,SSL:SSL,SASL_SSL:SASL_SSL,INTERNAL:PLAINTEXT,CONTROLLER:PLAINTEXT");
		props.put("log.dirs", dir.resolve("logs").toString());
		props.put("offsets.topic.replication.factor", "1");
		props.put("offsets.topic.num.partitions", "1");
		props.put("transaction.state.log.replication.factor", "1");
		props.put("transaction.state.log.min.isr", "1");
		props.put("group.initial.rebalance.delay.ms", "0");
		props.putAll(overrides);
		props.put("advertised.listeners", props.get("listeners") + ",INTERNAL://" + internal);
		props.put("listeners", props.get("advertised.listeners") + ",CONTROLLER://" + host + ":" + controllerPort);
		Path config = dir.resolve("server.properties");
		try (OutputStream out = new FileOutputStream(config.toFile())) {
			props.store(out, null);
		}
		Process format = java(dir.resolve("format.log"), "kafka.tools.StorageTool", "format", "-t", Uuid.randomUuid().toString(), "-c", config.toString());
		if (!format.waitFor(60, TimeUnit.SECONDS) || format.exitValue() != 0) {
			throw new IllegalStateException("Formatting the broker's storage failed: " + Files.readString(dir.resolve("format.log")));
		}
		KafkaBroker broker = new KafkaBroker(host, port, internal, dir, config);
		broker.start();
		Runtime.getRuntime().addShutdownHook(new Thread(broker::close));
		return broker;
	}

	/**
	 * Starts the broker process (again, after stop) and waits until its port answers.
	 */
	public void start() throws Exception {
		process = java(dir.resolve("server.log"), "-Xmx512m", "kafka.Kafka", config.toString());
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(host, port), 500);
				return;
			} catch (IOException e) {
				if (!process.isAlive() || System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("Broker did not start: " + Files.readString(dir.resolve("server.log")));
				}
				Thread.sleep(200);
			}
		}
	}

	private static Process java(Path log, String... args) throws IOException {
		List<String> command = new ArrayList<>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	/**
	 * The plaintext INTERNAL address, for Kafka's own clients in tests.
	 */
	public String bootstrap() {
		return internal;
	}

	/**
	 * Makes a topic with Kafka's own Admin client, as the cluster's operators would.
	 */
	public void createTopic(String topic, int partitions) throws Exception {
		try (Admin admin = Admin.create(Map.of("bootstrap.servers", bootstrap()))) {
			admin.createTopics(List.of(new NewTopic(topic, partitions, (short) 1))).all().get();
		}
	}

	/**
	 * Sends the messages with Kafka's own producer, to the partition (null leaves the choice to
	 * Kafka).
	 */
	public void send(String topic, Integer partition, String... messages) throws Exception {
		try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", bootstrap()), new StringSerializer(), new StringSerializer())) {
			for (String message : messages) {
				producer.send(new ProducerRecord<>(topic, partition, null, message)).get();
			}
		}
	}

	/**
	 * Stops the broker process; its data stays for a later start.
	 */
	public void stop() {
		if (process != null && process.isAlive()) {
			process.destroy();
			try {
				if (!process.waitFor(20, TimeUnit.SECONDS)) {
					process.destroyForcibly().waitFor();
				}
			} catch (InterruptedException e) {
				process.destroyForcibly();
			}
		}
	}

	@Override
	public void close() {
		stop();
	}
}
