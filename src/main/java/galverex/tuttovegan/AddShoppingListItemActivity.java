/*
 * Lets the user add one shopping-list item, made of a name and an amount, to the local database,
 * then closes with RESULT_OK so the caller knows an item was saved.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AddShoppingListItemActivity extends BaseActivity {
	
	private DatabaseHelper mydb = new DatabaseHelper(this);
	
	private Button user_menu_icon;
	private LinearLayout home_icon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_shopping_item);
		super.onCreateDrawer();
		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		if(home_icon!=null){
			home_icon.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					Intent i = new Intent(AddShoppingListItemActivity.this,MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
	    	});
		}
	}
	
	
	/**
	 * Public and taking a View so it can serve as a click handler. Both fields are read when it is
	 * clicked; if either is empty, a warning dialog is shown and the activity stays open.
	 */
	public void saveShoppingItem(View v) {
		EditText ing_name_field = (EditText) findViewById(R.id.ing_name);
		String ing_name = ing_name_field.getText().toString();
		EditText ing_amount_field = (EditText) findViewById(R.id.ing_amount);
		String ing_amount = ing_amount_field.getText().toString();
		if(ing_name.isEmpty() || ing_amount.isEmpty()){
			CharSequence okButton = "OK";
        	AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
        	resultAlert.setTitle("Attenzione!");
        	resultAlert.setMessage("Per salvare devi riempire tutti i campi");
        	resultAlert.setIcon(R.drawable.iconsmall);
        	resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			}
    		});
        	AlertDialog alert = resultAlert.create();
        	alert.show();
		}else{
			// The name is lowercased before storing, so "Tofu" and "tofu" are saved the same way;
			// the amount is stored exactly as typed.
			mydb.addShoppingListItem(ing_name.toLowerCase(),ing_amount);
			// The result intent carries no data; only the result code reaches the caller.
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}
	
}
