/*
 * Tests the recipe screens: browsing, rating into favourites, notes, photos from the gallery and
 * camera, the chef page and sharing. Its static helpers, also imported by RecipeSectionTest, turn
 * a chain of clicks into one call. For example, openRecipe goes from a fresh main menu through the
 * categories and a recipe list to the recipe. MediaScanner is registered under the media store's
 * authority so that the camera path can run with no system scanner. Photo sizes are checked
 * against a screen 320 px wide at 160 dpi.
 */
package galverex.tuttovegan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/** The recipe screens: browse, rate and favourites, note, photos, chef, share. */
public class RecipeTest extends AppHarness {

	/** Opens the screen's side menu with its MENU button and follows the entry's intent. */
	static <T extends Activity> T sideMenu(AppHarness h, Activity from, int entry, Class<T> cls) {
		// The MENU icon must be clicked before the entry is shown. The assertion stops the test if
		// the entry is still hidden.
		from.findViewById(R.id.user_menu_icon).performClick();
		View item = from.findViewById(entry);
		assertTrue(item.isShown());
		item.performClick();
		return h.follow(from, cls);
	}

	/** The list row that holds the view. */
	static View row(View v) {
		// Climbs parents until the parent is a ListView. A view outside any ListView ends in an
		// exception instead of a result.
		while (!(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** A finger's tap at the given fraction of the view's width, dispatched from its window. */
	static void tap(View v, float fraction) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Coordinates are in the window because the events are dispatched from the root. For a
		// view at x 10, 200 px wide, a fraction of 0.75 gives x = 10 + 150 = 160, at mid-height.
		float x = at[0] + v.getWidth() * fraction, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at the same point 50 ms apart make one tap that the hierarchy routes as
		// real input, unlike performClick.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** From the main menu's side menu to the recipe, through its category. */
	static RecipeActivity openRecipe(AppHarness h, String category, String title) {
		// Each call starts from a new main menu, so calling it twice opens a second copy of the
		// recipe.
		CategoriesActivity categories = sideMenu(h, h.start(MenuActivity.class, null), R.id.recipes_menu,
				CategoriesActivity.class);
		row(withText(categories, category)).performClick();
		RecipesActivity recipes = h.follow(categories, RecipesActivity.class);
		row(withText(recipes, title)).performClick();
		return h.follow(recipes, RecipeActivity.class);
	}

	/**
	 * The view must be an ImageView showing a BitmapDrawable. Otherwise the casts throw.
	 */
	static Bitmap shown(View imageView) {
		return ((BitmapDrawable) ((ImageView) imageView).getDrawable()).getBitmap();
	}

	@Test
	public void browseFromTheSideMenuToARecipe() {
		CategoriesActivity categories = sideMenu(this, start(MenuActivity.class, null), R.id.recipes_menu,
				CategoriesActivity.class);
		ListView list = (ListView) categories.findViewById(R.id.list);
		// The header row comes first. After it, each category gives its title and its "RICETTE 2"
		// subtitle.
		assertEquals(Arrays.asList("SCARICA NUOVE RICETTE", "Antipasti", "RICETTE 2", "Primi piatti",
				"RICETTE 2", "Secondi piatti", "RICETTE 2", "Contorni", "RICETTE 2"), texts(list));
		assertTrue(((ImageView) row(withText(categories, "Contorni")).findViewById(R.id.thumb)).getDrawable() != null);

		row(withText(categories, "Antipasti")).performClick();
		RecipesActivity recipes = follow(categories, RecipesActivity.class);
		assertEquals(Arrays.asList("Bruschette al pomodoro", "Hummus di ceci"),
				texts(recipes.findViewById(R.id.list)));
		assertEquals(160, shown(row(withText(recipes, "Hummus di ceci")).findViewById(R.id.thumb)).getWidth());

		row(withText(recipes, "Hummus di ceci")).performClick();
		RecipeActivity recipe = follow(recipes, RecipeActivity.class);
		settle();
		for (String s : new String[] { "Antipasti", "Hummus di ceci", "Per 4 persone", "ceci, lessati", "400 g",
				"sale", "q.b.", "Giulia Verdi", "Vota questa ricetta per aggiungerla alle Favorite!",
				"Aggiungi alla lista della spesa" }) {
			withText(recipe, s);
		}
		// The text right after the "PREPARAZIONE" label is the method.
		assertTrue(texts(recipe).get(texts(recipe).indexOf("PREPARAZIONE") + 1).startsWith("Frullare i ceci"));
		// A recipe not yet rated shows 0 stars.
		assertEquals(0f, ((RatingBar) recipe.findViewById(R.id.ratingBar)).getRating(), 0);
		// the main photo, stretched to the screen's width with its aspect kept
		ImageView photo = (ImageView) recipe.findViewById(R.id.recipe_photo);
		assertTrue(photo.isShown());
		// The shipped bitmap is 160 px wide. Stretched to 320 px, the view's height of 240 means a
		// bitmap 120 px high.
		assertEquals(160, shown(photo).getWidth());
		assertEquals(240, photo.getHeight());
	}

	@Test
	public void ratingARecipeMakesItAFavourite() {
		RecipeActivity recipe = openRecipe(this, "Antipasti", "Bruschette al pomodoro");
		RatingBar bar = (RatingBar) recipe.findViewById(R.id.ratingBar);
		// 0.75 of a five-star bar falls in the fourth star (3.75), so the rating becomes 4.
		tap(bar, 0.75f);
		settle();
		assertEquals(4f, bar.getRating(), 0);
		// This is recipe 1's row, and its column 1 holds the stored rating.
		Cursor stored = new DatabaseHelper(app).getRecipe(1);
		stored.moveToFirst();
		assertEquals(4, stored.getInt(1));

		FavouritesActivity favourites = sideMenu(this, recipe, R.id.favourites_menu, FavouritesActivity.class);
		View row = row(withText(favourites, "Bruschette al pomodoro"));
		int[] stars = { R.id.voto_1, R.id.voto_2, R.id.voto_3, R.id.voto_4, R.id.voto_5 };
		for (int i = 0; i < 5; i++) {
			// A rating of 4 shows stars 1 to 4 checked and star 5 unchecked.
			assertEquals(i < 4 ? R.drawable.voto_check : R.drawable.voto_uncheck,
					shadowOf(((ImageView) row.findViewById(stars[i])).getDrawable()).getCreatedFromResId());
		}
		assertEquals(160, shown(row.findViewById(R.id.thumb)).getWidth());
		row.performClick();
		RecipeActivity again = follow(favourites, RecipeActivity.class);
		withText(again, "Bruschette al pomodoro");

		// a rating taken back to 0 drops it from the favourites, on return to them
		((RatingBar) again.findViewById(R.id.ratingBar)).setRating(0);
		// The favourites screen is only refreshed by its onRestart, so the list empties only then.
		new Instrumentation().callActivityOnRestart(favourites);
		settle();
		assertEquals(0, ((ListView) favourites.findViewById(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void noteIsSavedAndShownOnTheRecipe() {
		RecipeActivity recipe = openRecipe(this, "Primi piatti", "Pasta e fagioli");
		recipe.findViewById(R.id.note_button).performClick();
		NoteActivity note = follow(recipe, NoteActivity.class);
		((TextView) note.findViewById(R.id.note)).setText("Meno sale");
		withText(note, "SALVA").performClick();
		assertTrue(note.isFinishing());
		// Hands the note screen's result to the recipe, as onActivityResult would.
		shadowOf(recipe).receiveResult(note.getIntent(), shadowOf(note).getResultCode(), shadowOf(note).getResultIntent());
		assertEquals("Meno sale", ((TextView) recipe.findViewById(R.id.recipe_note)).getText().toString());

		// A second opening reads the note back from storage, and the note screen is prefilled with
		// it.
		RecipeActivity again = openRecipe(this, "Primi piatti", "Pasta e fagioli");
		withText(again, "Meno sale");
		again.findViewById(R.id.note_button).performClick();
		assertEquals("Meno sale", ((TextView) follow(again, NoteActivity.class).findViewById(R.id.note)).getText().toString());
	}

	/** The system's media scanner, as far as a camera intent with a file asks it: it keeps the file. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Answers only call, returning the path as a file Uri under EXTRA_STREAM. The other
		 * operations return null or 0.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** The recipe's FOTO button, "Aggiungi una nuova foto", then the source: 0 gallery, 1 camera. */
	private Intent addPhoto(RecipeActivity recipe, int source) {
		withText(recipe, "FOTO").performClick();
		// The positive button adds a photo. The next dialog's item chooses the source.
		press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		// Returns the started-for-result intent so the test can answer it with a result.
		return shadowOf(recipe).getNextStartedActivityForResult().intent;
	}

	@Test
	public void photosFromGalleryAndCameraThenMainPhotoAndDelete() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		RecipeActivity recipe = openRecipe(this, "Contorni", "Caponata");

		Intent pick = addPhoto(recipe, 0);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// A 40×30 landscape picture fills the 320 px width: 320 × 30 / 40 = 240 px high.
		Uri picked = picture(new File(app.getCacheDir(), "pick.png"), 40, 30);
		shadowOf(recipe).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		settle();
		// landscape: as wide as the screen (320 px at 160 dpi)
		assertEquals(240, shown(recipe.findViewById(R.id.recipe_photo)).getHeight());

		Intent camera = addPhoto(recipe, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera intent names the output file. The test writes a picture there and answers
		// with null data, so the recipe must read the file from that path.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(out.getPath()), 30, 40);
		shadowOf(recipe).receiveResult(camera, Activity.RESULT_OK, null);
		settle();
		// portrait: 300 px high
		assertEquals(225, shown(recipe.findViewById(R.id.recipe_photo)).getWidth());
		// Recipe 8 now has three photos: the shipped one and the two added.
		assertEquals(3, new DatabaseHelper(app).getRecipePhotos(8).getCount());

		withText(recipe, "GALLERIA").performClick();
		PhotoActivity photos = follow(recipe, PhotoActivity.class);
		Gallery gallery = (Gallery) photos.findViewById(R.id.gallery);
		assertEquals(3, gallery.getAdapter().getCount());
		// One indicator child is shown per photo.
		assertEquals(3, ((ViewGroup) photos.findViewById(R.id.image_count)).getChildCount());
		// the shipped photo, last, becomes the main one again
		gallery.performItemClick(null, 2, 2);
		// Confirming closes the gallery and reopens the recipe with the shipped photo as its main
		// photo, 160 px wide.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(photos.isFinishing());
		RecipeActivity back = follow(photos, RecipeActivity.class);
		assertEquals(160, shown(back.findViewById(R.id.recipe_photo)).getWidth());

		withText(back, "GALLERIA").performClick();
		photos = follow(back, PhotoActivity.class);
		((Gallery) photos.findViewById(R.id.gallery)).performItemClick(null, 1, 1);
		// The negative button deletes the tapped photo, so the count drops from 3 to 2.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, new DatabaseHelper(app).getRecipePhotos(8).getCount());
		follow(photos, RecipeActivity.class);
	}

	@Test
	public void recipeListsWorkAfterARecipesLastPhotoIsDeleted() {
		RecipeActivity recipe = openRecipe(this, "Antipasti", "Hummus di ceci");
		((RatingBar) recipe.findViewById(R.id.ratingBar)).setRating(3);
		withText(recipe, "FOTO").performClick();
		// The negative button on the FOTO dialog deletes the only photo, so none is stored or
		// shown.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(0, new DatabaseHelper(app).getRecipePhotos(2).getCount());
		assertNull(((ImageView) recipe.findViewById(R.id.recipe_photo)).getDrawable());

		RecipeActivity again = openRecipe(this, "Antipasti", "Hummus di ceci");
		withText(again, "Hummus di ceci");
		FavouritesActivity favourites = sideMenu(this, again, R.id.favourites_menu, FavouritesActivity.class);
		withText(favourites, "Hummus di ceci");
		// After deleting the last photo, the favourites list still loads its one row on restart,
		// and search below still finds the recipe.
		new Instrumentation().callActivityOnRestart(favourites);
		assertEquals(1, ((ListView) favourites.findViewById(R.id.list)).getAdapter().getCount());
		SearchActivity search = sideMenu(this, favourites, R.id.search_menu, SearchActivity.class);
		final ListView titles = (ListView) search.findViewById(R.id.list1);
		// The search screen fills its list after a delay, so the test waits for rows before
		// typing.
		waitUntil(() -> titles.getAdapter() != null && titles.getChildCount() > 0);
		((TextView) search.findViewById(R.id.search_text)).setText("hummus");
		settle();
		withText(search, "Hummus di ceci");
		withText(search, "INGREDIENTI").performClick();
		((TextView) search.findViewById(R.id.search_text)).setText("tahina");
		settle();
		withText(search, "Hummus di ceci");
	}

	@Test
	public void chefPageWithRecipesAndBlog() {
		RecipeActivity recipe = openRecipe(this, "Secondi piatti", "Polpette di lenticchie");
		recipe.findViewById(R.id.chef_button).performClick();
		ChefActivity chef = follow(recipe, ChefActivity.class);
		withText(chef, "Giulia Verdi");
		withText(chef, "Cuoca vegana, prepara piatti semplici della tradizione italiana con ingredienti di stagione.");
		// the image CategoriesActivity copied from the assets
		assertEquals(120, shown(chef.findViewById(R.id.chef_image)).getWidth());
		ListView list = (ListView) chef.findViewById(R.id.list);
		// One header row comes before the chef's 8 recipes.
		assertEquals(1 + 8, list.getAdapter().getCount()); // the header, then the chef's recipes

		withText(chef, "BLOG").performClick();
		Intent blog = shadowOf(chef).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, blog.getAction());
		assertEquals("https://example.com/", blog.getDataString());

		// The chef's recipe titles start with three spaces, and withText needs the exact text.
		row(withText(chef, "   Caponata")).performClick();
		withText(follow(chef, RecipeActivity.class), "Caponata");
	}

	@Test
	public void shareSendsTheRecipeThroughAChooser() {
		RecipeActivity recipe = openRecipe(this, "Primi piatti", "Risotto alla zucca");
		withText(recipe, "INVIA").performClick();
		Intent chooser = shadowOf(recipe).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Una deliziosa ricetta dall'App TuttoVegan per Android", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		// The shared text is HTML, with the title in bold and ingredients and description after
		// line breaks.
		assertTrue(text, text.startsWith("<strong>Risotto alla zucca</strong>"));
		assertTrue(text, text.contains("<br>riso carnaroli 320 g"));
		assertTrue(text, text.contains("<br>zucca, pulita 500 g"));
		assertTrue(text, text.contains("<strong>Descrizione:</strong><br>Rosolare la cipolla"));
	}
}
