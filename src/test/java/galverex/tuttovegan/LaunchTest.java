/*
 * Checks where LauncherActivity sends the user by reading the intent it records, and walks the
 * first start through the tutorial's opt-out box into the menu.
 */
package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;

import org.junit.Test;

/** The launcher: tutorial on a fresh install, the upgrade tutorial after an upgrade, else the menu. */
public class LaunchTest extends AppHarness {

	/**
	 * Consumes the recorded intent, so each launcher instance is read once.
	 */
	private String next(Activity launcher) {
		return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstStartShowsTutorialThenMenuAndNextStartGoesStraightToMenu() {
		Activity launcher = start(LauncherActivity.class, null);
		TutorialNewActivity tutorial = follow(launcher, TutorialNewActivity.class);
		CheckBox dontShow = (CheckBox) withText(tutorial, "Non mostrare piu'");
		dontShow.performClick();
		withText(tutorial, "CONTINUA").performClick();
		follow(tutorial, MenuActivity.class);

		// A fresh launcher goes to the menu only because the ticked box was kept.
		assertEquals(MenuActivity.class.getName(), next(start(LauncherActivity.class, null)));
	}

	@Test
	public void upgradedDatabaseShowsUpgradeTutorial() {
		// An existing dati.db at version 1 makes the launcher pick the upgrade tutorial.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dati.db"), null);
		old.setVersion(1);
		old.close();
		assertEquals(TutorialUpgradeActivity.class.getName(), next(start(LauncherActivity.class, null)));
	}
}
