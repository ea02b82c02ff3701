/*
 * Stand-in for the storage library's select query, written from its callers: tables, criteria,
 * size, functions, columns, and a scroll token that continues an earlier query. It travels as JSON.
 */
package com.zoho.accounts.fw.storage.query;

import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.audit.common.VOBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SelectQuery extends VOBase {

	@SerializeField
	private List<Table> table = new ArrayList<>();
	@SerializeField
	private Criteria criteria;
	@SerializeField
	private int size;
	@SerializeField
	private List<QueryFunction> function = new ArrayList<>();
	@SerializeField
	private List<String> includeColumn = new ArrayList<>();
	@SerializeField
	private List<String> excludeColumn = new ArrayList<>();
	@SerializeField
	private List<SortColumn> sortColumn = new ArrayList<>();
	@SerializeField
	private String scroll;

	private SelectQuery() {
	}

	public SelectQuery(Table table) {
		this.table.add(table);
	}

	public List<Table> getTable() {
		return table;
	}

	public boolean hasCriteria() {
		return criteria != null;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public SelectQuery setCriteria(Criteria criteria) {
		this.criteria = criteria;
		return this;
	}

	public int getSize() {
		return size;
	}

	public SelectQuery setSize(int size) {
		this.size = size;
		return this;
	}

	public boolean hasFunction() {
		return !function.isEmpty();
	}

	public List<QueryFunction> getFunction() {
		return function;
	}

	public SelectQuery addFunction(QueryFunction queryFunction) {
		function.add(queryFunction);
		return this;
	}

	public boolean hasIncludeColumn() {
		return !includeColumn.isEmpty();
	}

	public List<String> getIncludeColumn() {
		return includeColumn;
	}

	public SelectQuery addIncludeColumn(String column) {
		includeColumn.add(column);
		return this;
	}

	public boolean hasExcludeColumn() {
		return !excludeColumn.isEmpty();
	}

	public List<String> getExcludeColumn() {
		return excludeColumn;
	}

	public boolean hasSortColumn() {
		return !sortColumn.isEmpty();
	}

	public List<SortColumn> getSortColumn() {
		return sortColumn;
	}

	public SelectQuery addSortColumn(SortColumn column) {
		sortColumn.add(column);
		return this;
	}

	public boolean hasScroll() {
		return CommonUtil.isValid(scroll);
	}

	public String getScroll() {
		return scroll;
	}

	public SelectQuery setScroll(String scroll) {
		this.scroll = scroll;
		return this;
	}

	/**
	 * The query as JSON text, with the meta fields when includeMeta is set; loadFromJSON reads it
	 * back.
	 */
	public String toString(boolean includeMeta, int indentFactor) {
		return new JSONObject(serialize(includeMeta)).toString(indentFactor);
	}

	public static SelectQuery loadFromJSON(String json) {
		return deSerializeData(new JSONObject(json).toMap(), true, SelectQuery.class);
	}

	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector) {
		return collector;
	}
}
