/*
 * Holds the agent configuration the ARM server returns for a service. It records which audit types
 * may be written and to which spaces, and the virtual topic and messaging system each audit type
 * goes through. It also holds the queryable audit types, per-type metadata, features, hosts and
 * timeouts. A builder fills a private instance and hands it over once. finishInit then lets local
 * agent properties override hosts and timeouts, finishes each messaging system config and freezes
 * the collections. The package-private accessors answer the messenger's permission and routing
 * questions against that frozen state.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.CommonUtil;
import com.zoho.accounts.audit.common.VOBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentDynamicConfig extends VOBase {

    /**
     * Mutates one private instance in place; each setter returns the builder for chaining.
     */
    public static class AgentDynamicConfigBuilder {

        public AgentDynamicConfigBuilder(String serviceName) {
            this.data = new AgentDynamicConfig();
            data.serviceName = serviceName;
        }

        public AgentDynamicConfigBuilder setServedHost(String ip) {
            data.serveredFromIp = ip;
            return this;
        }

        public AgentDynamicConfigBuilder addAgentFeature(List<ARMAgent.ARMAgentFeature> features) {
            data.feature =features;
            return this;
        }

        public AgentDynamicConfigBuilder setARMHost(String host) {
            data.armServerHost = host;
            return this;
        }
        
        public AgentDynamicConfigBuilder setQueryServerHost(String host) {
            data.queryServerHost = host;
            return this;
        }

        public AgentDynamicConfigBuilder setAPITimeOut(int apiTimeOut) {
            data.apiTimeOut = apiTimeOut;
            return this;
        }
        
        public AgentDynamicConfigBuilder setQueryAPITimeOut(int apiTimeOut) {
            data.queryApiTimeOut = apiTimeOut;
            return this;
        }
        
        /**
         * Merges into any spaces already registered for the audit type rather than replacing them;
         * the space set must be non-null.
         */
        public AgentDynamicConfigBuilder addWritableAuditType(String auditType, Set<String> space) {
            Set<String> spaces = this.data.writableAuditTypeVsSpace.get(auditType);
            if (spaces == null) {
                spaces = new HashSet<>();
                this.data.writableAuditTypeVsSpace.put(auditType, spaces);
            }
            spaces.addAll(space);
            return this;
        }

        public AgentDynamicConfigBuilder addWritableAuditTypeAndTopic(String auditType, String transport, String ms, String virutalTopic) {
            // The topic is stored as the key transport-ms-topic, so T, M and V give "T-M-V".
            // addWritableTopicMeta builds the same key, which lets getVirtualTopicMetaForAuditType
            // join the two maps. A later call for the same audit type replaces the earlier topic.
            this.data.writableAuditTypeVsVirtualTopic.put(auditType, transport + "-" + ms + "-" + virutalTopic);
            return this;
        }

        public AgentDynamicConfigBuilder addWritableTopicMeta(String transport, String ms, String virutalTopic, VirtualTopic virutalTopicInfo) {
            this.data.virtualTopicMeta.put(transport + "-" + ms + "-" + virutalTopic, virutalTopicInfo);
            return this;
        }

        public AgentDynamicConfigBuilder addMessengerConnectionConfig(String msrCn, MessengerConnectionConfig msrConf) {
            this.data.messagingSystems.put(msrCn, msrConf);
            return this;
        }

        public AgentDynamicConfigBuilder setProduceDataValidationStatus(boolean enabled) {
            this.data.producerValidation = enabled;
            return this;
        }
        
        /**
         * Returns the distinct composite topic keys of all writable audit types, in no fixed
         * order.
         */
        public Set<String> getAllAtTopics(){
            return new HashSet<>(data.writableAuditTypeVsVirtualTopic.values());
        }
        
        /**
         * Appends without checking for duplicates; getAllAuditType removes them.
         */
        public AgentDynamicConfigBuilder addQueryableAuditType(String service, String auditType) {
            List<String> atList = this.data.queryableServiceVsAuditType.get(service);
            if (atList == null) {
                atList = new ArrayList<>();
                this.data.queryableServiceVsAuditType.put(service, atList);
            }
            atList.add(auditType);
            return this;
        }
        
        /**
         * Merges queryable and writable audit types per service, dropping duplicates. For example,
         * queryable {S: [a, a, b]} and writable types c and a, with S as this service, yield {S:
         * [a, b, c]}.
         */
        public Map<String, List<String>> getAllAuditType(){
            Map<String, List<String>> auditTypes = new HashMap<>();
            
            for(String key : data.queryableServiceVsAuditType.keySet() ){
                List<String> desList = auditTypes.get(key);
                if(desList == null ){
                    desList =  new ArrayList<>();
                    auditTypes.put(key, desList);
                }
                List<String> list = data.queryableServiceVsAuditType.get(key);
                for(String value : list ){
                    if(!desList.contains(value)){
                      desList.add(value);  
                    }
                }
            }
            // Writable audit types carry no service of their own, so they are listed under
            // serviceName, which therefore always gets an entry, even an empty one.
            List<String> desList = auditTypes.get(data.serviceName);
             if(desList == null){
                    desList =  new ArrayList<>();
                    auditTypes.put(data.serviceName, desList);
                }
            for(String at : data.writableAuditTypeVsSpace.keySet()){
                if(!desList.contains(at)){
                    desList.add(at);
                }
            }
            return auditTypes;
        }
        
        /**
         * Indexed by service, then audit type; a second meta for the same pair replaces the first.
         */
        public AgentDynamicConfigBuilder addAuditTypeMeta(AuditTypeMeta meta) {
            Map<String, AuditTypeMeta> auditTypes = this.data.auditTypeMeta.get(meta.getServiceName());
            if (auditTypes == null) {
                auditTypes = new HashMap<>();
                this.data.auditTypeMeta.put(meta.getServiceName(), auditTypes);
            }
            auditTypes.put(meta.getAuditType(), meta);
            return this;
        }
        
        /**
         * Dropping the reference means the returned object can't be changed through the builder;
         * any later call on this builder throws NullPointerException.
         */
        public AgentDynamicConfig build() {
            AgentDynamicConfig dt = this.data;
            this.data = null;
            return dt;
        }

        private AgentDynamicConfig data;
    }

    //<editor-fold desc="Echo Json Data">
    @VOBase.SerializeField
    private String serviceName;
    @VOBase.SerializeMetaField
    private String serveredFromIp;
    @VOBase.SerializeField
    private List<ARMAgent.ARMAgentFeature> feature;
    @VOBase.SerializeField
    private String armServerHost;
    @VOBase.SerializeField
    private String queryServerHost;
    @VOBase.SerializeField
    private int apiTimeOut;
    @VOBase.SerializeField
    private int queryApiTimeOut;
    /**
     * Audit type to the spaces it may be written to; isAllowedToWrite reads an absent entry as the
     * no-space case.
     */
    @VOBase.SerializeField
    private Map<String, Set<String>> writableAuditTypeVsSpace = new HashMap<>(1);
    /**
     * Audit type to its composite transport-ms-topic key, which is also the key of
     * virtualTopicMeta.
     */
    @VOBase.SerializeField
    private Map<String, String> writableAuditTypeVsVirtualTopic = new HashMap<>(1);
    @VOBase.SerializeField
    private Map<String, VirtualTopic> virtualTopicMeta = new HashMap<>(1);
    /**
     * Keyed by messaging system name, matched against VirtualTopic's messaging system type string.
     */
    @VOBase.SerializeField
    private Map<String, MessengerConnectionConfig> messagingSystems = new HashMap<>(1);
    @VOBase.SerializeField
    private boolean producerValidation;
    
    /**
     * Service to its queryable audit types; lists may hold duplicates.
     */
    @VOBase.SerializeField
    private Map<String, List<String>> queryableServiceVsAuditType = new HashMap<>(1);
    
    @VOBase.SerializeField
    private Map<String, Map<String, AuditTypeMeta>> auditTypeMeta = new HashMap<>();
    //</editor-fold>

    private AgentDynamicConfig() {

    }

    /**
     * Hosts go through the internal API with the server's host as fallback. For each timeout, the
     * server value when positive, else the key's default, is the fallback passed to
     * getOrDefConfigValue. So a server apiTimeOut of 0 falls back to GENERAL_API_TIMEOUT's
     * default.
     */
    protected void finishInit(ARMMessenger msr) throws ARMException {
        this.armServerHost = msr.getInternalAPI().getARMServerHost(ARMAgentUtil.AgentPropertiesKey.ARM_SERVER_URL, this.armServerHost);
        this.queryServerHost = msr.getInternalAPI().getARMServerHost(ARMAgentUtil.AgentPropertiesKey.QUERY_API_ARM_URL, this.queryServerHost);
        this.apiTimeOut = ARMAgentUtil.AgentPropertiesKey.getOrDefConfigValue(msr, ARMAgentUtil.AgentPropertiesKey.GENERAL_API_TIMEOUT,
                this.apiTimeOut > 0 ? this.apiTimeOut : (int) ARMAgentUtil.AgentPropertiesKey.GENERAL_API_TIMEOUT.getDefualtValue());
        this.queryApiTimeOut = ARMAgentUtil.AgentPropertiesKey.getOrDefConfigValue(msr, ARMAgentUtil.AgentPropertiesKey.QUERY_API_TIMEOUT,
                this.queryApiTimeOut > 0 ? this.queryApiTimeOut : (int) ARMAgentUtil.AgentPropertiesKey.QUERY_API_TIMEOUT.getDefualtValue());
        
        if (CommonUtil.isValidMap(this.messagingSystems)) {
            for (String ms : this.messagingSystems.keySet()) {
                MessengerConnectionConfig mcc = this.messagingSystems.get(ms);
                mcc.finishInit(msr);
            }
        }
        // Runs last, after the hosts, timeouts and messaging system configs have been resolved.
        convertToImmutableObject();
    }
    
    /**
     * The wrappers are shallow, so sets, lists and maps held as values stay modifiable. The
     * feature list must have been set, because wrapping null throws NullPointerException.
     */
    private void convertToImmutableObject() {
        this.writableAuditTypeVsSpace = Collections.unmodifiableMap(this.writableAuditTypeVsSpace);
        this.writableAuditTypeVsVirtualTopic = Collections.unmodifiableMap(this.writableAuditTypeVsVirtualTopic);
        this.virtualTopicMeta = Collections.unmodifiableMap(this.virtualTopicMeta);
        this.messagingSystems = Collections.unmodifiableMap(this.messagingSystems);
        this.queryableServiceVsAuditType = Collections.unmodifiableMap(this.queryableServiceVsAuditType);
        this.auditTypeMeta = Collections.unmodifiableMap(this.auditTypeMeta);
        this.feature = Collections.unmodifiableList(this.feature);
    }

    @Override
    protected Map<String, Object> collectData(Map<String, Object> collector) {
        // Contributes nothing to VOBase's data collection.
        return null;
    }

    String serviceName() {
        return this.serviceName;
    }

    /**
     * ARMMessenger.getInstance refuses the agent unless CommonUtil.isValidCollection accepts this
     * feature list.
     */
    boolean isAllowedtoRunAgent() {
        return CommonUtil.isValidCollection(feature);
    }

    List<ARMAgent.ARMAgentFeature> agentFeatures() {
        return feature;
    }

    String getARMServerHost() {
        return armServerHost;
    }
    
    String getQueryServerHost() {
        return queryServerHost;
    }

    int apiTimeOut() {
        return apiTimeOut;
    }
    
    int queryAPITimeout() {
        return queryApiTimeOut;
    }

    /**
     * A registered audit type with a valid space is allowed only for its listed spaces, and an
     * unregistered type with no valid space is allowed. A registered type without a valid space,
     * or an unregistered type with one, is refused.
     */
    boolean isAllowedToWrite(String space, String auditType) {
        Set<String> spaces = this.writableAuditTypeVsSpace.get(auditType);
        if (spaces != null && CommonUtil.isValid(space)) {
            return spaces.contains(space);
        } else if (spaces == null && !CommonUtil.isValid(space)) {
            return true;
        }
        return false;
    }
    
    /**
     * Exact match only; a service with no entry can query nothing.
     */
    boolean canQuery(String auditService, String auditType) {
        List<String> allowedAuditTypes = queryableServiceVsAuditType.get(auditService);
        if (allowedAuditTypes != null) {
            return allowedAuditTypes.contains(auditType);
        }
        
        return false;
    }
    
    AuditTypeMeta getAuditTypeMeta(String service, String auditType) {
        Map<String, AuditTypeMeta> auditTypes = this.auditTypeMeta.get(service);
        if (auditTypes != null) {
            return auditTypes.get(auditType);
        }
        return null;
    }
    
    String getVirutalTopic(String auditType) {
        return this.writableAuditTypeVsVirtualTopic.get(auditType);
    }

    /**
     * Joins the two maps through the composite key; the result is null when the audit type has no
     * topic or the topic has no metadata.
     */
    VirtualTopic getVirtualTopicMetaForAuditType(String auditType) {
        String vt = getVirutalTopic(auditType);
        return this.virtualTopicMeta.get(vt);
    }

    MessengerConnectionConfig getMessengerConfig(String msr) {
        return this.messagingSystems.get(msr);
    }

    /**
     * The audit type must have topic metadata, since the lookup result is dereferenced without a
     * check.
     */
    MessengerConnectionConfig getMessengerConfigForAuditType(String auditType) {
        VirtualTopic vt = getVirtualTopicMetaForAuditType(auditType);
        String ms = vt.getMessagingSystemTypeString();
        return getMessengerConfig(ms);
    }

    boolean isProducerDataValidationEnabled() {
        return this.producerValidation;
    }

}
