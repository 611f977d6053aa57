/*
 * Stand-in for the sign-in service's library: the error of a dialog or login the user cancelled.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
