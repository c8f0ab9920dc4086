/*
 * Holds one topic and resolves that topic's client settings through Configurator, trying the
 * topic-specific key first. Subclasses call getHosts to require a broker list. They call
 * loadConfig to copy ClientKeys values into a client map under their client key names. They call
 * isClientCertPropsPresent to demand certificate settings before a secure connection.
 */
package com.zoho.mqueue;

import java.util.Map;

public class MQueueConfig {

	protected final String topic;
	private static final String MQ_PREFIX = "mqueue.";

	public MQueueConfig(String topic) {

		this.topic = topic;
	}

	public String getURL(String hosts, int port){
		return Configurator.getURLWithPort(hosts, port);
	}

	protected String getTopicConfig(String config){
		return  config + "." + this.topic;
	}
	
	protected String getHosts( String urlConfig) throws Exception {

		String hosts = Configurator.getProperty(urlConfig, topic);
		// An empty string counts as missing, and the message names the topic-specific key, for
		// example url.orders.
		if(hosts == null || hosts.isEmpty()){
			throw new Exception(getTopicConfig(urlConfig) + " is not configured. Check the mapping of the topic to ZService in ZDCM.");
		}
		return hosts;
	} 

	protected void loadConfig(ClientKeys[] keys, Map<String, Object> config)
			throws Exception {
		for(ClientKeys entry : keys) {

			String value = null;
			// A key without a default is put only when configured; a key with a default is always
			// put.
			if(entry.getDefaultValue() == null){
				value = Configurator.getProperty(entry.getMQKey(), topic);
			}
			else{
				value = Configurator.getProperty(entry.getMQKey(), topic, entry.getDefaultValue());
			}

			if(value != null) {
				config.put(entry.getKey(), value);
			}
		}
	}

	protected boolean isClientCertPropsPresent() {
		String keystoreCertificate = Configurator.getString("mqueue.ssl.keystore.certificate.chain");
		String truststoreCertificate = Configurator.getString("mqueue.ssl.truststore.certificates");
		String keystoreKey = Configurator.getString("mqueue.ssl.keystore.key");

		// The method never returns false: if any one of the three settings is null or empty, it
		// throws.
		if(keystoreCertificate == null || keystoreCertificate.isEmpty() ||
				truststoreCertificate == null || truststoreCertificate.isEmpty() ||
				keystoreKey == null || keystoreKey.isEmpty()){
			throw new RuntimeException("Certificate properties are missing in MQClient. An insecure MQClient must not connect to a secure MQCluster.");
		}
		return true;
	}
}
