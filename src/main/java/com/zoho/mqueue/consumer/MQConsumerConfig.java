/*
 * Builds the Kafka consumer property map for one topic from ConsumerKeys and configuration. The
 * volatile useSwitchUrl flag, set by AbstractConsumer around a switch, chooses between the regular
 * and the switch consumer URL. getConfig adds security settings or a pre-check, byte-array
 * deserializers, a derived heartbeat interval, and offset-reset and auto-commit overrides.
 */
package com.zoho.mqueue.consumer;

import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQUrlManager;
import com.zoho.mqueue.MQueueConfig;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.PrintableConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;

final class MQConsumerConfig extends MQueueConfig{
	
	private static final Logger LOGGER = Logger.getLogger(MQConsumerConfig.class.getName());
	private static final String AUTO_COMMIT_CFG = "mqueue.consumer.auto.commit.enable";
	private static final String MQUEUE_CONSUMER_URL = "mqueue.consumer.url";
	private static final String CONSUMER_SWITCH_URL_PROPERTY = "mqueue.consumer.switch.url";
	private static final String SMALLEST = "smallest";
	private static final String LATEST = "latest";
	private static final String LARGEST = "largest";
	private static final String EARLIEST = "earliest";
	private static final double HEARTBEAT_FACTOR = 0.25;
	
	private volatile boolean useSwitchUrl;
	
	public MQConsumerConfig(String topic) {
		super(topic);
		useSwitchUrl = false;
	}
	
	Map<String , Object> getConfig() throws Exception{
		final String consumerUrl = getUrl();
		final Map<String , Object> config = new HashMap<>();
		loadConfig(ConsumerKeys.values(), config);
		// Security settings are loaded only when client certificate properties exist and the hosts
		// are secure or secure transition is on; otherwise the hosts go through securityPreCheck.
		if ((MQUrlManager.isSecure(getHosts()) || Configurator.secureTransitionEnabled()) && isClientCertPropsPresent()) {
			loadSecurityConfig(config);
		}
		else
		{
			MQueueUtil.securityPreCheck(getHosts());
		}
		config.put("bootstrap.servers", consumerUrl);
		config.put("value.deserializer", ByteArrayDeserializer.class.getName());
		config.put("key.deserializer", ByteArrayDeserializer.class.getName());
		// The heartbeat is a quarter of the session timeout, truncated to int: "30000" gives 7500
		// and "10001" gives 2500; a non-numeric value throws NumberFormatException.
		String sessionTimeoutMs = (String)config.get("session.timeout.ms");
		if(sessionTimeoutMs != null)
		{
			int sessionMs = Integer.parseInt(sessionTimeoutMs);
			config.put("heartbeat.interval.ms", ((int)(sessionMs*HEARTBEAT_FACTOR)));
		}
		fillLegacyConfig(config);
		LOGGER.log(Level.INFO, "Loaded Consumer properties for Topic: {0}, Properties: {1}", new Object[]{topic, new PrintableConfig(config).get()});
		return config;
	}

	@Override
	public String getHosts() throws Exception {
		return getHosts(useSwitchUrl? CONSUMER_SWITCH_URL_PROPERTY : MQUEUE_CONSUMER_URL);
	}

	public String getUrl() throws Exception {
		final String hosts = getHosts();
		return getURL(hosts, MQueueUtil.getKafkaPort(hosts));
	}

	private void fillLegacyConfig(Map<String , Object> config)
	{
		// A switch always reads from the earliest offset, whatever reset policy is configured.
		if(useSwitchUrl)
		{
			config.put("auto.offset.reset", EARLIEST);
		}
		else
		{
			config.put("auto.offset.reset", getAutoResetConfig(config));
		}
		// A per-topic auto-commit property overrides the loaded value and is stored as a String,
		// which AbstractConsumer parses.
		final String value = Configurator.getProperty(AUTO_COMMIT_CFG, topic);
		if(value != null)
		{
			config.put("enable.auto.commit", value);
		}
	}

	private String getAutoResetConfig(Map<String , Object> config)
	{
		final String resetVal = (String)config.get("auto.offset.reset");
		String newVal;
		// Maps the legacy values smallest and largest to earliest and latest and passes others
		// through; resetVal must be non-null, since switching on a null String throws
		// NullPointerException.
		switch (resetVal) {
			case SMALLEST -> newVal = EARLIEST;
			case LARGEST -> newVal = LATEST;
			default -> newVal = resetVal;
		}
		return newVal;
	}

	synchronized void setUseSwitchUrl(boolean useSwitchUrl) {
		this.useSwitchUrl = useSwitchUrl;
	}
}
