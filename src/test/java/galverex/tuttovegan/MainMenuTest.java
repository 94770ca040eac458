/*
 * Drives MenuActivity, reached through the launcher, by clicking its tiles and the side menu's
 * entries and reading each intent it records: the target class and the extras that choose the list
 * type, navigation and section. The side menu is held by the Global application object, so each
 * test reads it from there. Whether a user is logged in before the menu opens decides which
 * entries the menu shows and where the favourites entry leads.
 */
package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

/** The main menu's tiles and Global's side menu, from the launcher. */
public class MainMenuTest extends AppHarness {

	/**
	 * With setShow(0) stored, the launcher goes straight to the menu; follow fails if the launcher
	 * starts anything else.
	 */
	private MenuActivity openMenu() {
		new DatabaseHelper(app).setShow(0);
		return follow(start(LauncherActivity.class, null), MenuActivity.class);
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each click is read on its own.
	 */
	private Intent click(MenuActivity menu, int id) {
		menu.getWindow().getDecorView().findViewById(id).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}

	@Test
	public void eachTileStartsItsScreen() {
		MenuActivity menu = openMenu();
		// Tiles and names are parallel arrays, and the tile at index i must send tipo i + 1:
		// HOTEL, at index 1, sends tipo 2.
		int[] tiles = { R.id.ristoranti, R.id.hotel, R.id.bar, R.id.farmacie, R.id.negozi_bio, R.id.specialisti };
		String[] names = { "RISTORANTI", "HOTEL", "BAR, GELATERIE PASTICCERIE", "FARMACIE", "NEGOZI BIO", "SPECIALISTI" };
		for (int i = 0; i < tiles.length; i++) {
			Intent intent = click(menu, tiles[i]);
			assertEquals(StruttureListActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(i + 1, intent.getIntExtra("tipo", 0));
			assertEquals("geo", intent.getStringExtra("tiporichiesta"));
			assertEquals(names[i], intent.getStringExtra("tipo_attivita"));
		}
		assertEquals(EventiListActivity.class.getName(), click(menu, R.id.eventi).getComponent().getClassName());
		Intent recipes = click(menu, R.id.ricette_button);
		assertEquals(TuttoveganTabWidget.class.getName(), recipes.getComponent().getClassName());
		assertEquals(0, recipes.getIntExtra("tab", -1));
		// VEGANOK is found by its shown text, and follow fails unless VeganOkActivity is the next
		// screen.
		withText(menu, "VEGANOK").performClick();
		follow(menu, VeganOkActivity.class);
	}

	@Test
	public void sideMenuOpensEachScreenAndShowsLogin() {
		MenuActivity menu = openMenu();
		SlidingMenu side = ((Global) app).getMenu();
		assertFalse(side.isMenuShowing());
		menu.findViewById(R.id.user_menu_icon).performClick();
		assertTrue(side.isMenuShowing());

		// With nobody logged in, only the login entry of the user block is visible.
		assertEquals(View.VISIBLE, side.findViewById(R.id.login_menu).getVisibility());
		assertEquals(View.GONE, side.findViewById(R.id.profilo_menu).getVisibility());
		assertEquals(View.GONE, side.findViewById(R.id.logout_menu).getVisibility());
		assertEquals(View.GONE, side.findViewById(R.id.dati_utente).getVisibility());

		// Each row holds the entry id, the expected screen, then the navigation and sezione
		// extras. A null means the extra is absent, which assertEquals tells apart from the empty
		// string. While logged out, favourites leads to LoginActivity with navigation preferiti.
		Object[][] entries = {
				{ R.id.recipes_menu, CategoriesActivity.class, null, null },
				{ R.id.favourites_menu, FavouritesActivity.class, null, null },
				{ R.id.search_menu, SearchActivity.class, null, null },
				{ R.id.timer_menu, TimerActivity.class, null, null },
				{ R.id.shopping_menu, ShoppingListActivity.class, null, null },
				{ R.id.cerca, StruttureCategoriesActivity.class, "cerca", "" },
				{ R.id.cerca_nome, CercaStrutturaNomeActivity.class, null, null },
				{ R.id.vicino, StruttureCategoriesActivity.class, "vicino", "" },
				{ R.id.elenco, StruttureCategoriesActivity.class, "all", "" },
				{ R.id.preferiti, LoginActivity.class, "preferiti", null },
				{ R.id.offerte, StruttureCategoriesActivity.class, "offerte", null },
				{ R.id.cerca_veganok, StruttureCategoriesActivity.class, "cerca", "veganok" },
				{ R.id.vicino_veganok, StruttureCategoriesActivity.class, "vicino", "veganok" },
				{ R.id.login_menu, LoginActivity.class, null, null } };
		for (Object[] e : entries) {
			side.findViewById((Integer) e[0]).performClick();
			Intent intent = shadowOf(menu).getNextStartedActivity();
			assertEquals(((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
			assertEquals(e[2], intent.getStringExtra("navigation"));
			assertEquals(e[3], intent.getStringExtra("sezione"));
		}
	}

	@Test
	public void sideMenuOfLoggedUserShowsNamePhotoProfileAndLogout() throws Exception {
		// The user is logged in and given a photo before the menu opens, because the side menu is
		// read only after openMenu.
		loggedUser("mario");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The stored photo is user_default compressed to PNG, passed as both arguments of
		// updateUtenteFoto.
		BitmapFactory.decodeResource(app.getResources(), R.drawable.user_default).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		new DatabaseHelper(app).updateUtenteFoto(png.toByteArray(), png.toByteArray());
		MenuActivity menu = openMenu();
		SlidingMenu side = ((Global) app).getMenu();

		assertEquals("mario", ((TextView) side.findViewById(R.id.nome_utente)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) side.findViewById(R.id.thumb_utente)).getDrawable()).getBitmap());
		assertEquals(View.GONE, side.findViewById(R.id.login_menu).getVisibility());
		side.findViewById(R.id.dati_utente).performClick();
		assertEquals(ProfiloActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		side.findViewById(R.id.profilo_menu).performClick();
		assertEquals(ProfiloActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		// Once logged in, favourites opens StruttureCategoriesActivity with navigation preferiti
		// instead of the login screen.
		side.findViewById(R.id.preferiti).performClick();
		Intent preferiti = shadowOf(menu).getNextStartedActivity();
		assertEquals(StruttureCategoriesActivity.class.getName(), preferiti.getComponent().getClassName());
		assertEquals("preferiti", preferiti.getStringExtra("navigation"));
		side.findViewById(R.id.logout_menu).performClick();
		assertEquals(LogoutActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}
}
