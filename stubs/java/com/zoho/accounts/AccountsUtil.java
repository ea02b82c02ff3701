/*
 * Plain stand-in for the accounts library's helpers: the current OAuth token is a per-thread value
 * that the host sets; null when none is set.
 */
package com.zoho.accounts;

import com.adventnet.iam.OAuthToken;

public final class AccountsUtil {

	private static final ThreadLocal<OAuthToken> CURRENT_OAUTH_TOKEN = new ThreadLocal<>();

	private AccountsUtil() {
	}

	public static void setCurrentOAuthToken(OAuthToken token) {
		CURRENT_OAUTH_TOKEN.set(token);
	}

	public static OAuthToken getCurrentOAuthToken() {
		return CURRENT_OAUTH_TOKEN.get();
	}
}
