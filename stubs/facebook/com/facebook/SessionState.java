/*
 * Stand-in for the Facebook SDK's sign-in service, which can't be had here (see README): only the
 * members the app calls. Nothing here talks to Facebook.
 */
package com.facebook;

/** The states a stand-in session passes through. */
public enum SessionState {
	/**
	 * Has no OPENING, unlike the SDK's SessionState.
	 */
	CREATED, CREATED_TOKEN_LOADED, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
