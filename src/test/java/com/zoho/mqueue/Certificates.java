/*
 * Builds TLS material for tests by running openssl and the running JDK's keytool as child
 * processes, each in a fresh temp directory, and reading their output files back as PEM text.
 * selfSigned yields a certificate with its key, expired yields a certificate whose validity has
 * already ended, trustStore packs a certificate into a PKCS#12 file, and brokerSettings turns the
 * pair into broker TLS properties. Any tool that exits with a nonzero status raises an
 * IllegalStateException that carries the tool's combined output.
 */
package com.zoho.mqueue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helper: a self-signed certificate and its PKCS#8 key as PEM text, made with openssl when
 * the tests run.
 */
public final class Certificates {

	public final String certificate;
	public final String key;

	private Certificates(String certificate, String key) {
		this.certificate = certificate;
		this.key = key;
	}

	public static Certificates selfSigned(String name, String... ips) throws Exception {
		Path dir = Files.createTempDirectory("certs-" + name);
		// -nodes leaves the key unencrypted, so a broker can load it from PEM text without a
		// password.
		List<String> command = new ArrayList<>(List.of("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2",
				"-subj", "/CN=" + name, "-keyout", dir.resolve("key.pem").toString(), "-out", dir.resolve("cert.pem").toString()));
		if (ips.length > 0) {
			command.addAll(List.of("-addext", "subjectAltName=IP:" + String.join(",IP:", ips)));
		}
		run(command);
		return new Certificates(Files.readString(dir.resolve("cert.pem")), Files.readString(dir.resolve("key.pem")));
	}

	/**
	 * A certificate that expired a day ago, made with the JDK's keytool.
	 */
	public static String expired(String name) throws Exception {
		Path dir = Files.createTempDirectory("certs-" + name);
		String store = dir.resolve("store.p12").toString();
		// Backdating the start by three days with a one-day validity puts the end date in the
		// past.
		run(List.of(keytool(), "-genkeypair", "-keyalg", "RSA", "-alias", name, "-dname", "CN=" + name, "-startdate", "-3d",
				"-validity", "1", "-keystore", store, "-storepass", "changeit"));
		run(List.of(keytool(), "-exportcert", "-rfc", "-alias", name, "-keystore", store, "-storepass", "changeit",
				"-file", dir.resolve("cert.pem").toString()));
		return Files.readString(dir.resolve("cert.pem"));
	}

	/**
	 * A PKCS#12 trust store (password "changeit") holding this certificate.
	 */
	public Path trustStore() throws Exception {
		Path dir = Files.createTempDirectory("truststore");
		Files.writeString(dir.resolve("cert.pem"), certificate);
		run(List.of(keytool(), "-importcert", "-noprompt", "-alias", "trusted", "-file", dir.resolve("cert.pem").toString(),
				"-keystore", dir.resolve("trust.p12").toString(), "-storetype", "PKCS12", "-storepass", "changeit"));
		return dir.resolve("trust.p12");
	}

	/**
	 * Broker settings for TLS listeners with this certificate, requiring clients to present one of
	 * the trusted certificates.
	 */
	public Map<String, String> brokerSettings(String listeners, String trustedClients) {
		// Map.of rejects null values, so the certificate, the key and trustedClients must all be
		// non-null.
		return Map.of("listeners", listeners, "ssl.keystore.type", "PEM", "ssl.keystore.certificate.chain", certificate,
				"ssl.keystore.key", key, "ssl.truststore.type", "PEM", "ssl.truststore.certificates", trustedClients,
				"ssl.client.auth", "required");
	}

	private static String keytool() {
		// Uses the keytool of the JVM running the tests, so the result does not depend on what is
		// on PATH.
		return System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
	}

	private static void run(List<String> command) throws IOException, InterruptedException {
		// Standard error is merged into standard output, and reading all of it before waitFor
		// keeps the child from blocking on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		if (process.waitFor() != 0) {
			throw new IllegalStateException(command.get(0) + " failed: " + output);
		}
	}
}
