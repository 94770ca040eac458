/*
 * Settings screen that adds BaseActivity's drawer and links to the change-password, change-email,
 * feedback, terms and privacy screens. Each link is a public method taking a View, the signature
 * that layout onClick attributes need. The drawer is set up after the layout is set, and the home
 * shortcut is wired only when the layout contains it.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class ImpostazioniActivity extends BaseActivity {
	
	private RelativeLayout edit_pwd_layout;
	private RelativeLayout edit_email_layout;
	private DatabaseHelper mydb	=	new DatabaseHelper(this);
	private Button user_menu_icon;
	private LinearLayout home_icon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.impostazioni);
		super.onCreateDrawer();
		
		user_menu_icon	=	(Button) findViewById(R.id.user_menu_icon);
		// open_menu is not declared here, so it is inherited from BaseActivity.
		user_menu_icon.setOnClickListener(open_menu);
		
		home_icon	=	(LinearLayout) findViewById(R.id.home_icon);
		
		// The null check lets a layout leave out the home icon without a crash.
		if (home_icon != null) {
			home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(ImpostazioniActivity.this, MenuActivity.class);
					// CLEAR_TOP returns to an existing menu screen in the back stack instead of
					// stacking a new one.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		
		edit_pwd_layout	=	(RelativeLayout) findViewById(R.id.edit_pwd_layout);
		edit_email_layout	=	(RelativeLayout) findViewById(R.id.edit_email_layout);
		
		// Facebook users cannot change password or e-mail here
		if(!mydb.getUtenteFBId().equals("")){
			edit_pwd_layout.setVisibility(View.GONE);
			edit_email_layout.setVisibility(View.GONE);
		}
	}
	
	public void goToChangePassword(View v){
		Intent i = new Intent(this, ChangePasswordActivity.class);
		startActivity(i);
	}
	public void goToChangeEmail (View v){
		Intent i = new Intent(this, ChangeEmailActivity.class);
		startActivity(i);
	}	
	public void goToFeedback (View v){
		Intent i = new Intent(this, FeedbackActivity.class);
		startActivity(i);
	}	
	public void goToTerms (View v){
		Intent i = new Intent(this, TermsActivity.class);
		startActivity(i);
	}	
	public void goToPrivacy (View v){
		Intent i = new Intent(this, PrivacyActivity.class);
		startActivity(i);
	}	
}
