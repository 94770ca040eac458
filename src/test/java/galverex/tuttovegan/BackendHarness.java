package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/**
 * The harness of the screens that load from the backend replacement: background work paced
 * between frames, the backend's data at hand, and taps on the screens as a user makes them.
 */
public abstract class BackendHarness extends AppHarness {

	/**
	 * The screens fill their lists' data on background threads and tell the list only when done,
	 * which is safe as long as the screen is laid out before the network answers: here the
	 * background tasks run only while the main looper is idle, as on a network slower than the
	 * screen (the backend on loopback can answer before a layout pass).
	 */
	protected final PausedExecutorService background = new PausedExecutorService();

	@Before
	public void runBackgroundBetweenFrames() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		// a spinner tells its new selection once, at its next layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void spinnersAsBefore() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Override
	protected void waitUntil(final Callable<Boolean> condition) {
		super.waitUntil(() -> {
			if (condition.call()) {
				return true;
			}
			background.runAll();
			return false;
		});
	}

	@Override
	protected void settle() {
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			background.runAll();
		}
		super.settle();
	}

	/**
	 * Runs SQL on the backend replacement's database, for data no endpoint creates (banners,
	 * offers, approved places) and to read what a tap stored (banner clicks, favourites).
	 */
	protected static int sql(String statement) throws Exception {
		Field f = Backend.class.getDeclaredField("db");
		f.setAccessible(true);
		try (Statement st = ((Connection) f.get(null)).createStatement()) {
			if (st.execute(statement)) {
				ResultSet rs = st.getResultSet();
				rs.next();
				return rs.getInt(1);
			}
			return st.getUpdateCount();
		}
	}

	/** A POST to the backend, as another user's app sends it. */
	protected static String post(String endpoint, String... kv) throws Exception {
		List<BasicNameValuePair> fields = new ArrayList<BasicNameValuePair>();
		for (int i = 0; i < kv.length; i += 2) {
			fields.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		HttpPost p = new HttpPost(Global.TUTTOVEGAN_PATH + "/" + endpoint + ".php");
		p.setEntity(new UrlEncodedFormEntity(fields));
		return EntityUtils.toString(new DefaultHttpClient().execute(p).getEntity());
	}

	protected void waitText(final Activity a, final String text) {
		waitUntil(() -> withText(a.getWindow().getDecorView(), text) != null);
	}

	/** Taps the view showing the text, or its nearest ancestor that takes taps (a row, a menu entry). */
	protected static void tap(Activity a, String text) {
		row(a, text).performClick();
	}

	/** Opens the side menu with the screen's MENU button and taps one of its entries. */
	protected static void sideMenu(Activity a, String entry) {
		tap(a, "MENU");
		tap(a, entry);
	}

	/** The five stars of the view's row or header: '*' full, '+' half, '-' empty. */
	protected static String stars(View root) {
		while (root.findViewById(R.id.voto_1) == null) {
			root = (View) root.getParent();
		}
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.voto_1, R.id.voto_2, R.id.voto_3, R.id.voto_4, R.id.voto_5 }) {
			int res = shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
			sb.append(res == R.drawable.voto_check ? '*' : res == R.drawable.voto_midcheck ? '+' : '-');
		}
		return sb.toString();
	}

	/** The view that takes taps for the one showing the text: itself, or its row. */
	protected static View row(Activity a, String text) {
		View v = withText(a, text);
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		return v;
	}

	/**
	 * While the screen reads a page that a tap or a choice has just asked for, its list keeps
	 * the rows it was told of: the adapter counts the same rows before and after the reading.
	 */
	protected void toldOfEachRow(ListView list) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		background.runAll();
		assertEquals(list.getCount(), list.getAdapter().getCount());
	}

	protected static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Hands the finished child's result to the screen that started it for a result. */
	protected static void deliver(Activity from, Activity child) {
		shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The next activity the screen asked for, once its background work has asked. */
	protected Intent next(final Activity a) {
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The message of the alert the screen shows (not its "Caricamento..." progress). */
	protected String dialog() {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private int reviewer = 0;

	/** A review of the place or event by a new user, sent to the endpoint with the id in idField. */
	protected void review(String endpoint, String idField, int id, double voto) throws Exception {
		String name = "recensore" + (++reviewer);
		post("registrazione", "username", name, "email", name + "@example.org", "password", md5("x"));
		post(endpoint, "username", name, "password", md5("x"), idField, "" + id, "voto", "" + voto,
				"titolo", "Titolo " + name, "testo", "Testo di " + name);
	}

	protected static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	/** The names of the places or events the screen lists, in order. */
	protected static List<String> names(Activity a) {
		List<String> out = new ArrayList<String>();
		collectNames(a.getWindow().getDecorView(), out);
		return out;
	}

	private static void collectNames(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v.getId() == R.id.nome) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collectNames(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Chooses the entry of the spinner once it is offered. */
	protected void select(Activity a, int spinner, String entry) {
		Spinner s = (Spinner) a.findViewById(spinner);
		waitUntil(() -> s.getAdapter() != null && position(s, entry) >= 0);
		s.setSelection(position(s, entry));
		settle();
	}

	private static int position(Spinner s, String entry) {
		for (int i = 0; i < s.getAdapter().getCount(); i++)
			if (s.getAdapter().getItem(i).toString().equals(entry))
				return i;
		return -1;
	}
}
