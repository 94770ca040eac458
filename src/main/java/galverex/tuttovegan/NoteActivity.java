/*
 * Edits the note for one recipe. The launching intent supplies the recipe id and initial text in
 * its extras. Saving writes the text to the local database and returns it to the caller under
 * "note" with RESULT_OK.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NoteActivity extends BaseActivity {
	
	private Button user_menu_icon;
	private LinearLayout home_icon;
	private DatabaseHelper mydb=new DatabaseHelper(this);
	private EditText note;
	private int recipe_id;
	
	@Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.note);
      super.onCreateDrawer();
      user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
  	  user_menu_icon.setOnClickListener(open_menu);
  	  
  	  home_icon = (LinearLayout)findViewById(R.id.home_icon);
  	  if(home_icon!=null)
  	  home_icon.setOnClickListener(new View.OnClickListener() {
  		      public void onClick(View arg0) {
  		    	  Intent i = new Intent(NoteActivity.this, MenuActivity.class);
  		    	  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  		    	  startActivity(i);
  		      }
  		    });
  	    
      Bundle extras = getIntent().getExtras();
      // Assumes the intent carries extras; a missing "recipe_id" yields 0.
      recipe_id = extras.getInt("recipe_id");
      note=(EditText) findViewById(R.id.note);
      note.setText(extras.getString("testo"));
  }
  
  public void saveNote(View v) {
	  note=(EditText) findViewById(R.id.note);
	  // The database is closed right after the write, just before the activity finishes.
	  mydb.insertNote(recipe_id, note.getText().toString());
	  mydb.close();
	  Intent resultIntent = new Intent();
	  resultIntent.putExtra("note", note.getText().toString());
	  setResult(Activity.RESULT_OK, resultIntent);
	  finish();
  }
  
}
