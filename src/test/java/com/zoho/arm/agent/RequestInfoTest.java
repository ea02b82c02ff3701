/*
 * Checks the map that RequestInfo.getRequestInfo builds from the current thread's sign-in context.
 * Each test sets the user, token type, request, app service and client portal with
 * IAMUtil.setCurrent, and the OAuth token with AccountsUtil, then reads entries of the returned
 * map. clear() resets both contexts after every test, so a test that sets nothing sees an empty
 * context. request() gives each test a servlet request with fixed answers and its own attribute
 * store.
 */
package com.zoho.arm.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.AppService;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.OAuthToken;
import com.adventnet.iam.Ticket;
import com.adventnet.iam.User;
import com.zoho.accounts.AccountsUtil;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RequestInfoTest {

	/**
	 * Resets both per-thread contexts so no test inherits the previous test's user, request or
	 * OAuth token; the test that sets nothing depends on this.
	 */
	@AfterEach
	void clear() {
		IAMUtil.setCurrent(null, null, null, null, null);
		AccountsUtil.setCurrentOAuthToken(null);
	}

	/**
	 * Builds an HttpServletRequest as a dynamic proxy: attributes read and write a private map, a
	 * few methods return fixed values, and any other method returns null.
	 */
	private static HttpServletRequest request(Map<String, Object> given) {
		// Copies into a mutable map because callers pass Map.of, which is immutable, and
		// setAttribute must still work, for example when CommonUtil.getRequestId stores a new
		// request id.
		Map<String, Object> attributes = new HashMap<>(given);
		return (HttpServletRequest) Proxy.newProxyInstance(RequestInfoTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getAttribute" -> attributes.get(args[0]);
				case "setAttribute" -> attributes.put((String) args[0], args[1]);
				case "getRemoteAddr" -> "127.0.0.1";
				case "getMethod" -> "POST";
				// Only the User-Agent header has a value, so RequestInfo's UserAgent entry is
				// "browser" unless another source overrides it.
				case "getHeader" -> "User-Agent".equals(args[0]) ? "browser" : null;
				case "getRequestURL" -> new StringBuffer("http://localhost/page");
				default -> null;
				});
	}

	/**
	 * The raw ticket starts with "mobile", which AccountsAuditConstants reads as TicketType
	 * MOBILE; the token digest must come from the ticket's audit digest, and the raw ticket must
	 * appear in no value.
	 */
	@Test
	void ticketUserGivesTheMaskedAuditDigestNeverTheTicket() throws Exception {
		IAMUtil.setCurrent(new Ticket("a1", "z1", "mobile-raw-ticket", "audit-digest"), IAMUtil.TokenType.TICKET, request(Map.of()),
				new AppService("app1", 2, 77, 3), "portal");
		Map<String, Object> info = RequestInfo.getRequestInfo();
		assertEquals("a1", info.get("Zaid"));
		assertEquals("z1", info.get("Zuid"));
		assertEquals("TICKET", info.get("TokenType"));
		assertEquals("MOBILE", info.get("TicketType"));
		// The expected value comes from the same maskTokenDigest, so this checks which input is
		// masked with which zuid, not the masking itself.
		assertEquals(RequestInfo.maskTokenDigest("z1", "audit-digest"), info.get("TokenDigest"));
		assertFalse(info.containsValue("mobile-raw-ticket"));
		assertEquals("browser", info.get("UserAgent"));
		assertEquals("http://localhost/page", info.get("PageURL"));
		assertEquals("POST", info.get("RequestType"));
		assertEquals("app1", info.get("AppServiceID"));
		// The parent id 77 is a long on AppService and must come out as the string "77".
		assertEquals("77", info.get("ParentAppServiceID"));
		assertEquals(true, info.get("IsClientRequest"));
	}

	/**
	 * With an OAuth token type, TokenDigest masks the REFRESH_TOKEN entry of the token's data and
	 * ActualTokenDigest masks the auth token itself; no request is set here.
	 */
	@Test
	void oauthTokenGivesTheMaskedRefreshAndAuthTokens() throws Exception {
		IAMUtil.setCurrent(new User("a1", "z1"), IAMUtil.TokenType.OAUTHTOKEN, null, null, null);
		AccountsUtil.setCurrentOAuthToken(new OAuthToken("auth-token", Map.of("REFRESH_TOKEN", "refresh-token")));
		Map<String, Object> info = RequestInfo.getRequestInfo();
		assertEquals(RequestInfo.maskTokenDigest("z1", "refresh-token"), info.get("TokenDigest"));
		assertEquals(RequestInfo.maskTokenDigest("z1", "auth-token"), info.get("ActualTokenDigest"));
	}

	/**
	 * For a scheduler token the request attributes X_USER_IP, X_USER_UA and X_USER_UT stand for
	 * the end user: they fill IpAddress, UserAgent and TokenDigest, while RemoteIpAddress keeps
	 * the caller's own address and ActualTokenDigest masks the scheduler's ticket.
	 */
	@Test
	void schedulerTokenTakesTheUsersValuesFromTheRequest() throws Exception {
		IAMUtil.setCurrent(new Ticket("a1", "z1", "scheduler-ticket", null), IAMUtil.TokenType.SCHEDULER_TOKEN,
				request(Map.of("X_USER_IP", "192.0.2.7", "X_USER_UA", "user-browser", "X_USER_UT", "user-token-digest")), null, null);
		Map<String, Object> info = RequestInfo.getRequestInfo();
		assertEquals("192.0.2.7", info.get("IpAddress"));
		assertEquals("127.0.0.1", info.get("RemoteIpAddress"));
		assertEquals("user-browser", info.get("UserAgent"));
		assertEquals(RequestInfo.maskTokenDigest("z1", "user-token-digest"), info.get("TokenDigest"));
		assertEquals(RequestInfo.maskTokenDigest("z1", "scheduler-ticket"), info.get("ActualTokenDigest"));
	}

	/**
	 * Nothing is set, so only entries that need no user, token or request should appear;
	 * TokenDigest may be missing or null, and assertNull accepts either.
	 */
	@Test
	void withoutUserTokenOrRequestOnlyTheServerEntriesAreSet() {
		Map<String, Object> info = RequestInfo.getRequestInfo();
		assertTrue(info.containsKey("ServerIp"));
		assertEquals(Thread.currentThread().getName(), info.get("ThreadName"));
		assertTrue(info.containsKey("RequestID"));
		for (String absent : new String[] { "Zaid", "Zuid", "TicketType", "IpAddress", "PageURL", "AppServiceID" }) {
			assertFalse(info.containsKey(absent), absent);
		}
		assertNull(info.get("TokenDigest"));
		assertEquals(false, info.get("IsClientRequest"));
	}

	/**
	 * The first call stores a request id on the request, so a second call on the same request
	 * returns it again; a new request object starts without one and gets a different id.
	 */
	@Test
	void eachRequestOnAThreadHasItsOwnRequestId() {
		IAMUtil.setCurrent(null, null, request(Map.of()), null, null);
		Object first = RequestInfo.getRequestInfo().get("RequestID");
		assertEquals(first, RequestInfo.getRequestInfo().get("RequestID"));
		IAMUtil.setCurrent(null, null, request(Map.of()), null, null);
		assertNotEquals(first, RequestInfo.getRequestInfo().get("RequestID"));
	}

	/**
	 * The digest is 32 characters long, the same for equal inputs and different when only the zuid
	 * changes; an empty token gives null rather than a digest.
	 */
	@Test
	void maskTokenDigestDependsOnTokenAndZuid() throws Exception {
		String digest = RequestInfo.maskTokenDigest("z1", "token");
		assertEquals(32, digest.length());
		assertEquals(digest, RequestInfo.maskTokenDigest("z1", "token"));
		assertNotEquals(digest, RequestInfo.maskTokenDigest("z2", "token"));
		assertNull(RequestInfo.maskTokenDigest("z1", ""));
	}
}
