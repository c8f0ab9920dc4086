/*
 * Stand-in for the host's configuration listener: told of each change to a key it registered.
 */
package com.zoho.conf;

public interface ConfigurationListener {

	void valueChanged(String key, String value);
}
