/*
 * Checks how clients treat secure cluster zone1. They connect over TLS with the certificates from
 * the mqueue ssl properties, refuse to start when one of those is missing, run a pre-check on each
 * consumer's host, mask certificates in the settings they log, and fall back from absent Bullet
 * files. Both brokers start once before the tests. The tests share system properties, so the tests
 * that change the key or the zone1 URL restore them in a finally block, where a failed assertion
 * cannot skip the restore.
 */
package com.zoho.mqueue.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mq.admin.AdminClient;
import com.zoho.mq.admin.ClusterConnector;
import com.zoho.mqueue.CachedCert;
import com.zoho.mqueue.Certificates;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.LogLines;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;
import com.zoho.mqueue.producer.MessageProducer;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A TLS broker on 127.0.0.3, the hosts of secure cluster zone1, that requires the client's
 * certificate; a plaintext broker on 127.0.0.1. No Bullet certificates in the user's home.
 */
class SecurityTest {

	private static final MessageListener<String, String> IGNORE = record -> { };
	private static KafkaBroker secure;
	private static KafkaBroker plain;
	private static Certificates client;

	@BeforeAll
	static void startBrokers() throws Exception {
		// An empty temporary home has no .bullet directory, and the Bullet fall-back test relies
		// on that.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		int port = KafkaBroker.port();
		Certificates broker = Certificates.selfSigned("broker", "127.0.0.3");
		client = Certificates.selfSigned("client");
		secure = KafkaBroker.start("127.0.0.3", port, broker.brokerSettings("SSL://127.0.0.3:" + port, client.certificate));
		plain = KafkaBroker.start("127.0.0.1");
		System.setProperty("mqueue.secure.cluster", "zone1");
		System.setProperty("mqueue.cluster.url.zone1", "127.0.0.3");
		System.setProperty("mqueue.ssl.keystore.certificate.chain", client.certificate);
		System.setProperty("mqueue.ssl.keystore.key", client.key);
		System.setProperty("mqueue.ssl.truststore.certificates", broker.certificate);
		KafkaBroker.pointClientsAt("127.0.0.3");
	}

	@AfterAll
	static void stopBrokers() {
		secure.close();
		plain.close();
	}

	@Test
	void secureClusterIsReachedWithTheConfiguredCertificates() throws Exception {
		secure.createTopic("secured", 1);
		MessageProducer.<String, String>getInstance("secured").send("over tls");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MessageListener<String, String> listener = record -> received.add(record.getMessage());
		new MessageConsumer<>("secured", "secure-readers", listener).start();
		assertEquals("over tls", received.poll(60, TimeUnit.SECONDS));
		AdminClient admin = AdminClient.getInstance(new ClusterConnector("127.0.0.3", KafkaBroker.port(), 2181));
		assertTrue(admin.getTopicOps().listTopics().contains("secured"));
	}

	@Test
	void missingCertificateSettingsAreRefused() throws Exception {
		secure.createTopic("unkeyed", 1);
		// Removing the key alone must make the consumer constructor throw. The message prefix is
		// checked so that a failure for some other reason does not pass the test.
		System.clearProperty("mqueue.ssl.keystore.key");
		try {
			RuntimeException refused = assertThrows(RuntimeException.class, () -> new MessageConsumer<>("unkeyed", "group", IGNORE));
			assertTrue(refused.getMessage().startsWith("Certificate properties are missing"), refused.getMessage());
		} finally {
			System.setProperty("mqueue.ssl.keystore.key", client.key);
		}
	}

	@Test
	void preCheckKeepsInsecureClientsOffTlsListeners() throws Exception {
		secure.createTopic("probed", 1);
		System.setProperty("mqueue.cluster.url.zone1", "127.0.0.30");
		try {
			RuntimeException refused = assertThrows(RuntimeException.class, () -> new MessageConsumer<>("probed", "group", IGNORE));
			assertTrue(refused.getMessage().contains("missing secure properties"), refused.getMessage());
		} finally {
			System.setProperty("mqueue.cluster.url.zone1", "127.0.0.3");
		}

		System.setProperty("mqueue.consumer.url.nowhere", "127.0.0.9");
		RuntimeException unreachable = assertThrows(RuntimeException.class, () -> new MessageConsumer<>("nowhere", "group", IGNORE));
		assertTrue(unreachable.getMessage().contains("unreachable"), unreachable.getMessage());

		plain.createTopic("plain", 1);
		System.setProperty("mqueue.consumer.url.plain", "127.0.0.1");
		// A plaintext broker outside zone1 passes the pre-check, so this constructor must not
		// throw.
		new MessageConsumer<>("plain", "group", IGNORE);

		// With mqueue.server.security.check set to false the pre-check is skipped, so even the
		// unreachable host passes. The setting is cleared afterwards.
		System.setProperty("mqueue.server.security.check", "false");
		MQueueUtil.securityPreCheck("127.0.0.9");
		System.clearProperty("mqueue.server.security.check");
	}

	@Test
	void loggedSettingsMaskTheCertificates() throws Exception {
		secure.createTopic("masked", 1);
		// Capture opens before the consumer is built and closes after it, so the settings that
		// this consumer logs are captured.
		LogLines logged = LogLines.capture("com.zoho.mqueue.consumer.MQConsumerConfig");
		new MessageConsumer<>("masked", "group", IGNORE);
		logged.close();
		String settings = String.join("\n", logged.lines);
		for (String key : List.of("ssl.keystore.certificate.chain", "ssl.keystore.key", "ssl.truststore.certificates")) {
			assertTrue(settings.contains(key + "=****"), settings);
		}
		// No PEM header may appear anywhere in the captured text, so a certificate logged under
		// some other key also fails the test.
		assertFalse(settings.contains("BEGIN"), settings);
	}

	@Test
	void missingBulletCertificatesFallBackToTheMqOnes() {
		System.setProperty("mq.server.cert.config", "Bullet");
		// reload is needed because the shared instance may still hold values from an earlier test.
		// With no Bullet files present, the MQ client certificate and key are expected.
		CachedCert.getInstance().reload();
		assertEquals(client.certificate, CachedCert.getInstance().getServerCert());
		assertEquals(client.key, CachedCert.getInstance().getPrivateKey());
		System.clearProperty("mq.server.cert.config");
	}
}
