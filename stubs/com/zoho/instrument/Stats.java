/*
 * Stand-in for the monitoring agent's counters. It keeps them in memory and sends nothing.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Stats {

	public enum Scope {
		GLOBAL
	}

	private static final Map<String, Long> COUNTERS = new ConcurrentHashMap<>();

	public static void increment(String param, long time, long value) {
		COUNTERS.merge(param, value, Long::sum);
	}

	public static void meter(Scope scope, String param, long time, long value) {
		COUNTERS.merge(scope + ":" + param, value, Long::sum);
	}

	public static long getCount(String param) {
		return COUNTERS.getOrDefault(param, 0L);
	}
}
