/*
 * Plain stand-in for the accounts library's audit constants: a ticket's type is read from its
 * prefix.
 */
package com.zoho.accounts;

public final class AccountsAuditConstants {

	private AccountsAuditConstants() {
	}

	public enum TicketType {
		WEB, MOBILE;

		/**
		 * The type whose lower-cased name starts the ticket; WEB for any other ticket.
		 */
		public static TicketType getTicketType(String ticket) {
			for (TicketType type : values()) {
				if (ticket != null && ticket.startsWith(type.name().toLowerCase())) {
					return type;
				}
			}
			return WEB;
		}

		public String getType() {
			return name();
		}
	}
}
