package com.zoho.arm.agent;

import org.json.JSONObject;

/**
 * Optional hook set through ARMAgentInternalWrapper. The returned key gives an extra partition key
 * beside uuid.
 */
public interface ARMAgentCustomPartitioner {

	/**
	 * Implement this Interface to Expose Custom Partition key. ARM by default tries
	 * to query based on uuid. Exposing extra key for query will help to querying
	 * quickly with selected condition.
	 *
	 * If the uuid is common across all orientation, passing any extra key would
	 * improve query performance.
	 *
	 * Like example pass orgId in case of uuid field
	 *
	 * @param auditType - Type of Audit can be user/org/platform
	 * @param dataObj   - Data Object for producing
	 * 
	 * @param service Service Name
	 * @return key - unique key
	 */

	String getCustomKey(String service, JSONObject dataObj, String auditType);

}
