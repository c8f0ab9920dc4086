/*
 * Immutable result of a send, holding where the broker stored the message; the id is not exposed
 * by any getter and shows only in toString.
 */
package com.zoho.mqueue.producer;

/**
 * Where the broker stored a sent message: its topic, partition and offset.
 */
public class ProducerRecord
{
    private final int id;
    private final int partition;
    private final long offset;
    private final String topic;

    /**
     * Package-private, so only code in the producer package builds these records.
     */
    ProducerRecord(int id, int partition, long offset, String topic)
    {
        this.id = id;
        this.partition = partition;
        this.offset = offset;
        this.topic = topic;
    }

    public int getPartition()
    {
        return partition;
    }

    public long getOffset()
    {
        return offset;
    }

    public String getTopic()
    {
        return topic;
    }

    @Override
    public String toString()
    {
        return "ProducerRecord[id=" + id + ", topic=" + topic + ", partition=" + partition + ", offset=" + offset + "]";
    }
}
