/*
 * Exercises place 1 of the backend replacement through its screens: the photo gallery, pager and
 * zoom, adding a photo, the paged reviews list, the review form with its checks and limits, and
 * the form for a new place. Each test taps and types as a user would, answers the dialogs, and
 * hands results between activities with deliver or receiveResult. It then checks the backend's
 * tables through sql, or its endpoints through post. Pictures are real PNG files, written where
 * the backend serves them or where a screen asked the other program to put them.
 */
package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import backend.Backend;

/**
 * Place photos, reviews and new places: a place's gallery, pager and zoom, adding a
 * photo, the reviews list, writing a review and submitting a new place.
 */
public class PlaceContributionsTest extends BackendHarness {

	// ---------------------------------------------------------------- helpers

	/** The media scanner that a camera intent asks. */
	@Before
	public void scanMedia() {
		// Registered before each test under MediaStore's authority, so that the screens' media
		// calls find a provider.
		Robolectric.setupContentProvider(RecipeTest.MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** Writes a real w x h PNG to the file. */
	private static void png(File f, int w, int h) throws Exception {
		// ImageIO makes no folders, and both the served paths and the output paths can point into
		// folders that do not exist yet.
		f.getParentFile().mkdirs();
		// A plain black RGB image; only its size matters to the checks.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	/** A w x h image the backend serves at <base>/<rel>. */
	private static void served(String rel, int w, int h) throws Exception {
		// files is a private static Path of Backend, the folder it serves from, read through
		// reflection. For example, served("IMG_STRUTTURE_PUBLIC/alta.png", 60, 120) writes a 60 x
		// 120 PNG at that relative path inside it.
		Field f = Backend.class.getDeclaredField("files");
		f.setAccessible(true);
		png(((Path) f.get(null)).resolve(rel).toFile(), w, h);
	}

	private Activity place() {
		// Place 1 is Il Germoglio. Waiting for its address means the place's details have arrived
		// from the backend.
		Activity struttura = start(StrutturaActivity.class, new Intent(app, StrutturaActivity.class).putExtra("struttura_id", 1));
		waitText(struttura, "Via Solferino 12");
		return struttura;
	}

	/** The button of a logged-out user asks for a login first (back to the place after it); the user logs in. */
	private int loginFirst(Activity struttura, String button, String message) throws Exception {
		tap(struttura, button);
		assertEquals(message, dialog());
		press(DialogInterface.BUTTON_POSITIVE);
		// next waits until the screen asks for the intent after the dialog. Both callers expect
		// navigation recensioni.
		Intent login = next(struttura);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("recensioni", login.getStringExtra("navigation"));
		// The login screen is not run: anna is registered and logged in directly, and an OK result
		// goes back as if the login had finished.
		int anna = loggedUser("anna");
		shadowOf(struttura).receiveResult(login, Activity.RESULT_OK, new Intent());
		return anna;
	}

	/** The views with the id under root, in order. */
	private static List<View> views(View root, int id) {
		List<View> out = new ArrayList<View>();
		// Unlike texts and withText, this walk keeps hidden views, in depth-first order.
		if (root.getId() == id)
			out.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				out.addAll(views(((ViewGroup) root).getChildAt(i), id));
		return out;
	}

	/** The pager's pictures once each has its photo, and their heights. */
	private List<Integer> pageHeights(Activity pager, int pages) {
		// Pictures are added and filled in asynchronously, so the wait needs both the count and a
		// drawable on every picture.
		waitUntil(() -> {
			List<View> p = views(pager.findViewById(R.id.photo_container), R.id.picture);
			return p.size() == pages && p.stream().allMatch(v -> ((ImageView) v).getDrawable() != null);
		});
		List<Integer> out = new ArrayList<Integer>();
		// These are the heights set in the layout params, not measured sizes.
		for (View v : views(pager.findViewById(R.id.photo_container), R.id.picture))
			out.add(v.getLayoutParams().height);
		return out;
	}

	/** A long press on the pager's first page opens it zoomable; returns its address. */
	private String zoom(Activity pager) {
		views(pager.findViewById(R.id.photo_container), R.id.picture).get(0).performLongClick();
		Activity zoom = follow(pager, SinglePhotoActivity.class);
		LinearLayout container = (LinearLayout) zoom.findViewById(R.id.photo_container);
		waitUntil(() -> container.getChildCount() == 1);
		assertTrue(container.getChildAt(0) instanceof ImageViewTouch);
		assertEquals(640, container.getChildAt(0).getLayoutParams().height);
		// Returns the address the pager passed on, so callers can check that it is the full-size
		// image and not the thumbnail.
		return zoom.getIntent().getStringExtra("photo_path");
	}

	/** The upload screen's chooser (0 gallery, 1 camera), the other program's photo, the preview. */
	private void choosePhoto(Activity upload, int source) throws Exception {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		Intent other = shadowOf(upload).getNextStartedActivityForResult().intent;
		assertEquals(source == 0 ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE, other.getAction());
		// Both sources carry an output Uri. The test writes the 800 x 600 photo there and returns
		// OK with an empty intent, so that file is all the screen has to read.
		Uri out = other.getParcelableExtra("output");
		png(new File(out.getPath()), 800, 600);
		shadowOf(upload).receiveResult(other, Activity.RESULT_OK, new Intent());
		Bitmap preview = ((BitmapDrawable) ((ImageView) upload.findViewById(R.id.foto)).getDrawable()).getBitmap();
		// An 800 x 600 photo gives a 640 x 640 preview.
		assertEquals(640, preview.getWidth());
		assertEquals(640, preview.getHeight());
	}

	/** INVIA FOTO, the ownership declaration accepted: the upload's answer. */
	private String sendPhoto(Activity upload) {
		tap(upload, "INVIA FOTO");
		// The declaration is shown before the upload; the positive answer starts the upload, and
		// the next dialog holds the backend's answer.
		assertTrue(dialog().startsWith("Dichiaro di essere il proprietario di questa foto"));
		press(DialogInterface.BUTTON_POSITIVE);
		return dialog();
	}

	// ---------------------------------------------------------------- a place's photos

	@Test
	public void placePhotosPageFromTheTappedOneAndALongPressZooms() throws Exception {
		// anna's alta.png for place 1 joins the one photo the seed already has, with a 60 x 120
		// full image and a 30 x 60 thumbnail.
		int anna = loggedUser("anna");
		served("IMG_STRUTTURE_PUBLIC/alta.png", 60, 120);
		served("THUMB_STRUTTURE_PUBLIC/alta.png", 30, 60);
		sql("INSERT INTO foto (idutente, idstruttura, file, data) VALUES (" + anna + ", 1, 'alta.png', CURRENT_TIMESTAMP)");
		Activity struttura = place();
		tap(struttura, "FOTO");
		Activity galleria = follow(struttura, StrutturaGalleryActivity.class);
		GridView grid = (GridView) galleria.findViewById(R.id.gridview);
		// There are two cells, the seed's photo and alta.png, and the uploader's name shows once
		// the cells are filled.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		waitText(galleria, "anna");
		// Position 1, the second cell, is alta.png, and the pager starts from it.
		grid.performItemClick(null, 1, 0);
		Activity pager = follow(galleria, StrutturaPhotoActivity.class);
		// the tapped portrait photo first, as wide as the screen (320 px) and twice as high
		assertEquals(Arrays.asList(640, 192), pageHeights(pager, 2));
		assertEquals(Arrays.asList("MENU", "HOME", "Foto", "anna"), texts(pager));
		// The zoom opens the full image under IMG_STRUTTURE_PUBLIC, not the thumbnail.
		assertEquals(Global.TUTTOVEGAN_PATH + "/IMG_STRUTTURE_PUBLIC/alta.png", zoom(pager));

		// the user's photos page and zoom alike
		String base = Global.TUTTOVEGAN_PATH + "/IMG_STRUTTURE_PUBLIC/";
		// With photo_id 2 this pager opens on alta.png, the second entry in the list, as the first
		// page's height of 640 and the zoomed address show.
		Activity utente = start(UtentePhotoActivity.class, new Intent(app, UtentePhotoActivity.class).putExtra("photo_id", 2)
				.putStringArrayListExtra("arrayFoto", new ArrayList<String>(Arrays.asList(base + "germoglio.png", base + "alta.png")))
				.putStringArrayListExtra("arrayTexts", new ArrayList<String>(Arrays.asList("Il Germoglio", "Il Germoglio"))));
		assertEquals(Arrays.asList(640, 192), pageHeights(utente, 2));
		assertEquals(base + "alta.png", zoom(utente));
	}

	// ---------------------------------------------------------------- add a photo to a place

	@Test
	public void aPhotoFromTheGalleryGoesToThePlacesAndTheUsersGallery() throws Exception {
		int anna = loggedUser("anna");
		Activity struttura = place();
		tap(struttura, "AGGIUNGI FOTO");
		Activity upload = follow(struttura, StrutturaUploadFoto.class);
		choosePhoto(upload, 0);
		assertEquals("Grazie per aver aggiunto una tua foto, sar\u00e0 sicuramente di aiuto per altre persone. La pubblicheremo in brevissimo tempo.",
				sendPhoto(upload));
		// The neutral button closes the thanks and finishes the upload screen, whose result then
		// goes back to the place.
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(upload.isFinishing());
		deliver(struttura, upload);
		// The user's gallery endpoint lists the photo under the place's name; if the check fails,
		// its message is the response body.
		String mie = post("estraigalleriautente_new", "idutente", "" + anna, "id_categoria", "tutte");
		assertTrue(mie, mie.contains("\"nomestruttura\":\"Il Germoglio\""));
		tap(struttura, "FOTO");
		Activity galleria = follow(struttura, StrutturaGalleryActivity.class);
		waitText(galleria, "anna");
		assertEquals(2, ((GridView) galleria.findViewById(R.id.gridview)).getAdapter().getCount());
	}

	@Test
	public void aPhotoNeedsALoginAndTheDeclarationAndAFailedUploadIsTold() throws Exception {
		Activity struttura = place();
		int anna = loginFirst(struttura, "AGGIUNGI FOTO", "Per aggiungere una foto devi essere loggato");
		Activity upload = follow(struttura, StrutturaUploadFoto.class);
		choosePhoto(upload, 1);
		tap(upload, "INVIA FOTO");
		// Refusing the declaration finishes the screen without sending anything.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(upload.isFinishing());

		tap(struttura, "AGGIUNGI FOTO");
		upload = follow(struttura, StrutturaUploadFoto.class);
		choosePhoto(upload, 0);
		// Changing anna's password in the backend's table makes the next upload fail.
		sql("UPDATE utenti SET password='altra' WHERE id=" + anna);
		tap(upload, "INVIA FOTO");
		press(DialogInterface.BUTTON_POSITIVE);
		// A failed upload is reported by a toast. The screen stays open, and place 1 keeps only
		// its one photo.
		waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("errore durante il caricamento"));
		assertFalse(upload.isFinishing());
		assertEquals(1, sql("SELECT COUNT(*) FROM foto WHERE idstruttura=1"));
	}

	// ---------------------------------------------------------------- a place's reviews

	@Test
	public void reviewsCome25APageWithMoreAndAnAvatarOpensTheProfile() throws Exception {
		// SYSTEM_RANGE adds 30 users, utente1 to utente30. Then every row of utenti reviews place
		// 1 with a vote of 4, and the list ends up with 30 rows.
		sql("INSERT INTO utenti (username, email, password, data) SELECT 'utente' || X, 'u' || X || '@example.org', 'X', "
				+ "CURRENT_TIMESTAMP FROM SYSTEM_RANGE(1, 30)");
		sql("INSERT INTO recensioni (idutente, idstruttura, voto, titolo, testo, data) SELECT id, 1, 4, 'Titolo di ' || username, "
				+ "'Testo', CURRENT_TIMESTAMP FROM utenti");
		Activity struttura = place();
		tap(struttura, "TUTTE LE RECENSIONI");
		Activity recensioni = follow(struttura, RecensioniListActivity.class);
		ListView list = (ListView) recensioni.findViewById(R.id.list);
		// The first page has 25 rows and a visible more button; the tap loads the other 5 and
		// hides the button, giving 25 + 5 = 30.
		waitUntil(() -> rows(list) == 25);
		View more = recensioni.findViewById(R.id.more_button);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitUntil(() -> rows(list) == 30);
		assertEquals(View.GONE, more.getVisibility());

		View riga = row(recensioni, "Titolo di utente1");
		// The avatar inside the row opens the profile. peek leaves the intent in place so that
		// follow can start it.
		riga.findViewById(R.id.utente_foto).performClick();
		Intent profilo = shadowOf(recensioni).peekNextStartedActivity();
		// sql returns the first column of the first row, here utente1's id.
		assertEquals(sql("SELECT id FROM utenti WHERE username='utente1'"), profilo.getIntExtra("utente_id", 0));
		assertEquals("utente1", profilo.getStringExtra("utente_nome"));
		Activity utente = follow(recensioni, ProfiloActivity.class);
		waitText(utente, "utente1");
	}

	// ---------------------------------------------------------------- write a review

	private static final String TESTO = "Cena ottima, servizio cortese e piatti vegani ben fatti e abbondanti.";

	/** The review form with the vote, title and text filled in, after a tap on INVIA RECENSIONE. */
	private Activity review(Activity struttura, float voto, String titolo, String testo) {
		// Returns the form with its confirmation dialog still pending after the tap; callers
		// answer that dialog.
		tap(struttura, "SCRIVI UNA RECENSIONE");
		Activity scrivi = follow(struttura, AddRecensioneActivity.class);
		((RatingBar) scrivi.findViewById(R.id.rings_rating)).setRating(voto);
		((EditText) scrivi.findViewById(R.id.recensione_titolo)).setText(titolo);
		((EditText) scrivi.findViewById(R.id.recensione_testo)).setText(testo);
		tap(scrivi, "INVIA RECENSIONE");
		return scrivi;
	}

	@Test
	public void aReviewIsSentWithItsPeriodThenItsPhotoAndShowsOnThePlace() throws Exception {
		int anna = loggedUser("anna");
		Activity struttura = place();
		Activity scrivi = review(struttura, 4, "Ottima cena", TESTO);
		String dichiarazione = "Inviando questa recensione dichiaro che ci\u00f2 \u00e8 frutto della mia esperienza";
		// The declaration comes first. A negative answer leaves the form open, so the period can
		// still be changed.
		assertTrue(dialog().startsWith(dichiarazione));
		press(DialogInterface.BUTTON_NEGATIVE);
		tap(scrivi, "CAMBIA");
		// Item 1 of the CAMBIA chooser is the previous month, stored as its first day: a review
		// sent in any month M is stored with periodo on day 1 of M - 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		tap(scrivi, "INVIA RECENSIONE");
		assertTrue(dialog().startsWith(dichiarazione));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Recensione inviata con successo. Vuoi caricare una foto?", dialog());
		// Yes to the photo question finishes the form; once its result is delivered, the place
		// starts the upload screen.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(scrivi.isFinishing());
		String mesePrima = LocalDate.now().minusMonths(1).withDayOfMonth(1).toString();
		assertEquals(1, sql("SELECT COUNT(*) FROM recensioni WHERE voto=4 AND periodo='" + mesePrima + "' AND idutente=" + anna));

		deliver(struttura, scrivi);
		Activity upload = follow(struttura, StrutturaUploadFoto.class);
		choosePhoto(upload, 1);
		sendPhoto(upload);
		press(DialogInterface.BUTTON_NEUTRAL);
		deliver(struttura, upload);
		waitText(struttura, "Ottima cena");
		// The photo carries the review's id, read as the first id in recensioni.
		assertEquals(sql("SELECT id FROM recensioni"), sql("SELECT idrecensione FROM foto WHERE idutente=" + anna));
	}

	@Test
	public void aReviewWithItsPeriodLeftAsShownIsForThisMonth() throws Exception {
		int anna = loggedUser("anna");
		review(place(), 4, "Ottima cena", TESTO);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Recensione inviata con successo. Vuoi caricare una foto?", dialog());
		// Left as shown, the period is day 1 of the current month.
		assertEquals(1, sql("SELECT COUNT(*) FROM recensioni WHERE periodo='" + LocalDate.now().withDayOfMonth(1) + "' AND idutente=" + anna));
	}

	@Test
	public void aReviewNeedsALoginAVoteATitle50To1000CharactersAndKeepsToTheLimits() throws Exception {
		Activity struttura = place();
		int anna = loginFirst(struttura, "SCRIVI UNA RECENSIONE", "Per aggiungere una recensione devi essere loggato");
		Activity scrivi = follow(struttura, AddRecensioneActivity.class);
		tap(scrivi, "INVIA RECENSIONE");
		// The checks run in order: the vote first, then the title, then the text's length.
		assertEquals("Devi inserire un voto per continuare", dialog());
		press(DialogInterface.BUTTON_NEUTRAL);
		// 49 characters fail the minimum of 50, and 1001 fail the maximum of 1000; TESTO itself
		// passes both.
		String[][] casi = { { "", TESTO, "Devi inserire un titolo" }, { "Buono", TESTO.substring(0, 49), "Devi inserire almeno 50 caratteri" },
				{ "Buono", String.join("", Collections.nCopies(1001, "a")), "Non puoi inserire pi\u00f9 di 1000 caratteri" } };
		((RatingBar) scrivi.findViewById(R.id.rings_rating)).setRating(3);
		for (String[] c : casi) {
			((EditText) scrivi.findViewById(R.id.recensione_titolo)).setText(c[0]);
			((EditText) scrivi.findViewById(R.id.recensione_testo)).setText(c[1]);
			tap(scrivi, "INVIA RECENSIONE");
			assertEquals(c[2], dialog());
			press(DialogInterface.BUTTON_NEUTRAL);
		}

		// A review posted straight to the backend today makes the form's next review anna's second
		// of the day.
		post("inviarecensione", "username", "anna", "password", md5("segreto"), "idstruttura", "1", "voto", "5", "titolo", "Prima", "testo", TESTO);
		String[] risposte = { "Siamo spiacenti, la tua recensione non pu\u00f2 essere inviata. Hai gi\u00e0 inserito una recensione oggi per questa struttura",
				"Siamo spiacenti, la tua recensione non pu\u00f2 essere inviata. Hai gi\u00e0 inserito 3 recensioni per questa struttura" };
		// The first pass is refused as a second review today. Between passes every review moves
		// back a day and anna gains two older ones. The second pass then finds her at three
		// reviews: Prima, now dated yesterday, and the two inserted.
		for (String risposta : risposte) {
			scrivi = review(struttura, 3, "Ancora", TESTO);
			press(DialogInterface.BUTTON_POSITIVE);
			assertEquals(risposta, dialog());
			press(DialogInterface.BUTTON_NEUTRAL);
			// A refusal still finishes the form, so each pass opens a new one.
			assertTrue(scrivi.isFinishing());
			sql("UPDATE recensioni SET data=DATEADD('DAY', -1, data)");
			sql("INSERT INTO recensioni (idutente, idstruttura, voto, data) VALUES (" + anna + ", 1, 2, DATEADD('DAY', -2, CURRENT_TIMESTAMP))"
					+ ", (" + anna + ", 1, 2, DATEADD('DAY', -3, CURRENT_TIMESTAMP))");
		}
		assertEquals(0, sql("SELECT COUNT(*) FROM recensioni WHERE titolo='Ancora'"));
	}

	// ---------------------------------------------------------------- submit a new place
	// (on a tall screen, where the places list shows its footer)

	private Activity placesList() {
		// MenuActivity is started directly, and settle lets its background work finish before the
		// tile is clicked.
		Activity menu = start(MenuActivity.class, null);
		settle();
		menu.findViewById(R.id.ristoranti).performClick();
		Activity list = follow(menu, StruttureListActivity.class);
		waitText(list, "Il Germoglio");
		return list;
	}

	/** Name, region (local), province and town (backend), address and phone. */
	private void fill(Activity segnala, String nome, String indirizzo, String telefono) {
		((EditText) segnala.findViewById(R.id.struttura_nome)).setText(nome);
		// Each choice waits until its list offers the entry, because the province and town lists
		// fill only after the choice before them.
		select(segnala, R.id.regione_id, "Lombardia");
		select(segnala, R.id.provincia_id, "Milano");
		select(segnala, R.id.comune_id, "Monza");
		waitUntil(() -> segnala.findViewById(R.id.salva_button).getVisibility() == View.VISIBLE);
		((EditText) segnala.findViewById(R.id.struttura_indirizzo)).setText(indirizzo);
		((EditText) segnala.findViewById(R.id.struttura_telefono)).setText(telefono);
	}

	@Test
	@Config(qualifiers = "h2400dp")
	public void aNewPlaceWithAPhotoIsSentAndIsThenInTheUsersSubmissions() throws Exception {
		int anna = loggedUser("anna");
		Activity list = placesList();
		tap(list, "SEGNALA UN'ATTIVITA'");
		Activity segnala = follow(list, SegnalaStrutturaActivity.class);
		// Negozi bio is stored as tipo 5, the same number the menu's NEGOZI BIO tile sends.
		select(segnala, R.id.struttura_tipo, "Negozi bio");
		fill(segnala, "Bottega Verde", "Via Italia 3", "039 123456");
		((EditText) segnala.findViewById(R.id.struttura_sito)).setText("www.bottegaverde.example");
		segnala.findViewById(R.id.certificata_si).performClick();
		segnala.findViewById(R.id.proprietario_no).performClick();
		// the address from the position needs Google's geocoder, out of reach
		tap(segnala, "POSIZIONE");
		assertEquals("Si \u00e8 verificato un errore. Controllare la copertura di rete e riprovare.", dialog());
		press(DialogInterface.BUTTON_NEUTRAL);

		tap(segnala, "AGGIUNGI FOTO");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(segnala).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File f = new File(app.getCacheDir(), "bottega.png");
		png(f, 800, 600);
		// Unlike the upload screen, this form reads the picked file from the result's data Uri.
		shadowOf(segnala).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(View.VISIBLE, segnala.findViewById(R.id.struttura_photo).getVisibility());
		withText(segnala, "Modifica foto");
		tap(segnala, "INVIA");
		assertEquals("I dati della struttura sono stati inviati con successo.", dialog());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(segnala.isFinishing());
		// Monza is stored as comune_id 3, and the yes and no buttons pressed are stored as SI and
		// '0'.
		assertEquals(1, sql("SELECT COUNT(*) FROM strutture WHERE nome='Bottega Verde' AND tipo=5 AND comune_id=3 AND indirizzo='Via Italia 3' "
				+ "AND telefono='039 123456' AND sito='www.bottegaverde.example' AND certificata='SI' AND proprietario='0'"));
		String mie = post("estraisegnalazionitutteutente", "idutente", "" + anna, "id_categoria", "tutte");
		assertTrue(mie, mie.contains("\"nomestruttura\":\"Bottega Verde\"") && mie.contains("\"stato_segnalazione\":\"in attesa\""));
	}

	@Test
	@Config(qualifiers = "h2400dp")
	public void aNewPlaceNeedsALoginAndItsChecksAndGoesWithoutPhotoOrChoices() throws Exception {
		Activity list = placesList();
		tap(list, "SEGNALA UN'ATTIVITA'");
		// Logged out, the tap asks for a login first; next waits for the LoginActivity intent,
		// whose result is not delivered here.
		assertEquals("Per segnalare un'attivit\u00e0 devi essere loggato", dialog());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), next(list).getComponent().getClassName());
		// Once logged in on the device, the same tap opens the form.
		int anna = loggedUser("anna");
		tap(list, "SEGNALA UN'ATTIVITA'");
		Activity segnala = follow(list, SegnalaStrutturaActivity.class);
		fill(segnala, "Bio", "Via", "039");
		tap(segnala, "INVIA");
		// Every field shorter than 5 characters gets its own line, each ending in a newline;
		// 'Bio', 'Via' and '039' have 3 characters each.
		assertEquals("Il campo 'Nome' dev'essere lungo minimo 5 caratteri\nIl campo 'Indirizzo' dev'essere lungo minimo 5 caratteri\n"
				+ "Il campo 'Telefono' dev'essere lungo minimo 5 caratteri\n", dialog());
		press(DialogInterface.BUTTON_NEUTRAL);

		// An empty phone passes where a short one is refused, and no type, certification or photo
		// is chosen.
		fill(segnala, "Bottega Senza Foto", "Via Roma 1", "");
		sql("UPDATE utenti SET password='altra' WHERE id=" + anna);
		tap(segnala, "INVIA");
		// With the password changed in the backend, the send fails with the general message and
		// the form stays open for another try.
		assertEquals("Siamo spiacenti, si \u00e8 verificato un errore. Riprova.", dialog());
		press(DialogInterface.BUTTON_NEUTRAL);
		// Restoring the password lets the same form send, and certificata is stored as NO when
		// neither button was pressed.
		sql("UPDATE utenti SET password='" + md5("segreto") + "' WHERE id=" + anna);
		tap(segnala, "INVIA");
		assertEquals("I dati della struttura sono stati inviati con successo.", dialog());
		assertEquals(1, sql("SELECT COUNT(*) FROM strutture WHERE nome='Bottega Senza Foto' AND certificata='NO' AND proprietario='0' "
				+ "AND idutente=" + anna));
	}
}
