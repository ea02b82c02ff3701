/*
 * Stand-in for the storage library's query table, written from its callers: one audit type of a
 * service, its AuditedTime range, and optionally its space (the service name unless set) and shard.
 */
package com.zoho.accounts.fw.storage.query;

import com.zoho.accounts.audit.common.VOBase;

import java.util.Map;

public class Table extends VOBase {

	@SerializeField
	private String serviceName;
	@SerializeField
	private String tableName;
	@SerializeField
	private long startRange;
	@SerializeField
	private long endRange;
	@SerializeField
	private String space;
	@SerializeField
	private String shardIdentifier;

	private Table() {
	}

	public Table(String serviceName, String tableName, long startRange, long endRange) {
		this.serviceName = serviceName;
		this.tableName = tableName;
		this.startRange = startRange;
		this.endRange = endRange;
		this.space = serviceName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getTableName() {
		return tableName;
	}

	public long getStartRange() {
		return startRange;
	}

	public long getEndRange() {
		return endRange;
	}

	public String getSpace() {
		return space;
	}

	public Table setSpace(String space) {
		this.space = space;
		return this;
	}

	public String getShardIdentifier() {
		return shardIdentifier;
	}

	public Table setShardIdentifier(String shardIdentifier) {
		this.shardIdentifier = shardIdentifier;
		return this;
	}

	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector) {
		return collector;
	}
}
