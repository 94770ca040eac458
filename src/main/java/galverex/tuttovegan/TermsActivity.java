/*
 * Shows the terms and conditions. After the drawer setup, it wires the menu button to the
 * inherited open_menu listener and the optional home icon back to MenuActivity with CLEAR_TOP. It
 * then loads a remote HTML page into the WebView and sets the title text.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TermsActivity extends BaseActivity {

	private Button user_menu_icon;
	private LinearLayout home_icon;
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.terms);
    super.onCreateDrawer();
    
    user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
    user_menu_icon.setOnClickListener(open_menu);
    
    home_icon = (LinearLayout)findViewById(R.id.home_icon);
    // The layout may not contain a home icon, so it is wired only when one is found.
    if (home_icon!=null) {
    	home_icon.setOnClickListener(
      	  new View.OnClickListener() { 
      	     public void onClick(View arg0) { 
      	    	 Intent i = new Intent(TermsActivity.this, MenuActivity.class);
		    	  	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	  	startActivity(i);
      	     } 
      	  });
    }
    
    WebView web_template = (WebView)findViewById(R.id.web);
    web_template.loadUrl("http://www.app-site.example/app/terminiecondizioninoprivacy.html");
    
    TextView titolo_terms = (TextView)findViewById(R.id.titolo_terms);
    titolo_terms.setText("Termini e condizioni");
  }  

}
