/*
 * Stand-in for the monitoring agent's call record: what a call was, when it ran and how it ended.
 * Completed calls are kept in memory and sent nowhere.
 */
package com.zoho.instrument.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CommonCall {

	public enum OperationType {
		READ, WRITE, FETCH, COMMIT
	}

	private static final List<CommonCall> COMPLETED = new CopyOnWriteArrayList<>();

	/**
	 * Every value set on the call, by the setter's name without "set", e.g. "Topic".
	 */
	protected final Map<String, Object> values = new ConcurrentHashMap<>();

	private volatile Exception exception;

	protected void put(String name, Object value) {
		if (value != null) {
			values.put(name, value);
		}
	}

	public void setOperation(int operation) {
		put("Operation", OperationType.values()[operation]);
	}

	public void setStartTime(long startTime) {
		put("StartTime", startTime);
	}

	public void setEndTime(long endTime) {
		put("EndTime", endTime);
	}

	public void start() {
	}

	public void complete() {
		COMPLETED.add(this);
	}

	public void complete(Exception exception) {
		this.exception = exception;
		complete();
	}

	public Object get(String name) {
		return values.get(name);
	}

	public Exception getException() {
		return exception;
	}

	public static List<CommonCall> getCompletedCalls() {
		return COMPLETED;
	}
}
