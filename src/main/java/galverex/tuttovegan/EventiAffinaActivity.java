/*
 * Lets the user narrow an event search by distance and by town, then returns the choice to the
 * calling activity as a result intent. Typing three or more characters posts the text to the
 * server's town search on a background task, whose rows fill six parallel lists that the inner
 * adapter reads by position. Location updates from both providers keep currentLocation current,
 * and getAddress reverse-geocodes it to fill the search field with a street and number. Every edit
 * of the field resets the chosen town id to 0; only a row tap sets it, and a 0 id makes the result
 * a "geo" request.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventiAffinaActivity extends BaseActivity {
    
    private ListView list_citta;
    private TextView km_text;
    private SeekBar distanza;
    private EditText cerca_field;
    /**
     * The six lists are parallel: index i in each describes the same town, so they are cleared and
     * appended together, and getCount reads the size of citta_id alone.
     */
    private ArrayList<Integer> provincia_id = new ArrayList<Integer>();
	private ArrayList<String> citta_nome = new ArrayList<String>();
	private ArrayList<String> citta_provincia_nome = new ArrayList<String>();
	private ArrayList<Integer> citta_id = new ArrayList<Integer>();
	private ArrayList<String> provincia_sigla = new ArrayList<String>();
	private ArrayList<Integer> regione_id = new ArrayList<Integer>();
	private ListAdapter myAdapter;
	private LocationManager locationManager;
	private Location myLocationGPS;
	private Location myLocationNetwork;
	private LinearLayout home_icon;
	private LatLng centerPoint;
	private String sezione = "";
	/**
	 * Set from the "tipo" extra in onCreate.
	 */
	private int tipo = 0;
	private Button user_menu_icon;
	/**
	 * Last SeekBar progress, returned as the "distanza" extra; it stays 0 until the bar is moved.
	 */
	private int progressChanged = 0;
	private LinearLayout trova_button;
	/**
	 * Id of the town picked from the list; 0 means none is chosen, which makes the result "geo".
	 */
	private int comune = 0;
	/**
	 * via and civico are written by the geocoding worker and read in its onPostExecute; when the
	 * reply has no route or street number they keep their earlier values, which start empty.
	 */
	private String via = "";
	private String civico = "";
	/**
	 * Starts as the last GPS fix, or else the last network fix; it may be null when neither
	 * exists, in which case getAddress ends in its error dialog.
	 */
	private Location currentLocation = null;
	/**
	 * The town search in flight, kept so that a newer query or a shorter text can cancel it.
	 */
	private AsyncTask mysearch;
	private MyLocationListener locationListener;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eventi_affina);
        super.onCreateDrawer();
        
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();
        // Last known fixes are read first so currentLocation has a value before any update
        // arrives.
        myLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        myLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // A minimum time and distance of 0 ask for every update; both registrations are removed in
        // onDestroy.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        
        if (myLocationGPS != null) {
        	currentLocation = myLocationGPS;
        } else {
        		currentLocation = myLocationNetwork;
        }
        
        
        
        Bundle extras = getIntent().getExtras(); 
        // getExtras returns null when the starting intent has no extras, so the caller must supply
        // "tipo".
        tipo = extras.getInt("tipo");
        
        user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);
        
        home_icon = (LinearLayout) findViewById(R.id.home_icon);
        // The home icon may be missing from the layout, so its listener is attached only when
        // found; FLAG_ACTIVITY_CLEAR_TOP returns to an existing MenuActivity and finishes the
        // activities above it.
        if (home_icon != null) {
        home_icon.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View arg0) {
        		   Intent i = new Intent(EventiAffinaActivity.this, MenuActivity.class);
		   			   i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   			   startActivity(i);
        	}
        });
        }
        
        list_citta = (ListView) findViewById(R.id.list_citta);
        distanza = (SeekBar) findViewById(R.id.distanza);
        trova_button = (LinearLayout) findViewById(R.id.trova_button);
        trova_button.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	                Intent i = new Intent();
	                // The intent is registered before its extras are added; the same object is
	                // delivered when finish runs, so the extras still reach the caller.
	                EventiAffinaActivity.this.setResult(RESULT_OK, i);
	                i.putExtra("distanza", progressChanged);
	                i.putExtra("comune", comune);
	                // A chosen town (comune 12, say) sends an empty "tiporichiesta"; with comune 0
	                // the caller gets "geo" and searches by position and distance.
	                if (comune > 0) {
		               	 i.putExtra("tiporichiesta", "");
		               } else {
		            	   i.putExtra("tiporichiesta", "geo");
		               }
	                
	                finish();
	            }
	        });
        
        km_text = (TextView) findViewById(R.id.km_text);
        
        distanza.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            public void onStopTrackingTouch(SeekBar seekBar) {
            	
            }
            
            public void onStartTrackingTouch(SeekBar seekBar) {
            	
            }
            
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            	progressChanged = progress;
        		// Progress 25 shows "25km".
        		km_text.setText(progress+"km");
        	}
        });
        
        cerca_field = (EditText) findViewById(R.id.cerca_field);
        cerca_field.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {}
		    public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
	        public void onTextChanged(final CharSequence s, int start, int before, int count) {
	        	// Any edit, including the setText done by a row tap or by getAddress, drops the
	        	// chosen town.
	        	comune = 0;
	        	// Under three characters no request is sent; the running search is cancelled and
	        	// the list emptied so stale rows vanish.
	        	if (s.length() >= 3) {
	    			searchCitta(s);
	    		} else {
	    			if (mysearch != null)
	    				mysearch.cancel(true);
	    			citta_id.clear();
	    			citta_nome.clear();
	    			citta_provincia_nome.clear();
	    			provincia_id.clear();
	    			provincia_sigla.clear();
	    			regione_id.clear();
	    			myAdapter.notifyDataSetChanged();
	    			// Resizes the list to the height of its rows.
	    			Utility.setListViewHeightBasedOnChildren(list_citta);
	    		}
	        }
		});
        
        myAdapter = new ListAdapter(this);
		list_citta.setAdapter(myAdapter);
        
    }
    
    
    
    
    
    
    
    @Override
    protected void onDestroy() {
        // Stops the location updates so the listener does not outlive the activity.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
    
    private void searchCitta(final CharSequence mys) {
    	
    	
		// When offline, only a toast is shown and the current list stays as it is.
		if (((Global) getApplication()).isOnline()) {
	    	// A search already in flight is cancelled and the lists emptied, so a new query does
	    	// not append to the previous results. A cancelled worker never copies its rows into
	    	// them.
	    	if (mysearch != null) {
	    		Log.d("citt\ufffd", "cancelling");
	    		mysearch.cancel(true);
	    		citta_id.clear();
	    		citta_nome.clear();
	    		citta_provincia_nome.clear();
	    		provincia_id.clear();
	    		provincia_sigla.clear();
	    		regione_id.clear();
	    		myAdapter.notifyDataSetChanged();
	    	}
	    	
	    	// The worker collects results in its own lists off the UI thread. They are copied into
	    	// the shared lists, and the adapter notified, only in onPostExecute.
	    	mysearch = new AsyncTask<Integer, HttpResponse, HttpResponse>(){
		    	
		    	private final ArrayList<Integer> nuovi_citta_id = new ArrayList<Integer>();
		    	private final ArrayList<String> nuovi_citta_nome = new ArrayList<String>();
		    	private final ArrayList<String> nuovi_citta_provincia_nome = new ArrayList<String>();
		    	private final ArrayList<String> nuovi_provincia_sigla = new ArrayList<String>();
		    	private final ArrayList<Integer> nuovi_provincia_id = new ArrayList<Integer>();
		    	private final ArrayList<Integer> nuovi_regione_id = new ArrayList<Integer>();
		    	
		        // can use UI thread here
		        protected void onPreExecute() {
		        	
		       }
		    
		       // automatically done on worker thread (separate from UI thread)
		       protected HttpResponse doInBackground(final Integer... args) {
	
		    	   HttpResponse response;
		    	   try {
		    		// The text is read into a String on the worker, as the query value for the
		    		// request.
		    		String text = mys.toString();
		    		String APIurl = Global.TUTTOVEGAN_PATH+"/ricercacomune.php";
					HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
				    HttpPost request = new HttpPost(APIurl);
				    
				    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    		nameValuePairs.add(new BasicNameValuePair("testo", text));
		    		
		    		// The query is sent as the form field "testo".
		    		request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    		response = httpClient.execute(request);
		    	   } catch (final MalformedURLException e){      
		    		   e.printStackTrace();
		    		   return null;
		    	   } catch (final IOException e) {
		    		   e.printStackTrace();
		    		   return null;
		    	   }
					
		    	   // errors while reading the reply still return the response
		    	   try {
					// Each non-empty line of the reply is parsed as a whole JSON array, and each
					// element adds one value to each of the six worker lists.
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							
				    String line = null;
				    while ((line = reader.readLine()) != null) {
				    	if (!line.equals("")) {
					        JSONArray ja = new JSONArray(line);
		                    for(int i=0; i<ja.length(); i++) {
		                    	JSONObject jo  = (JSONObject) ja.get(i);
		                    	nuovi_citta_id.add(jo.getInt("idstringa"));
		                    	nuovi_citta_nome.add(Html.fromHtml(jo.getString("nome")).toString());
		                    	// With nome "Roma" and siglaprovincia "RM" the label is
		                    	// "Roma(RM)"; Html.fromHtml decodes any HTML entities in the text.
		                    	nuovi_citta_provincia_nome.add(Html.fromHtml(jo.getString("nome")+"("+jo.getString("siglaprovincia")+")").toString());
		                    	nuovi_provincia_sigla.add(jo.getString("siglaprovincia"));
		                    	nuovi_provincia_id.add(jo.getInt("provincia"));
		                    	nuovi_regione_id.add(jo.getInt("regione"));
		                    }
				    	}
				    }
		    	   } catch (final IllegalStateException e) {
		    		   e.printStackTrace();
		    	   } catch (final IOException e) {
		    		   e.printStackTrace();
		    	   } catch (final JSONException e) {
		    		   e.printStackTrace();
		    	   }
				    // A reply that fails part-way still returns the response, so the rows parsed
				    // before the error are shown.
				    return response;
		    
		       }
		       
		       // can use UI thread here
		       protected void onPostExecute(final HttpResponse result) {
		    	   // A null result means the request itself failed, and the shared lists are left
		    	   // unchanged.
		    	   if (result != null) {
		    		   citta_id.addAll(nuovi_citta_id);
		    		   citta_nome.addAll(nuovi_citta_nome);
		    		   citta_provincia_nome.addAll(nuovi_citta_provincia_nome);
		    		   provincia_sigla.addAll(nuovi_provincia_sigla);
		    		   provincia_id.addAll(nuovi_provincia_id);
		    		   regione_id.addAll(nuovi_regione_id);
		    		   myAdapter.notifyDataSetChanged();
		    		   Utility.setListViewHeightBasedOnChildren(list_citta);
		    	   }
		      }
	    	}.execute();
		
		} else {
			Toast.makeText(EventiAffinaActivity.this, "Nessuna connessione attiva, impossibile trovare la citt\ufffd",Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Takes a View so it can serve as a click handler; it fills the search field from the current
	 * position.
	 */
	public void getAddress(View v) {
		if (((Global) getApplication()).isOnline()) {
			new AsyncTask<Integer, HttpResponse, HttpResponse>(){
				
				ProgressDialog progressDialog;
				
			    // can use UI thread here
			    protected void onPreExecute() {
			    	// The progress dialog is shown before the request and dismissed in both
			    	// branches of onPostExecute.
			    	progressDialog = ProgressDialog.show(EventiAffinaActivity.this, "", "Controllo posizione...");
			    }
			    
			    // automatically done on worker thread (separate from UI thread)
			    protected HttpResponse doInBackground(final Integer... args) {
	
			    	HttpResponse response;
			    	try {
			    		
			    		// A null currentLocation makes this line throw NullPointerException, which
			    		// is caught below and leads to the error dialog.
			    		String APIurl = "http://maps.googleapis.com/maps/api/geocode/json?latlng="+currentLocation.getLatitude()+","+currentLocation.getLongitude()+"&sensor=false";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
							
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// The entity is empty; the whole query is in the URL.
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						response = httpClient.execute(request);
			    	} catch (final NullPointerException e){      
			    		 e.printStackTrace();
			    		 return null;
			    	} catch (final MalformedURLException e){      
			    	   e.printStackTrace();
			    	   return null;
			    	} catch (final IOException e) {
			    		e.printStackTrace();
			    		return null;
			    	}
						
			    	// errors while reading the reply still return the response
			    	try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						
						String line = null;
						// Non-empty lines are joined without separators and parsed as one JSON
						// object.
						String completeResponse = "";
						while ((line = reader.readLine()) != null) {
							if (!line.equals("")) {
								completeResponse = completeResponse+line;
							}
						}
							
						JSONObject jo = new JSONObject(completeResponse);
						JSONArray ja = jo.getJSONArray("results");
						// Every result and every address component is scanned, so via and civico
						// end as the last route and street number found.
						for(int i=0; i<ja.length(); i++) {
							JSONObject jo1  = (JSONObject) ja.get(i);
							JSONArray ja1 = jo1.getJSONArray("address_components");
							for(int ii=0; ii<ja1.length(); ii++) {
								JSONObject jo2  = (JSONObject) ja1.get(ii);
								JSONArray ja2 = jo2.getJSONArray("types");
								for(int iii=0; iii<ja2.length(); iii++) {
									if (ja2.get(iii).equals("street_number")) {
										civico = jo2.getString("short_name");
									}
									if (ja2.get(iii).equals("route")) {
										via = jo2.getString("short_name");
									}
								}
								
							}
						}
			    	} catch (final NullPointerException e){      
			    		 // A NullPointerException while reading, such as a missing entity, returns
			    		 // null and shows the error dialog.
			    		 e.printStackTrace();
			    		 return null;
			    	} catch (final IllegalStateException e) {
			    		e.printStackTrace();
			    	} catch (final IOException e) {
			    		e.printStackTrace();
			    	} catch (final JSONException e) {
			    		e.printStackTrace();
			    	}
						
					return response;
			    }
			    
			    // can use UI thread here
			    protected void onPostExecute(final HttpResponse result) {
			    	if (result != null) {
			    		// With via "Via Roma" and civico "10" the field becomes "Via Roma 10";
			    		// this fires the TextWatcher, which resets comune and starts a town search
			    		// with that text.
			    		cerca_field.setText(via+" "+civico);
			    		progressDialog.dismiss();
			    	} else {
			    		progressDialog.dismiss();		    		
			    		// crea un alert per segnalare l'errore all'utente
				        	final CharSequence okButton = "OK";
				        	AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventiAffinaActivity.this);
				        	resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
				        	resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
				        		public void onClick(DialogInterface dialog, int which) {
				        			dialog.dismiss();
				        		}
				        	});
			        AlertDialog alert = resultAlert.create();
			    	alert.show();
			       }
			    }
			}.execute();
		} else {
			Toast.makeText(EventiAffinaActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
    
    public class ListAdapter extends BaseAdapter {
	    
		public ListAdapter(Context applicationContext) {
			
		}

		@Override
			public int getCount() {
				return citta_id.size();
		   }
		   public Object getItem(int position) {
			   return null;
		   }
		   public long getItemId(int position) {
		      return 0;
		   }
		   public View getView(int position, View convertView, ViewGroup parent) {
			   
			   // A new row is inflated on every call.
			   View view = getLayoutInflater().inflate(R.layout.cerca_struttura_row, null);
			   view.setClickable(true);
			   // The position is copied into a final so the click listener can read it later.
			   final int myposition = position;
			   view.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View arg0) {
		               // The id is read before setText, since the search started by the new text
		               // cancels the current one and clears the lists.
		               final int scelto = citta_id.get(myposition);
		               // The field text changes here, which fires the TextWatcher again, clears the
		               // chosen city and starts a new search for this text.
		               cerca_field.setText(citta_nome.get(myposition)+" "+citta_provincia_nome.get(myposition));
		               // Assigned after setText, because the watcher fired by setText resets
		               // comune to 0.
		               comune = scelto;
		            }
		         });
		      
		      TextView textview = (TextView) view.findViewById(R.id.citta_bacheca);
		      // The title shows the bare name and the subtitle the "name(sigla)" label.
		      textview.setText(citta_nome.get(position));
		      TextView subtext = (TextView) view.findViewById(R.id.citta_provincia_nome);
		      subtext.setText(citta_provincia_nome.get(position));
		      return view;
		   }
	
	
    }
	
	
	/**
	 * One instance is registered for both the GPS and the network provider in onCreate.
	 */
	public class MyLocationListener implements LocationListener {
		
	   /**
	    * Both fields get the same fix regardless of provider. Only currentLocation is read for
	    * geocoding, and each new fix replaces it.
	    */
	   public void onLocationChanged(Location location) {
		  myLocationGPS = location;
		  myLocationNetwork = location;
		  currentLocation = location;
	   }
	   
	   public void onProviderDisabled(String provider) {}
	   public void onProviderEnabled(String provider) {}
	   public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
    
    
    
    
}
