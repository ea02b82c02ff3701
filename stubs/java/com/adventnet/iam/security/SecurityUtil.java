/*
 * Plain stand-in for the host's request signing: an HMAC-SHA256 of the current time, keyed by the
 * security.sign.key setting.
 */
package com.adventnet.iam.security;

import com.zoho.conf.Configuration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecurityUtil {

	private SecurityUtil() {
	}

	/**
	 * The time in epoch milliseconds, a dash, and its HMAC in hex.
	 */
	public static String sign() {
		try {
			String time = String.valueOf(System.currentTimeMillis());
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(Configuration.getString("security.sign.key").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return time + "-" + HexFormat.of().formatHex(mac.doFinal(time.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot sign", e);
		}
	}
}
