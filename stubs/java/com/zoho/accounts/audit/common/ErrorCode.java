/*
 * Stand-in for the audit library's error code type, written from its callers.
 */
package com.zoho.accounts.audit.common;

public interface ErrorCode {

	String getDescription();

	String getName();
}
