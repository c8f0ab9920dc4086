/*
 * Exercises MessageConsumer against one local broker: single-record and batch listeners, the three
 * commit calls, auto commit, raw bytes, rebalance callbacks, a deduplication start offset, the
 * enabled setting and the constructor checks. producer creates a topic and returns the
 * MessageProducer for it. committed reads a group's committed offsets through AdminClient, keyed
 * by partition number. eventually re-checks a condition until it holds or 60 seconds pass. Each
 * test uses its own topics and groups, but system properties set by one test stay set for the rest
 * of the JVM.
 */
package com.zoho.mqueue.consumer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.conf.Configuration;
import com.zoho.mq.admin.AdminClient;
import com.zoho.mq.admin.ClusterConnector;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.producer.MessageProducer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsumerTest {

	private static KafkaBroker broker;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = KafkaBroker.startForClients("127.0.0.1");
		// Applies to every consumer in this class, including those in the auto-commit test.
		System.setProperty("mqueue.consumer.auto.commit.interval.ms", "500");
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	private static MessageProducer<String, String> producer(String topic, int partitions) throws Exception {
		broker.createTopic(topic, partitions);
		return MessageProducer.getInstance(topic);
	}

	private static Map<Integer, Long> committed(String group) throws Exception {
		AdminClient admin = AdminClient.getInstance(new ClusterConnector("127.0.0.1", KafkaBroker.port(), 2181));
		Map<Integer, Long> offsets = new HashMap<>();
		// A committed offset is the next offset to read, so a partition that delivered offsets 0
		// and 1 shows 2.
		admin.getConsumerOps().getCommitOffsets(group).forEach((partition, offset) -> offsets.put(partition.partition(), offset.offset()));
		return offsets;
	}

	private static void eventually(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			// Fails only once the deadline has passed; until then the loop sleeps 100 ms and
			// checks again, so a condition that becomes true after 250 ms passes on about the
			// third or fourth check.
			assertTrue(System.currentTimeMillis() < deadline, "condition not met within 60 s");
			Thread.sleep(100);
		}
	}

	@Test
	void singleRecordsAreHandedOverAndCommitted() throws Exception {
		MessageProducer<String, String> producer = producer("single", 3);
		long sentFrom = System.currentTimeMillis();
		// Records k0 and k1 go to partition 0 at offsets 0 and 1, k2 to partition 1 and k3 to
		// partition 2, and each message text selects a different commit call.
		producer.send("k0", "commit", 0);
		producer.send("k1", "commit", 0);
		producer.send("k2", "commitSync", 1);
		producer.send("k3", "commitAsync", 2);
		BlockingQueue<ConsumerRecord<String, String>> received = new LinkedBlockingQueue<>();
		MessageListener<String, String> listener = record -> {
			received.add(record);
			switch (record.getMessage()) {
				case "commit" -> record.commit();
				case "commitSync" -> record.commitSync();
				case "commitAsync" -> record.commitAsync();
				// Any other text, such as "slow" below, sleeps 200 ms and commits nothing.
				default -> Thread.sleep(200);
			}
		};
		MessageConsumer<String, String> consumer = new MessageConsumer<>("single", "singles", listener);
		consumer.start();
		Map<String, ConsumerRecord<String, String>> byKey = new HashMap<>();
		// The three partitions are read in no fixed order, so the records are looked up by key.
		for (int i = 0; i < 4; i++) {
			ConsumerRecord<String, String> record = received.poll(60, TimeUnit.SECONDS);
			byKey.put(record.getKey(), record);
		}
		ConsumerRecord<String, String> first = byKey.get("k0");
		assertEquals("commit", first.getMessage());
		assertEquals(0, first.getPartition());
		assertEquals(0, first.getOffset());
		assertEquals("single", first.getTopic());
		assertTrue(first.getTimestamp() >= sentFrom && first.getTimestamp() <= System.currentTimeMillis());
		// k0 is the first of two records on partition 0, so a lag of 0 or 1 is accepted; an empty
		// estimate counts as 0.
		long lag = first.getApproximateLag().orElse(0);
		assertTrue(lag == 0 || lag == 1, "approximate lag " + lag);
		assertEquals(1, byKey.get("k1").getOffset());
		// Partition 0 at 2 and partitions 1 and 2 at 1 show that commit, commitSync and
		// commitAsync all reached the broker.
		eventually(() -> committed("singles").equals(Map.of(0, 2L, 1, 1L, 2, 1L)));

		// The message names the running consumer as topic-group.
		assertEquals("single-singles is already running.", assertThrows(Exception.class, consumer::start).getMessage());
		consumer.shutdownNow();
		producer.send("k4", "after shutdownNow", 0);
		// After shutdownNow, the record sent to partition 0 is not delivered within 3 seconds.
		assertNull(received.poll(3, TimeUnit.SECONDS));

		// A new consumer in the same group picks up k4, which was never committed, and the four
		// slow records on partition 1.
		MessageConsumer<String, String> draining = new MessageConsumer<>("single", "singles", listener);
		for (int i = 0; i < 4; i++) {
			producer.send("k5", "slow", 1);
		}
		draining.start();
		draining.shutdown();
		// The queue was emptied by the polls above, so the expected 5 are k4 plus the four slow
		// records; unlike shutdownNow, shutdown is expected to return only after these reach the
		// listener.
		assertEquals(5, received.size());
	}

	@Test
	void batchesHoldAtMostTheBatchSize() throws Exception {
		// The topic suffix limits both settings to "batched".
		System.setProperty("mqueue.consumer.batch.size.batched", "3");
		System.setProperty("mqueue.consumer.batch.wait.ms.batched", "2000");
		MessageProducer<String, String> producer = producer("batched", 1);
		for (int i = 0; i < 7; i++) {
			producer.send("message" + i);
		}
		List<Integer> sizes = new CopyOnWriteArrayList<>();
		List<String> messages = new CopyOnWriteArrayList<>();
		BatchMessageListener<String, String> listener = batch -> {
			sizes.add(batch.size());
			batch.forEach(record -> messages.add(record.getMessage()));
			batch.commitAll();
		};
		new MessageConsumer<>("batched", "batches", listener).start();
		eventually(() -> messages.size() == 7);
		assertEquals(List.of("message0", "message1", "message2", "message3", "message4", "message5", "message6"), messages);
		// Seven records with at most 3 per batch could split as 3, 3, 1; only the upper bound is
		// checked, together with the overall order.
		assertTrue(sizes.stream().allMatch(size -> size <= 3), sizes.toString());
		// commitAll leaves the committed offset at 7, one past the last offset of 6.
		eventually(() -> Map.of(0, 7L).equals(committed("batches")));

		// With a batch size of 1, the two records come as two batches of one; this listener never
		// commits.
		System.setProperty("mqueue.consumer.batch.size.one-by-one", "1");
		MessageProducer<String, String> oneByOne = producer("one-by-one", 1);
		oneByOne.send("first");
		oneByOne.send("second");
		List<Integer> ones = new CopyOnWriteArrayList<>();
		new MessageConsumer<>("one-by-one", "ones", (BatchMessageListener<String, String>) batch -> ones.add(batch.size())).start();
		eventually(() -> ones.stream().mapToInt(Integer::intValue).sum() == 2);
		assertEquals(List.of(1, 1), ones);

		// Only a 1500 ms wait is set here, with no batch size for this topic.
		System.setProperty("mqueue.consumer.batch.wait.ms.windowed", "1500");
		MessageProducer<String, String> windowed = producer("windowed", 1);
		windowed.send("first");
		windowed.send("second");
		List<Integer> windows = new CopyOnWriteArrayList<>();
		BatchMessageListener<String, String> windowListener = batch -> windows.add(batch.size());
		new MessageConsumer<>("windowed", "windows", windowListener).start();
		eventually(() -> windows.size() == 1);
		// The third record is sent a second after the first batch was handed over, so it forms a
		// batch of its own and the sizes read [2, 1].
		Thread.sleep(1000);
		windowed.send("after the window");
		eventually(() -> windows.size() == 2);
		assertEquals(List.of(2, 1), windows);
	}

	@Test
	void autoCommitRecordsLeaveCommittingToKafka() throws Exception {
		// Auto commit is turned on under two setting names, one per topic, and the loop expects
		// both to behave alike.
		System.setProperty("mqueue.consumer.enable.auto.commit.auto", "true");
		System.setProperty("mqueue.consumer.auto.commit.enable.legacy", "true");
		for (String topic : List.of("auto", "legacy")) {
			producer(topic, 1).send("committed by kafka");
			BlockingQueue<ConsumerRecord<String, String>> received = new LinkedBlockingQueue<>();
			MessageListener<String, String> listener = record -> {
				received.add(record);
				record.commitSync();
			};
			new MessageConsumer<>(topic, topic + "-group", listener).start();
			// The record type shows that auto commit is in effect; the listener's commitSync call
			// is still made, and the offset still reaches 1.
			assertTrue(received.poll(60, TimeUnit.SECONDS) instanceof AutoCommitRecord);
			eventually(() -> Map.of(0, 1L).equals(committed(topic + "-group")));
		}
	}

	@Test
	void asByteArrayHandsOverTheRawBytes() throws Exception {
		producer("raw", 1).send("key", "value");
		BlockingQueue<ConsumerRecord<byte[], byte[]>> received = new LinkedBlockingQueue<>();
		MessageListener<byte[], byte[]> listener = received::add;
		MessageConsumer<byte[], byte[]> consumer = new MessageConsumer<>("raw", "raw-readers", listener);
		// Must be set before start; the key and value written as strings then arrive as their
		// UTF-8 bytes.
		consumer.setAsByteArray(true);
		consumer.start();
		ConsumerRecord<byte[], byte[]> record = received.poll(60, TimeUnit.SECONDS);
		assertArrayEquals("key".getBytes(StandardCharsets.UTF_8), record.getKey());
		assertArrayEquals("value".getBytes(StandardCharsets.UTF_8), record.getMessage());
	}

	/**
	 * Queues each callback's partition set, so the test can wait for them one at a time with a
	 * timeout. This uses the library's TopicPartition by full name because Kafka's own
	 * TopicPartition is imported.
	 */
	private static class RecordingRebalanceListener implements MQRebalanceListener {
		final BlockingQueue<Set<com.zoho.mqueue.TopicPartition>> assigned = new LinkedBlockingQueue<>();
		final BlockingQueue<Set<com.zoho.mqueue.TopicPartition>> revoked = new LinkedBlockingQueue<>();

		@Override
		public void onPartitionsRevoked(Set<com.zoho.mqueue.TopicPartition> partitions) {
			revoked.add(partitions);
		}

		@Override
		public void onPartitionsAssigned(Set<com.zoho.mqueue.TopicPartition> partitions) {
			assigned.add(partitions);
		}
	}

	@Test
	void rebalanceListenerIsToldOfAssignmentAndRevocation() throws Exception {
		broker.createTopic("shared", 2);
		com.zoho.mqueue.TopicPartition zero = new com.zoho.mqueue.TopicPartition("shared", 0);
		com.zoho.mqueue.TopicPartition one = new com.zoho.mqueue.TopicPartition("shared", 1);
		MessageListener<String, String> listener = record -> { };
		RecordingRebalanceListener firstListener = new RecordingRebalanceListener();
		MessageConsumer<String, String> first = new MessageConsumer<>("shared", "sharing", listener);
		first.setRebalanceListener(firstListener);
		first.start();
		assertEquals(Set.of(zero, one), firstListener.assigned.poll(60, TimeUnit.SECONDS));

		RecordingRebalanceListener secondListener = new RecordingRebalanceListener();
		MessageConsumer<String, String> second = new MessageConsumer<>("shared", "sharing", listener);
		second.setRebalanceListener(secondListener);
		second.start();
		// When the second consumer joins the group, both partitions are revoked from the first
		// before they are spread out again.
		assertEquals(Set.of(zero, one), firstListener.revoked.poll(60, TimeUnit.SECONDS));
		Set<com.zoho.mqueue.TopicPartition> kept = firstListener.assigned.poll(60, TimeUnit.SECONDS);
		Set<com.zoho.mqueue.TopicPartition> taken = secondListener.assigned.poll(60, TimeUnit.SECONDS);
		assertEquals(1, kept.size());
		assertEquals(1, taken.size());
		// After the rebalance, each consumer holds one partition and they are not the same one.
		assertTrue(!kept.equals(taken));
	}

	@Test
	void deduplicationStartsAtTheProvidersOffsetWhenItLiesAhead() throws Exception {
		System.setProperty("mqueue.consumer.deduplication.enable.dedup", "true");
		MessageProducer<String, String> producer = producer("dedup", 3);
		for (int partition = 0; partition < 3; partition++) {
			for (int i = 0; i < 5; i++) {
				producer.send("key", "message", partition);
			}
		}
		// Each partition holds offsets 0 to 4. Partition 0 starts at 3 and yields offsets 3 and 4.
		// For partitions 1 and 2, the values -1 and 100 are expected to leave reading at offset 0,
		// so 2 + 5 + 5 = 12 records arrive.
		Map<Integer, Long> startOffsets = Map.of(0, 3L, 1, -1L, 2, 100L);
		List<TopicPartition> received = new CopyOnWriteArrayList<>();
		// Kafka's TopicPartition serves only as a comparable pair of an "offset" + n label and the
		// partition.
		MessageListener<String, String> listener = record -> received.add(new TopicPartition("offset" + record.getOffset(), record.getPartition()));
		MessageConsumer<String, String> consumer = new MessageConsumer<>("dedup", "dedupers", listener);
		consumer.setDeduplicationProvider(new DeduplicationProvider() {
			@Override
			public long getStartOffset(String consumerGroup, String topic, int partition) {
				return startOffsets.get(partition);
			}
		});
		consumer.start();
		eventually(() -> received.size() == 12);
		// Waits another second after reaching 12, so any extra delivery would show in the size
		// check below.
		Thread.sleep(1000);
		List<TopicPartition> expected = new ArrayList<>();
		for (int partition = 0; partition < 3; partition++) {
			for (int offset = partition == 0 ? 3 : 0; offset < 5; offset++) {
				expected.add(new TopicPartition("offset" + offset, partition));
			}
		}
		assertEquals(Set.copyOf(expected), Set.copyOf(received));
		// Set equality checks which records arrived, and the size of 12 shows that none came
		// twice.
		assertEquals(12, received.size());
	}

	@Test
	void enabledSettingStopsAndRestartsTheConsumer() throws Exception {
		MessageProducer<String, String> producer = producer("toggled", 1);
		BlockingQueue<ConsumerRecord<String, String>> received = new LinkedBlockingQueue<>();
		MessageListener<String, String> listener = record -> {
			received.add(record);
			record.commit();
		};
		System.setProperty("mqueue.consumer.enabled.toggled", "false");
		MessageConsumer<String, String> consumer = new MessageConsumer<>("toggled", "togglers", listener);
		consumer.start();
		producer.send("while disabled");
		// Disabled by the topic setting before start, the consumer delivers nothing within 3
		// seconds.
		assertNull(received.poll(3, TimeUnit.SECONDS));

		Configuration.setProperty("mqueue.consumer.enabled.toggled", "true");
		// Turned on at runtime, the consumer reads the record sent while it was disabled.
		assertEquals("while disabled", received.poll(60, TimeUnit.SECONDS).getMessage());

		// The global switch is off while the topic switch is on, and the topic setting is expected
		// to win.
		Configuration.setProperty("mqueue.consumer.enabled", "false");
		producer.send("topic setting wins");
		assertEquals("topic setting wins", received.poll(60, TimeUnit.SECONDS).getMessage());

		Configuration.setProperty("mqueue.consumer.enabled.toggled", "false");
		producer.send("stopped");
		assertNull(received.poll(3, TimeUnit.SECONDS));
		Configuration.setProperty("mqueue.consumer.enabled.toggled", "true");
		// The record sent while stopped is read after the restart, since it was never committed.
		assertEquals("stopped", received.poll(60, TimeUnit.SECONDS).getMessage());
		// Restores the global setting so that later tests in the JVM see it on.
		Configuration.setProperty("mqueue.consumer.enabled", "true");
	}

	@Test
	void missingArgumentsAndLongGroupNamesAreRefused() throws Exception {
		broker.createTopic("checked", 1);
		MessageListener<String, String> listener = record -> { };
		String longName = "g".repeat(101);
		// A group name of 101 characters is refused, while one of 100 is accepted on the next
		// line, so the limit is inclusive.
		IllegalArgumentException tooLong = assertThrows(IllegalArgumentException.class, () -> new MessageConsumer<>("checked", longName, listener));
		assertEquals("Consumer group name: " + longName + " exceeds the maximum allowed length of: 100 characters.", tooLong.getMessage());
		new MessageConsumer<>("checked", "g".repeat(100), listener);

		assertEquals("Topic cannot be null!", assertThrows(NullPointerException.class, () -> new MessageConsumer<>(null, "group", listener)).getMessage());
		assertEquals("ConsumerGroup cannot be null!", assertThrows(NullPointerException.class, () -> new MessageConsumer<>("checked", null, listener)).getMessage());
		// The cast selects the MessageListener constructor for the null listener.
		assertEquals("Listener class cannot be null!", assertThrows(NullPointerException.class, () -> new MessageConsumer<>("checked", "group", (MessageListener<String, String>) null)).getMessage());
	}
}
