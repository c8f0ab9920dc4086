/*
 * Stand-in for the monitoring agent's time series. It keeps the highest value of each series in
 * memory and sends nothing.
 */
package com.zoho.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TimeSeries {

	private static final Map<String, Long> MAXIMA = new ConcurrentHashMap<>();

	public static void max(ParamVO point) {
		MAXIMA.merge(point.name, point.value, Math::max);
	}

	/**
	 * The highest value of the series "module/name/type/subType", or null if none was given.
	 */
	public static Long getMax(String series) {
		return MAXIMA.get(series);
	}
}
