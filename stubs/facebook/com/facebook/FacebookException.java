/*
 * Stand-in for the Facebook SDK's sign-in service, which can't be had here (see README): only the
 * members the app calls. Nothing here talks to Facebook.
 */
package com.facebook;

/** An error reported by the sign-in stand-in. */
public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookException(String message) {
		super(message);
	}
}
