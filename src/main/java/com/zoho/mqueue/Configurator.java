/*
 * Reads typed settings through Configuration.getString, parsing the text into booleans, ints and
 * longs, with optional per-topic overrides found by appending a dot and the topic to a key. The
 * static block runs once, when the class is first used: it may start MI and then fixes the
 * ZooKeeper and broker ports, so later changes to those two keys are not seen. The host helpers
 * strip ports from a comma-separated host:port list and bind every host to one port. The two
 * certificate getters return text that CachedCert upper-cases to pick a CertificateType.
 */
package com.zoho.mqueue;

import com.zoho.conf.Configuration;

import java.util.logging.Logger;

public class Configurator {
	private static final Logger LOGGER = Logger.getLogger(Configurator.class.getName());
	private static final String PARTITIONER_CLASS = "mqueue.producer.partitioner.class";
	private static final String PARTITION_REFRESH_MS = "mqueue.partition.refresh.ms";
	
	private static final String METADATA_RETRIES = "mqueue.metadata.retries";
	private static final String PRODUCER_SEND_RETRIES = "mqueue.producer.send.retries";
    private static final String PRODUCER_RETRIES = "mqueue.producer.retries";
	private static final String KAFKA_PORT_KEY = "mqueue.broker.port";

	private static final String ZOOKEEPER_PORT_KEY = "mqueue.zookeeper.port";
	private static final String REFLOW_ENABLED_KEY = "mqueue.reflow.enabled";

	private static final String PRODUCER_IDEMPOTENCE_ENABLED_KEY = "mqueue.producer.enable.idempotence";
	public static final String SECURE_TRANSITION_ENABLED_KEY = "mqueue.secure.transition.enabled";
	private static final String SECURE_TRANSITION_PORT_KEY = "mqueue.secure.transition.port";

	private static final int SECURE_TRANSITION_DEFAULT_PORT = 9093;
	private static final int DEFAULT_PARTITION_REFRESH_MS = 180000;

	static final int ZK_PORT;
	static final int KAFKA_PORT;

	private static final String AWS_DEPLOYMENT_ENABLED_KEY = "mqueue.aws.deployment.enabled";

	private static final String CA_CERT_CONFIG_KEY = "mq.ca.cert.config";
	private static final String SERVER_CERT_CONFIG_KEY = "mq.server.cert.config";

	static {
		// MI starts only when mqueue.mi.enabled parses as true and mqueue.mi.host is set, and it
		// starts before the port keys are read.
		if (getBoolean("mqueue.mi.enabled", "false")) {
			String miDomain = getString("mqueue.mi.host");
			if (miDomain != null) {
				MIInitializer.initialize(miDomain);
			}
		}
		// A non-numeric port value makes Integer.parseInt throw here, which fails class
		// initialization.
		ZK_PORT = getInteger(ZOOKEEPER_PORT_KEY, 2181);
		KAFKA_PORT = getInteger(KAFKA_PORT_KEY, 9092);
	}

	public static String getPartitionerClass(String topic) {
		return getProperty(PARTITIONER_CLASS, topic);
	}

	public static int getMetadataRetries() {
		return getInteger(METADATA_RETRIES, 3);
	}

	public static int getPartitionRefreshMs(String topic) {
		String maxAge = getProperty(PARTITION_REFRESH_MS, topic);
		// With neither the topic key nor the base key set, the default is 180000 ms; a non-numeric
		// value throws NumberFormatException.
		return (maxAge == null) ? DEFAULT_PARTITION_REFRESH_MS : Integer.parseInt(maxAge);
	}
	
	public static boolean secureTransitionEnabled(){
		return getBoolean(SECURE_TRANSITION_ENABLED_KEY,"false");
	}
	
	public static int getSecureTransitionPort(){
		return getInteger(SECURE_TRANSITION_PORT_KEY,SECURE_TRANSITION_DEFAULT_PORT);
	}
	
	/**
	 * Keeps the part before each colon: "a:9092,b:9092" builds "a,b," and the trailing comma is
	 * cut to give "a,b". An empty input splits to one empty element and returns "".
	 */
	public static String getHosts(String hostPorts){
		String[] brokers = hostPorts.split(",");
		String ipPort = "";
		for (String broker : brokers) {
			ipPort += broker.split(":")[0] + ",";
		}
		return ipPort.substring(0, ipPort.length() - 1);
	}
	
	/**
	 * Rebinds every host to one port: "a:9092,b:9092" with port 9093 gives "a:9093,b:9093".
	 */
	static String getURLWithPort(String url,int port){
		String hosts = getHosts(url);
		return bindHostPort(hosts,port);
	}
	
    
	private static String bindHostPort(String servers,int port)
	{
		String[] ips = servers.split(",");
		StringBuilder sb = new StringBuilder(20);
		for(String ip:ips){
			sb.append(ip).append(":").append(port).append(",");
		}
		// Drops the trailing comma left by the loop.
		return sb.substring(0,sb.length() - 1);
	}

	/**
	 * Topic-specific values win: key "mqueue.reflow.enabled" with topic "orders" reads
	 * "mqueue.reflow.enabled.orders" first, then the base key, and returns null if neither is set.
	 */
	public static String getProperty(String key, String topic) {
		String keyVal = getString(key + "." + topic);
		return keyVal != null ? keyVal : getString(key);
	}

	public static String getProperty(String key, String topic, String defaultValue) {
		String value = getProperty(key, topic);
		return value == null ? defaultValue : value;
	}
	
	public static String getString(String key) {
		return Configuration.getString(key);
	}
	
	public static String getString(String key, String defaultValue) {
		return Configuration.getString(key, defaultValue);
	}

	public static boolean getBoolean(String key) {
		return getBoolean(key, "false");
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case; any other text, such as "yes",
	 * gives false.
	 */
	public static boolean getBoolean(String key, String defaultValue) {
		String value = Configuration.getString(key, defaultValue);
		return Boolean.parseBoolean(value);
	}

	public static int getInteger(String key) {
		return getInteger(key, 0);
	}

	/**
	 * The default is passed as text, so a missing key parses the default; a present non-numeric
	 * value throws NumberFormatException.
	 */
	public static int getInteger(String key, int defaultValue) {
		String value = Configuration.getString(key, "" + defaultValue);
		return Integer.parseInt(value);
	}

	public static long getLong(String key) {
		return getLong(key, 0);
	}

	public static long getLong(String key, long defaultValue) {
		String value = Configuration.getString(key, "" + defaultValue);
		return Long.parseLong(value);
	}

	/**
	 * mqueue.producer.retries wins unless it is unset or 0; only then is
	 * mqueue.producer.send.retries read, which also defaults to 0.
	 */
	public static int getProducerSendRetries() {
		int retries = getInteger(PRODUCER_RETRIES, 0);
		if(retries == 0){
		  retries = getInteger(PRODUCER_SEND_RETRIES, 0);
		}
		return retries;
	}

	/**
	 * An absent value and any text other than "true" both give false.
	 */
	public static boolean reflowEnabled(String topic) {
		String value = getProperty(REFLOW_ENABLED_KEY, topic);
		if (value != null) {
			return Boolean.parseBoolean(value);
		}
		return false;
	}

	public static boolean idempotenceEnabled() {
		return getBoolean(PRODUCER_IDEMPOTENCE_ENABLED_KEY);
	}

	public static boolean isAwsDeployment(){
		return getBoolean(AWS_DEPLOYMENT_ENABLED_KEY, Boolean.FALSE.toString());
	}

	/*
	 * Retrieves a configuration value based on the CA certificate configuration key.
	 *
	 * This method fetches the configuration string associated with the
	 * CA certificate configuration key, defaulting to the combined type.
	 *
	 * @return the configuration value for the CA certificate
	 */
	static String getCAConfig() {
		// The default "Combined" becomes COMBINED once CachedCert upper-cases it.
		return getString(CA_CERT_CONFIG_KEY, CertificateType.COMBINED.getType());
	}

	/*
	 * Retrieves a configuration value based on the server certificate configuration key.
	 *
	 * This method fetches the configuration string associated with the
	 * server certificate configuration key, defaulting to the MQ type.
	 *
	 * @return the configuration value for the server certificate
	 */
	static String getCertConfig() {
		// The default "MQ" selects the server certificate and key from the mqueue.ssl.keystore
		// settings.
		return getString(SERVER_CERT_CONFIG_KEY, CertificateType.MQ.getType());
	}
}
