package com.zoho.mqueue.producer;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.kafka.clients.producer.KafkaProducer;

/**
 * A pool of Kafka producers for one producer URL.
 */
class ProducerPool extends GenericObjectPool<KafkaProducer<byte[], byte[]>>
{
    ProducerPool(PooledObjectFactory<KafkaProducer<byte[], byte[]>> factory, ProducerPoolConfig config)
    {
        super(factory, config);
    }
}
