/*
 * Stand-in for the storage library's sort column, written from its callers: a field, or a
 * function, and a direction.
 */
package com.zoho.accounts.fw.storage.query;

import com.zoho.accounts.audit.common.VOBase;

import java.util.Map;

public class SortColumn extends VOBase {

	@SerializeField
	private String field;
	@SerializeField
	private boolean ascending;
	@SerializeField
	private QueryFunction function;

	/**
	 * No order.
	 */
	SortColumn() {
	}

	public SortColumn(String field, boolean ascending) {
		this.field = field;
		this.ascending = ascending;
	}

	public String getField() {
		return field;
	}

	public boolean hasFunction() {
		return function != null;
	}

	public QueryFunction getFunction() {
		return function;
	}

	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector) {
		return collector;
	}
}
