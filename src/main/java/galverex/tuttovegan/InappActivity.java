/*
 * Lists the recipe packs from assets/packs/packs.json and adds a bought pack's recipes to the
 * local database. onCreate parses the JSON into five parallel lists, one entry per pack at the
 * same index, and builds the title and the SwipeLayout from them in code. inappPurchase takes a
 * pack id, finds its script at that id's index and passes it to DatabaseHelper.addRecipePack.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import billing.Store;

/**
 * "Scarica nuove ricette": the recipe packs on sale (assets/packs/packs.json), one page each in a
 * SwipeLayout. A pack bought through the store has its recipes added to the local database.
 */
public class InappActivity extends Activity {

	private DatabaseHelper mydb = new DatabaseHelper(this);
	private ArrayList<String> inapp_names = new ArrayList<String>();
	private ArrayList<String> inapp_descriptions = new ArrayList<String>();
	private ArrayList<String> inapp_prices = new ArrayList<String>();
	private ArrayList<String> inapp_ids = new ArrayList<String>();
	private ArrayList<String> inapp_files = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			InputStream in = getAssets().open("packs/packs.json");
			// The buffer is sized from available() and the whole JSON is read in one call.
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();
			JSONArray ja = new JSONArray(new String(data, "UTF-8"));
			// Each pack object needs name, description, price, id and file; a missing key throws
			// JSONException, which ends the loop, and the screen still opens.
			for (int i = 0; i < ja.length(); i++) {
				JSONObject jo = ja.getJSONObject(i);
				inapp_names.add(jo.getString("name"));
				inapp_descriptions.add(jo.getString("description"));
				inapp_prices.add(jo.getString("price"));
				inapp_ids.add(jo.getString("id"));
				inapp_files.add(jo.getString("file"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(getResources().getColor(R.color.bianco));
		TextView title = new TextView(this);
		title.setText("SCARICA NUOVE RICETTE");
		title.setTextColor(getResources().getColor(R.color.bianco));
		title.setBackgroundColor(getResources().getColor(R.color.active_green));
		title.setPadding(20, 20, 20, 20);
		layout.addView(title);
		SwipeLayout swipe = new SwipeLayout(this);
		// The five lists go in the same order, so the SwipeLayout matches each page's fields by
		// index.
		swipe.setFeatureItems(inapp_names, inapp_descriptions, inapp_prices, inapp_ids, inapp_files);
		layout.addView(swipe);
		setContentView(layout);
	}

	/**
	 * Buys the pack through the store; once paid, its recipes are added and the screen closes, so
	 * that CategoriesActivity shows them.
	 */
	public void inappPurchase(String id) {
		if (!Store.purchase(id)) {
			Toast.makeText(this, "Acquisto non completato", Toast.LENGTH_LONG).show();
			return;
		}
		// The id is looked up in inapp_ids and its index picks the script path from inapp_files.
		mydb.addRecipePack(inapp_files.get(inapp_ids.indexOf(id)));
		// The helper opens its database again when it is next used.
		mydb.close();
		Toast.makeText(this, "Ricette aggiunte", Toast.LENGTH_LONG).show();
		setResult(RESULT_OK);
		finish();
	}
}
