/*
 * Stand-in for the monitoring agent's per-thread request tracking. Completed requests are kept in
 * memory and sent nowhere.
 */
package com.zoho.instrument;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InstrumentManager {

	static final List<Request> COMPLETED = new CopyOnWriteArrayList<>();
	private static final ThreadLocal<Request> CURRENT = new ThreadLocal<>();

	public static void startInstrumentation() {
		CURRENT.set(new Request());
	}

	public static Request getCurrentRequest() {
		return CURRENT.get();
	}

	public static void finishInstrumentation() {
		CURRENT.remove();
	}

	public static List<Request> getCompletedRequests() {
		return COMPLETED;
	}
}
