/*
 * Shows the recipes of one category as a scrolling list. onCreate reads the category id from the
 * launching intent, sets the screen title from the category row, and loads every recipe's name, id
 * and first photo from DatabaseHelper into three parallel lists. It then attaches ListAdapter,
 * which reads those lists by row position, so entry i of results, recipe_id and photos must always
 * describe the same recipe. Tapping a row opens RecipeActivity with that recipe's id, and the home
 * icon returns to MenuActivity.
 */
package galverex.tuttovegan;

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
import java.util.ArrayList;

import galverex.tuttovegan.utils.RoundedImageView;

public class RecipesActivity extends BaseActivity {

	/**
	 * Database access object; it is created with this activity as its context and is reused for
	 * the category, recipe and photo queries.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * Recipe names in cursor order; getCount uses this size, so recipe_id and photos must grow in
	 * step with it.
	 */
	private ArrayList<String> results = new ArrayList<String>(); 
	private ArrayList<Integer> recipe_id = new ArrayList<Integer>();
	private ArrayList<BitmapDrawable> photos = new ArrayList<BitmapDrawable>();
    private ListView listview;
    private LinearLayout home_icon;
    private Button user_menu_icon;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recipes_list);
	    super.onCreateDrawer();
      
        this.user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
        this.user_menu_icon.setOnClickListener(open_menu);
        
        this.home_icon = (LinearLayout) findViewById(R.id.home_icon);
        if (this.home_icon != null) {
        	this.home_icon.setOnClickListener(
    		    new View.OnClickListener() {
					public void onClick(View view) {
						Intent i = new Intent(RecipesActivity.this, MenuActivity.class);
						// With CLEAR_TOP, if MenuActivity is already in the back stack, the
						// activities above it are finished instead of a second copy being stacked.
						i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						startActivity(i);
					}
    		    }
        	);
        }

	    this.listview = (ListView)findViewById(R.id.list);
    	
	    // The launching intent must carry extras, or getExtras() returns null; getInt gives 0 when
	    // the "category_id" key is absent.
	    int category_id = getIntent().getExtras().getInt("category_id");

	    // category name
	    Cursor catcursor = mydb.getCategory(category_id);
        // Moves onto the first and only expected category row; column 1 of that row holds the
        // title shown in the header.
        catcursor.moveToNext();
	    String title = catcursor.getString(1);
	    
        TextView mytitle = (TextView) findViewById(R.id.categoria_label);
	    mytitle.setText(title);
        
        mydb.close();
        	
    	// recipes list
        Cursor cursor = mydb.getRecipesList(category_id);
	    // Column 0 is the recipe id and column 1 the name; both are read at the same step so their
	    // indices stay aligned.
	    while (cursor.moveToNext()) {
	    	results.add(cursor.getString(1)); 
	    	recipe_id.add(cursor.getInt(0));
	    	
		    // Only the first photo is used; a recipe with no photo row gets an empty image.
		    Cursor imageCursor = mydb.getRecipePhotos(cursor.getInt(0));
		    imageCursor.moveToFirst();
	        ByteArrayInputStream inputStream = new ByteArrayInputStream(imageCursor.getCount() > 0 ? imageCursor.getBlob(0) : new byte[0]);
	        imageCursor.close();
	        // decodeStream returns null for the empty array, so the drawable then has no bitmap
	        // and the row shows a blank thumbnail.
	        Bitmap pic = BitmapFactory.decodeStream(inputStream);
	        BitmapDrawable bmd = new BitmapDrawable(pic);
	        photos.add(bmd);	    	
	    }
        mydb.close();
	
	   this.listview.setAdapter(new ListAdapter(this));
	   
    }
	
	
    /**
     * Serves rows straight from the outer activity's lists, using the list position as the index
     * into all three.
     */
    public class ListAdapter extends BaseAdapter {  
		    	
		public ListAdapter(Context context) {
		}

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
	    	    	
	       if (convertView == null) {
		      // This applies only to freshly inflated views: even positions get recipe_row_odd and
		      // odd positions get recipe_row, so position 0 uses recipe_row_odd and position 1
		      // uses recipe_row.
		      if ((position % 2) == 0) 
		          convertView = getLayoutInflater().inflate(R.layout.recipe_row_odd, null);
		      else
		          convertView = getLayoutInflater().inflate(R.layout.recipe_row, null);	    	   
	       }
	       
	       convertView.setClickable(true);
	       // A final copy of the position lets the click listener look up this row's recipe id
	       // later.
	       final int myposition = position;
	       convertView.setOnClickListener( 
	    		   new View.OnClickListener() {
	    		        public void onClick(View v) {
					    	Intent i = new Intent(RecipesActivity.this, RecipeActivity.class);
					    	i.putExtra("recipe_id", recipe_id.get(myposition));
					    	// Request code 1 identifies results that come back from the recipe
					    	// screen.
					    	startActivityForResult(i, 1);
	    		        }
	    		   }
	       );
	       
		  TextView textview = (TextView) convertView.findViewById(R.id.recipe_row);
		  textview.setText(results.get(position));  
 	           
		  RoundedImageView thumb = (RoundedImageView) convertView.findViewById(R.id.thumb);
		  thumb.setImageDrawable(photos.get(position));
		  thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	
	      return convertView;
	    }
    
    }

	  

}
