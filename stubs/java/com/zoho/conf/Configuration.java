/*
 * Stand-in for the host's configuration: each setting is the JVM system property of that name.
 */
package com.zoho.conf;

public final class Configuration {

	private Configuration() {
	}

	public static String getString(String key) {
		return System.getProperty(key);
	}
}
