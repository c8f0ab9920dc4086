/*
 * Wraps one topic name with the topic operations of the admin client for a cluster URL, and
 * answers metadata questions about that topic. Descriptions come from describeTopic in one of two
 * ways: a short retry loop that retries only timeouts, or a single call bounded by a configured
 * timeout. Partition counts are the size of the described partition list, and log size is the
 * latest offset of one partition.
 */
package com.zoho.mqueue;

import com.zoho.mq.admin.TopicOps;

import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TimeoutException;

public class Topic {

	private final String topic;

	private final TopicOps topicOps;

	private static final int METADATA_FETCH_RETRIES = 3;

	private static final long METADATA_FETCH_RETRY_BACKOFF_MS = 1000;

	private static final String ADMIN_METADATA_FETCH_TIMEOUT_MS = "mqueue.producer.admin.metadata.fetch.timeout.ms";

	private static final int ADMIN_METADATA_FETCH_TIMEOUT_DEFAULT_MS = 3000;

	public Topic(String topic, String clusterUrl) {
		this.topic = topic;
		this.topicOps = MQueueUtil.getAdminClient(clusterUrl).getTopicOps();
	}

	public TopicDescription fetchMetadata() throws Exception {
		TopicDescription result = null;
		// Only an ExecutionException whose cause is a TimeoutException is retried, after a 1000 ms
		// sleep; any other cause is rethrown at once, so three timeouts cost about 3 s before the
		// null check below throws.
		for (int i = 0; i < METADATA_FETCH_RETRIES; i++) {
			try {
				result = topicOps.describeTopic(this.topic);
				break;
			} catch (ExecutionException e) {
				if (e.getCause() instanceof TimeoutException) {
					MQueueUtil.sleep(METADATA_FETCH_RETRY_BACKOFF_MS);
				} else {
					throw e;
				}
			}
		}
		if (result == null) {
			throw new Exception("Failed to fetch partition count of " + this.topic + " after "
					+ METADATA_FETCH_RETRIES + " retries");
		}
		return result;
	}

	public TopicDescription fetchMetadataWithoutRetry() throws Exception {
		// A single attempt, bounded by the mqueue.producer.admin.metadata.fetch.timeout.ms
		// setting, with 3000 ms passed as the fallback.
		return topicOps.describeTopic(this.topic, getMetadataFetchTimeoutInMs());
	}

	public int getPartitionCount() throws Exception {
		return fetchMetadata().partitions().size();
	}

	public int getPartitionCountWithoutRetry() throws Exception {
		return fetchMetadataWithoutRetry().partitions().size();
	}

	public long fetchLogSize(int partition) throws Exception {
		return topicOps.getLatestOffset(new TopicPartition(this.topic, partition));
	}

	private int getMetadataFetchTimeoutInMs() {
		return Configurator.getInteger(ADMIN_METADATA_FETCH_TIMEOUT_MS, ADMIN_METADATA_FETCH_TIMEOUT_DEFAULT_MS);
	}
}
