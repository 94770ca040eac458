/*
 * Shows the photos stored for one recipe in a horizontal gallery, with a row of dot indicators
 * that highlights the selected photo. onCreate reads the recipe id from the launching intent,
 * loads the photo rows from the database once and fills two parallel lists, photo ids and decoded
 * drawables, both indexed by gallery position. The inner adapter serves drawables from that list,
 * while the selection listener recolors the dots and the click listener opens a dialog that acts
 * on the photo id at the clicked position. Either dialog choice updates the database, then returns
 * to the recipe screen and finishes this activity.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class PhotoActivity extends BaseActivity {

    // set up database
    private DatabaseHelper mydb = new DatabaseHelper(this);
    private static TextView[] page_text;
    private LinearLayout count_layout;
    private Button user_menu_icon;
    private LinearLayout home_icon;
    private int recipe_id;
    /**
     * photoIds and mImageIds are filled together in one loop, so they keep the same length and
     * order and a gallery position maps to both.
     */
    private ArrayList<Integer> photoIds = new ArrayList<Integer>();
    private ArrayList<BitmapDrawable> mImageIds = new ArrayList<BitmapDrawable>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo);
        super.onCreateDrawer();
        // Menu
        user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);

        home_icon =(LinearLayout)findViewById(R.id.home_icon);
        // The home button may be absent from the layout, so its listener is attached only when the
        // view is found.
        if (home_icon != null) {
            home_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent menu = new Intent(PhotoActivity.this, MenuActivity.class);
                    // CLEAR_TOP brings an existing MenuActivity in the task back to the front and
                    // closes the activities above it, instead of stacking a new copy.
                    menu.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(menu);
                }
            });
        }

        // Get recipe_id
        recipe_id = getIntent().getExtras().getInt("recipe_id");
        count_layout  = (LinearLayout) findViewById (R.id.image_count);

        // Each row holds the image bytes in column 0 and the photo id in column 1.
        Cursor db_result = mydb.getRecipePhotos(recipe_id);
        // Copied into a final local so the anonymous selection listener can read it later.
        final int count_qry = db_result.getCount();

        // With no photos, no dots, adapter or listeners are set up.
        if (db_result.getCount() > 0) {

            // One dot per photo: three rows give three dots at indexes 0 to 2, matching the
            // gallery positions.
            page_text = new TextView[db_result.getCount()];
            for (int i = 0; i < db_result.getCount(); i++) {

                page_text[i] = new TextView(this);
                page_text[i].setText(".");
                page_text[i].setTextSize(100);
                page_text[i].setTypeface(null, Typeface.BOLD);
                page_text[i].setTextColor(getResources().getColor(R.color.ccc));
                count_layout.addView(page_text[i]);
            }

            // Fill up the arraylist
            while (db_result.moveToNext()) {

                photoIds.add(db_result.getInt(1));

                ByteArrayInputStream inStream = new ByteArrayInputStream(db_result.getBlob(0));
                Bitmap img = BitmapFactory.decodeStream(inStream);
                BitmapDrawable bmd = new BitmapDrawable(img);
                mImageIds.add(bmd);
            }

            // Setup the Gallery
            Gallery gallery = (Gallery) findViewById(R.id.gallery);
            gallery.setAdapter(new ListAdapter(this));
            gallery.setPadding(0, 0, 0, 0);
            gallery.setGravity(Gravity.TOP);

            gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int
                        position, long id) {

                    // Every dot is reset to the inactive color before the selected one is colored,
                    // so only one dot is highlighted at a time.
                    for (int i = 0; i < count_qry; i++) {

                        page_text[i].setTextColor(getResources().getColor(R.color.ccc));
                    }

                    // position can index page_text directly because the adapter has exactly one
                    // item per cursor row.
                    page_text[position].setTextColor(getResources().getColor(R.color.active_green));
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            // Clicking a photo offers to make it the main photo or to delete it
            gallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View convertView,
                                        int position, long id) {

                    // Copied into a final local so the button listeners, created now but run
                    // later, see the clicked position.
                    final int myposition = position;
                    CharSequence add = "Imposta come foto principale";
                    CharSequence delete = "Elimina foto";

                    AlertDialog.Builder resultAlert = new AlertDialog.Builder(PhotoActivity.this);
                    resultAlert.setMessage("Scegli cosa fare con questa foto");
                    resultAlert.setIcon(R.drawable.icon);
                    //set positive button
                    resultAlert.setPositiveButton(add, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                                //Set this photo as the recipe's main photo in db
                                mydb.setAsFirstPhoto(photoIds.get(myposition),recipe_id);

                                // Go to recipe page
                                Intent myIntent = new Intent(PhotoActivity.this, RecipeActivity.class);
                                myIntent.putExtra("recipe_id", recipe_id);
                                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(myIntent);
                                // Finishing removes this screen, so going back from the recipe
                                // page does not land on a photo list that no longer matches the
                                // database.
                                finish();

                        }
                    });
                    // set negative button
                    resultAlert.setNegativeButton(delete, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // The photo is deleted by its database id, taken from the parallel
                            // list at the clicked position.
                            mydb.deletePhoto(photoIds.get(myposition));
                            // Go to recipe page
                            Intent myIntent = new Intent(PhotoActivity.this, RecipeActivity.class);
                            myIntent.putExtra("recipe_id", recipe_id);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(myIntent);
                            finish();

                        }
                    });
                    resultAlert.show();
                }
            });
        }
    }

    /**
     * Closes this screen and returns to whatever launched it, without changing any photo.
     */
    public void backGallery(View view) {

        finish();
    }

    // Adapter for our image files.
    public class ListAdapter extends BaseAdapter {

        int mGalleryItemBackground;
        private Context mContext;

        public ListAdapter(Context c) {
        }

        /**
         * The count comes from the decoded drawables, so the gallery shows one view per loaded
         * row.
         */
        public int getCount() {

            return mImageIds.size();

        }

        /**
         * The position itself serves as both item and id, so no database id is exposed through the
         * adapter.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView i;
            // A view handed back by the gallery is reused, and only its drawable, layout and scale
            // type are reset.
            if (convertView!=null) {
                i = (ImageView) convertView;
                Log.d("gallery","recycle");
            }
            else {
                i = new ImageView(PhotoActivity.this);
                Log.d("gallery", "create view");
            }
            i.setImageDrawable(mImageIds.get(position));
            // Layout params are reapplied to recycled views too, so each image fills the gallery.
            i.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
            i.setScaleType(ImageView.ScaleType.FIT_CENTER);

            return i;

        }

    }
}
