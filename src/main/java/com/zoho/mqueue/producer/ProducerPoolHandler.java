/*
 * Keeps one producer pool per broker URL, built lazily and shared by all topics whose config
 * resolves to that URL. getInstance first checks the map without locking, then repeats the check
 * under the lock so only one pool is created per URL. Before that pool is created, pools for the
 * same cluster under other URLs are told to release their idle producers.
 */
package com.zoho.mqueue.producer;

import com.zoho.mqueue.MQueueUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.kafka.clients.producer.KafkaProducer;

class ProducerPoolHandler {

    static Map<String, ProducerPool> producerPoolMap = new ConcurrentHashMap<>();

    private static final Logger LOGGER = Logger.getLogger(ProducerPoolHandler.class.getName());

    static Object lock = new Object();

    static ProducerPool getInstance(String topic) throws Exception {
        MQProducerConfig mqProducerConfig = new MQProducerConfig(topic);
        String poolName = mqProducerConfig.getUrl();
        LOGGER.log(Level.INFO, String.format("Topic :: %s, Pool Name :: %s", topic, poolName));
        ProducerPool poolObj = producerPoolMap.get(poolName);
        if(poolObj != null) {
            return poolObj; // can be shared by two topic
        }
        synchronized (lock) {
            poolObj = producerPoolMap.get(poolName); // can be shared by two topic
            if(poolObj != null) {
                return poolObj;
            }
            // Runs before the new pool is stored, so the loop never touches it; the older pools
            // stay in the map and still serve their own URL.
            releaseIdleConnectionsFromOutdatedPool(poolName);
            poolObj = createProducerPool(mqProducerConfig.getConfig());
            producerPoolMap.put(poolName, poolObj);
        }
        LOGGER.log(Level.INFO, String.format("Producer pool count:: %s", producerPoolMap.size()));
        return poolObj;
    }


    private static ProducerPool createProducerPool(Map<String , Object> config) throws Exception {
        PooledObjectFactory<KafkaProducer<byte[], byte[]>> factory = new ProducerPoolFactory(config);
        ProducerPoolConfig poolConfig = new ProducerPoolConfig();
        return new ProducerPool(factory, poolConfig);
    }

    private static void releaseIdleConnectionsFromOutdatedPool(String newPoolUrl) {

        for (Map.Entry<String, ProducerPool> entry : producerPoolMap.entrySet()) {

            String url = entry.getKey();
            ProducerPool pool = entry.getValue();

            // Dropping min idle to 0 lets the evictor close that pool's idle producers instead of
            // keeping a floor. Pools already at 0 are skipped, so each one logs this message only
            // once.
            if (MQueueUtil.isSameCluster(url, newPoolUrl) && pool.getMinIdle() > 0) {
                pool.setMinIdle(0);
                LOGGER.log(Level.INFO, String.format("Setting min idle count as \"0\" for the outdated producer pool :: %s to release its idle connections.", url));
            }
        }
    }

}
