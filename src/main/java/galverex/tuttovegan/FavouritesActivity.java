/*
 * Shows the user's favourite recipes as a list, where each row has a title, a five-star rating and
 * a thumbnail, and tapping a row opens that recipe. onCreate reads every favourite from
 * DatabaseHelper into four parallel lists (title, id, rating, decoded photo), so index i in each
 * list describes the same favourite. The inner ListAdapter reads those outer fields by position
 * each time a row is drawn. onRestart swaps in freshly loaded lists and notifies the adapter, so
 * the list reflects favourites changed in RecipeActivity. The home icon returns to MenuActivity.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import galverex.tuttovegan.utils.RoundedImageView;

public class FavouritesActivity extends Activity { 
			
	/**
	 * One helper serves both loads and is closed at the end of each of them.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * These four lists are filled together, one entry per cursor row; getCount uses only this
	 * list, so the others must never be shorter.
	 */
	private ArrayList<String> results = new ArrayList<String>();
	private ArrayList<Integer> recipe_id = new ArrayList<Integer>();
	private ArrayList<Integer> recipe_valutazione = new ArrayList<Integer>();
	private ArrayList<BitmapDrawable> photos = new ArrayList<BitmapDrawable>();
	private ListView listview;
	private BaseAdapter myAdapter;
	private LinearLayout home_icon;
	private Button user_menu_icon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourites_list);
		
        user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
        TuttoveganTabWidget.openMenu(user_menu_icon);	     

	    listview = (ListView) findViewById(R.id.list);
	    	
        // Cursor columns as read here: 0 is the recipe id, 1 the title, 2 the rating.
        Cursor cursor = mydb.getFavouritesList();
        while (cursor.moveToNext()) {
            results.add(cursor.getString(1));
            recipe_id.add(cursor.getInt(0));
            recipe_valutazione.add(cursor.getInt(2));
            
            // One photo query per favourite, keyed by recipe id; column 0 holds the image bytes.
            Cursor ic = mydb.getRecipePhotos(cursor.getInt(0));
            // Only the first photo row is used; a recipe with no photo row gets an empty image.
            ic.moveToFirst();    
		    ByteArrayInputStream imageStream = new ByteArrayInputStream(ic.getCount() > 0 ? ic.getBlob(0) : new byte[0]);
		    // Closed inside the loop so each favourite's photo cursor is released before the next
		    // row's query.
		    ic.close();
		    // BitmapFactory returns null for bytes it cannot decode, such as the empty array, so
		    // the drawable may wrap no bitmap.
		    Bitmap pic = BitmapFactory.decodeStream(imageStream);
		    BitmapDrawable bmd = new BitmapDrawable(pic);
		    photos.add(bmd);
        }

        // Safe to close here because every photo has already been decoded into memory.
        mydb.close();
        
        // The constructor ignores the context; the adapter reads the activity's lists directly.
        myAdapter = new ListAdapter(this);
  	    listview.setAdapter(myAdapter);	 
  	    
  	    home_icon = (LinearLayout) findViewById(R.id.home_icon);

        if (home_icon != null){
        	home_icon.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Intent i = new Intent(FavouritesActivity.this, MenuActivity.class);
        			// CLEAR_TOP finishes any activities above an existing MenuActivity instead of
        			// stacking a new one on top.
        			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(i);
        		}
        	});
    	}
        
	}

	 @Override
	    protected void onRestart() {
	        // New lists replace the old ones rather than clearing them. This works because the
	        // adapter looks up the fields on every call, not at construction.
	        results = new ArrayList<String>();
	        recipe_id = new ArrayList<Integer>();
	        recipe_valutazione = new ArrayList<Integer>();
	        photos = new ArrayList<BitmapDrawable>();
	        
	        Cursor cursor = mydb.getFavouritesList();
	        while (cursor.moveToNext()) {
	            // Reloaded titles get three leading spaces; getView trims before measuring, so the
	            // padding affects display only, not font size.
	            results.add("   " + cursor.getString(1));
	            recipe_id.add(cursor.getInt(0));
	            recipe_valutazione.add(cursor.getInt(2));

	            // keep the thumbnails aligned with the reloaded rows
	            Cursor ic = mydb.getRecipePhotos(cursor.getInt(0));
	            ic.moveToFirst();
	            photos.add(new BitmapDrawable(BitmapFactory.decodeStream(new ByteArrayInputStream(ic.getCount() > 0 ? ic.getBlob(0) : new byte[0]))));
	            ic.close();
	        }
	        cursor.close();

	        mydb.close();        
	        
	    	// Makes the ListView call getCount and getView again against the new lists.
	    	myAdapter.notifyDataSetChanged();	
	    	
	        super.onRestart();
	    }	 
	 
	public class ListAdapter extends BaseAdapter {
		
		public ListAdapter(Context context) {

		}
		/**
		 * Row count follows the titles list alone.
		 */
		public int getCount() {
	
			return results.size();
		}
	
		public Object getItem(int position) {
		
			return null;
		}
	
		public long getItemId(int position) {
			
			return 0;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			
			// The row layout is picked by position parity only when a view is freshly inflated:
			// position 0 gets favourites_row_odd and position 1 gets favourites_row. A recycled
			// convertView keeps the layout it was inflated with.
			if(convertView == null)
			{
			    if(position%2==0) {
			    	row = getLayoutInflater().inflate(R.layout.favourites_row_odd, null);
			    }
			    else {
			    	row = getLayoutInflater().inflate(R.layout.favourites_row, null);
			    }
			}
			else {
				row = convertView;		
			}
			
			row.setClickable(true);	
			
			// Final copy so the click listener can capture this row's position.
			final int myposition = position;
				
			row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent i = new Intent(FavouritesActivity.this, RecipeActivity.class);
					// The Integer id is passed as a Serializable extra under "recipe_id", and
					// request code 1 is used for the launch.
					i.putExtra("recipe_id", (Serializable) recipe_id.get(myposition));
	        		
	        		startActivityForResult(i, 1);
					
				}
			});
	        TextView textview = (TextView) row.findViewById(R.id.recipe_title);
	        
	        //imposto la grandezza caratteri
	        if (results.get(position).trim().length() > 45){
	        	// Shrinks by 0.4 for each trimmed character beyond 45: a 55-character title gives
	        	// 14 − 10 × 0.4 = 10.
	        	float my_text_size = (float) (14.0 - (results.get(position).trim().length() - 45) * 0.4);
	        	textview.setTextSize(my_text_size);
	        }
	        else {
	        	textview.setTextSize(14);
	        }
	        
	        textview.setText(results.get(position));
	        
	        ImageView voto_1 = (ImageView) row.findViewById(R.id.voto_1);
	        ImageView voto_2 = (ImageView) row.findViewById(R.id.voto_2);
	        ImageView voto_3 = (ImageView) row.findViewById(R.id.voto_3);
	        ImageView voto_4 = (ImageView) row.findViewById(R.id.voto_4);
	        ImageView voto_5 = (ImageView) row.findViewById(R.id.voto_5);
	        
	        //imposto il voto
	        switch (recipe_valutazione.get(position)) {
	        case 1:
	            voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	        	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	        	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	        	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	            break;
	        case 2:
	        	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	        	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	        	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	            break;
	        case 3:
	        	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	        	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	            break;
	        case 4:
	        	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	            break;
	        case 5:  
	        	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	        	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
	            break;
	        }
	        
	        RoundedImageView thumb = (RoundedImageView) row.findViewById(R.id.thumb);	

	    	// The drawable may hold a null bitmap when the recipe had no decodable photo.
	    	thumb.setImageDrawable(photos.get(position));
	    	thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    	
	        return row;
		}

	}
	
}
