/*
 * Shows a horizontally paged photo viewer. Photo URLs, captions and a 1-based starting photo
 * number arrive as intent extras, and GalleryLayout builds one screen-wide page per photo,
 * beginning at that photo and wrapping round to the first. Each page downloads its bitmap on its
 * own thread and hands it to the UI thread, which sizes the ImageView to the screen width at the
 * image's aspect ratio. A long press opens SinglePhotoActivity with that photo's URL. Flings move
 * one page at a time, and releasing the finger snaps to the nearest page. On a configuration
 * change the container is emptied and the gallery is rebuilt from the same lists.
 */
package galverex.tuttovegan;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class UtentePhotoActivity extends BaseActivity {
	private static String TAG = "StrutturaPhotoActivity";
	private int photo_id = 0; //id foto a cui ha cliccato nella lista
	private ArrayList<String> mPhotos = new ArrayList<String>();
	private ArrayList<String> mTexts = new ArrayList<String>();
	private ArrayList<Integer> mTipi = new ArrayList<Integer>();
	private int currentPhoto = 0;  //foto che sta caricando
	private Button user_menu_icon;
	private LinearLayout home_icon;

	/**
	 * Screen size in pixels, written by GalleryLayout's one-argument constructor and read as the
	 * page and image width.
	 */
	private int width;
	private int height;
	
	LinearLayout photo_container;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.struttura_photo);

		super.onCreateDrawer();

		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);

		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		if (home_icon != null){
			home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(UtentePhotoActivity.this,MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}

		//riceve dall'attività precedente
		Bundle extras = getIntent().getExtras();		
		// The starting intent must carry extras. photo_id must lie between 1 and the photo count,
		// and arrayTexts must be at least as long as arrayFoto, because setFeatureItems indexes
		// both lists with the same index.
		photo_id = extras.getInt("photo_id"); 
		mPhotos = extras.getStringArrayList("arrayFoto");
		mTexts = extras.getStringArrayList("arrayTexts");

		//gallery per vedere le foto
		photo_container = (LinearLayout) findViewById(R.id.photo_container); 
		// The one-argument constructor records the screen size, which setFeatureItems needs next
		// for the page widths.
		GalleryLayout mGallery = new GalleryLayout(this);
		mGallery.setFeatureItems(mPhotos);
		mGallery.setFadingEdgeLength(0);
		photo_container.addView(mGallery);
		Toast.makeText(getApplicationContext(), "Per lo zoom premere a lungo sulla foto", Toast.LENGTH_SHORT).show();

	}
	
	
    /**
     * Depth-first pass: it detaches every background drawable's callback so the drawable no longer
     * refers to its view. Each group's children are visited before that group is emptied.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After the container is emptied, a fresh gallery is built. Its constructor reads the
		// display size again, so the pages match the new orientation.
		unbindDrawables(findViewById(R.id.photo_container));
		System.gc();
		GalleryLayout mGallery = new GalleryLayout(this);
		mGallery.setFeatureItems(mPhotos);
		photo_container.addView(mGallery);

	}

	public class GalleryLayout extends HorizontalScrollView {
		private static final int SWIPE_MIN_DISTANCE = 5;
		/**
		 * A fling counts only above 300 px/s horizontally; slower releases fall through to
		 * snapping.
		 */
		private static final int SWIPE_THRESHOLD_VELOCITY = 300;
		private ArrayList<String> mItems = new ArrayList<String>();
		private GestureDetector mGestureDetector;
		/**
		 * Index of the visible page in display order, where 0 is the starting photo, not its index
		 * in the item list.
		 */
		private int mActiveFeature = 0; 

		/**
		 * Only this constructor updates the activity's width and height; the other two leave them
		 * as they were last set.
		 */
		public GalleryLayout(Context context) {
			super(context);
			Display display = getWindowManager().getDefaultDisplay(); 
			width = display.getWidth();  // deprecated
			height = display.getHeight();  // deprecated
		}

		public GalleryLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public GalleryLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public void setFeatureItems(ArrayList<String> items) {
			LinearLayout internalWrapper = new LinearLayout(getContext());
			// A single horizontal row holds every page side by side inside the scroll view.
			internalWrapper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			addView(internalWrapper);
			mItems = items;
			// Example: with photo_id 3 and 5 photos, the pages show items 2, 3, 4, 0 and 1. The
			// check at the top of the loop wraps only once, so the start must already lie between
			// 0 and size - 1.
			int indice =  photo_id-1; //perchè l'array parte da 0 - nel db parte da 1
			Log.d(TAG,"indice_photo:"+indice);
			for (int i=0; i < items.size();i++){
				if (indice == items.size()) { indice = 0; }
				// Frozen copy for the thread, the long-press listener and the caption lookup,
				// since indice keeps changing.
				final int myindice = indice;
				// Add the thumbnail
				FrameLayout featureLayout = (FrameLayout) inflate(getContext(), R.layout.struttura_photo_row, null);
				// Each page is exactly one screen width wide, so page n begins at scroll offset n
				// × width.
				featureLayout.setLayoutParams(new LayoutParams(width, FrameLayout.LayoutParams.FILL_PARENT));
				final ImageView mPhoto = (ImageView) featureLayout.findViewById(R.id.picture);
				final TextView mText = (TextView) featureLayout.findViewById(R.id.text);
				
				// One thread per photo, started at once; downloads may finish in any order.
				new Thread(new Runnable(){
					@Override
					public void run(){
						Bitmap immagine_d1 = null;
						try {
							URL immagine_u = new URL(items.get(myindice));
							// A malformed URL, an I/O failure or undecodable data leaves the
							// bitmap null.
							immagine_d1 = BitmapFactory.decodeStream(immagine_u.openConnection().getInputStream());
						} catch (MalformedURLException e) {
							Log.d(TAG, "problemi1");
							e.printStackTrace();
						} catch (IOException e) {
							Log.d(TAG, "problemi2");
							e.printStackTrace();
						}
						final Bitmap immagine_d = immagine_d1;
						
						// Views may only be changed on the UI thread, so the result is posted back
						// there.
						runOnUiThread(new Runnable(){
							
							@Override
							public void run(){
								mPhoto.setImageBitmap(immagine_d);
								// download o decodifica falliti
								if (immagine_d == null) {
									return;
								}
								double ratio = (double) immagine_d.getHeight()/immagine_d.getWidth();
								// The height is width multiplied by height/width, e.g. width 720
								// and an 800x600 image give 540.
								double height = width*ratio;
								mPhoto.setLayoutParams(new LayoutParams(width, (int) height));
								// The box already has the image's proportions, so CENTER_CROP
								// fills it with little or no cropping.
								mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						});

					}
				}).start();
				mPhoto.setClickable(true);
				mPhoto.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						// Passes this page's URL under the key photo_path.
						startActivity(new Intent(UtentePhotoActivity.this, SinglePhotoActivity.class).putExtra("photo_path", items.get(myindice)));
						return true;
					}
				});
				// The caption comes from mTexts at the same index as the photo.
				String text = mTexts.get(myindice);
				mText.setText(text);
				internalWrapper.addView(featureLayout);
				indice++;
				
			} //fine for foto
			
			// Set touch listener
			setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// The detector sees every event first. mGestureDetector is assigned right
					// after this listener is installed, before any touch can arrive.
					if (mGestureDetector.onTouchEvent(event)) {
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						// Check if we need to scroll either left or right
						int scrollX = getScrollX();
						// The view's own width is used as the page width, which matches the pages
						// only while the gallery spans the screen.
						int featureWidth = v.getMeasuredWidth();
						// Rounds to the nearest page. For example, width 720 and scrollX 1100 give
						// (1100 + 360) / 720 = 2, so the view scrolls to 1440.
						mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
						int scrollTo = mActiveFeature * featureWidth;
						smoothScrollTo(scrollTo, 0);

						return true;
					} else {
						return false;
					}
				}
			});
			// Set gesture detector
			mGestureDetector = new GestureDetector(new MyGestureDetector());
		}

		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				try {
					// A negative horizontal velocity means the finger moved left, which advances
					// to the next page.
					if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
							&& velocityX <= 0) {
						// photo_id changes here but the page order is already built, so it only
						// matters if setFeatureItems runs again. It moves only with the page,
						// wrapping like the pages.
						if (mActiveFeature < (mItems.size() - 1))
							photo_id = photo_id % mItems.size() + 1;
						// Swipe left (next)

						int featureWidth = getMeasuredWidth();
						// Clamps at the last page; the displayed pages do not wrap.
						mActiveFeature = (mActiveFeature < (mItems.size() - 1)) ? mActiveFeature + 1: mItems.size() - 1;
						smoothScrollTo(mActiveFeature * featureWidth, 0);
						Log.d("Fling", "avanti");
						return true;
					} else if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// With 5 photos, the forward step maps 5 to 1. This backward step maps 1
						// to (1 + 5 - 2) % 5 + 1 = 5 and 3 to 2.
						if (mActiveFeature > 0)
							photo_id = (photo_id + mItems.size() - 2) % mItems.size() + 1;
						// Swipe right (previous)
						int featureWidth = getMeasuredWidth();
						mActiveFeature = (mActiveFeature > 0) ? mActiveFeature - 1: 0;
						smoothScrollTo(mActiveFeature * featureWidth, 0);
						Log.d("Fling", "indietro");
						return true;
					}
				} catch (Exception e) {
					// Any exception is logged and the fling is reported as unhandled, so the touch
					// listener falls back to snapping on release.
					Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
				}
				return false;
			}
		}
	}

}
