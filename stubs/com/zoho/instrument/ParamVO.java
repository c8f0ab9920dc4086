/*
 * Stand-in for the monitoring agent's time-series point: a named value at a time.
 */
package com.zoho.instrument;

public class ParamVO {

	public enum Scope {
		SERVICE
	}

	final String name;
	final long value;

	public ParamVO(String module, String name, String type, String subType, long time, long value, Scope scope) {
		this.name = String.join("/", module, name, type, subType);
		this.value = value;
	}
}
