/*
 * Sends nine records over the API transport once, then queries them through the agent. It checks
 * time-range and shard filtering, scrolling past the page size, per-value counts, and the rules
 * whose breach fails with QE102 or QE101. All tests share the static agent and one data set. The
 * rule test restarts the agent with Produce only and then restarts it with the full config, so
 * tests that run afterwards can still query.
 */
package com.zoho.arm.agent;

import static com.zoho.arm.agent.TestSupport.API_TYPE;
import static com.zoho.arm.agent.TestSupport.SERVICE;
import static com.zoho.arm.agent.TestSupport.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.accounts.audit.common.ARMAgent.ARMAgentFeature;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.Criteria.CriteriaComparator;
import com.zoho.accounts.fw.storage.query.QueryFunction;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.query.SortColumn;
import com.zoho.accounts.fw.storage.query.Table;
import com.zoho.accounts.fw.storage.response.QueryResponse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Seven records of org o1 within the time range (u1 to u7, even ones "login", odd ones "logout"),
 * one of o1 long before it, and one of o2.
 */
class QueryTest {

	/**
	 * Fixed once, so the range NOW - 60,000 to NOW + 60,000 ms used by table() covers the records
	 * sent in sendRecords.
	 */
	private static final long NOW = System.currentTimeMillis();
	private static ARMMessenger agent;

	@BeforeAll
	static void sendRecords() throws Exception {
		agent = TestSupport.start(TestSupport.config());
		for (int i = 1; i <= 7; i++) {
			// For i from 1 to 7, the even ones (2, 4, 6) log in and the odd ones (1, 3, 5, 7) log
			// out, giving 3 logins and 4 logouts in o1.
			agent.sendMessage(API_TYPE, event("u" + i, "o1", i % 2 == 0 ? "login" : "logout"));
		}
		// AuditedTime 1000 ms puts u8 far before the range, so no query here returns it.
		agent.sendMessage(API_TYPE, event("u8", "o1", "login").put("AuditedTime", 1000L));
		// u9 belongs to o2 and is reached only through the o2 shard.
		agent.sendMessage(API_TYPE, event("u9", "o2", "login"));
	}

	private static Table table(String shard) {
		// The shard identifier is the org id, so table("o1") sees only o1's records; a null shard
		// is refused below.
		return new Table(SERVICE, API_TYPE, NOW - 60_000, NOW + 60_000).setShardIdentifier(shard);
	}

	private static Criteria criteria(String field, CriteriaComparator comparator, Object... values) {
		return new Criteria(field, comparator, values);
	}

	private static List<Object> users(QueryResponse response) {
		return response.getRecords().stream().map(record -> record.get("UserId")).sorted().collect(Collectors.toList());
	}

	@Test
	void returnsTheMatchingRecordsOfTheTimeRangeAndShard() throws Exception {
		QueryResponse response = agent.executeQuery(new SelectQuery(table("o1")).setCriteria(criteria("Action", CriteriaComparator.EQUALS, "login")).setSize(5));
		// u8 logs in within o1 but lies outside the range. The 3 matches fit in a page of 5, so
		// there is no scroll token.
		assertEquals(List.of("u2", "u4", "u6"), users(response));
		assertNull(response.getScroll());

		response = agent.executeQuery(new SelectQuery(table("o2")).setCriteria(criteria("Action", CriteriaComparator.EQUALS, "login")).setSize(5));
		assertEquals(List.of("u9"), users(response));
	}

	@Test
	void scrollsThroughTheRestUntilTheTokenExpires() throws Exception {
		SelectQuery query = new SelectQuery(table("o1")).setCriteria(criteria("Action", CriteriaComparator.IN, "login", "logout")).setSize(5);
		// Seven o1 records match a page of 5, so a scroll token is returned for the remaining 2.
		QueryResponse first = agent.executeQuery(query);
		assertEquals(5, first.getRecords().size());
		// The follow-up query carries no criteria or size; the token alone continues the first
		// query.
		QueryResponse rest = agent.executeQuery(new SelectQuery(table("o1")).setScroll(first.getScroll()));
		assertEquals(2, rest.getRecords().size());
		assertNull(rest.getScroll());

		// The test builds a token whose suffix is a millisecond time already past, and it fails
		// with QE101.
		assertQueryFails(AgentErrorCode.QE101, new SelectQuery(table("o1")).setScroll("expired." + (System.currentTimeMillis() - 1)));
	}

	@Test
	void countsRecordsPerValueOfAFunctionsField() throws Exception {
		QueryResponse response = agent.executeQuery(new SelectQuery(table("o1"))
				.setCriteria(criteria("Action", CriteriaComparator.NOT_IN, "none")).addFunction(new QueryFunction("Action", 5)));
		assertTrue(response.getRecords().isEmpty());
		assertEquals(Map.of("login", 3L, "logout", 4L), response.getAggregations().get("Action"));
	}

	@Test
	void refusesQueriesThatBreakTheRules() throws Exception {
		Criteria login = criteria("Action", CriteriaComparator.EQUALS, "login");
		// An audit type that is not declared fails with QE101, not QE102.
		assertQueryFails(AgentErrorCode.QE101, new SelectQuery(new Table(SERVICE, "Other", 0, NOW)).setCriteria(login));
		// A table without a shard identifier.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table(null)).setCriteria(login));
		// A space other than the service's own.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1").setSpace("Elsewhere")).setCriteria(login));
		// Size 6, one above the 5 accepted elsewhere.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(login).setSize(6));
		// A size combined with a function.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(login).setSize(1).addFunction(new QueryFunction("Action", 5)));
		// A function whose second argument is 6, where 5 is accepted above.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(login).addFunction(new QueryFunction("Action", 6)));
		// A function on UserId; a function on Action is accepted.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(login).addFunction(new QueryFunction("UserId", 5)));
		// A criteria field the audit type does not declare.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(criteria("Undeclared", CriteriaComparator.EQUALS, "x")));
		// IN with four values; IN with two values is accepted in the scroll test.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(criteria("Action", CriteriaComparator.IN, "a", "b", "c", "d")));
		// A number for the string field UserId, refused both alone and inside an or.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(criteria("UserId", CriteriaComparator.EQUALS, 5)));
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(login.or(criteria("UserId", CriteriaComparator.EQUALS, 5))));
		// An include column the audit type does not declare.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(criteria("Action", CriteriaComparator.EQUALS, "x")).addIncludeColumn("Undeclared"));
		// Sorting by UserId.
		assertQueryFails(AgentErrorCode.QE102, new SelectQuery(table("o1")).setCriteria(criteria("Action", CriteriaComparator.EQUALS, "x")).addSortColumn(new SortColumn("UserId", true)));

		// With only Produce enabled, every query fails with QE101.
		agent = TestSupport.start(TestSupport.config().addAgentFeature(List.of(ARMAgentFeature.Produce)));
		assertQueryFails(AgentErrorCode.QE101, new SelectQuery(table("o1")).setCriteria(criteria("Action", CriteriaComparator.EQUALS, "x")));
		// Restores a full agent in the static field for tests that run afterwards.
		agent = TestSupport.start(TestSupport.config());
	}

	private static void assertQueryFails(AgentErrorCode code, SelectQuery query) {
		ARMException failure = assertThrows(ARMException.class, () -> agent.executeQuery(query));
		// The failure's message is shown when the code differs.
		assertEquals(code, failure.getErrorCode(), failure.getMessage());
	}
}
