/*
 * Stand-in for the sign-in service's library: who sees what a session posts.
 */
package com.facebook;

public enum SessionDefaultAudience {
	ONLY_ME, FRIENDS, EVERYONE
}
