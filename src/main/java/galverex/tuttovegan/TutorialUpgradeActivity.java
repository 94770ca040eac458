/*
 * Presents two tutorial pages in a Gallery: an introductory text rendered from HTML, and a page
 * pointing at the new menu icon. ListAdapter inflates the same row layout for both pages and
 * adjusts it by position. Page 0 hides its checkbox and its button scrolls to page 1. Page 1 hides
 * the period label, shows the menu image, repositions the checkbox and the button, and its button
 * opens MenuActivity. setShow stores the checkbox state through DatabaseHelper, 0 when checked and
 * 1 otherwise.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TutorialUpgradeActivity extends Activity{

	private Gallery gallery;
	/**
	 * Page texts. The adapter's count is the size of this list and each position indexes into it,
	 * so every added text becomes one more page.
	 */
	private ArrayList <String> tutorial_texts = new ArrayList<String>();
	private DatabaseHelper mydb = new DatabaseHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		
		setContentView(R.layout.tutorial_upgrade);

		// The HTML is rendered through Html.fromHtml and stored as plain text, so the &apos;
		// entities become apostrophes before reaching the TextView.
		tutorial_texts.add(Html.fromHtml("Oltre alle deliziose ricette che hai apprezzato fino ad ora, all&apos;interno dell&apos;app da oggi troverai anche le attivit\ufffd che condividono il nostro stile di vita.<br><br>Hotel, ristoranti, gelaterie, bar, pasticcerie...<br>Siamo solo all&apos;inizio.<br>Ma cresciamo, e siamo inarrestabili.<br><br>Sogniamo un mondo vegan.<br>Tuttovegan.").toString());

		tutorial_texts.add("Puoi accedere al nuovo menu toccando questa icona");

		gallery = (Gallery) findViewById(R.id.gallery);
		// The adapter reads tutorial_texts directly, so both texts must be added before it is
		// attached.
		gallery.setAdapter(new ListAdapter(this));
		gallery.setPadding(0, 0, 0, 0);
		gallery.setGravity(Gravity.TOP);

	}

	/**
	 * Same mapping as the new-user tutorial: a checked box stores 0 and an unchecked box stores 1.
	 */
	public void setShow(View v){
		CheckBox checkBox = (CheckBox)v;
		if (checkBox.isChecked()){
			mydb.setShow(0);
		} else {
			mydb.setShow(1);
		}
	}

	/**
	 * Takes no View because it is called from the page-1 button's listener, not from a layout
	 * attribute.
	 */
	public void goToMain(){

		//passa a reparto principale - MENU
		Intent mainIntent = new Intent(TutorialUpgradeActivity.this, MenuActivity.class);
		startActivity(mainIntent);

	}

	public class ListAdapter extends BaseAdapter{
		
		/**
		 * The context is ignored; rows are inflated with the activity's own getLayoutInflater.
		 */
		public ListAdapter(Context c){
		}

		@Override
		public int getCount(){
			return tutorial_texts.size();

		}

		@Override
		public Object getItem(int position){
			// Items are not exposed: getItem returns null and every id is 0, so pages are built
			// from the position alone.
			return null;
		}

		@Override
		public long getItemId(int position){
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			// A row is inflated only when the gallery offers no view for reuse.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.tutorial_upgrade_row, null);
			}

			TextView text = (TextView) convertView.findViewById(R.id.text_row);
			text.setText(tutorial_texts.get(position));
		
			ImageView immagine = (ImageView) convertView.findViewById(R.id.pianta);
			CheckBox check = (CheckBox) convertView.findViewById(R.id.check_row);
			
			if (position == 0){
				text.setGravity(Gravity.LEFT);
				// 8 is the value of View.GONE, so the checkbox also takes no space on the first
				// page.
				check.setVisibility(8); //nascondi
				Button continua = (Button) convertView.findViewById(R.id.button_row);
				continua.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Animates the gallery to the second page rather than jumping to it.
						gallery.setSelection(1, true);
						}
				});
				
			}
			else {
				TextView periodo_label = (TextView) convertView.findViewById(R.id.periodo_label);
				periodo_label.setVisibility(8); //nascondi
				
				immagine.setImageResource(R.drawable.tutorial_menu);
				
				// Pins the checkbox to the top-left with 10 px left and 70 px top margins. The
				// margins are raw pixels, not density-independent units.
				RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				pars.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				pars.setMargins(10,70,0,0);
				check.setLayoutParams(pars);
				
				Button continua = (Button) convertView.findViewById(R.id.button_row);
				
				RelativeLayout.LayoutParams pars2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				pars2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				pars2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				// Pins the continue button to the top-right, 120 px from the top and 10 px from
				// the right edge.
				pars2.setMargins(0,120,10,0);
				continua.setLayoutParams(pars2);
				
				continua.setOnClickListener(new View.OnClickListener() {
					//vai al main
					@Override
					public void onClick(View v) {
						goToMain();
						}
				});

			}


			return convertView;
		}

	}
}
