package com.zoho.mqueue.consumer;

/**
 * Represents a listener interface for consuming messages from Kafka topics.<br><br>
 * This interface is used in conjunction with an instance of the
 * {@link MessageConsumer} class to receive messages from Kafka topics.
 * Implementations of this interface define the logic for processing individual messages.
 **/

public interface MessageListener<K, V> {

    /**
     * Handles the processing of a single record.
     *
     * @param record The consumer record to be processed.
     * @throws Exception If an error occurs during the processing of the record.
     */
    void processMessage(ConsumerRecord<K, V> record) throws Exception;

    /**
     * @deprecated This method does nothing by default.
     * Please remove this method from your consumer.
     */
    @Deprecated
    default void processCachedMsgs(Consumer consumer) {

    }
}
