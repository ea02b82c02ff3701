/*
 * Checks a storage SelectQuery and its table against an AuditTypeMeta before the query is used.
 * Each method either returns true or throws ARMException with code QE102. validateTable checks the
 * single table's service, audit type, space and shard identifier. validateQuery checks size
 * limits, columns, functions, sort columns and criteria, and recurses through nested functions and
 * AND/OR sub-criteria through the helper methods.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.QueryFunction;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.query.SortColumn;
import com.zoho.accounts.fw.storage.query.Table;

import java.util.List;

public class QueryValidator
{
	/**
	 * Checks run in order and the first failure throws, so a query with two tables reports that
	 * error even if the service also differs.
	 */
	public static boolean validateTable(List<Table> tables, AuditTypeMeta atMeta) throws ARMException
	{
		if(!CommonUtil.isValidCollection(tables))
		{
			throw new ARMException(AgentErrorCode.QE102, "Table Can't be Empty/Null", true);
		}
		if(tables.size() > 1)
		{
			throw new ARMException(AgentErrorCode.QE102, "More than One Table isn't Supported", true);
		}
		Table table = tables.get(0);
		// The meta's service name is the receiver of equals, so it must be non-null.
		if(!atMeta.getServiceName().equals(table.getServiceName()))
		{
			throw new ARMException(AgentErrorCode.QE102, "AuditType is Not Available for given Service", true);
		}
		if(!table.getTableName().equals(atMeta.getAuditType()))
		{
			throw new ARMException(AgentErrorCode.QE102, "Unknown AuditType/ServiceName", true);
		}
		// The space is checked only when the meta has a non-empty space set; a meta without spaces
		// accepts any table space.
		if(atMeta.isSpaceApplicable() && !atMeta.containsSpace(table.getSpace()))
		{
			throw new ARMException(AgentErrorCode.QE102, "Unknown Space in Table: "+table.getSpace(), true);
		}
		// A shard identifier is demanded only when the meta declares a partition field.
		if(CommonUtil.isValid(atMeta.getPartitionField()) && !CommonUtil.isValid(table.getShardIdentifier()))
		{
			throw new ARMException(AgentErrorCode.QE102, "Partition Key is Required for this AuditType in Table", true);
		}
		return true;
	}
	public static boolean validateQuery(SelectQuery query, AuditTypeMeta atMeta) throws ARMException
	{
		// Size must lie in 0 to qMaxLimit inclusive; with a limit of 100, size 100 passes while
		// 101 or -1 fails.
		if(query.getSize() < 0 || query.getSize() > atMeta.getQueryMaxLimit())
		{
			throw new ARMException(AgentErrorCode.QE102, "Size Greater than Allowed Limit: "+atMeta.getQueryMaxLimit(), true);
		}
		// A query that has functions must have size 0.
		if(query.getSize() != 0 && query.hasFunction())
		{
			throw new ARMException(AgentErrorCode.QE102, "Size Greater than 0 and Function in Query are Not Supported Simultaneously", true);
		}
		// Include and exclude columns only need to exist here; sort columns are checked further
		// below under the stricter aggregatable rule.
		if(query.hasIncludeColumn() || query.hasExcludeColumn() || query.hasSortColumn())
		{
			validateColumns(query.getIncludeColumn(), atMeta);
			validateColumns(query.getExcludeColumn(), atMeta);
		}
		if(query.hasFunction())
		{
			for(QueryFunction function : query.getFunction())
			{
				validateFunction(function, atMeta);
			}
		}
		if(query.hasSortColumn())
		{
			validateSortColumns(query.getSortColumn(),atMeta);
		}
		if(query.hasCriteria())
		{
			validateCriteria(query.getCriteria(), atMeta);
		}
		return true;
	}
	public static boolean validateCriteria(Criteria criteria, AuditTypeMeta atMeta) throws ARMException
	{
		// An empty criteria skips its own field checks but still has its sub-criteria validated
		// below.
		if(!criteria.isEmptyCriteria())
		{
			AuditTypeMeta.FieldDetail fd = atMeta.getField(criteria.getField());
			if(fd == null || ! fd.isSearchable())
			{
				throw new ARMException(AgentErrorCode.QE102, "Column : "+criteria.getField()+" is Not Searchable in Table", true);
			}

			// With an in-limit of 50, an IN or NOT_IN list of 51 values is rejected.
			if((criteria.getComparator() == Criteria.CriteriaComparator.IN || criteria.getComparator() == Criteria.CriteriaComparator.NOT_IN) && criteria.getValue().length > atMeta.getQueryMaxInLimit())
			{
				throw new ARMException(AgentErrorCode.QE102, "Column: "+criteria.getField()+", In Criteria Limit Greater than Allowed Value: "+atMeta.getQueryMaxInLimit(), true);
			}
			// Only the first value's runtime class is checked against the field type; for a LONG
			// field, a first value of Integer passes through the extra class list.
			if(criteria.getComparator().isValueMandatory())
			{
				Object val = criteria.getValue()[0];
				Class<?> valClz = val.getClass();
				if(!fd.getType().validateType(valClz))
				{
					throw new ARMException(AgentErrorCode.QE102, "Column: "+criteria.getField()+", Value of Type: "+valClz.getName()+" is Not Applicable", true);
				}
			}
		}
		// Recursion follows the nesting of AND and OR groups, so every nested criterion gets the
		// same checks.
		if(criteria.hasSubCriteria())
		{
			if(criteria.hasAND())
			{
				for(Criteria andCriteria : criteria.getAND())
				{
					validateCriteria(andCriteria, atMeta);
				}
			}
			if(criteria.hasOR())
			{
				for(Criteria orCriteria : criteria.getOR())
				{
					validateCriteria(orCriteria, atMeta);
				}
			}
		}
		return true;
	}
	/**
	 * Checks only that each column exists in the meta, not whether it is searchable or
	 * aggregatable.
	 */
	public static boolean validateColumns(List<String> allColumns,AuditTypeMeta atMeta) throws ARMException
	{
		for(String column : allColumns)
		{
			AuditTypeMeta.FieldDetail fd = atMeta.getField(column);
			if(fd == null)
			{
				throw new ARMException(AgentErrorCode.QE102, "Column : "+column+" is Not Availble in Table").sendErrorAsResponse();
			}
		}
		return true;
	}
	/**
	 * The field must be aggregatable. The sub-function and any function in the order are validated
	 * before this function's own size check.
	 */
	public static boolean validateFunction(QueryFunction function, AuditTypeMeta atMeta) throws ARMException
	{
		AuditTypeMeta.FieldDetail fd = atMeta.getField(function.getField());
		if(fd == null || !fd.isAggregatable())
		{
			throw new ARMException(AgentErrorCode.QE102, "Column : "+function.getField()+" is Not Searchable/Aggregable in Table", true);
		}
		if(function.hasSubFunction())
		{
			validateFunction(function.getSubFunction(), atMeta);
		}
		if(function.getOrder().hasFunction())
		{
			validateFunction(function.getOrder().getFunction(), atMeta);
		}
		
		// Aggregate size must lie in 0 to qMaxAggLimit inclusive.
		if(function.getSize() < 0 || function.getSize() > atMeta.getQueryMaxAggregationLimit())
		{
			throw new ARMException(AgentErrorCode.QE102, "Column: "+function.getField()+", Aggregate Limit Greater than Allowed Value: "+atMeta.getQueryMaxAggregationLimit()+", Size: "+function.getSize(), true);
		}
		return true;
	}
	/**
	 * A sort column must be aggregatable, not just present.
	 */
	public static boolean validateSortColumns(List<SortColumn> columns,AuditTypeMeta atMeta) throws ARMException
	{
		for(SortColumn column : columns)
		{
			AuditTypeMeta.FieldDetail fd = atMeta.getField(column.getField());
			if(fd == null || !fd.isAggregatable())
			{
				throw new ARMException(AgentErrorCode.QE102, "Column : "+column.getField()+" is Not Sortable in Table", true);
			}
		}
		return true;
	}
}
