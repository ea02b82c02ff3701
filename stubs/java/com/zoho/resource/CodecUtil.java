/*
 * Stand-in for the host's codec helpers: a SHA-512 hash keyed by a prefix, in hex.
 */
package com.zoho.resource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

public final class CodecUtil {

	private CodecUtil() {
	}

	/**
	 * Hashes the key (when not null), then each value, each followed by a zero byte, and keeps the
	 * first length hex characters.
	 */
	public static String getTruncatedSHA512Hash(String key, int length, String[] values) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-512");
		if (key != null) {
			digest.update(key.getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
		}
		for (String value : values) {
			digest.update(value.getBytes(StandardCharsets.UTF_8));
			digest.update((byte) 0);
		}
		return HexFormat.of().formatHex(digest.digest()).substring(0, length);
	}
}
