/*
 * Stand-in for the sign-in service's library: the states of a Session.
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED
}
