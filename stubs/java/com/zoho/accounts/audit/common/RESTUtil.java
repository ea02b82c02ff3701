/*
 * Stand-in for the audit library's REST client, written from its callers: HTTP and HTTPS through
 * HttpURLConnection, with the JVM's own certificate and host-name checks.
 */
package com.zoho.accounts.audit.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;

public final class RESTUtil {

	private RESTUtil() {
	}

	/**
	 * Makes up to retries attempts (at least one) while the connection fails, and throws the last
	 * failure.
	 */
	public static String httpConnectWithRetryWithException(CommonUtil.Operation operation, String url, int connectTimeOut, int readTimeOut,
			String body, Map<String, String> headers, int retries) throws IOException {
		IOException failure = null;
		for (int attempt = 0; attempt < Math.max(1, retries); attempt++) {
			try {
				return httpConnectWithException(operation, url, body, headers, connectTimeOut, readTimeOut, null);
			} catch (IOException e) {
				failure = e;
			}
		}
		throw failure;
	}

	/**
	 * One request. A negative timeout means none, and a null content type sends a form. Returns the
	 * reply body, or null for a reply outside 2xx.
	 */
	public static String httpConnectWithException(CommonUtil.Operation operation, String url, String body, Map<String, String> headers,
			int connectTimeOut, int readTimeOut, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
		try {
			connection.setRequestMethod(operation.name());
			connection.setConnectTimeout(Math.max(0, connectTimeOut));
			connection.setReadTimeout(Math.max(0, readTimeOut));
			connection.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");
			if (headers != null) {
				headers.forEach((name, value) -> {
					if (value != null) {
						connection.setRequestProperty(name, value);
					}
				});
			}
			if (body != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			if (connection.getResponseCode() / 100 != 2) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Form-encodes the entries that have a value.
	 */
	public static String constructQueryParams(Map<String, String> params) {
		StringJoiner query = new StringJoiner("&");
		params.forEach((name, value) -> {
			if (value != null) {
				query.add(URLEncoder.encode(name, StandardCharsets.UTF_8) + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8));
			}
		});
		return query.toString();
	}
}
