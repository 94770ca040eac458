package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import java.util.Arrays;

/** Accounts (issue 4): log in with e-mail, register, Facebook, log out, and the VeganOK page. */
public class AccountTest extends BackendHarness {

	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	/** "Accedi con e-mail", the credentials, "Accedi". */
	private static LoginActivity login(LoginActivity login, String email, String password) {
		tap(login, "Accedi con e-mail");
		type(login, R.id.username, email);
		type(login, R.id.password, password);
		tap(login, "Accedi");
		return login;
	}

	private LoginActivity login(String navigation) {
		return start(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("navigation", navigation));
	}

	@Test
	public void loginWithEmailStoresTheUserAndOpensTheMenu() throws Exception {
		post("registrazione", "username", "anna", "email", "anna@example.org", "password", md5("segreto"));
		Activity menu = start(MenuActivity.class, null);
		sideMenu(menu, "LOGIN");
		LoginActivity login = login(follow(menu, LoginActivity.class), "anna@example.org", "segreto");
		Intent i = next(login);
		assertEquals(MenuActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(login.isFinishing());
		DatabaseHelper db = new DatabaseHelper(app);
		assertTrue(db.getUtenteLogged() > 0);
		assertEquals("anna", db.getUtenteUsername());
		assertEquals(md5("segreto"), db.getUtentePassword());
		assertNotNull(db.getUtenteFoto());
		Activity after = start(MenuActivity.class, i);
		tap(after, "MENU");
		withText(after, "anna");
		withText(after, "PROFILO");
	}

	@Test
	public void loginRefusesABadEmailOrPasswordAndGoesWhereNavigationSays() throws Exception {
		post("registrazione", "username", "anna", "email", "anna@example.org", "password", md5("segreto"));
		login(login(""), "anna@example", "segreto");
		assertEquals("Inserisci un indirizzo e-mail valido", dialog());
		assertFalse(background.hasQueuedTasks());
		login(login(""), "anna@example.org", "sbagliata");
		assertEquals("Username o password non corretti", dialog());
		assertEquals(0, new DatabaseHelper(app).getUtenteLogged());

		Intent i = next(login(login("preferiti"), "anna@example.org", "segreto"));
		assertEquals(StruttureCategoriesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("preferiti", i.getStringExtra("navigation"));
		LoginActivity back = login(login("recensioni"), "anna@example.org", "segreto");
		waitUntil(back::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(back).getResultCode());
		assertEquals("", Global.getNavigation());
	}
}
