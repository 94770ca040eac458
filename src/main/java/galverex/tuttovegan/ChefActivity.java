/*
 * Shows one chef's profile and that chef's recipes. onCreate takes the chef id from the launching
 * intent and loads the chef row from DatabaseHelper. It fills a header with the name, a shortened
 * description and an image, then places that header above a ListView. The inner adapter reads the
 * parallel recipe_id and recipe_name lists filled from the chef's recipe cursor, and tapping a row
 * opens RecipeActivity. goToBlog reads the chef cursor kept in a field.
 */
package galverex.tuttovegan;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ChefActivity extends BaseActivity {

	private DatabaseHelper mydb = new DatabaseHelper(this);
	private ArrayList<String> recipe_name = new ArrayList<String>();
	private ArrayList<Integer> recipe_id = new ArrayList<Integer>();
	private BaseAdapter myAdapter;
	private ListView listview;
	private Cursor chefCursor;
	private int chef_id;
	private View headerView;
	private Button user_menu_icon;
	private LinearLayout home_icon;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chef_recipes_list);
		super.onCreateDrawer();

		listview = (ListView) findViewById(R.id.list);

		// The launching intent must carry an int extra "chef_id"; with no extras at all,
		// getExtras() returns null and this line throws.
		this.chef_id = getIntent().getExtras().getInt("chef_id");
		this.chefCursor = mydb.getChef(chef_id);
		// Moves to the chef row; columns 1 to 4 are then read as name, description, image file
		// name and blog URL.
		chefCursor.moveToFirst();

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.header_chef, null, false);

		user_menu_icon = (Button) headerView.findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);

		home_icon = (LinearLayout) headerView.findViewById(R.id.home_icon);
		if (home_icon != null) {
			home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(ChefActivity.this, MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}

		TextView chef_name = (TextView) headerView.findViewById(R.id.chef_name);
		chef_name.setText(chefCursor.getString(1));

		TextView chef_description = (TextView) headerView.findViewById(R.id.chef_description);
		// Long descriptions are cut to 150 characters plus "...", so a 200-character text shows as
		// 153 characters.
		if (chefCursor.getString(2).length() > 150) {
			chef_description.setText(chefCursor.getString(2).substring(0, 150) + "...");
		} else {
			chef_description.setText(chefCursor.getString(2));
		}

		ImageView chef_image = (ImageView) headerView.findViewById(R.id.chef_image);
		String image_name = chefCursor.getString(3);

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The image is read from the app's private file storage by the name in column 3, not
			// from the APK assets.
			Bitmap imageRes = BitmapFactory.decodeStream(openFileInput(image_name));
			chef_image.setImageBitmap(imageRes);
			// Width is a fraction of the screen, for example 1080 px / 2.5 = 432 px, and height
			// follows the image.
			chef_image.setLayoutParams(new LinearLayout.LayoutParams((int) Math.round(metrics.widthPixels / 2.5), LinearLayout.LayoutParams.WRAP_CONTENT));
			chef_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d("chef", "image not found: " + image_name);
		}

		// Adds the header before setAdapter.
		listview.addHeaderView(headerView);

		myAdapter = new ListAdapter(this);
		listview.setAdapter(myAdapter);

		Cursor recipeCursor = mydb.getChefRecipesList(chef_id);
		// The lists fill after setAdapter; the adapter reads them only when it draws rows. Both
		// lists grow together, so an index names the same recipe in each.
		while (recipeCursor.moveToNext()) {
			recipe_id.add(recipeCursor.getInt(0));
			recipe_name.add("   " + recipeCursor.getString(1));
		}

		mydb.close();

	}

	private Bitmap getBitmapFromAsset(String strName) throws IOException {
		AssetManager assetManager = getAssets();

		// An asset that cannot be opened throws IOException to the caller.
		InputStream istr = assetManager.open(strName);
		Bitmap bitmap = BitmapFactory.decodeStream(istr);

		return bitmap;

	}

	public void goToBlog(View v) {
		// Opens the chef's blog URL from column 4 in whatever app handles ACTION_VIEW.
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(chefCursor.getString(4)));
		startActivity(browse);
	}

	public class ListAdapter extends BaseAdapter {

		public ListAdapter(Context c) {

		}

		@Override
		public int getCount() {
			return recipe_id.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		} 

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Recycled rows keep their old listener until it is replaced below, so the
				// captured position always matches the current row.
				convertView = getLayoutInflater().inflate(R.layout.recipe_row_no_image, null);
			}

			convertView.setClickable(true);
			final int myposition = position;
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent i = new Intent(ChefActivity.this, RecipeActivity.class);
					i.putExtra("recipe_id", recipe_id.get(myposition));
					// Starts the recipe screen with request code 1.
					startActivityForResult(i, 1);
				}
			});
			TextView textview = (TextView) convertView.findViewById(R.id.recipe_row);
			textview.setText(recipe_name.get(position));
			return convertView;
		}

	}

}
