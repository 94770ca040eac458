/*
 * Runs a form for reporting a place to the app's server, built from cascading choices, free-text
 * fields, an optional photo and an address lookup. Categories, provinces and comuni are fetched
 * from the server in AsyncTasks, while regions come from the local database. Picking a region
 * loads its provinces, a province loads its comuni, and choosing a real comune reveals the save
 * button. The chosen ids live in the int fields, where the next fetch and the submit read them.
 * inviaStruttura validates the text fields and posts everything, including the stored user's
 * credentials and the JPEG bytes left by onActivityResult, as one multipart request. getAddress
 * fills the address field by reverse-geocoding the newest location fix.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each network call runs in its own AsyncTask. The background step reads and writes fields of this
 * activity, and onPostExecute then updates views on the UI thread.
 */
public class SegnalaStrutturaActivity extends BaseActivity {

	//defining variables
	
	//logging var
	private static String TAG = "SegnalaStrutturaActivity";
	
	//instancing helper class
	private DatabaseHelper mydb;

	//defining view elements and vars
	AlertDialog.Builder ab;
	private Button user_menu_icon;
	private LinearLayout home_icon;

	private Spinner struttura_tipo;
	private ArrayList<TipoStruttura> strutturaTipoArrayList;
	private ArrayAdapter<TipoStruttura> strutturaTipoArrayAdapter;
	/**
	 * Id of the selected category. Both the selection listener and the touch listener write it,
	 * and it is sent as struttura_tipo.
	 */
	private int struttura_tipo_value = 0;
	
	private EditText struttura_nome;
	private String struttura_nome_value = "";
	
	private Spinner regione_id;
	private RelativeLayout provincia_layout;
	private Spinner provincia_id;
	private TextView provincia_id_label;
	private RelativeLayout comune_layout;
	private Spinner comune_id;
	private TextView comune_id_label;
	/**
	 * Each list starts with a placeholder of id 0. A value of 0 in regione_value, provincia_value
	 * or comune_value means nothing is chosen and keeps the next level hidden.
	 */
	private ArrayList<Regione> regioneArrayList;
	private ArrayList<Provincia> provinciaArrayList;
	private ArrayList<Comune> comuneArrayList;
	private ArrayAdapter<Regione> regioneArrayAdapter;
	private ArrayAdapter<Provincia> provinciaArrayAdapter;
	private ArrayAdapter<Comune> comuneArrayAdapter;
	private int regione_value = 0;
	private int provincia_value = 0;
	private int comune_value = 0; 
	
	private EditText struttura_indirizzo;
	private EditText struttura_telefono;
	private EditText struttura_sito;
	
	private String struttura_indirizzo_value = "";
	private String struttura_telefono_value = "";
	private String struttura_sito_value = "";
	
	private RadioGroup struttura_certificata;
	private RadioButton certificata_si;
	private RadioButton certificata_no;
	/**
	 * Holds the checked button's text, with "SI" replaced by "YES". It stays empty while no button
	 * in the group has been checked.
	 */
	private String struttura_certificata_value = "";
	
	private RadioGroup struttura_proprietario;
	private RadioButton proprietario_si;
	private RadioButton proprietario_no;
	/**
	 * Becomes "1" when the checked button reads "SI" and "0" for any other checked button. It
	 * stays empty while none is checked.
	 */
	private String struttura_proprietario_value = "";
	
	private ImageView struttura_photo;
	/**
	 * JPEG bytes of the last photo loaded in onActivityResult. It stays null until then, and
	 * inviaStruttura adds an image part only when it is set.
	 */
	private byte[] photo_data;
	private Bitmap photo;
	private Button add_photo_button;
	/**
	 * The order matters: index 0 starts the gallery picker and index 1 starts the camera in
	 * addPhoto's switch.
	 */
	final String[] photo_choices = {"Rullino", "Scatta"};
	
	private LocationManager locationManager;
	private Location myLocationGPS;
	private Location myLocationNetwork;
	private LatLng centerPoint;
	/**
	 * Starts as the last known GPS fix, or the network fix when there is no GPS fix, and is
	 * replaced by every update. It is null when neither provider has a fix yet, and getAddress
	 * reads it.
	 */
	private Location currentLocation = null;
	private MyLocationListener locationListener;
	/**
	 * Written by getAddress's background step and read by its onPostExecute. Both start empty and
	 * keep their values across calls.
	 */
	private String via = "";
	private String civico = "";
	
	private Button salva_button;
	/**
	 * Uri of the temporary file handed to the camera. Request code 3 reads the captured picture
	 * from here because the camera writes to this file.
	 */
	private Uri mImageUri;//activity result
	
	/**
	 * Builds the form, starts location updates, loads categories and regions, and wires the region
	 * spinner that drives the province and comune levels.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.segnala_struttura);
		
		//creating drawer
		super.onCreateDrawer();
		
		//getting view elements
		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		// Only wired when the layout contains a home_icon view.
		if(home_icon != null){
			home_icon.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(SegnalaStrutturaActivity.this, MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //previene la multiplicazione dell'activity in cima alla coda
					startActivity(i);
				}
			});
		}
		
		//setting up location updates
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		// Last known fixes seed currentLocation at once, so getAddress can work before any new
		// update arrives.
		myLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		myLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Zero minimum time and distance deliver every fix from both providers to
		// MyLocationListener until onDestroy removes the listener.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		if(myLocationGPS != null) {
			currentLocation = myLocationGPS;
		} else {
			currentLocation = myLocationNetwork;
		}
		
		//getting view elements
		struttura_tipo = (Spinner) findViewById(R.id.struttura_tipo);
		struttura_nome = (EditText) findViewById(R.id.struttura_nome);
		regione_id = (Spinner) findViewById(R.id.regione_id);
		provincia_layout = (RelativeLayout) findViewById(R.id.provincia_layout);
		provincia_id = (Spinner) findViewById(R.id.provincia_id);
		comune_layout = (RelativeLayout) findViewById(R.id.comune_layout);
		comune_id = (Spinner) findViewById(R.id.comune_id);
		provincia_id_label = (TextView) findViewById(R.id.provincia_id_label);
		comune_id_label = (TextView) findViewById(R.id.comune_id_label);
		struttura_indirizzo = (EditText) findViewById(R.id.struttura_indirizzo);
		struttura_telefono = (EditText) findViewById(R.id.struttura_telefono);
		struttura_sito = (EditText) findViewById(R.id.struttura_sito);
		struttura_certificata = (RadioGroup) findViewById(R.id.struttura_certificata);
		certificata_si = (RadioButton) findViewById(R.id.certificata_si);
		certificata_no = (RadioButton) findViewById(R.id.certificata_no);
		struttura_proprietario = (RadioGroup) findViewById(R.id.struttura_proprietario);
		proprietario_si = (RadioButton) findViewById(R.id.proprietario_si);
		proprietario_no = (RadioButton) findViewById(R.id.proprietario_no);
		struttura_photo = (ImageView) findViewById(R.id.struttura_photo);
		add_photo_button = (Button) findViewById(R.id.add_photo_button);
		
		salva_button =(Button) findViewById(R.id.salva_button);

		//instancing database
		mydb = new DatabaseHelper(this);
		
		//defining strutturaTipoArrayList
		strutturaTipoArrayList = new ArrayList<TipoStruttura>();
		
		//choosing function whether is online or not
		if(((Global) this.getApplication()).isOnline()){
			

			//fetching category list
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {
				// Shown in onPreExecute and dismissed on both outcomes in onPostExecute.
				ProgressDialog progressDialog;
				// Filled on the background thread and merged into strutturaTipoArrayList only in
				// onPostExecute, so the adapter's list is changed only on the UI thread.
				ArrayList<TipoStruttura> categorie = new ArrayList<TipoStruttura>();
				
				@Override
				protected void onPreExecute() 
				{
					progressDialog = ProgressDialog.show(SegnalaStrutturaActivity.this, "", "Caricamento...");
				}
				@Override
				protected HttpResponse doInBackground(Integer... params) 
				{
					HttpResponse response;
					
					try {
						String APIurl = Global.TUTTOVEGAN_PATH + "/estraicategorie.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						
						
						// Empty form body: the category endpoint gets no parameters.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						//execute the request
						response = null;
						response = httpClient.execute(request);
						
						//parsing response
						BufferedReader reader = null;
						// Each non-empty line of the body is parsed as a complete JSON array of
						// objects holding categoria_id and categoria_nome. Parse or read errors
						// are only printed and response stays non-null, so onPostExecute shows
						// whatever was parsed before the error.
						try { 
							reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));   
							String line = null;
				
							while ((line = reader.readLine()) != null) {
								
								//log
								Log.d(TAG,"line:" + line);
								
								//skipping empty lines
								if (!line.equals("")){ 
									//creating a JSONArray from $line
									JSONArray ja = new JSONArray(line); 
									
									//iterating JSONArray and populating the list
									
								    for (int i = 0; i < ja.length(); i++){
								    	JSONObject jo = (JSONObject) ja.get(i);
								    	
								    	categorie.add(new TipoStruttura(jo.getInt("categoria_id"), jo.getString("categoria_nome")));
								    }
								}
							}
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	} catch (IllegalStateException e) {
				    		e.printStackTrace();
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    	} 

				    } catch (MalformedURLException e){
				    	e.printStackTrace();
				    	// Only a failure of execute itself returns null, and onPostExecute reports
				    	// that as a network error.
				    	return null;
				    } catch (IOException e){
				    	e.printStackTrace();
				    	return null;
				    }
					
					//request ok
					return response;
				}
					
				@Override  
				protected void onPostExecute(HttpResponse result)
				{
					//log
					Log.d(TAG,"voto:entrato");
					
					//checking if data fetch was successful
					if (result != null){
						
						// strutturaTipoArrayAdapter is assigned later in onCreate, after
						// execute(). onPostExecute runs on the UI thread only after onCreate has
						// returned, so the adapter exists here. The fetched categories follow the
						// placeholder entry added below.
						strutturaTipoArrayList.addAll(categorie);
						strutturaTipoArrayAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						
						//defining button labels
						String okButton = "OK";
						
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaStrutturaActivity.this);
						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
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
			//no active connection
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
		
		//populating arrayList
		strutturaTipoArrayList.add(new TipoStruttura(2,"Categoria"));
		
		//populating arrayAdapter
		strutturaTipoArrayAdapter = new ArrayAdapter<TipoStruttura>(this, R.layout.spinner_item, strutturaTipoArrayList);
		
		//setting arrayAdapter to Spinner
		struttura_tipo.setAdapter(strutturaTipoArrayAdapter);
		
		//implementing onItemSelectedListener in order to detect the current selected value
		struttura_tipo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){	        	
        	@Override
            public void onNothingSelected(AdapterView<?> arg0) {}

        	// Spinners also report their initial selection, so with only the placeholder shown
        	// struttura_tipo_value becomes 2, not 0, even if the user never picks a category.
        	@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
        		
        		//storing category id
        		TipoStruttura ts = (TipoStruttura)struttura_tipo.getSelectedItem();
        		struttura_tipo_value = ts.id;
        	}
    	});
		// Re-reads the current selection on every touch event. Returning false lets the spinner
		// still open its dropdown normally.
		struttura_tipo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				TipoStruttura selected = (TipoStruttura) struttura_tipo.getSelectedItem();
				struttura_tipo_value = selected.id;
				return false;
			}
		});
		
		//defining regioneArrayList
		regioneArrayList = new ArrayList<Regione>();
		// The id-0 placeholder keeps the province and comune rows hidden until a real region is
		// chosen.
		regioneArrayList.add(new Regione(0, "Regione"));
		
		//getting Result set from regioni
		Cursor regioniCursor = mydb.getRegioniList();
		// Rows come from the local database, with column 0 as the region id and column 1 as its
		// name.
		while(regioniCursor.moveToNext()) {
			regioneArrayList.add(new Regione(regioniCursor.getInt(0),regioniCursor.getString(1)));
		}
		
		//populating arrayAdapter
		regioneArrayAdapter = new ArrayAdapter<Regione>(this, R.layout.spinner_item, regioneArrayList);
		
		//setting arrayAdapter to Spinner
		regione_id.setAdapter(regioneArrayAdapter);
		
		//implementing onItemSelectedListener in order to detect the current selected value
		regione_id.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){	        	
				// Losing the selection resets provinces, hides both lower rows and hides the save
				// button.
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					emptyProvince();
					provincia_layout.setVisibility(RelativeLayout.GONE);
					comune_layout.setVisibility(RelativeLayout.GONE);
					provincia_id_label.setVisibility(RelativeLayout.GONE);
					comune_id_label.setVisibility(RelativeLayout.GONE);
					hideIndirizzo();
				}
				
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				    
				    //storing regione id
					Regione ts = (Regione)regione_id.getSelectedItem();
				    regione_value = ts.id;
				    
				    // A real region shows only the province row and refetches provinces for the
				    // new regione_value, while the comune row stays hidden until a province is
				    // picked. The placeholder resets provinces and hides the save button.
				    if(regione_value > 0) {
				    	provincia_layout.setVisibility(RelativeLayout.VISIBLE);
						comune_layout.setVisibility(RelativeLayout.GONE);
						provincia_id_label.setVisibility(RelativeLayout.VISIBLE);
						comune_id_label.setVisibility(RelativeLayout.GONE);
						initProvince();
					} else {
						provincia_layout.setVisibility(RelativeLayout.GONE);
						comune_layout.setVisibility(RelativeLayout.GONE);
						provincia_id_label.setVisibility(RelativeLayout.GONE);
						comune_id_label.setVisibility(RelativeLayout.GONE);
						emptyProvince();
						hideIndirizzo();
					}
				}
			});
			
			//init province
			initProvince();
			
			//init comuni
			initComuni();
	}
	
	/**
	 * Removes the listener registered in onCreate so it stops receiving fixes once the activity is
	 * destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		locationManager.removeUpdates(locationListener);
	}
	
	/**
	 * The spinner displays label through toString. equals compares only id, so entries with equal
	 * ids count as equal whatever their labels.
	 */
	public class TipoStruttura {
		public int id = 0;
		public String label = "";
		public TipoStruttura (int _id, String _label) {
			id = _id;
			label = _label;
		}
		public String toString() {return label;}
		public int getTipoStrutturaId() {return id;}
		public boolean equals(Object obj){
		    return (this.id == ((TipoStruttura)obj).id);
		}  
	}
	
	/**
	 * Same shape as TipoStruttura: label is displayed and equality depends only on id.
	 */
	public class Regione {
		public int id = 0;
		public String label = "";
		public Regione (int _id, String _label) {
			id = _id;
			label = _label;
		}
		public String toString() {return label;}
		public int getRegioneId() {return id;}
		public boolean equals(Object obj){
		    return (this.id == ((Regione)obj).id);
		}
	}
	
	/**
	 * Replaces provinciaArrayList with a new list holding only the id-0 placeholder, fetches the
	 * provinces of regione_value, and binds a new adapter and listeners when the fetch returns.
	 * onCreate calls it with regione_value still 0, which also creates provinciaArrayList before
	 * the region spinner's first selection callback reaches emptyProvince.
	 */
	private void initProvince() {
		//defining provinciaArrayList
		provinciaArrayList = new ArrayList<Provincia>();
		provinciaArrayList.add(new Provincia(0, "Provincia"));
		
		//choosing function whether is online or not
		if(((Global) this.getApplication()).isOnline()){
			
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {
				ProgressDialog progressDialog;
				
				@Override
				protected void onPreExecute() 
				{
					progressDialog = ProgressDialog.show(SegnalaStrutturaActivity.this, "", "Caricamento...");
				}
				@Override
				protected HttpResponse doInBackground(Integer... params) 
				{
					HttpResponse response;
					
					try {
						String APIurl = Global.TUTTOVEGAN_PATH + "/estraiprovince.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// regione_value is read on the background thread when the task runs, so
						// the request uses the region selected at that moment.
						nameValuePairs.add(new BasicNameValuePair("regione_id", "" + regione_value));
						
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						//execute the request
						response = null;
						response = httpClient.execute(request);
						
						//parsing response
						BufferedReader reader = null;
						try { 
							// Uses the same line-by-line JSON array parsing as the category fetch,
							// reading provincia_id and provincia_nome. Items go straight into
							// provinciaArrayList from the background thread, and an adapter is
							// bound to that list only in onPostExecute.
							reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));   
							String line = null;
				
							while ((line = reader.readLine()) != null) {
								
								//log
								Log.d(TAG,"line:" + line);
								
								//skipping empty lines
								if (!line.equals("")){ 
									//creating a JSONArray from $line
									JSONArray ja = new JSONArray(line); 
									
									//iterating JSONArray and populating the list
									
								    for (int i = 0; i < ja.length(); i++){
								    	JSONObject jo = (JSONObject) ja.get(i);
								    	
								    	provinciaArrayList.add(new Provincia(jo.getInt("provincia_id"), jo.getString("provincia_nome")));
								    }
								}
							}
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	} catch (IllegalStateException e) {
				    		e.printStackTrace();
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    	} 

				    } catch (MalformedURLException e){
				    	e.printStackTrace();
				    	return null;
				    } catch (IOException e){
				    	e.printStackTrace();
				    	return null;
				    }
					
					//request ok
					return response;
				}
					
				@Override  
				protected void onPostExecute(HttpResponse result)
				{
					if (result != null){
						// Every successful fetch creates a new adapter and new listeners,
						// replacing those of the previous region.
						provinciaArrayAdapter = new ArrayAdapter<Provincia>(SegnalaStrutturaActivity.this, R.layout.spinner_item, provinciaArrayList);
						provincia_id.setAdapter(provinciaArrayAdapter);
						provincia_id.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){	        	
							    @Override
							    public void onNothingSelected(AdapterView<?> arg0) {
									emptyComuni();
									comune_id_label.setVisibility(RelativeLayout.GONE);
									comune_layout.setVisibility(RelativeLayout.GONE);
									hideIndirizzo();
							    }
							
							    @Override
							    public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
							    	
							    	//storing provincia id
									Provincia ts = (Provincia)provincia_id.getSelectedItem();
								    provincia_value = ts.id;
								    
								    // A real province fetches its comuni and shows the comune row.
								    // The placeholder empties comuni and hides the save button.
								    if(provincia_value > 0) {
								    	initComuni();
										comune_id_label.setVisibility(RelativeLayout.VISIBLE);
										comune_layout.setVisibility(RelativeLayout.VISIBLE);
									} else {
										emptyComuni();
										comune_id_label.setVisibility(RelativeLayout.GONE);
										comune_layout.setVisibility(RelativeLayout.GONE);
										hideIndirizzo();
									}
							    }
						});
						// Reads the selection held when the touch happens. When the finger lifts
						// with a real province already selected, it refetches comuni, so touching
						// the spinner reloads the current province's list even if the user picks
						// nothing new.
						provincia_id.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								
								Provincia selected = (Provincia) provincia_id.getSelectedItem();
								provincia_value = selected.id;
								if(provincia_value > 0 && event.getAction() == MotionEvent.ACTION_UP) {
							    	initComuni();
									comune_id_label.setVisibility(RelativeLayout.VISIBLE);
									comune_layout.setVisibility(RelativeLayout.VISIBLE);
								}
								return false;
							}
						});
						
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						
						//defining button labels
						String okButton = "OK";
						
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaStrutturaActivity.this);
						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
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
			//no active connection
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Same shape as TipoStruttura: label is displayed and equality depends only on id.
	 */
	public class Provincia {
		public int id = 0;
		public String label = "";
		public Provincia (int _id, String _label) {
			id = _id;
			label = _label;
		}
		public String toString() {return label;}
		public int getProvinciaId() {return id;}
		public boolean equals(Object obj){
		    return (this.id == ((Provincia)obj).id);
		}  
	}
	
	/**
	 * Follows the same pattern as initProvince, keyed by provincia_value. onCreate calls it with
	 * provincia_value 0, which creates comuneArrayList before any province callback can call
	 * emptyComuni.
	 */
	private void initComuni() {
		//defining comuneArrayList
		comuneArrayList = new ArrayList<Comune>();
		comuneArrayList.add(new Comune(0, "Comune"));
		
		//choosing function whether is online or not
		if(((Global) this.getApplication()).isOnline()){
			
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {
				ProgressDialog progressDialog;
				
				@Override
				protected void onPreExecute() 
				{
					progressDialog = ProgressDialog.show(SegnalaStrutturaActivity.this, "", "Caricamento...");
				}
				@Override
				protected HttpResponse doInBackground(Integer... params) 
				{
					HttpResponse response;
					
					try {
						String APIurl = Global.TUTTOVEGAN_PATH + "/estraicomuni.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// provincia_value is read when the task runs on the background thread.
						nameValuePairs.add(new BasicNameValuePair("provincia_id", "" + provincia_value));
						
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						//execute the request
						response = null;
						response = httpClient.execute(request);
						
						//parsing response
						BufferedReader reader = null;
						try { 
							reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));   
							String line = null;
				
							while ((line = reader.readLine()) != null) {
								
								//log
								Log.d(TAG,"line:" + line);
								
								//skipping empty lines
								if (!line.equals("")){ 
									//creating a JSONArray from $line
									JSONArray ja = new JSONArray(line); 
									
									//iterating JSONArray and populating the list
									
								    for (int i = 0; i < ja.length(); i++){
								    	JSONObject jo = (JSONObject) ja.get(i);
								    	
								    	// Names pass through Html.fromHtml, which resolves HTML
								    	// entities and drops tags, so each spinner label is plain
								    	// text.
								    	comuneArrayList.add(new Comune(jo.getInt("comune_id"), Html.fromHtml(jo.getString("comune_nome")).toString()));
								    }
								}
							}
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	} catch (IllegalStateException e) {
				    		e.printStackTrace();
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    	} 

				    } catch (MalformedURLException e){
				    	e.printStackTrace();
				    	return null;
				    } catch (IOException e){
				    	e.printStackTrace();
				    	return null;
				    }
					
					//request ok
					return response;
				}
					
				@Override  
				protected void onPostExecute(HttpResponse result)
				{
					if (result != null){
						// Rebinding a fresh adapter makes the spinner start again from the
						// placeholder, so comune_value returns to 0 through the selection
						// callback.
						comuneArrayAdapter = new ArrayAdapter<Comune>(SegnalaStrutturaActivity.this, R.layout.spinner_item, comuneArrayList);
						comune_id.setAdapter(comuneArrayAdapter);
						comune_id.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){	        	
							    @Override
							    public void onNothingSelected(AdapterView<?> arg0) {hideIndirizzo();}
							
							    @Override
							    public void onItemSelected(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
							    	
							    	//storing comune id
									Comune ts = (Comune)comune_id.getSelectedItem();
								    comune_value = ts.id;
								    
								    // Only a comune with id above 0 reveals the save button, and
								    // the placeholder hides it again.
								    if(comune_value > 0) {
								    	showIndirizzo();
									} else {
										hideIndirizzo();
									}
							    }
						});
						// Shows the save button on any touch while a real comune is selected. This
						// listener never hides it.
						comune_id.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								
								Comune selected = (Comune) comune_id.getSelectedItem();
								comune_value = selected.id;
								if(comune_value > 0)
									showIndirizzo();
								return false;
							}
						});
						
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						
						//defining button labels
						String okButton = "OK";
						
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaStrutturaActivity.this);
						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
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
			//no active connection
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	public class Comune {
		public int id = 0;
		public String label = "";
		public Comune (int _id, String _label) {
			id = _id;
			label = _label;
		}
		public String toString() {return label;}
		public int getComuneId() {return id;}
		public boolean equals(Object obj){
		    return (this.id == ((Comune)obj).id);
		}  
	}
	
	/**
	 * Resets the province level to just the placeholder. It clears the shared list, binds a new
	 * adapter and sets provincia_value to 0, so later comuni fetches and the submit no longer
	 * carry the old province.
	 */
	public void emptyProvince() {
		provinciaArrayList.clear();
		provinciaArrayList.add(new Provincia(0, "Provincia"));
		provinciaArrayAdapter = new ArrayAdapter<Provincia>(this, R.layout.spinner_item, provinciaArrayList);
		provincia_id.setAdapter(provinciaArrayAdapter);
		provincia_value = 0;
	}
	
	/**
	 * Resets the comune level the same way and sets comune_value to 0.
	 */
	public void emptyComuni() {
		comuneArrayList.clear();
		comuneArrayList.add(new Comune(0, "Comune"));
		comuneArrayAdapter = new ArrayAdapter<Comune>(this, R.layout.spinner_item, comuneArrayList);
		comune_id.setAdapter(comuneArrayAdapter);
		comune_value = 0;
	}
	
	/**
	 * Only toggles the save button, which becomes visible once a comune with id above 0 is
	 * selected.
	 */
	public void showIndirizzo() {
		salva_button.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the save button whenever any level of the region, province and comune chain falls back
	 * to nothing chosen.
	 */
	public void hideIndirizzo() {
		salva_button.setVisibility(View.GONE);
	}
	
	/**
	 * Copies the form into the *_value fields and validates them. It then either shows all errors
	 * in one dialog or posts the report as a multipart request in an AsyncTask.
	 */
	public void inviaStruttura(View v) {
		
		//variables
		String error = "";
		
		//getting EditText values
		struttura_nome_value = struttura_nome.getText().toString();
		struttura_indirizzo_value = struttura_indirizzo.getText().toString();
		struttura_telefono_value = struttura_telefono.getText().toString();
		struttura_sito_value = struttura_sito.getText().toString();
		
		//certificata
		if(struttura_certificata.getCheckedRadioButtonId() != -1){    
			int id = struttura_certificata.getCheckedRadioButtonId();
	    	View radioButton = struttura_certificata.findViewById(id);
	    	int radioId = struttura_certificata.indexOfChild(radioButton);
	    	RadioButton btn = (RadioButton) struttura_certificata.getChildAt(radioId);
	    	
	    	struttura_certificata_value = (String) btn.getText();
	    	
	    	//adjusting value
	    	if(struttura_certificata_value.equals("SI"))
	    		struttura_certificata_value = "YES";
		}
		
		//proprietario
		if(struttura_proprietario.getCheckedRadioButtonId() != -1){   
			int id = struttura_proprietario.getCheckedRadioButtonId();
	    	View radioButton = struttura_proprietario.findViewById(id);
	    	int radioId = struttura_proprietario.indexOfChild(radioButton);
	    	RadioButton btn = (RadioButton) struttura_proprietario.getChildAt(radioId);
	    	
	    	struttura_proprietario_value = (String) btn.getText();

	    	//adjusting value
	    	if(struttura_proprietario_value.equals("SI"))
	    		struttura_proprietario_value = "1";
	    	else
	    		struttura_proprietario_value = "0";
		}
		
		//checking inputs
		if(struttura_nome_value.equals("") || struttura_nome_value.length() < 5)
			error = error + "Il campo 'Nome' dev'essere lungo minimo 5 caratteri\n";
		if(struttura_indirizzo_value.equals("") || struttura_indirizzo_value.length() < 5)
			error = error + "Il campo 'Indirizzo' dev'essere lungo minimo 5 caratteri\n";
		if(!struttura_telefono_value.equals("") && struttura_telefono_value.length() < 5)
			error = error + "Il campo 'Telefono' dev'essere lungo minimo 5 caratteri\n";
		
		//call API
		if(error.equals("")) {
			//choosing function whether is online or not
			if(((Global) this.getApplication()).isOnline()){
				// Reached only when no validation error was collected and the device reports a
				// connection.
				new AsyncTask<Integer, String, String>() {
					
					ProgressDialog progressDialog;
					
					@Override
					protected void onPreExecute() 
					{
						progressDialog = ProgressDialog.show(SegnalaStrutturaActivity.this, "", "Invio dati in corso...");
					}
					@Override
					protected String doInBackground(Integer... params) 
					{
						//defining upload_url
						String upload_url = Global.TUTTOVEGAN_PATH + "/inviastruttura.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost postRequest = new HttpPost(upload_url);
						
						//checking element to post
						MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						try {
							// The stored user's id, username and password are read from the local
							// database on this background thread and sent with every report.
							entity.addPart(new FormBodyPart("idutente", new StringBody("" + mydb.getUtenteId())));
							entity.addPart(new FormBodyPart("username", new StringBody(mydb.getUtenteUsername())));
							entity.addPart(new FormBodyPart("password", new StringBody(mydb.getUtentePassword())));
							
							entity.addPart(new FormBodyPart("struttura_tipo", new StringBody("" + struttura_tipo_value)));
							// Text the user types is encoded as UTF-8. The numeric ids and the
							// phone use StringBody's default charset.
							entity.addPart(new FormBodyPart("struttura_nome", new StringBody(struttura_nome_value, Charset.forName("UTF-8"))));
							
							entity.addPart(new FormBodyPart("regione_id", new StringBody("" + regione_value)));
							entity.addPart(new FormBodyPart("provincia_id", new StringBody("" + provincia_value)));
							entity.addPart(new FormBodyPart("comune_id", new StringBody("" + comune_value)));
							
							entity.addPart(new FormBodyPart("struttura_indirizzo", new StringBody(struttura_indirizzo_value, Charset.forName("UTF-8"))));
							entity.addPart(new FormBodyPart("struttura_telefono", new StringBody(struttura_telefono_value)));
							entity.addPart(new FormBodyPart("struttura_sito", new StringBody(struttura_sito_value, Charset.forName("UTF-8"))));
							
							// The three speciality parts are always sent empty.
							entity.addPart(new FormBodyPart("struttura_specialita_1", new StringBody("")));
							entity.addPart(new FormBodyPart("struttura_specialita_2", new StringBody("")));
							entity.addPart(new FormBodyPart("struttura_specialita_3", new StringBody("")));
							
							entity.addPart(new FormBodyPart("struttura_certificata", new StringBody(struttura_certificata_value)));
							entity.addPart(new FormBodyPart("proprietario", new StringBody(struttura_proprietario_value)));
							
							entity.addPart(new FormBodyPart("android", new StringBody("1")));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// The photo goes as a JPEG file part named struttura_foto only when
						// onActivityResult has stored bytes.
						if(photo_data != null)
							entity.addPart("struttura_foto", new ByteArrayBody(photo_data, "image/jpeg", "file"));
							
						//assigning entity to request
						postRequest.setEntity(entity);
								
						//sending request
						HttpResponse response;
						// Holds the whole response body as a string, or null when execute or
						// reading the body fails.
						String result = "";
					    try {
					      response = httpClient.execute(postRequest);
					      result = EntityUtils.toString(response.getEntity());
					    } catch (MalformedURLException e) {
					    	e.printStackTrace();
					    	result = null;
						} catch (IOException e) {
							e.printStackTrace();
							result = null;
						}
					    
					    //request ok
						return result;
					}
						
					@Override  
					protected void onPostExecute(String result)
					{
						Log.d(TAG,TAG + " response:" + result);
						if(result != null) {
							
							try {
								// A bare body of "error" gets a toast. Any other body is parsed as
								// JSON, and only a risultato of "ok" counts as success.
								if (result.equals("error")){
									//server error
									Toast.makeText(SegnalaStrutturaActivity.this, "Si è verificato un errore. Controllare la rete e riprovare", Toast.LENGTH_LONG).show(); 
								} else {
									//creating new JSON object
									JSONObject jo = null;
									try {
										jo = new JSONObject(result);
										String risultato = jo.getString("risultato");
										
										//checking result
										if (risultato.equals("ok")) {
											//defining button title and text
											String alert_targa_titolo = "Grazie!";
											String alert_targa_testo = "I dati della struttura sono stati inviati con successo.";
											
											//defining button labels
											String okButton = "OK";
											
											AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaStrutturaActivity.this);
											resultAlert.setTitle(alert_targa_titolo);
											resultAlert.setMessage(alert_targa_testo);
											resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													// Closing the success dialog also finishes the
													// activity.
													finish();
												}
											});
									        
											AlertDialog alert = resultAlert.create();
											alert.show();
										} else {
											//defining button title and text
											String alert_targa_titolo = "Errore";
											String alert_targa_testo = "Siamo spiacenti, si è verificato un errore. Riprova.";
											
											//defining button labels
											String okButton = "OK";
											
											AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaStrutturaActivity.this);
											resultAlert.setTitle(alert_targa_titolo);
											resultAlert.setMessage(alert_targa_testo);
											resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
									        
											AlertDialog alert = resultAlert.create();
											alert.show();
										}
									} catch (JSONException e) {
										// A body that is neither "error" nor JSON with a risultato
										// field shows no message, and only the progress dialog is
										// dismissed below.
										e.printStackTrace();
									}
								}
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
							progressDialog.dismiss();
						} else {
							progressDialog.dismiss();
							//defining button labels
							String okButton = "OK";
							
							AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaStrutturaActivity.this);
							resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
							resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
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
				// Offline submits send nothing and leave the form as it is.
				Toast.makeText(SegnalaStrutturaActivity.this, "Nessuna connessione attiva, impossibile inviare i dati", Toast.LENGTH_LONG).show(); 
			}
		//error
		} else {
			//defining button title and text
			String alert_targa_titolo = "Attenzione!";
			// Holds every failed check, one per line, in the order name, address, phone.
			String alert_targa_testo = error;
			
			//defining button labels
			String okButton = "OK";
			
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
				resultAlert.setTitle(alert_targa_titolo);
				resultAlert.setMessage(alert_targa_testo);
				resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			
			AlertDialog alert = resultAlert.create();
			alert.show();
		}
	}
	
	/**
	 * Offers the gallery or the camera. The started activity returns to onActivityResult with
	 * request code 2 for the gallery and 3 for the camera.
	 */
	public void addPhoto(View v) {
		
		ab = new AlertDialog.Builder(this);
		
		// defining title based on existing photo
		if(struttura_photo.getDrawable() != null)
			ab.setTitle("Modifica foto");
		else
			ab.setTitle("Aggiungi foto");
		
		//opening dialog
		ab = new AlertDialog.Builder(this);
		ab.setTitle("Aggiungi foto");
		ab.setItems(photo_choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int choice) {
			    switch(choice){
			       case 0:
			    	   // Asks for any image content. The chosen item's Uri comes back as the
			    	   // result Intent's data.
			    	   Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			           //launching content chooser
			    	   intent.setType("image/*");
			    	   startActivityForResult(intent,2);
			    	   break;
			       case 1:
			    	   Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE );
				   	   File photo = null;
				   	   // The camera writes into a fresh temporary file passed as EXTRA_OUTPUT.
				   	   // Request code 3 later loads the picture from mImageUri.
				   	   try
				   	   {
				   	       //defining uri parsing a new file photo, useful for parsing it into Extra Output 
				   	       photo = SegnalaStrutturaActivity.this.createTemporaryFile("picture", ".jpg");
				   	   }
				   	   catch(Exception e)
				   	   {
				   	       Log.v("camera", e.getMessage() + "Can't create file to take picture!");
				   	       // If the file cannot be created, the camera is not launched and the
				   	       // dialog choice does nothing more.
				   	       break;
				   	   }
				   	   //temporary uri building
				   	   mImageUri = Uri.fromFile( photo );
				   	   i.putExtra( MediaStore.EXTRA_OUTPUT,mImageUri);
				   	   //launching intent for camera
				   	   startActivityForResult( i,3);
				       
			    	   break;
			    }
			}
		});
		ab.show();
	}
	
	/**
	 * Creates a hidden .temp folder at the root of external storage when it is absent. It returns
	 * a new empty file there whose name is part, then digits added by File.createTempFile, then
	 * ext, such as "picture" + digits + ".jpg".
	 */
	@Override
    protected File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        if(!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }
	
	/**
	 * Both branches load the bitmap and scale it to 640 px wide, keeping its aspect ratio. They
	 * rotate it, show it in struttura_photo, and store its JPEG bytes in photo_data for
	 * inviaStruttura. They differ in the source Uri and in how the orientation value is read.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		if((requestCode == 2) && (resultCode == RESULT_OK)) {
			//builds URI
			Uri uri = data.getData();
			
			
			//reading info from intent
			Bitmap bitmapOrg = null;
			try {
				bitmapOrg = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// An image that cannot be decoded returns at once, leaving the previous photo and the
			// button label untouched.
			if(bitmapOrg == null)
				return;
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			int newWidth = 640;

			// calculate the scale
			int newHeight = newWidth * height / width;
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			// createing a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resizing the bit map
			matrix.postScale(scaleWidth, scaleHeight);
			
			// rotating bit map
			int orientation;
		    // For a gallery Uri the orientation comes from the MediaStore column in degrees. The
		    // switch keeps 90, 180 or 270 and turns anything else, such as -1 from getOrientation,
		    // into no rotation.
		    orientation = getOrientation(this, uri);
		    int rotate = 0;
		    switch (orientation) {
		      case 90:
		        rotate = 90;
		        break;
		      case 180:
		        rotate = 180;
		        break;
		      case 270:
		        rotate = 270;
		        break;
		      default:
		        break;
		    }
		    // The rotation is applied after the scale. createBitmap then applies the combined
		    // matrix to the whole source with filtering, and a 90 or 270 degree turn swaps the
		    // output's width and height.
		    matrix.postRotate(rotate);

			// recreating the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
					height, matrix, true);

			BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
			struttura_photo.setImageDrawable(bmd);
			// CENTER_CROP fills the fixed-size view set below, cropping whichever side overflows.
			struttura_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			
			// Keeps the processed bitmap, the same one whose bytes go into photo_data.
			photo = resizedBitmap;
			
			//resize
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			float density = getResources().getDisplayMetrics().density;
			float heightDp = outMetrics.heightPixels / density;
			float widthDp = outMetrics.widthPixels / density;
			// The view spans the screen width with a height of width/1.78, close to 16:9. A 1080
			// px wide screen gives 1080/1.78 ≈ 606.7, truncated to 606 px.
			double newheight = outMetrics.widthPixels / 1.78;
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(outMetrics.widthPixels,
                    (int)newheight);
			struttura_photo.setLayoutParams(params);
			struttura_photo.setVisibility(ImageView.VISIBLE);
			
			ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream();
			// Compressed at JPEG quality 100. These bytes, not the displayed bitmap, are what
			// inviaStruttura uploads.
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG,100,imageByteStream);
			byte[] imageByteData = imageByteStream.toByteArray();
			photo_data = imageByteData;
			Log.d("blob", "" + imageByteData.toString());
		}
			
		if((requestCode == 3) && (resultCode == RESULT_OK)) {
			ContentResolver cr = getContentResolver();
			Bitmap bitmapOrg = null;
			try {
				bitmapOrg = MediaStore.Images.Media.getBitmap(cr, mImageUri);
			} catch (Exception e) {
				// A duration of 0 is Toast.LENGTH_SHORT.
				Toast.makeText(this, "Errore nel caricamento", 0).show();
				Log.d("camera", "Failed to load", e);
			}
			if(bitmapOrg == null)
				return;
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			int width = bitmapOrg.getWidth();
			int height = bitmapOrg.getHeight();
			int newWidth = 640;

			// calculate the scale
			int newHeight = newWidth * height / width;
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			// createing a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resizing the bit map
			matrix.postScale(scaleWidth, scaleHeight);

			// rotating bit map
			int orientation;
			// The camera file can yield an EXIF code instead of degrees, so codes 3, 6 and 8
			// become 180, 90 and 270 first. A degree value such as 90 passes through unchanged,
			// and EXIF 1 (normal) falls through the next switch as no rotation.
			orientation = getOrientation(this, mImageUri);
			// mapping EXIF orientation codes to degrees
			switch (orientation) {
				case 3:
					orientation = 180;
					break;
				case 6:
					orientation = 90;
					break;
				case 8:
					orientation = 270;
					break;
				default:
	    			break;
			}
		    int rotate = 0;
		    switch (orientation) {
		      case 90:
		        rotate = 90;
		        break;
		      case 180:
		        rotate = 180;
		        break;
		      case 270:
		        rotate = 270;
		        break;
		      default:
		        break;
		    }
		    matrix.postRotate(rotate);
		    
			// recreating the new Bitmap
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,
					height, matrix, true);

			BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
			struttura_photo.setImageDrawable(bmd);
			struttura_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			
			photo = resizedBitmap;
			
			//resize
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics outMetrics = new DisplayMetrics();
			display.getMetrics(outMetrics);

			float density = getResources().getDisplayMetrics().density;
			float heightDp = outMetrics.heightPixels / density;
			float widthDp = outMetrics.widthPixels / density;
			double newheight = outMetrics.widthPixels / 1.78;
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(outMetrics.widthPixels,
                    (int)newheight);
			struttura_photo.setLayoutParams(params);
			struttura_photo.setVisibility(ImageView.VISIBLE);
			
			ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream();
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG,100,imageByteStream);
			byte[] imageByteData = imageByteStream.toByteArray();
			photo_data = imageByteData;
			Log.d("blob", "" + imageByteData.toString());
		}
		
		// Runs after every activity result, whatever its request or result code, as long as
		// neither branch returned early.
		add_photo_button.setText("Modifica foto");
	}
	
	/**
	 * Queries the content resolver for the image's orientation column. With no cursor it reads the
	 * EXIF orientation tag of the file at the Uri's path, defaulting to 1. With a row count other
	 * than one it returns -1. Callers therefore get degrees from MediaStore, an EXIF code, or -1.
	 */
	protected static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
	        new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

		int orientation;
	
	    if (cursor == null) {
	    	ExifInterface exif = null;
			try {
				exif = new ExifInterface(photoUri.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
	        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
	    } else if (cursor.getCount() != 1) {
	        orientation = -1;
	    } else {
	    	cursor.moveToFirst();
	    	orientation = cursor.getInt(0);
	    }

	    return orientation;
	}
	
	/**
	 * Every fix from either provider overwrites all three location fields, so currentLocation
	 * always holds the most recent fix whatever its source.
	 */
	public class MyLocationListener implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location)
		{
			myLocationGPS = location;
			myLocationNetwork = location;
			currentLocation = location;
			Log.d(TAG,TAG + "-location presa");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
	}
	
	/**
	 * Reverse-geocodes currentLocation through the Google geocoding web service and writes the
	 * street and house number found into the address field.
	 */
	public void getAddress(View v) {
		
		//choosing function whether is online or not
		if(((Global) this.getApplication()).isOnline()){
			
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {
				ProgressDialog progressDialog;
				
				@Override
				protected void onPreExecute() 
				{
					progressDialog = ProgressDialog.show(SegnalaStrutturaActivity.this, "", "Controllo posizione...");
				}
				@Override
				protected HttpResponse doInBackground(Integer... params) 
				{
					HttpResponse response;
					
					try {
						// When no fix exists yet currentLocation is null. The resulting
						// NullPointerException is caught below, and the task returns null, which
						// shows the network error dialog.
						String APIurl = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + currentLocation.getLatitude() + "," + currentLocation.getLongitude() + "&sensor=false";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						//execute the request
						response = null;
						response = httpClient.execute(request);
						
						//parsing response
						BufferedReader reader = null;
						try { 
							reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));   
							String completeResponse = "";
							String line = null;
				
							// Non-empty lines are joined without separators into one JSON text
							// before parsing, unlike the other fetches, which parse line by line.
							while ((line = reader.readLine()) != null) {
								//skipping empty lines
								if (!line.equals(""))  
									completeResponse = completeResponse + line;
							}
							
							//creating a JSONObject from the complete response
							JSONObject jo = new JSONObject(completeResponse);
							JSONArray ja1 = jo.getJSONArray("results"); 
							
							Log.d(TAG,"geo primo array");
							//iterating results looking for street and street number
						    for (int j = 0; j < ja1.length(); j++) {
						    	JSONObject jo1 = (JSONObject) ja1.get(j);
						    	JSONArray ja2 = jo1.getJSONArray("address_components");
						    	Log.d(TAG,"geo secondo array");
						    	for (int z = 0; z < ja2.length(); z++) {
						    		JSONObject jo2 = (JSONObject) ja2.get(z);
						    		JSONArray types = jo2.getJSONArray("types");
						    		for (int t = 0; t < types.length(); t++) {
						    			if(types.get(t).equals("street_number")) {
							    			civico = jo2.getString("short_name");
						    			}
						    			if(types.get(t).equals("route")) {
						    				via = jo2.getString("short_name");
						    			}
						    		}
						    	}
						    }
						    Log.d(TAG,"geo " + via + " " + civico);
				    	} catch (JSONException e) {
				    		e.printStackTrace();
				    	} catch (UnsupportedEncodingException e) {
				    		e.printStackTrace();
				    	} catch (IllegalStateException e) {
				    		e.printStackTrace();
				    	} catch (IOException e) {
				    		e.printStackTrace();
				    	} 

				    } catch (NullPointerException e){
				    	e.printStackTrace();
				    	return null;
				    } catch (MalformedURLException e){
				    	e.printStackTrace();
				    	return null;
				    } catch (IOException e){
				    	e.printStackTrace();
				    	return null;
				    }
					
					//request ok
					return response;
				}
					
				@Override  
				protected void onPostExecute(HttpResponse result)
				{
					//log
					Log.d(TAG,"voto:entrato");
					
					//checking if data fetch was successful
					if (result != null){
						// If no route or number has ever been found, the field receives just a
						// single space.
						struttura_indirizzo.setText(via + " " + civico);
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						
						//defining button labels
						String okButton = "OK";
						
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaStrutturaActivity.this);
						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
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
			//no active connection
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
}
