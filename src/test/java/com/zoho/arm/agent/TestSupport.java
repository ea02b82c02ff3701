/*
 * Shared fixtures for the agent tests. One audit server is started when the class loads;
 * properties() points the agent at it and names Handler as the exception class; config() builds
 * the test service's dynamic config. start() must be called with a config before events are sent:
 * it registers the config with the server, drops the cached messenger, empties HANDLED and builds
 * a new messenger. Handler records every exception callback in HANDLED, which tests read through
 * handledCodes().
 */
package com.zoho.arm.agent;

import com.zoho.accounts.audit.common.ARMAgent.ARMAgentFeature;
import com.zoho.accounts.audit.common.ARMException;
import com.zoho.accounts.audit.common.ErrorCode;
import com.zoho.accounts.fw.storage.query.Criteria;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.json.JSONObject;

import standin.AuditServer;
import standin.StandIns;

/**
 * The stand-in audit server, the test service's config and properties, and the exception handler
 * the agent is started with. Each test class runs in a JVM of its own.
 */
final class TestSupport {

	static final String SERVICE = "TestService";
	static final String API_TYPE = "Activity";
	/**
	 * Created during class initialisation, so a server that cannot start fails the first test
	 * class that touches TestSupport.
	 */
	static final AuditServer SERVER = startServer();
	/**
	 * A copy-on-write list, so handler callbacks made on the agent's threads and reads from the
	 * test thread need no locking.
	 */
	static final List<Handled> HANDLED = new CopyOnWriteArrayList<>();

	/**
	 * space is null for criteria (update) callbacks and criteria is null for data callbacks, so
	 * tests can tell which overload was called.
	 */
	record Handled(String space, String auditType, Criteria criteria, String data, ErrorCode code) {
	}

	/**
	 * Named by class in properties(); the agent receives only that name, so this class must stay
	 * public and static with a no-argument constructor.
	 */
	public static class Handler implements ARMAgentExceptionHandler {
		@Override
		public void handleException(String space, String auditType, String auditedData, ErrorCode errorEnum) {
			HANDLED.add(new Handled(space, auditType, null, auditedData, errorEnum));
		}

		@Override
		public void handleException(String auditType, Criteria criteria, String updateData, ErrorCode errorEnum) {
			HANDLED.add(new Handled(null, auditType, criteria, updateData, errorEnum));
		}
	}

	private TestSupport() {
	}

	private static AuditServer startServer() {
		try {
			return new AuditServer(0, null);
		} catch (Exception e) {
			// Turns a checked failure into an unchecked one, since a static field initialiser
			// cannot throw checked exceptions.
			throw new IllegalStateException(e);
		}
	}

	static Properties properties() {
		Properties properties = new Properties();
		properties.setProperty("arm.agent.iam.service", SERVICE);
		properties.setProperty("arm.agent.armurl", SERVER.getUrl());
		properties.setProperty("arm.agent.exceptionclass", Handler.class.getName());
		return properties;
	}

	/**
	 * Produce and Query, validation on, an API timeout of 3000, hosts given as http, and the Api
	 * audit type Activity, partitioned by OrgId and writable to the service's space and "Org".
	 */
	static AgentDynamicConfig.AgentDynamicConfigBuilder config() {
		String host = SERVER.getUrl().replace("https://", "http://");
		AgentDynamicConfig.AgentDynamicConfigBuilder config = new AgentDynamicConfig.AgentDynamicConfigBuilder(SERVICE)
				.addAgentFeature(List.of(ARMAgentFeature.Produce, ARMAgentFeature.Query)).setARMHost(host).setQueryServerHost(host)
				.setAPITimeOut(3000).setProduceDataValidationStatus(true)
				.addMessengerConnectionConfig("ArmApi", new MessengerConnectionConfig.MessengerConnectionConfigBuilder("ArmApi", host).build());
		StandIns.addAuditType(config, SERVICE, API_TYPE, "Api", "ArmApi", "activity", "OrgId", Set.of(SERVICE, "Org"));
		return config;
	}

	/**
	 * Serves the config, and starts the agent afresh on it with the test properties.
	 */
	static ARMMessenger start(AgentDynamicConfig.AgentDynamicConfigBuilder config) throws ARMException {
		// Registers before building the messenger so the server already serves this config when
		// the new messenger asks for it.
		SERVER.register(config);
		// Runs before getInstance so each start builds a messenger on the newly registered config
		// instead of reusing one from an earlier test.
		ARMMessenger.clearCache();
		// Emptied here so handledCodes() reports only errors raised after this start.
		HANDLED.clear();
		return (ARMMessenger) ARMMessenger.getInstance(properties());
	}

	/**
	 * OrgId is the partition key of the Activity audit type set up in config(); AuditedTime is the
	 * current time in epoch milliseconds.
	 */
	static JSONObject event(String userId, String orgId, String action) {
		return new JSONObject().put("AuditedTime", System.currentTimeMillis()).put("UserId", userId).put("OrgId", orgId).put("Action", action);
	}

	/**
	 * Codes in the order the handler received them, across both callback kinds.
	 */
	static List<ErrorCode> handledCodes() {
		return HANDLED.stream().map(Handled::code).collect(Collectors.toList());
	}
}
