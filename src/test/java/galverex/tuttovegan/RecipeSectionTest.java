/*
 * Tests the recipe section of the app under Robolectric, screen by screen. Each test starts at
 * MenuActivity and reaches a screen through a main button or the side menu. It then acts as a user
 * would, by clicking, typing or running the looper's clock, and checks the next screen, the
 * started intent, the scheduled alarm, the toast, the dialog or the database. The row, shown and
 * sideMenu helpers are imported from RecipeTest. The shopping test switches Store's paid flag
 * between two taps so the same tap meets both outcomes of the purchase.
 */
package galverex.tuttovegan;

import static galverex.tuttovegan.RecipeTest.row;
import static galverex.tuttovegan.RecipeTest.shown;
import static galverex.tuttovegan.RecipeTest.sideMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import billing.Store;

/** The recipe section's tabs and its other screens: search, timer, buying recipes, info. */
public class RecipeSectionTest extends AppHarness {

	@Test
	public void mainMenuOpensTheRecipeTabsAtTheChosenOne() {
		MenuActivity menu = start(MenuActivity.class, null);
		menu.findViewById(R.id.ricette_button).performClick();
		// The RICETTE button leads to the tab widget, which opens on tab 0 when no "tab" extra is
		// given.
		TabHost host = follow(menu, TuttoveganTabWidget.class).getTabHost();
		assertEquals(0, host.getCurrentTab());
		String[] labels = { "RICETTE", "PREFERITI", "CERCA", "TIMER", "SPESA" };
		String[] tags = { "ricette", "preferiti", "cerca", "timer", "spesa" };
		Class<?>[] screens = { CategoriesActivity.class, FavouritesActivity.class, SearchActivity.class,
				TimerActivity.class, ShoppingListActivity.class };
		// The three arrays run in parallel by index, so tag i must have label i and open screen i
		// as its content intent.
		for (int i = 0; i < 5; i++) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tags[i]);
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			assertEquals(screens[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// The "tab" extra picks the opening tab by index, so 4 selects the fifth tab, "spesa".
		Intent shopping = new Intent(app, TuttoveganTabWidget.class).putExtra("tab", 4);
		assertEquals("spesa", start(TuttoveganTabWidget.class, shopping).getTabHost().getCurrentTabTag());
	}

	@Test
	public void searchByTitleAndByIngredientAsTheUserTypes() {
		SearchActivity search = sideMenu(this, start(MenuActivity.class, null), R.id.search_menu, SearchActivity.class);
		final ListView titles = (ListView) search.findViewById(R.id.list1);
		ListView ingredients = (ListView) search.findViewById(R.id.list2);
		// The title adapter appears only after a delay, so the test waits for it before counting
		// the 8 titles that an empty query lists.
		waitUntil(() -> titles.getAdapter() != null);
		assertEquals(8, titles.getAdapter().getCount());
		TextView text = (TextView) search.findViewById(R.id.search_text);

		text.setText("zucca");
		settle();
		// Each matching row gives two texts, the title and its category in capitals, so one match
		// yields a pair.
		assertEquals(Arrays.asList("Risotto alla zucca", "PRIMI PIATTI"), texts(titles));
		assertEquals(160, shown(titles.getChildAt(0).findViewById(R.id.thumb)).getWidth());

		// With INGREDIENTI chosen, the title list is hidden and emptied, and matches come from
		// ingredients instead.
		withText(search, "INGREDIENTI").performClick();
		assertFalse(titles.isShown());
		text.setText("aglio");
		settle();
		assertEquals(0, titles.getAdapter().getCount());
		// Each ingredient match gives the recipe title and then the matched ingredient in
		// capitals.
		assertEquals(Arrays.asList("Bruschette al pomodoro", "AGLIO", "Hummus di ceci", "AGLIO", "Patate al forno al rosmarino",
				"AGLIO", "Polpette di lenticchie", "AGLIO"), texts(ingredients));
		// Tapping a match opens that recipe.
		row(withText(search, "Polpette di lenticchie")).performClick();
		withText(follow(search, RecipeActivity.class), "Polpette di lenticchie");

		text.setText("seitan");
		settle();
		// "seitan" matches in neither list, so the two counts sum to zero.
		assertEquals(0, titles.getAdapter().getCount() + ingredients.getAdapter().getCount());
	}

	@Test
	public void timerSchedulesTheAlarmAndStops() {
		TimerActivity timer = sideMenu(this, start(MenuActivity.class, null), R.id.timer_menu, TimerActivity.class);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		TimePicker picker = (TimePicker) timer.findViewById(R.id.timePicker);
		picker.setHour(1);
		picker.setMinute(30);
		withText(timer, "AVVIA IL TIMER").performClick();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// 1 h 30 min is 90 × 60 000 = 5 400 000 ms from now. The 5 s tolerance covers the time the
		// test itself takes.
		assertEquals(System.currentTimeMillis() + 5400000, alarm.triggerAtTime, 5000);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// While the timer runs, the picker's container is hidden.
		assertFalse(timer.findViewById(R.id.timer_container).isShown());
		// After 10 s of looper time, the countdown from 1:30:00 reads 01:29:50, so only the hour
		// and minute prefix is checked.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(((TextView) timer.findViewById(R.id.time_label)).getText().toString().startsWith("01:29:"));

		withText(timer, "FERMA IL TIMER").performClick();
		// Stopping cancels the alarm and shows the picker again. The minute then reads 1, not the
		// 30 set before.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(timer.findViewById(R.id.timer_container).isShown());
		assertEquals(1, picker.getMinute());

		// 0:00 is not a time: it goes back to one minute
		picker.setMinute(0);
		assertEquals(1, picker.getMinute());
		withText(timer, "AVVIA IL TIMER").performClick();
		alarm = alarms.peekNextScheduledAlarm();
		// One minute is 60 000 ms from now.
		assertEquals(System.currentTimeMillis() + 60000, alarm.triggerAtTime, 5000);
		// The timer screen never got window focus here, so the time-up notice arrives as a toast
		// rather than the dialog of the next test.
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		assertEquals("Tempo scaduto!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timeUpOnScreenIsToldByADialog() {
		MenuActivity menu = start(MenuActivity.class, null);
		menu.findViewById(R.id.user_menu_icon).performClick();
		menu.findViewById(R.id.timer_menu).performClick();
		// on screen, as the system leaves the window it shows: with the focus
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class, shadowOf(menu).getNextStartedActivity())
				.setup().windowFocusChanged(true).get();
		withText(timer, "AVVIA IL TIMER").performClick();
		// One second past a minute of looper time, so a one-minute countdown has ended.
		ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
		assertEquals("Tempo scaduto!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// When time is up on screen, the alarm is cleared and the picker is shown again.
		assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		assertTrue(timer.findViewById(R.id.timer_container).isShown());
		// ready to start again
		withText(timer, "AVVIA IL TIMER");
	}

	@Test
	public void newRecipesAreAddedOnlyWhenThePurchaseIsPaid() {
		CategoriesActivity categories = sideMenu(this, start(MenuActivity.class, null), R.id.recipes_menu,
				CategoriesActivity.class);
		// The "SCARICA NUOVE RICETTE" header row leads to the purchase screen, which lists the
		// packs on offer.
		row(withText(categories, "SCARICA NUOVE RICETTE")).performClick();
		InappActivity inapp = follow(categories, InappActivity.class);
		withText(inapp, "Ricette d'estate");
		withText(inapp, "Dolci vegan");

		// The store does not yet report the purchase as paid, so the screen stays open with a
		// toast and the database keeps its 4 categories.
		withText(inapp, "€ 0,99").performClick();
		assertEquals("Acquisto non completato", ShadowToast.getTextOfLatestToast());
		assertFalse(inapp.isFinishing());
		assertEquals(4, new DatabaseHelper(app).getCategoriesList().getCount());

		// With the store reporting a paid purchase, the same tap adds the recipes and closes the
		// screen.
		Store.setPaid(true);
		withText(inapp, "€ 0,99").performClick();
		assertEquals("Ricette aggiunte", ShadowToast.getTextOfLatestToast());
		assertTrue(inapp.isFinishing());
		// Runs the categories screen's onRestart, as on returning to it, so the test sees the list
		// shown after the purchase.
		new Instrumentation().callActivityOnRestart(categories);
		ListView list = (ListView) categories.findViewById(R.id.list);
		// Scrolling to the last row lays out the new category's row so that withText can find it.
		list.setSelection(list.getCount() - 1);
		settle();
		// The new category's row shows its title and the same "RICETTE 2" subtitle as the others.
		assertEquals(Arrays.asList("Dolci", "RICETTE 2"), texts(row(withText(categories, "Dolci"))));
		row(withText(categories, "Dolci")).performClick();
		assertEquals(Arrays.asList("Biscotti all'avena", "Torta al cioccolato"),
				texts(follow(categories, RecipesActivity.class).findViewById(R.id.list)));
	}

	@Test
	public void infoHasItsSideMenuAndTheMarketLinks() {
		CategoriesActivity categories = sideMenu(this, start(MenuActivity.class, null), R.id.recipes_menu,
				CategoriesActivity.class);
		withText(categories, "INFO").performClick();
		InfoActivity info = follow(categories, InfoActivity.class);

		// Each button starts a view intent on the store's page for an app.
		withText(info, "VOTA L'APP").performClick();
		assertEquals("market://details?id=galverex.tuttovegan", shadowOf(info).getNextStartedActivity().getDataString());
		withText(info, "ALTRE APP").performClick();
		Intent other = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals("market://details?id=galverex.crudovegan", other.getDataString());

		info.findViewById(R.id.open_menu).performClick();
		View favourites = info.findViewById(R.id.favourites_menu);
		assertTrue(favourites.isShown());
		// Back with the side menu open only closes the menu and does not finish the screen.
		info.onBackPressed();
		assertFalse(favourites.isShown());
		assertFalse(info.isFinishing());
		info.findViewById(R.id.open_menu).performClick();
		favourites.performClick();
		follow(info, FavouritesActivity.class);
	}
}
