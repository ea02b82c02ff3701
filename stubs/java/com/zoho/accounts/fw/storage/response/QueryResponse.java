/*
 * Stand-in for the storage library's query response, written from its callers: the matched
 * records, a scroll token while more remain, the counts of each function, and the query asked.
 */
package com.zoho.accounts.fw.storage.response;

import com.zoho.accounts.audit.common.VOBase;
import com.zoho.accounts.fw.storage.query.SelectQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryResponse extends VOBase {

	@SerializeField
	private List<Map<String, Object>> records = new ArrayList<>();
	@SerializeField
	private String scroll;
	@SerializeField
	private Map<String, Map<String, Long>> aggregations = new HashMap<>();

	private SelectQuery query;

	private QueryResponse() {
	}

	public QueryResponse(List<Map<String, Object>> records, String scroll, Map<String, Map<String, Long>> aggregations) {
		this.records = records;
		this.scroll = scroll;
		this.aggregations = aggregations;
	}

	public List<Map<String, Object>> getRecords() {
		return records;
	}

	/**
	 * The token that continues the query, or null when no records remain.
	 */
	public String getScroll() {
		return scroll;
	}

	/**
	 * Per function field, the count of records per value.
	 */
	public Map<String, Map<String, Long>> getAggregations() {
		return aggregations;
	}

	public SelectQuery getQuery() {
		return query;
	}

	public void setQuery(SelectQuery query) {
		this.query = query;
	}

	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector) {
		return collector;
	}
}
