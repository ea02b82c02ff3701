/*
 * Holds connection settings for one messenger endpoint: a name, a host, a timeout, retry counts
 * and optional auth credentials. MessengerConnectionConfigBuilder creates an instance, and
 * initialize makes the credential map unmodifiable when it exists. finishInit then takes the
 * ARMMessenger and resolves the final host and timeout from the agent's configuration, using the
 * built values as fallbacks.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.VOBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MessengerConnectionConfig extends VOBase
{
	@SerializeField
	private String name;
	@SerializeField
	private String host;
	/**
	 * A value of 0 or less means finishInit falls back to the GENERAL_API_TIMEOUT default.
	 */
	@SerializeField
	private int timeOut;
	@SerializeField
	private Map<String, String> authCredential;
	@SerializeField
	private int maxRetry;
	@SerializeField
	private int defRetry;
	
	private MessengerConnectionConfig()
	{
	}
	
	String getName()
	{
		return name;
	}
	String getHost()
	{
		return host;
	}
	int getTimeOut()
	{
		return timeOut;
	}

	int getMaxRetry()
	{
		return maxRetry;
	}

	int getDefRetry()
	{
		return defRetry;
	}

	Map<String, String> getAuthCredential()
	{
		return authCredential;
	}

	@Override
	protected void initialize(Map<String, Object> data)
	{
		// The map is null when setAuthCredential was never called, and it stays null.
		if(authCredential != null)
		{
			authCredential = Collections.unmodifiableMap(authCredential);
		}
	}

	@Override
	protected void finishInit( ARMMessenger msr) throws ARMException
	{
		// The built host is passed in together with the API_MESSAGING_ARM_URL key, and the result
		// replaces it.
		this.host = msr.getInternalAPI().getARMServerHost(ARMAgentUtil.AgentPropertiesKey.API_MESSAGING_ARM_URL, host);
		
		// Fallback order: a configured value is used first, then the built timeout if it is
		// positive, then the key's default; for example, setTimeOut(0) with nothing configured
		// ends with the default.
		this.timeOut = ARMAgentUtil.AgentPropertiesKey.getOrDefConfigValue(msr, ARMAgentUtil.AgentPropertiesKey.GENERAL_API_TIMEOUT, timeOut > 0 ? timeOut : (int)ARMAgentUtil.AgentPropertiesKey.GENERAL_API_TIMEOUT.getDefualtValue());
	}
	
	@Override
	protected Map<String, Object> collectData(Map<String, Object> collector)
	{
		return null;
	}
	public static class MessengerConnectionConfigBuilder
	{
		private MessengerConnectionConfig data;
		public MessengerConnectionConfigBuilder(String name, String host)
		{
			data =  new MessengerConnectionConfig();
			data.name = name;
			data.host = host;
		}
		public MessengerConnectionConfigBuilder setTimeOut(int timeOut)
		{
			data.timeOut = timeOut;
			return this;
		}
		public MessengerConnectionConfigBuilder setRetry(int max,int defRetry)
		{
			data.maxRetry = max;
			data.defRetry = defRetry;
			return this;
		}
		/**
		 * Creates the map on first use; setting the same key again overwrites the earlier value.
		 */
		public MessengerConnectionConfigBuilder setAuthCredential(String key, String val)
		{
			if(data.authCredential == null)
			{
				data.authCredential = new HashMap<String,String>();
			}
			data.authCredential.put(key, val);
			return this;
		}
		/**
		 * Clears the builder's reference, so the builder cannot change the instance it has
		 * returned.
		 */
		public MessengerConnectionConfig build()
		{
			MessengerConnectionConfig dt = data;
			data = null;
			return dt;
		}
	}
}
