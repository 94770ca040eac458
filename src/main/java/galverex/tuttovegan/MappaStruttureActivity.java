/*
 * Shows a Google Map of structures passed in by the launching intent as parallel lists of ids,
 * latitudes, longitudes, names and thumbnail URLs, with index i of each list describing one
 * structure. onCreate takes the last known device location and these lists and decides the camera
 * centre. onResume gets the map and calls initMap, which adds a device marker and starts a
 * thumbnail download for each structure; each download's result becomes that structure's marker.
 * Tapping a marker opens its info window, and tapping a window with an id opens StrutturaActivity.
 * Location updates run from onCreate until onDestroy.
 */
package galverex.tuttovegan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class MappaStruttureActivity extends FragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	private GoogleMap mapView;
	/**
	 * Read from the intent and passed on unchanged to StrutturaActivity.
	 */
	private int tipo;
	private LatLng centerPoint;
	/**
	 * Set once in onCreate from the GPS fix, or the network fix when GPS has none; it may stay
	 * null and is not updated by the listener.
	 */
	private Location currentLocation=null;
	private LinearLayout strutture_footer,struttura_singola_footer;
	private Location myLocationGPS;
	private Location myLocationNetwork;
	private LocationManager locationManager;
	private MyLocationListener locationListener;
	private String TAG="MappaStruttureActivity";
	
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * All lists come from intent extras and are read with a shared index, so they must be the same
	 * length and hold coordinates that parse as doubles.
	 */
	private ArrayList<Integer> struttura_id=new ArrayList<Integer>();
	private ArrayList<String> latitudine=new ArrayList <String>();
	private ArrayList<String> longitudine=new ArrayList <String>();
	private ArrayList<String> nome=new ArrayList <String>();
	private ArrayList<String> thumb=new ArrayList <String>();
	private boolean strutturasingola=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//recuperiamo la posizione da mostrare
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		myLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		myLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// Zero minimum time and distance request every fix; onDestroy removes this listener from
		// both providers.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener); 

		// When GPS has no fix the network fix is used, null or not.
		if(myLocationGPS!=null){
			currentLocation=myLocationGPS;
		}else{
			currentLocation=myLocationNetwork;
		}
		
		Bundle extras = getIntent().getExtras();
		tipo=extras.getInt("tipo");
		struttura_id=(ArrayList<Integer>) extras.get("struttura_id");
		latitudine=(ArrayList<String>) extras.get("struttura_latitudine");
		longitudine=(ArrayList<String>) extras.get("struttura_longitudine");
		nome=(ArrayList<String>) extras.get("struttura_nome");
		thumb=(ArrayList<String>) extras.get("struttura_thumb_stringa");
		if(extras.containsKey("strutturasingola")){
			strutturasingola=extras.getBoolean("strutturasingola",false);
		}

		//per default centriamo sulla coordinata corrente
		if(extras.getString("tiporichiesta").equals("geo") && currentLocation!=null){
			// Only a "geo" request with a known fix centres on the device.
			centerPoint = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		}else{
			// Otherwise the first structure is the centre, which requires at least one entry in
			// each coordinate list.
			centerPoint = new LatLng(Double.valueOf(latitudine.get(0)), Double.valueOf(longitudine.get(0)));
		}

		//Ora so carica la mappa
		setContentView(R.layout.mappa_strutture);
		
		strutture_footer = (LinearLayout) findViewById(R.id.strutture_footer);
		struttura_singola_footer = (LinearLayout) findViewById(R.id.struttura_singola_footer);
		
		// Shows the single-structure footer or the list footer, never both.
		if(strutturasingola==true){
			strutture_footer.setVisibility(View.GONE);
			struttura_singola_footer.setVisibility(View.VISIBLE);
		}else{
			strutture_footer.setVisibility(View.VISIBLE);
			struttura_singola_footer.setVisibility(View.GONE);
		}
		
	}
	
    /**
     * Called from onResume once mapView is non-null. The camera is set to centerPoint at zoom 10
     * before any structure marker exists; those markers arrive as downloads finish, in any order.
     */
    private void initMap() {
		mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mapView.setMyLocationEnabled(true);
		mapView.getUiSettings().setCompassEnabled(true);
		mapView.getUiSettings().setZoomControlsEnabled(true);
		mapView.getUiSettings().setZoomGesturesEnabled(true);
		mapView.getUiSettings().setMyLocationButtonEnabled(false);
		
		// Without a snippet, the device marker's info window leads nowhere.
		if(currentLocation!=null){
			mapView.addMarker(new MarkerOptions()
	        .position(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()))
	        .title("IO"));
		}
		
		mapView.moveCamera(CameraUpdateFactory.newLatLng(centerPoint));
		mapView.animateCamera(CameraUpdateFactory.zoomTo(10));
		
		mapView.setOnMarkerClickListener(this);   
		mapView.setOnInfoWindowClickListener(this);
		mapView.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		
		for (int i = 0; i < struttura_id.size(); i++) {
			final int i_index=i;
			// Checked once per structure; offline, no task runs and no structure marker is placed.
			if(((Global)getApplication()).isOnline()){
				new AsyncTask<Integer, Drawable, Drawable>() {
				@Override
				protected Drawable doInBackground(Integer... id_index) {
					Drawable thumb_d = null;
					URL thumb_u;

					try {
						// A malformed URL, an I/O failure or a null decode result (raising the
						// NullPointerException) is caught, so null is returned and a default-icon
						// marker follows.
						thumb_u = new URL(thumb.get(i_index));


						Drawable dr = Drawable.createFromStream(thumb_u.openStream(),"src");
						Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
						// Both sides equal the thumb_profilo dimension cut to an int: 48.7 px
						// becomes a 48 x 48 icon, whatever the source proportions.
						thumb_d=new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int)getResources().getDimension(R.dimen.thumb_profilo), (int)getResources().getDimension(R.dimen.thumb_profilo), true));

					} catch (IOException e) {
						e.printStackTrace();
					}catch (NullPointerException e) {
						e.printStackTrace();
					}
					return thumb_d;
				}
				protected void onPostExecute(final Drawable result) {
					// Executes on the UI thread. The snippet set here is the structure id that
					// onInfoWindowClick parses; default-icon markers lack it.
					if(result!=null){
					
						mapView.addMarker(new MarkerOptions()
			            .position(new LatLng(Double.valueOf(latitudine.get(i_index)), Double.valueOf(longitudine.get(i_index))))
			            .title(nome.get(i_index))
			            .icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)result).getBitmap()))
			            .snippet(String.valueOf(struttura_id.get(i_index))));
						
					}else{
						//caso icona di default
						mapView.addMarker(new MarkerOptions()
			            .position(new LatLng(Double.valueOf(latitudine.get(i_index)), Double.valueOf(longitudine.get(i_index))))
			            .title(nome.get(i_index)));
					}
				}
				}.execute();

			}
		}
		
		// Executes as soon as the tasks are launched. Replacing centerPoint makes
		// goToStrutturaLocation target this single structure.
		if(struttura_id.size()==1){
			//c'è un solo marker: ci centriamo e ingrandiamo
			centerPoint = new LatLng(Double.valueOf(latitudine.get(0)), Double.valueOf(longitudine.get(0)));
			mapView.moveCamera(CameraUpdateFactory.newLatLng(centerPoint));
			mapView.animateCamera(CameraUpdateFactory.zoomTo(16));
		}
		
	}  
    
    @Override  
    public void onResume() {  
        super.onResume();
        // initMap runs on every resume when the map is available; a null map gets one immediate
        // second attempt.
        mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        

        if(mapView==null){  
            mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if(mapView!=null){
            	initMap();
            }
        }else{
        	initMap();
        }
    }  
	public void goToCurrentLocation(View v){
		// Falls back to centerPoint when onCreate found no fix.
		if(currentLocation==null){
			mapView.animateCamera(CameraUpdateFactory.newLatLng(centerPoint));	
		}else{
			mapView.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude())));	
		}
		
	}
	public void goToStrutturaLocation(View v){
		mapView.animateCamera(CameraUpdateFactory.newLatLng(centerPoint));	
	}
	@Override
	protected void onDestroy() {
		// Ends both location subscriptions started in onCreate.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}
	@Override
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		// Consuming the click with true skips the map's default camera move and window, so the
		// window is opened explicitly.
		return true;
	}
	@Override
	public void onInfoWindowClick(Marker marker) {
		//i marker senza id (posizione corrente, icona di default) non aprono nulla
		if(marker.getSnippet()==null){
			return;
		}
		// Example: a snippet of "42" opens structure 42.
		goToStruttura(Integer.parseInt(marker.getSnippet()));
		
	}
	private void goToStruttura(int struttura_id2){
		Intent i = new Intent(this,StrutturaActivity.class);
		i.putExtra("struttura_id", struttura_id2);
		i.putExtra("tipo", tipo);
		// Besides the structure id, the chosen tipo and an "offerte" flag set to true are passed
		// along.
		i.putExtra("offerte", true);
		startActivity(i);
	}
	/**
	 * Each view is inflated once and reused for all markers; since getInfoWindow returns a view,
	 * getInfoContents is not used by the map.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	    private final View mWindow = getLayoutInflater().inflate(R.layout.custom_info_window, null);
	    private final View mContents = getLayoutInflater().inflate(R.layout.custom_info_contents, null);
	    
	    @Override
	    public View getInfoWindow(Marker marker) {
	        render(marker, mWindow);
	        return mWindow;
	    }
	    
	    @Override
	    public View getInfoContents(Marker marker) {
	        render(marker, mContents);
	        return mContents;
	    }

	    private void render(Marker marker, View view) {
	        String title = marker.getTitle();
	        TextView titleUi = ((TextView) view.findViewById(R.id.title));
	        titleUi.setText(title);
	        TextView snippetUi = ((TextView) view.findViewById(R.id.snippet));
	        // Hides the snippet, which holds the structure id.
	        snippetUi.setVisibility(View.GONE);
	    }
	}
	public class MyLocationListener implements LocationListener 
	{


		@Override
		public void onLocationChanged(Location loc)
		{
			// Any provider's fix replaces both fields; currentLocation keeps the onCreate value.
			myLocationGPS = loc;
			myLocationNetwork = loc;
			Log.d(TAG, TAG+"-location presa");
		}


		@Override
		public void onProviderDisabled(String provider)
		{

		}

		@Override
		public void onProviderEnabled(String provider)
		{

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}

	}
    
}
