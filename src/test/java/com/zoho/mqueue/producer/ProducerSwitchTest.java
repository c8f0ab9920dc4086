/*
 * Checks that a MessageProducer follows changes to its per-topic URL between two local brokers.
 * producer creates a one-partition topic on both brokers and sets the starting URL. logEndOffset
 * reads the end offset of partition 0 through a Kafka Admin client, and statusBecomes polls
 * getStatus every 20 ms. The tests expect the status to turn false while the producer moves, then
 * true once it sends to the new cluster.
 */
package com.zoho.mqueue.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.conf.Configuration;
import com.zoho.mqueue.KafkaBroker;

import java.util.Map;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProducerSwitchTest {

	private static KafkaBroker first;
	private static KafkaBroker second;

	@BeforeAll
	static void startBrokers() throws Exception {
		first = KafkaBroker.start("127.0.0.1");
		second = KafkaBroker.start("127.0.0.2");
	}

	@AfterAll
	static void stopBrokers() {
		first.close();
		second.close();
	}

	private static MessageProducer<String, String> producer(String topic, String url) throws Exception {
		first.createTopic(topic, 1);
		second.createTopic(topic, 1);
		System.setProperty("mqueue.producer.url." + topic, url);
		return MessageProducer.getInstance(topic);
	}

	private static long logEndOffset(KafkaBroker broker, String topic) throws Exception {
		try (Admin admin = Admin.create(Map.of("bootstrap.servers", broker.bootstrap()))) {
			TopicPartition partition = new TopicPartition(topic, 0);
			// The latest offset equals the number of records written to partition 0, such as 1
			// after one send.
			return admin.listOffsets(Map.of(partition, OffsetSpec.latest())).all().get().get(partition).offset();
		}
	}

	/**
	 * True once the producer's ready status has been seen as expected, polled for at most the
	 * given time.
	 */
	private static boolean statusBecomes(MessageProducer<?, ?> producer, boolean ready, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		while (producer.getStatus() != ready) {
			// Returns false only after the deadline; a status seen in time counts even if it
			// changes later.
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	void urlChangeMovesTheProducerToTheNewCluster() throws Exception {
		MessageProducer<String, String> producer = producer("moving", "127.0.0.1");
		producer.send("first cluster");
		Configuration.setProperty("mqueue.producer.url.moving", "127.0.0.2");
		assertTrue(statusBecomes(producer, false, 5000));
		assertTrue(statusBecomes(producer, true, 60000));
		// The second cluster gets the record at offset 0, while the first keeps its single earlier
		// record.
		assertEquals(0, producer.send("second cluster").getOffset());
		assertEquals(1, logEndOffset(second, "moving"));
		assertEquals(1, logEndOffset(first, "moving"));
	}

	@Test
	void sameHostsInAnotherOrderSwitchNothing() throws Exception {
		MessageProducer<String, String> producer = producer("steady", "127.0.0.1,127.0.0.4");
		// The same two hosts in the reverse order: the status must not turn false within 2
		// seconds, and the send still lands on the first cluster.
		Configuration.setProperty("mqueue.producer.url.steady", "127.0.0.4,127.0.0.1");
		assertTrue(!statusBecomes(producer, false, 2000));
		producer.send("still the first cluster");
		assertEquals(1, logEndOffset(first, "steady"));
	}

	@Test
	void withoutDataLossTheSwitchWaitsForTheNewClusterToCatchUp() throws Exception {
		// With data loss disallowed, the switch waits until the new cluster has caught up with the
		// old one.
		System.setProperty("mqueue.allow.dataloss", "false");
		MessageProducer<String, String> producer = producer("guarded", "127.0.0.1");
		producer.send("one");
		producer.send("two");
		Configuration.setProperty("mqueue.producer.url.guarded", "127.0.0.2");
		assertTrue(statusBecomes(producer, false, 5000));
		// The second cluster holds none of the first cluster's two records, so the status stays
		// false for 4 seconds.
		assertTrue(!statusBecomes(producer, true, 4000));

		second.send("guarded", null, "one", "two");
		assertTrue(statusBecomes(producer, true, 60000));
		// Once both clusters hold two records, the producer is ready and the next record lands at
		// offset 2.
		assertEquals(2, producer.send("three").getOffset());
		System.clearProperty("mqueue.allow.dataloss");
	}
}
