/*
 * Plain stand-in for the sign-in library's request helpers. The current user, token type, request,
 * app service and client portal are per-thread values that the host sets with setCurrent; with
 * none set, every getter answers null.
 */
package com.adventnet.iam;

import javax.servlet.http.HttpServletRequest;

public final class IAMUtil {

	public enum TokenType {
		TICKET, SIGNIN_TOKEN, OAUTHTOKEN, ZAPIKEY, SCHEDULER_TOKEN
	}

	private record Current(User user, TokenType tokenType, HttpServletRequest request, AppService appService, String clientPortal) {
	}

	private static final ThreadLocal<Current> CURRENT = ThreadLocal.withInitial(() -> new Current(null, null, null, null, null));

	private IAMUtil() {
	}

	/**
	 * Sets the current thread's request context; nulls clear it.
	 */
	public static void setCurrent(User user, TokenType tokenType, HttpServletRequest request, AppService appService, String clientPortal) {
		CURRENT.set(new Current(user, tokenType, request, appService, clientPortal));
	}

	public static User getCurrentActualUser() {
		return CURRENT.get().user();
	}

	public static TokenType getCurrentTokenType() {
		return CURRENT.get().tokenType();
	}

	public static HttpServletRequest getCurrentRequest() {
		return CURRENT.get().request();
	}

	public static AppService getCurrentAppService() {
		return CURRENT.get().appService();
	}

	public static String getCurrentClientPortal() {
		return CURRENT.get().clientPortal();
	}

	/**
	 * The current user's ticket, when that user signed in with one.
	 */
	public static String getCurrentTicket() {
		User user = getCurrentActualUser();
		return user instanceof Ticket ? ((Ticket) user).getTicket() : null;
	}

	public static String getUserAgent(HttpServletRequest request) {
		return request.getHeader("User-Agent");
	}

	public static String getRemoteIPAddress(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	public static boolean isValid(Object value) {
		return value != null && !value.toString().trim().isEmpty();
	}
}
