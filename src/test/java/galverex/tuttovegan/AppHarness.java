package galverex.tuttovegan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import billing.Store;

/**
 * Shared set-up of the app's tests: the backend replacement on loopback with its seed, the device
 * at a known place, nobody logged in, and helpers to wait for the app's background work and to
 * read and touch its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

	/** Where the device is: central Milano, near the seed's places. */
	public static final double LAT = 45.4642, LON = 9.1900;

	protected Application app;

	@Before
	public void setUpHarness() {
		app = RuntimeEnvironment.getApplication();
		// Backend.start returns the base URL that the app and these helpers prefix to every
		// endpoint.
		Global.TUTTOVEGAN_PATH = Backend.start();
		// Each test starts from the seed, whatever earlier tests wrote.
		Backend.reset();
		// Static state survives between tests in the same process, so it is set back here.
		Global.setNavigation("");
		Session.setActiveSession(null);
		Store.setPaid(false);
		// An installed app is signed; LoginActivity reads its signature.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers report the same place, so the app finds it whichever one it asks.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(LAT);
			l.setLongitude(LON);
			// A current time, as a fresh fix has.
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).setLastKnownLocation(provider, l);
		}
	}

	/** The upper-case MD5 hex of the text, as the app stores and sends passwords. */
	public static String md5(String text) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : d) {
			// Two upper-case digits per byte: 0x0A gives "0A", so a 16-byte digest gives 32
			// characters.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	/**
	 * A user registered on the backend (password "segreto") and logged in on the device, as a
	 * login leaves it; returns the user's id.
	 */
	protected int loggedUser(String username) throws Exception {
		String password = md5("segreto");
		String email = username + "@example.org";
		HttpPost post = new HttpPost(Global.TUTTOVEGAN_PATH + "/registrazione.php");
		post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", username),
				new BasicNameValuePair("email", email), new BasicNameValuePair("password", password))));
		String body = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		// The reply must carry "idutente"; otherwise getInt throws and the test fails here.
		int id = new JSONObject(body).getInt("idutente");
		DatabaseHelper db = new DatabaseHelper(app);
		// The device keeps the same hash the backend has, so later writes authenticate.
		db.insertUser(id, username, password, "", "", "", email, null, null);
		db.setUtenteLogged();
		db.close();
		return id;
	}

	/** Starts an activity as the system does, through create, start, resume and visible. */
	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent == null ? new Intent(app, cls) : intent);
		// setup() runs create, start, postCreate, resume and visible in order.
		return c.setup().get();
	}

	/** Starts the activity that the given one asked for, with the same intent. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// The intent is consumed even when it is not the expected one.
		if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
			fail("expected " + expected.getSimpleName() + " to start, got " + next);
		}
		return start(expected, next);
	}

	/** Runs the main looper and lets background work go on until the condition holds (10 s). */
	protected void waitUntil(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper();
				// The condition is checked before the deadline, so the last round still counts.
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting");
				}
				// The pause gives threads outside the looper time to post their results.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the background work of the screen run for a while (downloads that nothing waits on). */
	protected void settle() {
		// About half a second: 25 rounds of 20 ms. The final idle runs what the last pause posted.
		for (int i = 0; i < 25; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** The texts of the visible TextViews (buttons too) under the view, in order. */
	public static List<String> texts(View root) {
		List<String> out = new ArrayList<String>();
		collect(root, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden subtree is skipped whole, so none of its texts are listed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** The texts on the activity's window. */
	protected static List<String> texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** The first visible view under root whose text is exactly the given one. */
	protected static TextView withText(View root, String text) {
		// The search is depth-first, so the first match in layout order wins.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = withText(((ViewGroup) root).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	protected static TextView withText(Activity a, String text) {
		TextView t = withText(a.getWindow().getDecorView(), text);
		if (t == null) {
			fail("no view shows \"" + text + "\" in " + texts(a));
		}
		return t;
	}

	/** Presses a button of the dialog on screen. */
	protected static void press(int which) {
		// Fails with a NullPointerException if no dialog was shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Writes a w x h picture where the other program puts it. */
	protected static Uri picture(File f, int w, int h) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// PNG is lossless, so the quality argument has no effect.
		Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// the bitmaps that MediaStore reads here have the size of the hint
		ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(f), w, h);
		return Uri.fromFile(f);
	}
}
