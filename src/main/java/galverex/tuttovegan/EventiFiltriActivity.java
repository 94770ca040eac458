/*
 * Shows the event filter screen and returns the chosen filter to the calling activity.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class EventiFiltriActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.eventi_filtri);
	    super.onCreateDrawer();
	}
	
	/**
	 * Returns the clicked view's tag as the "filtro" extra with RESULT_OK and closes; the view
	 * needs a non-null tag.
	 */
	public void returnFiltro (View v) {
		String filtro = v.getTag().toString();
		Intent i = new Intent();
	    EventiFiltriActivity.this.setResult(RESULT_OK, i);
	    i.putExtra("filtro", filtro);
	    finish();
	}

}
