/*
 * Stand-in for the sign-in service's old Facebook class: only its type is used.
 */
package com.facebook.android;

public class Facebook {
}
