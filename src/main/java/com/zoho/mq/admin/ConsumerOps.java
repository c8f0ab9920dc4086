/*
 * Runs consumer-group queries and offset commits over the Admin that AdminClient shares with it.
 * Each query sends one Admin request and blocks on its future, so a failure reaches the caller as
 * ExecutionException. commitOffset instead reports failures partition by partition in its return
 * value.
 */
package com.zoho.mq.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AlterConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.DescribeConsumerGroupsResult;
import org.apache.kafka.clients.admin.GroupListing;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsResult;
import org.apache.kafka.clients.admin.ListConsumerGroupOffsetsSpec;
import org.apache.kafka.clients.admin.ListGroupsOptions;
import org.apache.kafka.clients.admin.ListGroupsResult;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class ConsumerOps {
	private final Admin adminClient;

	ConsumerOps(Admin adminClient) {
		this.adminClient = adminClient;
	}
	
	/**
	 * forConsumerGroups limits the listing to consumer groups. The result is copied into a new
	 * ArrayList the caller may change.
	 */
	public List<GroupListing> listAllConsumerGroups() throws InterruptedException, ExecutionException {
		ListGroupsOptions options = ListGroupsOptions.forConsumerGroups();
		ListGroupsResult result = adminClient.listGroups(options);
		Collection<GroupListing> consumerGroups = result.all().get();
		return new ArrayList<>(consumerGroups);
	}

	/**
	 * all() fails with ExecutionException if any named group cannot be described. The map is keyed
	 * by group id.
	 */
	public Map<String, ConsumerGroupDescription> describeConsumerGroups(Collection<String> consumerGroups) throws InterruptedException, ExecutionException {
		DescribeConsumerGroupsResult result = adminClient.describeConsumerGroups(consumerGroups);
		return result.all().get();
	}
	
	/**
	 * Returns the committed offset of every partition this group has committed.
	 */
	public Map<TopicPartition, OffsetAndMetadata> getCommitOffsets(String consumerGroup) throws InterruptedException, ExecutionException {
		ListConsumerGroupOffsetsResult result = adminClient.listConsumerGroupOffsets(consumerGroup);
		return result.partitionsToOffsetAndMetadata().get();
	}
	
	/**
	 * Sent as a one-entry map from the group to its spec, so only the listed partitions are
	 * fetched.
	 */
	public Map<TopicPartition, OffsetAndMetadata> getCommitOffsets(String consumerGroup, List<TopicPartition> topicPartitions) throws InterruptedException, ExecutionException {
		ListConsumerGroupOffsetsSpec options = new ListConsumerGroupOffsetsSpec();
		options.topicPartitions(topicPartitions);
		ListConsumerGroupOffsetsResult result = adminClient.listConsumerGroupOffsets(Collections.singletonMap(consumerGroup, options));
		return result.partitionsToOffsetAndMetadata().get();
	}
	
	
	/**
	 * Sends every offset in one alter request, then waits on each partition's own future. Any
	 * exception marks that partition failed instead of being thrown. For offsets on p0 and p1
	 * where only p1 is rejected, the result is [p1]; an empty list means all succeeded.
	 */
	public List<TopicPartition> commitOffset(String consumerGroup, Map<TopicPartition, OffsetAndMetadata> offsetMetadata) {
		List<TopicPartition> failedTopicPartitions = new ArrayList<>();
		AlterConsumerGroupOffsetsResult result = adminClient.alterConsumerGroupOffsets(consumerGroup, offsetMetadata);
		for(Map.Entry<TopicPartition, OffsetAndMetadata> entry: offsetMetadata.entrySet()) {
			try {
				result.partitionResult(entry.getKey()).get();
			} catch(Exception e) {
				failedTopicPartitions.add(entry.getKey());
			}
		}
		
		return failedTopicPartitions;
	}
}
