/*
 * Gives each agent mode one lazily built messenger. Before use, the messenger loads the agent
 * properties, resolves the service name and ARM server URL, refreshes the remote agent
 * configuration and loads a pluggable exception handler. Callers reach it through getInstance,
 * which creates or re-initializes the mode's messenger and refuses it unless the fetched
 * configuration permits running. Writes and updates are wrapped with send-time metrics and REST
 * headers and passed to the authentication layer. Their ARMExceptions go to the exception handler
 * and the log instead of the caller, while queries pass straight through. clearCache marks
 * existing messengers uninitialized so the next getInstance rebuilds their setup.
 */
package com.zoho.arm.agent;

import com.adventnet.iam.IAMProxy;
import com.adventnet.iam.Service;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.ARMMsgMetric;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.fw.storage.query.Criteria;
import com.zoho.accounts.fw.storage.query.SelectQuery;
import com.zoho.accounts.fw.storage.response.QueryResponse;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * This class is main class for handling
 * all request in ARM agent<br><br>
 * <p>
 * It must be initialized by ARMMessenger.getInstance() before use.
 * <br><br>
 * By default the service name is got from IAMProxy.
 * To send messages for another services need to initialize with properties
 * {@link ARMAgentUtil.AgentPropertiesKey#IAM_SERVICE_NAME}
 * <br>
 * <br> {@link #sendMessage(String, java.lang.String, org.json.JSONObject) }
 * sends the message to the corresponding service name
 * </p>
 *
 */
public final class ARMMessenger implements ARMAgentMessenger {

    /**
     * Gets an instance of this singleton.
     *
     * @return the singleton instance of this class
     * @throws ARMException
     */
    public static ARMAgentMessenger getInstance() throws ARMException {
        // Passing null makes initialize keep whatever properties the messenger already holds.
        return getInstance(null);
    }

    /**
     * Gets an instance of this singleton.
     *
     * @param properties - optional properties includes service name and key file path ,etc.,
     * @return the singleton instance of this class
     * @throws ARMException
     */
    public static ARMAgentMessenger getInstance(Properties properties) throws ARMException {
        // Public callers of this overload always get the ArmAgent mode; other modes are reached
        // through ArmCustomAgent.
        return getInstance(ARMAgentMode.ArmAgent, properties);
    }

    /**
     * getMessenger already initializes a new messenger, so the second initialize only runs after
     * clearCache has reset the flag. Every failure inside the try, the AG101 rejection included,
     * reaches the caller as an AG103 ARMException with the original as cause.
     */
    protected static ARMAgentMessenger getInstance(ARMAgentMode type, Properties properties) throws ARMException {
        try {
            ARMMessenger msgr = type.getMessenger(properties);

            if (!msgr.isMessengerInited()) {
                msgr.initialize(properties);
            }

            if (!msgr.getInternalAPI().getConfig().isAllowedtoRunAgent()) {
                throw new ARMException(AgentErrorCode.AG101, "UnAuthorized Agent Usage");
            }
            return msgr;
        } catch (Exception e) {
            throw new ARMException(AgentErrorCode.AG103, "Exception on Getting Instance", e);
        }
    }

    /**
     * Pairs a mode with a private copy of its properties. The properties only take effect when
     * that mode's messenger is first built or re-initialized after clearCache.
     */
    public static class ArmCustomAgent {

        protected final ARMMessenger.ARMAgentMode type;
        protected final Properties properties;

        protected ArmCustomAgent(ARMAgentMode type, Properties properties) {
            // Copying keeps later changes to the caller's Properties out of the agent; a null
            // argument fails in putAll.
            Properties tempPro = new Properties();
            tempPro.putAll(properties);
            this.properties = tempPro;
            this.type = type;
        }

        protected ARMAgentMessenger getInstance() throws ARMException {
            return ARMMessenger.getInstance(type, properties);
        }
    }

    public boolean isMessengerInited() {
        return isInited;
    }

    ARMAgentInternalAPI getInternalAPI() {
        return agentInternalAPI;
    }

    
    private ARMAgentMessenger getARMAgentAuthenticationLayer(){
        return agentAuthAPI;
    }

    // <editor-fold  desc="private member variables">
    private static final Logger LOGGER = Logger.getLogger(ARMMessenger.class.getName());
    public static final String VERSION = "v2.0.0";

    private final ARMAgentInternalAPI agentInternalAPI;
    private final ARMAgentMessenger agentAuthAPI;
    private Properties agentProperties;
    private ARMAgentExceptionHandler exceptionHandler;
    private String serviceName;
    private boolean isInited = false;
    /**
     * Static, so it is shared by the messengers of every mode, and each successful
     * reInitARMServerURL overwrites it for all of them.
     */
    private static String armServerServiceURL;
    private final ARMAgentMode agentType;

    //</editor-fold>

    //<editor-fold  desc="Constructor and Instance Initialiazation">    

    public static enum ARMAgentMode {

        ArmAgent, ZoUResaAgent;

        /**
         * One messenger per constant; volatile so the double-checked creation in getMessenger
         * publishes a fully built instance.
         */
        private volatile ARMMessenger messenger;

        /**
         * The instance is stored only after initialize succeeds, so a failure leaves the field
         * null and the next call retries; properties are ignored once the messenger exists.
         */
        private ARMMessenger getMessenger(Properties properties) throws ARMException {
            if (messenger == null) {
                synchronized (this) {
                    if (messenger == null) {
                        ARMMessenger msr = new ARMMessenger(this);
                        msr.initialize(properties);
                        messenger = msr;
                    }
                }
            }
            return messenger;
        }

        /**
         * Case-sensitive match on the constant name; returns null for an unknown or null name
         * instead of throwing like valueOf.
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
     * Both layers get a back-reference to this messenger, but nothing is usable until initialize
     * has run.
     */
    private ARMMessenger(ARMAgentMode type) {
        this.agentType = type;
        agentInternalAPI = new ARMAgentInternalAPI(this);
        agentAuthAPI = new ARMAgentAuthentication(this);
    }

    //</editor-fold>
    //<editor-fold desc="Private messages and configuration Handling Methods">

    public String getServiceName() {
        return serviceName;
    }

    public ARMAgentMode getAgentMode() {
        return agentType;
    }

    protected String getARMUrl() {
        return armServerServiceURL;
    }

    protected ARMAgentExceptionHandler getARMAgentExceptionHandler() {
        return exceptionHandler;
    }

    /**
     * An ARM_SERVER_URL property overrides the web URL IAM registers for the ARM service. The
     * chosen URL is rejected with AG106 when CommonUtil.isValid fails, and otherwise converted by
     * toHTTPSURL.
     */
    private void reInitARMServerURL() throws ARMException {
        String armURL = null;

        if (ARMAgentUtil.AgentPropertiesKey.ARM_SERVER_URL.hasValue(this)) {
            armURL = ARMAgentUtil.AgentPropertiesKey.ARM_SERVER_URL.getValue(this);
        } else {
            Service iamservice = IAMProxy.getInstance().getServiceAPI().getService(ARMAgentUtil.ARM_SERVICE_NAME);
            armURL = iamservice.getWebUrl();
        }

        if (!CommonUtil.isValid(armURL)) {
            throw new ARMException(AgentErrorCode.AG106);
        }

        armServerServiceURL = ARMAgentUtil.toHTTPSURL(armURL);
    }

    /**
     * Synchronized with the early return so concurrent callers initialize once. Properties are
     * loaded before the service name and URL are read from them, and the URL is resolved before
     * the agent configuration is refreshed from it. isInited is set last, so any failure leaves it
     * false for a retry.
     */
    private synchronized void initialize(Properties properties) throws ARMException {
        if (isMessengerInited()) {
            return;
        }
        try {
            // Reusing the stored properties is how re-initialization after clearCache keeps the
            // original settings.
            if (properties == null) {
                properties = this.agentProperties;
            }
            this.agentProperties = properties;
            ARMAgentUtil.AgentPropertiesKey.reInitAgentProperty(this, agentProperties);
            String service = ARMAgentUtil.AgentPropertiesKey.getOrDefConfigValue(this, ARMAgentUtil.AgentPropertiesKey.IAM_SERVICE_NAME, ARMAgentUtil.getIAMService());
            if (!CommonUtil.isValid(service)) {
                throw new ARMException(AgentErrorCode.AG104);
            }
            this.serviceName = service;
            reInitARMServerURL();
            getInternalAPI().refreshAgentConfig(getARMUrl());

            // The handler class is named by a property and created reflectively. It needs an
            // accessible no-argument constructor and must implement ARMAgentExceptionHandler,
            // otherwise the failure surfaces as AG103.
            Class<?> cls = Class.forName(ARMAgentUtil.AgentPropertiesKey.EXCEPTION_CLASS_NAME.getValue(this));
            exceptionHandler = (ARMAgentExceptionHandler) cls.newInstance();

            this.isInited = true;
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception in Initing ARMMessenger ", e);

            // ARMExceptions keep their own code, such as AG104 or AG106.
            if (e instanceof ARMException) {
                throw (ARMException) e;
            }

            throw new ARMException(AgentErrorCode.AG103, e);
        }
    }

    @Override
    public void sendMessage(String auditType, JSONObject auditedData) throws ARMException {
        // The messenger's own service name serves as the space.
        this.sendMessage(getServiceName(), auditType, auditedData);
    }

    @Override
    public void sendMessage(String space, String auditType, JSONObject auditedData) throws ARMException {
        // An ARMException from conversion or sending is handed to the exception handler with the
        // data as text, then logged and not rethrown, so the caller sees no failure. Its error
        // code is cast to AgentErrorCode.
        try {
            ARMJson msgAndMetric = convertToARMJson(auditedData, auditType);
            getARMAgentAuthenticationLayer().sendMessage(space, auditType, msgAndMetric);
        } catch (ARMException e) {
            getARMAgentExceptionHandler().handleException(space, auditType, auditedData.toString(), (AgentErrorCode)e.getErrorCode());
            LOGGER.log(Level.INFO, "Exception while sending auditedData to ARM", e);
        }
    }

    @Override
    public void update(String auditType, Criteria criteria, JSONObject updateData) throws ARMException {
        // Same handling as sendMessage, with the criteria passed to the handler in place of a
        // space.
        try {
            ARMJson msgAndMetric = convertToARMJson(updateData, auditType);
            getARMAgentAuthenticationLayer().update(auditType, criteria, msgAndMetric);
        } catch (ARMException e) {
            getARMAgentExceptionHandler().handleException(auditType, criteria, updateData.toString(), (AgentErrorCode)e.getErrorCode());
            LOGGER.log(Level.INFO, "Exception while sending auditedData to ARM", e);
        }
        
    }

    @Override
    public QueryResponse executeQuery(SelectQuery query) throws ARMException {
        // Unlike writes, query failures propagate to the caller.
        return getARMAgentAuthenticationLayer().executeQuery(query);
    }

    /**
     * The send time is stamped when the message is built, and the service name comes from
     * initialization.
     */
    private ARMJson convertToARMJson(JSONObject auditedData, String auditType) {
        ARMJson msgAndMetric = new ARMJson(auditedData);
        ARMMsgMetric statsTimeObj = new ARMMsgMetric();
        statsTimeObj.setServiceMsgSentTime(System.currentTimeMillis());
        statsTimeObj.setAuditType(auditType);
        statsTimeObj.setServiceName(this.serviceName);
        msgAndMetric.setStatsTime(statsTimeObj);
        msgAndMetric.setHeader(ARMAgentUtil.getHeaderForRestAPI(this));
        return msgAndMetric;
    }

    /**
     * Only the flags are reset; instances, stored properties and the shared URL remain.
     */
    protected static void clearCache() {
        for (ARMMessenger.ARMAgentMode type : ARMMessenger.ARMAgentMode.values()) {
            if (type.messenger != null) {
                type.messenger.isInited = false;
            }
        }
    }
   
    //</editor-fold>

}
