package com.zoho.mqueue.consumer;

import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQUrlManager;
import com.zoho.mqueue.MQueueConfig;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.PrintableConfig;
import com.zoho.mqueue.SSLKeys;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Builds the Kafka consumer properties for one topic from mqueue configuration.
 */
final class MQConsumerConfig extends MQueueConfig {

  private static final Logger LOGGER = Logger.getLogger(MQConsumerConfig.class.getName());

  private static final String AUTO_COMMIT_CFG = "mqueue.consumer.auto.commit.enable";
  private static final String MQUEUE_CONSUMER_URL = "mqueue.consumer.url";
  private static final String CONSUMER_SWITCH_URL_PROPERTY = "mqueue.consumer.switch.url";
  private static final String SMALLEST = "smallest";
  private static final String LATEST = "latest";
  private static final String LARGEST = "largest";
  private static final String EARLIEST = "earliest";
  /**
   * Heartbeat is a quarter of the session timeout, e.g. 10000 ms gives 2500 ms.
   */
  private static final double HEARTBEAT_FACTOR = 0.25;

  /**
   * Volatile so getHosts sees the latest value without taking the setter's lock.
   */
  private volatile boolean useSwitchUrl = false;

  public MQConsumerConfig(String topic) {
    super(topic);
  }

  /**
   * Kafka consumers have modified their code and added/modified their config a couple of times over
   * their release versions. To support the latest consumers, MQueue is made to support the latest
   * changes and also at the same time, support backward compatability is made.
   *
   * <p>Logic followed to ensure the above is to fill both the legacy config and the latest config if
   * exists. This way we make sure that the works with older version and user can use latest
   * property for the latest version.
   *
   * @return config loaded from property manager
   */
  Map<String, Object> getConfig() throws Exception {
    String consumerUrl = getUrl();
    final Map<String, Object> config = new HashMap<>();
    loadConfig(ConsumerKeys.values(), config);
    // SSL keys load only when client cert properties exist and the hosts are secure or secure
    // transition is enabled. Otherwise securityPreCheck runs against the hosts.
    if ((MQUrlManager.isSecure(getHosts())
        || Configurator.secureTransitionEnabled())
        && isClientCertPropsPresent()) {
      loadConfig(SSLKeys.values(), config);
    } else {
      MQueueUtil.securityPreCheck(getHosts());
    }
    // Put after loadConfig, so these override any configured values for the same keys.
    config.put("bootstrap.servers", consumerUrl);
    config.put("value.deserializer", ByteArrayDeserializer.class.getName());
    config.put("key.deserializer", ByteArrayDeserializer.class.getName());

    // The loaded value must be a numeric String. A non-numeric value makes parseInt throw out of
    // getConfig. A derived heartbeat replaces any configured heartbeat.interval.ms.
    String sessionTimeoutMs = (String) config.get("session.timeout.ms");
    if (sessionTimeoutMs != null) {
      final int sessionMs = Integer.parseInt(sessionTimeoutMs);
      final int heartBeatMs = (int) (sessionMs * HEARTBEAT_FACTOR);
      config.put("heartbeat.interval.ms", heartBeatMs);
    }

    // Must run after loadConfig, because it reads the loaded auto.offset.reset.
    fillLegacyConfig(config);

    LOGGER.log(Level.INFO, "Loaded Consumer properties for Topic: {0}, Properties: {1}",
        new Object[]{topic, new PrintableConfig(config).get()});

    return config;
  }

  public String getHosts() throws Exception {
    // The switch URL property is read only while useSwitchUrl is set. Later getUrl and getConfig
    // calls follow the flag.
    return getHosts(useSwitchUrl ? CONSUMER_SWITCH_URL_PROPERTY : MQUEUE_CONSUMER_URL);
  }

  public String getUrl() throws Exception {
    String hosts = getHosts();
    return getURL(hosts, MQueueUtil.getKafkaPort(hosts));
  }

  private void fillLegacyConfig(Map<String, Object> config) {
	// Offsets are reset to the earliest while the switch URL is in use.
	if (useSwitchUrl) {
	  config.put("auto.offset.reset", EARLIEST);						 
	} else {
	  config.put("auto.offset.reset", getAutoResetConfig(config));
	}
    String value = Configurator.getProperty(AUTO_COMMIT_CFG, topic);
    if (value != null) {
      config.put("enable.auto.commit", value);
    }
  }

  /**
   * Maps smallest to earliest and largest to latest, and passes other values through.
   * auto.offset.reset must be present, since switching on null throws NullPointerException.
   */
  private String getAutoResetConfig(Map<String, Object> config) {
    String resetVal = (String) config.get("auto.offset.reset");

    // map offset reset configs of older versions with that of newer version
    final String newVal;
    switch (resetVal) {
      case SMALLEST: {
        newVal = EARLIEST;
        break;
      }
      case LARGEST: {
        newVal = LATEST;
        break;
      }
      default: {
        newVal = resetVal;
      }
    }
	return newVal;
  }

  synchronized void setUseSwitchUrl(boolean useSwitchUrl) {
    this.useSwitchUrl = useSwitchUrl;
  }
}
