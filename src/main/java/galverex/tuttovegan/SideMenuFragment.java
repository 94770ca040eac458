/*
 * Builds the top bar with a sliding navigation menu and turns menu picks into activity switches.
 * onCreateView inflates the bar, loads either the logged-in or the guest menu from the user state
 * in DatabaseHelper, and wires the bar button to open it. The fragment registers itself as the
 * menu's click listener, so onSlideMenuItemClick gets each chosen item id, starts the matching
 * screen and finishes the host activity.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class SideMenuFragment extends Fragment implements SlideMenuInterface.OnSlideMenuItemClickListener {
	private View side_menu;
	private SlideMenu slidemenu;
	private LinearLayout main_layout;
	/**
	 * Created in onCreateView, once the fragment is attached and getActivity() is available.
	 */
	private DatabaseHelper mydb;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		mydb = new DatabaseHelper(getActivity());
		side_menu = inflater.inflate(R.layout.top_bar, container, false);
		slidemenu = (SlideMenu) side_menu.findViewById(R.id.slideMenu);
		// Only a value of exactly 1 selects the logged-in menu; any other value, including 2 or
		// more, shows the guest menu.
		if(mydb.getUtenteLogged()==1){
			slidemenu.init(getActivity(), R.menu.navigation_menu_logged, this, 333);
		}
		else{
			slidemenu.init(getActivity(), R.menu.navigation_menu, this, 333);
		}
		Drawable logo = getResources().getDrawable(R.drawable.logo);
		slidemenu.setHeaderImage(logo);
		Button b = (Button) side_menu.findViewById(R.id.buttonMenu);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				slidemenu.show();
			}
		});
		return side_menu;
	}

	@Override
	public void onSlideMenuItemClick(int itemId) {
		Intent intent;
		// Every branch that launches a screen also finishes the hosting activity, so the new
		// screen replaces it. Most add FLAG_ACTIVITY_CLEAR_TOP, but favourites, login, profile and
		// logout start their activity without it. Unmatched ids reach default and do nothing.
		switch (itemId) {
		case R.id.recipes_menu:
			intent = new Intent(getActivity(), CategoriesActivity.class);
    	    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(intent);
    	    getActivity().finish();
			break;
		case R.id.favourites_menu:
			intent = new Intent(getActivity(), FavouritesActivity.class);
	        startActivity(intent);
			getActivity().finish();
			break;
		case R.id.search_menu:
			intent =new Intent(getActivity(),SearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(intent);
    	    getActivity().finish();
			break;
		case R.id.timer_menu:
			intent = new Intent(getActivity(),TimerActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(intent);
    	    getActivity().finish();
			break;
			
		case R.id.shopping_menu:
			intent = new Intent(getActivity(),ShoppingListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(intent);
    	    getActivity().finish();
			break;
		case R.id.cerca:
			// The four structure entries (cerca, vicino, preferiti, offerte) open the same
			// activity and differ only in the "navigation" extra.
			intent = new Intent(getActivity(),StruttureCategoriesActivity.class);
			intent.putExtra("navigation", "cerca");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(intent);
    	    getActivity().finish();
			break;
		case R.id.vicino:
			intent = new Intent(getActivity(),StruttureCategoriesActivity.class);
			intent.putExtra("navigation", "vicino");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(intent);
    	    getActivity().finish();
			break;
		case R.id.preferiti:
			// Unlike onCreateView, any value above zero counts as logged in here. A guest goes to
			// LoginActivity with the same "navigation" extra the logged-in path passes.
			if(mydb.getUtenteLogged()>0){
				intent = new Intent(getActivity(),StruttureCategoriesActivity.class);
				intent.putExtra("navigation", "preferiti");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().finish();
			}
			else{
				intent = new Intent(getActivity(),LoginActivity.class);
				intent.putExtra("navigation", "preferiti");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().finish();
			}
			break;
		case R.id.offerte:
			intent = new Intent(getActivity(),StruttureCategoriesActivity.class);
			intent.putExtra("navigation", "offerte");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    startActivity(intent);
    	    getActivity().finish();
			break;
			
		case R.id.login_menu:
			intent = new Intent(getActivity(),LoginActivity.class);
			startActivity(intent);
			getActivity().finish();
			break;
			
		case R.id.profilo_menu:
			intent = new Intent(getActivity(),ProfiloActivity.class);
			startActivity(intent);
			getActivity().finish();
			break;
		case R.id.logout_menu:
			intent = new Intent(getActivity(),LogoutActivity.class);
			startActivity(intent);
			getActivity().finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Not a Fragment callback, so it runs only when the host activity calls it. A shown menu is
	 * hidden and the press ends there; otherwise the press goes to the host activity's
	 * onBackPressed.
	 */
	public void onBackPressed(){ 
		if (slidemenu.menuIsShown) {
			slidemenu.hide();
		}
	    else{  
	        super.getActivity().onBackPressed(); 
	    }
	}
}
