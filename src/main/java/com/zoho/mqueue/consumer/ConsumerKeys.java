/*
 * Lists Kafka consumer settings, each with the default it starts from; null means no default is
 * set. getKey returns the Kafka setting name, and getMQKey returns the same name under the
 * mqueue.consumer. prefix, for example mqueue.consumer.enable.auto.commit.
 */
package com.zoho.mqueue.consumer;

import com.zoho.mqueue.ClientKeys;

import org.apache.kafka.clients.consumer.ConsumerConfig;

enum ConsumerKeys implements ClientKeys {
  /**
   * Auto-commit is off because offsets are committed explicitly through CommitManager.
   */
  ENABLE_AUTO_COMMIT_CONFIG(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false"),
  AUTO_OFFSET_RESET_CONFIG(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest"),
  AUTO_COMMIT_INTERVAL_MS_CONFIG(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG,  null),
  /**
   * Both fetch limits default to 1048576 bytes, which is 1 MiB.
   */
  MAX_FETCH_BYTES_CONFIG(ConsumerConfig.FETCH_MAX_BYTES_CONFIG, "1048576"),
  MAX_PARTITION_FETCH_BYTES_CONFIG(ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG, "1048576"),
  FETCH_MIN_BYTES_CONFIG(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, null),
  REQUEST_TIMEOUT_MS_CONFIG(ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG, null),
  CLIENT_ID_CONFIG(ConsumerConfig.CLIENT_ID_CONFIG, null),
  MAX_POLL_INTERVAL_MS_CONFIG(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, null),
  SESSION_TIMEOUT_MS_CONFIG(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "10000"),
  CONNECTIONS_MAX_IDLE_MS_CONFIG(ConsumerConfig.CONNECTIONS_MAX_IDLE_MS_CONFIG, null),
  PARTITION_ASSIGNMENT_STRATEGY_CONFIG(ConsumerConfig.PARTITION_ASSIGNMENT_STRATEGY_CONFIG,  null),
  /**
   * Records from aborted transactions are not returned to the consumer.
   */
  ISOLATION_LEVEL_CONFIG(ConsumerConfig.ISOLATION_LEVEL_CONFIG,  "read_committed");

  private static final String MQ_CONSUMER_KEY = "mqueue.consumer.";

  private final String key;
  private final String defaultValue;

  ConsumerKeys(String key, String defaultValue) {
    this.key = key;
    this.defaultValue = defaultValue;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public String getMQKey() {
    return MQ_CONSUMER_KEY + key;
  }

  @Override
  public String getDefaultValue() {
    return defaultValue;
  }
}
