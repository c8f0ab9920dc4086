/*
 * Builds the commons-pool2 settings for the producer pool from Configurator keys, each with a
 * fallback default. The constructor sets the total size first, then the idle limits, validation,
 * waiting and eviction. getMaxIdleProducerObjectCount may read the max total, so that value must
 * already be set when the idle limit is computed.
 */
package com.zoho.mqueue.producer;

import com.zoho.mqueue.Configurator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

class ProducerPoolConfig extends GenericObjectPoolConfig {

    private static final Logger LOGGER = Logger.getLogger(ProducerPoolConfig.class.getName());

    private static final String MAX_ALLOWED_PRODUCER_OBJECTS_KEY = "mqueue.producer.pool.object.allowed.max";
    private static final int DEFAULT_MAX_ALLOWED_PRODUCER_OBJECTS = 50;

    private static final String PRODUCER_OBJECTS_COUNT_KEY = "mqueue.producer.pool.count";
    private static final int DEFAULT_PRODUCER_OBJECTS_COUNT = 30;

    private static final String USE_PRODUCER_COUNT_AS_MAX_IDLE_KEY = "mqueue.producer.pool.use.object.count.as.max.idle";
    private static final boolean USE_PRODUCER_COUNT_AS_MAX_IDLE_DEFAULT = true;

    private static final String MAX_IDLE_COUNT_KEY = "mqueue.producer.pool.idle.max";
    private static final int DEFAULT_MAX_IDLE_COUNT = 20;

    ProducerPoolConfig() {

        // max. active connection
        this.setMaxTotal(getProducerObjectCount());
        LOGGER.log(Level.INFO, String.format("Producer pool size:: %s", this.getMaxTotal()));

        // Must run after setMaxTotal: with the flag on, the max idle copies getMaxTotal, and
        // calling it earlier would copy the library's default total instead.
        this.setMaxIdle(getMaxIdleProducerObjectCount());
        this.setMinIdle(Configurator.getInteger("mqueue.producer.pool.idle.min", 3)); // min idle conn.

        this.setTestOnBorrow(true);
        this.setTestOnReturn(true);
        // A negative value makes each eviction run test every idle producer rather than a fixed
        // number of them.
        this.setNumTestsPerEvictionRun(-1);

        this.setMaxWaitMillis(Configurator.getInteger("mqueue.producer.pool.wait.ms", 5000));

        // Soft eviction drops a producer that has been idle this long only while more than the min
        // idle count stay idle.
        this.setSoftMinEvictableIdleTimeMillis(Configurator.getInteger("mqueue.producer.pool.evictable.ms", 300000));
        this.setTimeBetweenEvictionRunsMillis(Configurator.getInteger("mqueue.producer.pool.evictable.schedule.ms", 30000));
    }

    /**
     * Caps the configured count at the allowed maximum. With neither key set this gives 30; a
     * count of 60 against a maximum of 50 logs a warning and yields 50.
     */
    int getProducerObjectCount() {

        int maxAllowed = Configurator.getInteger(MAX_ALLOWED_PRODUCER_OBJECTS_KEY, DEFAULT_MAX_ALLOWED_PRODUCER_OBJECTS);
        int configured = Configurator.getInteger(PRODUCER_OBJECTS_COUNT_KEY, DEFAULT_PRODUCER_OBJECTS_COUNT);

        if (configured > maxAllowed) {
            LOGGER.log(Level.WARNING, String.format("Configured producer pool size: %d exceeds the allowed maximum: %d. Falling back to max allowed.", configured, maxAllowed));
            return maxAllowed;
        }

        return configured;
    }

    int getMaxIdleProducerObjectCount() {

        boolean useMaxTotalAsIdle = Configurator.getBoolean(USE_PRODUCER_COUNT_AS_MAX_IDLE_KEY, Boolean.toString(USE_PRODUCER_COUNT_AS_MAX_IDLE_DEFAULT));
        // With the flag on, max idle equals max total, so returning a producer never destroys it
        // for exceeding the idle limit and only eviction shrinks the pool.
        if (useMaxTotalAsIdle) {
            return getMaxTotal();
        }

        int maxIdleCount = Configurator.getInteger(MAX_IDLE_COUNT_KEY, DEFAULT_MAX_IDLE_COUNT);
        LOGGER.log(Level.INFO, String.format("Using configured value for producer max idle count: %d.", maxIdleCount));

        return maxIdleCount;
    }
}
