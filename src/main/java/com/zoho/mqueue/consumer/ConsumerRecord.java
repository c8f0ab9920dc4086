package com.zoho.mqueue.consumer;

import com.zoho.instrument.common.KafkaCall;
import com.zoho.mqueue.ObjectByteConverter;

import java.util.OptionalLong;

public abstract class ConsumerRecord<K, V> {
  protected final long offset;
  protected final K key;
  protected final V message;
  protected final int partition;
  protected final String topic;
  protected final long timestamp;
  protected final int keySize;
  protected final int valueSize;
  protected final String groupName;
  protected final OptionalLong approximateLag;

  ConsumerRecord(String groupName, org.apache.kafka.clients.consumer.ConsumerRecord<byte[], byte[]> record,
                 boolean isAsByteArray, OptionalLong approximateLag) throws Exception {

    byte[] keyVal = record.key();
    if (keyVal != null) {
      this.key = isAsByteArray ? (K) keyVal : (K) ObjectByteConverter.deserialize(keyVal);
    } else {
      this.key = null;
    }
    this.message = isAsByteArray ? (V) record.value() : (V) ObjectByteConverter.deserialize(record.value());
    this.offset = record.offset();
    this.topic = record.topic();
    this.partition = record.partition();
    this.keySize = record.serializedKeySize();
    this.valueSize = record.serializedValueSize();
    this.timestamp = record.timestamp();
    this.groupName = groupName;
    this.approximateLag = approximateLag;
  }

  /**
   * The message of this record
   *
   * @return A message object.
   */
  public V getMessage() {
    return message;
  }

  /**
   * Key of this record
   *
   * @return Key if present else null
   */
  public K getKey() {
    return key;
  }

  /**
   * Offset of this record
   *
   * @return offset
   */
  public long getOffset() {
    return offset;
  }

  /**
   * Partition of this record
   *
   * @return partition
   */
  public int getPartition() {
    return partition;
  }

  /**
   * Topic of this record
   *
   * @return topic
   */
  public String getTopic() {
    return topic;
  }

  void instrument(KafkaCall kcall) {
    long recordSize = keySize + valueSize;

    kcall.setRx(recordSize);
    kcall.setMessageSize(recordSize);
    kcall.setTopic(topic);
    kcall.setPartition(partition);
    kcall.setKeySize(keySize);
    kcall.setValueSize(valueSize);
    kcall.setOffset(offset);
    kcall.setConsumerGroupName(groupName);
  }

  /**
   * Get the timestamp
   *
   * @return Returns time in millis
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Key size of this record
   *
   * @return key size in bytes
   */
  public int getKeySize() {
    return keySize;
  }

  /**
   * Value size of this record
   *
   * @return value size in bytes
   */
  public int getValueSize() {
    return valueSize;
  }

  /**
   * Approximate lag for the record; empty if the lag cannot be determined.
   *
   * @return the lag
   */
  public OptionalLong getApproximateLag() {
    return approximateLag;
  }

  /**
   * Return the delay time in milli seconds from produce to consumer
   *
   * @return get processing delay in millis by substracting timestamp from current time
   */
  public long getProcessingDelay() {
    return System.currentTimeMillis() - timestamp;
  }

  /**
   * Commit offet of this record, without propagating failures
   */
  public abstract void commit();

  /**
   * Commit offet of this record in sync manner
   *
   * @throws Exception if failed to commit offset to kafka
   */
  public abstract void commitSync() throws Exception;

  /**
   * Commit offet of this record in async manner
   */
  public abstract void commitAsync();
}
