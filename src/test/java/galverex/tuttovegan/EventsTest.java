/*
 * Exercises the events screens under Robolectric against the backend replacement. It covers the
 * list with its sorting, refining, paging and banner, then the detail with favourites and links,
 * the map, reviews and their checks, photo upload and the submission form. Tests seed data through
 * review(), post() and direct sql(), walk the screens as a user would, and hand a child screen's
 * result back with deliver(). They wait with waitUntil or waitText while the paused background
 * executor runs the requests. The tall screen qualifier gives the lists room, so names() and
 * texts() can read the rows they expect.
 */
package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Events: the list near me, the detail, the map, reviews, photos and a new event. */
@Config(qualifiers = "w360dp-h2400dp")
public class EventsTest extends BackendHarness {

	/** A review of the event by a new user. */
	private void review(int evento, double voto) throws Exception {
		// Each call registers a new reviewer through the inherited review. Repeated reviews of one
		// event therefore never come from the same user.
		review("inviarecensioneevento", "id_evento", evento, voto);
	}

	/** The events list, from the main menu's tile. */
	private Activity eventi2() {
		// settle lets the menu finish its start-up requests before the events tile is tapped.
		Activity menu = start(MenuActivity.class, null);
		settle();
		menu.findViewById(R.id.eventi).performClick();
		return follow(menu, EventiListActivity.class);
	}

	/**
	 * Waits for one known event name, so callers get a list whose first page has loaded. Tests
	 * where that name never appears use eventi2 directly.
	 */
	private Activity eventi() {
		Activity list = eventi2();
		waitText(list, "Festa vegana di primavera");
		return list;
	}

	// ---------------------------------------------------------------- events near me

	@Test
	public void eventsNearMeShowTheirDataAndReloadOnSortAndRefine() throws Exception {
		// Event 2 gets one review of 4.2, and event 4 gets two of 3 and 4, an average of 3.5. The
		// stars below show 4.2 as "****-" and 3.5 as "***+-".
		review(2, 4.2);
		review(4, 3);
		review(4, 4);
		loggedUser("anna");
		// Event 1 is anna's favourite, which is why only the Festa row shows the favourite icon.
		post("addremoveeventifavoriti", "username", "anna", "password", md5("segreto"), "id_evento", "1");
		Activity list = eventi();
		assertEquals(Arrays.asList("Festa vegana di primavera", "Corso di cucina vegetale", "Cena crudista di degustazione",
				"Conferenza: alimentazione e ambiente"), names(list));
		View corso = row(list, "Corso di cucina vegetale");
		// texts returns the row's strings in layout order; the review count and the " recensioni"
		// label are separate views.
		assertEquals(Arrays.asList("Corso di cucina vegetale", "Milano (MI)", "Via Solferino 12", "1", " recensioni", "1.6 km"), texts(corso));
		assertEquals("****-", stars(corso));
		assertEquals("***+-", stars(row(list, "Cena crudista di degustazione")));
		assertEquals(View.GONE, corso.findViewById(R.id.preferiti_icon).getVisibility());
		assertEquals(View.VISIBLE, row(list, "Festa vegana di primavera").findViewById(R.id.preferiti_icon).getVisibility());

		// ORDINA opens the sort screen, and tapping RECENSIONI finishes it with a result that
		// deliver hands back. The list then reloads with Cena first, the event with two reviews.
		tap(list, "ORDINA");
		Activity filtri = follow(list, EventiFiltriActivity.class);
		tap(filtri, "RECENSIONI");
		deliver(list, filtri);
		waitUntil(() -> !names(list).isEmpty() && names(list).get(0).equals("Cena crudista di degustazione"));
		// The chosen order is shown as a label on the list.
		withText(list, "RECENSIONI");

		// AFFINA opens the refine screen, where progress 5 on the distance bar leaves the two
		// nearest events. They stay in review order, Corso with one review before Festa with none,
		// and the RECENSIONI label remains, so the earlier sort is kept.
		tap(list, "AFFINA");
		Activity affina = follow(list, EventiAffinaActivity.class);
		((SeekBar) affina.findViewById(R.id.distanza)).setProgress(5);
		tap(affina, "TROVA");
		deliver(list, affina);
		waitUntil(() -> names(list).equals(Arrays.asList("Corso di cucina vegetale", "Festa vegana di primavera")));
		withText(list, "RECENSIONI");
	}

	@Test
	public void theBannerRotatesAndATapCountsAndOpensTheBannerShown() throws Exception {
		// A second banner with comune_id 2 gives the slide another banner to rotate to.
		sql("INSERT INTO promozioni (id, idpromozione, foto, linkbanner, tipo, comune_id) "
				+ "VALUES (2, 1, 'banner.png', 'https://www.promozioni.example/seconda', 0, 2)");
		Activity list = eventi();
		ImageView slide = (ImageView) list.findViewById(R.id.slide);
		waitUntil(() -> slide.getDrawable() != null);
		slide.performClick();
		// One tap both opens the shown banner's link and raises its click count in the backend to
		// 1.
		assertEquals(Uri.parse("https://www.promozioni.example/germoglio"), next(list).getData());
		assertEquals(1, sql("SELECT click FROM promozioni WHERE id=1"));
		// Advancing the main looper three seconds moves the slide on, so the second tap opens and
		// counts the inserted banner.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		slide.performClick();
		assertEquals(Uri.parse("https://www.promozioni.example/seconda"), next(list).getData());
		assertEquals(1, sql("SELECT click FROM promozioni WHERE id=2"));
	}

	@Test
	public void moreLoadsTheNextPageAndNoEventsShowTheNoResultLayout() throws Exception {
		// SYSTEM_RANGE yields 1 to 30, giving "Incontro 1" to "Incontro 30" in town 2, starting
		// today and spaced a thousandth of a degree apart. Together with the seeded events the
		// list reaches 34, more than one page of 25.
		sql("INSERT INTO eventi (titolo, categoria_id, data_inizio, data_fine, comune_id, latitudine, longitudine, thumb) "
				+ "SELECT 'Incontro ' || X, 3, CURRENT_DATE, CURRENT_DATE, 2, 45.46 + X / 1000.0, 9.19, 'thumb.png' FROM SYSTEM_RANGE(1, 30)");
		Activity list = eventi2();
		ListView eventi = (ListView) list.findViewById(R.id.eventi_list);
		waitUntil(() -> rows(eventi) == 25);
		// The more button is read from the adapter's last item, the footer after the first 25
		// rows.
		View more = eventi.getAdapter().getView(eventi.getAdapter().getCount() - 1, null, eventi).findViewById(R.id.register_button);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		// The second page adds the remaining rows, 25 + 9 = 34, and with nothing left to load the
		// button hides.
		waitUntil(() -> rows(eventi) == 34);
		assertEquals(View.GONE, more.getVisibility());

		// With every event marked "in attesa" the list has nothing to show, so the no-result
		// layout appears; its MENU button must still open the side menu.
		sql("UPDATE eventi SET stato='in attesa'");
		Activity vuota = eventi2();
		waitText(vuota, "Nessun evento trovato");
		tap(vuota, "MENU");
		assertTrue(((Global) app).getMenu().isMenuShowing());

		// a sort order chosen afterwards that finds events shows them in the list again
		sql("UPDATE eventi SET stato='approvata'");
		((EventiListActivity) vuota).onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("filtro", "RECENSIONI"));
		// onActivityResult is called directly, as the sort screen's answer would arrive, so that
		// the no-result layout gives way to the list again.
		waitText(vuota, "Incontro 1");
		withText(vuota, "RECENSIONI");
	}

	// ---------------------------------------------------------------- the event's detail

	private static String giorno(int days) {
		// Formats today plus the given number of days as d/MM/yyyy, the form the detail shows; 14
		// gives the date two weeks ahead. 86400000L is a day in milliseconds, and the long keeps
		// days * 86400000 from overflowing int beyond 24 days.
		return new SimpleDateFormat("d/MM/yyyy").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}

	@Test
	public void eventDetailShowsItsDataReviewsAndActions() throws Exception {
		// Four reviews of event 2; the detail shows only the latest three, so recensore1's title
		// must be absent.
		for (int i = 0; i < 4; i++) {
			review(2, 4);
		}
		int anna = loggedUser("anna");
		Activity list = eventi();
		tap(list, "Corso di cucina vegetale");
		Activity evento = follow(list, EventoActivity.class);
		waitText(evento, "Titolo recensore4");
		List<String> t = texts(evento);
		for (String s : new String[] { "Corso di cucina vegetale", "Categoria: Corsi e laboratori", "4",
				"Quando: Dal " + giorno(14) + " Al " + giorno(14), "Ingresso 30\u20ac", "Via Solferino 12", "Milano (MI)",
				"https://www.biglietti.example/corso", "Titolo recensore3", "Titolo recensore2" }) {
			// Each string is checked on its own, with the whole list in the message, so a failure
			// shows what the screen did show.
			assertTrue(s + " in " + t, t.contains(s));
		}
		assertFalse(t.contains("Titolo recensore1"));
		// The cover image loads apart from the text, so it is waited for on its own.
		waitUntil(() -> ((ImageView) evento.findViewById(R.id.evento_copertina)).getDrawable() != null);

		// PREFERITI toggles: the first tap adds a row for event 2 and anna, the second removes it.
		// The alert is dismissed in between so that dialog() waits for the new one.
		tap(evento, "PREFERITI");
		assertEquals("Evento aggiunto ai preferiti", dialog());
		assertEquals(1, sql("SELECT COUNT(*) FROM preferiti WHERE idevento=2 AND idutente=" + anna));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tap(evento, "PREFERITI");
		assertEquals("Evento rimosso dai preferiti", dialog());
		assertEquals(0, sql("SELECT COUNT(*) FROM preferiti"));

		tap(evento, "INDICAZIONI");
		// INDICAZIONI starts an intent whose data carries the event's coordinates.
		assertTrue(shadowOf(evento).getNextStartedActivity().getDataString().contains("45.4781,9.1879"));
		tap(evento, "https://www.biglietti.example/corso");
		assertEquals("https://www.biglietti.example/corso", shadowOf(evento).getNextStartedActivity().getDataString());
	}

	@Test
	public void anEventLoadsByItsIdAndAFavouriteNeedsALogin() throws Exception {
		// Started with only an id, the detail loads all its data itself.
		Activity festa = start(EventoActivity.class, new Intent(app, EventoActivity.class).putExtra("id_evento", 1));
		waitText(festa, "Ingresso Gratis");
		withText(festa, "Categoria: Feste e sagre");
		withText(festa, "Quando: Dal " + giorno(10) + " Al " + giorno(11));
		tap(festa, "PREFERITI");
		// Without a logged user the favourite is refused on the screen, and the table stays empty.
		assertEquals("Devi essere loggato per poter aggiungere questo evento ai preferiti", dialog());
		assertEquals(0, sql("SELECT COUNT(*) FROM preferiti"));
	}

	// ---------------------------------------------------------------- the map

	@Test
	public void theMapShowsTheEventsAndAnInfoWindowOpensTheEvent() throws Exception {
		Activity list = eventi();
		tap(list, "MAPPA");
		// The intent the list sends to the map is kept, to start the map again later with no
		// location fix.
		Intent geo = shadowOf(list).peekNextStartedActivity();
		Activity mappa = follow(list, MappaEventiActivity.class);
		waitText(mappa, "Cena crudista di degustazione");
		waitText(mappa, "Festa vegana di primavera");
		// Besides the events, the map shows an IO marker.
		withText(mappa, "IO");
		tap(mappa, "Corso di cucina vegetale");
		// Tapping a marker's title opens its info window, tagged "info_window", and tapping that
		// opens the event.
		mappa.getWindow().getDecorView().findViewWithTag("info_window").performClick();
		Activity evento = follow(mappa, EventoActivity.class);
		waitText(evento, "Ingresso 30\u20ac");
		withText(evento, "Categoria: Corsi e laboratori");
		// Opened from the detail, the map shows that one event under the label POSITION ATTIVITA'
		// and still leads back to it.
		tap(evento, "MAPPA");
		Activity sola = follow(evento, MappaEventiActivity.class);
		waitText(sola, "Corso di cucina vegetale");
		withText(sola, "POSIZIONE ATTIVITA'");
		tap(sola, "Corso di cucina vegetale");
		sola.getWindow().getDecorView().findViewWithTag("info_window").performClick();
		follow(sola, EventoActivity.class);

		// with no location fix the map still opens, on the events
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Clearing the last known location for both providers leaves no fix; the map must still
		// show the events.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setLastKnownLocation(provider, null);
		}
		waitText(start(MappaEventiActivity.class, geo), "Festa vegana di primavera");
	}

	// ---------------------------------------------------------------- an event's reviews

	private static final String TESTO = "Un corso ben organizzato, ricette semplici e uno chef molto paziente.";

	/** Fills the review form and sends it, accepting the declaration. */
	private void scrivi(Activity add, float voto, String titolo, String testo) {
		((RatingBar) add.findViewById(R.id.rings_rating)).setRating(voto);
		((EditText) add.findViewById(R.id.recensione_titolo)).setText(titolo);
		((EditText) add.findViewById(R.id.recensione_testo)).setText(testo);
		// The declaration alert that follows this tap is answered by the caller, which presses
		// positive or negative.
		tap(add, "INVIA RECENSIONE");
	}

	@Test
	public void allReviewsPageOnAndAWrittenReviewShowsOnTheEvent() throws Exception {
		// Twenty-six reviews are one more than a page of 25, so the all-reviews list needs one
		// more load.
		for (int i = 0; i < 26; i++) {
			review(2, 3);
		}
		loggedUser("anna");
		Activity list = eventi();
		tap(list, "Corso di cucina vegetale");
		Activity evento = follow(list, EventoActivity.class);
		waitText(evento, "Titolo recensore26");
		tap(evento, "TUTTE LE RECENSIONI");
		Activity tutte = follow(evento, RecensioniEventoListActivity.class);
		ListView recensioni = (ListView) tutte.findViewById(R.id.list);
		waitUntil(() -> rows(recensioni) == 25);
		withText(tutte, "Corso di cucina vegetale");
		tap(tutte, "Carica altre");
		waitUntil(() -> rows(recensioni) == 26);
		// With every review loaded, the "Carica altre" button hides.
		assertEquals(View.GONE, tutte.findViewById(R.id.more_button).getVisibility());

		tap(evento, "SCRIVI UNA RECENSIONE");
		Activity add = follow(evento, AddRecensioneEventoActivity.class);
		withText(add, "Corso di cucina vegetale");
		scrivi(add, 5, "Da rifare", TESTO);
		// The declaration must be accepted before the review is sent. The reply then asks about a
		// photo, and declining leaves the add screen finished.
		assertTrue(dialog().startsWith("Inviando questa recensione dichiaro"));
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> "Recensione inviata con successo. Vuoi caricare una foto?".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		press(DialogInterface.BUTTON_NEGATIVE);
		// deliver hands the add screen's result to the detail, which reloads and shows the new
		// title.
		deliver(evento, add);
		waitText(evento, "Da rifare");
	}

	@Test
	public void aReviewIsCheckedDeclaredAndRefusedOverItsLimits() throws Exception {
		loggedUser("anna");
		Activity evento = start(EventoActivity.class, new Intent(app, EventoActivity.class).putExtra("id_evento", 2));
		waitText(evento, "Ingresso 30\u20ac");
		// Each row holds a rating, a title, a text and the alert expected. The four cases are a
		// rating of 0, an empty title, text under 50 characters, and 1001 'a' characters, one over
		// the 1000 limit.
		String[][] checks = { { "0", "Bello", TESTO, "Devi inserire un voto per continuare" },
				{ "4", "", TESTO, "Devi inserire un titolo" },
				{ "4", "Bello", "Troppo corto.", "Devi inserire almeno 50 caratteri" },
				{ "4", "Bello", new String(new char[1001]).replace('\0', 'a'), "Non puoi inserire pi\u00f9 di 1000 caratteri" } };
		for (String[] c : checks) {
			tap(evento, "SCRIVI UNA RECENSIONE");
			Activity add = follow(evento, AddRecensioneEventoActivity.class);
			scrivi(add, Float.parseFloat(c[0]), c[1], c[2]);
			assertEquals(c[3], dialog());
			// Dismissing the alert lets the next dialog() wait for a new one.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		tap(evento, "SCRIVI UNA RECENSIONE");
		Activity add = follow(evento, AddRecensioneEventoActivity.class);
		scrivi(add, 4, "Bello", TESTO);
		// Declining the declaration sends nothing: after settle the reviews table is still empty.
		press(DialogInterface.BUTTON_NEGATIVE);
		settle();
		assertEquals(0, sql("SELECT COUNT(*) FROM recensioni"));

		// The same review is sent three times. The first is accepted and the second, on the same
		// day, is refused. Before the third, two more reviews are added, then all three are moved
		// a day back and given to anna; she then has 3 reviews and none today, so the total limit
		// refuses her.
		String[] answers = { "Recensione inviata con successo. Vuoi caricare una foto?",
				"Siamo spiacenti, la tua recensione non pu\u00f2 essere inviata. Hai gi\u00e0 inserito una recensione oggi per questo evento",
				"Siamo spiacenti, la tua recensione non pu\u00f2 essere inviata. Hai gi\u00e0 inserito 3 recensioni per questo evento" };
		for (String answer : answers) {
			if (answer.contains("3 recensioni")) {
				review(2, 4);
				review(2, 4);
				sql("UPDATE recensioni SET data=DATEADD('DAY', -1, data), idutente=(SELECT id FROM utenti WHERE username='anna')");
			}
			tap(evento, "SCRIVI UNA RECENSIONE");
			scrivi(follow(evento, AddRecensioneEventoActivity.class), 4, "Bello", TESTO);
			press(DialogInterface.BUTTON_POSITIVE);
			waitUntil(() -> answer.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		}
	}

	// ---------------------------------------------------------------- an event's photos

	/** Chooses the source in the upload screen's dialog (0 gallery, 1 camera), and the picture taken there. */
	private Intent choose(Activity upload, int source) throws Exception {
		// Both sources answer RESULT_OK with no data, so the upload relies on the file it named in
		// EXTRA_OUTPUT, where picture writes an 800 x 600 image.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		Intent asked = shadowOf(upload).getNextStartedActivityForResult().intent;
		picture(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600);
		shadowOf(upload).receiveResult(asked, Activity.RESULT_OK, null);
		return asked;
	}

	/** Sends the photo the upload screen shows, accepting the declaration, and goes back. */
	private void invia(Activity from, Activity upload) {
		assertTrue(((ImageView) upload.findViewById(R.id.foto)).getDrawable() != null);
		tap(upload, "INVIA FOTO");
		assertTrue(dialog().startsWith("Dichiaro di essere il proprietario di questa foto"));
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Grazie per aver aggiunto"));
		// The neutral button closes the thank-you alert, and deliver then returns the upload
		// screen's result to the caller.
		press(DialogInterface.BUTTON_NEUTRAL);
		deliver(from, upload);
	}

	@Test
	public void photosAddedFromTheGalleryAndAfterAReviewShowInTheEventsGallery() throws Exception {
		// Registers the media provider the picture flow reaches through MediaStore.
		Robolectric.setupContentProvider(RecipeTest.MediaScanner.class, MediaStore.AUTHORITY);
		int anna = loggedUser("anna");
		Activity list = eventi();
		tap(list, "Festa vegana di primavera");
		Activity evento = follow(list, EventoActivity.class);
		waitText(evento, "Ingresso Gratis");
		tap(evento, "AGGIUNGI FOTO");
		Activity upload = follow(evento, EventoUploadFoto.class);
		assertEquals(Intent.ACTION_GET_CONTENT, choose(upload, 0).getAction());
		invia(evento, upload);
		// idrecensione=0 marks a photo added straight from the event, not after a review.
		assertEquals(1, sql("SELECT COUNT(*) FROM foto WHERE idevento=1 AND idrecensione=0 AND idutente=" + anna));

		tap(evento, "SCRIVI UNA RECENSIONE");
		Activity add = follow(evento, AddRecensioneEventoActivity.class);
		scrivi(add, 5, "Una bella festa", TESTO);
		press(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Vuoi caricare una foto?"));
		// Saying yes to the photo question ends the add screen; after deliver the detail starts
		// the upload screen, which follow picks up.
		press(DialogInterface.BUTTON_POSITIVE);
		deliver(evento, add);
		upload = follow(evento, EventoUploadFoto.class);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, choose(upload, 1).getAction());
		invia(evento, upload);
		// This second photo is tied to the one review stored.
		assertEquals(1, sql("SELECT COUNT(*) FROM foto WHERE idevento=1 AND idrecensione=(SELECT id FROM recensioni)"));

		tap(evento, "FOTO");
		Activity galleria = follow(evento, EventoGalleryActivity.class);
		GridView grid = (GridView) galleria.findViewById(R.id.gridview);
		// The gallery must count three items, two of them the photos uploaded above.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		waitText(galleria, "anna");
		// Item 1 opens the photo viewer, which receives the whole list of three.
		grid.performItemClick(null, 1, 1);
		Activity foto = follow(galleria, StrutturaPhotoActivity.class);
		assertEquals(3, foto.getIntent().getStringArrayListExtra("arrayFoto").size());
		waitText(foto, "anna");
	}

	// ---------------------------------------------------------------- submitting an event

	/** Sets the date (month 1..12) or, with day 0, the time in the picker the field opens. */
	private static void when(Activity a, int field, int year, int month, int day) {
		// Opens the picker the field shows. For a time picker the year and month arguments carry
		// hour and minute, so when(.., 19, 30, 0) sets 19:30.
		a.findViewById(field).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// The month is taken 1-based and turned into DatePicker's 0-based month.
		if (d instanceof DatePickerDialog) {
			((DatePickerDialog) d).updateDate(year, month - 1, day);
		} else {
			((TimePickerDialog) d).updateTime(year, month);
		}
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the picker's callback fill the field before the next step.
		ShadowLooper.idleMainLooper();
	}

	/** The submission screen from the events list, with a town chosen so that it can be sent. */
	private Activity segnala() {
		Activity list = eventi();
		tap(list, "SEGNALA");
		Activity segnala = follow(list, SegnalaEventoActivity.class);
		// Region, province and town load one after another, and each select waits for its
		// spinner's entries. The send button appears once a town is chosen.
		select(segnala, R.id.regione_id, "Lombardia");
		select(segnala, R.id.provincia_id, "Milano");
		select(segnala, R.id.comune_id, "Monza");
		waitText(segnala, "INVIA EVENTO");
		return segnala;
	}

	@Test
	public void aSubmittedEventIsInTheUsersSubmissions() throws Exception {
		int anna = loggedUser("anna");
		Activity segnala = segnala();
		select(segnala, R.id.evento_categoria, "Conferenze");
		type(segnala, R.id.evento_titolo, "Serata di cucina etica");
		type(segnala, R.id.evento_descrizione, "Chef e nutrizionisti a confronto.");
		type(segnala, R.id.evento_email, "info@serata.example");
		type(segnala, R.id.evento_sito, "https://www.serata.example");
		type(segnala, R.id.evento_indirizzo, "Via Italia 10");
		when(segnala, R.id.evento_inizio, 2027, 3, 5);
		when(segnala, R.id.evento_ora_inizio, 19, 30, 0);
		when(segnala, R.id.evento_fine, 2027, 3, 6);
		when(segnala, R.id.evento_ora_fine, 23, 5, 0);
		// The start field shows its date in dd-MM-yyyy form.
		withText(segnala, "05-03-2027");
		// Saying the event is held at a place brings up the place search once a place category is
		// chosen.
		tap(segnala, "S\u00ec, cerca l'attivit\u00e0");
		select(segnala, R.id.categoria_struttura, "Ristoranti");
		assertEquals(View.VISIBLE, segnala.findViewById(R.id.cerca_struttura).getVisibility());
		// "A pagamento" is stored as tipo_prezzo '1' in the row checked below.
		tap(segnala, "A pagamento");

		tap(segnala, "AGGIUNGI FOTO");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(segnala).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery's answer carries the Uri of a file that picture wrote into the cache
		// directory.
		Uri f = picture(new File(app.getCacheDir(), "serata.png"), 800, 450);
		shadowOf(segnala).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(f));
		withText(segnala, "Modifica foto");

		tap(segnala, "INVIA EVENTO");
		waitUntil(() -> "I dati dell'evento sono stati inviati con successo.".equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(segnala.isFinishing());
		// One query matches every submitted field. Monza is comune_id 3, Conferenze is
		// categoria_id 3, and the place choice gives presso_attivita 1.
		assertEquals(1, sql("SELECT COUNT(*) FROM eventi WHERE titolo='Serata di cucina etica' AND categoria_id=3 AND comune_id=3 "
				+ "AND data_inizio=DATE '2027-03-05' AND ora_inizio='19:30:00' AND data_fine=DATE '2027-03-06' AND ora_fine='23:05:00' "
				+ "AND tipo_prezzo='1' AND presso_attivita=1 AND sito='https://www.serata.example' AND email='info@serata.example' "
				+ "AND indirizzo='Via Italia 10' AND descrizione='Chef e nutrizionisti a confronto.' AND idutente=" + anna));
		// The user's submissions endpoint lists the new event, still awaiting approval.
		String mie = post("estraisegnalazionieventiutente", "idutente", "" + anna, "limit", "25");
		assertTrue(mie, mie.contains("\"nomestruttura\":\"Serata di cucina etica\"") && mie.contains("\"stato_segnalazione\":\"in attesa\""));
	}

	@Test
	public void aSubmissionNeedsALoginAndItsFieldsChecked() throws Exception {
		Activity list = eventi();
		tap(list, "SEGNALA");
		// Without a login, SEGNALA only shows an alert and starts no screen.
		assertEquals("Per segnalare un'attivit\u00e0 devi essere loggato", dialog());
		assertEquals(null, shadowOf(list).getNextStartedActivity());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		loggedUser("anna");
		Activity segnala = segnala();
		tap(segnala, "INVIA EVENTO");
		// An empty form lists every failing rule at once, one per line, each ending with a
		// newline.
		assertEquals("Devi selezionare una categoria per l'evento\nIl campo 'Titolo' dev'essere lungo minimo 5 caratteri\n"
				+ "Il campo 'Descrizione' \u00e8 obbligatorio\nDevi inserire una data di inizio per l'evento\n"
				+ "Devi inserire un orario di inizio per l'evento\nIl campo 'Indirizzo' dev'essere lungo minimo 5 caratteri\n", dialog());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		select(segnala, R.id.evento_categoria, "Conferenze");
		type(segnala, R.id.evento_titolo, "Cena");
		type(segnala, R.id.evento_descrizione, "Una cena.");
		type(segnala, R.id.evento_indirizzo, "Via Italia 10");
		when(segnala, R.id.evento_inizio, 2027, 3, 6);
		when(segnala, R.id.evento_ora_inizio, 20, 0, 0);
		when(segnala, R.id.evento_fine, 2027, 3, 5);
		tap(segnala, "INVIA EVENTO");
		// With a 4-letter title and an end date before the start, only those two rules fail; the
		// end time, left empty, is not required.
		assertEquals("Il campo 'Titolo' dev'essere lungo minimo 5 caratteri\nLa data di inizio dev'essere precedente a quella di fine\n",
				dialog());
		// No submission was stored: idutente IS NOT NULL counts only rows with a submitting user.
		assertEquals(0, sql("SELECT COUNT(*) FROM eventi WHERE idutente IS NOT NULL"));
	}
}
