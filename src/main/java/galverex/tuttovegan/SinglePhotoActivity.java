/*
 * Shows one gallery photo at full width in a zoomable view. onCreate reads the photo URL from the
 * launching intent and downloads and decodes it on a background thread. Back on the UI thread it
 * stores the bitmap in photo_bitmap and adds a view sized to the screen width and the image's
 * aspect ratio. onConfigurationChanged tears down and rebuilds the layout, reusing photo_bitmap
 * instead of downloading again.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
*
* Questa classe genera la attivita' che mostra a tutto schermo le immagini della
* galleria fotografica.
*
*/
public class SinglePhotoActivity extends BaseActivity {
 /**
  * Holds the image URL read from the "photo_path" extra.
  */
 private String photo_id="";
 /**
  * Null until the download decodes successfully; onConfigurationChanged reuses it.
  */
 private Bitmap photo_bitmap;
 private ArrayList<Integer> mPhotos = new ArrayList<Integer>();
 private int currentPhoto = 0;
 private int width;
 private int height;
 LinearLayout photo_container;
 private LinearLayout home_icon;
 private Button user_menu_icon;

 
 
 @Override
 public void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.struttura_zoom);
     super.onCreateDrawer();
     user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
  	 user_menu_icon.setOnClickListener(open_menu);
     home_icon = (LinearLayout) findViewById(R.id.home_icon);
     if(home_icon!=null){
         home_icon.setOnClickListener(new View.OnClickListener() {
	 	      @Override
	 	      public void onClick(View arg0) {
	 	       Intent i = new Intent(SinglePhotoActivity.this,MenuActivity.class);
	 	       i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 	       startActivity(i);
	 	      }
	 	     });
	 }
     Display display = getWindowManager().getDefaultDisplay(); 
     width = display.getWidth(); 
     height = display.getHeight();
     // getExtras() returns null when the intent has no extras, so the launching intent must carry
     // "photo_path".
     photo_id=getIntent().getExtras().getString("photo_path");
     photo_container = (LinearLayout) findViewById(R.id.photo_container);
     		final ImageViewTouch mPhoto = new ImageViewTouch(this,null);
             // scarica l'immagine in background e la mostra sul thread UI
             new Thread(new Runnable(){
            	public void run(){
                   Bitmap immagine_d1=null;
             	   // A malformed URL or an I/O failure is only printed, and decodeStream returns
             	   // null for undecodable data; either way the bitmap stays null.
             	   try {
					URL immagine_u = new URL(photo_id);
					immagine_d1= BitmapFactory.decodeStream(immagine_u.openConnection().getInputStream());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
             	   final Bitmap immagine_d=immagine_d1;
             	   
             	   // Views may only be touched on the UI thread, so the result is handed back
             	   // here. A null result adds no view and leaves the container empty.
             	   runOnUiThread(new Runnable(){
                public void run(){
                	 if (immagine_d == null) {
                		 return;
                	 }
                	 photo_bitmap = immagine_d;
                	 mPhoto.setImageBitmap(immagine_d);
                	 // Worked example: an 800 by 600 image on a 1080 pixel wide screen gives a
                	 // ratio of 0.75 and a height of 810.
                	 double ratio=((double) immagine_d.getHeight()/immagine_d.getWidth());
                	 double height=width*ratio;
        		     
                	 mPhoto.setLayoutParams(new ViewGroup.LayoutParams(width,(int) height));
                     mPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                     photo_container.addView(mPhoto);
	 }
	    });
    	
	}
    }).start();
             // The hint appears at once, before the download completes.
             Toast.makeText(getApplicationContext(), "Per tornare alla gallery premi il pulsante indietro",Toast.LENGTH_SHORT).show();
    }
  
     /**
      * Walks the tree depth first, detaching each background's callback and then emptying every
      * ViewGroup before setContentView replaces the layout.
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
     unbindDrawables(findViewById(R.id.photo_container));
     System.gc();
     setContentView(R.layout.struttura_zoom);
	 Display display = getWindowManager().getDefaultDisplay(); 
     width = display.getWidth(); 
     height = display.getHeight();
     photo_container = (LinearLayout) findViewById(R.id.photo_container);
     ImageViewTouch mPhoto = new ImageViewTouch(this,null);
     // Shows again the bitmap downloaded from the URL in onCreate.
     mPhoto.setImageBitmap(photo_bitmap);
     // A height of -1 is MATCH_PARENT, so after the change the photo fills the container's height
     // instead of the aspect-ratio height.
     ViewGroup.LayoutParams params= new ViewGroup.LayoutParams(width,-1);
     mPhoto.setLayoutParams(params);
     photo_container.addView(mPhoto);
	
    }
}
