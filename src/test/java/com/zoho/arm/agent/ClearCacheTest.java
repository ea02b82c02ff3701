/*
 * Runs the clear-cache servlet in a real Jetty against an in-memory H2 list of app servers and
 * posts to both internal URLs. INTERCLEARCACHE clears this JVM's cached agent, so the next
 * getInstance fetches the server's newest config. CLEARCACHE answers with one entry per app server
 * IP, holding either success or an error message.
 */
package com.zoho.arm.agent;

import static com.zoho.arm.agent.TestSupport.SERVER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.audit.common.RESTUtil;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The servlet in Jetty on 127.0.0.1:8080, and two app servers in the database: this one, and
 * 127.0.0.2, where nothing listens.
 */
class ClearCacheTest {

	/**
	 * Started once before all tests and stopped after them.
	 */
	private static Server jetty;

	@BeforeAll
	static void start() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection below closes,
		// so the servlet later sees the rows; INIT runs the table script on each connection.
		System.setProperty("db.url", "jdbc:h2:mem:clearcache;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'stubs/appservers.sql'");
		try (Connection db = DriverManager.getConnection(System.getProperty("db.url"));
				PreparedStatement insert = db.prepareStatement("INSERT INTO APP_SERVERS (IP_ADDRESS, GRID_NAME) VALUES (?, ?)")) {
			// Two servers are registered, and only the first has a listener, so the answer shows
			// one success and one failure.
			for (String ip : List.of("127.0.0.1", "127.0.0.2")) {
				insert.setString(1, ip);
				// Each IP gets its own grid name, for example grid-127.0.0.2.
				insert.setString(2, "grid-" + ip);
				insert.executeUpdate();
			}
		}
		jetty = new Server(new InetSocketAddress("127.0.0.1", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		context.addServlet(ARMAgentClearCache.class, ARMAgent.InternalAPI.CLEARCACHE.getUrl());
		context.addServlet(ARMAgentClearCache.class, ARMAgent.InternalAPI.INTERCLEARCACHE.getUrl());
		jetty.setHandler(context);
		jetty.start();
	}

	@AfterAll
	static void stop() throws Exception {
		jetty.stop();
	}

	private static JSONObject post(ARMAgent.InternalAPI api) throws Exception {
		String answer = RESTUtil.httpConnectWithException(CommonUtil.Operation.POST, "http://127.0.0.1:8080" + api.getUrl(), "", null, 5000, 5000, null);
		// The servlet answers with URL-encoded JSON, which is decoded before parsing.
		return new JSONObject(URLDecoder.decode(answer, StandardCharsets.UTF_8));
	}

	@Test
	void interClearCacheMakesTheNextInstanceFetchTheConfigAgain() throws Exception {
		TestSupport.start(TestSupport.config());
		// The server's config changes after the agent has started; the post below is what makes
		// the agent see it.
		SERVER.register(TestSupport.config().addAgentFeature(List.of(ARMAgent.ARMAgentFeature.Produce)));

		assertEquals("success", post(ARMAgent.InternalAPI.INTERCLEARCACHE).getString("status"));
		ARMMessenger agent = (ARMMessenger) ARMMessenger.getInstance();
		// Produce only, instead of the earlier config's Produce and Query.
		assertEquals(List.of(ARMAgent.ARMAgentFeature.Produce), agent.getInternalAPI().getConfig().agentFeatures());
	}

	@Test
	void clearCacheAsksEveryAppServer() throws Exception {
		JSONObject answer = post(ARMAgent.InternalAPI.CLEARCACHE);
		assertEquals("success", answer.getString("127.0.0.1"));
		assertEquals(ARMAgent.Message.INTERNALCLEARCACHE_EXCEPTION.toString(), answer.getString("127.0.0.2"));
	}
}
