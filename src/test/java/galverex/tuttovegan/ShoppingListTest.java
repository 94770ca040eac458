/*
 * Robolectric tests that drive the shopping list through the app's own screens and check both the
 * rows on screen and the rows stored by DatabaseHelper. Items arrive from recipe pages (through
 * RecipeTest's openRecipe and sideMenu helpers) or from the add-item screen, and each test then
 * reopens or restarts ShoppingListActivity to see the reloaded list. The tests cover sorting by
 * name or by recipe, the got flag, edit-mode deletes, the send intent, and a recipe taken off from
 * its own page.
 */
package galverex.tuttovegan;

import static galverex.tuttovegan.RecipeTest.openRecipe;
import static galverex.tuttovegan.RecipeTest.row;
import static galverex.tuttovegan.RecipeTest.sideMenu;
import static galverex.tuttovegan.RecipeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** The shopping list: filled from recipes, got flags, sorting, edit mode, items by hand, sending. */
public class ShoppingListTest extends AppHarness {

	/** The stored items as "name amount got", by name. */
	private String stored() {
		// The sort by name and then by key makes the string stable, so contains() and equality
		// checks don't depend on insertion order.
		Cursor c = new DatabaseHelper(app).getShoppingList("ORDER BY ZNOME, Z_PK");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			// Columns 4, 1 and 2 hold name, amount and the got flag; for example, "basilico
			// qualche foglia YES;" is basil marked as got. An empty list gives "".
			sb.append(c.getString(4)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(';');
		}
		return sb.toString();
	}

	private static List<String> rowAt(ShoppingListActivity shopping, int i) {
		// getChildAt counts the child views now laid out, not adapter positions, so index 0 is the
		// first visible row.
		return texts(((ListView) shopping.findViewById(R.id.list)).getChildAt(i));
	}

	private static int icon(TextView inRow) {
		// The Robolectric shadow tells which drawable resource the flag icon was made from, so it
		// can be compared with R.drawable ids.
		return shadowOf(((ImageView) row(inRow).findViewById(R.id.flaggot)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * As the tests use it, choice 0 turns on edit mode and choice 1 deletes the whole list after a
	 * confirmation.
	 */
	private static void menuChoice(ShoppingListActivity shopping, int choice) {
		withText(shopping, "MODIFICA").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
	}

	@Test
	public void recipesFillTheListWhichSortsTogglesAndIsSent() {
		RecipeActivity bruschette = openRecipe(this, "Antipasti", "Bruschette al pomodoro");
		bruschette.findViewById(R.id.addShoppingButton).performClick();
		withText(bruschette, "Rimuovi dalla lista della spesa");
		RecipeActivity hummus = openRecipe(this, "Antipasti", "Hummus di ceci");
		hummus.findViewById(R.id.addShoppingButton).performClick();

		ShoppingListActivity shopping = sideMenu(this, hummus, R.id.shopping_menu, ShoppingListActivity.class);
		// Both recipes use garlic, so by-name sorting puts two "aglio" rows first.
		assertEquals("aglio", rowAt(shopping, 0).get(0));
		assertEquals("aglio", rowAt(shopping, 1).get(0));
		assertEquals(Arrays.asList("basilico", "Bruschette al pomodoro", "qualche foglia"), rowAt(shopping, 2));
		withText(shopping, "PER RICETTA").performClick();
		settle();
		assertEquals(Arrays.asList("aglio", "Bruschette al pomodoro", "1 spicchio"), rowAt(shopping, 0));
		assertEquals(Arrays.asList("basilico", "Bruschette al pomodoro", "qualche foglia"), rowAt(shopping, 1));

		// Tapping a row outside edit mode marks the item as got, both in the icon and in the
		// stored flag.
		row(withText(shopping, "basilico")).performClick();
		assertEquals(R.drawable.get_icon, icon(withText(shopping, "basilico")));
		assertTrue(stored().contains("basilico qualche foglia YES;"));

		// the send button closes the list
		ListView list = (ListView) shopping.findViewById(R.id.list);
		// Scrolling to the end lays out the footer row, so its send button can be found and
		// clicked.
		list.setSelection(list.getCount() - 1);
		settle();
		withText(shopping, "INVIA LA LISTA").performClick();
		// The started activity is a chooser, and the ACTION_SEND intent itself is carried in its
		// EXTRA_INTENT extra.
		Intent send = shadowOf(shopping).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Il mio carrello da TuttoVegan", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
				"<strong>aglio</strong><br>1 spicchio<br><br><strong>basilico</strong><br>qualche foglia<br><br>"));

		// taking a recipe off the list, from the recipe
		hummus.findViewById(R.id.addShoppingButton).performClick();
		// Removing a recipe asks for confirmation first, and the button label flips back only
		// after the positive answer.
		press(DialogInterface.BUTTON_POSITIVE);
		withText(hummus, "Aggiungi alla lista della spesa");
		// onRestart makes the list reload from the database, because the activity stays open while
		// the recipe screen changes the data.
		new Instrumentation().callActivityOnRestart(shopping);
		settle();
		// Only the six Bruschette items are left once the hummus ingredients are gone.
		assertEquals(6 + 1, list.getAdapter().getCount()); // with the send footer
		assertFalse(stored().contains("tahina"));
	}

	@Test
	public void editModeDeletesOneThenTheIconTogglesAgainAndAllCanBeDeleted() {
		openRecipe(this, "Antipasti", "Bruschette al pomodoro").findViewById(R.id.addShoppingButton).performClick();
		ShoppingListActivity shopping = sideMenu(this, start(MenuActivity.class, null), R.id.shopping_menu,
				ShoppingListActivity.class);
		menuChoice(shopping, 0);
		settle();
		// In edit mode, every row's icon becomes the delete dot.
		assertEquals(R.drawable.red_dot, icon(withText(shopping, "aglio")));
		tap(row(withText(shopping, "aglio")).findViewById(R.id.flaggot), 0.5f);
		settle();
		assertEquals("Sei sicuro di voler cancellare questo ingrediente?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(stored().contains("aglio"));

		// out of edit mode a tap on the icon toggles the item again, and the row keeps it when redrawn
		withText(shopping, "MODIFICA").performClick();
		settle();
		tap(row(withText(shopping, "basilico")).findViewById(R.id.flaggot), 0.5f);
		settle();
		assertTrue(stored().contains("basilico qualche foglia YES;"));
		ListView list = (ListView) shopping.findViewById(R.id.list);
		// Scrolling away and back makes the row be drawn again, so the icon must come from the
		// stored flag and not from the old view.
		list.setSelection(list.getCount() - 1);
		settle();
		list.setSelection(0);
		settle();
		assertEquals(R.drawable.get_icon, icon(withText(shopping, "basilico")));

		menuChoice(shopping, 1);
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals("", stored());
		// With no items, only the header buttons are left, and there is no send footer.
		assertEquals(Arrays.asList("MENU", "LISTA DELLA SPESA", "PER NOME", "PER RICETTA", "AGGIUNGI", "MODIFICA"),
				texts(shopping));
	}

	@Test
	public void anItemAddedByHandNeedsBothFields() {
		ShoppingListActivity shopping = sideMenu(this, start(MenuActivity.class, null), R.id.shopping_menu,
				ShoppingListActivity.class);
		withText(shopping, "AGGIUNGI").performClick();
		AddShoppingListItemActivity add = follow(shopping, AddShoppingListItemActivity.class);
		((TextView) add.findViewById(R.id.ing_name)).setText("Latte di Soia");
		withText(add, "SALVA").performClick();
		assertEquals("Per salvare devi riempire tutti i campi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// A missing amount keeps the add screen open and stores nothing.
		assertFalse(add.isFinishing());
		assertEquals("", stored());

		((TextView) add.findViewById(R.id.ing_amount)).setText("1 l");
		withText(add, "SALVA").performClick();
		assertTrue(add.isFinishing());
		// Robolectric does not send the result back by itself, so it is handed to the list here to
		// trigger the confirmation alert.
		shadowOf(shopping).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("Aggiunto al carrello!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		new Instrumentation().callActivityOnRestart(shopping);
		settle();
		// The stored name is lower-cased ("Latte di Soia" becomes "latte di soia").
		assertEquals(Arrays.asList("latte di soia", "1 l"), rowAt(shopping, 0));
		withText(shopping, "INVIA LA LISTA");
	}
}
