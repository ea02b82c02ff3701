/*
 * Stand-in for the audit library's common helpers, written from their callers. Host settings come
 * from Configuration. The request id belongs to the sign-in stand-in's current request, kept as a
 * request attribute; with no current request it is one id per thread. The request type is that
 * request's HTTP method, none without a request.
 */
package com.zoho.accounts.audit.common;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public final class CommonUtil {

	public enum Operation {
		POST, PUT
	}

	private static final String REQUEST_ID_ATTRIBUTE = "RequestID";
	private static final ThreadLocal<String> REQUEST_ID = ThreadLocal.withInitial(() -> UUID.randomUUID().toString());

	private CommonUtil() {
	}

	public static boolean isValid(String value) {
		return value != null && !value.trim().isEmpty();
	}

	public static boolean isValid(Map<?, ?> map) {
		return isValidMap(map);
	}

	public static boolean isValidCollection(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	public static boolean isValidMap(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	public static boolean isValidJSON(JSONObject json) {
		return json != null && !json.isEmpty();
	}

	/**
	 * Converts the text to the type of def: Integer, Long or Boolean; any other def keeps the text.
	 */
	public static Object convertValue(String value, Object def) {
		if (def instanceof Integer) {
			return Integer.valueOf(value.trim());
		}
		if (def instanceof Long) {
			return Long.valueOf(value.trim());
		}
		if (def instanceof Boolean) {
			return Boolean.valueOf(value.trim());
		}
		return value;
	}

	public static String getLogMessage(Object... parts) {
		StringBuilder message = new StringBuilder();
		for (Object part : parts) {
			message.append(part);
		}
		return message.toString();
	}

	public static String getLocalHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}

	public static String getZACGridName() {
		return Configuration.getString("grid.name");
	}

	public static String getRequestId() {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		if (request == null) {
			return REQUEST_ID.get();
		}
		if (request.getAttribute(REQUEST_ID_ATTRIBUTE) == null) {
			request.setAttribute(REQUEST_ID_ATTRIBUTE, UUID.randomUUID().toString());
		}
		return (String) request.getAttribute(REQUEST_ID_ATTRIBUTE);
	}

	public static String getRequestType() {
		HttpServletRequest request = IAMUtil.getCurrentRequest();
		return request == null ? null : request.getMethod();
	}

	public static String getOriginatedDeployment() {
		return Configuration.getString("de.name");
	}

	/**
	 * Adds the signature header to the given map and returns that map.
	 */
	public static Map<String, String> getISCSignatureHeader(Map<String, String> header) {
		header.put("iscsignature", SecurityUtil.sign());
		return header;
	}

	/**
	 * Adds the sender's host address and request id to the given object and returns that object.
	 */
	public static JSONObject addBasicInfo(JSONObject data) {
		data.put("ServerIp", getLocalHostAddress());
		data.put("RequestID", getRequestId());
		return data;
	}
}
