/*
 * Keeps one shared ProducerPool per producer URL, built on first request from that topic's
 * producer config. Later lookups for any topic that resolves to the same URL get the cached pool.
 */
package com.zoho.mqueue.producer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.kafka.clients.producer.KafkaProducer;

class ProducerPoolHandler
{
    static Map<String, ProducerPool> producerPoolMap = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(ProducerPoolHandler.class.getName());
    static Object lock = new Object();

    static ProducerPool getInstance(String topic) throws Exception
    {
        MQProducerConfig mqProducerConfig = new MQProducerConfig(topic);
        // The URL, not the topic, is the map key, so two topics on the same cluster URL share one
        // pool and its 50-producer limit.
        String poolName = mqProducerConfig.getUrl();

        LOGGER.log(Level.INFO, String.format("Topic :: %s, Pool Name :: %s", topic, poolName));
        ProducerPool poolObj = producerPoolMap.get(poolName);

        if (poolObj != null)
        {
            return poolObj;
        }

        // Double-checked creation: the lock-free read above serves the common case, and the second
        // read under the lock stops two racing threads from each building a pool for the same URL.
        synchronized (lock)
        {
            poolObj = producerPoolMap.get(poolName);
            if (poolObj != null)
            {
                return poolObj;
            }

            poolObj = createProducerPool(mqProducerConfig.getConfig());
            producerPoolMap.put(poolName, poolObj);
        }

        LOGGER.log(Level.INFO, String.format("Producer pool count:: %s", producerPoolMap.size()));

        return poolObj;

    }

    private static ProducerPool createProducerPool(Map<String, Object> config) throws Exception
    {
        PooledObjectFactory<KafkaProducer<byte[], byte[]>> factory = new ProducerPoolFactory(config);
        ProducerPoolConfig poolConfig = new ProducerPoolConfig();
        return (new ProducerPool(factory, poolConfig));

    }

}
