/*
 * Checks that clients choose certificates by the mq.server.cert.config and mq.ca.cert.config
 * settings. With Bullet, the files under a temporary ~/.bullet take the place of the mqueue
 * certificate properties, and reload re-reads changed settings. startBroker writes those files and
 * points user.home at them before any client or CachedCert is made. The broker accepts only the
 * certificate written as bullet.crt, so the round trip succeeds only if the client presents it.
 */
package com.zoho.mqueue.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.mqueue.CachedCert;
import com.zoho.mqueue.Certificates;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;
import com.zoho.mqueue.producer.MessageProducer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Bullet certificates in ~/.bullet: the TLS broker trusts only the Bullet client certificate,
 * and its own certificate is the Bullet CA. The MQ settings hold other certificates.
 */
class BulletCertTest {

	private static KafkaBroker secure;
	private static Certificates broker;
	private static Certificates mq;
	private static Certificates mqCa;

	@BeforeAll
	static void startBroker() throws Exception {
		Path home = Files.createTempDirectory("home");
		Path bullet = Files.createDirectories(home.resolve(".bullet"));
		// user.home is redirected before anything reads it, so the Bullet files come from this
		// temporary directory and not from the real home.
		System.setProperty("user.home", home.toString());
		broker = Certificates.selfSigned("broker", "127.0.0.3");
		Certificates bulletClient = Certificates.selfSigned("bullet");
		// The broker's own certificate is written as ca.crt, so with Bullet as the CA setting the
		// client trusts the broker. mq and mqCa match neither side, so using them would not
		// connect.
		Files.writeString(bullet.resolve("ca.crt"), broker.certificate);
		Files.writeString(bullet.resolve("bullet.crt"), bulletClient.certificate);
		Files.writeString(bullet.resolve("bullet.pem"), bulletClient.key);
		mq = Certificates.selfSigned("mq");
		mqCa = Certificates.selfSigned("mq-ca");

		int port = KafkaBroker.port();
		secure = KafkaBroker.start("127.0.0.3", port, broker.brokerSettings("SSL://127.0.0.3:" + port, bulletClient.certificate));
		System.setProperty("mqueue.secure.cluster", "zone1");
		System.setProperty("mqueue.cluster.url.zone1", "127.0.0.3");
		System.setProperty("mqueue.ssl.keystore.certificate.chain", mq.certificate);
		System.setProperty("mqueue.ssl.keystore.key", mq.key);
		System.setProperty("mqueue.ssl.truststore.certificates", mqCa.certificate);
		System.setProperty("mq.server.cert.config", "Bullet");
		System.setProperty("mq.ca.cert.config", "Bullet");
		KafkaBroker.pointClientsAt("127.0.0.3");
	}

	@AfterAll
	static void stopBroker() {
		secure.close();
	}

	@Test
	void bulletCertificatesAreHandedToTheBroker() throws Exception {
		secure.createTopic("bulleted", 1);
		MessageProducer.<String, String>getInstance("bulleted").send("with bullet certificates");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		MessageListener<String, String> listener = record -> received.add(record.getMessage());
		new MessageConsumer<>("bulleted", "bullet-readers", listener).start();
		assertEquals("with bullet certificates", received.poll(60, TimeUnit.SECONDS));
	}

	@Test
	void reloadPicksUpChangedCertificateSettings() {
		CachedCert cert = CachedCert.getInstance();
		System.setProperty("mq.ca.cert.config", "Combined");
		cert.reload();
		// Combined is expected to be the MQ trust certificate, then a line separator, then the
		// Bullet ca.crt, in that order.
		assertEquals(mqCa.certificate + System.lineSeparator() + broker.certificate, cert.getCa());

		System.setProperty("mq.server.cert.config", "MQ");
		System.setProperty("mq.ca.cert.config", "MQ");
		cert.reload();
		assertEquals(mq.certificate, cert.getServerCert());
		assertEquals(mq.key, cert.getPrivateKey());
		assertEquals(mqCa.certificate, cert.getCa());

		// Both settings go back to Bullet because the instance from getInstance is shared, so
		// later users of CachedCert in this JVM see the settings that startBroker chose.
		System.setProperty("mq.server.cert.config", "Bullet");
		System.setProperty("mq.ca.cert.config", "Bullet");
		cert.reload();
		assertEquals(broker.certificate, cert.getCa());
	}
}
