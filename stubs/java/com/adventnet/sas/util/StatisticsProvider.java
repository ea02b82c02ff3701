/*
 * Stand-in for the host's statistics queries: the SQL that lists the service's app servers
 * (schema in stubs/appservers.sql), the IP first and the grid name at index 13.
 */
package com.adventnet.sas.util;

public final class StatisticsProvider {

	private StatisticsProvider() {
	}

	public static final String get_AppServers = "SELECT IP_ADDRESS, HOST_NAME, PORT, SERVICE_NAME, DC_NAME, STATUS, START_TIME, LAST_PING, "
			+ "OS_NAME, JVM_VERSION, BUILD_ID, CLUSTER_NAME, SERVER_ROLE, GRID_NAME, REMARKS FROM APP_SERVERS";
}
