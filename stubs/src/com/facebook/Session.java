/*
 * Stand-in for the Facebook Android SDK's Session (sign-in service, not rebuilt). A session opens
 * for the access token named by Session.accessToken (default: system property
 * "facebook.accessToken"); with no token set, opening fails as a cancelled login.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Session implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String SAVED_KEY = "com.facebook.Session";

	/** The access token a login is granted with; null refuses every login. */
	public static String accessToken = System.getProperty("facebook.accessToken");

	private static Session activeSession;
	/** The token kept from the last open session until it is cleared, as the SDK's cache. */
	private static String cachedToken;

	private SessionState state;
	private String token;
	private final List<String> permissions = new ArrayList<String>();
	private transient List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}
	}

	public Session(Context context) {
		token = cachedToken;
		state = token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored, and the session opens at once if a token is cached or set. The SDK
	 * shows no login screen when it is false and then opens only a session whose token came from
	 * its cache.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static Session restoreSession(Context context, Object cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		Session session = (Session) bundle.getSerializable(SAVED_KEY);
		if (session != null) {
			session.callbacks = new ArrayList<StatusCallback>();
			if (callback != null) session.addCallback(callback);
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null) bundle.putSerializable(SAVED_KEY, session);
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null) addCallback(request.callback);
		String granted = token != null ? token : accessToken;
		if (granted == null) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			notifyCallbacks(new FacebookOperationCanceledException("No access token is set"));
			return;
		}
		token = granted;
		cachedToken = granted;
		permissions.addAll(request.permissions);
		state = SessionState.OPENED;
		notifyCallbacks(null);
	}

	/**
	 * Permissions are granted at once and reported as OPENED_TOKEN_UPDATED, while the SDK asks the
	 * user on a login screen and reports the outcome after onActivityResult.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		permissions.addAll(request.permissions);
		state = SessionState.OPENED_TOKEN_UPDATED;
		notifyCallbacks(null);
	}

	public void closeAndClearTokenInformation() {
		token = null;
		cachedToken = null;
		permissions.clear();
		state = SessionState.CLOSED;
		notifyCallbacks(null);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// No login screen is shown, so no result ever belongs to this session.
		return false;
	}

	private void notifyCallbacks(Exception exception) {
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, exception);
		}
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return token;
	}

	public List<String> getPermissions() {
		return permissions;
	}
}
