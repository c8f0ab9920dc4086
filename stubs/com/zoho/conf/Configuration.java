/*
 * Stand-in for the host's configuration service. Values are Java system properties, read at each
 * call. The host changes a value with setProperty, which tells the listeners registered for that
 * key.
 */
package com.zoho.conf;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Configuration {

	private static final Map<String, List<ConfigurationListener>> LISTENERS = new ConcurrentHashMap<>();

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static int getInteger(String key, int defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public static long getLong(String key, long defaultValue) {
		String value = getString(key);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	public static void registerKeys(Set<String> keys, ConfigurationListener listener) {
		for (String key : keys) {
			LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
		}
	}

	/**
	 * Sets the value (null removes it), then calls valueChanged on each listener registered for
	 * the key.
	 */
	public static void setProperty(String key, String value) {
		if (value == null) {
			System.clearProperty(key);
		} else {
			System.setProperty(key, value);
		}
		for (ConfigurationListener listener : LISTENERS.getOrDefault(key, List.of())) {
			listener.valueChanged(key, value);
		}
	}
}
