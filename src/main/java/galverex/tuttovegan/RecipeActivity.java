/*
 * Shows one recipe, chosen by the recipe_id extra, and lets the user rate it, edit its note,
 * attach or delete a photo, send it by mail and toggle it on the shopping list. onCreate reads the
 * recipe row, its category, its first photo and its ingredients through DatabaseHelper and fills
 * the layout; later user actions write back through the same helper. Child screens are started for
 * a result, and onActivityResult dispatches on the request code: 1 for note text, 2 for a gallery
 * image, 3 for a camera image written to mImageUri. Both image paths scale and rotate the bitmap,
 * show it, and store it as PNG bytes.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class RecipeActivity extends BaseActivity {

	/**
	 * Single helper used for every query and update in this activity.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private int recipe_id;
	private Button user_menu_icon;
	private String recipe_instructions;
	private String recipe_title;
	AlertDialog.Builder ab;
	/**
	 * Item order matters: index 0 opens the gallery and index 1 the camera in the switch inside
	 * addPhoto.
	 */
	final String[] photo_choices = { "Rullino", "Scatta" };
	private Bitmap photo;
	/**
	 * Id of the first stored photo row; stays 0 when the recipe has none.
	 */
	private int photo_id = 0;
	private LinearLayout home_icon;
	/**
	 * Kept as a field after onCreate so sendRecipe can walk the ingredient rows again.
	 */
	private Cursor ingcursor;
	private int chef_id;
	/**
	 * Camera output location; set before launching the capture and read back under request code 3.
	 */
	private Uri mImageUri;
	/**
	 * Current note text, passed to the note editor and to the mail body; replaced when the editor
	 * returns.
	 */
	private String noteText;
	private String chef_name;
	private RatingBar mBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recipe);
		super.onCreateDrawer();

		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);

		// HEADER LOGIC
		home_icon = (LinearLayout) findViewById(R.id.home_icon);

		if (home_icon != null) {

			home_icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {

					Intent i = new Intent(RecipeActivity.this,
							MenuActivity.class);
					// CLEAR_TOP returns to an existing MenuActivity, finishing the activities
					// above it, instead of stacking a new one.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}

		// get the extras
		Bundle extras = getIntent().getExtras();
		// The whole screen is driven from this one id, looked up as a single recipe row.
		recipe_id = extras.getInt("recipe_id");
		Cursor cursor = mydb.getRecipe(recipe_id);

		Log.d("recipe", cursor.getCount() + "");

		// Column 5 is shown as the title, 3 as the description, 7 as the yield, 6 as the note, 1
		// as the rating, 2 as the category id, 4 as the shopping flag, and 8 and 9 for the chef.
		cursor.moveToFirst();

		TextView recipetitleview = (TextView) findViewById(R.id.recipe_title);
		recipetitleview.setText(cursor.getString(5));
		recipe_title = cursor.getString(5);

		TextView recipedescriptionview = (TextView) findViewById(R.id.recipe_description);
		recipedescriptionview.setText(cursor.getString(3));
		recipe_instructions = cursor.getString(3);

		TextView recipeyieldview = (TextView) findViewById(R.id.recipe_yield);
		recipeyieldview.setText(cursor.getString(7));
		String recipeyield = cursor.getString(7);

		TextView recipenoteview = (TextView) findViewById(R.id.recipe_note);
		recipenoteview.setText(cursor.getString(6));
		noteText = cursor.getString(6);

		mBar = (RatingBar) findViewById(R.id.ratingBar);
		// The stored integer rating becomes the star value; 0 means unrated and selects the prompt
		// text below.
		float ratingValue = (float) cursor.getInt(1);
		final TextView ratingdescription = (TextView) findViewById(R.id.rating_description);

		if (ratingValue == (float) 0) {
			ratingdescription
					.setText("Vota questa ricetta per aggiungerla alle Favorite!");
		} else {
			ratingdescription
					.setText("Per cancellare questa ricetta dalle tue favorite, trascina il dito verso sinistra.");
		}

		mBar.setRating(ratingValue);

		// Category name comes from column 1 of the category row whose id is the recipe's column 2.
		Cursor catcursor = mydb.getCategory(cursor.getInt(2));
		catcursor.moveToNext();
		String title = catcursor.getString(1);

		TextView mytitle = (TextView) findViewById(R.id.categoria_label);
		mytitle.setText(title);

		mydb.close();

		// ricperrcare le foto
		Cursor imageCursor = mydb.getRecipePhotos(recipe_id);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Only the first photo row is shown; column 0 holds the encoded image and column 1 its id.
		if (imageCursor.getCount() > 0) {
			imageCursor.moveToFirst();
			photo_id = imageCursor.getInt(1);
			photo = BitmapFactory.decodeStream(new ByteArrayInputStream(
					imageCursor.getBlob(0)));
			// The view height stays proportional to the screen width: a 600x400 image on a
			// 1080-pixel-wide screen gives a ratio of 0.667 and a 720-pixel-high view.
			double ratio = (double) photo.getHeight() / photo.getWidth();

			ImageView recipe_photo = (ImageView) findViewById(R.id.recipe_photo);
			BitmapDrawable bmd = new BitmapDrawable(photo);
			recipe_photo.setImageDrawable(bmd);
			recipe_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			double height = metrics.widthPixels * ratio;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					metrics.widthPixels, (int) height);
			params.topMargin = 10;
			recipe_photo.setLayoutParams(params);
			recipe_photo.setVisibility(View.VISIBLE);
		}

		TableLayout ingtable = (TableLayout) findViewById(R.id.myTableLayout);
		TableRow ingrow;
		int counter = 0;
		ingcursor = mydb.getIngredients(recipe_id);
		while (ingcursor.moveToNext()) {
			LayoutInflater li = getLayoutInflater();
			// Each row is inserted at index counter and then fetched back by that index, so rows
			// keep cursor order ahead of any children already in the table.
			ingtable.addView(li.inflate(R.layout.ingredient_row, null), counter);
			ingrow = (TableRow) ingtable.getChildAt(counter);
			TextView ing_name = (TextView) ingrow
					.findViewById(R.id.ingredient_name);
			TextView ing_amount = (TextView) ingrow
					.findViewById(R.id.ingredient_amount);

			String name = ingcursor.getString(2);
			String name2 = "";
			// Column 4 is optional; null is treated as empty, so only a non-empty value adds the
			// ", " suffix.
			if (ingcursor.getString(4) != null) {
				name2 = ingcursor.getString(4);
			}

			if (!name2.isEmpty()) {
				ing_name.setText(name + ", " + name2);
			} else {
				ing_name.setText(name);
			}
			ing_amount.setText(ingcursor.getString(3));

			TableLayout.LayoutParams p = new TableLayout.LayoutParams(
					TableLayout.LayoutParams.MATCH_PARENT,
					TableLayout.LayoutParams.WRAP_CONTENT, 1);
			ingrow.setLayoutParams(p);
			counter++;
		}
		mydb.close();

		// Chef id is kept for goToChef; column 8 supplies the chef text shown below.
		chef_id = cursor.getInt(9);
		TextView chefdescription = (TextView) findViewById(R.id.chef_description);
		chefdescription.setText(cursor.getString(8));

		Button chef_button = (Button) findViewById(R.id.chef_button);
		chef_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goToChef(v);
			}
		});

		ImageView note_button = (ImageView) findViewById(R.id.note_button);
		note_button.setClickable(true);
		note_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				insertNote(v);
			}
		});

		noteText = cursor.getString(6);

		Button addshopping = (Button) findViewById(R.id.addShoppingButton);
		// Column 4 equal to YES means the recipe is already on the shopping list, so the button
		// starts in remove mode.
		if(cursor.getString(4).equals("YES")){
			addshopping.setBackgroundResource(R.drawable.rimuovi_lista_btn);
			addshopping.setOnClickListener(removeShopping);
			TextView spesa_text = (TextView) findViewById(R.id.spesa_button_text);
			spesa_text.setText("Rimuovi dalla lista della spesa");
		}else{
			addshopping.setBackgroundResource(R.drawable.aggiungi_listaspesa_ricetta_but);
			addshopping.setOnClickListener(addShopping);
			TextView spesa_text = (TextView) findViewById(R.id.spesa_button_text);
			spesa_text.setText("Aggiungi alla lista della spesa");
		}

		// Every change, including a drag back to 0, is written straight to the database, and the
		// hint text is switched to match.
		mBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				
				TextView ratingdescription = (TextView) findViewById(R.id.rating_description);
				Log.d("rating",""+ratingBar.getRating());
				if (ratingBar.getRating() == (float) 0) {
					ratingdescription
							.setText("Vota questa ricetta per aggiungerla alle Favorite!");
				} else {
					ratingdescription
							.setText("Per cancellare questa ricetta dalle tue favorite, trascina il dito verso sinistra");
				}
				mydb.updateRecipeRating(recipe_id, ratingBar.getRating());
				mydb.close();
				
			}
		});

	}

	/**
	 * The same button switches between this listener and removeShopping, so it toggles between
	 * adding and removing without recreating the view.
	 */
	private View.OnClickListener addShopping = new View.OnClickListener() {
		public void onClick(View v) {
			addShoppingList(v);
		}
	};

	private View.OnClickListener removeShopping = new View.OnClickListener() {
		public void onClick(View v) {
			removeShoppingList(v);
		}
	};

	/**
	 * Creates the camera target in a .temp folder under external storage; createTempFile inserts a
	 * unique number between part and ext, so repeated shots never reuse a name.
	 */
	protected File createTemporaryFile(String part, String ext) throws Exception {

		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		return File.createTempFile(part, ext, tempDir);
	}

	/**
	 * Two-level dialog: the first offers add or delete, and add opens a second list built from
	 * photo_choices.
	 */
	public void addPhoto(View v) {
		// dialog aggiungi foto

		ab = new AlertDialog.Builder(this);
		ab.setTitle("Modifica foto");

		CharSequence add = "Aggiungi una nuova foto";
		CharSequence delete = "Elimina foto";

		final AlertDialog.Builder result_alert = new AlertDialog.Builder(this);

		result_alert.setMessage("Scegli cosa fare con questa foto");

		result_alert.setIcon(R.drawable.icon);

		result_alert.setPositiveButton(add,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						ab = new AlertDialog.Builder(RecipeActivity.this);
						ab.setTitle("Aggiungi foto");
						ab.setItems(photo_choices,
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface d,
											int choice) {
										switch (choice) {
										case 0: // gallery
											Intent intent = new Intent(
													Intent.ACTION_GET_CONTENT);
											intent.setType("image/*");
											// Request code 2 routes the picked image to the
											// gallery branch of onActivityResult.
											startActivityForResult(intent, 2);
											break;
										case 1: // camera
											Intent i = new Intent(
													MediaStore.ACTION_IMAGE_CAPTURE);

											File photo = null;
											try {
												// place where to store camera
												// taken picture
												photo = createTemporaryFile(
														"picture", ".jpg");
											} catch (Exception e) {
												Log.v("camera", e.getMessage()
														+ "Can't create file to take picture!");
												// If the temporary file cannot be made, the camera
												// is not launched.
												break;
											}
											// Stored in a field because the camera writes to this
											// file, and the result under code 3 is read back from
											// mImageUri rather than from the returned Intent.
											mImageUri = Uri.fromFile(photo);
											i.putExtra(MediaStore.EXTRA_OUTPUT,
													mImageUri);
											startActivityForResult(i, 3);
											break;
										}
									}
								});
						ab.show();

					}

				});
		result_alert.setNegativeButton(delete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// After deleting, the photo list is queried again: a remaining photo is
						// shown, otherwise the image is cleared.
						mydb.deleteRecipePhoto(recipe_id);

						Cursor imageCursor = mydb.getRecipePhotos(recipe_id);
						if (imageCursor.getCount() > 0) {
							imageCursor.moveToFirst();
							photo_id = imageCursor.getInt(1);
							ByteArrayInputStream is = new ByteArrayInputStream(
									imageCursor.getBlob(0));
							photo = BitmapFactory.decodeStream(is);
							ImageView recipe_photo = (ImageView) findViewById(R.id.recipe_photo);
							BitmapDrawable bmd = new BitmapDrawable(photo);
							recipe_photo.setImageDrawable(bmd);
							recipe_photo.setScaleType(ImageView.ScaleType.CENTER);
						} else {
							ImageView myimg = (ImageView) findViewById(R.id.recipe_photo);
							myimg.setImageDrawable(null);
						}
					}
				});
		AlertDialog alert = result_alert.create();
		alert.show();
	}

	/**
	 * The editor receives the current note as testo and returns the new one under note, with
	 * request code 1.
	 */
	public void insertNote(View v) {
		Intent i = new Intent(this, NoteActivity.class);
		i.putExtra("recipe_id", recipe_id);
		i.putExtra("testo", noteText);
		startActivityForResult(i, 1);
	}

	/**
	 * Shares request code 1 with the note editor, so a RESULT_OK from this screen is handled by
	 * the note branch.
	 */
	public void goToGallery(View v) {
		Intent i = new Intent(this, PhotoActivity.class);
		i.putExtra("recipe_id", recipe_id);
		startActivityForResult(i, 1);
	}

	/**
	 * Builds an HTML body of title, ingredients, optional note and description, then lets the user
	 * pick a mail app from a chooser.
	 */
	public void sendRecipe(View v) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		i.putExtra(Intent.EXTRA_SUBJECT,
				"Una deliziosa ricetta dall'App TuttoVegan per Android");
		String mailText = "";
		mailText += "<strong>" + recipe_title
				+ "</strong><br><br><strong>Ingredienti:</strong><br>";
		// Rewinds to before the first row, since the loop in onCreate left the cursor past the
		// last ingredient.
		ingcursor.moveToPosition(-1);
		while (ingcursor.moveToNext()) {
			String name = ingcursor.getString(2);
			String name2 = "";
			if (ingcursor.getString(4) != null) {
				name2 = ingcursor.getString(4);
			}

			// name and name2 are joined with ", ", as on screen.
			mailText += "<br>" + name + (name2.isEmpty() ? "" : ", " + name2) + " " + ingcursor.getString(3);
		}

		// The note section is left out only when noteText is null; an empty note still adds the
		// heading.
		if (noteText != null) {
			mailText += "<br><br><strong>Note:</strong><br>" + noteText;
		}

		mailText += "<br><br><strong>Descrizione:</strong><br>"
				+ recipe_instructions;
		i.putExtra(Intent.EXTRA_TEXT, mailText);
		// If no app can handle the send intent, a toast is shown instead.
		try {
			startActivity(Intent.createChooser(i, "Invia mail..."));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(RecipeActivity.this,
					"Non ci sono client email installati", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Writes the recipe to the shopping list, then flips the button to remove mode with the
	 * matching listener and label.
	 */
	public void addShoppingList(View v) {
		mydb.addRecipeToShoppingList(recipe_id, recipe_title);
		mydb.close();
		
		Button addshopping = (Button) findViewById(R.id.addShoppingButton);
		addshopping.setBackgroundResource(R.drawable.rimuovi_lista_btn);
		addshopping.setOnClickListener(removeShopping);
		TextView spesa_text = (TextView) findViewById(R.id.spesa_button_text);
		spesa_text.setText("Rimuovi dalla lista della spesa");
	}
	
	/**
	 * Removal needs confirmation; only the SI button deletes and restores add mode, while NO just
	 * closes the dialog.
	 */
	public void removeShoppingList(View v) {
		CharSequence siButton = "SI";
		CharSequence noButton = "NO";
		final AlertDialog.Builder result_alert = new AlertDialog.Builder(this);
		result_alert.setTitle("Attenzione!");
		result_alert
				.setMessage("Sei sicuro di voler rimuovere gli ingredienti dalla lista della spesa?");

		result_alert.setPositiveButton(siButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mydb.removeRecipeFromShoppingList(recipe_id);						
						mydb.close();
						
						Button addshopping = (Button) findViewById(R.id.addShoppingButton);
						addshopping.setBackgroundResource(R.drawable.aggiungi_listaspesa_ricetta_but);
						addshopping.setOnClickListener(addShopping);
						TextView spesa_text = (TextView) findViewById(R.id.spesa_button_text);
						spesa_text.setText("Aggiungi alla lista della spesa");
					}
				});
		result_alert.setNegativeButton(noButton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = result_alert.create();
		alert.show();
	}

	/**
	 * Dispatches on the request code used when the child activity was started; results other than
	 * RESULT_OK are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == 1) {

			if (resultCode == RESULT_OK) {
				// Request code 1 is also used by goToGallery and goToChef, so any of them
				// returning RESULT_OK lands here.
				String newText = data.getStringExtra("note");
				TextView recipenoteview = (TextView) findViewById(R.id.recipe_note);
				recipenoteview.setText(newText);
				noteText = newText;
			}
		}
		
		if (requestCode == 2) {
			if (resultCode == RESULT_OK) {

				Uri uri = data.getData();
				Bitmap bitmapOrg = null;

				try {
					bitmapOrg = MediaStore.Images.Media.getBitmap(
							RecipeActivity.this.getContentResolver(), uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// A failed load leaves nothing to show or store, so the result is dropped.
				if (bitmapOrg == null)
					return;

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				int width = bitmapOrg.getWidth();
				int height = bitmapOrg.getHeight();
				int newWidth;
				int newHeight;

				// set the new height and width, resizing based on image
				// orientation
				if (width > height) {
					// Landscape images are scaled to the screen width in pixels times density/160,
					// with the height following the aspect ratio; for example, 2000x1000 on a
					// 720-pixel, 320 dpi screen gives ceil(720*2.0)=1440 by 1440*1000/2000=720.
					newWidth = (int) Math.ceil(metrics.widthPixels
							* (metrics.densityDpi / 160.0));
					newHeight = (newWidth * height) / width;
				} else {
					// Portrait or square images get a fixed height of 300; for example, 1000x2000
					// gives newWidth 1000*300/2000=150.
					newHeight = 300;
					newWidth = (width * newHeight) / height;
				}

				// calculate the scale

				float scaleWidth = ((float) newWidth) / width;
				// The factors map the original size onto the new one; in the landscape example
				// 1440/2000 gives 0.72 on both axes.
				float scaleHeight = ((float) newHeight) / height;
				// createa a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map

				matrix.postScale(scaleWidth, scaleHeight);

				// Only the degree values 90, 180 and 270 rotate; -1 or any other value leaves the
				// rotation at 0.
				int orientation = getOrientation(this, uri);
				int rotationAngle = 0;
				if (orientation == 90)
					rotationAngle = 90;
				if (orientation == 180)
					rotationAngle = 180;
				if (orientation == 270)
					rotationAngle = 270;

				matrix.postRotate(rotationAngle);

				// Scaling and rotation are applied in one pass over the full source bitmap, with
				// filtering.
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
						width, height, matrix, true);

				BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);

				ImageView recipe_photo = (ImageView) findViewById(R.id.recipe_photo);
				recipe_photo.setImageDrawable(bmd);
				recipe_photo.setScaleType(ImageView.ScaleType.CENTER);
				// photo is replaced so the shown image and the stored bytes come from the same
				// bitmap.
				photo = resizedBitmap;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = 10;
				params.gravity = Gravity.CENTER_HORIZONTAL;
				recipe_photo.setLayoutParams(params);

				recipe_photo.setVisibility(View.VISIBLE);

				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument 100 does not change the output.
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
				byte[] bArray = blob.toByteArray();

				Log.d("blob", bArray.toString());

				// Stores the new image as a photo row for this recipe.
				mydb.insertImage(recipe_id, bArray);
				mydb.close();
			}
		}

		if (requestCode == 3) {

			if (resultCode == RESULT_OK) {

				ContentResolver cr = getContentResolver();
				Bitmap bitmapOrg = null;
				try {
					/**
					 * here you specify the way you want to retrieve the image.
					 * What I'm doing here, is getting a bitmap directly.
					 */
					bitmapOrg = MediaStore.Images.Media.getBitmap(cr, mImageUri);
				} catch (Exception e) {
					// Any load failure, including a missing file, shows a toast and stops before
					// touching the view or the database.
					Toast.makeText(RecipeActivity.this, "Errore nel caricamento",
							Toast.LENGTH_SHORT).show();
					Log.d("camera", "Failed to load", e);
					return;
				}

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				int width = bitmapOrg.getWidth();
				int height = bitmapOrg.getHeight();
				int newWidth;
				int newHeight;

				// set the new height and width, resizing based on image
				// orientation
				if (width > height) {
					newWidth = (int) Math.ceil(metrics.widthPixels
							* (metrics.densityDpi / 160.0));
					newHeight = (newWidth * height) / width;
				} else {
					newHeight = 300;
					newWidth = (width * newHeight) / height;
				}

				// calculate the scale

				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				// createa a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map

				matrix.postScale(scaleWidth, scaleHeight);

				int orientation = getOrientation(RecipeActivity.this, mImageUri);

				// both EXIF orientation codes and degree values are accepted
				int rotationAngle = 0;
				// For example, EXIF ORIENTATION_ROTATE_90 (value 6) and a media-store value of 90
				// both give a 90-degree turn.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
				case 90:
					rotationAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
				case 180:
					rotationAngle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
				case 270:
					rotationAngle = 270;
					break;
				}

				matrix.postRotate(rotationAngle);

				Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
						width, height, matrix, true);

				BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);

				ImageView recipe_photo = (ImageView) findViewById(R.id.recipe_photo);
				recipe_photo.setImageDrawable(bmd);
				recipe_photo.setScaleType(ImageView.ScaleType.CENTER);
				photo = resizedBitmap;

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.topMargin = 10;
				params.gravity = Gravity.CENTER_HORIZONTAL;
				recipe_photo.setLayoutParams(params);

				recipe_photo.setVisibility(View.VISIBLE);

				ByteArrayOutputStream blob = new ByteArrayOutputStream();
				resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, blob);
				byte[] bArray = blob.toByteArray();

				Log.d("blob", bArray.toString());

				// Same storage step as the gallery branch.
				mydb.insertImage(recipe_id, bArray);
				mydb.close();

			}
		}
	}

	/**
	 * Asks the content provider for the media-store orientation column; exactly one row gives its
	 * degree value, and any other row count gives -1.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);

		// With a null cursor, EXIF is read from the URI path instead, which returns an EXIF
		// orientation code rather than degrees, or ORIENTATION_NORMAL when the tag is absent.
		if (cursor == null) {
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(photoUri.getPath());
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		}
		if (cursor.getCount() != 1) {
			return -1;
		}

		cursor.moveToFirst();
		return cursor.getInt(0);
	}

	
	
	/**
	 * Opens the chef screen for the chef_id read from the recipe row in onCreate.
	 */
	public void goToChef(View v) {
		Log.d("recipe", "chefclik");
		Intent i = new Intent(this, ChefActivity.class);
		i.putExtra("chef_id", chef_id);
		startActivityForResult(i, 1);
	}
}
