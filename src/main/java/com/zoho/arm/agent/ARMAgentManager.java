/*
 * Creates and initialises one agent per ARMAgentMode and exposes its lazily built messenger and
 * query service. getInstance takes the mode's cached manager and re-initialises it if clearCache
 * has reset it. It then refuses when the server config disallows the agent. Initialisation
 * resolves the service name, then the ARM server URL, then fetches the dynamic config, and marks
 * the manager inited only after all three succeed. The producer and the query service are each
 * built once, by class name, with the shared wrapper, using double-checked locking on volatile
 * fields.
 */
package com.zoho.arm.agent;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.Service;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.ARMQueryService;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.arm.agent.ARMAgentUtil.AgentPropertiesKey;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ARMAgentManager implements ARMAgentAPI {

	private static final Logger LOGGER = Logger.getLogger(ARMAgentManager.class.getName());
	public static final String VERSION = "v2.0.0";

	private String armServerServiceURL;
	private final ARMAgentMode agentType;
	private final ARMAgentInternalWrapper wrapper;

	private volatile ARMAgentMessenger messageProducer;
	private volatile ARMQueryService queryService;

	private boolean isInited = false;
	private Properties agentProperties;
	private String serviceName;

	private ARMAgentManager(ARMAgentMode type) {
		this.agentType = type;
		ARMAgentInternalAPI internalAPI = new ARMAgentInternalAPI(this);
		this.wrapper = new ARMAgentInternalWrapper(this, internalAPI);
	}

	public static ARMAgentAPI getInstance() throws ARMException {
		return getInstance(null);
	}

	public static ARMAgentAPI getInstance(Properties properties) throws ARMException {
		return getInstance(ARMAgentMode.ArmAgent, properties);
	}

	private static ARMAgentAPI getInstance(ARMAgentMode type, Properties properties) throws ARMException {
		try {
			ARMAgentManager msgr = type.getMessenger(properties);
			// A manager reset by clearCache is re-initialised here with the properties it stored
			// earlier, so it picks up a fresh server URL and config.
			if (!msgr.isMessengerInited()) {
				msgr.initialize(msgr.agentProperties);
			}
			if (!msgr.getInternalAPI().getConfig().isAllowedtoRunAgent()) {
				throw new ARMException(AgentErrorCode.AG101, "UnAuthorized Agent Usage");
			}
			return msgr;
		} catch (Exception e) {
			throw new ARMException(AgentErrorCode.AG103, "Exception on Getting Instance", e);
		}
	}

	public boolean isMessengerInited() {
		return this.isInited;
	}

	protected void clearCache() {
		LOGGER.log(Level.INFO, "Cache Cleared for {0}", new Object[] { agentType });
		// Only the flag is reset; the cached producer and query service are kept, and the config
		// is reloaded on the next getInstance.
		isInited = false;
	}

	ARMAgentInternalAPI getInternalAPI() {
		return this.getWrapper().getInternalAPI();
	}

	ARMAgentInternalWrapper getWrapper() {
		return this.wrapper;
	}

	public String getServiceName() {
		return this.serviceName;
	}

	public ARMAgentMode getAgentMode() {
		return this.agentType;
	}

	protected String getARMUrl() {
		return this.armServerServiceURL;
	}

	private void reInitARMServerURL() throws ARMException {

		String armURL = null;
		// A configured ARM_SERVER_URL wins; otherwise the web URL that IAM returns for the ARM
		// service is used.
		if (AgentPropertiesKey.ARM_SERVER_URL.hasValue(this)) {
			armURL = AgentPropertiesKey.ARM_SERVER_URL.getValue(this);
		} else {
			Service iamservice = IAMProxy.getInstance().getServiceAPI().getService(ARMAgentUtil.ARM_SERVICE_NAME);
			armURL = iamservice.getWebUrl();
		}
		if (!CommonUtil.isValid(armURL)) {
			throw new ARMException(AgentErrorCode.AG106);
		}
		armServerServiceURL = ARMAgentUtil.toHTTPSURL(armURL);
	}

	private synchronized void initialize(Properties properties) throws ARMException {
		if (!isMessengerInited()) {
			try {
				// A null argument reuses the stored properties, so a re-initialisation keeps what
				// the first call supplied.
				if (properties == null) {
					properties = this.agentProperties;
				}
				this.agentProperties = properties;

				AgentPropertiesKey.reInitAgentProperty(this, this.agentProperties);

				String service = AgentPropertiesKey.getOrDefConfigValue(this, AgentPropertiesKey.IAM_SERVICE_NAME,
						ARMAgentUtil.getIAMService());
				if (!CommonUtil.isValid(service)) {
					throw new ARMException(AgentErrorCode.AG104);
				}
				serviceName = service;

				// Refreshing ARMServerURL
				reInitARMServerURL();

				// Refreshing AgentConfig
				getInternalAPI().refreshAgentConfig(getARMUrl());

				// Set is Inited
				isInited = true;
				LOGGER.log(Level.INFO, "ARM Agent ReInited for {0}, AgentType: {1}", new Object[] { serviceName, agentType });
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Exception in Initing ARMMessenger ", e);
				// ARMExceptions such as AG104, AG106 or AG102 pass through unchanged; any other
				// exception becomes AG103.
				if (e instanceof ARMException) {
					throw (ARMException) e;
				}
				throw new ARMException(AgentErrorCode.AG103, e);
			}
		}
	}

	@Override
	public ARMAgentMessenger getMessenger() {
		if (messageProducer == null) {
			synchronized (this) {
				if (messageProducer == null) {
					messageProducer = (ARMAgentMessenger) CommonUtil.safeCreateInstance("com.zoho.arm.agent.producer.ARMMessageProducer", new Object[] { getWrapper() });
				}
			}
		}
		return messageProducer;
	}

	@Override
	public ARMQueryService getQueryService() throws ARMException {
		if (queryService == null) {
			synchronized (this) {
				if (queryService == null) {
					queryService = (ARMQueryService) CommonUtil.safeCreateInstance("com.zoho.arm.agent.query.ARMAgentQueryAuthentication", new Object[] { getWrapper() });
				}
			}
		}
		return queryService;
	}

	/**
	 * A null mode clears every mode; modes whose manager was never created are skipped.
	 */
	protected static void clearCache(ARMAgentMode mode) {
		if (mode != null) {
			if (mode.messenger != null) {
				mode.messenger.clearCache();
			}
		} else {
			for (ARMAgentMode type : ARMAgentMode.values()) {
				if (type.messenger != null) {
					type.messenger.clearCache();
				}
			}
		}
	}

	public static enum ARMAgentMode {

		ArmAgent, ZoUResaAgent;

		/**
		 * One manager per enum constant, shared across the whole JVM.
		 */
		private volatile ARMAgentManager messenger;

		private ARMAgentManager getMessenger(Properties properties) throws ARMException {
			if (this.messenger == null) {
				synchronized (this) {
					if (this.messenger == null) {
						ARMAgentManager msr = new ARMAgentManager(this);
						Properties tempPro = null;
						// Non-empty properties are copied, so later changes by the caller have no
						// effect. Null or empty input passes null to initialize.
						if ((properties != null) && (!properties.isEmpty())) {
							tempPro = new Properties();
							tempPro.putAll(properties);
						}
						msr.initialize(tempPro);
						// Published only after initialize succeeds; if it throws, the field stays
						// null and the next call builds a new manager.
						this.messenger = msr;
					}
				}
			}
			return this.messenger;
		}

		/**
		 * Exact, case-sensitive name match; an unknown or null name returns null.
		 */
		public static ARMAgentMode getMode(String m) {
			for (ARMAgentMode mode : values()) {
				if (mode.name().equals(m)) {
					return mode;
				}
			}
			return null;
		}

	}

	/**
	 * Binds a mode to fixed properties, but these reach the manager only if this call first
	 * creates it for the mode.
	 */
	private static class ArmCustomAgent {

		protected final ARMAgentMode type;
		protected final Properties properties;

		private ArmCustomAgent(ARMAgentMode type, Properties properties) {
			this.properties = properties;
			this.type = type;
		}

		protected ARMAgentAPI getInstance() throws ARMException {
			return ARMAgentManager.getInstance(this.type, this.properties);
		}

	}

	public static class ArmCustomAgentZOUResa extends ArmCustomAgent {

		protected ArmCustomAgentZOUResa(Properties properties) {
			super(ARMAgentMode.ZoUResaAgent, properties);
		}

		protected String clearCacheForAllServers() {
			// Passes this agent's mode and the fixed path "/_zohoone_" on to ARMAgentClearCache.
			return ARMAgentClearCache.clearCacheForAllServers(type, "/_zohoone_");
		}

		protected String clearCacheCurrentServer() {
			return ARMAgentClearCache.clearCacheCurrentServer(type);
		}
	}
}
