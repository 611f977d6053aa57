/*
 * Part of the billing stand-in (see IabHelper): the outcome of one billing operation, a response
 * code (0 is success) and a message.
 */
package com.example.android.trivialdrivesample.util;

public class IabResult {
	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (" + response + ")";
	}
}
