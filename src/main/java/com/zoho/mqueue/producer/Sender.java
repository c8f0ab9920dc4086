/*
 * Six send forms for one topic: the synchronous ones return a ProducerRecord, and the asynchronous
 * ones report through a Callback instead.
 */
package com.zoho.mqueue.producer;

/**
 * Sends messages of one topic, synchronously or with a callback.
 */
public interface Sender<K, V>
{
    ProducerRecord send(V message) throws Exception;

    ProducerRecord send(K key, V message) throws Exception;

    ProducerRecord send(K key, V message, Integer partition) throws Exception;

    void sendAsync(V message, Callback callback) throws Exception;

    void sendAsync(K key, V message, Callback callback) throws Exception;

    void sendAsync(K key, V message, Integer partition, Callback callback) throws Exception;
}
