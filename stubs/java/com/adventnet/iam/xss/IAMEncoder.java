/*
 * Stand-in for the host's output encoder: UTF-8 form encoding.
 */
package com.adventnet.iam.xss;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class IAMEncoder {

	private IAMEncoder() {
	}

	public static String encodeURL(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
