/*
 * Robolectric tests that drive the user's profile screen and the screens it opens against a live
 * backend harness. Each test seeds users, reviews, favourites, photos, submissions and events
 * through backend posts or direct SQL, then starts an activity, taps, and waits for the
 * asynchronous loads. It then asserts on rendered texts, list rows, started intents and the local
 * DatabaseHelper copy of the account. The small helpers here read captions, row names, the side
 * menu's avatar and the paging button, so each test can check its data. The paging tests rely on
 * lists that load 25 rows per page, with a "more" row at the last adapter position.
 */
package galverex.tuttovegan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The user's own area: the profile, its photo, the settings, the user's photos, reviews
 * and submissions. The screen is tall, so that a list lays out all of its rows.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class ProfiloTest extends BackendHarness {

	/**
	 * Computed once when the class loads, in Italian day-month-year form; reviews posted during a
	 * test are dated now, so their rows show this string.
	 */
	static final String OGGI = new SimpleDateFormat("d-MMM-yyyy", Locale.ITALIAN).format(new Date());

	/** A review of the place by the user (password "segreto"). */
	private static void review(String user, int place, int voto, String titolo) throws Exception {
		// The backend checks the credentials, so the user must already exist with the md5 of
		// "segreto". The text is derived from the title, so an assertion can find both in the same
		// row.
		post("inviarecensione", "username", user, "password", md5("segreto"), "idstruttura", "" + place, "voto", "" + voto,
				"titolo", titolo, "testo", "Testo: " + titolo);
	}

	/**
	 * Place 5 is reviewed after place 1, so its row comes first in the expected texts, newest
	 * first. Only the first 20 texts are compared.
	 */
	@Test
	public void theProfileShowsTheUsersReviewsFavouritesAndPhotos() throws Exception {
		int anna = loggedUser("anna");
		review("anna", 1, 4, "Ottimo germoglio");
		review("anna", 5, 3, "Buona osteria");
		// Adds place 2 to anna's favourites, which becomes the single "Preferiti" row.
		post("addremovestrutturefavorite", "username", "anna", "password", md5("segreto"), "idstruttura", "2");
		sql("INSERT INTO foto (idutente, idstruttura, file, data) VALUES (" + anna + ", 1, 'germoglio.png', LOCALTIMESTAMP)");
		Activity menu = start(MenuActivity.class, null);
		sideMenu(menu, "PROFILO");
		Activity profilo = follow(menu, ProfiloActivity.class);
		// The photo counter appears once the profile's load has finished, so waiting for it covers
		// the other counters too.
		waitText(profilo, "Foto (1)");
		assertEquals(Arrays.asList("HOME", "Profilo", "MENU", "anna", "Impostazioni", "Recensioni per categoria", "Segnalazioni", "Recensioni (2)", "Preferiti (1)", "Foto (1)",
				"Osteria Campo Verde", "Roma (RM)", OGGI, "Buona osteria", "Testo: Buona osteria",
				"Il Germoglio", "Milano (MI)", OGGI, "Ottimo germoglio", "Testo: Ottimo germoglio"), texts(profilo).subList(0, 20));
		// A vote of 4 out of 5 renders as four filled stars and one empty.
		assertEquals("****-", stars(withText(profilo, "Ottimo germoglio")));

		tap(profilo, "Preferiti (1)");
		ListView preferiti = (ListView) profilo.findViewById(R.id.list_preferiti);
		assertEquals(View.VISIBLE, preferiti.getVisibility());
		waitText(profilo, "Trattoria Radice");
		tap(profilo, "Trattoria Radice");
		// The tapped favourite opens the place screen with struttura_id 2, the place added above.
		assertEquals(2, follow(profilo, StrutturaActivity.class).getIntent().getIntExtra("struttura_id", 0));

		tap(profilo, "Foto (1)");
		Activity gallery = follow(profilo, UtenteGalleryActivity.class);
		assertEquals(anna, gallery.getIntent().getIntExtra("utente_id", 0));
	}

	/** The profile photo's menu, then its entry; for the picker and the camera the other program writes a picture. */
	private static void changePhoto(Activity profilo, int choice) throws Exception {
		profilo.findViewById(R.id.thumb).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		if (choice == 1 || choice == 2) {
			Intent pick = shadowOf(profilo).getNextStartedActivityForResult().intent;
			// Removes the same launch from the plain started-activity queue, so a later follow
			// does not pick up the picker instead of the intended screen.
			shadowOf(profilo).getNextStartedActivity();
			// Writes a 300 by 200 picture to the requested output path. It then returns RESULT_OK
			// with that picture's Uri, as the camera or the gallery would.
			Uri out = picture(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200);
			shadowOf(profilo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(out));
		}
	}

	/**
	 * Reads the resource id that the side menu's avatar drawable was built from. A photo set from
	 * bytes is not built from user_default, so the id differs once a photo is shown.
	 */
	private static int menuPhoto(Activity a) {
		return shadowOf(((ImageView) ((Global) a.getApplication()).getMenu().findViewById(R.id.thumb_utente)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theProfilePhotoChangesFromEachSourceOnTheBackendAndTheSideMenu() throws Exception {
		// Registers RecipeTest's media scanner under the MediaStore authority, so the media-store
		// calls made while saving the picture have a provider to answer them.
		Robolectric.setupContentProvider(RecipeTest.MediaScanner.class, MediaStore.AUTHORITY);
		int anna = loggedUser("anna");
		assertEquals(R.drawable.user_default, menuPhoto(start(MenuActivity.class, null)));
		Activity profilo = start(ProfiloActivity.class, null);
		settle();
		DatabaseHelper db = new DatabaseHelper(app);
		// Choices 1, 2 and 0 each go through the whole change-and-check cycle, in that order.
		for (int choice : new int[] { 1, 2, 0 }) {
			// Resets the local photo to a one-byte marker before each choice, so the later length
			// check proves that a new photo was stored.
			db.updateUtenteFoto(new byte[] { 1 }, new byte[] { 1 });
			changePhoto(profilo, choice);
			assertEquals("Foto modificata", dialog());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			// The local bytes must equal the file the backend serves at /USERIMG/<id>.jpg, so the
			// upload and the local save hold the same image.
			assertArrayEquals(db.getUtenteFoto(), AccountTest.get("/USERIMG/" + anna + ".jpg"));
			assertTrue(db.getUtenteFoto().length > 1);
		}
		assertNotEquals(R.drawable.user_default, menuPhoto(start(MenuActivity.class, null)));

		// a Facebook user: the picture can't be had, the backend gets none and the photo stays
		post("addusermysql", "username", "dario", "password", md5("12345"), "facebookid", "100200", "email", "dario@example.org");
		db.deleteUtenteData();
		// Replaces the local account with dario, a user that has a facebookid. The id anna + 1 is
		// the one the backend gave to this next registered user.
		db.insertUser(anna + 1, "dario", md5("12345"), "", "", "100200", "dario@example.org", new byte[] { 1 }, new byte[] { 1 });
		db.setUtenteLogged();
		profilo = start(ProfiloActivity.class, null);
		settle();
		// Entry 3 for this user ends in the error toast. The one-byte marker remains the local
		// photo, so nothing was saved.
		changePhoto(profilo, 3);
		waitUntil(() -> "C'\u00e8 stato un errore durante la modifica. Attendere qualche istante e riprovare".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(new byte[] { 1 }, db.getUtenteFoto());
	}

	@Test
	public void aReviewersProfileHidesTheSettingsAndPagesItsReviews() throws Exception {
		loggedUser("anna");
		int bruno = new JSONObject(post("registrazione", "username", "bruno", "email", "bruno@example.org", "password", md5("segreto"))).getInt("idutente");
		// Adds 26 older reviews by bruno on places 2 to 7 (MOD(X, 6) + 2), dated 1 to 26 days
		// back. With the review below, bruno has 27 in all.
		sql("INSERT INTO recensioni (idutente, idstruttura, voto, titolo, testo, data) SELECT " + bruno
				+ ", MOD(X, 6) + 2, 3, 'Vecchia ' || X, 'Testo', DATEADD('DAY', -X, LOCALTIMESTAMP) FROM SYSTEM_RANGE(1, 26)");
		review("bruno", 1, 5, "Il primo");
		Activity struttura = start(StrutturaActivity.class, new Intent(app, StrutturaActivity.class).putExtra("struttura_id", 1));
		waitText(struttura, "Il primo");
		// The reviewer's avatar on a place's review row opens that reviewer's profile.
		View avatar = row(struttura, "Il primo").findViewById(R.id.utente_foto);
		avatar.performClick();
		Activity profilo = follow(struttura, ProfiloActivity.class);
		// The counter shows the rows loaded so far: 25 for the first page, then 27 once the rest
		// arrive.
		waitText(profilo, "Recensioni (25)");
		withText(profilo, "bruno");
		// Settings are hidden when the profile is someone else's.
		assertEquals(View.GONE, profilo.findViewById(R.id.settings_button).getVisibility());
		waitUntil(() -> ((ImageView) profilo.findViewById(R.id.thumb)).getDrawable() instanceof BitmapDrawable);
		ListView list = (ListView) profilo.findViewById(R.id.list_recensioni);
		// The paging button lives in the row at the last adapter position.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.more_button);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitText(profilo, "Recensioni (27)");
		assertEquals(27, rows(list));
		// With all 27 rows loaded, the button hides.
		assertEquals(View.GONE, more.getVisibility());
	}

	// ---------------------------------------------------------------- settings

	/** Taps OK on the alert showing the message. */
	private void ok(String message) {
		assertEquals(message, dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsChangeEmailAndPasswordSendFeedbackAndShowTermsAndPrivacy() throws Exception {
		int anna = loggedUser("anna");
		Activity menu = start(MenuActivity.class, null);
		sideMenu(menu, "PROFILO");
		Activity profilo = follow(menu, ProfiloActivity.class);
		settle();
		tap(profilo, "Impostazioni");
		Activity impostazioni = follow(profilo, ImpostazioniActivity.class);
		DatabaseHelper db = new DatabaseHelper(app);

		tap(impostazioni, "Modifica e-mail");
		Activity email = follow(impostazioni, ChangeEmailActivity.class);
		// The email screen starts out showing the current address.
		withText(email, "anna@example.org");
		type(email, R.id.new_email, "anna@verde.org");
		settle();
		tap(email, "Salva");
		// The backend and the local database are both updated before the alert is dismissed.
		// Pressing OK keeps the new value and finishes the email screen.
		assertEquals("Indirizzo email modificato", dialog());
		assertEquals(1, sql("SELECT COUNT(*) FROM utenti WHERE id=" + anna + " AND email='anna@verde.org'"));
		assertEquals("anna@verde.org", db.getUtenteEmail());
		ok("Indirizzo email modificato");
		assertEquals("anna@verde.org", db.getUtenteEmail());
		assertTrue(email.isFinishing());

		tap(impostazioni, "Modifica password");
		Activity password = follow(impostazioni, ChangePasswordActivity.class);
		type(password, R.id.current_password, "segreto");
		type(password, R.id.new_password, "nuova123");
		type(password, R.id.confirm_password, "nuova123");
		tap(password, "Salva");
		assertEquals("Password modificata", dialog());
		// The local copy stores the md5 of the new password, the same form the backend stores.
		assertEquals(md5("nuova123"), db.getUtentePassword());
		ok("Password modificata");
		assertEquals(md5("nuova123"), db.getUtentePassword());
		assertEquals(1, sql("SELECT COUNT(*) FROM utenti WHERE id=" + anna + " AND password='" + md5("nuova123") + "'"));

		tap(impostazioni, "Invia un feedback");
		Activity feedback = follow(impostazioni, FeedbackActivity.class);
		type(feedback, R.id.feedback_titolo, "Bella app");
		type(feedback, R.id.feedback_testo, "Aggiungete Torino");
		tap(feedback, "Invia");
		assertEquals("Feedback inviato con successo", dialog());
		assertEquals(1, sql("SELECT COUNT(*) FROM feedback WHERE idutente=" + anna + " AND titolo='Bella app' AND descrizione='Aggiungete Torino'"));

		tap(impostazioni, "Termini e condizioni");
		Activity terms = follow(impostazioni, TermsActivity.class);
		// Terms and privacy each load a page into the R.id.web WebView; the check is on the last
		// URL loaded.
		assertEquals("http://www.app-site.example/app/terminiecondizioninoprivacy.html", shadowOf((WebView) terms.findViewById(R.id.web)).getLastLoadedUrl());
		withText(terms, "Termini e condizioni");
		tap(impostazioni, "Privacy");
		Activity privacy = follow(impostazioni, PrivacyActivity.class);
		assertEquals("http://www.recipes-app.example/app/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void settingsRefuseBadValuesAndHideAccountEntriesFromFacebookUsers() throws Exception {
		loggedUser("anna");
		// bruno is set up last, so bruno is the locally logged user that the checks below act for;
		// anna exists only to own an address.
		loggedUser("bruno");
		Activity email = start(ChangeEmailActivity.class, null);
		type(email, R.id.new_email, "bruno@example");
		tap(email, "Salva");
		// An address without a dot in its domain is refused before any backend call.
		ok("Devi inserire un indirizzo email valido");
		type(email, R.id.new_email, "anna@example.org");
		settle();
		tap(email, "Salva");
		// anna's address is refused because another profile already holds it.
		ok("L'indirizzo email che hai inserito \ufffd gi\ufffd assegnato ad un altro profilo");

		Activity password = start(ChangePasswordActivity.class, null);
		// Each row holds the current password, the new one, the confirmation and the expected
		// alert. The rows cover a missing digit, a 4-character password, a mismatched confirmation
		// and a wrong current password.
		String[][] cases = { { "segreto", "nuovapw", "nuovapw", "La password deve contentere almeno 5 caratteri e un numero" },
				{ "segreto", "nuo1", "nuo1", "La password deve essere compresa tra 6 e 15 caratteri" },
				{ "segreto", "nuova123", "nuova124", "I campi nuova password e conferma password devono coincidere" },
				{ "sbagliata", "nuova123", "nuova123", "La password attuale non \u00e8 corretta" } };
		for (String[] c : cases) {
			type(password, R.id.current_password, c[0]);
			type(password, R.id.new_password, c[1]);
			type(password, R.id.confirm_password, c[2]);
			tap(password, "Salva");
			ok(c[3]);
		}

		Activity feedback = start(FeedbackActivity.class, null);
		tap(feedback, "Invia");
		ok("Per favore inserisci un titolo");
		type(feedback, R.id.feedback_titolo, "Titolo");
		tap(feedback, "Invia");
		ok("Per favore inserisci un testo");
		settle();
		// After every refusal the local password is unchanged, and no feedback row was stored.
		assertEquals(md5("segreto"), new DatabaseHelper(app).getUtentePassword());
		assertEquals(0, sql("SELECT COUNT(*) FROM feedback"));

		DatabaseHelper db = new DatabaseHelper(app);
		// Rewrites the local account with a facebookid and no photo. The settings then hide both
		// account entries but keep feedback.
		db.insertUser(db.getUtenteId(), "bruno", md5("segreto"), "", "", "100200", "bruno@example.org", null, null);
		Activity impostazioni = start(ImpostazioniActivity.class, null);
		assertFalse(texts(impostazioni).contains("Modifica e-mail"));
		assertFalse(texts(impostazioni).contains("Modifica password"));
		withText(impostazioni, "Invia un feedback");
	}

	// ---------------------------------------------------------------- the user's photos

	/** The captions of the grid's photos (of the pager's pages), in order. */
	private static List<String> captions(ViewGroup grid) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			out.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
		}
		return out;
	}

	@Test
	public void theUsersPhotosFilterByKindAndOpenInThePager() throws Exception {
		int anna = loggedUser("anna");
		// Two photos on places 1 and 3 and one on event 1 give three photos across two kinds.
		sql("INSERT INTO foto (idutente, idstruttura, idevento, file, data) VALUES (" + anna + ", 1, NULL, 'germoglio.png', LOCALTIMESTAMP), ("
				+ anna + ", 3, NULL, 'mandorla.png', LOCALTIMESTAMP), (" + anna + ", NULL, 1, '1/copertina.png', LOCALTIMESTAMP)");
		Activity profilo = start(ProfiloActivity.class, null);
		waitText(profilo, "Foto (3)");
		tap(profilo, "Foto (3)");
		Activity gallery = follow(profilo, UtenteGalleryActivity.class);
		GridView grid = (GridView) gallery.findViewById(R.id.gridview);
		List<String> tutte = Arrays.asList("Festa vegana di primavera", "Gelateria Mandorla", "Il Germoglio");
		waitUntil(() -> captions(grid).equals(tutte));
		Spinner filtro = (Spinner) gallery.findViewById(R.id.filtro_foto);
		// The filter is ready once it holds all 8 entries.
		waitUntil(() -> filtro.getCount() == 8);
		settle();
		// a touch on the filter reloads nothing
		filtro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		filtro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		settle();
		assertEquals(tutte, captions(grid));

		// Entry 1 keeps only the event photo and shows "Eventi". Entry 2 keeps only place 1's
		// photo, so place 3 belongs to another category.
		filtro.setSelection(1);
		waitUntil(() -> captions(grid).equals(Arrays.asList("Festa vegana di primavera")));
		withText(gallery, "Eventi");
		filtro.setSelection(2);
		waitUntil(() -> captions(grid).equals(Arrays.asList("Il Germoglio")));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent photo = shadowOf(gallery).peekNextStartedActivity();
		// A single-photo intent carries the full public path of the place's image in arrayFoto.
		assertEquals(Arrays.asList(Global.TUTTOVEGAN_PATH + "/IMG_STRUTTURE_PUBLIC/germoglio.png"), photo.getStringArrayListExtra("arrayFoto"));
		follow(gallery, UtentePhotoActivity.class);

		filtro.setSelection(0);
		waitUntil(() -> captions(grid).equals(tutte));
		// Tapping the second item opens the pager at that photo. For example, tapping index 1 of
		// [Festa, Mandorla, Germoglio] gives pages [Mandorla, Germoglio, Festa]: the tapped photo,
		// the ones after it, then the ones before.
		grid.performItemClick(grid.getChildAt(1), 1, 0);
		UtentePhotoActivity pager = follow(gallery, UtentePhotoActivity.class);
		HorizontalScrollView scroll = (HorizontalScrollView) ((ViewGroup) pager.findViewById(R.id.photo_container)).getChildAt(0);
		assertEquals(Arrays.asList("Gelateria Mandorla", "Il Germoglio", "Festa vegana di primavera"), captions((ViewGroup) scroll.getChildAt(0)));
		settle();
		// a swipe to the left shows the next photo
		long t = SystemClock.uptimeMillis();
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 2000, 0));
		for (int i = 1; i < 4; i++) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, 300 - 50 * i, 2000, 0));
		}
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 2000, 0));
		// Sixty 16 ms frames give about a second of animation, and computeScroll advances the
		// scroller each frame. The view ends exactly one page width along, on the second photo.
		for (int i = 0; i < 60; i++) { // the frames of the scroll's animation
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			scroll.computeScroll();
		}
		assertEquals(scroll.getWidth(), scroll.getScrollX());
	}

	// ---------------------------------------------------------------- reviews by category, submissions, reviews in a town

	private static List<String> rowNames(Activity a) {
		List<String> out = new ArrayList<String>();
		// Each screen keeps its list under a different id, so the list is chosen by the activity's
		// class.
		ListView list = (ListView) a.findViewById(a instanceof ProfiloRecensioniCittaList ? android.R.id.list
				: a instanceof SegnalazioniUtenteActivity ? R.id.list_segnalazioni : R.id.list_recensioni);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nome = (TextView) list.getChildAt(i).findViewById(R.id.struttura_nome);
			// Rows without a place name, such as the paging row, are skipped.
			if (nome != null) {
				out.add(nome.getText().toString());
			}
		}
		return out;
	}

	@Test
	public void theProfileOpensTheReviewsByCategoryTheSubmissionsAndTheReviewsInATown() throws Exception {
		int anna = loggedUser("anna");
		review("anna", 1, 4, "Germoglio");
		review("anna", 3, 5, "Mandorla");
		review("anna", 5, 3, "Campo Verde");
		post("inviarecensioneevento", "username", "anna", "password", md5("segreto"), "id_evento", "1", "voto", "4", "titolo", "Festa", "testo", "Bella");
		// Two pending submissions by anna, in towns 2 and 4, make up the "Segnalazioni" list.
		sql("INSERT INTO strutture (nome, tipo, comune_id, latitudine, longitudine, stato, idutente, data_segnalazione) VALUES "
				+ "('Pizzeria Nuova', 1, 2, 45.46, 9.19, 'in attesa', " + anna + ", LOCALTIMESTAMP), ('Erboristeria Nuova', 4, 4, 41.9, 12.49, 'in attesa', " + anna + ", LOCALTIMESTAMP)");
		Activity profilo = start(ProfiloActivity.class, null);
		waitText(profilo, "Recensioni (3)");

		tap(profilo, "Recensioni per categoria");
		Activity recensioni = follow(profilo, RecensioniUtenteActivity.class);
		// Newest review first: the event review was posted last, then places 5, 3 and 1.
		waitUntil(() -> rowNames(recensioni).equals(Arrays.asList("Festa vegana di primavera", "Osteria Campo Verde", "Gelateria Mandorla", "Il Germoglio")));
		Spinner filtro = (Spinner) recensioni.findViewById(R.id.filtro_recensioni);
		waitUntil(() -> filtro.getCount() == 8);
		filtro.setSelection(1);
		waitUntil(() -> rowNames(recensioni).equals(Arrays.asList("Festa vegana di primavera")));
		filtro.setSelection(2);
		// Entry 2, "Ristoranti", keeps places 5 and 1 but not place 3.
		waitUntil(() -> rowNames(recensioni).equals(Arrays.asList("Osteria Campo Verde", "Il Germoglio")));
		withText(recensioni, "Ristoranti");

		tap(profilo, "Segnalazioni");
		Activity segnalazioni = follow(profilo, SegnalazioniUtenteActivity.class);
		waitUntil(() -> rowNames(segnalazioni).equals(Arrays.asList("Erboristeria Nuova", "Pizzeria Nuova")));

		tap(profilo, "Milano (MI)");
		Activity citta = follow(profilo, ProfiloRecensioniCittaList.class);
		// Tapping a town on the profile lists only anna's reviewed places in that town.
		waitUntil(() -> rowNames(citta).equals(Arrays.asList("Gelateria Mandorla", "Il Germoglio")));
		withText(citta, "Milano (MI)");
	}

	/** The "more" button at the end of the list, once shown. */
	private View more(ListView list) {
		// getView with no recycled view builds a fresh last row. The test waits on that row's
		// button and clicks it, so it relies on each built button triggering the load of the next
		// page.
		View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.more_button);
		waitUntil(() -> more.getVisibility() == View.VISIBLE);
		return more;
	}

	@Test
	public void theUsersListsPageWithTheirFilterAndATouchDoesNotReload() throws Exception {
		int anna = loggedUser("anna");
		// 60 submissions with type 1 + MOD(X, 2) * 2: even X gives type 1 and odd X gives type 3,
		// so there are 30 of each. Only the 30 of type 1 get reviews.
		sql("INSERT INTO strutture (nome, tipo, comune_id, latitudine, longitudine, stato, idutente, data_segnalazione) "
				+ "SELECT 'Locale ' || X, 1 + MOD(X, 2) * 2, 2, 45.46, 9.19, 'in attesa', " + anna + ", LOCALTIMESTAMP FROM SYSTEM_RANGE(1, 60)");
		sql("INSERT INTO recensioni (idutente, idstruttura, voto, titolo, testo, data) SELECT " + anna
				+ ", id, 4, 'Su ' || nome, 'Testo', LOCALTIMESTAMP FROM strutture WHERE idutente=" + anna + " AND tipo=1");
		sql("UPDATE strutture SET stato='approvata'");
		// two older events, submitted and reviewed
		sql("INSERT INTO eventi (titolo, categoria_id, data_inizio, data_fine, comune_id, latitudine, longitudine, idutente, data_segnalazione) "
				+ "SELECT 'Evento ' || X, 3, CURRENT_DATE, CURRENT_DATE, 2, 45.46, 9.19, " + anna + ", TIMESTAMP '2020-01-01 10:00:00' FROM SYSTEM_RANGE(1, 2)");
		sql("INSERT INTO recensioni (idutente, idevento, voto, titolo, testo, data) SELECT " + anna
				+ ", id, 4, 'Su ' || titolo, 'Testo', TIMESTAMP '2020-01-01 10:00:00' FROM eventi WHERE idutente=" + anna);

		Activity segnalazioni = start(SegnalazioniUtenteActivity.class, null);
		ListView list = (ListView) segnalazioni.findViewById(R.id.list_segnalazioni);
		Spinner filtro = (Spinner) segnalazioni.findViewById(R.id.filtro_segnalazioni);
		// The first page holds 25 of the 62 submissions.
		waitUntil(() -> filtro.getCount() == 8 && rows(list) == 25);
		filtro.setSelection(2);
		// Filter entry 2 keeps the 30 type-1 places, whose first page again holds 25.
		waitUntil(() -> rows(list) == 25 && ((TextView) withText(segnalazioni, "Ristoranti")) != null);
		filtro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		filtro.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		settle();
		// The spinner tap must not reload, so the count stays at the filtered first page.
		assertEquals(25, rows(list));
		more(list).performClick();
		toldOfEachRow(list);
		waitUntil(() -> rows(list) == 30);
		// all of them again after the events alone: the pages go on to the events
		filtro.setSelection(1);
		waitUntil(() -> rows(list) == 2);
		filtro.setSelection(0);
		// Back to all, paging gives 25, 50, then 62: the 60 places followed by the 2 events.
		waitUntil(() -> rows(list) == 25);
		more(list).performClick();
		waitUntil(() -> rows(list) == 50);
		more(list).performClick();
		waitUntil(() -> rows(list) == 62);

		Activity recensioni = start(RecensioniUtenteActivity.class, null);
		ListView recensioniList = (ListView) recensioni.findViewById(R.id.list_recensioni);
		waitUntil(() -> rows(recensioniList) == 25);
		more(recensioniList).performClick();
		// 30 place reviews plus 2 event reviews give 32 after the second page.
		waitUntil(() -> rows(recensioniList) == 32);
		Spinner filtroRecensioni = (Spinner) recensioni.findViewById(R.id.filtro_recensioni);
		waitUntil(() -> filtroRecensioni.getCount() == 8);
		filtroRecensioni.setSelection(1);
		// Entry 1 keeps the 2 event reviews; going back to all restarts at 25.
		waitUntil(() -> rows(recensioniList) == 2);
		filtroRecensioni.setSelection(0);
		waitUntil(() -> rows(recensioniList) == 25);
		more(recensioniList).performClick();
		waitUntil(() -> rows(recensioniList) == 32);

		Activity citta = start(ProfiloRecensioniCittaList.class, new Intent(app, ProfiloRecensioniCittaList.class)
				.putExtra("comune_id", 2).putExtra("comune_nome", "Milano (MI)").putExtra("utente_id", anna));
		ListView cittaList = (ListView) citta.findViewById(android.R.id.list);
		waitUntil(() -> rows(cittaList) == 25);
		more(cittaList).performClick();
		toldOfEachRow(cittaList);
		// The town list counts the 30 place reviews in town 2, and the event reviews do not appear
		// there.
		waitUntil(() -> rows(cittaList) == 30);
	}
}
