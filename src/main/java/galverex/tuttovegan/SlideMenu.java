package galverex.tuttovegan;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * A menu that slides in from the left with the items of a menu resource, under a header image,
 * and reports the id of the item touched.
 */
public class SlideMenu extends LinearLayout {

	public boolean menuIsShown = false;
	private ImageView header;
	private int duration;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(context.getResources().getColor(R.color.active_green));
		// Hidden until show() is called.
		setVisibility(GONE);
	}

	/**
	 * Fills the menu with the items of menuRes; slideDuration is the slide's length in ms.
	 */
	public void init(Activity act, int menuRes, final SlideMenuInterface.OnSlideMenuItemClickListener listener, int slideDuration) {
		duration = slideDuration;
		// init can run again. The old header and rows are removed first.
		removeAllViews();
		header = new ImageView(act);
		addView(header);
		// The PopupMenu is never shown. It only supplies a Menu to inflate menuRes into.
		Menu menu = new PopupMenu(act, this).getMenu();
		act.getMenuInflater().inflate(menuRes, menu);
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			TextView row = new TextView(act);
			row.setText(item.getTitle());
			row.setTextColor(act.getResources().getColor(R.color.bianco));
			row.setPadding(20, 20, 20, 20);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hidden before the listener runs, so the menu is closed even if the listener
					// opens another screen.
					hide();
					listener.onSlideMenuItemClick(item.getItemId());
				}
			});
			addView(row);
		}
	}

	/**
	 * Call only after init, which creates header.
	 */
	public void setHeaderImage(Drawable image) {
		header.setImageDrawable(image);
	}

	public void show() {
		menuIsShown = true;
		setVisibility(VISIBLE);
		// Starts one screen width off the left edge and slides in over duration ms. hide has no
		// animation.
		setTranslationX(-getResources().getDisplayMetrics().widthPixels);
		animate().translationX(0).setDuration(duration);
	}

	public void hide() {
		menuIsShown = false;
		setVisibility(GONE);
	}
}
