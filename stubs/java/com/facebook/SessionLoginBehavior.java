/*
 * Stand-in for the sign-in service's library: how a session logs in.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
