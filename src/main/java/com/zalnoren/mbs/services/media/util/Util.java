/*
 * Helpers for media locators of the form <protocol>://<rest>.
 */
package com.zalnoren.mbs.services.media.util;

public class Util {

	private static final String FILE = "file://";

	/**
	 * Returns the path of a file:// locator, or null for any other locator.
	 */
	public static String getFilePath(String uri) {
		return uri.startsWith(FILE) ? uri.substring(FILE.length()) : null;
	}

	/**
	 * Returns the protocol of the locator in lower case, or "" when it has none.
	 */
	public static String getProtocolType(String uri) {
		int pos = uri.indexOf("://");
		return pos == -1 ? "" : uri.substring(0, pos).toLowerCase();
	}
}
