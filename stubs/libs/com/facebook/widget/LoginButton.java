/*
 * Stand-in for com.facebook.widget.LoginButton of the Facebook SDK for Android 3.x (not the SDK
 * itself): a Button for layouts. Clicked while no session is open, it opens a new active Session
 * through the stand-in sign-in screen (Session.openActiveSession); clicked while the active
 * session is open, it closes it. Its text follows the session: the layout's text (or "Log in with
 * Facebook") to log in, "Log out" to log out.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

	private final CharSequence logInText;
	private List<String> readPermissions = new ArrayList<String>();

	private final Session.StatusCallback textUpdater = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			updateText();
		}
	};

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		logInText = getText().length() > 0 ? getText() : "Log in with Facebook";
		updateText();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					// Logs out at once; the SDK's button first asks to confirm by default.
					session.closeAndClearTokenInformation();
					updateText();
				} else {
					Session.openActiveSession(hostActivity(), true, textUpdater);
				}
			}
		});
	}

	/**
	 * Kept as asked; the stand-in's sign-in gives the id, name and e-mail whatever is asked.
	 */
	public void setReadPermissions(List<String> permissions) {
		readPermissions = new ArrayList<String>(permissions);
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? "Log out" : logInText);
	}

	private Activity hostActivity() {
		Context context = getContext();
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (Activity) context;
	}
}
