/*
 * Shows the photos passed from the gallery as a horizontal strip with one screen-wide page per
 * photo. onCreate reads the URL list, captions, user ids and the one-based photo_id from the
 * extras and adds a GalleryLayout to photo_container. GalleryLayout builds the pages starting from
 * photo_id and wrapping round the list, loads each bitmap on its own thread, and snaps scrolling
 * to whole pages through a touch listener and a fling detector. Flings keep photo_id in step with
 * the page. On a configuration change the container is emptied and rebuilt from the current
 * photo_id. Long-pressing a photo opens SinglePhotoActivity with its URL.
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

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class StrutturaPhotoActivity extends BaseActivity {
	private static String TAG="StrutturaPhotoActivity";

	/**
	 * One-based index into mPhotos of the photo on the first page; flings move it forward or back
	 * with the page.
	 */
	private int photo_id = 0;
	private LinearLayout home_icon;
	private Button user_menu_icon;
	
	private  ArrayList<String> mPhotos = new ArrayList<String>();
	private  ArrayList<String> mTexts = new ArrayList<String>();
	private  ArrayList<Integer> mUtenti= new ArrayList<Integer>();
	private int currentPhoto = 0;

	/**
	 * Set from the display size by the one-argument GalleryLayout constructor; width is the width
	 * of every page and the width each photo is scaled to.
	 */
	private int width;
	private int height;
	LinearLayout photo_container;
	
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.struttura_photo);
		super.onCreateDrawer();

		user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);

		
		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		if (home_icon != null)
		{
			home_icon.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					Intent i = new Intent(StrutturaPhotoActivity.this, MenuActivity.class);
					i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		
		Bundle extras = getIntent().getExtras();
		photo_id = extras.getInt("photo_id");

		// These lists keep the indices the gallery gave them, so the same index picks a photo's
		// URL, caption and user id.
		mPhotos   = extras.getStringArrayList("arrayFoto");
		mTexts = extras.getStringArrayList("arrayTexts");
		mUtenti= extras.getIntegerArrayList("arrayUtenti");

		photo_container = (LinearLayout)findViewById(R.id.photo_container);
		
		
		GalleryLayout mGallery = new GalleryLayout(this);
		mGallery.setFeatureItems(mPhotos);
		mGallery.setFadingEdgeLength(0);
		
		photo_container.addView(mGallery);

	}

 
	//metodi per l'utilizzo corretto del cambiamento di orientamento e relativa gestione
    private void unbindDrawables(View view) {
        // Recursively detaches background drawable callbacks and removes every child, leaving the
        // container empty before a new gallery is added.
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

	    // Rebuilding creates a new GalleryLayout, which reads the display size again, so pages
	    // match the new orientation's width.
	    unbindDrawables(findViewById(R.id.photo_container));
	    System.gc();

		
		GalleryLayout mGallery = new GalleryLayout(this);
		mGallery.setFeatureItems(mPhotos);
		photo_container.addView(mGallery);
	}

	
	public class GalleryLayout extends HorizontalScrollView{
	
		/**
		 * mActiveFeature is the zero-based page in view, not an index into the photo list, because
		 * the pages start at photo_id.
		 */
		private ArrayList<String> mItems = new ArrayList<String>();
		private GestureDetector mGestureDetector;
		private int mActiveFeature = 0;
	
		private static final int SWIPE_MIN_DISTANCE = 5;
		/**
		 * Flings slower than this many pixels per second are not treated as page swipes.
		 */
		private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	
	    public GalleryLayout(Context context) {
	        super(context);
	        
			// Only this constructor measures the display; the other two leave width and height
			// unchanged.
			Display display = StrutturaPhotoActivity.this.getWindowManager().getDefaultDisplay();
			width = display.getWidth();
			height = display.getHeight();
			
	    }
	    
	 
	    public GalleryLayout(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	 
	    public GalleryLayout(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }
	    
	    
		public void setFeatureItems(final ArrayList<String> items){
		
			// A HorizontalScrollView takes one child, so all pages go into this single horizontal
			// row.
			LinearLayout internalWrapper = new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			
			addView(internalWrapper);
			
			mItems = items;
			
			
			// Worked example: with 4 photos and photo_id 3, indice starts at 2 and the pages show
			// items 2, 3, 0, 1.
			int indice = photo_id -1;
			
			Log.d(TAG, "indice_photo:"+indice);
			
			for(int i=0; i<items.size(); i++){
			
				// start from the selected photo and wrap around to the first one
				if (indice == items.size())
					indice = 0;
				
				final int myindice=indice;
				
				FrameLayout featureLayout =(FrameLayout)View.inflate(getContext(),R.layout.struttura_photo_row, null);
				// Each page is exactly one display width wide, so page k begins at k times that
				// width.
				featureLayout.setLayoutParams(new FrameLayout.LayoutParams(width,FrameLayout.LayoutParams.FILL_PARENT));

				
				final ImageView mPhoto = (ImageView) featureLayout.findViewById(R.id.picture);
				
				
				final TextView mText = (TextView)featureLayout.findViewById(R.id.text);
		    
			    Thread thread = new Thread(new Runnable() {
		           	
		    			public void run() {
		    				URL immagine_u;
		    				Bitmap immagine_d1 = null;
		    				try {
		    					immagine_u = new URL(items.get(myindice));
		    					
		    					
		    					// decodeStream yields null for data it cannot decode, and a caught
		    					// exception also leaves the bitmap null.
		    					InputStream is = immagine_u.openConnection().getInputStream();
		    					immagine_d1 = BitmapFactory.decodeStream(is);
		    					
		    					

		    				} catch (MalformedURLException e) {
		    					Log.d(TAG, "problemi1");
		    					e.printStackTrace();
		    				} catch (IOException e) {
		    					Log.d(TAG, "problemi2");
		    					e.printStackTrace();
		    				}
		    			
		    				final Bitmap immagine_d = immagine_d1;

		    				runOnUiThread(new Runnable() {
		    					public void run() {
		    						
		    						mPhoto.setImageBitmap(immagine_d);

		    						// With no bitmap the page keeps its layout size and the image
		    						// is cleared.
		    						if (immagine_d == null)
		    							return;
		    						
		    						int img_width = immagine_d.getWidth();
		    						int img_height= immagine_d.getHeight();
		    						// The photo is scaled to the display width, keeping its aspect
		    						// ratio: an 800x600 image on a 480-wide display gives ratio
		    						// 0.75 and a height of 360.
		    						double ratio = (double) img_height / img_width;
		    						double new_height = width * ratio;
		    						
		    						mPhoto.setLayoutParams(new FrameLayout.LayoutParams(width, (int)new_height));
		    						mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    				}
		    			});
		    		}
		    	   	
		    	});
		    		
		    	thread.start();
				
				mPhoto.setClickable(true);
				mPhoto.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						// myindice is captured per page, so each page opens its own photo.
						startActivity(new Intent(StrutturaPhotoActivity.this, SinglePhotoActivity.class).putExtra("photo_path", items.get(myindice)));
						return true;
					}
				});
				
				if (mUtenti.get(myindice) > 0)
				{
					mText.setText(mTexts.get(myindice));
				}
				else
				{
					mText.setVisibility(View.GONE);
				}
				
				internalWrapper.addView(featureLayout);
				
				indice++;
			
			}
			// A release that the detector does not treat as a fling snaps to the nearest page:
			// with pages 480 wide and scrollX 700, (700 + 240) / 480 = 1, so it scrolls to 480.
			// This snap does not change photo_id.
			setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (mGestureDetector.onTouchEvent(event))
					{
						return true;
					} else if ((event.getAction() == MotionEvent.ACTION_UP)
							|| (event.getAction() == MotionEvent.ACTION_CANCEL)) {		
						int scrollX = getScrollX();
						int featureWidth = v.getMeasuredWidth();
						mActiveFeature = ((scrollX + (featureWidth / 2)) / featureWidth);
						int scrollTo = mActiveFeature * featureWidth;
						smoothScrollTo(scrollTo, 0);
						
						return true;
					} else {
						return false;
					}
					
				}
			});
			// The touch listener only reads mGestureDetector when a touch arrives, so creating it
			// after the listener is set is enough.
			mGestureDetector = new GestureDetector(new MyGestureDetector());
		}

	
		class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					// A negative velocityX means a swipe to the left, which moves to the next
					// page. The page index is clamped to the last one, and photo_id only moves
					// with it, wrapping like the pages.
					if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && velocityX <= 0) {
						
						if (mActiveFeature < (mItems.size() - 1))
							photo_id = photo_id % mItems.size() + 1;
		        		
						int featureWidth = getMeasuredWidth();
						mActiveFeature = (mActiveFeature < (mItems.size() - 1))? mActiveFeature + 1:mItems.size() -1;
						smoothScrollTo(mActiveFeature*featureWidth, 0);
						
						Log.d("Fling", "avanti");
						
						return true;
					} else if (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						
						if (mActiveFeature > 0)
							photo_id = (photo_id + mItems.size() - 2) % mItems.size() + 1;
		        		
						int featureWidth = getMeasuredWidth();
						// The page index is clamped at 0 when moving back, and photo_id only moves
						// with it.
						mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
						smoothScrollTo(mActiveFeature*featureWidth, 0);

						Log.d("Fling", "indietro");
						
						return true;
					}
				} catch (Exception e) {
					Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
				}
				// A fling below the velocity threshold, or one that threw, returns false, so the
				// touch listener handles the release as ordinary and snaps to the nearest page.
				return false;
			}
	
		}
	}
}
