/*
 * A ListActivity base that loads the nav_main layout and sets up a side drawer for seven fixed
 * menu entries. onCreate fills two parallel lists of labels and icons, builds an adapter over them
 * and then calls initDrawer. initDrawer wires the drawer to a menu button and hides the soft
 * keyboard whenever the drawer slides, opens or closes. Each row is inflated fresh from
 * right_menu_row, and taps on a row are absorbed by an empty listener.
 */
package galverex.tuttovegan;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class BaseListActivity extends ListActivity {
	private DatabaseHelper mydb = new DatabaseHelper(this);
	
	private DrawerLayout mDrawerLayout;
	private ExpandableListView mDrawerList;
	private LinearLayout mDrawerContainer;
	/**
	 * menuLabels and menuIcons are read at the same index by getView, so they must stay the same
	 * length. Both SEGNALA entries use the same menu_icon5.
	 */
	private ArrayList<String> menuLabels = new ArrayList<String>(); 
	private ArrayList<Drawable> menuIcons = new ArrayList<Drawable>();
	
	private ListAdapter myAdapter;
	
	private ImageView menu_btn;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_main);
		menuLabels.add("RECENSIONI");
		menuLabels.add("PREFERITI");
		menuLabels.add("FOTO");
		menuLabels.add("SEGNALAZIONI");
		menuLabels.add("SEGNALA ATTIVITA'");
		menuLabels.add("SEGNALA EVENTO");
		menuLabels.add("IMPOSTAZIONI");
		menuIcons.add(getResources().getDrawable(R.drawable.menu_icon1));
		menuIcons.add(getResources().getDrawable(R.drawable.menu_icon2));
		menuIcons.add(getResources().getDrawable(R.drawable.menu_icon3));
		menuIcons.add(getResources().getDrawable(R.drawable.menu_icon4));
		menuIcons.add(getResources().getDrawable(R.drawable.menu_icon5));
		menuIcons.add(getResources().getDrawable(R.drawable.menu_icon5));
		menuIcons.add(getResources().getDrawable(R.drawable.menu_icon6));
		// Built after both lists are filled; getCount reads menuLabels live, so later changes to
		// the list change the row count.
		myAdapter = new ListAdapter(this);
		initDrawer();		
	}
	
	private void initDrawer(){
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerContainer = (LinearLayout) findViewById(R.id.drawer_container);
		mDrawerList = (ExpandableListView) findViewById(R.id.drawer);
		
		mDrawerLayout.setDrawerListener(new RightMenuListener());
		
		menu_btn = (ImageView) findViewById(R.id.menu_btn);
		menu_btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	// Hides the keyboard before opening the drawer so it does not cover the menu.
            	// Uses the window's own token, which is available even when no view has focus.
            	inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            	mDrawerLayout.openDrawer(mDrawerContainer);
			}
		});
		
		mDrawerList.setAdapter(myAdapter);
		// Places the group indicator at a left bound of 270 dp converted to pixels for this
		// screen; the right bound is 0.
		mDrawerList.setIndicatorBounds(GetPixelFromDips(270), 0);
		final int sdk = Build.VERSION.SDK_INT;
		mDrawerList.setItemChecked(0, true);
		mDrawerList.setSelection(0);
		
	}
	
	/**
	 * Converts dp to pixels by multiplying by the screen density and rounding to the nearest whole
	 * pixel. For example, 270 at density 1.5 gives 405.5, which becomes 405.
	 */
	private int GetPixelFromDips(float pixels) {
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (pixels * scale + 0.5f);
	}
	
	
	/**
	 * Hides the keyboard on every slide, open and close, so it cannot stay over the drawer
	 * whichever way the drawer was moved.
	 */
	private class RightMenuListener implements DrawerLayout.DrawerListener{
		public void onDrawerClosed(View view) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
		public void onDrawerOpened(View drawerView) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
        }

		public void onDrawerSlide(View drawerView, float slideOffset) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
		public void onDrawerStateChanged(int newState) { }
	}

	public class ListAdapter extends BaseAdapter {
		
		/**
		 * The context is not kept; rows are inflated with the enclosing activity's inflater.
		 */
		public ListAdapter(Context context) {  }
		
		public int getCount() {
			return menuLabels.size();
		}
		/**
		 * There are no item objects or ids; rows are told apart only by their position.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
		 	try {
			 	convertView = getLayoutInflater().inflate(R.layout.right_menu_row, null);
			 	convertView.setClickable(true);
			 	// The row is made clickable with an empty listener, so a tap is taken by the row
			 	// itself and does nothing else.
			 	convertView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {}
		            });
			 	TextView menu_label = (TextView) convertView.findViewById(R.id.menu_label);
		 		menu_label.setText(menuLabels.get(position));
		 		ImageView menu_icon = (ImageView) convertView.findViewById(R.id.menu_icon);
		 		menu_icon.setImageDrawable(menuIcons.get(position));
		 		} catch (ArrayIndexOutOfBoundsException e) {
		 		e.printStackTrace(); 
		 	} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
	
}
