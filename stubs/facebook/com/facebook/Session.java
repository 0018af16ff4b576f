/*
 * Stand-in for the Facebook SDK's sign-in service, which can't be had here (see README): only the
 * members the app calls. Nothing here talks to Facebook: opening a session grants the requested
 * permissions at once; an activity result of RESULT_CANCELED fails the sign-in.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {

	private static final String SAVED_STATE = "com.facebook.Session.state";
	private static final String SAVED_PERMISSIONS = "com.facebook.Session.permissions";

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final ArrayList<String> permissions = new ArrayList<String>();
	private final ArrayList<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback callback;
		List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * This stub ignores allowLoginUI and always opens a new session and makes it active. The SDK
	 * instead returns null without opening when login UI is not allowed and no cached token is
	 * found.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.open(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	/** Rebuilds a session that saveSession stored, or gives null when none was stored. */
	public static Session restoreSession(Context context, Object tokenCachingStrategy,
			StatusCallback callback, Bundle bundle) {
		String saved = bundle.getString(SAVED_STATE);
		if (saved == null) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(saved);
		session.permissions.addAll(bundle.getStringArrayList(SAVED_PERMISSIONS));
		session.addCallback(callback);
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(SAVED_STATE, session.state.name());
		bundle.putStringArrayList(SAVED_PERMISSIONS, session.permissions);
	}

	public SessionState getState() {
		return state;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	public void openForPublish(OpenRequest request) {
		open(request);
	}

	/**
	 * Adds the permissions and reports OPENED_TOKEN_UPDATED at once, with no login screen. The SDK
	 * asks the user through its login activity first.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		setState(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			permissions.clear();
			setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Sign-in cancelled"));
			return true;
		}
		return false;
	}

	public void closeAndClearTokenInformation() {
		permissions.clear();
		setState(SessionState.CLOSED, null);
	}

	private void open(OpenRequest request) {
		addCallback(request.callback);
		permissions.addAll(request.permissions);
		setState(SessionState.OPENED, null);
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, newState, exception);
		}
	}
}
