/*
 * Pool settings for the Kafka producer pools: each limit is read from configuration through
 * Configurator, with the second argument as the default when the key is unset.
 */
package com.zoho.mqueue.producer;

import com.zoho.mqueue.Configurator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

class ProducerPoolConfig extends GenericObjectPoolConfig
{

    private static final Logger LOGGER = Logger.getLogger(ProducerPoolConfig.class.getName());
    ProducerPoolConfig()
    {
        setMaxTotal(Configurator.getInteger("mqueue.producer.pool.count", 50));

        LOGGER.log(Level.INFO, String.format("Producer pool size:: %s", getMaxTotal()));

        setMaxIdle(Configurator.getInteger("mqueue.producer.pool.idle.max", 20));
        setMinIdle(Configurator.getInteger("mqueue.producer.pool.idle.min", 10));

        setTestOnBorrow(true);
        setTestOnReturn(true);

        // A negative count makes each eviction run examine every idle producer (ceil of idle count
        // divided by 1) instead of a fixed number.
        setNumTestsPerEvictionRun(-1);

        setMaxWaitMillis(Configurator.getInteger("mqueue.producer.pool.wait.ms", 2000));


        // The soft variant removes a producer idle for 60000 ms only while more than the minimum
        // idle count (default 10) would remain.
        setSoftMinEvictableIdleTimeMillis(Configurator.getInteger("mqueue.producer.pool.evictable.ms", 60000));

        setTimeBetweenEvictionRunsMillis(Configurator.getInteger("mqueue.producer.pool.evictable.schedule.ms", 30000));

    }
}
