/*
 * Robolectric tests that drive the app's place-finding screens against a backend whose data each
 * test first seeds or alters with sql and post calls. A test usually starts MenuActivity, or one
 * screen with a hand-built intent, then walks from screen to screen by tapping visible labels and
 * following the activity each tap starts. It then checks the visible texts, the order of place
 * names, icon visibility, outgoing intents and database rows. Loads finish asynchronously, so
 * assertions come after waitText, waitUntil or settle. A screen that returns a choice, such as the
 * sort or refine screens, is handed back to the list with deliver, after which the list is
 * expected to reload.
 */
package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Finding places: the category chooser, places near me, in a town, of a category and by
 * name, the place detail, the map, favourite places and offers. The screen is tall, so that a
 * list lays out all of its rows.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class PlacesTest extends BackendHarness {

	// ---------------------------------------------------------------- helpers

	/** A review of the place by a new user. */
	private void review(int place, double voto) throws Exception {
		// Reviews a place using the inherited four-argument review, passing the endpoint name and
		// the id field that place reviews use. The vote may be fractional: the star test passes
		// 3.2.
		review("inviarecensione", "idstruttura", place, voto);
	}

	/**
	 * Makes the search field the activity's current focus before setting its text, as a user
	 * typing would. Callers then wait for a suggestion to appear, as Rom leading to Roma(RM).
	 */
	private static void type(Activity a, String text) {
		EditText field = (EditText) a.findViewById(R.id.cerca_field);
		shadowOf(a).setCurrentFocus(field);
		field.setText(text);
	}

	/**
	 * Looks the offer bubble up through the decor view, so the search covers the whole window. Any
	 * state other than VISIBLE reads as "", which is what the tests with no offers or a failing
	 * count expect.
	 */
	private static String badge(Activity a) {
		TextView t = (TextView) a.getWindow().getDecorView().findViewById(R.id.offerte_menu_pallino);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	/**
	 * A restaurant (tipo 1, the value the Ristoranti tap passes) in comune 3. A Milano search
	 * leaves it out, the province-wide search adds it as Cucina Brianza, and its id 100 is made a
	 * favourite in the favourites test.
	 */
	private static final String ALTRO_RISTORANTE = "INSERT INTO strutture (id, nome, tipo, comune_id, latitudine, longitudine, copertina, thumb) "
			+ "VALUES (100, 'Cucina Brianza', 1, 3, 45.58, 9.27, 'radice.png', 'radice_thumb.png')";

	// ---------------------------------------------------------------- the category chooser

	@Test
	public void offerCategoriesShowTheirCountsAndEachMenuEntryOpensItsScreen() throws Exception {
		Activity menu = start(MenuActivity.class, null);
		// The badge should read 3, the sum of the three categories that each list one offer below.
		waitUntil(() -> badge(menu).equals("3"));
		sideMenu(menu, "OFFERTE");
		Activity categorie = follow(menu, StruttureCategoriesActivity.class);
		waitText(categorie, "Negozi bio");
		// The header labels come first, then each category name is followed by its own count.
		assertEquals(Arrays.asList("MENU", "CATEGORIE", "Ristoranti", "1", "Bar, gelaterie e pasticcerie", "1", "Negozi bio", "1"),
				texts(categorie));
		assertEquals("3", badge(categorie));
		// The first MENU tap opens the side menu and the second closes it, so later taps reach the
		// chooser rows.
		tap(categorie, "MENU");
		assertTrue(((Global) app).getMenu().isMenuShowing());
		tap(categorie, "MENU");
		tap(categorie, "Negozi bio");
		Activity citta = follow(categorie, OffertePerCittaListActivity.class);
		waitText(citta, "Roma");

		// The same chooser class opens again from the side menu, here for the near-me section, so
		// the extras on the row's intent decide what follows.
		sideMenu(citta, "VEGANOK VICINO A ME");
		categorie = follow(citta, StruttureCategoriesActivity.class);
		waitText(categorie, "Ristoranti");
		tap(categorie, "Ristoranti");
		// peekNextStartedActivity reads the intent without taking it off the queue, so follow can
		// still open that activity.
		Intent i = shadowOf(categorie).peekNextStartedActivity();
		assertEquals(1, i.getIntExtra("tipo", 0));
		assertEquals("geo", i.getStringExtra("tiporichiesta"));
		assertEquals("veganok", i.getStringExtra("sezione"));
		Activity list = follow(categorie, StruttureListActivity.class);
		waitText(list, "Il Germoglio");
		// Trattoria Radice, which shows no VeganOK icon in the near-me test, is absent from this
		// VeganOK list.
		assertEquals(Arrays.asList("Il Germoglio", "Osteria Campo Verde"), names(list));
		// In this section the header field shows the category name, not a town.
		assertEquals("Ristoranti", ((TextView) list.findViewById(R.id.citta_bacheca)).getText().toString());
	}

	@Test
	public void anOfferCountTheBackendFailsToGiveLeavesTheBadgeHidden() throws Exception {
		// Renaming the table makes the count query fail, unlike the later test that deletes every
		// offer and so gets a count of zero.
		sql("ALTER TABLE offerte RENAME TO offerte_altrove");
		Activity menu = start(MenuActivity.class, null);
		// settle lets pending work end first, since a wait cannot prove that a badge never
		// appears.
		settle();
		assertEquals("", badge(menu));
	}

	@Test
	public void aCategoryWithNoIconOfItsOwnStillShows() throws Exception {
		// The new category has id 7 and the icon value categoria_7. The test only checks that its
		// name appears in the chooser.
		sql("INSERT INTO categorie (id, nome, icona) VALUES (7, 'Cosmetici', 'categoria_7')");
		Activity menu = start(MenuActivity.class, null);
		settle();
		sideMenu(menu, "ELENCO ATTIVITA'");
		Activity categorie = follow(menu, StruttureCategoriesActivity.class);
		waitText(categorie, "Cosmetici");
	}

	@Test
	public void withNoOffersTheBadgeHidesAndTheChooserSaysSo() throws Exception {
		// With every offer gone, the badge stays hidden and the chooser shows a message in place
		// of categories.
		sql("DELETE FROM offerte");
		Activity menu = start(MenuActivity.class, null);
		settle();
		assertEquals("", badge(menu));
		sideMenu(menu, "OFFERTE");
		Activity categorie = follow(menu, StruttureCategoriesActivity.class);
		waitText(categorie, "Al momento non ci sono offerte.");
	}

	// ---------------------------------------------------------------- places near me

	@Test
	public void placesNearMeShowTheirDataAndReloadOnSortAndRefine() throws Exception {
		// One vote of 3 for place 1, which is Il Germoglio (id 1 opens Via Solferino 12 in the
		// login test), and anna's favourite place 2. The Germoglio row should then show 1 review
		// and three stars.
		review(5, 4);
		review(1, 3);
		loggedUser("anna");
		post("addremovestrutturefavorite", "username", "anna", "password", md5("segreto"), "idstruttura", "2");
		Activity menu = start(MenuActivity.class, null);
		settle();
		menu.findViewById(R.id.ristoranti).performClick();
		Activity list = follow(menu, StruttureListActivity.class);
		waitText(list, "Il Germoglio");
		// Default order, before any sort is chosen.
		assertEquals(Arrays.asList("Trattoria Radice", "Il Germoglio", "Osteria Campo Verde"), names(list));
		View germoglio = row(list, "Il Germoglio");
		// The review count arrives as two texts, "1" and " recensioni", and the distance is
		// formatted as 1.6 km.
		assertEquals(Arrays.asList("Il Germoglio", "Milano (MI)", "Via Solferino 12", "1", " recensioni", "1.6 km"), texts(germoglio));
		// A 3 shows as three filled stars out of five.
		assertEquals("***--", stars(germoglio));
		View radice = row(list, "Trattoria Radice");
		assertEquals(View.GONE, germoglio.findViewById(R.id.preferiti_icon).getVisibility());
		assertEquals(View.VISIBLE, radice.findViewById(R.id.preferiti_icon).getVisibility());
		// Germoglio carries all three badges (VeganOK, magazine and offers), while Trattoria
		// Radice carries none.
		for (int icon : new int[] { R.id.veganok, R.id.struttura_rivista, R.id.offerte_icon }) {
			assertEquals(View.VISIBLE, germoglio.findViewById(icon).getVisibility());
			assertEquals(View.GONE, radice.findViewById(icon).getVisibility());
		}

		// Sorting by VOTO puts the best-voted first and the unreviewed Trattoria Radice last. The
		// sort button then shows the chosen label.
		tap(list, "ORDINA");
		Activity filtri = follow(list, StruttureFiltriActivity.class);
		tap(filtri, "VOTO");
		deliver(list, filtri);
		waitUntil(() -> names(list).equals(Arrays.asList("Osteria Campo Verde", "Il Germoglio", "Trattoria Radice")));
		withText(list, "VOTO");

		tap(list, "AFFINA");
		Activity affina = follow(list, StruttureAffinaActivity.class);
		((SeekBar) affina.findViewById(R.id.distanza)).setProgress(5);
		tap(affina, "Solo attività segnalate dalla rivista");
		tap(affina, "TROVA");
		deliver(list, affina);
		waitUntil(() -> names(list).equals(Arrays.asList("Il Germoglio")));

		tap(list, "AFFINA");
		// Each AFFINA tap starts a new refine screen, so the variable is reassigned before typing.
		affina = follow(list, StruttureAffinaActivity.class);
		type(affina, "Rom");
		waitText(affina, "Roma(RM)");
		tap(affina, "Roma(RM)");
		tap(affina, "Solo attività VeganOK");
		tap(affina, "TROVA");
		deliver(list, affina);
		waitUntil(() -> names(list).equals(Arrays.asList("Osteria Campo Verde")));
	}

	@Test
	public void theBannerRotatesAndATapCountsAndOpensTheBannerShown() throws Exception {
		// A second banner for comune 2 shares idpromozione 1 with the seeded one, giving the
		// banner two slides to rotate through.
		sql("INSERT INTO promozioni (id, idpromozione, foto, linkbanner, tipo, comune_id) "
				+ "VALUES (2, 1, 'banner.png', 'https://www.promozioni.example/seconda', 0, 2)");
		Activity menu = start(MenuActivity.class, null);
		settle();
		menu.findViewById(R.id.ristoranti).performClick();
		Activity list = follow(menu, StruttureListActivity.class);
		ImageView slide = (ImageView) list.findViewById(R.id.slide);
		waitUntil(() -> slide.getDrawable() != null);
		slide.performClick();
		// The first tap opens the first banner's link and raises that banner's click count to 1.
		assertEquals(Uri.parse("https://www.promozioni.example/germoglio"), next(list).getData());
		assertEquals(1, sql("SELECT click FROM promozioni WHERE id=1"));

		// Three seconds of main-looper time are expected to move the banner to the second slide,
		// so the next tap counts and opens banner 2.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		slide.performClick();
		Intent browser = next(list);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://www.promozioni.example/seconda"), browser.getData());
		assertEquals(1, sql("SELECT click FROM promozioni WHERE id=2"));
	}

	@Test
	public void moreLoadsTheNextPageAndAnEmptyVeganOkSortFallsBack() throws Exception {
		// Adds 30 places of tipo 6 in comune 2, named Studio 1 to Studio 30, each placed X/1000
		// degrees further north so their distances differ.
		sql("INSERT INTO strutture (nome, tipo, comune_id, latitudine, longitudine, thumb) "
				+ "SELECT 'Studio ' || X, 6, 2, 45.46 + X / 1000.0, 9.19, 'erbe_thumb.png' FROM SYSTEM_RANGE(1, 30)");
		Activity menu = start(MenuActivity.class, null);
		settle();
		menu.findViewById(R.id.specialisti).performClick();
		Activity list = follow(menu, StruttureListActivity.class);
		ListView strutture = (ListView) list.findViewById(R.id.strutture_list);
		// The first page holds 25 rows, and the adapter's last item carries the button that loads
		// more.
		waitUntil(() -> rows(strutture) == 25);
		View more = strutture.getAdapter().getView(strutture.getAdapter().getCount() - 1, null, strutture)
				.findViewById(R.id.register_button);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// After the second page there are 30 rows and the button hides, since no further page
		// follows.
		waitUntil(() -> rows(strutture) == 30);
		assertEquals(View.GONE, more.getVisibility());

		menu.findViewById(R.id.farmacie).performClick();
		Activity farmacie = follow(menu, StruttureListActivity.class);
		waitText(farmacie, "Farmacia Erbe Antiche");
		tap(farmacie, "ORDINA");
		Activity filtri = follow(farmacie, StruttureFiltriActivity.class);
		// No pharmacy is VeganOK, so this sort shows a dialog. Its neutral button returns to the
		// list, which still shows Farmacia Erbe Antiche.
		tap(filtri, "VEGANOK");
		deliver(farmacie, filtri);
		assertEquals("Nessuna attività VeganOK in questa lista", dialog());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitText(farmacie, "Farmacia Erbe Antiche");
	}

	// ---------------------------------------------------------------- places in a town

	@Test
	public void placesInATownWidenToTheProvinceAndBack() throws Exception {
		sql(ALTRO_RISTORANTE);
		Activity menu = start(MenuActivity.class, null);
		settle();
		sideMenu(menu, "CERCA PER CITTA'");
		Activity categorie = follow(menu, StruttureCategoriesActivity.class);
		waitText(categorie, "Ristoranti");
		tap(categorie, "Ristoranti");
		Activity cerca = follow(categorie, CercaStrutturaActivity.class);
		type(cerca, "Mil");
		waitText(cerca, "Milano(MI)");
		tap(cerca, "Milano(MI)");
		Activity list = follow(cerca, StruttureListActivity.class);
		waitText(list, "Il Germoglio");
		// Only places in Milano appear; Cucina Brianza in comune 3 is left out until the province
		// is searched.
		assertEquals(Arrays.asList("Trattoria Radice", "Il Germoglio"), names(list));
		withText(list, "Milano");
		tap(list, "MENU");
		assertTrue(((Global) app).getMenu().isMenuShowing());
		tap(list, "MENU");

		// Widening adds Cucina Brianza after the town's places. Narrowing again drops it and
		// restores the province button's label.
		tap(list, "CERCA IN TUTTA LA PROVINCIA");
		waitText(list, "Cucina Brianza");
		assertEquals(Arrays.asList("Trattoria Radice", "Il Germoglio", "Cucina Brianza"), names(list));
		tap(list, "CERCA SOLO IN CITTA'");
		waitUntil(() -> names(list).equals(Arrays.asList("Trattoria Radice", "Il Germoglio")));
		withText(list, "CERCA IN TUTTA LA PROVINCIA");
	}

	@Test
	public void aTownWithoutPlacesSaysSoAndOffersTheProvince() throws Exception {
		// Town 3 (Monza) in province 2 with a base request; in this test no place lies in comune
		// 3.
		Intent i = new Intent(app, StruttureListActivity.class).putExtra("tipo", 1).putExtra("citta_id", 3)
				.putExtra("citta_nome", "Monza").putExtra("provincia_id", 2).putExtra("tiporichiesta", "base").putExtra("sezione", "");
		Activity list = start(StruttureListActivity.class, i);
		waitText(list, "Non abbiamo trovato attività vegan in questa città.");
		tap(list, "CERCA IN TUTTA LA PROVINCIA");
		waitText(list, "Il Germoglio");
		assertEquals(Arrays.asList("Trattoria Radice", "Il Germoglio"), names(list));
		// The header keeps the town name while the list shows the province.
		withText(list, "Monza");
		tap(list, "CERCA SOLO IN CITTA'");
		waitText(list, "Non abbiamo trovato attività vegan in questa città.");
	}

	@Test
	public void aFullPageInATownOffersTheNextOne() throws Exception {
		sql("INSERT INTO strutture (nome, tipo, comune_id, latitudine, longitudine, thumb) "
				+ "SELECT 'Studio ' || X, 6, 2, 45.46 + X / 1000.0, 9.19, 'erbe_thumb.png' FROM SYSTEM_RANGE(1, 30)");
		// The same 30 extra places, reached here through a town request for tipo 6 in Milano
		// instead of the near-me list. The page size is again 25.
		Intent i = new Intent(app, StruttureListActivity.class).putExtra("tipo", 6).putExtra("citta_id", 2)
				.putExtra("citta_nome", "Milano").putExtra("provincia_id", 2).putExtra("tiporichiesta", "base").putExtra("sezione", "");
		Activity list = start(StruttureListActivity.class, i);
		waitUntil(() -> rows((ListView) list.findViewById(R.id.strutture_list)) == 25);
		ListView strutture = (ListView) list.findViewById(R.id.strutture_list);
		View more = strutture.getAdapter().getView(strutture.getAdapter().getCount() - 1, null, strutture)
				.findViewById(R.id.register_button);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitUntil(() -> rows((ListView) list.findViewById(R.id.strutture_list)) == 30);
	}

	// ---------------------------------------------------------------- all places of a category

	@Test
	public void allPlacesOfACategory() throws Exception {
		Activity menu = start(MenuActivity.class, null);
		settle();
		sideMenu(menu, "ELENCO ATTIVITA'");
		Activity categorie = follow(menu, StruttureCategoriesActivity.class);
		waitText(categorie, "Ristoranti");
		tap(categorie, "Ristoranti");
		// The all-places section asks with request kind richiestatutte.
		assertEquals("richiestatutte", shadowOf(categorie).peekNextStartedActivity().getStringExtra("tiporichiesta"));
		Activity list = follow(categorie, StruttureListActivity.class);
		waitText(list, "Il Germoglio");
		assertEquals(Arrays.asList("Trattoria Radice", "Il Germoglio", "Osteria Campo Verde"), names(list));
		// Rows in this list hide the distance block.
		assertEquals(View.GONE, row(list, "Il Germoglio").findViewById(R.id.layout_distanza).getVisibility());
	}

	// ---------------------------------------------------------------- search by name

	@Test
	public void searchByNameOpensThePlaceWithItsCategory() throws Exception {
		loggedUser("anna");
		Activity menu = start(MenuActivity.class, null);
		settle();
		sideMenu(menu, "CERCA PER NOME");
		Activity cerca = follow(menu, CercaStrutturaNomeActivity.class);
		// A partial name is enough; the suggestion shows the place with its town.
		type(cerca, "gelat");
		waitText(cerca, "Gelateria Mandorla");
		withText(cerca, "Milano");
		tap(cerca, "Gelateria Mandorla");
		Activity struttura = follow(cerca, StrutturaActivity.class);
		waitText(struttura, "Via Vigevano 8");
		tap(struttura, "SCRIVI UNA RECENSIONE");
		// getNextStartedActivity takes the intent off the queue, unlike the peek above. The place
		// category travels as the string "3".
		Intent scrivi = shadowOf(struttura).getNextStartedActivity();
		assertEquals(AddRecensioneActivity.class.getName(), scrivi.getComponent().getClassName());
		assertEquals("3", scrivi.getStringExtra("struttura_tipo"));
	}

	// ---------------------------------------------------------------- place detail

	@Test
	public void placeDetailShowsItsDataOffersReviewsAndActions() throws Exception {
		// Four votes of 4 give an average of 4. The detail then lists the last three reviews
		// (titles 4, 3 and 2) and leaves the first out.
		for (int i = 0; i < 4; i++) {
			review(1, 4);
		}
		int anna = loggedUser("anna");
		Activity menu = start(MenuActivity.class, null);
		settle();
		menu.findViewById(R.id.ristoranti).performClick();
		Activity list = follow(menu, StruttureListActivity.class);
		waitText(list, "Il Germoglio");
		tap(list, "Il Germoglio");
		Activity struttura = follow(list, StrutturaActivity.class);
		waitText(struttura, "Titolo recensore4");
		List<String> t = texts(struttura);
		for (String s : new String[] { "Il Germoglio", "4", "Via Solferino 12", "Milano (MI)", "www.ilgermoglio.example", "Cucina vegana",
				"Senza glutine", "Crudista", "Menu degustazione", "29%", "Titolo recensore3", "Titolo recensore2" }) {
			assertTrue(s + " in " + t, t.contains(s));
		}
		assertFalse(t.contains("Titolo recensore1"));

		tap(struttura, "DETTAGLI");
		Activity offerta = follow(struttura, OffertaActivity.class);
		withText(offerta, "29%");
		withText(offerta, "Menu degustazione");

		// The first press adds one row for anna and place 1. The dialog is dismissed so that the
		// next dialog() read sees the new message, and the second press removes the row, leaving
		// the table empty.
		struttura.findViewById(R.id.preferiti_btn).performClick();
		assertEquals("Struttura aggiunta ai preferiti", dialog());
		assertEquals(1, sql("SELECT COUNT(*) FROM preferiti WHERE idstruttura=1 AND idutente=" + anna));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		struttura.findViewById(R.id.preferiti_btn).performClick();
		assertEquals("Struttura rimossa dai preferiti", dialog());
		assertEquals(0, sql("SELECT COUNT(*) FROM preferiti"));

		tap(struttura, "INDICAZIONI");
		// The directions intent carries the place's coordinates, and the website intent carries
		// the text as shown, with no scheme added.
		assertTrue(shadowOf(struttura).getNextStartedActivity().getDataString().contains("45.4781,9.1879"));
		tap(struttura, "www.ilgermoglio.example");
		assertEquals("www.ilgermoglio.example", shadowOf(struttura).getNextStartedActivity().getDataString());
		tap(struttura, "CHIAMA");
		Intent chiama = shadowOf(struttura).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, chiama.getAction());
		assertEquals("tel:02 1234567", chiama.getDataString());
		// A map opened from the detail shows the place, the user's marker IO and a POSIZIONE
		// ATTIVITA' button.
		tap(struttura, "MAPPA");
		Activity mappa = follow(struttura, MappaStruttureActivity.class);
		waitText(mappa, "Il Germoglio");
		withText(mappa, "IO");
		withText(mappa, "POSIZIONE ATTIVITA'");
	}

	@Test
	public void aFavouriteNeedsALogin() throws Exception {
		// No user is logged in, so pressing favourite only shows a dialog and writes nothing.
		Activity struttura = start(StrutturaActivity.class, new Intent(app, StrutturaActivity.class).putExtra("struttura_id", 1));
		waitText(struttura, "Via Solferino 12");
		struttura.findViewById(R.id.preferiti_btn).performClick();
		assertEquals("Devi essere loggato per poter aggiungere questa struttura ai preferiti", dialog());
		assertEquals(0, sql("SELECT COUNT(*) FROM preferiti"));
	}

	// ---------------------------------------------------------------- the map

	@Test
	public void theMapShowsAMarkerPerPlaceAndItsInfoWindowOpensThePlace() throws Exception {
		Activity menu = start(MenuActivity.class, null);
		settle();
		menu.findViewById(R.id.ristoranti).performClick();
		Activity list = follow(menu, StruttureListActivity.class);
		waitText(list, "Il Germoglio");
		tap(list, "MAPPA");
		Activity mappa = follow(list, MappaStruttureActivity.class);
		waitText(mappa, "Osteria Campo Verde");
		waitText(mappa, "Trattoria Radice");
		waitText(mappa, "Il Germoglio");
		withText(mappa, "IO");
		// Tapping a marker label shows its info window, found by its info_window tag, and a click
		// on that window opens the place.
		tap(mappa, "Il Germoglio");
		mappa.getWindow().getDecorView().findViewWithTag("info_window").performClick();
		Activity struttura = follow(mappa, StrutturaActivity.class);
		waitText(struttura, "Via Solferino 12");
	}

	// ---------------------------------------------------------------- favourite places

	@Test
	public void favouritesOfTheChosenCategoryThenAllThenEventsNewestFirst() throws Exception {
		sql(ALTRO_RISTORANTE);
		loggedUser("anna");
		// oldest first; a negative number is an event
		for (int preferito : new int[] { 2, 100, 1, -1, 4, 3, -2, 5 }) {
			if (preferito > 0) {
				post("addremovestrutturefavorite", "username", "anna", "password", md5("segreto"), "idstruttura", "" + preferito);
			} else {
				post("addremoveeventifavoriti", "username", "anna", "password", md5("segreto"), "id_evento", "" + -preferito);
			}
		}
		Activity menu = start(MenuActivity.class, null);
		settle();
		sideMenu(menu, "PREFERITI");
		Activity categorie = follow(menu, StruttureCategoriesActivity.class);
		waitText(categorie, "Ristoranti");
		tap(categorie, "Ristoranti");
		Activity preferiti = follow(categorie, PreferitiListActivity.class);
		List<String> ristoranti = Arrays.asList("Osteria Campo Verde", "Il Germoglio", "Cucina Brianza", "Trattoria Radice");
		waitUntil(() -> names(preferiti).equals(ristoranti));
		withText(preferiti, "4");
		View spinner = preferiti.findViewById(R.id.filtro_preferiti);
		// A touch down and up opens the spinner without choosing anything, so the list must stay
		// the same.
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		settle();
		assertEquals(ristoranti, names(preferiti));

		((Spinner) spinner).setSelection(0);
		toldOfEachRow((ListView) preferiti.findViewById(R.id.preferiti_list));
		List<String> tutte = Arrays.asList("Osteria Campo Verde", "Corso di cucina vegetale", "Gelateria Mandorla",
				"Hotel Foglia Verde", "Festa vegana di primavera", "Il Germoglio", "Cucina Brianza", "Trattoria Radice");
		waitUntil(() -> names(preferiti).equals(tutte));
		// Waiting once more and checking again makes sure no later load replaces the list.
		settle();
		assertEquals(tutte, names(preferiti));
		withText(preferiti, "Tutte");
		withText(preferiti, "8");
		tap(preferiti, "Il Germoglio");
		Activity struttura = follow(preferiti, StrutturaActivity.class);
		waitText(struttura, "Via Solferino 12");

		((Spinner) spinner).setSelection(1);
		waitUntil(() -> names(preferiti).equals(Arrays.asList("Corso di cucina vegetale", "Festa vegana di primavera")));
		tap(preferiti, "Festa vegana di primavera");
		Activity evento = follow(preferiti, EventoActivity.class);
		waitText(evento, "Parco Sempione");
		withText(evento, "Categoria: Feste e sagre");
	}

	// ---------------------------------------------------------------- offers

	@Test
	public void offersByTownOpenTheOfferAndItsPlace() throws Exception {
		Activity menu = start(MenuActivity.class, null);
		settle();
		sideMenu(menu, "OFFERTE");
		Activity categorie = follow(menu, StruttureCategoriesActivity.class);
		waitText(categorie, "Ristoranti");
		tap(categorie, "Ristoranti");
		Activity citta = follow(categorie, OffertePerCittaListActivity.class);
		waitText(citta, "Milano");
		// The header labels come first, then each town is followed by its offer count.
		assertEquals(Arrays.asList("MENU", "OFFERTE PER CITTA'", "HOME", "Milano", "1"), texts(citta));
		tap(citta, "Milano");
		Activity offerte = follow(citta, OfferteListActivity.class);
		waitText(offerte, "Menu degustazione");
		// The seeded offer is checked against an expiry 30 days from now in dd/MM/yy. The L suffix
		// matters because 30 × 86,400,000 is 2,592,000,000, which is past the int maximum of
		// 2,147,483,647.
		String scadenza = new SimpleDateFormat("dd/MM/yy").format(new Date(System.currentTimeMillis() + 30 * 86400000L));
		List<String> t = texts(offerte);
		// The list shows price, discount and saving; the offer screen adds the full price 35.00 €,
		// which is 25.00 plus the 10.00 saved.
		for (String s : new String[] { "Milano", "25.00 €", "29%", "10.00 €", scadenza }) {
			assertTrue(s + " in " + t, t.contains(s));
		}
		tap(offerte, "Menu degustazione");
		Activity offerta = follow(offerte, OffertaActivity.class);
		t = texts(offerta);
		for (String s : new String[] { "Menu degustazione", "25.00 €", "35.00 €", "10.00 €", "29%", scadenza,
				"Cinque portate vegane con calice di vino bio.", "Su prenotazione, dal lunedi al giovedi." }) {
			assertTrue(s + " in " + t, t.contains(s));
		}
		tap(offerta, "VAI ALL'ATTIVITA'");
		Activity struttura = follow(offerta, StrutturaActivity.class);
		waitText(struttura, "Via Solferino 12");
	}

	@Test
	public void offersOfTheNextPageShowTheirPictures() throws Exception {
		// Four more offers for place 2 that expire in 9 days. With the seeded offer the list holds
		// 5 items, and the test waits until the row's thumbnail and the offer picture are loaded.
		sql("INSERT INTO offerte (idstruttura, titolo, prezzo, risparmio, sconto, inizio, scadenza, immagine, thumb) "
				+ "SELECT 2, 'Offerta ' || X, 10, 5, 33, CURRENT_DATE, DATEADD('DAY', 9, CURRENT_DATE), 'offerta_2.png', "
				+ "'offerta_2_thumb.png' FROM SYSTEM_RANGE(1, 4)");
		Activity offerte = start(OfferteListActivity.class, new Intent(app, OfferteListActivity.class).putExtra("tipo", 1)
				.putExtra("comune_id", 2).putExtra("comune_nome", "Milano"));
		waitText(offerte, "Menu degustazione");
		assertEquals(5, ((ListView) offerte.findViewById(R.id.list)).getAdapter().getCount());
		View riga = row(offerte, "Menu degustazione");
		waitUntil(() -> ((ImageView) riga.findViewById(R.id.thumb_offerta)).getDrawable() != null);
		riga.performClick();
		Activity offerta = follow(offerte, OffertaActivity.class);
		waitUntil(() -> ((ImageView) offerta.findViewById(R.id.offerta_immagine)).getDrawable() != null);
	}

	// ---------------------------------------------------------------- star ratings

	@Test
	public void ratingsDropAFractionUnderAThird() throws Exception {
		// A vote of 3.2 must show as three full stars everywhere: the list row, the detail header,
		// the review row, the full review list and the favourites list. The .2 left over is under
		// a third, so no extra star is drawn.
		review(1, 3.2);
		loggedUser("anna");
		post("addremovestrutturefavorite", "username", "anna", "password", md5("segreto"), "idstruttura", "1");
		Activity menu = start(MenuActivity.class, null);
		settle();
		menu.findViewById(R.id.ristoranti).performClick();
		Activity list = follow(menu, StruttureListActivity.class);
		waitText(list, "Il Germoglio");
		assertEquals("***--", stars(row(list, "Il Germoglio")));
		tap(list, "Il Germoglio");
		Activity struttura = follow(list, StrutturaActivity.class);
		waitText(struttura, "Titolo recensore1");
		assertEquals("***--", stars(struttura.findViewById(R.id.votazione_layout)));
		assertEquals("***--", stars(withText(struttura, "Titolo recensore1")));
		tap(struttura, "TUTTE LE RECENSIONI");
		Activity recensioni = follow(struttura, RecensioniListActivity.class);
		waitText(recensioni, "Titolo recensore1");
		assertEquals("***--", stars(withText(recensioni, "Titolo recensore1")));
		Activity preferiti = start(PreferitiListActivity.class, new Intent(app, PreferitiListActivity.class).putExtra("tipo", 1));
		waitText(preferiti, "Il Germoglio");
		assertEquals("***--", stars(row(preferiti, "Il Germoglio")));
	}
}
