/*
 * Stand-in for android.support.v4.app.FragmentActivity of the Android Support Library v4 (not the
 * library itself): a platform Activity whose support fragment manager wraps the platform one, and
 * which calls onResumeFragments after the fragments have resumed, as the library does.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	private FragmentManager supportFragmentManager;

	public FragmentManager getSupportFragmentManager() {
		if (supportFragmentManager == null) {
			// Unlike the library, which keeps its own manager, this wraps the platform one.
			supportFragmentManager = new FragmentManager(getFragmentManager());
		}
		return supportFragmentManager;
	}

	/**
	 * The platform calls this after onResume and after resuming the fragments. The transactions
	 * committed in onResumeFragments run right away, as in the library.
	 */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		onResumeFragments();
		getFragmentManager().executePendingTransactions();
	}

	/**
	 * Runs once the fragments are resumed. The platform has already resumed them by now, so there
	 * is nothing left to do here; subclasses add their work.
	 */
	protected void onResumeFragments() {
	}
}
