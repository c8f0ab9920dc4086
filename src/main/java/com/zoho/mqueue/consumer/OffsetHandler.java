/*
 * Reads and writes one consumer group's committed offset for a single topic partition through an
 * AdminClient built from the topic's mqueue.consumer.url property, without a running consumer.
 * commitOffset reports its outcome as a status code, while getConsumedOffset lets any exception
 * reach the caller.
 */
package com.zoho.mqueue.consumer;

import com.zoho.mq.admin.AdminClient;
import com.zoho.mqueue.Configurator;
import com.zoho.mqueue.MQueueUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;

public class OffsetHandler {
	
	private static final Logger LOGGER = Logger.getLogger(OffsetHandler.class.getName());
	
	/**
	 * The commit offset is committed over consumer's admin channel
	 * 
	 * @return 0 on success, -1 on failure
	 */
	@Deprecated
	public static short commitOffset(String topic, String group, int partition, long offset) throws Exception {
	  try {
	    LOGGER.log(Level.WARNING, "Manual offset commit is attempted for group {0} TopicPartition {1}-{2} - value {3}", new Object[] { group, topic, partition, offset });
	    String url = Configurator.getProperty("mqueue.consumer.url", topic);
		AdminClient adminClient = MQueueUtil.getAdminClient(url);
		Map<TopicPartition, OffsetAndMetadata> offsetMetadata = Collections.singletonMap(new TopicPartition(topic, partition), new OffsetAndMetadata(offset));
		// The returned list names the partitions whose commit failed, so an empty list means the
		// single requested partition was committed.
		List<TopicPartition> failedTopics = adminClient.getConsumerOps().commitOffset(group, offsetMetadata);
		if(failedTopics.isEmpty()){
          return 0;
		}
      }catch(Exception e) {
        // Any exception from the property lookup, the admin client or the commit becomes -1 here
        // instead of propagating.
        return -1;
      }
	  // Reached when the failed list is not empty, that is when the requested partition is
	  // reported as failed.
	  return -1;
	}

	
	/**
	 * The committed offset is retrieved from the consumer's admin channel
	 */
	@Deprecated
	public static long getConsumedOffset(String topic, String group, int partition) throws Exception{
		String url = Configurator.getProperty("mqueue.consumer.url", topic);
		AdminClient adminClient = MQueueUtil.getAdminClient(url);
		TopicPartition tp = new TopicPartition(topic, partition);
		// Only the one requested partition is queried for this group.
		Map<TopicPartition, OffsetAndMetadata> metadata = adminClient.getConsumerOps().getCommitOffsets(group, Arrays.asList(tp));
		// A partition the group never committed gives -1.
		OffsetAndMetadata offsetMetaData = metadata.get(tp);
		return offsetMetaData == null ? -1 : offsetMetaData.offset();
	}
}
