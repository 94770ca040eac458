/*
 * Stand-in for com.facebook.UiLifecycleHelper of the Facebook SDK for Android 3.x (not the SDK
 * itself): ties the active Session to an activity's lifecycle. It makes the active session if
 * there is none, tells the activity's callback about the active session while the activity is
 * resumed (from onResume to onPause), and hands the activity's results to the session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session session = new Session();
			if (savedInstanceState != null) {
				session.restore(savedInstanceState);
			}
			Session.setActiveSession(session);
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null && !session.helperCallbacks.contains(callback)) {
			session.helperCallbacks.add(callback);
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.helperCallbacks.remove(callback);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.save(outState);
		}
	}

	public void onDestroy() {
		onPause();
	}
}
