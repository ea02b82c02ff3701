/*
 * Stand-in for the storage library's query criteria, written from its callers: a condition on one
 * field, with AND and OR sub-criteria, that travels as JSON.
 */
package com.zoho.accounts.fw.storage.query;

import com.zoho.accounts.audit.common.VOBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Criteria extends VOBase {

	public enum CriteriaComparator {
		EQUALS, IN, NOT_IN, BETWEEN;

		public boolean isValueMandatory() {
			return true;
		}
	}

	@SerializeField
	private String field;
	@SerializeField
	private CriteriaComparator comparator;
	@SerializeField
	private Object[] value;
	@SerializeField
	private List<Criteria> and = new ArrayList<>();
	@SerializeField
	private List<Criteria> or = new ArrayList<>();

	/**
	 * An empty criteria, which holds no condition of its own.
	 */
	public Criteria() {
	}

	public Criteria(String field, CriteriaComparator comparator, Object[] value) {
		this.field = field;
		this.comparator = comparator;
		this.value = value;
	}

	public Criteria and(Criteria criteria) {
		and.add(criteria);
		return this;
	}

	public Criteria and(String field, CriteriaComparator comparator, Object[] value) {
		return and(new Criteria(field, comparator, value));
	}

	public Criteria or(Criteria criteria) {
		or.add(criteria);
		return this;
	}

	public String getField() {
		return field;
	}

	public CriteriaComparator getComparator() {
		return comparator;
	}

	public Object[] getValue() {
		return value;
	}

	public boolean isEmptyCriteria() {
		return field == null;
	}

	public boolean hasSubCriteria() {
		return hasAND() || hasOR();
	}

	public boolean hasAND() {
		return !and.isEmpty();
	}

	public List<Criteria> getAND() {
		return and;
	}

	public boolean hasOR() {
		return !or.isEmpty();
	}

	public List<Criteria> getOR() {
		return or;
	}

	public JSONObject toJSON() {
		return new JSONObject(serialize(true));
	}

	public static Criteria loadFromJSON(String json) {
		return deSerializeData(new JSONObject(json).toMap(), true, Criteria.class);
	}

	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector) {
		return collector;
	}
}
