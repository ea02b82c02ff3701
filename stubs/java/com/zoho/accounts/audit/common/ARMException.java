/*
 * Stand-in for the audit library's exception, written from its callers: an error code, a message,
 * a cause, and a flag asking that the error be sent back as the response.
 */
package com.zoho.accounts.audit.common;

public class ARMException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;
	private boolean sendErrorAsResponse;

	public ARMException(ErrorCode errorCode) {
		this(errorCode, errorCode.getDescription(), null);
	}

	public ARMException(ErrorCode errorCode, String message) {
		this(errorCode, message, null);
	}

	public ARMException(ErrorCode errorCode, Throwable cause) {
		this(errorCode, errorCode.getDescription(), cause);
	}

	public ARMException(ErrorCode errorCode, String message, Throwable cause) {
		super(errorCode.getName() + ": " + message, cause);
		this.errorCode = errorCode;
	}

	public ARMException(ErrorCode errorCode, String message, boolean sendErrorAsResponse) {
		this(errorCode, message, null);
		this.sendErrorAsResponse = sendErrorAsResponse;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public ARMException sendErrorAsResponse() {
		this.sendErrorAsResponse = true;
		return this;
	}
}
