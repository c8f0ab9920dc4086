/*
 * An ordered list of records that form one batch, which listeners can iterate and commit in a
 * single call.
 */
package com.zoho.mqueue.consumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BatchedRecords<K, V> implements Iterable<ConsumerRecord<K, V>>{

	private final List<ConsumerRecord<K, V>> records = new ArrayList<>();
	
	void add(ConsumerRecord<K, V> record) {
		records.add(record);
	}
	
	boolean isEmpty() {
		return records.isEmpty();
	}
	
	public int size() {
		return records.size();
	}
	
	ConsumerRecord<K, V> getLastRecord() {
		return records.get(size() - 1);
	}
	
	/**
	 * Commits through the last record only; earlier records get no commit call of their own. An
	 * empty batch throws IndexOutOfBoundsException.
	 */
	public void commitAll() {
		ConsumerRecord<K, V> record = getLastRecord();
		record.commit();
	}

	@Override
	public Iterator<ConsumerRecord<K, V>> iterator() {
		return records.iterator();
	}
}
