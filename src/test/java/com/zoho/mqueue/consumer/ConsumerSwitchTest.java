/*
 * Checks that a running MessageConsumer follows changes to its per-topic cluster settings between
 * two local brokers. startBrokers brings up both brokers once and sets a 1000 ms long poll for the
 * consumers. consume creates the topic on both brokers, points the consumer at the first one, and
 * returns the queue its listener fills. Each test sends on one broker, changes a setting through
 * Configuration, and polls the queue for up to 60 seconds to see which cluster the consumer reads
 * next.
 */
package com.zoho.mqueue.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zoho.conf.Configuration;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.TopicPartition;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsumerSwitchTest {

	private static KafkaBroker first;
	private static KafkaBroker second;

	@BeforeAll
	static void startBrokers() throws Exception {
		first = KafkaBroker.start("127.0.0.1");
		second = KafkaBroker.start("127.0.0.2");
		// Set in @BeforeAll, so it is in place before any consumer in this class is created.
		System.setProperty("mqueue.consumer.long.poll.ms", "1000");
	}

	@AfterAll
	static void stopBrokers() {
		first.close();
		second.close();
	}

	/**
	 * Starts a consumer of the topic on the first cluster, which is also made on the second.
	 */
	private static BlockingQueue<String> consume(String topic, MQRebalanceListener rebalanceListener) throws Exception {
		// Both clusters get the one-partition topic before the consumer starts, so whichever
		// cluster it is moved to already has it.
		first.createTopic(topic, 1);
		second.createTopic(topic, 1);
		// Only the starting URL is set as a system property; the tests change it later through
		// Configuration.setProperty and expect the running consumer to notice.
		System.setProperty("mqueue.consumer.url." + topic, "127.0.0.1");
		BlockingQueue<String> received = new LinkedBlockingQueue<>();
		// Each record is committed after its text is queued, so the group's position advances on
		// whichever cluster is being read.
		MessageListener<String, String> listener = record -> {
			received.add(record.getMessage());
			record.commit();
		};
		MessageConsumer<String, String> consumer = new MessageConsumer<>(topic, topic + "-group", listener);
		consumer.setRebalanceListener(rebalanceListener);
		consumer.start();
		return received;
	}

	@Test
	void urlChangeMovesTheConsumerToTheNewCluster() throws Exception {
		BlockingQueue<String> received = consume("moving", null);
		first.send("moving", null, "first cluster");
		assertEquals("first cluster", received.poll(60, TimeUnit.SECONDS));
		// The next expected message is sent only to the second broker, so it can arrive only if
		// the consumer has reconnected there.
		Configuration.setProperty("mqueue.consumer.url.moving", "127.0.0.2");
		second.send("moving", null, "second cluster");
		assertEquals("second cluster", received.poll(60, TimeUnit.SECONDS));
	}

	@Test
	void inReflowModeOnlyTheSwitchUrlMovesTheConsumerToTheEarliestOffset() throws Exception {
		// Reflow mode with offset reset "latest": the plain URL change below must not move the
		// consumer, and only the switch URL should, starting from the earliest offset.
		System.setProperty("mqueue.reflow.enabled.reflowed", "true");
		System.setProperty("mqueue.consumer.auto.offset.reset.reflowed", "latest");
		BlockingQueue<Set<TopicPartition>> assigned = new LinkedBlockingQueue<>();
		BlockingQueue<String> received = consume("reflowed", new MQRebalanceListener() {
			@Override
			public void onPartitionsRevoked(Set<TopicPartition> partitions) {
			}

			@Override
			public void onPartitionsAssigned(Set<TopicPartition> partitions) {
				assigned.add(partitions);
			}
		});
		// Waits for the first assignment, so the consumer is running on the first cluster before
		// any message is sent.
		assertNotNull(assigned.poll(60, TimeUnit.SECONDS));
		// Sent before the switch, so with reset "latest" this record would be skipped unless the
		// switch starts at the earliest offset.
		second.send("reflowed", null, "waiting on the second cluster");
		Configuration.setProperty("mqueue.consumer.url.reflowed", "127.0.0.2");
		first.send("reflowed", null, "still on the first cluster");
		assertEquals("still on the first cluster", received.poll(60, TimeUnit.SECONDS));

		Configuration.setProperty("mqueue.consumer.switch.url.reflowed", "127.0.0.2");
		assertEquals("waiting on the second cluster", received.poll(60, TimeUnit.SECONDS));
	}

	@Test
	void aSwitchUrlSetBeforeStartIsFollowed() throws Exception {
		// The switch URL is present before start, while consume still points the plain URL at the
		// first cluster.
		System.setProperty("mqueue.reflow.enabled.pending", "true");
		System.setProperty("mqueue.consumer.switch.url.pending", "127.0.0.2");
		BlockingQueue<String> received = consume("pending", null);
		second.send("pending", null, "on the switch cluster");
		assertEquals("on the switch cluster", received.poll(60, TimeUnit.SECONDS));
	}
}
