package com.zoho.mqueue.producer;

/**
 * Chooses the partition of a keyed message. An implementation named by
 * mqueue.producer.partitioner.class must declare this method itself and have a no-argument
 * constructor. A null result leaves the choice to Kafka.
 */
public interface Partitioner
{
    Integer partition(Object key, int partitionCount);
}
