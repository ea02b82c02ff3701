/*
 * Plain stand-in for the sign-in library's ticket user: the user, the raw ticket and the ticket's
 * audit digest.
 */
package com.adventnet.iam;

public class Ticket extends User {

	private final String ticket;
	private final String auditDigest;

	public Ticket(String zaid, String zuid, String ticket, String auditDigest) {
		super(zaid, zuid);
		this.ticket = ticket;
		this.auditDigest = auditDigest;
	}

	public String getTicket() {
		return ticket;
	}

	public String getAuditDigest() {
		return auditDigest;
	}
}
