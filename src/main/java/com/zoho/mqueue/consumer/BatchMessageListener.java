/*
 * Callback that receives each batch of records a consumer collects.
 */
package com.zoho.mqueue.consumer;

public interface BatchMessageListener<K, V> {
	
	void processMessage(BatchedRecords<K, V> bRecords);
}
