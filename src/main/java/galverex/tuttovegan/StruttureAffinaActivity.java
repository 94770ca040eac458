/*
 * Lets the user refine a search for places and returns the choices to the calling screen as a
 * result Intent. The choices are a town, picked by typing at least three characters and tapping a
 * server-suggested row, a radius in km from a seek bar, and two filter checkboxes. GPS and network
 * location updates keep currentLocation current, and getAddress reverse-geocodes it to put the
 * street and number in the search field. The town-search task fills six parallel lists that the
 * inner ListAdapter reads, while comune is reset on every edit and set only when a row is tapped.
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
import android.widget.CheckBox;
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
import java.io.UnsupportedEncodingException;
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

public class StruttureAffinaActivity extends BaseActivity {
	
	/**
	 * Typed text. Every change resets comune and, from three characters up, starts a new town
	 * search.
	 */
	private EditText cerca_field;
	/**
	 * The six lists below are parallel: index i in each describes the same suggested town. They
	 * are cleared and refilled together in the search task's onPostExecute.
	 */
	private ArrayList<Integer> provincia_id = new ArrayList<Integer>();
	private ArrayList<String> citta_nome = new ArrayList<String>();
	private ArrayList<String> citta_provincia_nome = new ArrayList<String>();
	private ArrayList<Integer> citta_id = new ArrayList<Integer>();
	private ArrayList<String> provincia_sigla = new ArrayList<String>();
	private ArrayList<Integer> regione_id = new ArrayList<Integer>();
	private String sezione = "";
	private TextView km_text;
	private SeekBar distanza;
	private CheckBox rivista;
	private CheckBox veganok;
	private ListAdapter myAdapter;
	private ListView list_citta;
	private LinearLayout trova_button;
	private int tipo = 0;
	/**
	 * Last seek bar position in km. It stays 0 until the bar is moved.
	 */
	private int progressChanged = 0;
	/**
	 * Id of the town picked from the list, or 0 when none is picked since the last edit.
	 */
	private int comune = 0;
	private LinearLayout home_icon;
	private Button user_menu_icon;
	private LocationManager locationManager;
	private Location myLocationGPS;
	private Location myLocationNetwork;
	private LatLng centerPoint;
	/**
	 * Latest known fix. It stays null if neither provider had a last-known fix and no update has
	 * arrived yet.
	 */
	private Location currentLocation = null;
	/**
	 * Street and number filled by the getAddress task. They are never reset, so a response lacking
	 * them leaves the earlier values.
	 */
	private String via = "";
	private String civico = "";
	/**
	 * Town-search task in flight, kept so newer text can cancel it.
	 */
	private AsyncTask mysearch;
	private LocationListener locationListener;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.strutture_affina);
        
        super.onCreateDrawer();
        
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        locationListener = new MyLocationListener();
        
        // Last-known fixes give a location before the first live update arrives.
        myLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    	myLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        // Zero minimum time and distance deliver every update; onDestroy removes the listener.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

        
        // GPS is preferred over network. If both are null, currentLocation stays null.
        if(myLocationGPS!=null) {
        	currentLocation = myLocationGPS;
        }
        else {
        	currentLocation = myLocationNetwork;
        }
        
        // The launching Intent must carry extras; otherwise getExtras returns null and this line
        // throws.
        tipo = getIntent().getExtras().getInt("tipo");
        
        //definisco pulsante menu utente
        user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);
        
        home_icon = (LinearLayout) findViewById(R.id.home_icon);
    	// The layout may lack a home icon, so the listener is attached only when it is found.
    	if(home_icon!=null) {
	    	//definisco listener dell'icona della home
	        home_icon.setOnClickListener(new View.OnClickListener() {
	      		@Override
	      		public void onClick(View arg0) {
	    	    	Intent i;
	    	    	i = new Intent(StruttureAffinaActivity.this, MenuActivity.class);
	    	    	// CLEAR_TOP returns to an existing MenuActivity and finishes the activities
	    	    	// above it.
	    	    	i.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    	startActivity(i);
	      		}
	    	});
    	}
    	
        list_citta = (ListView) findViewById(R.id.list_citta);
        
        distanza = (SeekBar) findViewById(R.id.distanza);
        veganok = (CheckBox) findViewById(R.id.veganok);
        rivista = (CheckBox) findViewById(R.id.rivista);
        
        trova_button = (LinearLayout) findViewById(R.id.trova_button);
        trova_button.setOnClickListener(new View.OnClickListener() {
       		@Override
       		public void onClick(View arg0) {
				
				Intent i = new Intent();
				setResult(RESULT_OK, i);
				// Radius in km, 0 if the bar was never moved.
				i.putExtra("distanza", progressChanged);
				i.putExtra("comune", comune);
				
				// A picked town sends an empty request type; with no town picked the request type
				// is "geo".
				if(comune>0) {
					i.putExtra("tiporichiesta", "");
				}
				else {
					i.putExtra("tiporichiesta", "geo");
				}
				
				// Each filter is sent as a fixed string when checked and as an empty string
				// otherwise.
				if(veganok.isChecked()) {
					i.putExtra("veganok", "VEGANOK");
				}
				else {
					i.putExtra("veganok", "");
				}
				
				if(rivista.isChecked()) {
					i.putExtra("rivista", "TERRANUOVA");
				}
				else {
					i.putExtra("rivista", "");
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
				// For example, progress 25 shows "25km".
				km_text.setText(progress + "km");
			}
		});
	    
	    cerca_field = (EditText) findViewById(R.id.cerca_field);
	    cerca_field.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit invalidates a previously picked town until a row is tapped again.
				comune = 0;
				// Below three characters no search runs; the pending one is cancelled and the list
				// emptied.
				if (s.length() >= 3) {
		            searchCitta(s);
		        } else {
		        	  if(mysearch != null)
		        		  mysearch.cancel(true);
		        	  citta_id.clear();
		    		  citta_nome.clear();
		    		  citta_provincia_nome.clear();
		    		  provincia_id.clear();
		    		  provincia_sigla.clear();
		    		  regione_id.clear();
		        	  myAdapter.notifyDataSetChanged();
		        	  Utility.setListViewHeightBasedOnChildren(list_citta);
		        }
			}
	    });
	    
	    // Each adapter method reads the activity's lists directly, so the adapter holds no data of
	    // its own.
	    myAdapter = new ListAdapter(this);
	    list_citta.setAdapter(myAdapter);
	}
    
    @Override
    protected void onDestroy() {
        // Stops updates so the listener no longer writes into a destroyed activity.
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }
    
    private void searchCitta(final CharSequence s) {
    	// Offline, only a toast is shown and the current suggestions stay.
    	if(((Global)getApplication()).isOnline()) {
    		// Any search still running is cancelled and the lists are emptied, so rows from an
    		// older query never mix with the new one. A cancelled task never copies its rows into
    		// the lists.
    		if(mysearch != null) {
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
			
    		mysearch = new AsyncTask<Integer, HttpResponse, HttpResponse>() {
    		   	// Rows are gathered in task-local lists on the background thread and copied into
    		   	// the shared lists only in onPostExecute, so the adapter never sees a half-filled
    		   	// list.
    		   	private ArrayList<Integer> trovati_citta_id = new ArrayList<Integer>();
    		   	private ArrayList<String> trovati_citta_nome = new ArrayList<String>();
    		   	private ArrayList<String> trovati_citta_provincia_nome = new ArrayList<String>();
    		   	private ArrayList<String> trovati_provincia_sigla = new ArrayList<String>();
    		   	private ArrayList<Integer> trovati_provincia_id = new ArrayList<Integer>();
    		   	private ArrayList<Integer> trovati_regione_id = new ArrayList<Integer>();
    		   
    		   	@Override
    		    protected void onPreExecute() {
    		    }
    	       
    		   	@Override
    		    protected HttpResponse doInBackground(Integer... params) {
    		       HttpResponse response = null;
    		       try {
    		          // Create a new HttpClient and Post Header
    		    	  String searchText = s.toString();
    		    	   
    				  // The typed text is posted as form field "testo".
    				  String APIurl = Global.TUTTOVEGAN_PATH + "/ricercacomune.php";
    		          HttpClient httpclient = ((Global)getApplication()).getNewHttpClient();
    		          HttpPost httppost = new HttpPost(APIurl);
    		          
    	              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	              nameValuePairs.add(new BasicNameValuePair("testo", searchText));
    	              
    	              httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    	              
    	              response = httpclient.execute(httppost);
    	              
    				  // Each non-empty line is a JSON array of matching towns
    		          BufferedReader in;
    				  try {
    					  in = new BufferedReader(
    				          new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
    					  String line = "";
    					  while ((line = in.readLine()) != null) {
    						  // Blank lines are skipped. Rows from several non-empty lines are
    						  // appended in order.
    						  if(!line.equals("")) {	
    							  JSONArray ja = new JSONArray(line);
    						      for(int i = 0; i < ja.length(); i++){
    						    	  JSONObject jo = (JSONObject) ja.get(i);
    						    	  trovati_citta_id.add(jo.getInt("idstringa"));
    						    	  // Html.fromHtml decodes markup and entities in the town
    						    	  // name.
    						    	  trovati_citta_nome.add(Html.fromHtml(jo.getString("nome")).toString());
    						    	  // Name and province code are joined without a space. For
    						    	  // example, nome "Roma" and siglaprovincia "RM" give
    						    	  // "Roma(RM)".
    						    	  trovati_citta_provincia_nome.add(Html.fromHtml(jo.getString("nome") + "(" + jo.getString("siglaprovincia") + ")").toString());
    						    	  trovati_provincia_sigla.add(jo.getString("siglaprovincia"));
    						    	  trovati_provincia_id.add(jo.getInt("provincia"));
    						    	  trovati_regione_id.add(jo.getInt("regione"));
    						      }
    					      }
    					  }
    				  }
    				  catch (JSONException e) {
    					// A parse error stops reading there. Rows read before it are still shown,
    					// because the response is non-null.
    					e.printStackTrace();
    				  }
    				  catch (UnsupportedEncodingException e) {
        				e.printStackTrace();
        			  }
        			  catch (IllegalStateException e) {
        				e.printStackTrace();
        			  } 
        			  catch (IOException e) {
        				e.printStackTrace();
        			  }
    		       } catch (MalformedURLException e) {
    		    	   e.printStackTrace();
    		       } catch (IOException e) {
    		    	   e.printStackTrace();
    		       }
    		 
    		       // Non-null whenever the request ran, even if parsing failed; null only when
    		       // execute threw.
    		       return response;
    		    }
    	       
    		   	@Override
    		    protected void onPostExecute(HttpResponse result) {
    		    	// A null response leaves the current suggestions as they were.
    		    	if(result != null) {
    		        	citta_id.clear();
    		        	citta_nome.clear();
    		        	citta_provincia_nome.clear();
    		        	provincia_id.clear();
    		        	provincia_sigla.clear();
    		        	regione_id.clear();
    		        	citta_id.addAll(trovati_citta_id);
    		        	citta_nome.addAll(trovati_citta_nome);
    		        	citta_provincia_nome.addAll(trovati_citta_provincia_nome);
    		        	provincia_id.addAll(trovati_provincia_id);
    		        	provincia_sigla.addAll(trovati_provincia_sigla);
    		        	regione_id.addAll(trovati_regione_id);
    		        	myAdapter.notifyDataSetChanged();
    		        	Utility.setListViewHeightBasedOnChildren(list_citta);
    		    	}
    		    } 
    		}.execute();
		}
		else {
			Toast.makeText(this, "Nessuna connessione attiva, impossibile trovare la citt\ufffd", Toast.LENGTH_LONG).show();
		}
    }
    
    public class ListAdapter extends BaseAdapter{
    	/**
    	 * The context is ignored; the adapter works through the enclosing activity.
    	 */
    	public ListAdapter(Context c) {
    		
    	}
    	public int getCount() {
    		// The row count comes from citta_id, and the other lists always have the same length.
    		return citta_id.size();
    	}
    	/**
    	 * No item or id is exposed; each row's own click listener does the selection by position.
    	 */
    	public Object getItem(int position) {
    		return null;
    	}
    	public long getItemId(int position) {
    		return 0;
    	}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		final int myposition = position;
    		// Each call inflates a fresh row.
    		View view = getLayoutInflater().inflate(R.layout.cerca_struttura_row, null);
    		view.setClickable(true);
    		view.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				// The id is read before setText on purpose. setText fires the TextWatcher,
    				// which sets comune to 0 and may start a search that clears the lists. Setting
    				// comune afterwards keeps the pick.
    				int scelto = citta_id.get(myposition);
    				// For example, nome "Roma" with provincia_nome "Roma(RM)" gives "Roma
    				// Roma(RM)".
    				cerca_field.setText(citta_nome.get(myposition) + " " + citta_provincia_nome.get(myposition));
    				comune = scelto;
    			}
    		});
    		
    		TextView textview = (TextView) view.findViewById(R.id.citta_bacheca);
			textview.setText(citta_nome.get(position));
			
			TextView subtext = (TextView) view.findViewById(R.id.citta_provincia_nome);
			subtext.setText(citta_provincia_nome.get(position));
			
    		return view;
    	}
    }
    
    /**
     * Reverse-geocodes currentLocation through the Google Geocoding API and writes "street number"
     * into the search field.
     */
    public void getAddress(View v) {
    	if(((Global)getApplication()).isOnline()) {
    		new AsyncTask<Integer, HttpResponse, HttpResponse>() {
    			   ProgressDialog progressDialog;
    			   
    			   @Override
    			    protected void onPreExecute() {
    			      // Shown on the UI thread and dismissed in both branches of onPostExecute.
    			      progressDialog = ProgressDialog.show(StruttureAffinaActivity.this, "", "Controllo posizione...");
    			    }
    		       
    			    @Override
    			    protected HttpResponse doInBackground(Integer... params) {
    			       HttpResponse response = null;
    			       try {
    			          // Create a new HttpClient and Post Header
    					  String APIurl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + "&sensor=false";
    			          HttpClient httpclient = ((Global)getApplication()).getNewHttpClient();
    			          HttpPost httppost = new HttpPost(APIurl);
    			          
    		              // The form entity is empty; the coordinates travel in the URL.
    		              List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    					  httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    		              
    		              response = httpclient.execute(httppost);
    		          
    					  // Then we can read the stream into a string
    			          BufferedReader in;
						  try {
							  in = new BufferedReader(
									  new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							  String line = "";
							  String complete_response = "";
							  // Lines are joined without separators into one JSON document.
							  while ((line = in.readLine()) != null) {
								  if(!line.equals("")) {
									  complete_response = complete_response + line;
								  }
							  }
							  
								  JSONObject jo = new JSONObject(complete_response);
								  JSONArray ja = jo.getJSONArray("results");
							      // Every result and component is scanned, and a later match
							      // overwrites an earlier one. So the values come from the last
							      // result that holds each type.
							      for(int j = 0; j < ja.length(); j++){
							    	  JSONObject jo1 = (JSONObject) ja.get(j);
							    	  JSONArray ja1 = jo1.getJSONArray("address_components");
							    	  for(int z = 0; z < ja1.length(); z++){
							    		  JSONObject jo2 = (JSONObject) ja1.get(z);
							    		  JSONArray ja2 = jo2.getJSONArray("types");
							    		  for(int t = 0; t < ja2.length(); t++) {
							    			if(ja2.get(t).equals("street_number")) {
							    				civico = jo2.getString("short_name");
							    			}
							    			if(ja2.get(t).equals("route")) {
							    				via = jo2.getString("short_name");
							    			}
							    		  }
							    	  }
							      }
							
						  }
						  catch (JSONException e) {
								e.printStackTrace();
						  }
						  catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						  }
				  			catch (IllegalStateException e) {
							e.printStackTrace();
						  } 
				  			catch (IOException e) {
							e.printStackTrace();
						  }
			       } 
			       catch (NullPointerException e) {
	    		    	   e.printStackTrace();
	    		    	   return null;
	    		       } catch (MalformedURLException e) {
			    	   e.printStackTrace();
			       } catch (IOException e) {
			    	   e.printStackTrace();
			       }
			       // Returned even if JSON parsing failed, so the field may then get old or empty
			       // street values.
			       return response;
    			    }
    		       
    		   	@Override
    		    protected void onPostExecute(HttpResponse result) {
    		    	if(result != null) {
    		    		// For example, via "Via Roma" and civico "10" give "Via Roma 10"; with
    		    		// nothing found, the field gets a single space.
    		    		cerca_field.setText(via + " " + civico);
    		        	progressDialog.dismiss();
    		    	}
    		    	else {
    		    		
    		        	progressDialog.dismiss();
    		        	// A null result means no usable response; the dialog only offers to be
    		        	// closed.
    		        	String button_text = "OK";
    		        	AlertDialog.Builder resultAlert = new AlertDialog.Builder(StruttureAffinaActivity.this);
    		    		resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
					        
    					resultAlert.setNeutralButton(button_text, new DialogInterface.OnClickListener() {
	    		           public void onClick(DialogInterface dialog, int which) { dialog.dismiss();   }
	    		        });
	    					    				
	    				AlertDialog alert = resultAlert.create();
	    				alert.show();
					}
    		    } 
    			  }.execute();
    		}
    		else {
    			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
    		}
    }
    
    public class MyLocationListener implements LocationListener {
        /**
         * One listener serves both providers, so whichever reports last overwrites all three
         * fields; accuracy is not compared.
         */
        public void onLocationChanged(Location location) {
          myLocationGPS = location;
          myLocationNetwork = location;
          currentLocation = location;
        }
        
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    
        public void onProviderEnabled(String provider) {}
    
        public void onProviderDisabled(String provider) {}
    }
}
