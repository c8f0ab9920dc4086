/*
 * A java.util.logging handler that capture attaches to each named logger; it stores each published
 * record's formatted message, and close detaches it from those same loggers.
 */
package com.zoho.mqueue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Test helper: keeps the formatted messages that the named loggers log.
 */
public final class LogLines extends Handler {

	/**
	 * Copy-on-write because loggers may publish from other threads while a test reads the list.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<>();
	private final List<Logger> loggers;

	private LogLines(List<Logger> loggers) {
		this.loggers = loggers;
	}

	public static LogLines capture(String... loggerNames) {
		LogLines capture = new LogLines(Arrays.stream(loggerNames).map(Logger::getLogger).toList());
		capture.loggers.forEach(logger -> logger.addHandler(capture));
		return capture;
	}

	@Override
	public void publish(LogRecord record) {
		// formatMessage fills in the record's parameters only, with no timestamp or level.
		lines.add(new SimpleFormatter().formatMessage(record));
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		loggers.forEach(logger -> logger.removeHandler(this));
	}
}
