/*
 * About screen that extends Activity directly, so it builds its own sliding menu through the
 * application object. It registers itself as the current context before asking Global to build the
 * menu, then keeps the result for a toggle button and the back key. Two handlers open store
 * listings by market URI and show a toast when no app can handle the URI.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class InfoActivity extends Activity {
	/**
	 * Set in onCreate from Global; null until then.
	 */
	private SlidingMenu menu = null; 
	private Button open_menu;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
        
        ((Global) this.getApplication()).setActivityContext(this);
		((Global) this.getApplication()).setMenu();
		menu = ((Global) this.getApplication()).getMenu();
		
        open_menu	=	(Button) findViewById(R.id.open_menu);				
		open_menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
    }
	
	public void launchMarket(View v) {
		Log.d("info", "launchMarket");
	    // Targets this app's own listing, using the package name read at run time.
	    Uri uri = Uri.parse("market://details?id=" + getPackageName());
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

	    try {
	    	startActivity(goToMarket);
		
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, "Cannot connetc to Market", Toast.LENGTH_LONG).show();
	    }
	}
	
	public void launchMarketCrudoVegan(View v) {
		Log.d("info", "launchMarket");
	    // Works like launchMarket but opens the listing for a fixed package id.
	    Uri uri = Uri.parse("market://details?id=galverex.crudovegan");
	    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

	    try {
	    	startActivity(goToMarket);
		
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(this, "Cannot connetc to Market", Toast.LENGTH_LONG).show();
	    }
	}

	private void toggleMenu(){
		if(menu != null){
			menu.toggle();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open menu, and only with the menu closed does it fall through to
		// the default behaviour.
		if(menu.isMenuShowing()){
			toggleMenu();
		}else{
			super.onBackPressed();
		}
	}
}
