/*
 * Stand-in for com.facebook.Request of the Facebook SDK for Android 3.x (not the SDK itself; no
 * network): the "me" request answers, on the main thread after the caller's turn, with the user
 * signed in to the session (id, name, e-mail), or with null when the session is not open.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Returns nothing, unlike the SDK, which returns the RequestAsyncTask it starts.
	 */
	public static void executeBatchAsync(Request... requests) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					request.complete();
				}
			});
		}
	}

	private void complete() {
		GraphUser user = null;
		if (session != null && session.isOpened()) {
			user = newGraphUser(session.userId, session.userName, session.userEmail);
		}
		if (callback != null) {
			callback.onCompleted(user, new Response());
		}
	}

	private static GraphUser newGraphUser(String id, String name, String email) {
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("id", id);
		if (name != null && name.length() > 0) {
			map.put("name", name);
		}
		if (email != null && email.length() > 0) {
			map.put("email", email);
		}
		return new GraphUser() {
			@Override
			public String getId() {
				return (String) map.get("id");
			}

			@Override
			public String getName() {
				return (String) map.get("name");
			}

			@Override
			public Map<String, Object> asMap() {
				return map;
			}

			@Override
			public String toString() {
				return "GraphUser" + map;
			}
		};
	}
}
