/*
 * Checks sending and updating over the API transport against the test server. The server's
 * stored-record list is read live, so each test notes its size first and inspects only the records
 * added after that point. The second test shows that rejected sends, rejected updates and sends to
 * an unknown space are reported to the handler and not thrown. Their codes are read back through
 * TestSupport.
 */
package com.zoho.arm.agent;

import static com.zoho.arm.agent.TestSupport.API_TYPE;
import static com.zoho.arm.agent.TestSupport.SERVER;
import static com.zoho.arm.agent.TestSupport.SERVICE;
import static com.zoho.arm.agent.TestSupport.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.accounts.audit.common.ARMAgent.ARMAgentFeature;
import com.zoho.accounts.fw.storage.query.Criteria;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ApiPublishTest {

	@Test
	void sendsToTheDefaultAndAnotherSpaceAndUpdatesTheMatchingRecord() throws Exception {
		ARMMessenger agent = TestSupport.start(TestSupport.config());
		// This is a live view of the server's records, so before marks where this test's records
		// begin.
		List<JSONObject> all = SERVER.getRecords(SERVICE, API_TYPE);
		int before = all.size();
		agent.sendMessage(API_TYPE, event("u1", "o1", "login"));
		// The user id carries &, =, + and %, so the assertions show these characters reach the
		// server unchanged.
		agent.sendMessage("Org", API_TYPE, event("u2&x=1+%", "o1", "login"));

		// A subList of the live list, so it also reflects the update below changing these records
		// in place.
		List<JSONObject> kept = all.subList(before, all.size());
		assertEquals(2, kept.size());
		// The key is v2_ followed by service, space and audit type joined by underscores; the
		// default space is the service name, so it appears twice here.
		assertEquals("v2_TestService_TestService_Activity", kept.get(0).getString("kafkaKey"));
		assertEquals("v2_TestService_Org_Activity", kept.get(1).getString("kafkaKey"));
		assertEquals("Org", kept.get(1).getString("space"));
		assertEquals("u1", kept.get(0).getJSONObject("data").getString("UserId"));
		JSONObject stats = kept.get(0).getJSONObject("stats");
		assertEquals(API_TYPE, stats.getString("auditType"));
		assertEquals(SERVICE, stats.getString("serviceName"));
		// The server stamps the request after the agent stamps the send, so apiReqTime is never
		// earlier than serviceMsgSentTime.
		assertTrue(stats.getLong("apiReqTime") >= stats.getLong("serviceMsgSentTime"));

		// Matches only u2's record in o1, so the first record keeps login.
		agent.update(API_TYPE, new Criteria("UserId", Criteria.CriteriaComparator.EQUALS, new Object[] { "u2&x=1+%" }).and("OrgId", Criteria.CriteriaComparator.EQUALS, new Object[] { "o1" }),
				new JSONObject().put("AuditedTime", System.currentTimeMillis()).put("Action", "locked"));
		assertEquals("login", kept.get(0).getJSONObject("data").getString("Action"));
		assertEquals("locked", kept.get(1).getJSONObject("data").getString("Action"));
		assertTrue(TestSupport.HANDLED.isEmpty());
	}

	@Test
	void reportsRejectedEventsToTheHandlerWithoutThrowing() throws Exception {
		ARMMessenger agent = TestSupport.start(TestSupport.config());
		List<JSONObject> kept = SERVER.getRecords(SERVICE, API_TYPE);
		int before = kept.size();
		// Lacks the other fields that event() sets, so it is reported as AG110.
		agent.sendMessage(API_TYPE, new JSONObject().put("UserId", "u1"));
		// A field the audit type does not declare gives AG110.
		agent.sendMessage(API_TYPE, event("u1", "o1", "login").put("Undeclared", "x"));
		// A number in place of the string UserId gives AG110.
		agent.sendMessage(API_TYPE, event("u1", "o1", "login").put("UserId", 5));
		// An update without AuditedTime gives AG110, and the handler receives its criteria.
		agent.update(API_TYPE, new Criteria("UserId", Criteria.CriteriaComparator.EQUALS, new Object[] { "u1" }), new JSONObject().put("Action", "x"));
		// An unknown space gives AG117.
		agent.sendMessage("Elsewhere", API_TYPE, event("u1", "o1", "login"));
		assertEquals(List.of(AgentErrorCode.AG110, AgentErrorCode.AG110, AgentErrorCode.AG110, AgentErrorCode.AG110, AgentErrorCode.AG117),
				TestSupport.handledCodes());
		assertEquals("UserId", TestSupport.HANDLED.get(3).criteria().getField());
		// None of the five rejected calls added a record.
		assertEquals(before, kept.size());

		// With produce validation turned off, the undeclared field passes and the record is kept.
		agent = TestSupport.start(TestSupport.config().setProduceDataValidationStatus(false));
		agent.sendMessage(API_TYPE, event("u1", "o1", "login").put("Undeclared", "x"));
		assertEquals(before + 1, kept.size());

		// With only Query enabled, both the send and the update report AG111.
		agent = TestSupport.start(TestSupport.config().addAgentFeature(List.of(ARMAgentFeature.Query)));
		agent.sendMessage(API_TYPE, event("u1", "o1", "login"));
		agent.update(API_TYPE, new Criteria("UserId", Criteria.CriteriaComparator.EQUALS, new Object[] { "u1" }), event("u1", "o1", "x"));
		assertEquals(List.of(AgentErrorCode.AG111, AgentErrorCode.AG111), TestSupport.handledCodes());

		agent = TestSupport.start(TestSupport.config());
		// The server's config is replaced after the agent has started; the next send then reports
		// AG112 and nothing is kept.
		SERVER.register(new AgentDynamicConfig.AgentDynamicConfigBuilder(SERVICE).addAgentFeature(List.of(ARMAgentFeature.Produce)));
		agent.sendMessage(API_TYPE, event("u1", "o1", "login"));
		assertEquals(List.of(AgentErrorCode.AG112), TestSupport.handledCodes());
		assertEquals(before + 1, kept.size());
	}
}
