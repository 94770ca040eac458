package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The user's own area (issue 4): the profile, its photo, the settings, the user's photos, reviews
 * and submissions. The screen is tall, so that a list lays out all of its rows.
 */
@Config(qualifiers = "w360dp-h2400dp")
public class ProfiloTest extends BackendHarness {

	static {
		AccountTest.openJavaIo();
	}

	static final String OGGI = new SimpleDateFormat("d-MMM-yyyy", Locale.ITALIAN).format(new Date());

	/** A review of the place by the user (password "segreto"). */
	private static void review(String user, int place, int voto, String titolo) throws Exception {
		post("inviarecensione", "username", user, "password", md5("segreto"), "idstruttura", "" + place, "voto", "" + voto,
				"titolo", titolo, "testo", "Testo: " + titolo);
	}

	@Test
	public void theProfileShowsTheUsersReviewsFavouritesAndPhotos() throws Exception {
		int anna = loggedUser("anna");
		review("anna", 1, 4, "Ottimo germoglio");
		review("anna", 5, 3, "Buona osteria");
		post("addremovestrutturefavorite", "username", "anna", "password", md5("segreto"), "idstruttura", "2");
		sql("INSERT INTO foto (idutente, idstruttura, file, data) VALUES (" + anna + ", 1, 'germoglio.png', LOCALTIMESTAMP)");
		Activity menu = start(MenuActivity.class, null);
		sideMenu(menu, "PROFILO");
		Activity profilo = follow(menu, ProfiloActivity.class);
		waitText(profilo, "Foto (1)");
		assertEquals(Arrays.asList("HOME", "Profilo", "MENU", "anna", "Impostazioni", "Recensioni (2)", "Preferiti (1)", "Foto (1)",
				"Osteria Campo Verde", "Roma (RM)", OGGI, "Buona osteria", "Testo: Buona osteria",
				"Il Germoglio", "Milano (MI)", OGGI, "Ottimo germoglio", "Testo: Ottimo germoglio"), texts(profilo).subList(0, 18));
		assertEquals("****-", stars(withText(profilo, "Ottimo germoglio")));

		tap(profilo, "Preferiti (1)");
		ListView preferiti = (ListView) profilo.findViewById(R.id.list_preferiti);
		assertEquals(View.VISIBLE, preferiti.getVisibility());
		waitText(profilo, "Trattoria Radice");
		tap(profilo, "Trattoria Radice");
		assertEquals(2, follow(profilo, StrutturaActivity.class).getIntent().getIntExtra("struttura_id", 0));

		tap(profilo, "Foto (1)");
		Activity gallery = follow(profilo, UtenteGalleryActivity.class);
		assertEquals(anna, gallery.getIntent().getIntExtra("utente_id", 0));
	}
}
