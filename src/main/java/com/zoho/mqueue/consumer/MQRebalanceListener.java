package com.zoho.mqueue.consumer;

import com.zoho.mqueue.TopicPartition;

import java.util.Set;

/**
 * Told which partitions a consumer loses and gets when its group rebalances.
 */
public interface MQRebalanceListener {

	void onPartitionsRevoked(Set<TopicPartition> partitions);

	void onPartitionsAssigned(Set<TopicPartition> partitions);
}
