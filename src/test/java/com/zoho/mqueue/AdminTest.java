/*
 * Integration tests of the admin layer against one real broker shared by the whole class. The
 * broker has topic "inventory" with two partitions, and all three messages go to partition 1, so
 * the two partitions have known, different offsets. The tests cover topic description and offsets,
 * storing and reading group offsets, one cached admin client per cluster, host normalization in
 * ClusterConnector, the Topic helper and OffsetHandler. State is shared across tests: "archive" is
 * created in one test, and group offsets written in one test remain for later tests.
 */
package com.zoho.mqueue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.mq.admin.AdminClient;
import com.zoho.mq.admin.ClusterConnector;
import com.zoho.mq.admin.ConsumerOps;
import com.zoho.mq.admin.TopicOps;
import com.zoho.mqueue.consumer.OffsetHandler;
import com.zoho.mqueue.producer.MessageProducer;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.clients.admin.GroupListing;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AdminTest {

	private static KafkaBroker broker;
	private static final TopicPartition ZERO = new TopicPartition("inventory", 0);
	private static final TopicPartition ONE = new TopicPartition("inventory", 1);

	@BeforeAll
	static void startBroker() throws Exception {
		broker = KafkaBroker.start("127.0.0.1");
		broker.createTopic("inventory", 2);
		// Pinning all three messages to partition 1 leaves partition 0 empty, so partition 0 reads
		// earliest 0 and latest 0, and partition 1 reads earliest 0 and latest 3.
		broker.send("inventory", 1, "item0", "item1", "item2");
	}

	@AfterAll
	static void stopBroker() {
		broker.close();
	}

	/**
	 * A new connector is built on each call, and oneClientPerClusterUntilShutdown shows that equal
	 * hosts still yield the same client.
	 */
	private static AdminClient admin() throws Exception {
		return AdminClient.getInstance(new ClusterConnector("127.0.0.1", KafkaBroker.port(), 2181));
	}

	@Test
	void topicOperationsDescribeTopicsAndTheirOffsets() throws Exception {
		TopicOps topics = admin().getTopicOps();
		assertTrue(topics.listTopics().contains("inventory"));
		assertEquals(2, topics.getPartitionCount("inventory"));
		assertEquals(List.of(ZERO, ONE), topics.listPartitions("inventory"));
		assertEquals("inventory", topics.describeTopic("inventory").name());
		assertEquals(2, topics.describeTopic("inventory", 5000).partitions().size());
		broker.createTopic("archive", 1);
		assertEquals(Set.of("inventory", "archive"), topics.describeTopics(List.of("inventory", "archive")).keySet());

		assertEquals(0, topics.getEarliestOffset(ONE));
		// Partition 1 holds offsets 0, 1 and 2, so the latest offset is the next one to be
		// written, 3.
		assertEquals(3, topics.getLatestOffset(ONE));
		assertEquals(Map.of(ZERO, 0L, ONE, 0L), topics.getEarliestOffset(List.of(ZERO, ONE)));
		assertEquals(Map.of(ZERO, 0L, ONE, 3L), topics.getLatestOffset(List.of(ZERO, ONE)));
		assertEquals(Map.of(ZERO, 0L, ONE, 0L), topics.getEarliestOffset("inventory"));
		assertEquals(Map.of(ZERO, 0L, ONE, 3L), topics.getLatestOffset("inventory"));

		// A topic that does not exist surfaces as an ExecutionException rather than as an empty
		// result.
		assertThrows(ExecutionException.class, () -> topics.describeTopic("absent"));
	}

	@Test
	void consumerGroupOperationsStoreAndReadOffsets() throws Exception {
		ConsumerOps groups = admin().getConsumerOps();
		// An empty list means no partition failed; the second call's list names the partition that
		// was refused, partition 7, which "inventory" lacks.
		assertEquals(List.of(), groups.commitOffset("auditors", Map.of(ZERO, new OffsetAndMetadata(0), ONE, new OffsetAndMetadata(2))));
		assertEquals(List.of(new TopicPartition("inventory", 7)), groups.commitOffset("auditors", Map.of(new TopicPartition("inventory", 7), new OffsetAndMetadata(1))));

		assertTrue(groups.listAllConsumerGroups().stream().map(GroupListing::groupId).anyMatch("auditors"::equals));
		Map<String, ConsumerGroupDescription> described = groups.describeConsumerGroups(List.of("auditors"));
		// The group has committed offsets but no live members, hence EMPTY.
		assertEquals(GroupState.EMPTY, described.get("auditors").groupState());
		// Only partitions 0 and 1 come back, which shows that the refused commit to partition 7
		// stored nothing.
		assertEquals(Map.of(ZERO, new OffsetAndMetadata(0), ONE, new OffsetAndMetadata(2)), groups.getCommitOffsets("auditors"));
		assertEquals(Map.of(ONE, new OffsetAndMetadata(2)), groups.getCommitOffsets("auditors", List.of(ONE)));
	}

	@Test
	void oneClientPerClusterUntilShutdown() throws Exception {
		int port = KafkaBroker.port();
		AdminClient client = AdminClient.getInstance(new ClusterConnector("127.0.0.9,127.0.0.8", port, 2181));
		// Host order does not change which cached client is returned; after shutdown a fresh
		// instance is handed out.
		assertSame(client, AdminClient.getInstance(new ClusterConnector("127.0.0.8,127.0.0.9", port, 2181)));
		client.shutdown();
		assertNotSame(client, AdminClient.getInstance(new ClusterConnector("127.0.0.8,127.0.0.9", port, 2181)));

		ClusterConnector ips = new ClusterConnector("127.0.0.10,127.0.0.9,127.0.0.10", 9092, 2181);
		assertEquals(List.of("127.0.0.9", "127.0.0.10"), ips.getIps());
		assertEquals("127.0.0.9:9092,127.0.0.10:9092", ips.getKafkaUrl());
		assertEquals("127.0.0.9:2181,127.0.0.10:2181", ips.getZkUrl());
		// The space after the comma is trimmed away.
		assertEquals(List.of("127.0.0.9", "127.0.0.10"), new ClusterConnector("127.0.0.10, 127.0.0.9", 9092, 2181).getIps());
		ClusterConnector names = new ClusterConnector(List.of("zeta", "alpha"), 9093, 2182);
		assertEquals("alpha,zeta", names.getCommaSeparatedIps());
		assertEquals("alpha:9093,zeta:9093", names.getKafkaUrl());
		assertEquals("alpha:2182,zeta:2182", names.getZkUrl());
	}

	@Test
	void topicAnswersMetadataAndLogSize() throws Exception {
		Topic topic = new Topic("inventory", "127.0.0.1");
		assertEquals("inventory", topic.fetchMetadata().name());
		assertEquals(2, topic.getPartitionCount());
		assertEquals(2, topic.getPartitionCountWithoutRetry());
		// fetchLogSize(1) is 3 because partition 1 holds all three messages.
		assertEquals(3, topic.fetchLogSize(1));

		System.setProperty("mqueue.producer.url", "127.0.0.1");
		// With admin metadata fetching turned on, the producer's partition count must still agree
		// with the topic's 2.
		System.setProperty("mqueue.producer.admin.metadata.fetch.enabled", "true");
		assertEquals(2, MessageProducer.getInstance("inventory").getPartitionCount());
	}

	@Test
	void offsetHandlerCommitsAndReadsAGroupsOffset() throws Exception {
		System.setProperty("mqueue.consumer.url", "127.0.0.1");
		// commitOffset returns 0 on success and -1 for partition 7, which does not exist, and the
		// committed 2 reads back as the consumed offset.
		assertEquals(0, OffsetHandler.commitOffset("inventory", "ledger", 1, 2));
		assertEquals(2, OffsetHandler.getConsumedOffset("inventory", "ledger", 1));
		assertEquals(-1, OffsetHandler.commitOffset("inventory", "ledger", 7, 1));
	}
}
