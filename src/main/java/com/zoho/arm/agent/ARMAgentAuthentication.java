/*
 * Gates producer and query calls before handing them to ARMAgentTransportLayer, using the agent's
 * dynamic config, which is re-read on each call. Sends and updates require the Produce feature
 * and, when producer validation is enabled, audit data that matches the audit type's field
 * metadata. Rejected sends and updates are not thrown: they go to the messenger's exception
 * handler with AG111 (feature off), AG117 (write not allowed) or AG110 (invalid data) and are
 * logged at FINE. Queries require the Query feature and, unless they carry a scroll token, one
 * permitted table whose time range and shard are forced into the criteria before validation;
 * rejected queries throw ARMException.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.query.Table;
import com.zoho.accounts.fw.storage.response.QueryResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class ARMAgentAuthentication implements ARMAgentMessenger {
	private static final Logger LOGGER = Logger.getLogger(ARMAgentAuthentication.class.getName());

	private final ARMMessenger messenger;
	private final ARMAgentMessenger transportLayer;

	ARMAgentAuthentication(ARMMessenger messenger) {
		this.messenger = messenger;
		// One transport layer is built per instance and shares the same messenger.
		this.transportLayer = new ARMAgentTransportLayer(messenger);
	}

	private ARMAgentMessenger getARMAgentTransportLayer() {
		return transportLayer;
	}

	@Override
	public void sendMessage(String auditType, JSONObject auditedData) throws ARMException {
		sendMessage(messenger.getServiceName(), auditType, auditedData);
	}

	@Override
	public void sendMessage(String space, String auditType, JSONObject auditedData) throws ARMException {
		AgentDynamicConfig config = messenger.getInternalAPI().getConfig();
		if (config.agentFeatures().contains(ARMAgent.ARMAgentFeature.Produce)) {
			boolean isValid = true;
			// Validation runs before the write-permission check, but a denied write is reported as
			// AG117 even when the data is also invalid.
			if (config.isProducerDataValidationEnabled()) {
				isValid = validateAuditData(auditType, auditedData);
			}
			if (config.isAllowedToWrite(space, auditType)) {
				if (isValid) {
					getARMAgentTransportLayer().sendMessage(space, auditType, auditedData);
				} else {
					messenger.getARMAgentExceptionHandler().handleException(space, auditType, auditedData.toString(),
							AgentErrorCode.AG110);
					LOGGER.log(Level.FINE, "InValid AuditData. ServiceName - {0} auditType - {1} AuditedData-{2}",
							new Object[] { space, auditType, auditedData.toString() });
				}
			} else {
				messenger.getARMAgentExceptionHandler().handleException(space, auditType, auditedData.toString(),
						AgentErrorCode.AG117);
				LOGGER.log(Level.FINE, "InValid ServiceName. ServiceName - {0} auditType - {1} AuditedData-{2}",
						new Object[] { space, auditType, auditedData.toString() });
			}
		} else {
			messenger.getARMAgentExceptionHandler().handleException(space, auditType, auditedData.toString(),
					AgentErrorCode.AG111);
			LOGGER.log(Level.FINE, "Not Resgistered. ServiceName - {0} AuditedData-{1}",
					new Object[] { space, auditedData.toString() });
		}
	}

	@Override
	public void update(String auditType, Criteria criteria, JSONObject updateData) throws ARMException {
		AgentDynamicConfig config = messenger.getInternalAPI().getConfig();
		if (config.agentFeatures().contains(ARMAgent.ARMAgentFeature.Produce)) {
			boolean isValid = true;
			if (config.isProducerDataValidationEnabled()) {
				isValid = validateAuditData(auditType, updateData);
			}
			// Updates check only the Produce feature and data validity; the per-space write
			// permission is not consulted in this method.
			if (isValid) {
				getARMAgentTransportLayer().update(auditType, criteria, updateData);
			} else {
				messenger.getARMAgentExceptionHandler().handleException(auditType, criteria, updateData.toString(),
						AgentErrorCode.AG110);
				LOGGER.log(Level.FINE, "InValid AuditData. AuditType - {0} Criteria-{1} UpdateData-{2}",
						new Object[] { auditType, criteria, updateData.toString() });
			}
		} else {
			messenger.getARMAgentExceptionHandler().handleException(auditType, criteria, updateData.toString(),
					AgentErrorCode.AG111);
			LOGGER.log(Level.FINE, "Not Resgistered. ServiceName - {0} AuditedData-{1}",
					new Object[] { messenger.getServiceName(), updateData.toString() });
		}
	}

	/**
	 * Metadata is looked up under the messenger's own service name, not the space passed to
	 * sendMessage. Missing metadata or JSON that CommonUtil rejects gives false, and the recursive
	 * field walk runs only if the mandatory-field check passes.
	 */
	private boolean validateAuditData(String auditType, JSONObject data) {
		AuditTypeMeta auditTypeProps = messenger.getInternalAPI().getConfig()
				.getAuditTypeMeta(messenger.getServiceName(), auditType);
		if (auditTypeProps != null && CommonUtil.isValidJSON(data)) {
			return verifyMandatoryFields(auditTypeProps, data) && _validateAuditData(auditTypeProps, "", data);
		}
		return false;
	}

	private boolean verifyMandatoryFields(AuditTypeMeta auditTypeProps, JSONObject data) {
		// A missing or non-numeric AuditedTime reads as 0 through optLong, so only a positive
		// value passes.
		long time = data.optLong("AuditedTime", 0);
		if (time <= 0) {
			LOGGER.log(Level.INFO, "Data Validation Failed AuditType: {0}, Field: {1} Missing",
					new Object[] { auditTypeProps.getAuditType(), "AuditedTime" });
			return false;
		}
		return true;
	}

	private boolean _validateAuditData(AuditTypeMeta auditTypeProps, String fieldParent, JSONObject data) {
		// Nested keys are joined to their parent path with a dot, so key id inside object user is
		// checked as field user.id.
		fieldParent = CommonUtil.isValid(fieldParent) ? fieldParent + "." : "";
		for (String field : data.keySet()) {
			Object value = data.get(field);
			String newParent = fieldParent + field;
			boolean isValid = _validateAuditData(auditTypeProps, newParent, value);
			if (!isValid) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Array elements are checked under the array's own field path with no index, so every element
	 * must fit that field's type; the walk stops at the first failure.
	 */
	private boolean _validateAuditData(AuditTypeMeta auditTypeProps, String field, Object value) {

		if (value instanceof JSONObject) {
			JSONObject innerData = (JSONObject) value;
			return _validateAuditData(auditTypeProps, field, innerData);
		} else if (value instanceof JSONArray) {
			JSONArray innerNestedData = (JSONArray) value;
			for (int i = 0; i < innerNestedData.length(); i++) {
				Object innerNestedVal = innerNestedData.get(i);
				boolean isValid = _validateAuditData(auditTypeProps, field, innerNestedVal);
				if (!isValid) {
					return false;
				}
			}
			return true;
		} else {
			return _validateAuditDataPrimitive(auditTypeProps, field, value);
		}

	}

	private boolean _validateAuditDataPrimitive(AuditTypeMeta auditTypeProps, String field, Object value) {
		Class<?> valClz = value.getClass();
		AuditTypeMeta.FieldDetail fd = auditTypeProps.getField(field);
		// A field with no FieldDetail in the metadata fails just like a type mismatch, so unknown
		// keys reject the whole record.
		if (fd == null || !fd.getType().validateType(valClz)) {
			LOGGER.log(Level.INFO, "Data Validation Failed AuditType: {0}, Field: {1}, Type:{2}, Received:{3}",
					new Object[] { auditTypeProps.getAuditType(), field, fd, valClz.getName() });
			return false;
		}
		return true;
	}

	@Override
	public QueryResponse executeQuery(SelectQuery query) throws ARMException {
		AgentDynamicConfig config = messenger.getInternalAPI().getConfig();
		if (!config.agentFeatures().contains(ARMAgent.ARMAgentFeature.Query)) {
			throw new ARMException(AgentErrorCode.QE101, "Service Not Allowed to Query", true);
		}

		// Scroll requests skip the table, permission and criteria checks; only the feature check
		// and token expiry apply.
		if (!query.hasScroll()) {
			Table tbl = query.getTable().get(0);
			if (query.getTable().size() > 1 || !CommonUtil.isValid(tbl.getServiceName()) || !CommonUtil.isValid(tbl.getTableName())
					|| tbl.getStartRange() < 0 || tbl.getEndRange() < 0) {
				throw new ARMException(AgentErrorCode.QE102, "Invalid Inputs at Table", true);
			}
			if (!config.canQuery(tbl.getServiceName(), tbl.getTableName())) {
				throw new ARMException(AgentErrorCode.QE101, "Service Not Allowed to Query this Table", true);
			}
			AuditTypeMeta atMeta = config.getAuditTypeMeta(tbl.getServiceName(), tbl.getTableName());
			Criteria criteriaInQuery = query.getCriteria();
			// Unless the top criterion is already AuditedTime BETWEEN, the table's range is
			// prepended: with start 1000 and end 2000, the query becomes AuditedTime BETWEEN 1000
			// and 2000, ANDed with the caller's criteria.
			if (!criteriaInQuery.getField().equals("AuditedTime") || criteriaInQuery.getComparator() != Criteria.CriteriaComparator.BETWEEN) {
				Criteria timeCriteria = new Criteria("AuditedTime", Criteria.CriteriaComparator.BETWEEN,
						new Object[] { tbl.getStartRange(), tbl.getEndRange() });
				timeCriteria.and(criteriaInQuery);
				query.setCriteria(timeCriteria);
			}

			if (CommonUtil.isValid(tbl.getShardIdentifier())) {
				// Adds an equality on the audit type's partition field for the table's shard
				// identifier.
				criteriaInQuery.and(atMeta.getPartitionField(), Criteria.CriteriaComparator.EQUALS, new Object[] { tbl.getShardIdentifier() });
			}

			// The validators run after the criteria rewrite, so they see the added time and shard
			// conditions.
			QueryValidator.validateTable(query.getTable(), atMeta);

			QueryValidator.validateQuery(query, atMeta);

		} else {
			String token = query.getScroll();
			// The token's second dot-separated part is read as an epoch-millisecond expiry; a
			// token with fewer parts or a non-numeric value fails here with an unchecked
			// exception, not an ARMException.
			String[] parts = token.split("\\.", 3);
			long expireTime = Long.parseLong(parts[1]);
			if (System.currentTimeMillis() > expireTime) {
				throw new ARMException(AgentErrorCode.QE101, "Scroll Token Expired", true);
			}
		}

		return getARMAgentTransportLayer().executeQuery(query);
	}

}
