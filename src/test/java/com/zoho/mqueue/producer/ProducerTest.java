/*
 * Exercises MessageProducer against one local broker: synchronous and asynchronous sends,
 * partition choice, a configured Partitioner, the enabled setting, object and byte-array payloads
 * read back by a MessageConsumer, and the shared producer pool. startBroker allows TreeMap through
 * the class whitelist and sets two pool settings; the last test expects the second of these as the
 * pool's maximum total. producer creates a topic and returns the producer for it. consume starts a
 * consumer, in its own group, that queues every record it receives.
 */
package com.zoho.mqueue.producer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.conf.Configuration;
import com.zoho.mqueue.KafkaBroker;
import com.zoho.mqueue.consumer.ConsumerRecord;
import com.zoho.mqueue.consumer.MessageConsumer;
import com.zoho.mqueue.consumer.MessageListener;
import com.zoho.mqueue.exception.ProducerNotReadyException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.utils.Utils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProducerTest {

	private static KafkaBroker broker;

	@BeforeAll
	static void startBroker() throws Exception {
		broker = KafkaBroker.startForClients("127.0.0.1");
		// Only TreeMap is added here, so the object test expects a TreeMap to arrive and a
		// LinkedList not to.
		System.setProperty("mqueue.security.whitelisted.classes", TreeMap.class.getName());
		System.setProperty("mqueue.producer.pool.count", "80");
		System.setProperty("mqueue.producer.pool.object.allowed.max", "6");
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	private static <V> MessageProducer<String, V> producer(String topic, int partitions) throws Exception {
		broker.createTopic(topic, partitions);
		return MessageProducer.getInstance(topic);
	}

	@Test
	void synchronousSendsReturnTheBrokersPartitionAndOffset() throws Exception {
		MessageProducer<String, String> producer = producer("sync", 2);
		// The three sends are unkeyed, keyed, and keyed with partition 1 given explicitly.
		List<ProducerRecord> records = List.of(producer.send("no key"), producer.send("key", "keyed"), producer.send("key", "placed", 1));
		Map<Integer, Long> counts = new HashMap<>();
		for (ProducerRecord record : records) {
			// merge returns the running count for the record's partition, so count minus 1 is the
			// expected offset. For example, two records on partition 0 must sit at offsets 0 and
			// 1.
			assertEquals(counts.merge(record.getPartition(), 1L, Long::sum) - 1, record.getOffset());
		}
		// Without an explicit partition, a keyed record is placed by the positive murmur2 hash of
		// its UTF-8 key modulo the partition count, the same formula Kafka uses.
		assertEquals(Utils.toPositive(Utils.murmur2("key".getBytes(StandardCharsets.UTF_8))) % 2, records.get(1).getPartition());
		assertEquals(1, records.get(2).getPartition());

		// Partition 2 does not exist in this two-partition topic.
		assertThrows(UnknownTopicOrPartitionException.class, () -> producer.send("key", "nowhere", 2));
		assertEquals("Message can not be null", assertThrows(Exception.class, () -> producer.send(null)).getMessage());
	}

	@Test
	void asynchronousSendsCallBackWithTheRecord() throws Exception {
		MessageProducer<String, String> producer = producer("async", 2);
		List<CompletableFuture<ProducerRecord>> results = List.of(new CompletableFuture<>(), new CompletableFuture<>(), new CompletableFuture<>());
		// Each callback completes its own future with the record or the exception, so the test can
		// wait up to 30 seconds for each send.
		List<Callback> callbacks = results.stream().<Callback>map(result -> (record, exception) -> {
			if (exception == null) {
				result.complete(record);
			} else {
				result.completeExceptionally(exception);
			}
		}).toList();
		producer.sendAsync("no key", callbacks.get(0));
		producer.sendAsync("key", "keyed", callbacks.get(1));
		producer.sendAsync("key", "placed", 1, callbacks.get(2));
		for (CompletableFuture<ProducerRecord> result : results) {
			assertEquals("async", result.get(30, TimeUnit.SECONDS).getTopic());
		}
		assertEquals(1, results.get(2).get().getPartition());
	}

	public static class LastPartitioner implements Partitioner {
		@Override
		public Integer partition(Object key, int partitionCount) {
			// Returning null leaves the choice to Kafka's key hash; any other key goes to the last
			// partition.
			return "let kafka choose".equals(key) ? null : partitionCount - 1;
		}
	}

	@Test
	void configuredPartitionerPlacesKeyedMessages() throws Exception {
		System.setProperty("mqueue.producer.partitioner.class.partitioned", LastPartitioner.class.getName());
		MessageProducer<String, String> producer = producer("partitioned", 3);
		// With 3 partitions, the last partition is number 2.
		assertEquals(2, producer.send("key", "message").getPartition());
		byte[] key = "let kafka choose".getBytes(StandardCharsets.UTF_8);
		assertEquals(Utils.toPositive(Utils.murmur2(key)) % 3, producer.send("let kafka choose", "message").getPartition());

		// String does not implement Partitioner, so getInstance refuses to build the producer.
		System.setProperty("mqueue.producer.partitioner.class.misconfigured", String.class.getName());
		broker.createTopic("misconfigured", 1);
		Exception refused = assertThrows(RuntimeException.class, () -> MessageProducer.getInstance("misconfigured"));
		assertTrue(refused.getMessage().contains("must have to implemented an interface - com.zoho.mqueue.producer.Partitioner"), refused.getMessage());
	}

	@Test
	void enabledSettingTurnsTheProducerOffAndOn() throws Exception {
		MessageProducer<String, String> producer = producer("switchable", 1);
		Configuration.setProperty("mqueue.producer.enabled", "false");
		assertThrows(ProducerNotReadyException.class, () -> producer.send("off"));
		Configuration.setProperty("mqueue.producer.enabled", "true");
		producer.send("on");

		Configuration.setProperty("mqueue.producer.enabled.switchable", "false");
		Configuration.setProperty("mqueue.producer.enabled", "true");
		// The topic setting wins over the global one, just as with the consumer.
		assertThrows(ProducerNotReadyException.class, () -> producer.send("topic setting wins"));
		Configuration.setProperty("mqueue.producer.enabled.switchable", "true");
		// Offset 1 follows the record "on" at offset 0, which shows that the refused sends wrote
		// nothing.
		assertEquals(1, producer.send("on again").getOffset());
	}

	private static <V> BlockingQueue<ConsumerRecord<String, V>> consume(String topic, boolean asByteArray) throws Exception {
		BlockingQueue<ConsumerRecord<String, V>> received = new LinkedBlockingQueue<>();
		MessageListener<String, V> listener = received::add;
		MessageConsumer<String, V> consumer = new MessageConsumer<>(topic, topic + "-readers", listener);
		consumer.setAsByteArray(asByteArray);
		consumer.start();
		return received;
	}

	@Test
	void objectMessagesArriveAsEqualObjects() throws Exception {
		HashMap<String, Serializable> order = new HashMap<>(Map.of("id", 42L, "item", "book"));
		TreeMap<String, String> listed = new TreeMap<>(Map.of("allowed", "by setting"));
		MessageProducer<String, Object> producer = producer("objects", 1);
		producer.send("order", order);
		producer.send("listed", listed);
		BlockingQueue<ConsumerRecord<String, Object>> objects = consume("objects", false);
		assertEquals(order, objects.poll(60, TimeUnit.SECONDS).getMessage());
		assertEquals(listed, objects.poll(60, TimeUnit.SECONDS).getMessage());

		byte[] raw = {0, 1, 2, (byte) 255};
		MessageProducer<String, byte[]> bytesProducer = producer("bytes", 1);
		bytesProducer.send(raw);
		BlockingQueue<ConsumerRecord<String, byte[]>> bytes = consume("bytes", true);
		assertArrayEquals(raw, bytes.poll(60, TimeUnit.SECONDS).getMessage());

		MessageProducer<String, Object> unlistedProducer = producer("unlisted", 1);
		unlistedProducer.send(new LinkedList<>(List.of("not", "listed")));
		// LinkedList is not whitelisted, so the consumer delivers nothing within 10 seconds.
		assertNull(consume("unlisted", false).poll(10, TimeUnit.SECONDS));
	}

	@Test
	void topicsOnOneUrlShareOneCappedPool() throws Exception {
		producer("pooled-a", 1);
		producer("pooled-b", 1);
		// No topic in this class sets its own URL, so the map is expected to hold a single pool
		// shared by both topics.
		assertEquals(1, ProducerPoolHandler.producerPoolMap.size());
		ProducerPool pool = ProducerPoolHandler.producerPoolMap.values().iterator().next();
		assertSame(pool, ProducerPoolHandler.getInstance("pooled-b"));
		// 6 comes from the pool setting made in startBroker.
		assertEquals(6, pool.getMaxTotal());
	}
}
