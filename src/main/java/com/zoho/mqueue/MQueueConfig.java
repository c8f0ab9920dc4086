/*
 * Base for per-topic client configurations: subclasses name their hosts and fill a Map of client
 * properties. loadConfig looks up each ClientKeys entry's getMQKey name, topic-specific first, and
 * stores the value under the entry's bare getKey name. loadSecurityConfig chooses the AWS SASL
 * keys or the SSL keys, and in the SSL case then overwrites the three certificate entries from the
 * shared CachedCert.
 */
package com.zoho.mqueue;

import java.util.Map;

public abstract class MQueueConfig {
	protected final String topic;
	private static final String MQ_PREFIX = "mqueue.";

	public MQueueConfig(String topic) {
		this.topic = topic;
	}

	public String getURL(String hosts, int port) {
		return Configurator.getURLWithPort(hosts, port);
	}
	
	protected String getTopicConfig(String config) {
		return config + "." + topic;
	}

	public abstract String getHosts() throws Exception;

	/**
	 * Throws a checked Exception when neither the topic key nor the base key holds a non-empty
	 * value.
	 */
	protected String getHosts(String urlConfig) throws Exception {
		String hosts = Configurator.getProperty(urlConfig, topic);
		if (hosts == null || hosts.isEmpty()) {
			throw new Exception(getTopicConfig(urlConfig) + " is not configured. Check the mapping of the topic to ZService in ZDCM.");
		}
		return hosts;
	}
	
	protected void loadConfig(ClientKeys[] keys,Map<String,Object> config) throws Exception
	{
        for(ClientKeys entry : keys){
            // Entries with a default always get a value, so SECURITY_PROTOCOL_CONFIG falls back to
            // "SSL"; entries without one are skipped when unset.
            String value = (entry.getDefaultValue() == null) ? Configurator.getProperty(entry.getMQKey(), topic) : Configurator.getProperty(entry.getMQKey(), topic,entry.getDefaultValue());
            if(value != null){
                config.put(entry.getKey(),value);
            }
        }
	}

	/**
	 * On AWS this returns true without any check; otherwise it never returns false but throws when
	 * any of the three certificate settings is null or empty.
	 */
	protected boolean isClientCertPropsPresent() {
		if (Configurator.isAwsDeployment()) {
			return true;
		}
		String keystoreCertificate = Configurator.getString(MQ_PREFIX + "ssl.keystore.certificate.chain"); 
		String truststoreCertificate = Configurator.getString(MQ_PREFIX + "ssl.truststore.certificates");
		String keystoreKey = Configurator.getString(MQ_PREFIX + "ssl.keystore.key");
		if(keystoreCertificate == null || keystoreCertificate.isEmpty() || truststoreCertificate == null || truststoreCertificate.isEmpty() || keystoreKey == null || keystoreKey.isEmpty()) {
			throw new RuntimeException("Certificate properties are missing in MQClient. An insecure MQClient must not connect to a secure MQCluster.");
		}
		return true;
	}
	
	protected void loadSecurityConfig(Map<String,Object> config) throws Exception {
		if(Configurator.isAwsDeployment()) {
			loadConfig(AWSSecurityKeys.values(),config);
		}
		else
		{
			loadConfig(SSLKeys.values(),config);
			// The CachedCert values are put after the SSLKeys load, so they replace any
			// entries with the same names. They may be null.
			CachedCert cert = CachedCert.getInstance();
			config.put("ssl.keystore.certificate.chain",cert.getServerCert());
			config.put("ssl.keystore.key",cert.getPrivateKey());	
			config.put("ssl.truststore.certificates",cert.getCa());
		}
	}

}
