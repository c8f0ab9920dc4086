/*
 * Reads client settings through Configuration. A per-topic key (key.topic) is tried before the
 * plain key, and a code default is used when both are absent. The static block runs once at class
 * load. It first starts MIInitializer when mqueue.mi.enabled is true and mqueue.mi.host is set. It
 * then fixes ZK_PORT and KAFKA_PORT, so later changes to those port keys are not seen. The host
 * helpers strip ports from comma-separated host:port lists and bind every host to one port.
 */
package com.zoho.mqueue;

import com.zoho.conf.Configuration;

import java.util.logging.Logger;

public class Configurator {

	private static final Logger LOGGER = Logger.getLogger(Configurator.class.getName());
	private static final String PARTITIONER_CLASS="mqueue.producer.partitioner.class"; 
	private static final String PARTITION_REFRESH_MS="mqueue.partition.refresh.ms";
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
	
	/**
	 * 180 * 1000 ms, which is three minutes, is used when neither the topic key nor the plain
	 * refresh key is set.
	 */
	private static final int DEFAULT_PARTITION_REFRESH_MS = 180*1000;
	static final int ZK_PORT;
	static final int KAFKA_PORT;

	static {

		//if MI is enabled
		if(getBoolean("mqueue.mi.enabled","false")) {
			String miDomain =  getString("mqueue.mi.host");
			if(miDomain != null) {
				MIInitializer.initialize(miDomain);
			}
		}
		
		// Ports are read once here; a missing key gives 2181 and 9092, and a non-numeric value
		// throws NumberFormatException, which fails class initialization.
		ZK_PORT = getInteger(ZOOKEEPER_PORT_KEY, 2181);
		KAFKA_PORT = getInteger(KAFKA_PORT_KEY, 9092);
	}

	public static String getPartitionerClass(String topic) {
		return getProperty(PARTITIONER_CLASS, topic);
	}
	
	public static int getMetadataRetries()
	{
		return getInteger(METADATA_RETRIES, 3);
	}
	
	public static int getPartitionRefreshMs(String topic) {
		String maxAge = getProperty(PARTITION_REFRESH_MS, topic);
		// A present but non-numeric value throws NumberFormatException instead of falling back to
		// the default.
		return maxAge == null ? DEFAULT_PARTITION_REFRESH_MS : Integer.parseInt(maxAge);
	}

	public static boolean secureTransitionEnabled(){
        return getBoolean(SECURE_TRANSITION_ENABLED_KEY, "false");
    }

    public static int getSecureTransitionPort() {
        return getInteger(SECURE_TRANSITION_PORT_KEY, SECURE_TRANSITION_DEFAULT_PORT);
    }
	/**
	 * Keeps only the text before the first colon of each entry, so "a:9092,b:9093" becomes "a,b".
	 * An empty input yields one empty entry, and the final substring then returns an empty string.
	 */
	public static String getHosts(String hostPorts){
		String[] brokers = hostPorts.split(",");
		String ipPort = "";
		
		for (String broker : brokers) {
			ipPort = ipPort + broker.split(":")[0] + ",";
		}
		return  ipPort.substring(0, ipPort.length() - 1);
	}

	/**
	 * Example: getURLWithPort("a:1,b:2", 9093) strips the ports to "a,b" and returns
	 * "a:9093,b:9093".
	 */
	static String getURLWithPort(String url, int port) {
		
		String hosts = getHosts(url);
		return bindHostPort(hosts, port);
	}

	private static String bindHostPort(String servers, int port) {
		String[] ips = servers.split(",");
		StringBuilder sb = new StringBuilder(20);

		for (String ip : ips) {
			sb.append(ip).append(":").append(port).append(",");
		}

		return sb.substring(0, sb.length() - 1);
	}

    public static String getProperty(String key, String topic) {
    	
    	// For topic "orders", key.orders wins when set; otherwise the plain key is read, and null
    	// is returned if neither exists.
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
	
	public static boolean getBoolean(String key, String defaultValue) {
		String value = Configuration.getString(key, defaultValue);
		return Boolean.parseBoolean(value);
	}
	
	public static int getInteger(String key) {
		return getInteger(key, 0);
	}
	
	public static int getInteger(String key, int defaultValue) {
		// The default is passed as text so that a missing key parses back to the same int; a
		// non-numeric stored value throws NumberFormatException.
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

    public static int getProducerSendRetries(){
        // PRODUCER_RETRIES takes priority, but a value of zero, whether missing or set explicitly,
        // falls through to the send-retries key, which also defaults to 0.
        int retries = getInteger(PRODUCER_RETRIES, 0);
        if(retries == 0) {
            retries = getInteger(PRODUCER_SEND_RETRIES, 0);
        }
        return retries;
    }
    
    public static boolean reflowEnabled(String topic) {
        String value = getProperty(REFLOW_ENABLED_KEY, topic);
        // False when neither the topic nor the plain key is set; any text other than "true", in
        // any letter case, also yields false.
        if (value != null) {
            return Boolean.parseBoolean(value);
        }
        return false;
    }

    public static boolean idempotenceEnabled() {
        return getBoolean(PRODUCER_IDEMPOTENCE_ENABLED_KEY);
    }
	
}
