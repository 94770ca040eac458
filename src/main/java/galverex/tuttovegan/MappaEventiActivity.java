/*
 * Shows a Google Map of events passed in by the launching intent as parallel lists of ids,
 * latitudes, longitudes, titles and thumbnail URLs, where index i of each list describes the same
 * event. onCreate reads the last known device location and these lists, and picks the camera
 * centre. onResume obtains the map and calls initMap, which places a device marker and starts one
 * background thumbnail download per event; each download's result becomes that event's marker.
 * Tapping a marker shows its info window, and tapping a window whose marker carries an id opens
 * EventoActivity for that id. Location updates start in onCreate and stop in onDestroy.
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

public class MappaEventiActivity extends FragmentActivity implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
	private GoogleMap mapView;
	private int tipo;
	private LatLng centerPoint;
	/**
	 * Fix chosen once in onCreate, preferring GPS over network; it stays null when neither
	 * provider has a last known location, and the listener never replaces it.
	 */
	private Location currentLocation=null;
	private LinearLayout strutture_footer,struttura_singola_footer;
	private Location myLocationGPS;
	private Location myLocationNetwork;
	private LocationManager locationManager;
	private MyLocationListener locationListener;
	private String TAG="MappaEventiActivity";
	
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * Filled from intent extras and read with the same index, so all lists must have equal length,
	 * and latitude and longitude entries must parse as doubles.
	 */
	private ArrayList<Integer> evento_id=new ArrayList<Integer>();
	private ArrayList<String> latitudine=new ArrayList <String>();
	private ArrayList<String> longitudine=new ArrayList <String>();
	private ArrayList<String> nome=new ArrayList <String>();
	private ArrayList<String> thumb=new ArrayList <String>();
	/**
	 * True switches to the single-item footer; when the extra is absent the value stays false.
	 */
	private boolean strutturasingola=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		//recuperiamo la posizione da mostrare
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		myLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		myLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		// Zero minimum time and distance ask for every fix from each provider; both subscriptions
		// are removed in onDestroy.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener); 

		// The network fix is taken whenever GPS has none, even if the network fix is null too.
		if(myLocationGPS!=null){
			currentLocation=myLocationGPS;
		}else{
			currentLocation=myLocationNetwork;
		}
		
		Bundle extras = getIntent().getExtras();
		tipo=extras.getInt("tipo");
		evento_id=(ArrayList<Integer>) extras.get("evento_id");
		latitudine=(ArrayList<String>) extras.get("evento_latitudine");
		longitudine=(ArrayList<String>) extras.get("evento_longitudine");
		nome=(ArrayList<String>) extras.get("evento_titolo");
		thumb=(ArrayList<String>) extras.get("evento_thumb_stringa");
		if(extras.containsKey("strutturasingola")){
			strutturasingola=extras.getBoolean("strutturasingola",false);
		}

		//per default centriamo sulla coordinata corrente
		if(extras.getString("tiporichiesta").equals("geo") && currentLocation!=null){
			// Reached only for a "geo" request with a known fix.
			centerPoint = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
		}else{
			// Any other request type, or a "geo" request with no fix, centres on the first event,
			// so the lists need at least one entry.
			centerPoint = new LatLng(Double.valueOf(latitudine.get(0)), Double.valueOf(longitudine.get(0)));
		}

		//Ora so carica la mappa
		setContentView(R.layout.mappa_strutture);
		
		strutture_footer = (LinearLayout) findViewById(R.id.strutture_footer);
		struttura_singola_footer = (LinearLayout) findViewById(R.id.struttura_singola_footer);
		
		// Exactly one footer is visible, chosen by strutturasingola.
		if(strutturasingola==true){
			strutture_footer.setVisibility(View.GONE);
			struttura_singola_footer.setVisibility(View.VISIBLE);
		}else{
			strutture_footer.setVisibility(View.VISIBLE);
			struttura_singola_footer.setVisibility(View.GONE);
		}
		
	}
	
    /**
     * Needs a non-null mapView and is called from onResume. The camera first centres on
     * centerPoint at zoom 10, and event markers then appear as each download finishes, in no fixed
     * order.
     */
    private void initMap() {
		mapView.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		mapView.setMyLocationEnabled(true);
		mapView.getUiSettings().setCompassEnabled(true);
		mapView.getUiSettings().setZoomControlsEnabled(true);
		mapView.getUiSettings().setZoomGesturesEnabled(true);
		mapView.getUiSettings().setMyLocationButtonEnabled(false);
		
		// The device marker gets no snippet, so its info window opens nothing.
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
		
		for (int i = 0; i < evento_id.size(); i++) {
			final int i_index=i;
			// The check is made once per event; when offline no task starts and no event marker is
			// added.
			if(((Global)getApplication()).isOnline()){
				new AsyncTask<Integer, Drawable, Drawable>() {
				@Override
				protected Drawable doInBackground(Integer... id_index) {
					Drawable thumb_d = null;
					URL thumb_u;

					try {
						// A malformed URL, a read error, or a stream that decodes to null (which
						// causes the NullPointerException) is caught and leaves thumb_d null,
						// giving a default-icon marker later.
						thumb_u = new URL(thumb.get(i_index));


						Drawable dr = Drawable.createFromStream(thumb_u.openStream(),"src");
						Bitmap bitmap = ((BitmapDrawable)dr).getBitmap();
						// Scales to a square of the thumb_profilo dimension truncated to whole
						// pixels, ignoring aspect ratio: a dimension of 48.7 px gives a 48 x 48
						// icon.
						thumb_d=new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int)getResources().getDimension(R.dimen.thumb_profilo), (int)getResources().getDimension(R.dimen.thumb_profilo), true));

					} catch (IOException e) {
						e.printStackTrace();
					}catch (NullPointerException e) {
						e.printStackTrace();
					}
					return thumb_d;
				}
				protected void onPostExecute(final Drawable result) {
					// Runs on the UI thread, where the map may be changed. Only this branch stores
					// the event id as snippet, which onInfoWindowClick needs to open the event.
					if(result!=null){
					
						mapView.addMarker(new MarkerOptions()
			            .position(new LatLng(Double.valueOf(latitudine.get(i_index)), Double.valueOf(longitudine.get(i_index))))
			            .title(nome.get(i_index))
			            .icon(BitmapDescriptorFactory.fromBitmap(((BitmapDrawable)result).getBitmap()))
			            .snippet(String.valueOf(evento_id.get(i_index))));
						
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
		
		// Runs right after the tasks start, not after their markers exist. It also overwrites
		// centerPoint, so goToStrutturaLocation then targets the single event.
		if(evento_id.size()==1){
			//c'è un solo marker: ci centriamo e ingrandiamo
			centerPoint = new LatLng(Double.valueOf(latitudine.get(0)), Double.valueOf(longitudine.get(0)));
			mapView.moveCamera(CameraUpdateFactory.newLatLng(centerPoint));
			mapView.animateCamera(CameraUpdateFactory.zoomTo(16));
		}
		
	}  
    
    @Override  
    public void onResume() {  
        super.onResume();
        // The map is fetched on every resume, and initMap runs each time the map is available; a
        // null result is retried once at once.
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

    @Override
    protected void onDestroy() {
        // Removes the listener from both providers registered in onCreate.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
	public void goToCurrentLocation(View v){
		// Uses the fix captured in onCreate; with none, it falls back to centerPoint.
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
	public boolean onMarkerClick(Marker marker) {
		marker.showInfoWindow();
		// Returning true consumes the click, so the map skips its default camera move and info
		// window; the window is shown here instead.
		return true;
	}
	@Override
	public void onInfoWindowClick(Marker marker) {
		//i marker senza id (posizione corrente, icona di default) non aprono nulla
		if(marker.getSnippet()==null){
			return;
		}
		// The snippet is the event id as text; the event is loaded by its id.
		goToStruttura(Integer.parseInt(marker.getSnippet()));
		
	}
	private void goToStruttura(int struttura_id2){
		Intent i = new Intent(this,EventoActivity.class);
		i.putExtra("id_evento", struttura_id2);
		startActivity(i);
	}
	/**
	 * Both views are inflated once and reused for every marker. Because getInfoWindow returns a
	 * view, the map uses it for the whole window and does not ask for contents.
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
	        // The snippet holds the event id, so it is hidden rather than shown.
	        snippetUi.setVisibility(View.GONE);
	    }
	}
	public class MyLocationListener implements LocationListener 
	{


		@Override
		public void onLocationChanged(Location loc)
		{
			// Each fix, from either provider, overwrites both fields; currentLocation is not
			// changed here.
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
