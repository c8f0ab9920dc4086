/*
 * A record used when the consumer commits offsets automatically. Each of the three manual commit
 * methods only logs a warning that names the topic and group and gives a hint to disable auto
 * commit; none of them commits anything.
 */
package com.zoho.mqueue.consumer;

import java.util.OptionalLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AutoCommitRecord<K, V> extends ConsumerRecord<K, V> {
	private static final Logger LOGGER = Logger.getLogger(AutoCommitRecord.class.getName());
	private static final String SOLUTION_MESSAGE = "You can set " + ConsumerKeys.ENABLE_AUTO_COMMIT_CONFIG.getKey() + "=false to enable manual commit.";

	AutoCommitRecord(String groupName, org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record,
			boolean isAsByteArray, OptionalLong approximateLag) throws Exception {
		super(groupName, record, isAsByteArray, approximateLag);
	}
	
	/**
	 * Nothing is thrown, commitSync included, so code written for manual commit runs unchanged and
	 * only logs.
	 */
	@Override
	public void commit() {
		LOGGER.log(Level.WARNING, "Manual commit is not allowed since auto commit is enabled for the consumer {0}-{1}. {2}", new String[] {topic, groupName, SOLUTION_MESSAGE});
	}

	@Override
	public void commitAsync() {
		LOGGER.log(Level.WARNING, "Manual commit is not allowed since auto commit is enabled for the consumer {0}-{1}. {2}", new String[] {topic, groupName, SOLUTION_MESSAGE});
	}

	@Override
	public void commitSync() throws Exception {
		LOGGER.log(Level.WARNING, "Manual commit is not allowed since auto commit is enabled for the consumer {0}-{1}. {2}", new String[] {topic, groupName, SOLUTION_MESSAGE});
	}

}
