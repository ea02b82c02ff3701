/*
 * Shared helpers for the agent: the messaging-system enum, a property-key enum that loads
 * armagent.properties into the messenger's internal API and reads values with defaults, URL
 * normalizing, app-server grid lookup, parsing of ARM server responses and the header set for REST
 * calls.
 */
package com.zoho.arm.agent;

import com.adventnet.iam.IAMProxy;
import com.adventnet.sas.util.DBUtil;
import com.adventnet.sas.util.StatisticsProvider;
import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.conf.Configuration;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ARMAgentUtil {

	private static final Logger LOGGER = Logger.getLogger(ARMAgentUtil.class.getName());
	static final String ARM_SERVICE_NAME="ZohoARM";

	public static enum MessagingSystems {
		MQ,IAMKafka,LogsQueue;
		
		/**
		 * Matches the constant name ignoring case, so "iamkafka" gives IAMKafka; an unknown name
		 * such as "kafka" is logged and returns null.
		 */
		public static MessagingSystems getMessagingSystems (String ms){
			for(MessagingSystems messagingSystem : MessagingSystems.values()){
				if(messagingSystem.toString().equalsIgnoreCase(ms)){
					return messagingSystem;
				}
			}
			LOGGER.log(Level.WARNING,"MessageSystem object is null {0}",new Object[]{ms});
			return null;
		}
	}
	
	/**
	 * Each key pairs a property name with a mandatory flag and a default; only
	 * EXCEPTION_CLASS_NAME is mandatory, and the two timeouts default to 5000.
	 */
	enum AgentPropertiesKey {
		IAM_SERVICE_NAME("arm.agent.iam.service"), 
		ARM_SERVER_URL("arm.agent.armurl"),
		EXCEPTION_CLASS_NAME("arm.agent.exceptionclass",true,null),
		API_MESSAGING_ARM_URL("arm.agent.msapi.url"),
		QUERY_API_ARM_URL("arm.agent.query.api.url"),
		GENERAL_API_TIMEOUT("arm.agent.api.common.timeout",false,5000),
		QUERY_API_TIMEOUT("arm.agent.query.api.timeout",false,5000);
		
		private final String propertyKey;
		private final boolean isMandatory;
		private final Object defaultValue;
		
		/**
		 * Keys built this way are optional and have no default.
		 */
		AgentPropertiesKey(String key){
			this(key,false,null);
		}
		
		AgentPropertiesKey(String key,boolean mandatory,Object defVal){
			this.propertyKey = key;
			this.isMandatory = mandatory;
			this.defaultValue = defVal;
		}
		
		String getValue(ARMMessenger msr) {
			return getValue(msr,this);
		}
		
		boolean hasValue(ARMMessenger msr) {
			return hasValue(msr, this);
		}
		
        private String getKey() {
            return propertyKey;
        }
        
        private boolean isMandatory() {
            return isMandatory;
        }

		Object getDefualtValue() {
			return defaultValue;
		}
		
		@SuppressWarnings("unchecked")
		static  <T> T getOrDefConfigValue(ARMMessenger msr,AgentPropertiesKey key) {
			return (T) getOrDefConfigValue(msr, key, key.defaultValue);
		}
		
		/**
		 * Returns defVal when the stored string fails CommonUtil.isValid; otherwise the string is
		 * converted with the key's default, not defVal, passed as the second argument, so for keys
		 * whose default is null the conversion receives null.
		 */
		static  <T>  T getOrDefConfigValue(ARMMessenger msr, AgentPropertiesKey key,T defVal) {
	        String val = getValue(msr, key);
	        T rVal = defVal;
	        if(CommonUtil.isValid(val)) {
	        	rVal = (T) CommonUtil.convertValue(val, key.defaultValue);
	        }
	        return rVal;
		}
		
		static String getValue(ARMMessenger msr, AgentPropertiesKey key) {
			return msr.getInternalAPI().getAgentProperties().get(key);
		}
		
		static boolean hasValue(ARMMessenger msr,AgentPropertiesKey key) {
			 // True only when the key is stored and its value passes CommonUtil.isValid.
			 return msr.getInternalAPI().getAgentProperties().containsKey(key) && CommonUtil.isValid(getValue(msr, key));
		}

		
		/**
		 * With a null Properties argument the file at getAgentPropertiesFilePath is read;
		 * otherwise the given set is used. Values go into a fresh map that replaces the stored one
		 * only after every key is checked, so a failed load keeps the previous properties. A
		 * missing mandatory key throws AG103 inside the try, which the catch below rewraps as
		 * AG101 with the AG103 exception as its cause.
		 */
		static void reInitAgentProperty(ARMMessenger msr,Properties property) throws ARMException {
			FileInputStream fis=null;
			String filePath = ARMAgentUtil.getAgentPropertiesFilePath();
			try {
				if(property==null) {
					fis = new FileInputStream(filePath);
					property = new Properties();
					property.load(fis);
				}
				Map<AgentPropertiesKey, String> agentPropertiesTemp = new HashMap<>();
				for(AgentPropertiesKey key : AgentPropertiesKey.values()) {
								String value =  property.getProperty(key.getKey());
							if(CommonUtil.isValid(value)) {
								agentPropertiesTemp.put(key, value);
								}else if(key.isMandatory()){
									throw new ARMException(AgentErrorCode.AG103,"Mandatory Property Not Found : "+key.getKey());
								}
			}
		msr.getInternalAPI().setAgentProperties(agentPropertiesTemp);
		// Count is every entry in the source, LoadedCount only the recognised keys with valid
		// values.
		LOGGER.log(Level.INFO,"FILE LOADED! FilePath - {0} Count: {1} LoadedCount: {2}",new Object[]{filePath,property.size(),agentPropertiesTemp.size()});
		}catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Exception in Loading Property, filePath {0} {1}",new Object[]{filePath,e});
			throw new ARMException(AgentErrorCode.AG101,"Exception in Loading ARMAgent Properties",e);
		}finally {
			// A failure to close the stream is logged but never replaces the load result or
			// exception.
			try {
				if(fis!=null) {
					fis.close();
				}
				}catch (Exception e) {
					LOGGER.log(Level.SEVERE,"Exception in Closing Input Stream, filePath {0} {1}",new Object[]{filePath,e});
				}
		}
		}
	}

	public static String getIAMService() {
		return IAMProxy.getServiceName();
	}
	
	public static String getAgentPropertiesFilePath() {
		return Configuration.getString("app.home") + "/conf/arm/armagent.properties";
	}
	
	public static String toHTTPSURL(String url) {
		url= url.startsWith("http://") ? url.replace("http://", "https://") : url;
		
		if (url.endsWith("/")) {
			url=url.substring(0, url.length() - 1);
		}
		return url;
	}
	
	/**
	 * Returns null instead of throwing, so callers must handle a missing map.
	 */
	public static Map<String, String> optServerIpvsGridName(){
		try {
			return getServerIpvsGridName();
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in getting grid Details", e);
			return null;
		}
	}
	
	/**
	 * Maps column 0 of each app-server row to column 13; if two rows share a column-0 value, the
	 * later row wins.
	 */
	public static Map<String, String> getServerIpvsGridName() throws Exception{
		try
       {
			Map<String, String> gridInfo = new HashMap<String, String>();
            List<List<Object>> appServerList = DBUtil.getResultAsList(StatisticsProvider.get_AppServers, 15);
			for (int i = 0; i < appServerList.size(); i++) {
                List<Object> dataProp = appServerList.get(i);
                gridInfo.put((String)dataProp.get(0), (String)dataProp.get(13));
            }
			return gridInfo;
		}
            catch (Exception e) {
            	LOGGER.log(Level.SEVERE, "Exception in getting grid Details", e);
                throw e;
            }
           
	}
	
	 @SuppressWarnings("unchecked")
	 public static <T> T validateURLRouterResponseFromServer(String strRes,AgentErrorCode defaultError) throws ARMException{
	        try{
	            if(! CommonUtil.isValid(strRes)){
	                throw new ARMException(AgentErrorCode.AG102, "Error in Connecting ARM Server");
	            }
	            JSONObject response = new JSONObject(strRes);
	            if(! (ARMAgent.Message.SUCCESS.name().equalsIgnoreCase(response.getString(ARMAgent.Response.STATUS.toString().toLowerCase())))){
	                JSONObject errorObj = response.getJSONObject(ARMAgent.Message.ERROR.name().toLowerCase());
	                String code = errorObj.getString(ARMAgent.Message.CODE.name().toLowerCase());
	                String description = errorObj.getString(ARMAgent.Message.DESCRIPTION.name().toLowerCase());
	                AgentErrorCode eCode = AgentErrorCode.getErrorCode(code);
	                if(eCode == null) {
	                	eCode = (defaultError != null) ? defaultError : AgentErrorCode.AG101; 
	                }
	                throw new ARMException(eCode, description);
	            }
	            return (T) response.get( ARMAgent.Response.RESPONSE.name().toLowerCase());

	        }
	        catch(JSONException e){
	        	LOGGER.log(Level.INFO,"Exception while Reading Response {0}, {1}",new Object[]{strRes,e});
	        	throw new ARMException(AgentErrorCode.AG113,"Invalid Response Received from ARM Server", e);
	        }
	        catch(Exception e){
	           
	        	if (e instanceof ARMException) {
	        		throw e;
	        	}
	        	LOGGER.log(Level.INFO,"Exception while Reading Response {0}, {1}",new Object[]{strRes,e});
	            throw new ARMException(AgentErrorCode.AG101,"Error in Connecting ARM Server", e);
	        }
	    }
	 
	 /**
	  * Builds a new map on each call, so the timestamp is the time of this call; the milestone
	  * version value is fixed.
	  */
	 static Map<String,String> getHeaderForRestAPI(ARMMessenger msr) {
		final Map<String,String> header = new HashMap<String,String>();
		header.put(ARMAgent.KafkaKeys.ARM_AGENT_VERSION.getName(),ARMMessenger.VERSION);
		header.put(ARMAgent.KafkaKeys.ARM_AGENT_MODE.getName(), msr.getAgentMode().name());
		header.put(ARMAgent.KafkaKeys.ARM_AGENT_MILESTONE_VERSION.getName(), "v2.0.0");
		header.put(ARMAgent.KafkaKeys.DC_NAME.getName(), CommonUtil.getOriginatedDeployment());
		header.put(ARMAgent.KafkaKeys.HOST.getName(),CommonUtil.getLocalHostAddress());
		header.put(ARMAgent.KafkaKeys.TIME_STAMP.getName(),String.valueOf(System.currentTimeMillis()));
		header.put(ARMAgent.KafkaKeys.IAM_SERVICE.getName(), getIAMService());
		header.put(ARMAgent.KafkaKeys.AGENT_SERVICE.getName(), msr.getServiceName());
		header.put(ARMAgent.KafkaKeys.REQUEST_ID.getName(), CommonUtil.getRequestId());
		return header;
	}
}
