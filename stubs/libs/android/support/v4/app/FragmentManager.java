/*
 * Stand-in for android.support.v4.app.FragmentManager of the Android Support Library v4 (not the
 * library itself): a wrapper around the activity's platform android.app.FragmentManager.
 */
package android.support.v4.app;

public class FragmentManager {

	private final android.app.FragmentManager platform;

	FragmentManager(android.app.FragmentManager platform) {
		this.platform = platform;
	}

	public Fragment findFragmentById(int id) {
		return (Fragment) platform.findFragmentById(id);
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(platform.beginTransaction());
	}

	public int getBackStackEntryCount() {
		return platform.getBackStackEntryCount();
	}

	public void popBackStack() {
		platform.popBackStack();
	}
}
