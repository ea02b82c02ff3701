/*
 * Checks how the agent starts: from a properties file under app.home, as a separate custom agent,
 * and with config fetched from the test server. It also checks how start failures are wrapped. The
 * tests share the static agent singleton and system properties, so their order matters. Test 1
 * must run before any agent exists in the JVM, and later tests clear the cache before each start.
 */
package com.zoho.arm.agent;

import static com.zoho.arm.agent.TestSupport.API_TYPE;
import static com.zoho.arm.agent.TestSupport.SERVER;
import static com.zoho.arm.agent.TestSupport.SERVICE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.accounts.audit.common.ARMAgent;
import com.zoho.accounts.audit.common.ARMException;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs tests by their Order values; without this, test 1 could run after another test had already
 * created the singleton.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AgentStartTest {

	/**
	 * A custom agent in ZoUResaAgent mode, built from properties passed in directly.
	 */
	static class ResaAgent extends ARMMessenger.ArmCustomAgent {
		ResaAgent(Properties properties) {
			super(ARMMessenger.ARMAgentMode.ZoUResaAgent, properties);
		}
	}

	/**
	 * First in this JVM: only an agent that never had properties reads the file under app.home.
	 */
	@Test
	@Order(1)
	void startsFromArmagentPropertiesAndAsACustomAgent(@TempDir Path home) throws Exception {
		// The server must hold a config before the agent starts, because starting fetches it.
		SERVER.register(TestSupport.config());
		// The file is written at conf/arm/armagent.properties under the temporary app.home, which
		// is where the default agent finds it.
		Path file = Files.createDirectories(home.resolve("conf/arm")).resolve("armagent.properties");
		try (Writer out = Files.newBufferedWriter(file)) {
			TestSupport.properties().store(out, null);
		}
		System.setProperty("app.home", home.toString());

		ARMMessenger agent = (ARMMessenger) ARMMessenger.getInstance();
		assertEquals(SERVICE, agent.getServiceName());
		assertTrue(agent.getARMAgentExceptionHandler() instanceof TestSupport.Handler);

		// Built from its own properties, it is a separate instance from the default agent and
		// reports its own mode.
		ARMMessenger resa = (ARMMessenger) new ResaAgent(TestSupport.properties()).getInstance();
		assertNotSame(agent, resa);
		assertEquals(ARMMessenger.ARMAgentMode.ZoUResaAgent, resa.getAgentMode());
		assertTrue(resa.getInternalAPI().getConfig().isAllowedtoRunAgent());
	}

	@Test
	@Order(2)
	void startsWithTheServersConfigAndTheTimeoutsInOrderOfPrecedence() throws Exception {
		SERVER.register(TestSupport.config());
		Properties properties = TestSupport.properties();
		// Only the query timeout is set here; the other timeouts asserted below come from
		// elsewhere.
		properties.setProperty("arm.agent.query.api.timeout", "4000");
		// Clears the cached agent so getInstance starts afresh with these properties instead of
		// returning the instance from test 1.
		ARMMessenger.clearCache();

		ARMMessenger agent = (ARMMessenger) ARMMessenger.getInstance(properties);
		AgentDynamicConfig config = agent.getInternalAPI().getConfig();
		assertEquals(List.of(ARMAgent.ARMAgentFeature.Produce, ARMAgent.ARMAgentFeature.Query), config.agentFeatures());
		assertEquals(API_TYPE, config.getAuditTypeMeta(SERVICE, API_TYPE).getAuditType());
		assertEquals(ARMAgent.TransportLayers.Api, config.getVirtualTopicMetaForAuditType(API_TYPE).getTransportType());
		assertEquals(SERVER.getUrl(), config.getARMServerHost());
		assertEquals(SERVER.getUrl(), config.getQueryServerHost());
		assertEquals(SERVER.getUrl(), config.getMessengerConfigForAuditType(API_TYPE).getHost());
		// The three timeouts are 3000, 4000 and 5000, all different, so each assertion shows which
		// setting fed which timeout.
		assertEquals(3000, config.apiTimeOut());
		assertEquals(4000, config.queryAPITimeout());
		assertEquals(5000, config.getMessengerConfigForAuditType(API_TYPE).getTimeOut());
	}

	@Test
	@Order(3)
	void failsWithAG103KeepingTheCausesCode() {
		Properties noHandler = TestSupport.properties();
		// Without an exception handler class, the cause is AG101.
		noHandler.remove("arm.agent.exceptionclass");
		assertStartFails(AgentErrorCode.AG101, noHandler);

		Properties unknownService = TestSupport.properties();
		// A service name the server does not know gives AG102.
		unknownService.setProperty("arm.agent.iam.service", "UnknownService");
		assertStartFails(AgentErrorCode.AG102, unknownService);

		// An empty feature list is also AG101, and its cause message names unauthorized usage;
		// this registration stays on the server until another test registers its own config.
		SERVER.register(TestSupport.config().addAgentFeature(List.of()));
		ARMException noFeatures = assertStartFails(AgentErrorCode.AG101, TestSupport.properties());
		assertTrue(noFeatures.getCause().getMessage().contains("UnAuthorized Agent Usage"));
	}

	private static ARMException assertStartFails(AgentErrorCode cause, Properties properties) {
		ARMMessenger.clearCache();
		// The outer error is always AG103, and its cause must be an ARMException carrying the
		// specific code.
		ARMException failure = assertThrows(ARMException.class, () -> ARMMessenger.getInstance(properties));
		assertEquals(AgentErrorCode.AG103, failure.getErrorCode());
		assertEquals(cause, ((ARMException) failure.getCause()).getErrorCode());
		return failure;
	}
}
