package galverex.tuttovegan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/**
 * Logs the user out: the local user data goes, the Facebook session is closed, and the main menu
 * opens again, its side menu showing login.
 */
public class LogoutActivity extends Activity {

	private DatabaseHelper mydb = new DatabaseHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The local user row goes first, even when no Facebook session exists.
		mydb.deleteUtenteData();
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		// Cleared in every case, so getActiveSession never returns the closed session.
		Session.setActiveSession(null);
		Intent i = new Intent(this, MenuActivity.class);
		// An existing MenuActivity comes to the front, and the screens above it close.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
}
