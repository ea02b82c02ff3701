/*
 * Bundles one manager with its internal API, and holds the optional exception handler and custom
 * partitioner that callers register. The manager passes this wrapper to the producer and query
 * service it creates by class name.
 */
package com.zoho.arm.agent;

public final class ARMAgentInternalWrapper {

	private final ARMAgentManager agent;
	private final ARMAgentInternalAPI internalAPI;
	/**
	 * Both the handler and the partitioner stay null until a setter is called.
	 */
	private ARMAgentExceptionHandler exceptionHandler;
	private ARMAgentCustomPartitioner customPartitioner;

	ARMAgentInternalWrapper(ARMAgentManager agent, ARMAgentInternalAPI internalAPI) {
		this.agent = agent;
		this.internalAPI = internalAPI;
	}

	public ARMAgentManager getAgent() {
		return agent;
	}

	public ARMAgentInternalAPI getInternalAPI() {
		return internalAPI;
	}

	/**
	 * Throws the RuntimeException from getConfig if no config has been loaded yet.
	 */
	public AgentDynamicConfig getInternalAPIConfig() {
		return getInternalAPI().getConfig();
	}

	public void setARMAgentExceptionHandler(ARMAgentExceptionHandler handler) {
		exceptionHandler = handler;
	}

	public ARMAgentExceptionHandler getARMAgentExceptionHandler() {
		return exceptionHandler;
	}
	
	public ARMAgentCustomPartitioner getARMAgentCustomPartitioner() {
		return this.customPartitioner;
	}
	
	public void setARMAgentCustomPartitioner(ARMAgentCustomPartitioner customPartitioner) {
		this.customPartitioner = customPartitioner;
	}

}
