/*
 * Stand-in for android.support.v4.app.FragmentTransaction of the Android Support Library v4 (not
 * the library itself): a wrapper around a platform android.app.FragmentTransaction.
 */
package android.support.v4.app;

public class FragmentTransaction {

	private final android.app.FragmentTransaction platform;

	FragmentTransaction(android.app.FragmentTransaction platform) {
		this.platform = platform;
	}

	public FragmentTransaction hide(Fragment fragment) {
		platform.hide(fragment);
		return this;
	}

	public FragmentTransaction show(Fragment fragment) {
		platform.show(fragment);
		return this;
	}

	public FragmentTransaction addToBackStack(String name) {
		platform.addToBackStack(name);
		return this;
	}

	public int commit() {
		return platform.commit();
	}
}
