/*
 * Checks that turning on mqueue.secure.transition.enabled at runtime moves an existing producer
 * and consumer from the plaintext port to the TLS port. A first message goes over plaintext. The
 * setting is then changed through Configuration.setProperty, which notifies the registered
 * listeners. The test waits until both client config classes have logged settings that point at
 * the transition port with protocol SSL, and only then sends a second message. Log capture starts
 * when the class loads, before any client exists.
 */
package com.zoho.mqueue.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.conf.Configuration;
import com.zoho.mqueue.Certificates;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.LogLines;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;
import com.zoho.mqueue.producer.MessageProducer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A broker on 127.0.0.1, outside the secure clusters, with a plaintext listener on the broker port
 * and a TLS listener, requiring the client's certificate, on the secure transition port.
 */
class SecureTransitionTest {

	/**
	 * Capture starts at class initialisation, so the settings both config classes log whenever
	 * clients are rebuilt are kept for loggedOverTls to search.
	 */
	private static final LogLines LOGGED = LogLines.capture("com.zoho.mqueue.producer.MQProducerConfig", "com.zoho.mqueue.consumer.MQConsumerConfig");
	private static KafkaBroker broker;
	private static int transitionPort;

	@BeforeAll
	static void startBroker() throws Exception {
		int port = KafkaBroker.port();
		// This second free port is for the TLS listener, and its number is also handed to the
		// clients as the transition port.
		transitionPort = KafkaBroker.freePort();
		Certificates server = Certificates.selfSigned("broker", "127.0.0.1");
		Certificates client = Certificates.selfSigned("client");
		broker = KafkaBroker.start("127.0.0.1", port,
				server.brokerSettings("PLAINTEXT://127.0.0.1:" + port + ",SSL://127.0.0.1:" + transitionPort, client.certificate));
		System.setProperty("mqueue.ssl.keystore.certificate.chain", client.certificate);
		System.setProperty("mqueue.ssl.keystore.key", client.key);
		System.setProperty("mqueue.ssl.truststore.certificates", server.certificate);
		System.setProperty("mqueue.secure.transition.port", String.valueOf(transitionPort));
		KafkaBroker.pointClientsAt("127.0.0.1");
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	private static boolean loggedOverTls(String settingsLine) {
		return LOGGED.lines.stream().anyMatch(line -> line.startsWith(settingsLine) && line.contains("bootstrap.servers=127.0.0.1:" + transitionPort)
				&& line.contains("security.protocol=SSL"));
	}

	@Test
	void enablingSecureTransitionMovesClientsToTheTlsPort() throws Exception {
		broker.createTopic("transit", 1);
		MessageProducer<String, String> producer = MessageProducer.getInstance("transit");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MessageListener<String, String> listener = record -> {
			received.add(record.getMessage());
			// Committing each record lets a consumer rebuilt in the same group resume after it, so
			// the next poll should not see the plaintext message again.
			record.commit();
		};
		new MessageConsumer<>("transit", "travellers", listener).start();
		producer.send("plaintext");
		assertEquals("plaintext", received.poll(60, TimeUnit.SECONDS));

		Configuration.setProperty("mqueue.secure.transition.enabled", "true");
		// The consumer side is checked as soon as setProperty returns, while the producer is
		// polled below. The captured lines serve as the failure message.
		assertTrue(loggedOverTls("Loaded Consumer properties"), LOGGED.lines.toString());
		long deadline = System.currentTimeMillis() + 60000;
		// Waits up to 60000 ms for the producer's TLS settings line, and also for getStatus to be
		// true, so the send below does not reach a producer that is still being rebuilt.
		while (!(loggedOverTls("Loading Producer properties") && producer.getStatus())) {
			assertTrue(System.currentTimeMillis() < deadline, LOGGED.lines.toString());
			Thread.sleep(100);
		}
		producer.send("tls");
		assertEquals("tls", received.poll(60, TimeUnit.SECONDS));
	}
}
