/*
 * Runs topic metadata and offset lookups over the Admin that AdminClient shares with it, blocking
 * on each future. The topic-name offset methods first describe the topic to build its partition
 * list. They then send one listOffsets request with the earliest or latest spec for every
 * partition and reduce each result to its plain offset.
 */
package com.zoho.mq.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.DescribeTopicsOptions;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListOffsetsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicPartition;

public class TopicOps {
	private final Admin adminClient;

	TopicOps(Admin adminClient) {
		this.adminClient = adminClient;
	}
	
	/**
	 * Kafka's default list options leave out internal topics.
	 */
	public Set<String> listTopics() throws InterruptedException, ExecutionException {
		ListTopicsResult result = adminClient.listTopics();
		return result.names().get();
	}
	
	/**
	 * Takes one describe round trip. An unknown topic makes the future fail, so this throws
	 * ExecutionException.
	 */
	public int getPartitionCount(String topic) throws InterruptedException, ExecutionException {
		return describeTopic(topic).partitions().size();
	}
	
	/**
	 * Kafka numbers partitions from 0 upward, so a count of 3 gives topic-0, topic-1 and topic-2.
	 */
	public List<TopicPartition> listPartitions(String topic) throws InterruptedException, ExecutionException {
		int partitionCount = getPartitionCount(topic);
		List<TopicPartition> topicPartitions = new ArrayList<>();
		for(int i=0; i<partitionCount; i++) {
			topicPartitions.add(new TopicPartition(topic,i));
		}
		
		return topicPartitions;
	}
	
	public TopicDescription describeTopic(String topicName) throws InterruptedException, ExecutionException { 
		// Sends a one-name request and picks that name out of the result map.
		Map<String, TopicDescription> result = describeTopics(Arrays.asList(topicName));
		return result.get(topicName);
	}
	
	public TopicDescription describeTopic(String topicName, Integer timeoutMs) throws InterruptedException, ExecutionException { 
		// The timeout applies to this call only, in place of the default API timeout.
		DescribeTopicsOptions options = new DescribeTopicsOptions().timeoutMs(timeoutMs);
		Map<String, TopicDescription> result = describeTopics(Arrays.asList(topicName), options);
		return result.get(topicName);
	}
	
	public Map<String, TopicDescription> describeTopics(Collection<String> topicNames) throws InterruptedException, ExecutionException { 
		DescribeTopicsResult result = adminClient.describeTopics(topicNames);
		return result.allTopicNames().get();
	}
	
	public Map<String, TopicDescription> describeTopics(Collection<String> topicNames, DescribeTopicsOptions options) throws InterruptedException, ExecutionException { 
		DescribeTopicsResult result = adminClient.describeTopics(topicNames, options);
		return result.allTopicNames().get();
	}
	
	/**
	 * Unboxes the offset to long. The entry is present whenever listOffsets succeeds, since the
	 * partition was requested.
	 */
	public long getEarliestOffset(TopicPartition topicPartition) throws InterruptedException, ExecutionException {
		Map<TopicPartition, Long> offsetDetails = getTopicPartitionOffset(Arrays.asList(topicPartition), OffsetSpec.earliest());
		return offsetDetails.get(topicPartition);
	}
	
	public Map<TopicPartition, Long> getEarliestOffset(Collection<TopicPartition> topicPartitions) throws InterruptedException, ExecutionException {
		return getTopicPartitionOffset(topicPartitions, OffsetSpec.earliest());
	}
	
	public Map<TopicPartition, Long> getEarliestOffset(String topic) throws InterruptedException, ExecutionException {
		return getEarliestOffset(listPartitions(topic));
	}
	
	/**
	 * Latest is the offset the next record will get. A partition holding offsets 0 to 9 returns
	 * 10.
	 */
	public long getLatestOffset(TopicPartition topicPartition) throws InterruptedException, ExecutionException {
		Map<TopicPartition, Long> offsetDetails = getTopicPartitionOffset(Arrays.asList(topicPartition), OffsetSpec.latest());
		return offsetDetails.get(topicPartition);
	}
	
	public Map<TopicPartition, Long> getLatestOffset(Collection<TopicPartition> topicPartitions) throws InterruptedException, ExecutionException {
		return getTopicPartitionOffset(topicPartitions, OffsetSpec.latest());
	}
	
	/**
	 * Two round trips: a describe to count partitions, then one listOffsets for all of them.
	 */
	public Map<TopicPartition, Long> getLatestOffset(String topic) throws InterruptedException, ExecutionException {
		return getLatestOffset(listPartitions(topic));
	}
	
	/**
	 * Every partition gets the same spec, and the HashMap drops duplicate partitions. all() fails
	 * the whole lookup if any partition fails.
	 */
	private Map<TopicPartition, Long> getTopicPartitionOffset(Collection<TopicPartition> topicPartitions, OffsetSpec offsetSpec) throws InterruptedException, ExecutionException {
		Map<TopicPartition, OffsetSpec> requestDetailsMap = new HashMap<>();
		topicPartitions.forEach(topicPartition -> requestDetailsMap.put(topicPartition, offsetSpec));
		ListOffsetsResult result = adminClient.listOffsets(requestDetailsMap);
		return extractOffsetInfo(result.all().get());
	}
	
	/**
	 * Keeps only the offset from each ListOffsetsResultInfo and drops its timestamp.
	 */
	private Map<TopicPartition, Long> extractOffsetInfo(Map<TopicPartition, ListOffsetsResult.ListOffsetsResultInfo> offsetMap) {
		Map<TopicPartition, Long> result = new HashMap<>();
		offsetMap.forEach((topicPartition, offsetInfo) -> result.put(topicPartition, offsetInfo.offset()));
		return result;
	}
}
