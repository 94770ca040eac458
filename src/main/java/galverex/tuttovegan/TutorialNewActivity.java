/*
 * Shows the new-user tutorial layout. A checkbox handler stores the show flag through
 * DatabaseHelper, 0 when checked and 1 when unchecked, and another handler opens MenuActivity.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

public class TutorialNewActivity extends Activity{

	/**
	 * Built during field initialisation, before onCreate, with the activity as its context.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.tutorial_new);
		
	}

	public void setShow(View v){
		CheckBox checkBox = (CheckBox)v;
		if (checkBox.isChecked()){
			mydb.setShow(0);
		} else {
			mydb.setShow(1);
		}
	}

	public void goToMain(View v){

		//passa a reparto principale - MENU
		Intent mainIntent = new Intent(TutorialNewActivity.this, MenuActivity.class);
		TutorialNewActivity.this.startActivity(mainIntent);

	}
}
