/*
 * Plain stand-in for the sign-in library's service entry: its web URL is the
 * iam.service.NAME.weburl setting.
 */
package com.adventnet.iam;

import com.zoho.conf.Configuration;

public class Service {

	private final String name;

	public Service(String name) {
		this.name = name;
	}

	public String getWebUrl() {
		return Configuration.getString("iam.service." + name + ".weburl");
	}
}
