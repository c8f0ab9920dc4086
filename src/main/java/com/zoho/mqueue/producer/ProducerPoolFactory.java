/*
 * Commons-pool factory that builds, wraps, validates and closes raw byte-array KafkaProducer
 * instances from one shared config map. ProducerPoolHandler passes that map in when it creates a
 * pool for a URL.
 */
package com.zoho.mqueue.producer;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.KafkaException;

class ProducerPoolFactory extends BasePooledObjectFactory<KafkaProducer<byte[], byte[]>>
{

    Map<String, Object> producerConfig = null;
    private static final Logger LOGGER = Logger.getLogger(ProducerPoolFactory.class.getName());

    ProducerPoolFactory(Map<String, Object> producerProperties) throws Exception
    {
        try
        {
            this.producerConfig = producerProperties;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Excecption occurred while loading producer properties ");
            throw e;
        }
    }

    @Override
    public KafkaProducer<byte[], byte[]> create() throws Exception
    {
        // The map is handed to every new KafkaProducer as is, so a null config fails here with a
        // Kafka exception rather than inside the producer constructor.
        if (producerConfig == null)
        {
            throw new KafkaException("Producer properties are not initialized");
        }
        KafkaProducer<byte[], byte[]> producerObj = new KafkaProducer<>(producerConfig);
        LOGGER.log(Level.FINE, "Creating new Producer Object");
        return producerObj;
    }

    @Override
    public PooledObject<KafkaProducer<byte[], byte[]>> wrap(KafkaProducer<byte[], byte[]> producer)
    {
        return new DefaultPooledObject<KafkaProducer<byte[], byte[]>>(producer);
    }

    /**
     * Method to destroy producer object.
     */
    @Override
    public void destroyObject(PooledObject<KafkaProducer<byte[], byte[]>> producer) throws Exception
    {
        // Closing the producer first flushes and releases its network resources before the pool
        // drops the wrapper.
        producer.getObject().close();
        super.destroyObject(producer);
        LOGGER.fine("Destroying object");
    }

    /**
     * Method to passivate producer object.
     */
    @Override
    public void passivateObject(PooledObject<KafkaProducer<byte[], byte[]>> producer) throws Exception
    {
    }

    @Override
    public boolean validateObject(PooledObject<KafkaProducer<byte[], byte[]>> producer)
    {
        // Returns true for any non-null wrapper, so the test-on-borrow and test-on-return checks
        // set in ProducerPoolConfig do not inspect the producer's connection.
        return producer != null;
    }
}
