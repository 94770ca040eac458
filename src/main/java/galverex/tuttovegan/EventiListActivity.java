/*
 * Shows a scrollable list of events loaded from a remote PHP endpoint, with a header holding a
 * rotating promotional banner and a footer button that loads the next page. Each event is spread
 * across many parallel ArrayLists indexed by list position. initialize clears them and refills the
 * first page, initializeVecchie appends later pages, and ListEventiAdapter reads them by position
 * with conteggio as its row count. When the event request finishes, a banner request follows; if
 * it returns no banners, estraiPromozioneDefault fetches fallback ones, and a Handler loop cycles
 * them through updateSlide. Each event request carries the device location, and filter screens
 * started for a result change filtro, filtrodistanza or citta_id and reload from the first page.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventiListActivity extends BaseActivity {
	
	/**
	 * Local database helper that supplies the stored user's username, password, email, id and
	 * logged-in flag for the request bodies built below.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(EventiListActivity.this);
	private String TAG = "EventiListActivity";
	
	/**
	 * Reassigned when the no-result layout replaces the list, so it always points at the button in
	 * whichever layout is currently shown.
	 */
	private Button user_menu_icon;
	private LinearLayout home_icon;
	
	private ListEventiAdapter eventiAdapter;
	private ListView eventi_list;
	/**
	 * Inflated without a parent and attached to the ListView as a header, so the banner, ordine
	 * and citta_bacheca views scroll with the rows.
	 */
	private View headerView;
	private View footerView;
	/**
	 * Footer button shown only when the number of loaded events is a nonzero multiple of limite.
	 */
	private Button more_button;
	private ImageView slide;
	private TextView msg;
	private Button citta_button;
	private Button prov_button;
	private TextView citta_bacheca;
	private TextView ordine;
	/**
	 * Sent as comune with every event and banner request. It starts at 0 and changes only through
	 * the result of affinaRicerca (request code 2).
	 */
	private int citta_id;
	private int provincia_id = 0;
	/**
	 * Sent as sezione. Together with filtro it is posted in every event request.
	 */
	private String sezione = "";
	/**
	 * Set from the EventiFiltriActivity result, shown in ordine and posted with each event
	 * request.
	 */
	private String filtro = "";
	private String citta_nome;
	/**
	 * Registered in onCreate for both GPS and network updates and unregistered in onDestroy.
	 */
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Last known or latest fixes. Either can be null, in which case the requests fall back to the
	 * other one or to 0,0.
	 */
	private Location myLocationGPS;
	private Location myLocationNetwork;
	/**
	 * Found only in the no-result layout. It stays null until a first-page load returns no events.
	 */
	private TextView messaggio = null;
	
	/**
	 * The lists filled by the parsing loops are kept in lockstep: entry i of each describes the
	 * same event, because every add happens in the same loop iteration. Adding or removing one add
	 * without the others makes the adapter, the click intent and goToMappa read mismatched data or
	 * go out of bounds.
	 */
	private ArrayList<Integer> id_evento = new ArrayList<Integer>();
	private ArrayList<String> titolo_evento = new ArrayList<String>();
	private ArrayList<String> slug_evento = new ArrayList<String>();
	private ArrayList<String> id_categoria = new ArrayList<String>();
	private ArrayList<String> data_inizio = new ArrayList<String>();
	private ArrayList<String> ora_inizio = new ArrayList<String>();
	private ArrayList<String> data_fine = new ArrayList<String>();
	private ArrayList<String> ora_fine = new ArrayList<String>();
	private ArrayList<Drawable> foto_evento_copertina = new ArrayList<Drawable>();
	private ArrayList<Drawable> foto_evento_thumb = new ArrayList<Drawable>();
	private ArrayList<String> foto_evento_copertina_stringa = new ArrayList<String>();
	private ArrayList<String> foto_evento_thumb_stringa = new ArrayList<String>();
	private ArrayList<String> tipo_prezzo = new ArrayList<String>();
	private ArrayList<String> prezzo_partenza = new ArrayList<String>();
	private ArrayList<String> prezzo_finale = new ArrayList<String>();
	private ArrayList<String> latitudine = new ArrayList<String>();
	private ArrayList<String> longitudine = new ArrayList<String>();
	private ArrayList<String> comune = new ArrayList<String>();
	private ArrayList<String> nome_comune = new ArrayList<String>();
	private ArrayList<String> provincia = new ArrayList<String>();
	private ArrayList<String> nome_provincia = new ArrayList<String>();
	private ArrayList<String> regione = new ArrayList<String>();
	private ArrayList<String> nome_regione = new ArrayList<String>();
	private ArrayList<String> indirizzo = new ArrayList<String>();
	private ArrayList<String> distanza = new ArrayList<String>();
	private ArrayList<String> totale_preferenze = new ArrayList<String>();
	private ArrayList<String> link_biglietti = new ArrayList<String>();
	private ArrayList<String> totalerecensioni = new ArrayList<String>();
	private ArrayList<String> favorita = new ArrayList<String>();
	private ArrayList<String> foto = new ArrayList<String>();
	private ArrayList<String> popolarita = new ArrayList<String>();
	/**
	 * Parsed numeric rating, used to draw the stars. voto_stringa keeps the server's text form for
	 * the detail screen.
	 */
	private ArrayList<Double> voto = new ArrayList<Double>();
	private ArrayList<String> voto_stringa = new ArrayList<String>();
	private ArrayList<String> nome_categoria = new ArrayList<String>();
	
	/**
	 * premium_ids, premium_images and premium_link are appended together, one entry per banner, so
	 * updateSlide and sendClick can read all three with the same index.
	 */
	private ArrayList<Drawable> premium_images = new ArrayList<Drawable>();
	private ArrayList<String> premium_nome = new ArrayList<String>();
	private ArrayList<String> premium_link = new ArrayList<String>();
	private ArrayList<String> premium_ids = new ArrayList<String>();
	private ArrayList<String> premium_tipo = new ArrayList<String>();
	
	/**
	 * Posted as tipostruttura and tipo. Nothing in this class assigns it, so it keeps the int
	 * default of 0.
	 */
	private int tipo;
	
	/**
	 * Index of the next banner to show. updateSlide advances it and wraps it back to 0.
	 */
	private int currentIndex = 0;
	
	/**
	 * Delay in milliseconds between banner changes.
	 */
	private static final int INTERVAL = 3000;
	
	/**
	 * Paging cursor taken from the first and last element of the latest page. The last element's
	 * id, distance, vote, review count and popularity are posted back so the next page can be
	 * requested relative to it.
	 */
	private int idpiurecente = 0;
	private int idpiuvecchio = 0;
	private String ultimadistanza = "0";
	private double ultimovoto = 0;
	private int ultimototalerecensioni = 0;
	private double ultimopopolarita = 0;
	/**
	 * Set to 1 when a later page adds no new events or fails to parse. initialize resets it to 0.
	 */
	private int stop = 0;
	/**
	 * Page size, posted as limite or numeronotizie. It also drives the more-button rule, which
	 * shows the button when the count is a multiple of it.
	 */
	private int limite = 25;
	/**
	 * Chosen again at the start of each request, preferring the GPS fix over the network fix.
	 */
	private Location currentLocation = null;
	/**
	 * Counts elements of a later page that were already in the list. It is reset before each
	 * response is read.
	 */
	private int noresults = 0;
	/**
	 * Row count reported to the adapter. It is updated only in onPostExecute on the UI thread, so
	 * rows appended by a background thread stay hidden until the adapter is notified.
	 */
	private int conteggio = 0;
	
	/**
	 * Distance filter from the affinaRicerca result, posted as filtrodistanza.
	 */
	private int filtrodistanza = 0;
	
	Handler m_handler = new Handler();
	/**
	 * Shows one slide, then reposts itself after INTERVAL. The loop keeps running until
	 * removeCallbacks removes the pending post.
	 */
	Runnable m_handlerTask = new Runnable()
		{
		@Override 
		public void run() {
			updateSlide();
			m_handler.postDelayed(m_handlerTask, INTERVAL);
		}
	};
	
	/**
	 * Removes any pending post before running, so a second call leaves one chain running instead
	 * of two chains advancing at twice the rate. The direct run() shows the first slide at once
	 * without waiting INTERVAL.
	 */
	void startRepeatingTask()
	{
		stopRepeatingTask();
		m_handlerTask.run(); 
	}

	void stopRepeatingTask()
	{
		m_handler.removeCallbacks(m_handlerTask);
	}

	/**
	 * Stops the banner loop so the Handler no longer touches this activity's views. It also
	 * unregisters the listener that onCreate registered.
	 */
	@Override
	protected void onDestroy()
	{
		stopRepeatingTask();
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

    /**
     * Starts location updates before anything else so the last known fixes are ready when
     * initialize builds its first request. The header and footer are added before setAdapter,
     * which older ListView versions require.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);

    	locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		locationListener = new MyLocationListener();
		// getLastKnownLocation returns null when the provider has no cached fix. The request code
		// handles this by sending 0,0.
		myLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		myLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A minimum time and distance of 0 ask for every update the provider produces. Each update
		// goes to MyLocationListener.
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    	
    	setContentView(R.layout.eventi_list);
		
		// Called after setContentView, and called again each time onPostExecute replaces the
		// content view.
		super.onCreateDrawer();
    	
    	
    	eventi_list = (ListView) findViewById(R.id.eventi_list);

    	LayoutInflater inflater = (LayoutInflater) getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// The header and footer have no parent yet, so their children must be looked up through
		// headerView and footerView rather than through the activity.
		headerView = inflater.inflate (R.layout.header_eventi_list, null, false);
		
		user_menu_icon = (Button) headerView.findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
		home_icon = (LinearLayout) headerView.findViewById(R.id.home_icon);
		if(home_icon != null){
			home_icon.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View arg0) {
		            	Intent i = new Intent(EventiListActivity.this, MenuActivity.class);
		            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            	startActivity(i);
		            }
		        });
		}
		
		footerView = inflater.inflate (R.layout.footer_eventi_list, null, false);
    	
		slide = (ImageView) headerView.findViewById(R.id.slide);
		msg = (TextView) headerView.findViewById(R.id.msg); 
		ordine = (TextView) headerView.findViewById(R.id.ordine); 
		// Initial ordering label. It is replaced by the filtro text after a filter result.
		ordine.setText("DISTANZA");
		
		more_button = (Button) footerView.findViewById(R.id.register_button);
		citta_bacheca = (TextView) headerView.findViewById(R.id.citta_bacheca);
		citta_bacheca.setText("EVENTI");
		
		// Both views must be added before setAdapter below. The ListView then wraps the adapter so
		// the header and footer stay at the two ends.
		eventi_list.addHeaderView(headerView);
		eventi_list.addFooterView(footerView);
		eventiAdapter = new ListEventiAdapter(this);
		eventi_list.setAdapter(eventiAdapter);
		
		// Triggers the first load with the current, empty filters.
		initialize(0);
}

	/**
	 * Reloads the first page of events and then the banners. It clears every event list, sets
	 * conteggio to 0 and notifies the adapter before the task starts, so the old rows disappear at
	 * once and the adapter never indexes lists that the background thread is rebuilding. The
	 * banner task starts only from the event task's onPostExecute, so the two requests run one
	 * after the other.
	 */
	private void initialize(final int from) {
		
		stop = 0;
		
		id_evento.clear();
		titolo_evento.clear();
		slug_evento.clear();
		id_categoria.clear();
		data_inizio.clear();
		ora_inizio.clear();
		data_fine.clear();
		ora_fine.clear();
		foto_evento_copertina.clear();
		foto_evento_thumb.clear();
		foto_evento_copertina_stringa.clear();
		foto_evento_thumb_stringa.clear();
		tipo_prezzo.clear();
		prezzo_partenza.clear();
		prezzo_finale.clear();
		latitudine.clear();
		longitudine.clear();
		comune.clear();
		nome_comune.clear();
		provincia.clear();
		nome_provincia.clear();
		regione.clear();
		nome_regione.clear();
		indirizzo.clear();
		distanza.clear();
		totale_preferenze.clear();
		link_biglietti.clear();
		totalerecensioni.clear();
		favorita.clear();
		foto.clear();
		popolarita.clear();
		voto.clear();
		voto_stringa.clear();
		nome_categoria.clear();
		conteggio = 0;
		eventiAdapter.notifyDataSetChanged();
		
		//to check if user is online
		if(((Global) getApplication()).isOnline())
		{
		
		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker
		// thread. The progress dialog opened here is dismissed in both branches of onPostExecute.
		new AsyncTask<Integer, HttpResponse, HttpResponse>() {
			ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute(){
				progressDialog = ProgressDialog.show(EventiListActivity.this, "" , "Caricamento...");
			}
			
			@Override
			protected HttpResponse doInBackground(Integer... params) {
							
				HttpResponse result = null;
				try
				{
				String APIurl = Global.TUTTOVEGAN_PATH+"/estraieventi.php";
				HttpClient httpClient = ((Global) getApplication()).getNewHttpClient(); 
				HttpPost request = new HttpPost(APIurl);	        			
				// The 2 is only an initial capacity; the list grows as more pairs are added.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
				nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
				nameValuePairs.add(new BasicNameValuePair("comune", citta_id + ""));
				
				Log.d(TAG, TAG+":"+citta_id);
				
				// idutente is sent only for a logged-in user; otherwise the parameter is left out.
				if(mydb.getUtenteLogged() > 0)
				{
					nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId() + ""));
				}
				nameValuePairs.add(new BasicNameValuePair("tipostruttura", tipo + ""));
				nameValuePairs.add(new BasicNameValuePair("tiporichiesta", "geo"));
				nameValuePairs.add(new BasicNameValuePair("sezione", sezione));
				nameValuePairs.add(new BasicNameValuePair("provincia", provincia_id + ""));
				nameValuePairs.add(new BasicNameValuePair("filtrodistanza", filtrodistanza+""));
				Log.d(TAG, "provincia:"+provincia_id);
				nameValuePairs.add(new BasicNameValuePair("limite", limite + ""));
				nameValuePairs.add(new BasicNameValuePair("filtro", filtro));
				
				if(myLocationGPS!=null)
				{
					currentLocation = myLocationGPS;
				}
				else
				{
					currentLocation = myLocationNetwork;
				}
				
				// With no fix from either provider, the coordinates are sent as 0 and 0.
				if(currentLocation==null)
				{
					Log.d(TAG, "location null");
					nameValuePairs.add(new BasicNameValuePair("latitudine", "0"));
					nameValuePairs.add(new BasicNameValuePair("longitudine", "0"));
				}
				else
				{
					nameValuePairs.add(new BasicNameValuePair("latitudine", currentLocation.getLatitude() + ""));
					nameValuePairs.add(new BasicNameValuePair("longitudine", currentLocation.getLongitude() + ""));
				}
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));   
				// A failure here throws IOException to the outer catch, which leaves result null
				// so onPostExecute shows the error alert.
				result = httpClient.execute(request);			
				try
				{
				// Read the response				
				String line;
				// The body is read line by line as UTF-8, and each non-empty line must hold a
				// complete JSON array, for example one line such as [{...},{...}].
				BufferedReader reader = new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));			
				while ((line = reader.readLine()) != null)
				{
					Log.d(TAG, "lineestrai:"+line);
					if(!line.equals("")){
						JSONArray ja = new JSONArray(line);
			    		JSONObject jo = null;
	
			    		for(int i = 0; i < ja.length(); i++)
			    		{
			    		  jo = (JSONObject) ja.get(i);
			    		  
			    		  // The first element's id becomes idpiurecente. For a one-element array
			    		  // this element is also the last, so it sets both idpiurecente and the
			    		  // cursor.
			    		  if(i == 0)
			    		  {
			    			  idpiurecente = jo.getInt("id_evento");
			    		  }
			    		  
			    		  if(i == (ja.length()-1))
			    		  {
			    			  idpiuvecchio = jo.getInt("id_evento");
			    			  ultimadistanza = jo.getString("distanza");
			    			  ultimovoto = jo.getDouble("voto");
			    			  ultimototalerecensioni = jo.getInt("totalerecensioni");
			    			  ultimopopolarita = jo.getDouble("popolarita");
			    			  
			    			  Log.d(TAG, TAG+"setto ultimi "+idpiuvecchio+","+ultimadistanza+","+ultimovoto+","+ultimototalerecensioni+","+ultimopopolarita);
			    		  }
			    		  
			    		  // Every key read below is required, because getString and getInt throw
			    		  // JSONException when a key is missing. That exception stops parsing of
			    		  // the rest of the response.
			    		  id_evento.add(jo.getInt("id_evento"));
			    		  titolo_evento.add(jo.getString("titolo_evento"));
			    		  slug_evento.add(jo.getString("slug_evento"));
			    		  id_categoria.add(jo.getString("id_categoria"));
			    		  data_inizio.add(jo.getString("data_inizio"));
			    		  ora_inizio.add(jo.getString("ora_inizio"));
			    		  data_fine.add(jo.getString("data_fine"));
			    		  ora_fine.add(jo.getString("ora_fine"));
			    		  // Image URLs are built from the base path, IMG_EVENTI, the event id and
			    		  // the file name, for example base/IMG_EVENTI/42/name.jpg.
			    		  foto_evento_copertina_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_EVENTI/"+jo.getInt("id_evento")+"/"+jo.getString("foto_evento_copertina"));
			    		  foto_evento_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_EVENTI/"+jo.getInt("id_evento")+"/"+jo.getString("foto_evento_thumb"));
			    		  tipo_prezzo.add(jo.getString("tipo_prezzo"));
			    		  prezzo_partenza.add(jo.getString("prezzo_partenza"));
			    		  prezzo_finale.add(jo.getString("prezzo_finale"));
			    		  latitudine.add(jo.getString("latitudine"));
			    		  longitudine.add(jo.getString("longitudine"));
			    		  comune.add(jo.getString("comune"));
			    		  nome_comune.add(jo.getString("nome_comune"));
			    		  
			    		  Log.d(TAG, "voto:"+jo.getDouble("voto"));
			    		  
			    		  voto.add(jo.getDouble("voto"));
			    		  voto_stringa.add(jo.getString("voto"));
			    		  
			    		  provincia.add(jo.getString("provincia"));
			    		  nome_provincia.add(jo.getString("nome_provincia"));
			    		  regione.add(jo.getString("regione"));
			    		  nome_regione.add(jo.getString("nome_regione"));
			    		  indirizzo.add(jo.getString("indirizzo"));
			    		  distanza.add(jo.getString("distanza"));
			    		  totale_preferenze.add(jo.getString("totale_preferenze"));
			    		  link_biglietti.add(jo.getString("link_biglietti"));
			    		  totalerecensioni.add(jo.getString("totalerecensioni"));
			    		  favorita.add(jo.getString("favorita"));
			    		  popolarita.add(jo.getString("popolarita"));
			    		  nome_categoria.add(jo.getString("nome_categoria"));
			    		  String fotostruttura = jo.getString("foto");
			    		  // The marker value nofoto is stored as an empty string, so later code
			    		  // sees an empty foto rather than the marker.
			    		  if(!fotostruttura.equals("nofoto"))
			    		  {
			    			  foto.add(fotostruttura);
			    		  }
			    		  else
			    		  {
			    			  foto.add("");
			    		  }
			    		  
			    		  Log.d(TAG, TAG+"distanzas:"+jo.getString("distanza"));
			    		}
					}
				}
				}
				catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
				return result;
			}

			 @Override
			 protected void onPostExecute(HttpResponse result) {
				 // Non-null means the HTTP exchange completed. An empty list then selects the
				 // no-result layout instead of an error.
				 if(result!=null)
				 {
					 Log.d(TAG, TAG+result.toString());
					 if(id_evento.size()>0)
	    		  	 {
						// After the no-result layout, the list with its header and footer is put
						// back on screen.
						if(findViewById(R.id.eventi_list) != eventi_list)
						{
							// Reuses the list's original parent layout, so the header, footer and
							// adapter set up in onCreate come back without re-inflation.
							EventiListActivity.this.setContentView((View) eventi_list.getParent());
							EventiListActivity.super.onCreateDrawer();
						}
						// Publishes the new size only now, on the UI thread, right before the
						// adapter is notified.
						conteggio = id_evento.size();
						eventiAdapter.notifyDataSetChanged();
		    		  	Log.d(TAG,eventiAdapter.getCount()+"count");
		    		  	// Shows the more button only when the count is a nonzero multiple of
		    		  	// limite. For example, 25 events give a remainder of 0 and the button is
		    		  	// visible, while 13 events give 13 and the button is hidden.
		    		  	int restoMore = id_evento.size() % limite;
		    		  	if (restoMore < 0) restoMore += limite;
		    		  	if(restoMore == 0 && id_evento.size() > 0)
		    		  	{	
		    		  		// Track the number of results and set view visible or invisible
		    		  		more_button.setVisibility(View.VISIBLE);
		    		  	}
		    		  	else
		    		  	{
		    		  		more_button.setVisibility(View.GONE);
		    		  	}
		    		  	Log.d(TAG, "length:"+id_evento.size());
	    		  	}
	    		  	else
	    		  	{
	    		  		// Replaces the whole content view, so the list, header and footer are off
	    		  		// screen until a later load that finds events restores them.
	    		  		EventiListActivity.this.setContentView(R.layout.eventi_list_no_result);
	    		  		
	    		  		EventiListActivity.super.onCreateDrawer();
	    				
	    		    	// The menu and home icons are now looked up through the activity, because
	    		    	// they belong to the newly set no-result layout.
	    		    	user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
	    		    	user_menu_icon.setOnClickListener(open_menu);
	    		    	
	    		    	home_icon = (LinearLayout) findViewById(R.id.home_icon);
	    		    	if(home_icon != null){
	    		    		home_icon.setOnClickListener(new View.OnClickListener() {
			    		            @Override
			    		            public void onClick(View arg0) {
			    		            	Intent i = new Intent(EventiListActivity.this, MenuActivity.class);
			    		            	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		            	startActivity(i);
			    		            }
			    		        });
	    		    	}
	    				
	    		    	// These fields now point at views of the no-result layout rather than at
	    		    	// the list header.
	    		    	messaggio = (TextView) findViewById(R.id.messaggio);	     	
	    		    	citta_bacheca = (TextView) findViewById(R.id.citta_bacheca);
	    		    	
	    		  	}
					 progressDialog.dismiss();
				 }
				 else
				 {
						// The dialog is dismissed first, so the alert is not stacked under the
						// progress spinner.
						progressDialog.dismiss();
						String okButton = "OK";
						
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventiListActivity.this);
						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            }
				        });
				         
				        AlertDialog alert = resultAlert.create();
				        alert.show();
				}
				 // Banner request. It starts whether the event request succeeded or failed, and
				 // only after that request has finished.
				 new AsyncTask<Integer, HttpResponse, HttpResponse>() {
						
						@Override
						protected void onPreExecute(){
						}
						
						@Override
						protected HttpResponse doInBackground(Integer... params) {
							
							// Cleared on the worker thread before refilling, so a reload replaces
							// the earlier banners instead of adding to them.
							premium_nome.clear();
							premium_images.clear();
							premium_link.clear();
							premium_ids.clear();
							premium_tipo.clear();
							
							HttpResponse result = null;
							try
							{
								String APIurl = Global.TUTTOVEGAN_PATH+"/estraipromozioni.php";
								HttpClient httpClient = ((Global) getApplication()).getNewHttpClient(); 
								HttpPost request = new HttpPost(APIurl);	        			
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
								nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
								nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
								nameValuePairs.add(new BasicNameValuePair("comune", citta_id + ""));
								// Unlike the event request, this always sends idutente, even when
								// no user is logged in.
								nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId() + ""));
								
								nameValuePairs.add(new BasicNameValuePair("tipo", tipo + ""));
								
								if(myLocationGPS!=null)
								{
									currentLocation = myLocationGPS;
								}
								else
								{
									currentLocation = myLocationNetwork;
								}
								
								if(currentLocation==null)
								{
									Log.d(TAG, "location null");
									nameValuePairs.add(new BasicNameValuePair("latitudine", "0"));
									nameValuePairs.add(new BasicNameValuePair("longitudine", "0"));
								}
								else
								{
									nameValuePairs.add(new BasicNameValuePair("latitudine", currentLocation.getLatitude() + ""));
									nameValuePairs.add(new BasicNameValuePair("longitudine", currentLocation.getLongitude() + ""));
								}
								
								request.setEntity(new UrlEncodedFormEntity(nameValuePairs));   
								result = httpClient.execute(request);			
								try
								{
								// Read the response				
								String line;
								BufferedReader reader = new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));			
								while ((line = reader.readLine()) != null)
								{
									Log.d(TAG, line);
									if(!line.equals("")){
										JSONArray ja = new JSONArray(line);
							    		JSONObject jo = null;

							    		for(int i = 0; i < ja.length(); i++)
							    		{
							    		  jo = (JSONObject) ja.get(i);
							    		  Log.d(TAG, TAG+"promozione jo:"+jo.getString("idbanner"));
							    		  Log.d(TAG, TAG+"promozione: aggiunto id"+Global.TUTTOVEGAN_PATH+"/FOTO_PROMOZIONI_BANNER/"+jo.getString("idpromozione")+"/8/"+jo.getString("foto"));
							    		  // Each banner image is downloaded here, one after
							    		  // another, before the banner is added. A slow image
							    		  // therefore delays every banner that follows it in the
							    		  // array.
							    		  URL copertina_u = new URL(Global.TUTTOVEGAN_PATH+"/FOTO_PROMOZIONI_BANNER/"+jo.getString("idpromozione")+"/8/"+jo.getString("foto"));
							    		  Drawable copertina_d = Drawable.createFromStream(copertina_u.openStream(), "src");
							    		  // The id, image and link are appended together to keep
							    		  // the three banner lists aligned.
							    		  premium_ids.add(jo.getString("idbanner"));
								    	  premium_images.add(copertina_d);
								    	  premium_link.add(jo.getString("linkbanner"));
										  Log.d(TAG, TAG+"promozione: aggiunto id"+premium_ids.size());
							    		}
										
									}
								}
								}
								catch (JSONException e) {
									e.printStackTrace();
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
							}catch (MalformedURLException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
							return result;
						}

						 @Override
						 protected void onPostExecute(HttpResponse result) {
							 // When banners were found the slide loop starts. When the list is
							 // empty, msg is cleared and the fallback banners are requested.
							 if(result!=null)
							 {
								 Log.d(TAG, TAG+"promozione count:"+premium_ids.size());
								 if(premium_ids.size() > 0)
								 {
									 Log.d(TAG, TAG+"promozione trovata");
									 
									 startRepeatingTask();
								 }
								 else
								 {	
									 Log.d(TAG, TAG+"promozione non trovata");
									 msg.setText("");
									 estraiPromozioneDefault();
								 }
							 }
							 else
							 {
								 // This alert appears only when the banner request itself failed.
								 // It does not depend on whether the event request succeeded.
								 String okButton = "OK";
									
									AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventiListActivity.this);
									resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
									resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
										
							            @Override
							            public void onClick(DialogInterface dialog, int which) {
							            	dialog.dismiss();
							            }
							        });
							         
							        AlertDialog alert = resultAlert.create();
							        alert.show();
							}
							 
						 }
					}.execute();

			 }	 
		}.execute();
		}
		else
		{
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Appends the next page of events without clearing the lists. Its View parameter matches the
	 * signature of a layout onClick handler. The current cursor and the ids already shown are
	 * posted so the response can skip them, and the rows it returns are checked again for
	 * duplicates here.
	 */
	public void initializeVecchie(View v)
	{
		
		Log.d(TAG, "vecchie");
		
		//to check if user is online
		if(((Global) getApplication()).isOnline())
		{
		
		new AsyncTask<Integer, HttpResponse, HttpResponse>() {
			ProgressDialog progressDialog;
			
			@Override
			protected void onPreExecute(){
				progressDialog = ProgressDialog.show(EventiListActivity.this, "" , "Caricamento...");
			}
			
			@Override
			protected HttpResponse doInBackground(Integer... params) {
				
				HttpResponse result = null;
				try
				{
				String APIurl = Global.TUTTOVEGAN_PATH+"/estraieventipiuvecchie.php";
				HttpClient httpClient = ((Global) getApplication()).getNewHttpClient(); 
				HttpPost request = new HttpPost(APIurl);	        			
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
				nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
				nameValuePairs.add(new BasicNameValuePair("comune", citta_id + ""));
				if(mydb.getUtenteLogged() > 0)
				{
					nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId() + ""));
				}
				nameValuePairs.add(new BasicNameValuePair("tipostruttura", tipo + ""));
				nameValuePairs.add(new BasicNameValuePair("tiporichiesta", "geo"));
				nameValuePairs.add(new BasicNameValuePair("sezione", sezione));
				nameValuePairs.add(new BasicNameValuePair("provincia", provincia_id + ""));
				nameValuePairs.add(new BasicNameValuePair("filtrodistanza", filtrodistanza+""));
				// The page size is sent under the name numeronotizie here, while the first-page
				// request calls it limite.
				nameValuePairs.add(new BasicNameValuePair("numeronotizie", limite + ""));
				nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchio + ""));
				nameValuePairs.add(new BasicNameValuePair("ultimadistanza", ultimadistanza + ""));
				nameValuePairs.add(new BasicNameValuePair("ultimovoto", ultimovoto + ""));
				nameValuePairs.add(new BasicNameValuePair("ultimototalerecensioni", ultimototalerecensioni + ""));
				nameValuePairs.add(new BasicNameValuePair("ultimopopolarita", ultimopopolarita + ""));
				nameValuePairs.add(new BasicNameValuePair("filtro", filtro));
				// Joins the ids already shown with commas, for example [12, 7, 30] becomes
				// "12,7,30".
				nameValuePairs.add(new BasicNameValuePair("id_attuali", TextUtils.join(",", id_evento)));
				
				Log.d(TAG, "idpiuvecchio:"+idpiuvecchio);
			    
				
				if(myLocationGPS!=null)
				{
					currentLocation = myLocationGPS;
				}
				else
				{
					currentLocation = myLocationNetwork;
				}
				
				if(currentLocation==null)
				{
					Log.d(TAG, "location null");
					nameValuePairs.add(new BasicNameValuePair("latitudine", "0"));
					nameValuePairs.add(new BasicNameValuePair("longitudine", "0"));
				}
				else
				{
					nameValuePairs.add(new BasicNameValuePair("latitudine", currentLocation.getLatitude() + ""));
					nameValuePairs.add(new BasicNameValuePair("longitudine", currentLocation.getLongitude() + ""));
				}
				
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));   
				result = httpClient.execute(request);			
				try
				{
				// Read the response				
				String line;
				BufferedReader reader = new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));			
				
				// Reset before reading, so the duplicate count covers only this response.
				noresults=0;
				
				while ((line = reader.readLine()) != null)
				{
					Log.d(TAG, "linevecchie:"+line);
					if(!line.equals("")){
						JSONArray ja = new JSONArray(line);
			    		JSONObject jo = null;

			    		for(int i = 0; i < ja.length(); i++)
			    		{
			    		  jo = (JSONObject) ja.get(i);
			    		  
			    		  //we estract new id from result
			    		  if(i==(ja.length()-1))
			    		  {
			    			  idpiuvecchio = jo.getInt("idhotel");
			    			  ultimadistanza = jo.getString("distanza");
			    			  ultimovoto = jo.getDouble("voto");
			    			  ultimototalerecensioni = jo.getInt("totalerecensioni");
			    			  ultimopopolarita = jo.getDouble("popolarita");
			    		  }
			    		 
			    		  //estraction can bring same result so we have to check
			    		  Log.d(TAG, TAG+"entro:"+id_evento.indexOf(jo.getInt("idhotel")));
			    		 
			    		  
			    		  // An event whose id is already listed is skipped and counted in
			    		  // noresults, so a repeated row is never added twice.
			    		  if(id_evento.indexOf(jo.getInt("id_evento")) < 0)
			    		  {
			    			  id_evento.add(jo.getInt("id_evento"));
				    		  titolo_evento.add(jo.getString("titolo_evento"));
				    		  slug_evento.add(jo.getString("slug_evento"));
				    		  id_categoria.add(jo.getString("id_categoria"));
				    		  data_inizio.add(jo.getString("data_inizio"));
				    		  ora_inizio.add(jo.getString("ora_inizio"));
				    		  data_fine.add(jo.getString("data_fine"));
				    		  ora_fine.add(jo.getString("ora_fine"));
				    		  foto_evento_copertina_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_EVENTI/"+jo.getInt("id_evento")+"/"+jo.getString("foto_evento_copertina"));
				    		  foto_evento_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_EVENTI/"+jo.getInt("id_evento")+"/"+jo.getString("foto_evento_thumb"));
				    		  tipo_prezzo.add(jo.getString("tipo_prezzo"));
				    		  prezzo_partenza.add(jo.getString("prezzo_partenza"));
				    		  prezzo_finale.add(jo.getString("prezzo_finale"));
				    		  latitudine.add(jo.getString("latitudine"));
				    		  longitudine.add(jo.getString("longitudine"));
				    		  comune.add(jo.getString("comune"));
				    		  nome_comune.add(jo.getString("nome_comune"));
				    		  
				    		  Log.d(TAG, "voto:"+jo.getDouble("voto"));
				    		  
				    		  voto.add(jo.getDouble("voto"));
				    		  voto_stringa.add(jo.getString("voto"));
				    		  
				    		  provincia.add(jo.getString("provincia"));
				    		  nome_provincia.add(jo.getString("nome_provincia"));
				    		  regione.add(jo.getString("regione"));
				    		  nome_regione.add(jo.getString("nome_regione"));
				    		  indirizzo.add(jo.getString("indirizzo"));
				    		  distanza.add(jo.getString("distanza"));
				    		  totale_preferenze.add(jo.getString("totale_preferenze"));
				    		  link_biglietti.add(jo.getString("link_biglietti"));
				    		  totalerecensioni.add(jo.getString("totalerecensioni"));
				    		  favorita.add(jo.getString("favorita"));
				    		  popolarita.add(jo.getString("popolarita"));
				    		  nome_categoria.add(jo.getString("nome_categoria"));
				    		  String fotostruttura = jo.getString("foto");
				    		  if(!fotostruttura.equals("nofoto"))
				    		  {
				    			  foto.add(fotostruttura);
				    		  }
				    		  else
				    		  {
				    			  foto.add("");
				    		  }
				    		  
				    		  Log.d(TAG, TAG+"distanzas:"+jo.getString("distanza"));
			    		  }
			    		  else
			    		  {
			    			  noresults++;
			    		  }
			    		}
			    		// Sets stop when nothing new arrived. For example, 25 elements that are
			    		// all duplicates give noresults of 25, equal to the length, so stop
			    		// becomes 1. An empty array also matches, with 0 equal to 0.
			    		if(noresults==ja.length())
			    		{
			    			stop=1;
			    		}
					}
				}
				}
				catch (JSONException e) {
					e.printStackTrace();
					stop=1;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "errore:"+"outofmemory");
				}
			}catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
				return result;
			}

			 @Override
			 protected void onPostExecute(HttpResponse result) {
				 Log.d(TAG, "voto:entrato");
				 if(result!=null)
				 {
	    		  	 conteggio = id_evento.size();
	    		  	 eventiAdapter.notifyDataSetChanged();
	    		  	 Log.d(TAG, "length:"+id_evento.size());

					 progressDialog.dismiss();
					 
	    		  	 int restoMore = id_evento.size() % limite;
	    		  	 if (restoMore < 0) restoMore += limite;
	    		  	 if(restoMore == 0 && id_evento.size() > 0)
	    		  	 {	
	    		  		more_button.setVisibility(View.VISIBLE);
	    		  	 }
	    		  	 else
	    		  	 {
	    		  		more_button.setVisibility(View.GONE);

	    		  	 }
				 }
				 else
				 {
					 progressDialog.dismiss();
					 String okButton = "OK";
						
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventiListActivity.this);
						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            }
				        });
				         
				        AlertDialog alert = resultAlert.create();
				        alert.show();
				 }
			 }	 
		}.execute();
		}
		else
		{
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Runs on the UI thread from the Handler loop. It shows the banner at currentIndex, sizes the
	 * slide to keep the bitmap's aspect ratio at the slide's current width, binds a click to that
	 * banner, and advances the index. An IndexOutOfBoundsException, for example when the banner
	 * lists shrink under currentIndex, is swallowed and the slide is left unchanged.
	 */
	public void updateSlide(){
		
	
    	try{
	    	if(premium_ids.size() > 0)
	    	{	
	    		Log.d(TAG, "index:"+currentIndex);
	    		BitmapDrawable bd = (BitmapDrawable) premium_images.get(currentIndex);
	    		
	            final int origW = bd.getBitmap().getWidth();
	            final int origH = bd.getBitmap().getHeight();
	            
	            slide.setImageDrawable(premium_images.get(currentIndex));
	            slide.setScaleType(ImageView.ScaleType.FIT_START);
	            
	            int newW = slide.getWidth();
	            // The height is scaled with integer arithmetic. For example, a 600x200 bitmap in a
	            // 1080-pixel-wide slide gives 1080*200/600 = 360. If the slide has not been laid
	            // out yet, its width is 0 and the height becomes 0.
	            int newH = (newW * origH) / origW;
	            
	            slide.setMaxHeight(newH);
	            RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, newH);
	            slide.setLayoutParams(imgparams);
	            
	            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
			    		RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            // Keeps the msg text at the bottom of the header, 20 pixels above the edge.
	            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			    params.setMargins(0, 0, 0, 20);
			    
	            msg.setLayoutParams(params);
	            msg.requestLayout();
	            
	            // Captures the index before the increment below, so a click reports the banner
	            // currently shown and not the next one.
	            final int shown = currentIndex;
	            slide.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	sendClick(shown);
		            }
		        });
	            
	            // Wraps around the banner list. With 3 banners the order is 0, 1, 2, 0 and so on.
	            currentIndex++;
	            if(currentIndex>=premium_ids.size())
	            {
	        	currentIndex=0;
	            }
	    	}
    	}catch(IndexOutOfBoundsException e)
    	{
    		
    	}
	}
	
	/**
	 * Posts the clicked banner's id and opens its link in a browser only when the response body is
	 * exactly aggiornato. Any other body, or a failed request that leaves result null, shows the
	 * error alert. Fallback banners carry the id "default", and that value is what gets posted for
	 * them.
	 */
	private void sendClick(final int index)
	{
		//to check if user is online
		if(((Global) getApplication()).isOnline())
		{
			new AsyncTask<Integer, String, String>() {
				ProgressDialog progressDialog;
				
				@Override
				protected void onPreExecute(){
					progressDialog = ProgressDialog.show(EventiListActivity.this, "" , "Caricamento...");
				}
				
				@Override
				protected String doInBackground(Integer... params) {
					
					String result = null;
						try {
							
						String APIurl = Global.TUTTOVEGAN_PATH+"/aumentaclickbanner.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient(); 
						HttpPost request = new HttpPost(APIurl);	        			
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("email", mydb.getUtenteEmail()));
						nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
						nameValuePairs.add(new BasicNameValuePair("id_banner", premium_ids.get(index) + ""));
						    
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));   
						HttpResponse httpResp = httpClient.execute(request);			
						
						// Reads the whole response body as a string, and that string is compared
						// below.
						result = EntityUtils.toString(httpResp.getEntity());
						
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return result;
				}

				 @Override
				 protected void onPostExecute(String result) {
					// Calling equals on the literal keeps a null result from throwing and sends it
					// to the alert branch.
					if ("aggiornato".equals(result)) {
						
						// ACTION_VIEW with the banner's link lets the system choose an app,
						// usually a browser, to open it.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(premium_link.get(index)));
						startActivity(browserIntent);
					} else {		
						String okButton = "OK";
						
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventiListActivity.this);
						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							
				            @Override
				            public void onClick(DialogInterface dialog, int which) {
				            	dialog.dismiss();
				            }
				        });
				         
				        AlertDialog alert = resultAlert.create();
				        alert.show();
					}
					progressDialog.dismiss();
				 }	 
			}.execute();
		}
		else
		{
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Fetches fallback banners with an empty form body. Each element of the response adds the same
	 * fixed image, its own linkbanner and the id "default". If the response holds no elements, the
	 * bundled img_def is shown instead, scaled the same way as in updateSlide. Request failures
	 * return null, and that null leads to the error alert.
	 */
	private void estraiPromozioneDefault() {
		//to check if user is online
				if(((Global) getApplication()).isOnline())
				{
				
				new AsyncTask<Integer, HttpResponse, HttpResponse>() {
					
					@Override
					protected void onPreExecute(){
					}
					
					@Override
					protected HttpResponse doInBackground(Integer... params) {
						
						premium_nome.clear();
						premium_images.clear();
						premium_link.clear();
						premium_ids.clear();
						premium_tipo.clear();
						
						HttpResponse result = null;
						try
						{
							String APIurl = Global.TUTTOVEGAN_PATH+"/estraipromozionelinkdefault.php";
							HttpClient httpClient = ((Global) getApplication()).getNewHttpClient(); 
							HttpPost request = new HttpPost(APIurl);	        			
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							
							request.setEntity(new UrlEncodedFormEntity(nameValuePairs));   
							result = httpClient.execute(request);			
							try
							{
							// Read the response				
							String line;
							BufferedReader reader = new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));			
							while ((line = reader.readLine()) != null)
							{
								Log.d(TAG, "promozione:"+line);
								if(!line.equals("")){
									JSONArray ja = new JSONArray(line);
						    		JSONObject jo = null;

						    		for(int i = 0; i < ja.length(); i++)
						    		{
						    		  jo = (JSONObject) ja.get(i);
						    		  // The same image URL is downloaded again for every element,
						    		  // because the download sits inside the loop.
						    		  URL copertina_u = new URL(Global.TUTTOVEGAN_PATH+"/IMGAPP_UI/defimg_promozione.png");
						    		  Drawable copertina_d = Drawable.createFromStream(copertina_u.openStream(), "src");
							    	  premium_images.add(copertina_d);
							    	  premium_link.add(jo.getString("linkbanner"));
							    	  premium_ids.add("default");
						    		}
										
								}
							}
							}
							catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
						}catch (MalformedURLException e) {
							e.printStackTrace();
							return null;
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}catch (NullPointerException e) {
							e.printStackTrace();
							return null;
						}
							return result;
						}

						 @Override
						 protected void onPostExecute(HttpResponse result) {
							 if(result!=null)
							 {
								 Log.d(TAG, TAG+"promozione default start");
								 if(premium_ids.size() > 0)
								 {
									 Log.d(TAG, TAG+"promozione default");
									 // Starts the slide loop through startRepeatingTask, whose
									 // removeCallbacks keeps a single chain running.
									 startRepeatingTask();
								 }
								 else
								 {	
									 
									 msg.setText("");
	    		  	    			 slide.setImageResource(R.drawable.img_def);
	    		  	    			 
															
    		  	    			// Takes the drawable resource again only to read its bitmap size
    		  	    			// for the aspect-ratio calculation below. Unlike updateSlide, the
    		  	    			// width here is WRAP_CONTENT.
    		  	    			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.img_def);
    		  	    		
    		  	            	final int origW = bd.getBitmap().getWidth();
    		  	            	final int origH = bd.getBitmap().getHeight();
    		  	            
    		  	            	slide.setScaleType(ImageView.ScaleType.FIT_START);
    		  	            			  	            
    		  	            	int newW = slide.getWidth();
    		  	            	int newH = (newW * origH) / origW;
    		  	            
    		  	            	slide.setMaxHeight(newH);
    		  	            	RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, newH);
    		  	            	slide.setLayoutParams(imgparams);
    		  	            

								 }
							 }
							 else
							 {
								 String okButton = "OK";
									
									AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventiListActivity.this);
									resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
									resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
										
							            @Override
							            public void onClick(DialogInterface dialog, int which) {
							            	dialog.dismiss();
							            }
							        });
							         
							        AlertDialog alert = resultAlert.create();
							        alert.show();
							}
							 
						 }
					}.execute();
				 }
				 else
				 {
						Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
				 }
				
				
			
	}
	
	/**
	 * Request code 1 tells onActivityResult to read a filtro extra from the result.
	 */
	public void goToFiltro(View v)
	{
		Intent i = new Intent(this, EventiFiltriActivity.class);
		startActivityForResult(i, 1);
	}
	
	/**
	 * Opens the report screen only for a logged-in user; anyone else gets a dismiss-only alert.
	 */
	public void segnalaEvento(View v)
	{
		if(mydb.getUtenteLogged() > 0){
			Intent i = new Intent(this, SegnalaEventoActivity.class);
			startActivity(i);
		}
		else
		{
			String negativeButton = "Chiudi";
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
			resultAlert.setMessage("Per segnalare un'attività devi essere loggato");
			resultAlert.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            }
	        });
	         
	        AlertDialog alert = resultAlert.create();
	        alert.show();
		}
	}
	
  /**
   * Code 1 takes the filtro text and shows it in ordine. Code 2 takes the distance filter and the
   * comune id. Either result with RESULT_OK reloads from the first page, and a canceled result
   * changes nothing.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1) {
      if(resultCode == RESULT_OK){      
    	  filtro=data.getExtras().getString("filtro");
    	  
    	  ordine.setText(filtro);
    	  initialize(0);
      }
    }
    if (requestCode == 2) {
        if(resultCode == RESULT_OK){      
      	  filtrodistanza=data.getExtras().getInt("distanza");
      	  citta_id=data.getExtras().getInt("comune");
      	  
      	  initialize(0);
        }
      }
  }
	
	/**
	 * Downloads one row thumbnail off the UI thread. It is static, so it holds only the row's
	 * holder and loader and not the activity. The image is applied only if the holder still
	 * records the same position it had when the task started.
	 */
	private static class ThumbnailTask extends AsyncTask<Object, Object, Object> {
		private int mPosition;
		private ViewHolder mHolder;
		private String mUrl;
		private int mDimen;
        private ProgressBar mLoader;

		
		public ThumbnailTask(int position, ViewHolder holder, String path, int dimensioni, ProgressBar loader) {
		    mPosition = position;
		    mHolder = holder;
		    mUrl = path;
		    mDimen = dimensioni;
		    mLoader = loader;
		}
		
		@Override
		protected Object doInBackground(Object... params) {

			URL thumb_u = null;
			try {
				thumb_u = new URL(mUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			Drawable thumb_d = null;
			try {
				// If the download fails, thumb_d stays null and onPostExecute sets a null
				// drawable, which clears the image.
				thumb_d = Drawable.createFromStream(thumb_u.openStream(), "src");
			} catch (IOException e) {
				e.printStackTrace();
			}
		    return thumb_d;
		}

		@Override
		protected void onPostExecute(Object result) {
		    // This check keeps a late download from drawing into a row that the holder now marks
		    // with a different position.
		    if (mHolder.position == mPosition) {
		        mHolder.thumbnail.setImageDrawable((Drawable) result);
		        // Fixes the thumbnail to a square of the size from R.dimen.foto_profilo.
		        mHolder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(mDimen, mDimen));
		        mLoader.setVisibility(View.GONE);
		    }               
		}
	}
	
	
	private static class ViewHolder {
        public ImageView thumbnail;
		/**
		 * The list position this holder was last bound to. ThumbnailTask compares it against the
		 * position it was started for.
		 */
		public int position;
    }
	
	/**
	 * Serves rows straight from the activity's parallel lists. Its count comes from conteggio and
	 * not from the list sizes, so rows appear only after onPostExecute publishes them. getItem
	 * returns null and getItemId returns 0, so callers must index the lists themselves.
	 */
	public class ListEventiAdapter extends BaseAdapter {
		
		public ListEventiAdapter(Context c) {
		}
		
		@Override
		public int getCount() {
			return conteggio;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = new ViewHolder(); 		
			Log.d(TAG,TAG+"enter_view");
			
			final int myposition = position;
			View view = getLayoutInflater().inflate(R.layout.evento_row, null);
			holder.thumbnail = (ImageView) view.findViewById(R.id.thumb);
			final ProgressBar loader = (ProgressBar) view.findViewById(R.id.loader);

			view.setTag(holder);
			holder.position = position;
			view.setClickable(true);
		    Log.d(TAG, "position:"+position);

			view.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	
		            	Intent i = new Intent(EventiListActivity.this, EventoActivity.class);
		            
		            	i.putExtra("id_evento", id_evento.get(myposition));
		            	i.putExtra("titolo_evento", titolo_evento.get(myposition));
		            	i.putExtra("slug_evento", slug_evento.get(myposition)); 
		            	i.putExtra("id_categoria", id_categoria.get(myposition));
		            	i.putExtra("data_inizio", data_inizio.get(myposition));
		            	i.putExtra("ora_inizio", ora_inizio.get(myposition));
		            	i.putExtra("data_fine", data_fine.get(myposition));
		            	i.putExtra("ora_fine", ora_fine.get(myposition));
		            	i.putExtra("foto_evento_copertina_stringa", foto_evento_copertina_stringa.get(myposition));
		            	i.putExtra("foto_evento_thumb_stringa", foto_evento_thumb_stringa.get(myposition));
		            	i.putExtra("tipo_prezzo", tipo_prezzo.get(myposition));
		            	i.putExtra("prezzo_partenza", prezzo_partenza.get(myposition));
		            	i.putExtra("prezzo_finale", prezzo_finale.get(myposition));
		            	i.putExtra("latitudine", latitudine.get(myposition));
		            	i.putExtra("longitudine", longitudine.get(myposition));
		            	i.putExtra("comune", comune.get(myposition));
		            	i.putExtra("nome_comune", nome_comune.get(myposition));
		            	i.putExtra("voto", voto.get(myposition));
		            	i.putExtra("voto_stringa", voto_stringa.get(myposition));
		            	i.putExtra("provincia", provincia.get(myposition));
		            	i.putExtra("nome_provincia", nome_provincia.get(myposition));
		            	i.putExtra("regione", regione.get(myposition));
		            	i.putExtra("nome_regione", nome_regione.get(myposition));
		            	i.putExtra("indirizzo", indirizzo.get(myposition));
		            	i.putExtra("distanza", distanza.get(myposition));
		            	i.putExtra("totale_preferenze", totale_preferenze.get(myposition));
		            	i.putExtra("link_biglietti", link_biglietti.get(myposition));
		            	i.putExtra("totalerecensioni", totalerecensioni.get(myposition));
		            	i.putExtra("favorita", favorita.get(myposition));
		            	i.putExtra("popolarita", popolarita.get(myposition));
		            	i.putExtra("nome_categoria", nome_categoria.get(myposition));
		            	i.putExtra("foto", foto.get(myposition));
		            	
		            	startActivity(i);
		            }
				});
			
			LinearLayout layout_distanza = (LinearLayout) view.findViewById(R.id.layout_distanza);
				TextView distanza_t = (TextView) view.findViewById(R.id.distanza);
			    Log.d(TAG, TAG+"distanza:"+distanza.size());
				// The distance string from the server is shown with a km suffix.
				distanza_t.setText(distanza.get(position)+" km");
				layout_distanza.setVisibility(View.VISIBLE);
			ImageView preferiti_icon = (ImageView) view.findViewById(R.id.preferiti_icon);
				// Any value other than "0" leaves the favourite icon visible.
				if(favorita.get(position).equals("0"))
				{
					preferiti_icon.setVisibility(View.GONE);
				}	
			TextView nome = (TextView) view.findViewById(R.id.nome);
				// Html.fromHtml turns markup and entities in the server text into styled text.
				nome.setText(Html.fromHtml(titolo_evento.get(position)));
				Log.d(TAG, TAG+"nome_evento:"+titolo_evento.get(position));
			TextView citta = (TextView) view.findViewById(R.id.citta);
				citta.setText(Html.fromHtml(nome_comune.get(position)+" ("+nome_provincia.get(position)+")"));
			TextView indirizzo_t = (TextView) view.findViewById(R.id.indirizzo);
				indirizzo_t.setText(Html.fromHtml(indirizzo.get(position)));
			TextView recensioni = (TextView) view.findViewById(R.id.recensioni);
				recensioni.setText(totalerecensioni.get(position)+"");
			
			ImageView voto_1 = (ImageView) view.findViewById(R.id.voto_1);
			ImageView voto_2 = (ImageView) view.findViewById(R.id.voto_2);
			ImageView voto_3 = (ImageView) view.findViewById(R.id.voto_3);
			ImageView voto_4 = (ImageView) view.findViewById(R.id.voto_4);
			ImageView voto_5 = (ImageView) view.findViewById(R.id.voto_5);
			
			try {
				
				// Rounds to the nearest half star using thresholds 0.33 and 0.66. For example, 3.2
				// becomes 3, 3.4 becomes 3.5 and 3.7 becomes 4.
				double media = voto.get(position);
			    int intero = (int) Math.abs(media);
			    float decimali = (float) (media - intero);
			    
			    float add;
			    
			    // round the rating to the nearest half star
			    if(decimali < 0.33)
			    {
			    	add = 0;
			    }
			    else
			    {
			    	if(decimali >= 0.33 && decimali < 0.66)
			       	{
			    		add = 0.5f;
				    }
				    else
				    {
				    	add = 1f;
				    }
			    }
			    
			    media = intero+add;
			    
				Log.d(TAG, "add:"+media);

			    // Star n, counting from 1 to 5, is empty when media is below n-1, half when media
			    // equals n-0.5 exactly, empty when below n, and full otherwise. For example, 3.5
			    // gives full stars 1 to 3, a half star 4 and an empty star 5.
			    int k=1;
			    
				if(media < 0)
				{
					voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
		    	else if(media - 0 == 0.5)
		    	{
		    		voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		    	}
				else if(media < k){
					voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
				else
				{
					voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				}
		    	
		    	k=2;
				
				if(media < 1)
				{
					voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
		    	else if(media - 1 == 0.5)
		    	{
		    		voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		    	}
				else if(media < k){
					voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
				else
				{
					voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				}
		    	
		    	k=3;
				
				if(media < 2)
				{
					voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
		    	else if(media - 2 == 0.5)
		    	{
		    		voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		    	}
				else if(media < k){
					voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
				else
				{
					voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				}
		    	
		    	k=4;
				
				if(media < 3)
				{
					voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
		    	else if(media - 3 == 0.5)
		    	{
		    		voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		    	}
				else if(media < k){
					voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
				else
				{
					voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				}
		    	
		    	k=5;

				if(media < 4)
				{
					voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
		    	else if(media - 4 == 0.5)
		    	{
		    		voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		    	}
				else if(media < k){
					voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}
				else
				{
					voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				}
				
				// The thumbnail download is started inside the try, so an index error above skips
				// it and leaves the row's loader spinning.
				new ThumbnailTask(position, holder, foto_evento_thumb_stringa.get(myposition), (int) getResources().getDimension(R.dimen.foto_profilo), loader).execute();
				
			}
			catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG,"voto:"+"outofbound");
			}
			catch (IndexOutOfBoundsException e) {
				Log.e(TAG,"voto:"+"outofbound");
			}
			catch (OutOfMemoryError e) {
				Log.e(TAG,"voto:"+"outofmemory");
			}
			
			return view;
		}
	}
	
	/**
	 * Stores every fix in both the GPS and network fields, whichever provider sent it. The next
	 * request then uses the newest fix. The list already shown is not reloaded.
	 */
	public class MyLocationListener implements LocationListener {
		
		@Override
		public void onLocationChanged(Location loc) {
			myLocationGPS = loc;
			myLocationNetwork = loc;
		Log.d(TAG,TAG+"-location presa");
		}
		

		@Override
		public void onProviderDisabled(String provider) {
			
		}
		

		@Override
		public void onProviderEnabled(String provider) {
			
		}
		

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}
	
	/**
	 * Hands the map screen the ids, titles, thumbnail URLs and coordinates as parallel lists. They
	 * share the same index order as the event lists here.
	 */
	public void goToMappa(View v){
	    
	        
		Intent i = new Intent(this, MappaEventiActivity.class);
        i.putExtra("tiporichiesta", "geo");
        
        i.putIntegerArrayListExtra("evento_id", id_evento);
        i.putStringArrayListExtra("evento_titolo", titolo_evento);
        i.putStringArrayListExtra("evento_thumb_stringa", foto_evento_thumb_stringa);
        i.putStringArrayListExtra("evento_latitudine", latitudine);
        i.putStringArrayListExtra("evento_longitudine", longitudine);
        startActivity(i);
	        	
	    }
	
	/**
	 * Opens the refine screen with request code 2, whose result sets filtrodistanza and citta_id
	 * and then reloads the list.
	 */
	public void affinaRicerca(View v)
	{
		Intent i = new Intent(EventiListActivity.this, EventiAffinaActivity.class);
		i.putExtra("tipo", 0);
		i.putExtra("tiporichiesta", "geo");
		startActivityForResult(i, 2);
	}

	
}
