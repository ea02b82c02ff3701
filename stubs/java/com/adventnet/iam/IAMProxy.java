/*
 * Plain stand-in for the sign-in library's proxy. The service's own name and id, and other
 * services' web URLs, come from Configuration settings.
 */
package com.adventnet.iam;

import com.zoho.conf.Configuration;

import javax.servlet.http.HttpServletRequest;

public class IAMProxy {

	private static final IAMProxy INSTANCE = new IAMProxy();

	public static IAMProxy getInstance() {
		return INSTANCE;
	}

	public static String getServiceName() {
		return Configuration.getString("iam.service.name");
	}

	public static String getCurrentServiceId() {
		return Configuration.getString("iam.service.id");
	}

	public IAMProxy getServiceAPI() {
		return this;
	}

	public Service getService(String serviceName) {
		return new Service(serviceName);
	}

	public String getRemoteIPAddr(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
