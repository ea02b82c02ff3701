/*
 * Lists the agent's error codes, each with a fixed description, and finds a code by its name;
 * ARMMessenger raises these codes and passes them to the exception handler.
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ErrorCode;

/**
 * 
 * All the ErrorCodes used in agent is here
 *
 */
enum AgentErrorCode implements ErrorCode {

    /**
     * By their descriptions, AG1xx codes cover the agent itself, AG201 the API layer, AG3xx the
     * Kafka and queue producers, and QE codes querying.
     */
    AG101("General Agent Exception"),
    AG102("Exception in getting response from ARM"),
    AG103("Exception in Initing"),
    AG104("Invalid ServiceName"),
    AG105("Exception While getting ServiceName from IAMProxy"),
    AG106("Invalid ARM url"),
    AG107("Invalid Exception class"),
    AG108("Exception in connecting with the url"),
    AG109("Invalid MessagingSystem"),
    AG110("Invalid DataTypes"),
    AG111("Not Registered in ARM"),
    AG112("Status failed while sending to ARM"),
    AG113("Failed to get Response from ARM"),
    AG114("Exception in LogsQueue Producer"),
    AG115("Exception in LogsQueue initialization"),
    AG116("Exception in MQ Producer"),
    AG117("Not allowed to send Audit for the given service"),
    
    AG201("General API Layer Exception"),
    
    AG301("General Kafka Layer Exception"),
    AG302("Empty/Null Kakfa Topic"),
    AG303("Exception while Sending Data in Kafka"),
    AG311("Exception in LogsQueue Producer"),
    AG312("Exception in IAMKafka Producer"),
    
    QE101("General Exception in Querying"),
    QE102("Invalid Type/Value at Input"),
    QE103("Error in Response");
    
    private String description;

    private AgentErrorCode(String des) {
        this.description = des;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the constant name, so getErrorCode(code.getName()) gives back the same constant.
     */
    @Override
    public String getName() {
        return this.name();
    }
    
    /**
     * A case-sensitive linear scan that returns null for an unknown or null code instead of
     * throwing like valueOf.
     */
    public static AgentErrorCode getErrorCode(String code ){
        AgentErrorCode eCode = null;
        for(AgentErrorCode c : values()){
            if(c.name().equals(code)){
                eCode = c;
                break;
            }
        }
        return eCode;
    }
}
