/*
 * Shows the privacy page. After the shared drawer and menu setup, it loads a remote page into the
 * layout's web view and sets the title text.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrivacyActivity extends BaseActivity {

    private Button user_menu_icon;
    private LinearLayout home_icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);
        super.onCreateDrawer();
        // Menu
        user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);

        home_icon =(LinearLayout)findViewById(R.id.home_icon);
        // The home button may be missing from the layout, so its listener is attached only when
        // the view is found.
        if (home_icon != null) {
            home_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent menu = new Intent(PrivacyActivity.this, MenuActivity.class);
                    menu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(menu);
                }
            });
        }
        // The page is loaded over the network each time the screen is created, so its content
        // depends on connectivity.
        WebView openWebView = (WebView)findViewById(R.id.web);
        openWebView.loadUrl("http://www.recipes-app.example/app/privacy.html");
        // The shared terms layout is reused here, so its title is overwritten to name this page.
        TextView titolo = (TextView)findViewById(R.id.titolo_terms);
        titolo.setText("Privacy");
    }
}
