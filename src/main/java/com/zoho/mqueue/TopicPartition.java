/*
 * A value pair of topic name and partition number; equals and hashCode cover both fields, so
 * instances can key sets and maps, and toString renders a pair as "payments-0".
 */
package com.zoho.mqueue;

import java.util.Objects;

/**
 * A partition of a topic, as handed to an MQRebalanceListener.
 */
public final class TopicPartition {

	private final String topic;
	private final int partition;

	public TopicPartition(String topic, int partition) {
		this.topic = topic;
		this.partition = partition;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TopicPartition)) {
			return false;
		}
		TopicPartition other = (TopicPartition) obj;
		// Objects.equals lets two instances with a null topic compare equal.
		return partition == other.partition && Objects.equals(topic, other.topic);
	}

	@Override
	public int hashCode() {
		return Objects.hash(topic, partition);
	}

	@Override
	public String toString() {
		return topic + "-" + partition;
	}
}
