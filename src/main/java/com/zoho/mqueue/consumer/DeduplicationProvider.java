/*
 * Interface whose default start offset is -1 for every input.
 */
package com.zoho.mqueue.consumer;

public interface DeduplicationProvider {
  default long getStartOffset(String consumerGroup, String topic, int partition) {
    return -1;
  }
}
