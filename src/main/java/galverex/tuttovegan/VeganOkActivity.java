/*
 * Reuses the terms layout to show a web page. The user menu button is hidden, the home icon
 * returns to MenuActivity with CLEAR_TOP, and a WebView loads a fixed site whose name becomes the
 * title text.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class VeganOkActivity extends BaseActivity{

	private Button user_menu_icon;
	private LinearLayout home_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.terms);

		super.onCreateDrawer();		

		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		// 8 is the value of View.GONE, so the hidden button also takes no space.
		user_menu_icon.setVisibility(8);  //nascondi

		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		if (home_icon != null){
			home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(VeganOkActivity.this,MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}

		((WebView) findViewById(R.id.web)).loadUrl("http://www.veganok.com/it/");
		((TextView) findViewById(R.id.titolo_terms)).setText("veganok.com");

	}



}
