/*
 * Checked exception that holds only a message, declared by the PushApi request methods.
 */
package com.talritia.mbaas.api.exception;

/**
 * API呼び出し。
 *
 */
public class ApiCallException extends Exception {
	private static final long serialVersionUID = 1L;

	public ApiCallException(String message) {
		super(message);
	}

}
