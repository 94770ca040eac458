/*
 * Searches recipes by title and by ingredient, with the two result sets shown in lv1 and lv2 and
 * toggled by two buttons. Results are kept in two groups of parallel lists: r_ holds recipe id,
 * name, category and photo stream, and i_ holds recipe id, name, matched ingredient and photo
 * stream. The adapters read these lists by position and fetch each row's photo again from the
 * database whenever the row is drawn. On start, an AsyncTask loads an empty-string search. After
 * that, each edit of the search box, and each call to searchAll, rebuilds the lists on the UI
 * thread and attaches new adapters. Tapping a row opens RecipeActivity with that row's recipe id.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import galverex.tuttovegan.utils.RoundedImageView;

public class SearchActivity extends Activity {
	
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * Title-match results: index i of all four r_ lists is one recipe. RecipeListAdapter sizes
	 * itself on r_recipe_id.
	 */
	private ArrayList<String> r_recipe_name = new ArrayList<String>();
	private ArrayList<Integer> r_recipe_id = new ArrayList<Integer>();
	private ArrayList<String> r_category_name = new ArrayList<String>();
	private ArrayList<ByteArrayInputStream> r_recipe_image = new ArrayList<ByteArrayInputStream>();

	/**
	 * Ingredient-match results: index i pairs a recipe id and name with the ingredient name from
	 * column 2 of the ingredient cursor. IngredientListAdapter sizes itself on i_recipe_id.
	 */
	private ArrayList<String> i_recipe_name = new ArrayList<String>();
	private ArrayList<Integer> i_recipe_id = new ArrayList<Integer>();
	private ArrayList<String> i_ing_name = new ArrayList<String>();
	private ArrayList<ByteArrayInputStream> i_recipe_image = new ArrayList<ByteArrayInputStream>();

	private LinearLayout home_icon;
	private Button user_menu_icon;
	
    /**
     * lv1 shows title matches and lv2 shows ingredient matches; the two show methods switch which
     * one is visible.
     */
    private ListView lv1 = null;
    private ListView lv2 = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_list);
		
		this.home_icon = (LinearLayout) findViewById(R.id.home_icon);
        if (this.home_icon != null) {
        	this.home_icon.setOnClickListener(
    		    new View.OnClickListener() {
					public void onClick(View view) {
						Intent i = new Intent(SearchActivity.this, MenuActivity.class);
						i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						startActivity(i);
					}
    		    }
        	);
        }

		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		
        lv1 = (ListView) findViewById(R.id.list1);
        lv2 = (ListView) findViewById(R.id.list2);
		 
        TuttoveganTabWidget.openMenu(user_menu_icon);
		EditText myText = (EditText) findViewById(R.id.search_text);
		myText.addTextChangedListener(new TextWatcher() {
			
			// This runs after every change to the box, so each keystroke runs both searches, plus
			// one photo query per match, on the UI thread.
			public void afterTextChanged(Editable s) {
				
				EditText myText = (EditText) findViewById(R.id.search_text);
				String searchString=myText.getText().toString();
				
				Cursor recipe_cursor = mydb.searchRecipes(searchString);
				
				// Each list is replaced with a new one before it is filled, so matches from the
				// previous search text are dropped.
				r_recipe_name = new ArrayList<String>();
				r_recipe_id = new ArrayList<Integer>();
				r_category_name = new ArrayList<String>();
				r_recipe_image = new ArrayList<ByteArrayInputStream>();

				i_recipe_name = new ArrayList<String>();
				i_recipe_id = new ArrayList<Integer>();
				i_ing_name = new ArrayList<String>();
				i_recipe_image = new ArrayList<ByteArrayInputStream>();
				
				while (recipe_cursor.moveToNext()) {
					r_recipe_id.add(recipe_cursor.getInt(0));
					r_recipe_name.add(recipe_cursor.getString(1));
					r_category_name.add(recipe_cursor.getString(2));

				    // Only the first photo row is read; a recipe with no photo row gets an empty
				    // byte stream.
				    Cursor imageCursor = mydb.getRecipePhotos(recipe_cursor.getInt(0));
				    imageCursor.moveToFirst();
			        ByteArrayInputStream inputStream = new ByteArrayInputStream(imageCursor.getCount() > 0 ? imageCursor.getBlob(0) : new byte[0]);
			        BitmapFactory.decodeStream(inputStream);
			        r_recipe_image.add(inputStream);
			    	try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			    	imageCursor.close();

				}
				recipe_cursor.close();
				mydb.close();
				// The ingredient search uses the same text; its columns are recipe id, recipe name
				// and ingredient name.
				Cursor ing_cursor = mydb.searchIngredients(searchString);
				
				while (ing_cursor.moveToNext()) {
					i_recipe_id.add(ing_cursor.getInt(0));
					i_recipe_name.add(ing_cursor.getString(1));
					i_ing_name.add(ing_cursor.getString(2));

					 Cursor imageCursor = mydb.getRecipePhotos(ing_cursor.getInt(0));
					 imageCursor.moveToFirst();
				     ByteArrayInputStream inputStream = new ByteArrayInputStream(imageCursor.getCount() > 0 ? imageCursor.getBlob(0) : new byte[0]);
				     BitmapFactory.decodeStream(inputStream);
				     i_recipe_image.add(inputStream);
				     try {
							inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				     imageCursor.close();
				}
				ing_cursor.close();
				mydb.close();					
				// New adapters are attached so both lists redraw from the freshly built fields.
				lv1.setAdapter(new RecipeListAdapter(SearchActivity.this));
				
				lv2.setAdapter(new IngredientListAdapter(SearchActivity.this));				
				
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {		
				}

			public void onTextChanged(CharSequence s, int start, int before, int count) {		
				}

		});
		
		
		// Initial load with an empty search string fills the task's own lists in the background,
		// then hands them over and attaches the adapters on the UI thread in onPostExecute, unless
		// a search has been typed meanwhile.
		new AsyncTask<Integer, String, String>() {
        	private ProgressDialog progressDialog;
        	// These shadow the activity's lists so the background thread never touches those.
        	private ArrayList<String> r_recipe_name = new ArrayList<String>();
        	private ArrayList<Integer> r_recipe_id = new ArrayList<Integer>();
        	private ArrayList<String> r_category_name = new ArrayList<String>();
        	private ArrayList<ByteArrayInputStream> r_recipe_image = new ArrayList<ByteArrayInputStream>();
        	private ArrayList<String> i_recipe_name = new ArrayList<String>();
        	private ArrayList<Integer> i_recipe_id = new ArrayList<Integer>();
        	private ArrayList<String> i_ing_name = new ArrayList<String>();
        	private ArrayList<ByteArrayInputStream> i_recipe_image = new ArrayList<ByteArrayInputStream>();
        	@Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(SearchActivity.this, "", "Caricamento ricerca...");
            }

			@Override
			protected String doInBackground(Integer... params) {
				// The empty string is the same value an empty search box would pass to
				// searchRecipes.
				Cursor recipe_cursor = mydb.searchRecipes("");
				while (recipe_cursor.moveToNext()) {
					r_recipe_id.add(recipe_cursor.getInt(0));
					r_recipe_name.add(recipe_cursor.getString(1));
					r_category_name.add(recipe_cursor.getString(2));
					
				    Cursor imageCursor = mydb.getRecipePhotos(recipe_cursor.getInt(0));
					imageCursor.moveToFirst();
				    ByteArrayInputStream inputStream = new ByteArrayInputStream(imageCursor.getCount() > 0 ? imageCursor.getBlob(0) : new byte[0]);
				    // The stream is kept at the same index as the recipe it belongs to, so
				    // r_recipe_image stays aligned with the other r_ lists.
				    r_recipe_image.add(inputStream);
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					imageCursor.close();
				}
				recipe_cursor.close();
				mydb.close();

				Cursor ing_cursor = mydb.searchIngredients("");
				while (ing_cursor.moveToNext()) {
					i_recipe_id.add(ing_cursor.getInt(0));
					i_recipe_name.add(ing_cursor.getString(1));
					i_ing_name.add(ing_cursor.getString(2));

					Cursor imageCursor = mydb.getRecipePhotos(ing_cursor.getInt(0));
					imageCursor.moveToFirst();
				    ByteArrayInputStream inputStream = new ByteArrayInputStream(imageCursor.getCount() > 0 ? imageCursor.getBlob(0) : new byte[0]);
				    i_recipe_image.add(inputStream);
					imageCursor.close();
				}
				ing_cursor.close();
				mydb.close();
				return "done";
			}
			
	        @Override
	        protected void onPostExecute(String done) {
	        	// If the user has typed while loading, afterTextChanged has already filled the
	        	// activity's lists and adapters for that text, so these initial results are
	        	// discarded. If the user typed and then cleared the box, the length is 0 again and
	        	// they are applied.
	        	if (((EditText) findViewById(R.id.search_text)).getText().length() == 0) {
	        		SearchActivity.this.r_recipe_name = r_recipe_name;
	        		SearchActivity.this.r_recipe_id = r_recipe_id;
	        		SearchActivity.this.r_category_name = r_category_name;
	        		SearchActivity.this.r_recipe_image = r_recipe_image;
	        		SearchActivity.this.i_recipe_name = i_recipe_name;
	        		SearchActivity.this.i_recipe_id = i_recipe_id;
	        		SearchActivity.this.i_ing_name = i_ing_name;
	        		SearchActivity.this.i_recipe_image = i_recipe_image;
	        		lv1.setAdapter(new RecipeListAdapter(SearchActivity.this));
	        		lv2.setAdapter(new IngredientListAdapter(SearchActivity.this));
	        	}
				// The dialog is dismissed in both branches, whether or not the initial results
				// were used.
				progressDialog.dismiss();

	        }

		}.execute();
		
	}
	
	/**
	 * The View parameter matches the signature of a layout click handler. This method hides the
	 * keyboard and reruns both searches for the current text, storing ids, names and categories
	 * only. The image lists are not rebuilt here; the adapters load photos themselves by recipe
	 * id.
	 */
	public void searchAll(View v) {
		
	    // nasconde la tastiera
		EditText myText = (EditText) findViewById(R.id.search_text);
		InputMethodManager imm = (InputMethodManager)getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard unconditionally for this field's window.
		imm.hideSoftInputFromWindow(myText.getWindowToken(), 0);
		
		String searchString=myText.getText().toString();
		
		Cursor recipe_cursor = mydb.searchRecipes(searchString);
		r_recipe_name = new ArrayList<String>();
		r_recipe_id = new ArrayList<Integer>();
		r_category_name = new ArrayList<String>();

		i_recipe_name = new ArrayList<String>();
		i_recipe_id = new ArrayList<Integer>();
		i_ing_name = new ArrayList<String>();

		while (recipe_cursor.moveToNext()) {
			r_recipe_id.add(recipe_cursor.getInt(0));
			r_recipe_name.add(recipe_cursor.getString(1));
			r_category_name.add(recipe_cursor.getString(2));
		}

		recipe_cursor.close();
		mydb.close();

		Cursor ing_cursor = mydb.searchIngredients(searchString);
		while (ing_cursor.moveToNext()) {
			i_recipe_id.add(ing_cursor.getInt(0));
			i_recipe_name.add(ing_cursor.getString(1));
			i_ing_name.add(ing_cursor.getString(2));
		}

		ing_cursor.close();
		mydb.close();					
		lv1.setAdapter(new RecipeListAdapter(SearchActivity.this));
		lv2.setAdapter(new IngredientListAdapter(SearchActivity.this));				
	}
	
	/**
	 * Marks the titles button active and the ingredients button lighter. It shows lv1 and hides
	 * lv2 with GONE, so the hidden list takes no layout space.
	 */
	public void showRecipesResult(View v) {
	    // nasconde la tastiera
		EditText myText = (EditText) findViewById(R.id.search_text);
		InputMethodManager imm = (InputMethodManager)getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myText.getWindowToken(), 0);

		Button titleButton = (Button) findViewById(R.id.titles_button);
		Button ingredientButton = (Button) findViewById(R.id.ingredients_button);
		titleButton.setBackgroundColor(getResources().getColor(R.color.active_green));
		ingredientButton.setBackgroundColor(getResources().getColor(R.color.light_active_green));
		lv1.setVisibility(View.VISIBLE);
		lv2.setVisibility(View.GONE);

	}

	/**
	 * The mirror of showRecipesResult: it highlights the ingredients button, shows lv2 and removes
	 * lv1 from the layout.
	 */
	public void showIngredientsResult(View v) {
	    // nasconde la tastiera
		EditText myText = (EditText) findViewById(R.id.search_text);
		InputMethodManager imm = (InputMethodManager)getSystemService(
		      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(myText.getWindowToken(), 0);
		
		Button titleButton = (Button) findViewById(R.id.titles_button);
		Button ingredientButton = (Button) findViewById(R.id.ingredients_button);
		titleButton.setBackgroundColor(getResources().getColor(R.color.light_active_green));
		ingredientButton.setBackgroundColor(getResources().getColor(R.color.active_green));
		lv1.setVisibility(View.GONE);
		lv2.setVisibility(View.VISIBLE);
		
	}
	
	/**
	 * Draws title matches from the r_ lists; every row uses the same search_row layout.
	 */
	public class RecipeListAdapter extends BaseAdapter {  
		    	
		public RecipeListAdapter(Context context) {
		}

		public int getCount() {
	       return r_recipe_id.size();
	    }

	    public Object getItem(int position) {
	       return null;
	    }

	    public long getItemId(int position) {
	       return 0;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	    	
	    	if (convertView == null)
                convertView=getLayoutInflater().inflate(R.layout.search_row, null);	    	   	
	       
	       convertView.setClickable(true);
	       final int myposition = position;
	       
	       convertView.setOnClickListener( 
	    		   new View.OnClickListener() {
	    		        public void onClick(View v) {
					    	Intent i = new Intent(SearchActivity.this, RecipeActivity.class);
					    	// The recipe id is looked up when the row is clicked, from whatever
					    	// r_recipe_id holds at that time.
					    	i.putExtra("recipe_id", r_recipe_id.get(myposition));
					    	startActivityForResult(i, 1);
	    		        }
	    		   }
	       );
	       
		  TextView textview = (TextView) convertView.findViewById(R.id.recipe_row);
          // long titles get a smaller font
          if (r_recipe_name.get(position).trim().length() > 30) {
              // The size drops by 0.4 for each trimmed character over 30: a 40-character title
              // gives 18 - 10 * 0.4 = 14. The else branch resets the size to 18 because a recycled
              // row may still carry a smaller size from a longer title.
              float textSize=(float) (18-(r_recipe_name.get(position).trim().length() - 30)*0.4); 
              textview.setTextSize(textSize);
          }
          else
        	  textview.setTextSize(18);
		  textview.setText(r_recipe_name.get(position)); 
          
		  TextView catview = (TextView) convertView.findViewById(R.id.category_row);		  
          // The category is shown upper-cased using the default locale's rules.
          catview.setText(r_category_name.get(position).toUpperCase());
          
          RoundedImageView thumb = (RoundedImageView) convertView.findViewById(R.id.thumb);
	      // myposition equals position here; a recipe with no photo row gets an empty image.
	      Cursor imageCursor = mydb.getRecipePhotos(r_recipe_id.get(myposition));
	      imageCursor.moveToFirst();
          ByteArrayInputStream inputStream = new ByteArrayInputStream(imageCursor.getCount() > 0 ? imageCursor.getBlob(0) : new byte[0]);
          // An empty byte array decodes to null, which leaves the thumbnail blank.
          Bitmap pic = BitmapFactory.decodeStream(inputStream);
          BitmapDrawable bmd = new BitmapDrawable(pic);
		  thumb.setImageDrawable(bmd);
		  thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		  // The cursor can be closed here because getBlob has already returned the bytes in a Java
		  // array.
		  imageCursor.close();	  		  
		   
	      return convertView;
	    }    
    } 
    
	/**
	 * Same row layout and photo loading as RecipeListAdapter, but it reads the i_ lists and puts
	 * the matched ingredient name in the category slot.
	 */
	public class IngredientListAdapter extends BaseAdapter {  
    	
		public IngredientListAdapter(Context context) {
		}

		public int getCount() {
	       return i_recipe_id.size();
	    }

	    public Object getItem(int position) {
	       return null;
	    }

	    public long getItemId(int position) {
	       return 0;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	    	
	       if (convertView == null) 
		          convertView = getLayoutInflater().inflate(R.layout.search_row, null);
	       
	       convertView.setClickable(true);
	       final int myposition = position;
	       convertView.setOnClickListener( 
	    		   new View.OnClickListener() {
	    		        public void onClick(View v) {
					    	Intent i = new Intent(SearchActivity.this, RecipeActivity.class);
					    	i.putExtra("recipe_id", i_recipe_id.get(myposition));
					    	startActivityForResult(i, 1);
	    		        }
	    		   }
	       );
	       
		  TextView textview = (TextView) convertView.findViewById(R.id.recipe_row);
          // long titles get a smaller font
          if (i_recipe_name.get(position).trim().length() > 30) {
              // Same shrinking rule as the title list: a 35-character name gives 18 - 5 * 0.4 =
              // 16.
              float textSize=(float) (18-(i_recipe_name.get(position).trim().length() - 30)*0.4); 
              textview.setTextSize(textSize);
          }
          else
        	  textview.setTextSize(18);          
		  textview.setText(i_recipe_name.get(position));  
 	     
		  TextView catview = (TextView) convertView.findViewById(R.id.category_row);
          // The second line of the row names the ingredient that matched, upper-cased.
          catview.setText(i_ing_name.get(position).toUpperCase());
 		   
		  RoundedImageView thumb = (RoundedImageView) convertView.findViewById(R.id.thumb);
	      // The photo is loaded by the recipe id of this ingredient match; with no photo row the
	      // thumbnail stays empty.
	      Cursor imageCursor = mydb.getRecipePhotos(i_recipe_id.get(myposition));
	      imageCursor.moveToFirst();
          ByteArrayInputStream inputStream = new ByteArrayInputStream(imageCursor.getCount() > 0 ? imageCursor.getBlob(0) : new byte[0]);
          Bitmap pic = BitmapFactory.decodeStream(inputStream);
          BitmapDrawable bmd = new BitmapDrawable(pic);
		  thumb.setImageDrawable(bmd);
		  thumb.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		  imageCursor.close();		  		  
		   
	      return convertView;
	    }    
    } 
	  
}
