/*
 * Stand-in for the monitoring agent's request record. A completed request is kept in memory by
 * InstrumentManager.
 */
package com.zoho.instrument;

public class Request {

	public enum requestType {
		MQCONSUMER_REQUEST
	}

	private String url;
	private String urlGroupName;
	private int type;

	public void setURL(String url) {
		this.url = url;
	}

	public void setUrlGroupName(String urlGroupName) {
		this.urlGroupName = urlGroupName;
	}

	public void setRequestType(int type) {
		this.type = type;
	}

	public void complete() {
		InstrumentManager.COMPLETED.add(this);
	}

	public String getURL() {
		return url;
	}

	public String getUrlGroupName() {
		return urlGroupName;
	}

	public int getRequestType() {
		return type;
	}
}
