/*
 * Keeps, for one messenger, the dynamic config last fetched from the ARM server and the map of
 * agent properties. refreshAgentConfig POSTs the service name, data centre, agent mode and version
 * to the agent config endpoint. It deserializes the reply and swaps in the new config only after
 * finishInit succeeds. Until that first refresh completes, getConfig throws. The server host is
 * resolved from a property, then from a given default, then from the messenger's ARM URL.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMAgent.InternalAPI;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.audit.common.RESTUtil;
import com.zoho.arm.agent.ARMAgentUtil.AgentPropertiesKey;
import com.zoho.conf.Configuration;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds, for one ARMMessenger, the dynamic config fetched from the ARM server and the agent
 * properties.
 */
public class ARMAgentInternalAPI {

	private static final Logger LOGGER = Logger.getLogger(ARMAgentInternalAPI.class.getName());
	private final ARMMessenger messenger;
	private AgentDynamicConfig agentConfig = null;
	private Map<AgentPropertiesKey, String> agentProperties = new HashMap<>(0);

	ARMAgentInternalAPI(ARMMessenger messenger) {
		this.messenger = messenger;
	}

	AgentDynamicConfig getConfig() {
		if (agentConfig == null) {
			throw new RuntimeException("Agent Config Not Loaded");
		}
		return agentConfig;
	}

	Map<AgentPropertiesKey, String> getAgentProperties() {
		return agentProperties;
	}
	
	void setAgentProperties(Map<AgentPropertiesKey, String> properties) {
		this.agentProperties = properties;
	}

	void refreshAgentConfig(String armHost) throws ARMException {
		try {

			// The property timeout and the passed host are only used for the first load.
			int timeOut = AgentPropertiesKey.getOrDefConfigValue(messenger, AgentPropertiesKey.GENERAL_API_TIMEOUT);
			// Once a config exists, its own server host and timeout replace the argument and the
			// property value, so later calls ignore armHost.
			if (agentConfig != null) {
				armHost = agentConfig.getARMServerHost();
				timeOut = agentConfig.apiTimeOut();
			}

			String url = armHost + InternalAPI.AGENT_CONFIG_API.getUrl();
			Map<String, String> queryParams = new HashMap<>();
			queryParams.put("service", messenger.getServiceName());
			queryParams.put("dc", Configuration.getString("de.name"));
			queryParams.put("agentMode", messenger.getAgentMode().name());
			queryParams.put("version", ARMMessenger.VERSION);

			String param = RESTUtil.constructQueryParams(queryParams);
			Map<String, String> header = ARMAgentUtil.getHeaderForRestAPI(messenger);
			CommonUtil.getISCSignatureHeader(header);

			// The same timeOut value is passed as both timeout arguments.
			String resp = RESTUtil.httpConnectWithRetryWithException(CommonUtil.Operation.POST, url, timeOut, timeOut, param, header, 3);
			JSONObject dataObj = ARMAgentUtil.<JSONObject>validateURLRouterResponseFromServer(resp, AgentErrorCode.AG102);
			Map<String, Object> serDataMap = dataObj.toMap();
			// The reply object is flattened to a plain map before deserialization.
			AgentDynamicConfig config = AgentDynamicConfig.deSerializeData(serDataMap, true, null);
			config.finishInit(messenger);
			// Assigned only after finishInit returns, so a failed refresh leaves the previous
			// config, or null, in place.
			agentConfig = config;
			LOGGER.log(Level.INFO, "AgentConfig Refreshed Sucessfully");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting response from ARM", e);
			throw new ARMException(AgentErrorCode.AG102, e);
		}
	}

	String getARMServerHost(AgentPropertiesKey property, String defHost) throws ARMException {
		String host = null;
		// Precedence: a configured property wins, then a valid defHost, then the messenger's ARM
		// URL.
		if (property.hasValue(messenger)) {
			host = property.getValue(messenger);
		} else if (CommonUtil.isValid(defHost)) {
			host = defHost;
		} else {
			host = messenger.getARMUrl();
		}
		// Reached with an invalid host only when all three sources are invalid, giving AG106.
		if (!CommonUtil.isValid(host)) {
			throw new ARMException(AgentErrorCode.AG106);
		}
		host = ARMAgentUtil.toHTTPSURL(host);
		return host;
	}

	public String getKafkaKey(String space, String auditType) {
		// For example, service "crm", space "s1" and auditType "user" give "v2_crm_s1_user".
		return "v2_" + messenger.getServiceName() + "_" + space + "_" + auditType;
	}


}
