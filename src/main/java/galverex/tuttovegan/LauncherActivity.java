package galverex.tuttovegan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's launcher: the tutorial while its "show" flag is on (the upgrade one when the local
 * database was upgraded from an earlier version), otherwise the main menu.
 */
public class LauncherActivity extends Activity {

	private DatabaseHelper mydb = new DatabaseHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Class<?> next = MenuActivity.class;
		// Any nonzero value shows a tutorial. This first query also creates or upgrades the
		// database, which sets what isUpgraded reads.
		if (mydb.getShow() != 0) {
			next = mydb.isUpgraded() ? TutorialUpgradeActivity.class : TutorialNewActivity.class;
		}
		startActivity(new Intent(this, next));
		// Finished so Back does not return to this empty screen.
		finish();
	}
}
