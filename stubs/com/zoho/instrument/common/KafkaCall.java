/*
 * Stand-in for the monitoring agent's record of one Kafka call (write, read, fetch or commit).
 */
package com.zoho.instrument.common;

import java.util.List;

public class KafkaCall extends CommonCall {

	private KafkaCall(String[] brokers) {
		put("Brokers", List.of(brokers));
	}

	public static KafkaCall newInstance(String[] brokers) {
		return new KafkaCall(brokers);
	}

	public void setTopic(String topic) {
		put("Topic", topic);
	}

	public void setPartition(Integer partition) {
		put("Partition", partition);
	}

	public void setOffset(long offset) {
		put("Offset", offset);
	}

	public void setDestination(String[] destination) {
		put("Destination", List.of(destination));
	}

	public void setKeySize(int keySize) {
		put("KeySize", keySize);
	}

	public void setValueSize(int valueSize) {
		put("ValueSize", valueSize);
	}

	public void setMessageSize(long messageSize) {
		put("MessageSize", messageSize);
	}

	public void setTx(long tx) {
		put("Tx", tx);
	}

	public void setRx(long rx) {
		put("Rx", rx);
	}

	public void setConsumerGroupName(String consumerGroupName) {
		put("ConsumerGroupName", consumerGroupName);
	}
}
