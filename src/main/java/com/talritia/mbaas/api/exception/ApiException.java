package com.talritia.mbaas.api.exception;

import java.io.IOException;

/**
 * A failed API call that is not worth retrying, with the error code handed to the listener.
 */
public class ApiException extends IOException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ApiException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
