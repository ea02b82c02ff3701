/*
 * Plain stand-in for the sign-in library's user.
 */
package com.adventnet.iam;

public class User {

	private final String zaid;
	private final String zuid;

	public User(String zaid, String zuid) {
		this.zaid = zaid;
		this.zuid = zuid;
	}

	public String getZaid() {
		return zaid;
	}

	public String getZuid() {
		return zuid;
	}
}
