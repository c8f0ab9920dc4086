/*
 * Stand-in for the monitoring agent's start-up. It keeps what it was started with in memory and
 * connects to nothing.
 */
package com.zoho.instrument;

import java.util.List;

public class InstrumentInitiator {

	private static volatile List<Object> startArguments;

	public static void initialize(String domain, String port, String configurationFile, boolean enabled) {
		startArguments = List.of(domain, port, configurationFile, enabled);
	}

	/**
	 * Domain, port, configuration file and enabled flag of the last start, or null before one.
	 */
	public static List<Object> getStartArguments() {
		return startArguments;
	}
}
