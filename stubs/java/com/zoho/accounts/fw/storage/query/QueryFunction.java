/*
 * Stand-in for the storage library's query function, written from its callers: counts per value of
 * a field, at most size values, with an optional sub-function and order.
 */
package com.zoho.accounts.fw.storage.query;

import com.zoho.accounts.audit.common.VOBase;

import java.util.Map;

public class QueryFunction extends VOBase {

	@SerializeField
	private String field;
	@SerializeField
	private int size;
	@SerializeField
	private QueryFunction subFunction;
	@SerializeField
	private SortColumn order = new SortColumn();

	private QueryFunction() {
	}

	public QueryFunction(String field, int size) {
		this.field = field;
		this.size = size;
	}

	public String getField() {
		return field;
	}

	public int getSize() {
		return size;
	}

	public boolean hasSubFunction() {
		return subFunction != null;
	}

	public QueryFunction getSubFunction() {
		return subFunction;
	}

	/**
	 * Never null; without an order set, an order with no field or function.
	 */
	public SortColumn getOrder() {
		return order;
	}

	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector) {
		return collector;
	}
}
