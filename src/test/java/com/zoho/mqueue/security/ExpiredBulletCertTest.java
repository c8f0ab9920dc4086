/*
 * Checks that when the Bullet client certificate file holds an expired certificate, CachedCert
 * serves the server certificate and key from the mqueue keystore properties instead. The default
 * locale is switched to Turkish before CachedCert is first asked, so reading the default CA
 * setting must not depend on locale-sensitive case changes.
 */
package com.zoho.mqueue.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.mqueue.CachedCert;
import com.zoho.mqueue.Certificates;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class ExpiredBulletCertTest {

	@Test
	void anExpiredBulletCertificateFallsBackToTheMqOne() throws Exception {
		Path home = Files.createTempDirectory("home");
		Path bullet = Files.createDirectories(home.resolve(".bullet"));
		System.setProperty("user.home", home.toString());
		Certificates valid = Certificates.selfSigned("bullet-ca");
		Files.writeString(bullet.resolve("ca.crt"), valid.certificate);
		Files.writeString(bullet.resolve("bullet.crt"), Certificates.expired("bullet"));
		Files.writeString(bullet.resolve("bullet.pem"), valid.key);
		Certificates mq = Certificates.selfSigned("mq");
		System.setProperty("mqueue.ssl.keystore.certificate.chain", mq.certificate);
		System.setProperty("mqueue.ssl.keystore.key", mq.key);
		System.setProperty("mq.server.cert.config", "Bullet");
		// The CA setting keeps its default, Combined, whose upper case differs in Turkish.
		Locale.setDefault(Locale.forLanguageTag("tr-TR"));

		// Both the certificate and the key must come from the MQ settings, as a matching pair.
		assertEquals(mq.certificate, CachedCert.getInstance().getServerCert());
		assertEquals(mq.key, CachedCert.getInstance().getPrivateKey());
	}
}
