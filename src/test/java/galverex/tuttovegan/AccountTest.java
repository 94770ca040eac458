/*
 * Drives the account screens under Robolectric against the backend replacement. Each test seeds
 * the backend by POSTing as another app would, then types and taps as a user. It checks what the
 * screen shows and what ends up in the local DatabaseHelper and in the backend's tables. Screens
 * only move on after their requests answer, so next() and dialog() wait while the paused executor
 * runs those requests. The private helpers bundle the taps of one form. login(String) starts the
 * login screen with a navigation extra, and the tests below show that extra choosing where a
 * successful login goes.
 */
package galverex.tuttovegan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.SignInActivity;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Accounts: log in with e-mail, register, Facebook, log out, and the VeganOK page. */
public class AccountTest extends BackendHarness {

	/** "Accedi con e-mail", the credentials, "Accedi". */
	private static LoginActivity login(LoginActivity login, String email, String password) {
		// The order follows the screen: the e-mail option comes first, and "Accedi" last, so the
		// credentials are already in their fields when the login is sent.
		tap(login, "Accedi con e-mail");
		type(login, R.id.username, email);
		type(login, R.id.password, password);
		tap(login, "Accedi");
		return login;
	}

	/**
	 * In the tests below, an empty navigation leads back to the menu, "preferiti" leads on to the
	 * categories screen, and "recensioni" makes the login screen finish with RESULT_OK.
	 */
	private LoginActivity login(String navigation) {
		return start(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("navigation", navigation));
	}

	@Test
	public void loginWithEmailStoresTheUserAndOpensTheMenu() throws Exception {
		// The password is sent already hashed, so the later check of getUtentePassword compares
		// the same md5 value.
		post("registrazione", "username", "anna", "email", "anna@example.org", "password", md5("segreto"));
		Activity menu = start(MenuActivity.class, null);
		sideMenu(menu, "LOGIN");
		// follow picks up the LoginActivity the side menu started, and the helper returns that
		// same screen, so next(login) reads the intent it starts.
		LoginActivity login = login(follow(menu, LoginActivity.class), "anna@example.org", "segreto");
		// next keeps running background tasks until the login request has answered and the screen
		// has asked for an activity.
		Intent i = next(login);
		assertEquals(MenuActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(login.isFinishing());
		DatabaseHelper db = new DatabaseHelper(app);
		// A value above zero marks someone logged in; the logout test expects it back at 0.
		assertTrue(db.getUtenteLogged() > 0);
		assertEquals("anna", db.getUtenteUsername());
		assertEquals(md5("segreto"), db.getUtentePassword());
		// The account was registered here without a photo, yet a picture is still stored locally.
		assertNotNull(db.getUtenteFoto());
		// A new menu started from the login's intent must read the stored user, so its side menu
		// shows the username and PROFILO.
		Activity after = start(MenuActivity.class, i);
		tap(after, "MENU");
		withText(after, "anna");
		withText(after, "PROFILO");
	}

	@Test
	public void loginRefusesABadEmailOrPasswordAndGoesWhereNavigationSays() throws Exception {
		post("registrazione", "username", "anna", "email", "anna@example.org", "password", md5("segreto"));
		// "anna@example" has no domain suffix, so the screen refuses it itself.
		login(login(""), "anna@example", "segreto");
		assertEquals("Inserisci un indirizzo e-mail valido", dialog());
		// background is the paused executor; an empty queue proves the refusal came before any
		// request was started.
		assertFalse(background.hasQueuedTasks());
		// A well-formed address with a wrong password does reach the backend, and its refusal
		// leaves nobody logged in locally.
		login(login(""), "anna@example.org", "sbagliata");
		assertEquals("Username o password non corretti", dialog());
		assertEquals(0, new DatabaseHelper(app).getUtenteLogged());

		// With "preferiti" the login goes on to the categories screen and passes the same
		// navigation extra along.
		Intent i = next(login(login("preferiti"), "anna@example.org", "segreto"));
		assertEquals(StruttureCategoriesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("preferiti", i.getStringExtra("navigation"));
		// With "recensioni" no screen is started; the login finishes with RESULT_OK instead, and
		// waitUntil runs the request until that happens.
		LoginActivity back = login(login("recensioni"), "anna@example.org", "segreto");
		waitUntil(back::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		// After that redirect, the app-wide navigation value is back to an empty string.
		assertEquals("", Global.getNavigation());
	}

	// ---------------------------------------------------------------- register

	/** Types into the field as a user does: it takes the focus, and loses it to the next one. */
	private static void fill(Activity a, int field, String text) {
		// Asking for the focus and then moving it to the password field makes the edited field
		// lose focus, as a user's next tap would. The register tests use this helper before
		// reading the validity icons, and type the password with plain type.
		EditText f = (EditText) a.findViewById(field);
		f.requestFocus();
		f.setText(text);
		a.findViewById(R.id.password).requestFocus();
	}

	/** "Aggiungi foto", then the source (0 gallery, 1 camera); the other program writes a w x h picture where asked. */
	private void photo(Activity a, int source, int w, int h) throws Exception {
		tap(a, "Aggiungi foto");
		// The chooser's items are picked by position: 0 gallery, 1 camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		// getNextStartedActivity also drains the same picker intent from the plain started queue,
		// so a later next(register) finds the menu intent and not the picker.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).getNextStartedActivity();
		assertEquals(source == 0 ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
		// For both sources the screen names an output file in EXTRA_OUTPUT; picture writes a w x h
		// image there and returns its Uri.
		Uri f = picture(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), w, h);
		// The gallery answer carries the picture's Uri as data; the camera answer carries none,
		// since the picture is already in the file named in EXTRA_OUTPUT.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, source == 0 ? new Intent().setData(f) : null);
	}

	/**
	 * Reads raw bytes served by the backend under TUTTOVEGAN_PATH, so a test can compare a served
	 * file with what the app stored.
	 */
	static byte[] get(String path) throws Exception {
		return EntityUtils.toByteArray(new DefaultHttpClient().execute(new HttpGet(Global.TUTTOVEGAN_PATH + path)).getEntity());
	}

	@Test
	public void registerWithAPhotoLogsTheUserIn() throws Exception {
		// Registers RecipeTest.MediaScanner under the MediaStore authority, so the picture flow's
		// MediaStore calls have a provider to reach.
		Robolectric.setupContentProvider(RecipeTest.MediaScanner.class, MediaStore.AUTHORITY);
		Activity menu = start(MenuActivity.class, null);
		sideMenu(menu, "LOGIN");
		LoginActivity login = follow(menu, LoginActivity.class);
		tap(login, "Registrati");
		RegisterActivity register = follow(login, RegisterActivity.class);
		fill(register, R.id.email, "bruno@example.org");
		fill(register, R.id.username, "bruno");
		type(register, R.id.password, "verde2024");
		// Both sources are used in turn on the same form before the account is sent.
		photo(register, 0, 800, 600);
		photo(register, 1, 300, 400);
		// settle lets the focus checks' background requests answer, so the register button's state
		// reflects them.
		settle();
		assertTrue(register.findViewById(R.id.register_button).isEnabled());
		register.findViewById(R.id.register_button).performClick();
		Intent i = next(register);
		assertEquals(MenuActivity.class.getName(), i.getComponent().getClassName());
		DatabaseHelper db = new DatabaseHelper(app);
		int id = db.getUtenteId();
		// sql returns the first column of the first row, here the backend id of the row matching
		// every field. That id equals the local one only if the password was stored as its md5.
		assertEquals(id, sql("SELECT id FROM utenti WHERE username='bruno' AND email='bruno@example.org' AND password='" + md5("verde2024") + "'"));
		assertEquals("bruno", db.getUtenteUsername());
		// The local photo bytes equal the file the backend serves for this user's id, so the
		// upload and the local copy are the same picture.
		assertArrayEquals(db.getUtenteFoto(), get("/USERIMG/" + id + ".jpg"));
		// The pictures were 800 and 300 pixels wide, and the stored one is 640, so the photo is
		// rescaled before it is stored and sent.
		assertEquals(640, BitmapFactory.decodeByteArray(db.getUtenteFoto(), 0, db.getUtenteFoto().length).getWidth());
		Activity after = start(MenuActivity.class, i);
		tap(after, "MENU");
		withText(after, "bruno");
	}

	/**
	 * Reads which drawable resource the ImageView was set from, which is how the tests tell the
	 * ok_40 and ko_40 marks apart.
	 */
	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Fills the form and taps "Registrati"; returns the alert's message, if any. */
	private String register(RegisterActivity r, String email, String username, String password) {
		type(r, R.id.email, email);
		type(r, R.id.username, username);
		type(r, R.id.password, password);
		r.findViewById(R.id.register_button).performClick();
		// Returns null when no alert is showing or the latest dialog is only a ProgressDialog.
		// This is how the tests tell a form refused on the screen from one that went to the
		// backend.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? shadowOf(d).getMessage().toString() : null;
	}

	@Test
	public void registerChecksNamesAndPasswordsAndTellsWhatTheBackendRefuses() throws Exception {
		// Anna is registered first so that the availability checks find her e-mail and username
		// taken.
		post("registrazione", "username", "anna", "email", "anna@example.org", "password", md5("segreto1"));
		RegisterActivity r = start(RegisterActivity.class, null);
		// The address differs from the registered one only in case yet gets ko, so the e-mail
		// check ignores case; "ANNA" below is refused the same way.
		fill(r, R.id.email, "Anna@example.org");
		settle();
		assertEquals(R.drawable.ko_40, icon(r, R.id.email_valid));
		// The button is disabled right after the taken e-mail, and is enabled again once the free
		// username carla passes its check.
		assertFalse(r.findViewById(R.id.register_button).isEnabled());
		fill(r, R.id.username, "ANNA");
		settle();
		assertEquals(R.drawable.ko_40, icon(r, R.id.username_valid));
		fill(r, R.id.username, "carla");
		settle();
		assertEquals(R.drawable.ok_40, icon(r, R.id.username_valid));
		assertTrue(r.findViewById(R.id.register_button).isEnabled());

		// The screen's own refusals follow here, each for its own broken rule: missing fields,
		// blanks, e-mail form, a password with no digit ("verdeverde"), the underscore in
		// "carla_b", a 2-letter username and the 4-character "ver1".
		assertEquals("questi campi sono obbligatori:\n-Username\n-Password", register(r, "carla@example.org", "", ""));
		assertEquals("Per poterti registrare devi eliminare gli spazi bianchi da questi campi:\n-Password", register(r, "carla@example.org", "carla", "verde 1"));
		assertEquals("Devi inserire un indirizzo email valido", register(r, "carla@example", "carla", "verde1"));
		assertEquals("La password deve contentere almeno 5 caratteri e un numero", register(r, "carla@example.org", "carla", "verdeverde"));
		assertEquals("Non puoi utilizzare nessuno dei seguenti caratteri speciali {}#%^*+=_|><$\u00a3\u20ac\u223c\u00a5\u00b7",
				register(r, "carla@example.org", "carla_b", "verde1"));
		assertEquals("Il tuo nickname deve essere compreso tra 3 e 15 caratteri", register(r, "carla@example.org", "ca", "verde1"));
		assertEquals("La password deve essere compresa tra 6 e 15 caratteri", register(r, "carla@example.org", "carla", "ver1"));
		// None of those refusals reached the backend: the paused executor holds no task.
		assertFalse(background.hasQueuedTasks());

		// A taken username or e-mail passes the screen's checks, so register returns null. The
		// backend's refusal arrives as a toast, and no next screen is started.
		assertNull(register(r, "carla@example.org", "anna", "verde1"));
		waitUntil(() -> "Username gi\u00e0 registrato, usarne un altro".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(register(r, "anna@example.org", "carla", "verde1"));
		waitUntil(() -> "Indirizzo email gi\u00e0 registrato, usarne un altro".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(r).getNextStartedActivity());

		// no photo chosen: the default one, on both sides
		register(r, "carla@example.org", "carla", "verde1");
		assertEquals(MenuActivity.class.getName(), next(r).getComponent().getClassName());
		DatabaseHelper db = new DatabaseHelper(app);
		assertEquals("carla", db.getUtenteUsername());
		// With no photo chosen, the file the backend serves for the new id still matches the local
		// bytes.
		assertArrayEquals(db.getUtenteFoto(), get("/USERIMG/" + db.getUtenteId() + ".jpg"));

		// the screen is turned while the request runs: the new account is still the one logged in
		ActivityController<RegisterActivity> turned = Robolectric.buildActivity(RegisterActivity.class).setup();
		// A separate controller lets the test destroy this activity while its request is still
		// queued on the paused executor.
		fill(turned.get(), R.id.email, "dario@example.org");
		fill(turned.get(), R.id.username, "dario");
		settle();
		register(turned.get(), "dario@example.org", "dario", "verde1");
		// The activity is destroyed before the queued request runs; waitUntil then runs it, and
		// the local user still becomes dario.
		turned.pause().stop().destroy();
		waitUntil(() -> "dario".equals(db.getUtenteUsername()));
	}

	// ---------------------------------------------------------------- Facebook

	/** "Accedi con Facebook", then the sign-in screen with the Facebook id and e-mail. */
	private void facebook(LoginActivity login, String id, String email) {
		tap(login, "Accedi con Facebook");
		// follow returns the sign-in screen the tap started; its fields are found by tag, not by
		// id.
		Activity signIn = follow(login, SignInActivity.class);
		((EditText) signIn.getWindow().getDecorView().findViewWithTag("facebook_id")).setText(id);
		((EditText) signIn.getWindow().getDecorView().findViewWithTag("email")).setText(email);
		// "ok" finishes the sign-in screen with a result, and deliver hands that result to the
		// login screen that asked for it.
		signIn.getWindow().getDecorView().findViewWithTag("ok").performClick();
		deliver(login, signIn);
	}

	@Test
	public void aNewFacebookUserPicksAUsernameAndIsLoggedIn() throws Exception {
		Activity menu = start(MenuActivity.class, null);
		sideMenu(menu, "LOGIN");
		LoginActivity login = follow(menu, LoginActivity.class);
		// An id the backend does not know leads to FacebookLogin to pick a username, rather than
		// straight to the menu.
		facebook(login, "100200", "dario@example.org");
		Intent i = next(login);
		assertEquals(FacebookLogin.class.getName(), i.getComponent().getClassName());
		FacebookLogin fb = start(FacebookLogin.class, i);
		type(fb, R.id.username, "dario");
		settle();
		assertEquals(R.drawable.ok_40, icon(fb, R.id.username_valid));
		tap(fb, "Registrati");
		// After this registration the app opens CategoriesActivity, not the menu as after an
		// e-mail registration.
		assertEquals(CategoriesActivity.class.getName(), next(fb).getComponent().getClassName());
		DatabaseHelper db = new DatabaseHelper(app);
		assertEquals("dario", db.getUtenteUsername());
		assertEquals("100200", db.getUtenteFBId());
		// the stored password is the one the backend knows: a later write authenticates
		assertEquals(db.getUtenteId(), sql("SELECT id FROM utenti WHERE facebook_id='100200' AND email='dario@example.org' AND password='"
				+ db.getUtentePassword() + "'"));
	}

	@Test
	public void aKnownFacebookIdLogsInDirectlyAndATakenUsernameIsRefused() throws Exception {
		// addusermysql creates the account with Facebook id 100200 already attached, so the
		// sign-in below uses a known id.
		post("addusermysql", "username", "dario", "password", md5("12345"), "facebookid", "100200", "email", "dario@example.org");
		LoginActivity login = login("");
		facebook(login, "100200", "dario@example.org");
		// A known id skips the username step and goes to the menu, storing the backend's password
		// locally.
		assertEquals(MenuActivity.class.getName(), next(login).getComponent().getClassName());
		DatabaseHelper db = new DatabaseHelper(app);
		assertEquals("dario", db.getUtenteUsername());
		assertEquals(md5("12345"), db.getUtentePassword());
		// Clears the local user so that the next screen starts logged out.
		db.deleteUtenteData();

		// FacebookLogin is started directly with the extras the login screen would pass.
		FacebookLogin fb = start(FacebookLogin.class, new Intent(app, FacebookLogin.class).putExtra("facebook_id", "100300").putExtra("email", "elena@example.org"));
		tap(fb, "Registrati");
		// An empty username is refused on the screen.
		assertEquals("Inserisci lo username", dialog());
		// "Dario" differs from the taken "dario" only in case and still gets ko, and the register
		// button is disabled.
		type(fb, R.id.username, "Dario");
		settle();
		assertEquals(R.drawable.ko_40, icon(fb, R.id.username_valid));
		assertFalse(fb.findViewById(R.id.register_button).isEnabled());
	}

	// ---------------------------------------------------------------- log out; VeganOK

	@Test
	public void logoutForgetsTheUserAndTheMenuShowsLoginAgain() throws Exception {
		// A logged user is set up before the menu is built, so the side menu offers LOGOUT.
		loggedUser("anna");
		Activity menu = start(MenuActivity.class, null);
		sideMenu(menu, "LOGOUT");
		Activity logout = follow(menu, LogoutActivity.class);
		// LogoutActivity finishes at once, and a fresh menu it started is picked up by follow.
		assertTrue(logout.isFinishing());
		Activity after = follow(logout, MenuActivity.class);
		assertEquals(0, new DatabaseHelper(app).getUtenteLogged());
		tap(after, "MENU");
		withText(after, "LOGIN");
		// Neither LOGOUT nor the old username may remain anywhere among the menu's texts.
		assertFalse(texts(after).contains("LOGOUT"));
		assertFalse(texts(after).contains("anna"));
	}

	@Test
	public void theVeganOkTileShowsItsSite() {
		Activity menu = start(MenuActivity.class, null);
		// withText returns the tile's view, so it is clicked directly rather than through tap's
		// search for a clickable ancestor.
		withText(menu, "VEGANOK").performClick();
		Activity veganok = follow(menu, VeganOkActivity.class);
		// The screen's WebView must have loaded the site's address.
		assertEquals("http://www.veganok.com/it/", shadowOf((WebView) veganok.findViewById(R.id.web)).getLastLoadedUrl());
		withText(veganok, "veganok.com");
	}
}
