/*
 * Runs a producer, a consumer and an admin client against one SASL_SSL broker that uses PLAIN
 * login, with the clients configured only through system properties. It then checks that the
 * security pre-check lets an unreachable host pass. startBroker has to run before any client is
 * made, because it sets the JVM-wide trust store and the mqueue settings that the clients read.
 * Both tests share the one broker, which is closed once after them.
 */
package com.zoho.mqueue.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mq.admin.AdminClient;
import com.zoho.mq.admin.ClusterConnector;
import com.zoho.mqueue.Certificates;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;
import com.zoho.mqueue.producer.MessageProducer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A SASL_SSL (PLAIN) broker on 127.0.0.3, trusted through the JVM's own trust store settings; no
 * certificate settings for the client.
 */
class AwsDeploymentTest {

	private static KafkaBroker broker;

	@BeforeAll
	static void startBroker() throws Exception {
		Certificates server = Certificates.selfSigned("broker", "127.0.0.3");
		// These JVM-wide javax.net.ssl properties are set before the broker and any client start,
		// so every TLS handshake in this JVM sees the test trust store.
		System.setProperty("javax.net.ssl.trustStore", server.trustStore().toString());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		int port = KafkaBroker.port();
		// The settings are copied into a mutable map so the SASL settings can be added.
		// ssl.client.auth none lets clients connect without a certificate of their own; the mqueue
		// settings below give them none.
		Map<String, String> settings = new HashMap<>(server.brokerSettings("SASL_SSL://127.0.0.3:" + port, server.certificate));
		settings.put("ssl.client.auth", "none");
		settings.put("sasl.enabled.mechanisms", "PLAIN");
		// This broker-side JAAS line defines the accepted PLAIN user and password for the sasl_ssl
		// listener, and the client JAAS setting below must name the same pair or login fails.
		settings.put("listener.name.sasl_ssl.plain.sasl.jaas.config",
				"org.apache.kafka.common.security.plain.PlainLoginModule required user_alice=\"alice-secret\";");
		broker = KafkaBroker.start("127.0.0.3", port, settings);
		System.setProperty("mqueue.aws.deployment.enabled", "true");
		System.setProperty("mqueue.secure.cluster", "aws");
		System.setProperty("mqueue.cluster.url.aws", "127.0.0.3");
		System.setProperty("mqueue.security.protocol", "SASL_SSL");
		System.setProperty("mqueue.sasl.mechanism", "PLAIN");
		System.setProperty("mqueue.sasl.jaas.config",
				"org.apache.kafka.common.security.plain.PlainLoginModule required username=\"alice\" password=\"alice-secret\";");
		System.setProperty("mqueue.sasl.client.callback.handler.class", "org.apache.kafka.common.security.authenticator.SaslClientCallbackHandler");
		KafkaBroker.pointClientsAt("127.0.0.3");
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	@Test
	void messagesRoundTripOverSaslSsl() throws Exception {
		broker.createTopic("cloud", 1);
		MessageProducer.<String, String>getInstance("cloud").send("over sasl");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MessageListener<String, String> listener = record -> received.add(record.getMessage());
		new MessageConsumer<>("cloud", "cloud-readers", listener).start();
		assertEquals("over sasl", received.poll(60, TimeUnit.SECONDS));
		// The admin client is checked as well: listing topics through the secured broker must
		// include the topic created above.
		AdminClient admin = AdminClient.getInstance(new ClusterConnector("127.0.0.3", KafkaBroker.port(), 2181));
		assertTrue(admin.getTopicOps().listTopics().contains("cloud"));
	}

	@Test
	void preCheckIsSkipped() {
		MQueueUtil.securityPreCheck("127.0.0.9");
	}
}
