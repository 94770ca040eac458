/*
 * Stand-in sign-in screen for the Facebook SDK for Android 3.x stand-in (not part of the SDK, no
 * network): Session.openActiveSession starts it for a result. It asks for a Facebook id, an
 * e-mail and a name (optional); OK, with an id, finishes with RESULT_OK and the three values as
 * extras "facebook_id", "email" and "name"; Back cancels. Built in code; its fields are tagged
 * "facebook_id", "email" and "name", its button "ok".
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInActivity extends Activity {

	static final String EXTRA_ID = "facebook_id";
	static final String EXTRA_EMAIL = "email";
	static final String EXTRA_NAME = "name";

	private EditText idField;
	private EditText emailField;
	private EditText nameField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		layout.setPadding(pad, pad, pad, pad);
		TextView title = new TextView(this);
		title.setText("Facebook sign-in (stand-in)");
		title.setTextColor(Color.BLACK);
		title.setTextSize(18);
		layout.addView(title);
		idField = addField(layout, "Facebook id", EXTRA_ID, InputType.TYPE_CLASS_TEXT);
		emailField = addField(layout, "E-mail", EXTRA_EMAIL,
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		nameField = addField(layout, "Name (optional)", EXTRA_NAME, InputType.TYPE_CLASS_TEXT);
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setTag("ok");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		layout.addView(ok);
		setContentView(layout);
	}

	private EditText addField(LinearLayout layout, String hint, String tag, int inputType) {
		EditText field = new EditText(this);
		field.setHint(hint);
		field.setTag(tag);
		field.setInputType(inputType);
		field.setSingleLine(true);
		field.setTextColor(Color.BLACK);
		layout.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return field;
	}

	private void signIn() {
		String id = idField.getText().toString().trim();
		if (id.length() == 0) {
			idField.setError("Required");
			return;
		}
		Intent data = new Intent();
		data.putExtra(EXTRA_ID, id);
		data.putExtra(EXTRA_EMAIL, emailField.getText().toString().trim());
		data.putExtra(EXTRA_NAME, nameField.getText().toString().trim());
		setResult(RESULT_OK, data);
		finish();
	}
}
