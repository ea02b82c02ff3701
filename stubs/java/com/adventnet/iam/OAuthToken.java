/*
 * Plain stand-in for the sign-in library's OAuth token: the auth token and its data, such as
 * REFRESH_TOKEN.
 */
package com.adventnet.iam;

import java.util.Map;

public class OAuthToken {

	private final String authToken;
	private final Map<String, Object> data;

	public OAuthToken(String authToken, Map<String, Object> data) {
		this.authToken = authToken;
		this.data = data;
	}

	public String getAuthToken() {
		return authToken;
	}

	public Map<String, Object> getData() {
		return data;
	}
}
