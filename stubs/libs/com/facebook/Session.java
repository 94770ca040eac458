/*
 * Stand-in for com.facebook.Session of the Facebook SDK for Android 3.x (not the SDK itself; no
 * network): a sign-in session opened through the stand-in sign-in screen, SignInActivity. Opening
 * starts that screen for a result; the result, passed on to onActivityResult, opens the session
 * with the Facebook id, e-mail and name typed there, or closes it when the screen was cancelled.
 * Every state change is told at once to the session's callbacks, among them those of the resumed
 * UiLifecycleHelpers, which follow the active session when another one replaces it. No token is
 * cached: a closed session stays closed.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	static final int SIGN_IN_REQUEST_CODE = 0xface;
	private static final String SAVED_ID = "com.facebook.Session.id";
	private static final String SAVED_NAME = "com.facebook.Session.name";
	private static final String SAVED_EMAIL = "com.facebook.Session.email";

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	/** Callbacks of the resumed UiLifecycleHelpers, while this is the active session. */
	final List<StatusCallback> helperCallbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	String userId;
	String userName;
	String userEmail;

	Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		// the resumed activities' helpers go on listening to the new active session
		if (activeSession != null && session != null && activeSession != session) {
			session.helperCallbacks.addAll(activeSession.helperCallbacks);
			activeSession.helperCallbacks.clear();
		}
		activeSession = session;
	}

	/**
	 * With allowLoginUI, makes a new active session and starts the sign-in screen for it;
	 * without, returns null, as there is no cached token to open a session from.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session();
		setActiveSession(session);
		if (callback != null) {
			session.callbacks.add(callback);
		}
		session.setState(SessionState.OPENING, null);
		activity.startActivityForResult(new Intent(activity, SignInActivity.class), SIGN_IN_REQUEST_CODE);
		return session;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	/**
	 * Takes the sign-in screen's result while the session is opening; returns false for any other
	 * result, and for a second call with the same one.
	 */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		if (requestCode != SIGN_IN_REQUEST_CODE || state != SessionState.OPENING) {
			return false;
		}
		String id = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ID);
		if (resultCode == Activity.RESULT_OK && id != null && id.length() > 0) {
			userId = id;
			userName = data.getStringExtra(SignInActivity.EXTRA_NAME);
			userEmail = data.getStringExtra(SignInActivity.EXTRA_EMAIL);
			setState(SessionState.OPENED, null);
		} else {
			// A plain Exception, unlike the SDK, which gives a FacebookOperationCanceledException
			// here.
			setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
		}
		return true;
	}

	public final void closeAndClearTokenInformation() {
		userId = null;
		userName = null;
		userEmail = null;
		if (!state.isClosed()) {
			setState(SessionState.CLOSED, null);
		}
	}

	private void setState(SessionState newState, Exception exception) {
		state = newState;
		List<StatusCallback> told = new ArrayList<StatusCallback>(callbacks);
		for (StatusCallback callback : helperCallbacks) {
			if (!told.contains(callback)) {
				told.add(callback);
			}
		}
		// Called at once on the caller's thread, unlike the SDK, which posts state changes to a
		// handler.
		for (StatusCallback callback : told) {
			callback.call(this, newState, exception);
		}
	}

	/** Keeps an open session's sign-in in the activity's saved state. */
	void save(Bundle outState) {
		if (isOpened()) {
			outState.putString(SAVED_ID, userId);
			outState.putString(SAVED_NAME, userName);
			outState.putString(SAVED_EMAIL, userEmail);
		}
	}

	/** Opens this new session again from a sign-in kept by save, if there is one. */
	void restore(Bundle savedInstanceState) {
		if (savedInstanceState.getString(SAVED_ID) != null) {
			userId = savedInstanceState.getString(SAVED_ID);
			userName = savedInstanceState.getString(SAVED_NAME);
			userEmail = savedInstanceState.getString(SAVED_EMAIL);
			state = SessionState.OPENED;
		}
	}
}
