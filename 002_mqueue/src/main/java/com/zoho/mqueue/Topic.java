/*
 * Gives admin access to one named topic on the cluster passed in at construction. fetchMetadata
 * describes the topic and retries only on timeouts; getPartitionCount builds on it, and
 * fetchLogSize asks for the latest offset of one partition.
 */
package com.zoho.mqueue;

import com.zoho.mq.admin.TopicOps;

import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.errors.TimeoutException;

public class Topic {
	
	private final String topic;
	
	private final TopicOps topicOps;
	
	private static final int METADATA_FETCH_RETRIES = 3;
	private static final long METADATA_FETCH_RETRY_BACKOFF_MS = 1000;
	
	public Topic(String topic, String clusterUrl) {
		this.topic = topic;
		this.topicOps = MQueueUtil.getAdminClient(clusterUrl).getTopicOps();
	}
	
	/**
	 * Makes at most METADATA_FETCH_RETRIES attempts. Only an ExecutionException caused by a Kafka
	 * TimeoutException is retried, after a one second sleep; any other cause is rethrown at once.
	 * If all three attempts time out, result stays null and the generic Exception is thrown.
	 */
	public TopicDescription fetchMetadata() throws Exception {
		TopicDescription result = null;
		for(int i=0; i<METADATA_FETCH_RETRIES; i++) {
			try {
				result = topicOps.describeTopic(topic);
				break;
			} catch(ExecutionException ee) {
				if(ee.getCause() instanceof TimeoutException) {
					MQueueUtil.sleep(METADATA_FETCH_RETRY_BACKOFF_MS);
				}else {
					throw ee;
				}
			}
		}
		if(result == null) {
			throw new Exception("Failed to fetch partition count of " + topic + " after " + METADATA_FETCH_RETRIES + " retries");
		}
		return result;
	}
	
	public int getPartitionCount() throws Exception {
		return fetchMetadata().partitions().size();
	}
	
	public long fetchLogSize(int partition) throws Exception {
		return topicOps.getLatestOffset(new org.apache.kafka.common.TopicPartition(topic, partition));
	}
}
