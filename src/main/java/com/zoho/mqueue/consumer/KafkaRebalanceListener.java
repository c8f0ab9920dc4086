/*
 * Bridges Kafka's rebalance callbacks to the record fetcher and to an optional client
 * MQRebalanceListener. Each callback first converts Kafka TopicPartitions into the mqueue
 * TopicPartition type for logging and for the client. On revoke it marks a rebalance in progress,
 * drops the fetcher's record processors, then calls the client. On assign or loss it clears that
 * mark and hands control to the fetcher, and only assign also reaches the client. Exceptions from
 * the fetcher or the client listener are logged rather than rethrown.
 */
package com.zoho.mqueue.consumer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.common.TopicPartition;

class KafkaRebalanceListener implements ConsumerRebalanceListener {

    private MQRebalanceListener listener;
	private String consumerGroupName;
	private RecordFetcher recordFetcher;
	/**
	 * Starts true, so isRebalanceInProgress reports a rebalance until the first
	 * onPartitionsAssigned or onPartitionsLost arrives.
	 */
	private AtomicBoolean isRebalancing = new AtomicBoolean(true);

	private static final Logger LOGGER = Logger.getLogger(KafkaRebalanceListener.class.getName());

	KafkaRebalanceListener(String consumerGroupName,RecordFetcher recordFetcher, MQRebalanceListener listener) {
		this.consumerGroupName = consumerGroupName;
		this.recordFetcher = recordFetcher;
		this.listener = listener;
	}

	public void onPartitionsRevoked(Collection<TopicPartition> kafkaTopicPartition) {
		isRebalancing.getAndSet(true);
		Set<com.zoho.mqueue.TopicPartition> topicPartition = convertMQTopicPartition(kafkaTopicPartition);
		LOGGER.log(Level.INFO, String.format(
				"Consumer rebalance has been triggered for the consumer group : %s, Revoked topic partitions details are : %s ",
				consumerGroupName, topicPartition));
		try {
			//Removing the record processors before invoking the client's partition revoked listener
			recordFetcher.removeRecordProcessors();
            // With no client listener, the fetcher cleanup above still runs and only the client
            // callback is skipped.
            if(listener == null){
				return;
			}
			LOGGER.log(Level.INFO, "Invoking client listener...");
            listener.onPartitionsRevoked(topicPartition);
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, String.format(
					"Exception occured while processing reblance trigger event in client listener for the consumer group : %s ",
					consumerGroupName), exception);
		}
	}

	public void onPartitionsAssigned(Collection<TopicPartition> kafkaTopicPartition) {
		// Cleared before the fetcher is called, so the flag reads false even if
		// processPartitionAssignment throws.
		isRebalancing.getAndSet(false);
		Set<com.zoho.mqueue.TopicPartition> topicPartition = convertMQTopicPartition(kafkaTopicPartition);
		LOGGER.log(Level.INFO, String.format(
				"Consumer rebalance has been completed for the consumer group : %s, Assigned topic partitions details are : %s ",
				consumerGroupName, topicPartition));
		try {
			recordFetcher.processPartitionAssignment();
			if(listener == null){
				return;
			}
			LOGGER.log(Level.INFO, "Invoking client listener...");
            listener.onPartitionsAssigned(topicPartition);
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, String.format(
					"Exception occured while processing reblance complete event in client listener for the consumer group : %s ",
					consumerGroupName), exception);
		}
	}

    // called when re-balance failed and partition(s) assigned to a different consumer thread
	public void onPartitionsLost(Collection<TopicPartition> kafkaTopicPartition) {
        // Unlike the other two callbacks, a loss is handled by the fetcher only and never reaches
        // the client listener.
        isRebalancing.getAndSet(false);
		Set<com.zoho.mqueue.TopicPartition> topicPartitions = convertMQTopicPartition(kafkaTopicPartition);
		LOGGER.log(Level.WARNING,
            "Failed to take part in the rebalance of {0} in consumer group : {1}. Hence the partitions are assigned to a different consumer thread.",
            new Object[]{ topicPartitions, consumerGroupName });
		try {
            recordFetcher.processPartitionLost();
		} catch (Exception e) {
			String message = "Exception occured while processing partition lost event for the consumer group : "+consumerGroupName;
			LOGGER.log(Level.WARNING, message, e);
		}
	}
	
	private Set<com.zoho.mqueue.TopicPartition> convertMQTopicPartition(
			Collection<TopicPartition> kafkaTopicPartition) {
		
		// Returned empty if the stream conversion below throws, so callers and the client listener
		// get an empty set instead of an exception.
		Set<com.zoho.mqueue.TopicPartition> topicPartitionSet = new HashSet<>(kafkaTopicPartition.size(),1f);
		try{
			topicPartitionSet = kafkaTopicPartition.stream()
					.map(t -> new com.zoho.mqueue.TopicPartition(t.topic(), t.partition()))
					.collect(Collectors.toSet());
		}catch (Exception exception) {
			LOGGER.log(Level.INFO, String.format(
					"Exception occured while processing kafkaTopicPartition for the consumer group : %s ",
					consumerGroupName), exception);
		}
		return topicPartitionSet;
	}

	/**
	 * Reflects the last callback seen: true after a revoke, false after an assignment or a loss.
	 */
	boolean isRebalanceInProgress() {
		return isRebalancing.get();
	}
}
