/*
 * Drives the agent from main, in order. It sends two events for each of four audit types and one
 * event without AuditedTime or OrgId, updates bob's records by criteria, and queries the last
 * hour. It then registers this host in APP_SERVERS and starts Jetty with the clear-cache servlet
 * and a servlet that prints the request context. Finally it posts to both servlets and stops
 * Jetty. Every step uses the one agent from ARMMessenger.getInstance. The database row is written
 * before the clear-cache post because that post answers for each registered app server.
 */
package example;

import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.Ticket;
import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.audit.common.ErrorCode;
import com.zoho.accounts.audit.common.RESTUtil;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.query.Table;
import com.zoho.arm.agent.ARMAgentClearCache;
import com.zoho.arm.agent.ARMAgentExceptionHandler;
import com.zoho.arm.agent.ARMAgentMessenger;
import com.zoho.arm.agent.ARMMessenger;
import com.zoho.arm.agent.RequestInfo;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

/**
 * The service's part: started with app.home=example and the stand-ins up, it sends, updates and
 * queries audit events of ExampleService, prints the request context of a request to its own
 * servlet, and clears the agent's cache on its app servers.
 */
public class Example {

	/**
	 * Prints what the agent reports instead of sending.
	 */
	public static class PrintingHandler implements ARMAgentExceptionHandler {
		/**
		 * Called with the space, audit type and raw text of an event the agent did not send; the
		 * error code's name leads the printed line.
		 */
		@Override
		public void handleException(String space, String auditType, String auditedData, ErrorCode errorEnum) {
			System.out.println("HANDLER " + errorEnum.getName() + " " + space + "/" + auditType + " " + auditedData);
		}

		/**
		 * The update variant prints the criteria in their JSON form, followed by the update data
		 * that was not applied.
		 */
		@Override
		public void handleException(String auditType, Criteria criteria, String updateData, ErrorCode errorEnum) {
			System.out.println("HANDLER " + errorEnum.getName() + " " + auditType + " " + criteria.toJSON() + " " + updateData);
		}
	}

	/**
	 * Returns a new object on every call, so the chained puts of one event never reach another;
	 * every event is stamped with the current time and belongs to org1.
	 */
	private static JSONObject event(String userId, String action) {
		return new JSONObject().put("AuditedTime", System.currentTimeMillis()).put("UserId", userId).put("OrgId", "org1").put("Action", action);
	}

	public static void main(String[] args) throws Exception {
		ARMAgentMessenger agent = ARMMessenger.getInstance();
		// Each of the four audit types gets one login and one logout, so eight events go out here.
		for (String auditType : List.of("UserActivity", "OrgChange", "TokenUse", "AccessLog")) {
			agent.sendMessage(auditType, event("alice", "login"));
			agent.sendMessage(auditType, event("bob", "logout"));
		}
		// This event lacks AuditedTime and OrgId. As ApiPublishTest shows for such data, a
		// rejection is reported to the exception handler and is not thrown.
		agent.sendMessage("UserActivity", new JSONObject().put("UserId", "carol").put("Action", "login"));
		// Only records whose UserId equals bob are updated; their data becomes the new locked
		// event.
		agent.update("UserActivity", new Criteria("UserId", Criteria.CriteriaComparator.EQUALS, new Object[] { "bob" }), event("bob", "locked"));

		long now = System.currentTimeMillis();
		// The range runs from 3,600,000 ms (one hour) before now to 60,000 ms after, so the events
		// just sent fall inside it; 5 is the largest page size QueryTest accepts.
		SelectQuery query = new SelectQuery(new Table("ExampleService", "UserActivity", now - 3_600_000, now + 60_000))
				.setCriteria(new Criteria("Action", Criteria.CriteriaComparator.IN, new Object[] { "login", "locked" })).setSize(5);
		agent.executeQuery(query).getRecords().forEach(record -> System.out.println("QUERY " + record));

		// The db.url system property must name a database that already has APP_SERVERS, or the
		// insert fails before Jetty starts.
		try (Connection db = DriverManager.getConnection(System.getProperty("db.url"));
				PreparedStatement insert = db.prepareStatement("INSERT INTO APP_SERVERS (IP_ADDRESS, GRID_NAME) VALUES (?, ?)")) {
			insert.setString(1, "127.0.0.1");
			insert.setString(2, "example-grid");
			insert.executeUpdate();
		}
		Server jetty = new Server(new InetSocketAddress("127.0.0.1", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		// Both internal URLs are served by the same servlet class. CLEARCACHE answers for every
		// registered app server, and INTERCLEARCACHE clears this JVM's cached agent.
		context.addServlet(ARMAgentClearCache.class, ARMAgent.InternalAPI.CLEARCACHE.getUrl());
		context.addServlet(ARMAgentClearCache.class, ARMAgent.InternalAPI.INTERCLEARCACHE.getUrl());
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest request, HttpServletResponse response) {
				// The ticket must be set as the current identity before getRequestInfo, which
				// reads it together with this request.
				IAMUtil.setCurrent(new Ticket("1001", "2002", "web-ticket", "ticket-audit-digest"), IAMUtil.TokenType.TICKET, request, null, null);
				System.out.println("REQUESTINFO " + RequestInfo.getRequestInfo());
				// Resets the identity set above once the context has been printed.
				IAMUtil.setCurrent(null, null, null, null, null);
			}
		}), "/account");
		jetty.setHandler(context);
		jetty.start();
		try {
			post("/account");
			// The clear-cache answer arrives URL-encoded, so it is decoded before printing.
			System.out.println("CLEARCACHE " + URLDecoder.decode(post(ARMAgent.InternalAPI.CLEARCACHE.getUrl()), StandardCharsets.UTF_8));
		} finally {
			// Runs in finally, so the port is released even when a post throws.
			jetty.stop();
		}
	}

	/**
	 * Posts an empty body to the local Jetty with two 5000 ms timeouts and returns the response
	 * text.
	 */
	private static String post(String path) throws Exception {
		return RESTUtil.httpConnectWithException(CommonUtil.Operation.POST, "http://127.0.0.1:8080" + path, "", null, 5000, 5000, null);
	}
}
