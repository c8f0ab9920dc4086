/*
 * Builds the Kafka producer client settings for one topic from the inherited configuration
 * helpers. getConfig first loads the values named by ProducerKeys, then either loads client
 * security settings or runs a security pre-check, and last sets the bootstrap address and
 * serializers. getUrl joins the hosts read from the producer URL property with the Kafka port
 * derived from them.
 */
package com.zoho.mqueue.producer;

import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQUrlManager;
import com.zoho.mqueue.MQueueConfig;
import com.zoho.mqueue.MQueueUtil;
import com.zoho.mqueue.PrintableConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

final class MQProducerConfig extends MQueueConfig {
    private static final Logger LOGGER = Logger.getLogger(MQProducerConfig.class.getName());

    private static final String SERIALIZER_CLASS = "org.apache.kafka.common.serialization.ByteArraySerializer";
    private static final String MQUEUE_PRODUCER_URL = "mqueue.producer.url";

    public MQProducerConfig(String topic) {
        super(topic);
    }

    Map<String, Object> getConfig() throws Exception {
        String producerUrl = this.getUrl();
        Map<String, Object> config = new HashMap<>();
        loadConfig(ProducerKeys.values(), config);
        // Security settings load only when client certificate properties exist and either the
        // hosts are secure or secure transition is on; every other case goes to the pre-check.
        if ((MQUrlManager.isSecure(this.getHosts()) ||
                Configurator.secureTransitionEnabled()) && isClientCertPropsPresent()) {
            loadSecurityConfig(config);
        } else {
            MQueueUtil.securityPreCheck(this.getHosts());
        }
        // These puts run after loadConfig, so they override any same-named entries it loaded.
        config.put("bootstrap.servers", producerUrl);
        config.put("key.serializer", SERIALIZER_CLASS);
        config.put("value.serializer", SERIALIZER_CLASS);
        LOGGER.log(Level.INFO, "Loading Producer properties : {0}", new Object[]
                {new PrintableConfig(config).get()});
        return config;
    }

    public String getHosts() throws Exception {
        return this.getHosts(MQUEUE_PRODUCER_URL);
    }

    public String getUrl() throws Exception {
        String hosts = this.getHosts();
        return this.getURL(hosts, MQueueUtil.getKafkaPort(hosts));
    }
}
