/*
 * Lists recipe categories read from the local database, with a fixed first row that opens
 * InappActivity. onCreate first copies every file in the chef_images asset folder into app-private
 * storage. It then fills three parallel lists (label, category id, thumbnail name) so that index i
 * describes list row i, and binds them to the ListView through the inner adapter. onRestart
 * rebuilds those lists from the database and asks the adapter to redraw. Each category row opens
 * RecipesActivity with its id and shows a recipe count that is queried when the row is drawn.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import galverex.tuttovegan.utils.RoundedImageView;

public class CategoriesActivity extends Activity {
	private ListView listview;
	private ListAdapter myAdapter;
	private Button user_menu_icon;
	private LinearLayout home_icon;
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * Parallel to category_id and thumbs: index 0 is the fixed first row, and index n > 0 comes
	 * from cursor row n-1.
	 */
	private ArrayList<String> results= new ArrayList<String>();
	private ArrayList<Integer> category_id= new ArrayList<Integer>();
	private ArrayList<String> thumbs= new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);

        getDir("chef_images", 0);
        AssetManager assetManager = getAssets();
        String[] files = null;


        try {
            files = assetManager.list("chef_images");
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }

        // Copia le immagini degli chef dagli asset nella memoria interna
        for(String filename : files) {
        	Log.d("initialize", "chef");
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("chef_images/" +filename);
                // Each file is written under its bare name, so every onCreate copies it again and
                // overwrites the earlier copy; a failure on one file is logged and the loop goes
                // on to the next.
                out = openFileOutput(filename, Context.MODE_PRIVATE);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();

            } catch(Exception e) {
                Log.e("tag", e.getCause() +"-"+e.getMessage());
            }
        }
		
		// The id 0 and empty thumbnail are placeholders that keep the three lists the same length;
		// getView's position-0 branch never reads them.
		results.add("Scarica nuove ricette");
		category_id.add(0);
		thumbs.add("");

		// Cursor columns are read as 0 = category id, 1 = name, 2 = drawable name for the
		// thumbnail.
		Cursor cursor =  mydb.getCategoriesList();
	
		while (cursor.moveToNext()) {
			thumbs.add(cursor.getString(2));
			results.add(cursor.getString(1));
			category_id.add(cursor.getInt(0));
		}
		mydb.close();

		setContentView(R.layout.categories_list);
		
	    listview =   (ListView) findViewById(R.id.list);
		myAdapter = new ListAdapter(this);
		listview.setAdapter(myAdapter);

        user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
        TuttoveganTabWidget.openMenu(user_menu_icon);
        
        home_icon = (LinearLayout) findViewById(R.id.home_icon);
        if(home_icon != null) {
        	home_icon.setOnClickListener(new View.OnClickListener()  {
				public void onClick(View v) {
					Intent i = new Intent(CategoriesActivity.this, MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
			    }
		    });
        }
	}
	@Override
	protected void onRestart() {
		super.onRestart();

		// New list objects can be assigned because the adapter reads these fields on every call
		// rather than keeping its own references.
		results= new ArrayList<String>();
		category_id= new ArrayList<Integer>();
		thumbs= new ArrayList<String>();

		results.add("Scarica nuove ricette");
		category_id.add(0);
		thumbs.add("");

		Cursor cursor =  mydb.getCategoriesList();
	
		while (cursor.moveToNext()) {
			thumbs.add(cursor.getString(2));
			results.add(cursor.getString(1));
			category_id.add(cursor.getInt(0));
		}
		mydb.close();

		
		myAdapter.notifyDataSetChanged();
	}

	/**
	 * Writes only the `read` bytes of each chunk, so a short last chunk is not padded; the caller
	 * closes both streams.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1){
          out.write(buffer, 0, read);
        }
      }

	public void goToInfo(View v) {
		Intent i = new Intent(CategoriesActivity.this, InfoActivity.class);
		startActivityForResult(i, 1);
    } 
	
	/**
	 * Ignores its context and convertView, inflating a new row on every getView call; getItem and
	 * getItemId are placeholders.
	 */
	public class ListAdapter extends BaseAdapter {

		public ListAdapter(Context context) { }
	
		public int getCount() { return results.size();	}
	
		public Object getItem(int position) { return null; }
	
		public long getItemId(int position) { return 0; }
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;	
		
			if(position == 0) {
				view = getLayoutInflater().inflate(R.layout.row_add_recipe, null);
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener()  {
					public void onClick(View v) {
						Intent i = new Intent(CategoriesActivity.this, InappActivity.class);
						i.putExtra("recipe_id", 0);
						startActivityForResult(i, 1);
				    }
			    });
			}
			else {
				// Rows after the first alternate layouts: position 1 uses category_row, position 2
				// uses category_row_odd, position 3 uses category_row, and so on.
				if(position % 2 == 0)
					view = getLayoutInflater().inflate(R.layout.category_row_odd, null);
				else 
					view = getLayoutInflater().inflate(R.layout.category_row, null);			
			
				view.setClickable(true);
				// The listener looks up the id at click time, so after onRestart it reads from the
				// rebuilt list.
				final int myposition = position;
				view.setOnClickListener(new View.OnClickListener()  {
					public void onClick(View v) {
						Intent i = new Intent(CategoriesActivity.this, RecipesActivity.class);
						i.putExtra("category_id", category_id.get(myposition));
						startActivityForResult(i, 1);
				    }
			    });
			
				TextView textview = (TextView) view.findViewById(R.id.category_name);
			
				String category = results.get(position);
				
				textview.setText(category);
			
				// Runs one recipe query per drawn row just to count it, and closes the cursor
				// straight after.
				Cursor tot = mydb.getRecipesList(category_id.get(myposition));
				int tot_recipe = tot.getCount();
				tot.close();
				TextView ricette = (TextView) view.findViewById(R.id.category_tot_recipe);
				ricette.setText("RICETTE "+tot_recipe);

				RoundedImageView thumb = (RoundedImageView) view.findViewById(R.id.thumb);

				// Resolves the thumbnail by drawable name; a name with no matching drawable gives
				// 0.
				int resID = getResources().getIdentifier(thumbs.get(position) , "drawable", getPackageName());
				thumb.setImageResource(resID);
			}
			return view;
		}
	}
}
