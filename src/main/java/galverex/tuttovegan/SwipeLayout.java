/*
 * A horizontal scroller that shows one page per in-app product, each page as wide as the screen,
 * and snaps from page to page. setFeatureItems builds the pages from the given lists and wires
 * each buy button to the owning InappActivity. It then installs a touch listener that first offers
 * each event to a GestureDetector. A fast enough horizontal fling moves one page, and otherwise
 * lifting the finger snaps to the nearest page. mActiveFeature is the page index shared by both
 * the fling and the snap paths.
 */
package galverex.tuttovegan;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SwipeLayout extends HorizontalScrollView{
     
        private ArrayList<String> inapp_names = new ArrayList<String>();
        private ArrayList<String> inapp_descriptions = new ArrayList<String>();
        private ArrayList<String> inapp_prices = new ArrayList<String>();
        private ArrayList<String> inapp_ids = new ArrayList<String>();
        private ArrayList<String> inapp_files = new ArrayList<String>();
        /**
         * Set only by the one-argument constructor, which needs an InappActivity as its context;
         * the buy buttons call inappPurchase on it.
         */
        private InappActivity my_ref = null;
        
        private GestureDetector mGestureDetector;
        /**
         * A fling counts only with more than 5 px of horizontal travel and a horizontal speed
         * above 300 px/s.
         */
        private static final int SWIPE_MIN_DISTANCE = 5;
        private static final int SWIPE_THRESHOLD_VELOCITY = 300;
        /**
         * Zero-based index of the page currently snapped to.
         */
        private int mActiveFeature = 0;
     
        public SwipeLayout(Context context){
            super(context);
            my_ref = (InappActivity) context;
        }
        public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
        public SwipeLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
 
        /**
         * Adds the page container as this scroll view's child, so it can run once per instance,
         * since a HorizontalScrollView accepts a single direct child.
         */
        public void setFeatureItems(ArrayList<String> inapp_names,ArrayList<String> inapp_descriptions,ArrayList<String> inapp_prices,ArrayList<String> inapp_ids,ArrayList<String> inapp_files) {
            LinearLayout internalWrapper = new LinearLayout(getContext());
            internalWrapper.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
            internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
            addView(internalWrapper);
            
            this.inapp_names = inapp_names;
            this.inapp_descriptions = inapp_descriptions;
            this.inapp_prices = inapp_prices;
            this.inapp_ids = inapp_ids;
            this.inapp_files = inapp_files;
            
            int i;
            // The page count is taken from inapp_ids; names, descriptions and prices must have at
            // least as many entries.
            for (i = 0; i < inapp_ids.size(); i++) {
                LinearLayout featureLayout = (LinearLayout)LinearLayout.inflate(getContext(), R.layout.swipe_item, null); 
                // A page is the screen's width, the width the snapping below takes a page to have.
                featureLayout.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, LinearLayout.LayoutParams.MATCH_PARENT));
                
                TextView inapp_name = (TextView) featureLayout.findViewById(R.id.inapp_name);
        		inapp_name.setText(inapp_names.get(i));
        		        		        		
        		TextView inapp_description = (TextView) featureLayout.findViewById(R.id.inapp_description);
        		inapp_description.setText(inapp_descriptions.get(i));
        		
        		Button inapp_button = (Button) featureLayout.findViewById(R.id.inapp_button);
        		inapp_button.setText(inapp_prices.get(i));
        		
        		
        		final String s = inapp_names.get(i);
        		// Captured per iteration so each button buys its own product.
        		final String inapp_id_debug = inapp_ids.get(i);
        		
        		inapp_button.setOnClickListener(new View.OnClickListener() {
        		     public void onClick(View v) {
        		    	 my_ref.inappPurchase(inapp_id_debug);	
        		     }
        		});
                internalWrapper.addView(featureLayout);
            }
            
       // snap to the nearest page when a touch ends without a fling
       OnTouchListener gestureListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                        // When the detector consumes a fling, the snap below is skipped so it does
                        // not override the fling's target page.
                        if (mGestureDetector.onTouchEvent(event)) {
                                return true;
                        }
                        else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                int scrollX = getScrollX();
                                int featureWidth = v.getMeasuredWidth();
                                // Rounds the scroll offset to the nearest page. With width 1080
                                // and scrollX 1700, (1700 + 540) / 1080 = 2, so it scrolls to
                                // 2160; with scrollX 1500 the result is 1, so it scrolls to 1080.
                                // The scroll view's own width stands in for the page width.
                                mActiveFeature = ((scrollX + (featureWidth/2))/featureWidth);
                                int scrollTo = mActiveFeature*featureWidth;
                                smoothScrollTo(scrollTo, 0);
                                return true;
                        }
                        else{
                                return false;
                        }
                }
       };
        
       setOnTouchListener(gestureListener);
             // Created after the listener is installed; the listener reads it only when a touch
             // arrives.
             mGestureDetector = new GestureDetector(new MyGestureDetector());
            
 
        }
        //here is the part that determines what is a left-right or right-left swipe
        class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        try {
                                // A finger moving left advances one page, clamped to the last
                                // index. With 3 products, page 2 stays at 2.
                                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                        int featureWidth = getMeasuredWidth();
                                        mActiveFeature = (mActiveFeature < (inapp_ids.size() - 1))? mActiveFeature + 1:inapp_ids.size() -1;
                                        smoothScrollTo(mActiveFeature*featureWidth, 0);
                                        return true;
                                }else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                                        int featureWidth = getMeasuredWidth();
                                        // A finger moving right goes back one page, clamped at 0.
                                        mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
                                        smoothScrollTo(mActiveFeature*featureWidth, 0);
                                        return true;
                                }
                        } catch (Exception e) {
                                // Any exception is logged and the fling is not consumed, so on
                                // ACTION_UP the touch listener falls back to snapping to the
                                // nearest page.
                                Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
                        }
                        return false;
                }
        }
}
