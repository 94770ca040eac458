package galverex.tuttovegan;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * The recipe section: one tab each for categories, favourites, search, timer and shopping list.
 * The int extra "tab" picks the tab shown first.
 */
public class TuttoveganTabWidget extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_widget);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("ricette").setIndicator("RICETTE")
				.setContent(new Intent(this, CategoriesActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("preferiti").setIndicator("PREFERITI")
				.setContent(new Intent(this, FavouritesActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("cerca").setIndicator("CERCA")
				.setContent(new Intent(this, SearchActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("timer").setIndicator("TIMER")
				.setContent(new Intent(this, TimerActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("spesa").setIndicator("SPESA")
				.setContent(new Intent(this, ShoppingListActivity.class)));

		// Tab indexes follow the order above, 0..4. Without the extra, tab 0 (recipes) shows
		// first.
		tabHost.setCurrentTab(getIntent().getIntExtra("tab", 0));
	}

	/**
	 * Wires the menu button of a tab screen (called after its setContentView): builds Global's
	 * side menu for the screen that holds the button, as InfoActivity does, and toggles it on
	 * click.
	 */
	public static void openMenu(View v) {
		// The view's context must be the Activity itself, or the cast fails.
		final Activity activity = (Activity) v.getContext();
		Global global = (Global) activity.getApplication();
		// setActivityContext must come before setMenu, because the menu attaches to the stored
		// context.
		global.setActivityContext(activity);
		global.setMenu();
		// The menu is read once, now. A click toggles this instance, or does nothing if it is
		// null.
		final SlidingMenu menu = global.getMenu();

		// Replaces any click listener v already had.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (menu != null) {
					menu.toggle();
				}
			}
		});
	}
}
