/*
 * Plain stand-in for the sign-in library's app service; a parent id of -1 means none.
 */
package com.adventnet.iam;

public class AppService {

	private final String zid;
	private final int orgType;
	private final long parentZaaid;
	private final int parentOrgType;

	public AppService(String zid, int orgType, long parentZaaid, int parentOrgType) {
		this.zid = zid;
		this.orgType = orgType;
		this.parentZaaid = parentZaaid;
		this.parentOrgType = parentOrgType;
	}

	public String getZid() {
		return zid;
	}

	public int getOrgType() {
		return orgType;
	}

	public long getParentZaaid() {
		return parentZaaid;
	}

	public int getParentOrgType() {
		return parentOrgType;
	}
}
