/*
 * Shows a server-provided list of places with paging, plus a rotating banner image in the list
 * header. onCreate subscribes to location updates, builds the header and footer, attaches
 * ListAdapter and calls initialize(0). initialize clears the parallel struttura_* lists, posts the
 * query and, from its onPostExecute, starts the banner fetch; estraiPromozioneDefault takes over
 * when no banner comes back. initializeVecchie appends the next page, using the last row's keys as
 * a cursor and skipping ids already held. The struttura_* lists advance in step, one entry per
 * row, and are read by ListAdapter, goToMappa and the row click handler, while updateSlide cycles
 * the banner on the main thread every INTERVAL ms.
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

public class StruttureListActivity extends BaseActivity{
	/**
	 * Built at field initialisation with the activity as context; it supplies the stored username,
	 * password, email, login flag and user id that go into every request.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private String TAG = "StruttureListActivity";
	/**
	 * struttura_id is the master list: its size sets the adapter row count, drives the show-more
	 * check and is the set searched for duplicates in initializeVecchie. Each other struttura_*
	 * list, and tot_recensioni, gets exactly one entry per JSON row in the same order, so index i
	 * in every list describes the same row; any code that appends or clears must touch all of them
	 * together.
	 */
	private ArrayList<Integer> struttura_id = new ArrayList<Integer>();
    private ArrayList<String> struttura_nome = new ArrayList<String>();
	private ArrayList<String> struttura_certificata = new ArrayList<String>();
	private ArrayList<String> struttura_rivista = new ArrayList<String>();
	private ArrayList<Integer> tot_recensioni = new ArrayList<Integer>();
	private ArrayList<String> struttura_comune = new ArrayList<String>();
	private ArrayList<String> struttura_provincia = new ArrayList<String>();
	private ArrayList<String> struttura_regione = new ArrayList<String>();
	private ArrayList<Drawable> struttura_copertina = new ArrayList<Drawable>();
	private ArrayList<Drawable> struttura_thumb = new ArrayList<Drawable>();
	/**
	 * Both hold full URLs made by prefixing Global.TUTTOVEGAN_PATH and a folder to the file name
	 * from the JSON; the thumb URL is what ThumbnailTask downloads for each row.
	 */
	private ArrayList<String> struttura_copertina_stringa = new ArrayList<String>();
	private ArrayList<String> struttura_thumb_stringa = new ArrayList<String>();
    private ArrayList<Integer> struttura_preferita = new ArrayList<Integer>();
    private ArrayList<String> struttura_distanza = new ArrayList<String>();
    private ArrayList<String> struttura_nazione = new ArrayList<String>();
    private ArrayList<String> struttura_indirizzo = new ArrayList<String>();
    private ArrayList<String> struttura_latitudine = new ArrayList<String>();
    private ArrayList<String> struttura_longitudine = new ArrayList<String>();
    private ArrayList<String> struttura_telefono = new ArrayList<String>();
    private ArrayList<Double> struttura_voto = new ArrayList<Double>();
    private ArrayList<String> struttura_voto_stringa = new ArrayList<String>();
    private ArrayList<String> struttura_sito = new ArrayList<String>();
    private ArrayList<String> struttura_specialita_1 = new ArrayList<String>();
    private ArrayList<String> struttura_specialita_2 = new ArrayList<String>();
    private ArrayList<String> struttura_specialita_3 = new ArrayList<String>();
    /**
     * Holds the JSON "foto" value, or an empty string when the server sends "nofoto".
     */
    private ArrayList<String> struttura_foto = new ArrayList<String>();
    private ArrayList<Integer> struttura_offerte = new ArrayList<Integer>();
    /**
     * premium_images, premium_link and premium_ids are appended together, one entry per banner, on
     * a background thread. updateSlide takes its count from premium_ids.size() and reads the image
     * at the same index, and sendClick reads the id and link at the index of the banner that was
     * clicked.
     */
    private ArrayList<Drawable> premium_images = new ArrayList<Drawable>();
    private ArrayList<String> premium_nome = new ArrayList<String>();
    private ArrayList<String> premium_link = new ArrayList<String>();
    private ArrayList<String> premium_ids = new ArrayList<String>();
    private ArrayList<String> premium_tipo= new ArrayList<String>();
    /**
     * Index of the next banner updateSlide will show; it wraps back to 0 after the last one.
     */
    private int currentIndex = 0;
    /**
     * filtro is sent as "ordinamento" and comes from StruttureFiltriActivity; the value "VEGANOK"
     * changes how an empty result is handled. filtroveganok and filtrorivista come from
     * StruttureAffinaActivity.
     */
    private String filtro = "";
    private String filtroveganok = "";
    private String filtrorivista = "";
    /**
     * The values the code tests are "base", "provincia" and "geo": they pick which of prov_button
     * and citta_button is visible, and only "geo" shows the per-row distance. onCreate overwrites
     * this default from the intent extras.
     */
    private String tiporichiesta = "base";
    private String sezione = "";
    private int provincia_id = 0;
    private int idpiurecente = 0;
    /**
     * idpiuvecchio and the ultimo* fields copy the last row of the latest page, so
     * initializeVecchie can ask the server to continue after that row whatever ordering is active.
     * Example: a page ending with idhotel 812 at distanza "3.4" makes the next request carry
     * idpiuvecchio=812 and ultimadistanza=3.4.
     */
    private int idpiuvecchio = 0;
    private String ultimadistanza = "0";
    private double ultimovoto = 0;
    private int ultimototalerecensioni = 0;
    private double ultimopopolarita = 0;
    private int stop = 0;
    /**
     * Page size sent with each request. It also drives the show-more check: 50 rows with limite 25
     * leave a remainder of 0 and show more_button, while 37 rows leave 12 and hide it.
     */
    private int limite=25;
    private Location currentLocation = null;
    /**
     * Counts rows in one response that were already in struttura_id; it is reset at the start of
     * each initializeVecchie request.
     */
    private int noresults = 0;
    /**
     * Set only when the no-result layout is shown, and null before that; filtraProvincia and
     * filtraCitta check for null before writing to it.
     */
    private TextView messaggio =  null;
    private int filtrodistanza = 0;
    private LocationManager locationManager;
    private MyLocationListener locationListener;
    /**
     * Seeded from getLastKnownLocation, which can return null, and both overwritten by
     * MyLocationListener on every fix. Requests prefer myLocationGPS, fall back to
     * myLocationNetwork, and send 0,0 when both are null.
     */
    private Location myLocationGPS, myLocationNetwork;
    /**
     * Milliseconds between banner changes.
     */
    private static final int INTERVAL = 3000;  
    Handler m_handler = new Handler();
    /**
     * The runnable posts itself again after each updateSlide, so once started it keeps cycling
     * every INTERVAL ms until removeCallbacks. m_handler is created during field initialisation on
     * the main thread, so updateSlide runs on the UI thread and may touch views.
     */
    Runnable m_handlerTask = new Runnable() {
        @Override
        public void run() {
        	updateSlide(); 
            m_handler.postDelayed(m_handlerTask, INTERVAL);

        }
    };

    /**
     * Removing pending posts first means a second call, for example after another initialize, does
     * not leave two chains running at double speed. The direct run shows the first banner at once
     * and schedules the next one.
     */
    void startRepeatingTask() {
        stopRepeatingTask();
        m_handlerTask.run();
    }

    /**
     * Removes only posts still queued; a run already in progress finishes normally.
     */
    void stopRepeatingTask() {
    	m_handler.removeCallbacks(m_handlerTask);
    }

    @Override
    protected void onDestroy() {
    	// Ends the banner loop and the two location subscriptions set up in onCreate; without this
    	// the handler keeps reposting and the listener keeps receiving fixes after the activity is
    	// gone.
    	stopRepeatingTask();
    	locationManager.removeUpdates(locationListener);
    	super.onDestroy();
    }
    
    /**
     * The fields taken from headerView and footerView are reassigned whenever onPostExecute
     * rebuilds the layout, so they always point at the views currently on screen.
     */
    private TextView ordine;
    private Button user_menu_icon;
    private LinearLayout home_icon;
    private ImageView slide;
    private ListView strutture_list;
    private Button more_button;
    private Button prov_button;
    private Button citta_button;
    private ListAdapter myAdapter;
    private View headerView;
    private View footerView;
    private TextView citta_bacheca;
    /**
     * citta_id and tipo come from the intent and are sent as "comune" and "tipostruttura";
     * citta_id can later be replaced by the StruttureAffinaActivity result.
     */
    private int citta_id;
    private int tipo;
    private String citta_nome;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Location is set up before the layout so the first request in initialize(0) can already
		// use a last known fix.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);  
  	  	locationListener = new MyLocationListener();
  	  	myLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
  	  	myLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// A minimum time and distance of 0 ask for every update each provider produces; both
		// providers feed the same listener.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);  
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		
		setContentView(R.layout.strutture_list);
		// Here and in each rebuild inside onPostExecute, onCreateDrawer is called right after
		// setContentView.
		super.onCreateDrawer();
		
		//prendo la lista
		strutture_list = (ListView) findViewById(R.id.strutture_list);
		
		//header
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because ListView.addHeaderView attaches it; the same is done for
		// the footer.
		headerView = inflater.inflate(R.layout.header_strutture_list, null, false);
	
		
		user_menu_icon = (Button) headerView.findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
		home_icon = (LinearLayout) headerView.findViewById(R.id.home_icon);
		if(home_icon!=null){
			home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(StruttureListActivity.this, MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		
		//footer
		LayoutInflater inflater2 = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		footerView = inflater2.inflate(R.layout.footer_strutture_list, null, false);
		
		slide = (ImageView) headerView.findViewById(R.id.slide);
		ordine = (TextView) headerView.findViewById(R.id.ordine);
		// Starts as "DISTANZA" and is replaced by the chosen filtro in onActivityResult.
		ordine.setText("DISTANZA");
		more_button = (Button) footerView.findViewById(R.id.register_button);
		prov_button = (Button) headerView.findViewById(R.id.prov_button);
		citta_button = (Button) headerView.findViewById(R.id.citta_button);
		
		
		
		// getInt returns 0 for a missing key, so citta_id, tipo and provincia_id default to 0 when
		// the caller leaves them out.
		Bundle extras = getIntent().getExtras();
		citta_id = extras.getInt("citta_id");
		tipo = extras.getInt("tipo");
		provincia_id = extras.getInt("provincia_id");
		tiporichiesta = extras.getString("tiporichiesta");
		sezione = extras.getString("sezione");
		
		citta_bacheca = (TextView) headerView.findViewById(R.id.citta_bacheca);
		// The title falls back to tipo_attivita when citta_nome is absent or empty. containsKey is
		// tested first, so equals is only reached when the key exists.
		if((extras.containsKey("citta_nome") && extras.getString("citta_nome").equals("")) || !extras.containsKey("citta_nome")){
			citta_bacheca.setText(extras.getString("tipo_attivita"));
		}
		else if(extras.containsKey("citta_nome")){
			citta_bacheca.setText(extras.getString("citta_nome"));
		}
		
		
		// On older platform versions header and footer views must be added before setAdapter, so
		// this order matters.
		strutture_list.addHeaderView(headerView);
		strutture_list.addFooterView(footerView);
		
		// The adapter snapshots struttura_id.size() when it is built, which is 0 here because the
		// lists are still empty.
		myAdapter = new ListAdapter(StruttureListActivity.this);
		strutture_list.setAdapter(myAdapter);
		// Starts the first page load, followed by the banner fetch.
		initialize(0);
	}
	
	/**
	 * The View parameter matches the signature of an XML onClick handler; the method only shows an
	 * information dialog with a single close button.
	 */
	public void showAlert(View v){
		CharSequence okButton = "chiudi";
		android.app.AlertDialog.Builder resultAlert;
		resultAlert = new android.app.AlertDialog.Builder(StruttureListActivity.this);

		resultAlert.setMessage("Sei registrato a tuttovegan come proprietario di una struttura? " +
				"Se sì potrai acquistare questo spazio pubblicitario dal tuo pannello di amministrazione.");
		
		resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			} 
		});

		android.app.AlertDialog alert = resultAlert.create();
		alert.show();
	}
    
    private void initialize(int from){
    	// All parallel lists are cleared together so their indexes stay aligned.
    	// notifyDataSetChanged then drops the adapter's row count to 0 before the background
    	// thread starts appending; otherwise getView could index lists that are being refilled.
    	stop = 0;
    	struttura_id.clear();
		struttura_nome.clear();
		struttura_certificata.clear();
		struttura_rivista.clear();
		tot_recensioni.clear();
		struttura_comune.clear();
		struttura_provincia.clear();
		struttura_regione.clear();
		struttura_copertina.clear();
		struttura_thumb.clear();
		struttura_copertina_stringa.clear();
		struttura_thumb_stringa.clear();
		struttura_preferita.clear();
		struttura_distanza.clear();
		struttura_nazione.clear();
		struttura_indirizzo.clear();
		struttura_latitudine.clear();
		struttura_longitudine.clear();
		struttura_telefono.clear();
		struttura_voto.clear();
		struttura_voto_stringa.clear();
		struttura_sito.clear();
		struttura_specialita_1.clear();
		struttura_specialita_2.clear();
		struttura_specialita_3.clear();
		struttura_foto.clear();
		struttura_offerte.clear();
		myAdapter.notifyDataSetChanged();
		
		// When offline, only a Toast is shown and the cleared list stays empty.
		if (((Global)getApplication()).isOnline()){
			//con l'async task
			new AsyncTask<Integer,HttpResponse,HttpResponse>() {
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() {
					// Shown on the UI thread before the request; onPostExecute dismisses it on
					// both the success and the error path.
					progressDialog = ProgressDialog.show(StruttureListActivity.this, "","Caricamento...");
				}
	
				@Override
				protected HttpResponse doInBackground(Integer... params) {
					try {
						// The lists are appended on this background thread while the adapter's
						// count stays frozen at its last snapshot; rows only appear once
						// onPostExecute calls notifyDataSetChanged or builds a new adapter.
						String APIurl = new StringBuilder(String.valueOf(Global.TUTTOVEGAN_PATH)).append("/estraistrutture_new.php").toString();
						HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
	
						HttpPost request = new HttpPost(APIurl);
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
					    nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
					    nameValuePairs.add(new BasicNameValuePair("comune",citta_id+""));
					    Log.d(TAG,TAG + ":"+citta_id);
					    // The user id is sent only when the stored login flag is positive.
					    if(mydb.getUtenteLogged()>0){
					    	nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId()+""));
					    }
					    nameValuePairs.add(new BasicNameValuePair("tipostruttura", tipo+""));
					    nameValuePairs.add(new BasicNameValuePair("tiporichiesta", tiporichiesta));
					    nameValuePairs.add(new BasicNameValuePair("sezione", sezione));
					    nameValuePairs.add(new BasicNameValuePair("provincia", provincia_id+""));
					    nameValuePairs.add(new BasicNameValuePair("filtrodistanza", filtrodistanza+""));
					    Log.d(TAG,"provincia:"+provincia_id);
					    nameValuePairs.add(new BasicNameValuePair("limite", limite+""));
					    nameValuePairs.add(new BasicNameValuePair("ordinamento", filtro));
					    nameValuePairs.add(new BasicNameValuePair("filtroveganok", filtroveganok));
					    nameValuePairs.add(new BasicNameValuePair("filtroterranuova", filtrorivista));
					    // GPS is preferred; the network fix is used only when there is no GPS fix.
					    if(myLocationGPS!=null)
					    	currentLocation = myLocationGPS;
					    else
					    	currentLocation = myLocationNetwork;
					    // With no fix from either provider the request carries latitude and
					    // longitude 0.
					    if(currentLocation==null){
					    	Log.d(TAG,"location null");
					    	nameValuePairs.add(new BasicNameValuePair("latitudine",0+""));
				    		nameValuePairs.add(new BasicNameValuePair("longitudine", 0+""));
					    }
					    else{
						    nameValuePairs.add(new BasicNameValuePair("latitudine",currentLocation.getLatitude()+""));
						    nameValuePairs.add(new BasicNameValuePair("longitudine",currentLocation.getLongitude()+""));
					    }
					    
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					    // A network failure raises IOException, caught by the outer handler, which
					    // returns null so onPostExecute shows the network error dialog.
					    HttpResponse response = httpClient.execute(request);
						// Failures while reading or parsing the body are only logged and the
						// response is still returned, so onPostExecute sees success with whatever
						// rows were appended before the failure, possibly none.
						try{
							BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line = null;
							// Each non-empty line is parsed as a complete JSON array; several
							// lines append their rows one after another.
							while((line = reader.readLine()) != null) {
								Log.d(TAG,"lineestrai:"+line);
								if(!line.equals("")){
									JSONArray ja = new JSONArray(line);
					          	
									for(int i=0;i<ja.length();i++){
										JSONObject jo = (JSONObject) ja.get(i);
										if(i==0)
											idpiurecente = jo.getInt("idhotel");//prendo l'id dell'elemento più recente
										// The last element sets the paging cursor; with a
										// one-element array both this branch and the first-element
										// branch run on the same row.
										if(i==ja.length()-1){
											idpiuvecchio = jo.getInt("idhotel");
											ultimadistanza = jo.getString("distanza");
											ultimovoto = jo.getDouble("voto");
											ultimototalerecensioni = jo.getInt("totalerecensioni");
											ultimopopolarita = jo.getDouble("popolarita");
											Log.d(TAG,TAG+"setto ultimi "+idpiuvecchio+","+ultimadistanza+","+ultimovoto+","+ultimototalerecensioni+","+ultimopopolarita);
										}	
										// getInt, getString and getDouble throw JSONException on a
										// missing key, which ends parsing for the rest of the
										// body.
										struttura_id.add(jo.getInt("idhotel"));
										struttura_nome.add(jo.getString("nome"));
										struttura_certificata.add(jo.getString("certificata"));
										struttura_rivista.add(jo.getString("rivista"));
										tot_recensioni.add(jo.getInt("totalerecensioni"));
										struttura_comune.add(jo.getString("comune"));
										struttura_provincia.add(jo.getString("provincia"));
										struttura_regione.add(jo.getString("regione"));
										// The file names from the JSON are concatenated as they
										// are, without URL encoding.
										struttura_copertina_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina"));
										struttura_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb"));
										struttura_preferita.add(jo.getInt("favorita"));
										struttura_distanza.add(jo.getString("distanza"));
										struttura_nazione.add(jo.getString("nazione"));
										struttura_indirizzo.add(jo.getString("indirizzo"));
										struttura_latitudine.add(jo.getString("latitudine"));
										struttura_longitudine.add(jo.getString("longitudine"));
										struttura_telefono.add(jo.getString("telefono"));
										Log.d(TAG,"voto:"+jo.getDouble("voto"));
										struttura_voto.add(jo.getDouble("voto"));
										struttura_voto_stringa.add(jo.getString("voto"));
										struttura_sito.add(jo.getString("sito"));
										struttura_specialita_1.add(jo.getString("specialita_1"));
										struttura_specialita_2.add(jo.getString("specialita_2"));
										struttura_specialita_3.add(jo.getString("specialita_3"));
										struttura_offerte.add(jo.getInt("numeroofferte"));
										String fotostruttura = jo.getString("foto");
										// "nofoto" is stored as an empty string so every row still
										// gets an entry.
										if(!fotostruttura.equals("nofoto"))
											struttura_foto.add(fotostruttura);
										else{
											struttura_foto.add("");
										}
										
									}
							    }
							}
				    	 	}catch (JSONException e) {e.printStackTrace();} catch (UnsupportedEncodingException e) {e.printStackTrace();} catch (IllegalStateException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
						 // Returned even when parsing failed; only the outer network and URL
						 // errors produce null.
						 return response;
					} catch (MalformedURLException e) {e.printStackTrace();return null;} catch (IOException e) {e.printStackTrace();return null;}
				}
				
				@Override
				protected void onPostExecute(HttpResponse result) {
					Log.d(TAG,"voto:entrato");
					if (result != null){
						if(struttura_id.size()>0){
							// With a province set, or when strutture_list is no longer the list
							// on screen, the layout is reset and a new header, footer and
							// adapter are built on the new layout's strutture_list.
							if(provincia_id>0 || findViewById(R.id.strutture_list)!=strutture_list){
								// A new layout means a new ListView, so the header, footer,
								// listeners and adapter from onCreate are rebuilt below in the
								// same order. After the no-result layout has been shown,
								// strutture_list still points at the old list, which is why the
								// identity test above sends the next successful load down this
								// path.
								setContentView(R.layout.strutture_list);
								StruttureListActivity.super.onCreateDrawer();
								strutture_list = (ListView) findViewById(R.id.strutture_list);
								
								LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
								headerView = inflater.inflate(R.layout.header_strutture_list, null, false);
								user_menu_icon = (Button) headerView.findViewById(R.id.user_menu_icon);
								user_menu_icon.setOnClickListener(open_menu);
								
								home_icon = (LinearLayout) headerView.findViewById(R.id.home_icon);
								if(home_icon!=null){
									home_icon.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											Intent i = new Intent(StruttureListActivity.this, MenuActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
										}
									});
								}
								
								slide = (ImageView) headerView.findViewById(R.id.slide);
								ordine = (TextView) headerView.findViewById(R.id.ordine);
								ordine.setText("DISTANZA");
								footerView = inflater.inflate(R.layout.footer_strutture_list, null, false);
								more_button = (Button) footerView.findViewById(R.id.register_button);
								prov_button = (Button) headerView.findViewById(R.id.prov_button);
								citta_button = (Button) headerView.findViewById(R.id.citta_button);
								
								citta_bacheca = (TextView) headerView.findViewById(R.id.citta_bacheca);
								// Unlike onCreate, this rebuild takes citta_nome only, with no
								// fallback to tipo_attivita.
								citta_bacheca.setText(getIntent().getExtras().getString("citta_nome"));
								
								// Only "base" and "provincia" change the buttons here; any other
								// value leaves the layout's own visibility.
								if(tiporichiesta.equals("base")){
									prov_button.setVisibility(View.VISIBLE);
									citta_button.setVisibility(View.GONE);
								}
								else if(tiporichiesta.equals("provincia")){
									prov_button.setVisibility(View.GONE);
									citta_button.setVisibility(View.VISIBLE);
								}
								
								// The adapter is cleared before header and footer are added,
								// keeping the add-before-setAdapter order on the fresh list.
								strutture_list.setAdapter(null);
								strutture_list.addHeaderView(headerView);
								strutture_list.addFooterView(footerView);
								// A new adapter snapshots the current struttura_id.size(), so it
								// needs no notify call.
								myAdapter = new ListAdapter(StruttureListActivity.this);
								strutture_list.setAdapter(myAdapter);
							}
							else{
							
								// The list on screen is kept, and notifyDataSetChanged refreshes
								// the adapter's row count.
								myAdapter.notifyDataSetChanged();
							}
							
							// A total that is an exact multiple of limite is taken to mean another
							// page may exist. For example, 25 rows give 0 and show more_button,
							// while 18 rows give 18 and hide it.
							int resultmod = struttura_id.size() % limite;
							// Java's % gives a negative remainder only for a negative operand, and
							// this step folds such a remainder back into 0..limite-1.
							if (resultmod < 0) resultmod += limite;
							if(resultmod==0 && struttura_id.size()>0){
								more_button.setVisibility(View.VISIBLE);
							}
							else{
					    		more_button.setVisibility(View.GONE);
					    	}
							Log.d(TAG,"length:"+struttura_id.size());
						}
						else{
							// With the "VEGANOK" ordering, an empty result offers a dialog whose
							// button clears filtro and reloads from scratch, instead of switching
							// to the no-result layout.
							if(filtro.equals("VEGANOK")){
								CharSequence okButton = "OK";
								android.app.AlertDialog.Builder resultAlert;
								resultAlert = new android.app.AlertDialog.Builder(StruttureListActivity.this);

								resultAlert.setMessage("Nessuna attività VeganOK in questa lista");
								
								resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										filtro = "";
										initialize(0);
									} 
								});

								android.app.AlertDialog alert = resultAlert.create();
								alert.show();
							}
							else{
								// The no-result layout has no ListView, so its views are looked up
								// on the activity itself rather than on a header.
								setContentView(R.layout.strutture_list_no_result);
								
								StruttureListActivity.super.onCreateDrawer();
								
								user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
								user_menu_icon.setOnClickListener(open_menu);
								
								home_icon = (LinearLayout) findViewById(R.id.home_icon);
								if(home_icon!=null){
									home_icon.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											Intent i = new Intent(StruttureListActivity.this, MenuActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
										}
									});
								}
								
					    		
					    		Bundle extras = getIntent().getExtras();
					    		
					    		messaggio = (TextView) findViewById(R.id.messaggio);
					    		prov_button = (Button) findViewById(R.id.prov_button);
					    		citta_button = (Button) findViewById(R.id.citta_button);
								citta_bacheca = (TextView) findViewById(R.id.citta_bacheca);
								citta_bacheca.setText(extras.getString("citta_nome"));
								
								// All four cases set both buttons; "geo" and unknown values hide
								// both.
								if(tiporichiesta.equals("geo")){
									prov_button.setVisibility(View.GONE);
									citta_button.setVisibility(View.GONE);
								}
								else if(tiporichiesta.equals("base")){
									prov_button.setVisibility(View.VISIBLE);
									citta_button.setVisibility(View.GONE);
								}
								else if(tiporichiesta.equals("provincia")){
									prov_button.setVisibility(View.GONE);
									citta_button.setVisibility(View.VISIBLE);
								}
								else{
									prov_button.setVisibility(View.GONE);
									citta_button.setVisibility(View.GONE);
								}
							}
						}
						
						
						progressDialog.dismiss();	
					}
					else{
						// A null result means the request itself failed (network or URL), as
						// opposed to an empty list.
						progressDialog.dismiss();
						CharSequence okButton = "OK";
						android.app.AlertDialog.Builder resultAlert;
						resultAlert = new android.app.AlertDialog.Builder(StruttureListActivity.this);

						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							} 
						});

						android.app.AlertDialog alert = resultAlert.create();
						alert.show();
					}
					// Chained here so the banner fetch always starts after the list request has
					// finished, whether it succeeded, came back empty or failed; every initialize
					// therefore reloads the banners too.
					new AsyncTask<Integer,HttpResponse,HttpResponse>() {
						
						@Override
						protected void onPreExecute() {}

						@Override
						protected HttpResponse doInBackground(Integer... params) {
							// Cleared at the start so this fetch replaces the previous banner set
							// instead of appending to it.
							premium_nome.clear();
					    	 premium_link.clear();
					    	 premium_images.clear();
					    	 premium_ids.clear();
					    	 premium_tipo.clear();
							try {
								String APIurl = new StringBuilder(String.valueOf(Global.TUTTOVEGAN_PATH)).append("/estraipromozioni.php").toString();
								HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
			
								HttpPost request = new HttpPost(APIurl);
							    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							    nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
							    nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
							    nameValuePairs.add(new BasicNameValuePair("comune",citta_id+""));
							    // Unlike the list request, the user id is sent here whatever the
							    // login flag.
							    nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId()+""));
							    nameValuePairs.add(new BasicNameValuePair("tipo", tipo+""));
							    if(myLocationGPS!=null)
							    	currentLocation = myLocationGPS;
					    		else
					    			currentLocation = myLocationNetwork;
							    if(currentLocation==null){
							    	Log.d(TAG,"location null");
							    	nameValuePairs.add(new BasicNameValuePair("latitudine",0+""));
				    				nameValuePairs.add(new BasicNameValuePair("longitudine", 0+""));
							    }
							    else{
									nameValuePairs.add(new BasicNameValuePair("latitudine",currentLocation.getLatitude()+""));
									nameValuePairs.add(new BasicNameValuePair("longitudine",currentLocation.getLongitude()+""));
							    }
							    
							    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							    HttpResponse response = httpClient.execute(request);
								try{
									BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
									String line = null;
									while((line = reader.readLine()) != null) {
										Log.d(TAG,line);
										if(!line.equals("")){
											JSONArray ja = new JSONArray(line);
							          	
											for(int i=0;i<ja.length();i++){
												 JSONObject jo = (JSONObject) ja.get(i);
												 Log.d(TAG,TAG+"promozione jo:"+jo.getString("idbanner"));
												 Log.d(TAG,TAG+"promozione: aggiunto id"+Global.TUTTOVEGAN_PATH+"/FOTO_PROMOZIONI_BANNER/"+jo.getString("idpromozione")+"/8/"+jo.getString("foto"));
												 // Each banner image is downloaded synchronously on
												 // this background thread. The path is built from
												 // idpromozione, a fixed "8" segment and the foto
												 // name.
												 URL copertina_u = new URL(Global.TUTTOVEGAN_PATH+"/FOTO_PROMOZIONI_BANNER/"+jo.getString("idpromozione")+"/8/"+jo.getString("foto"));
												 Drawable copertina_d = Drawable.createFromStream(copertina_u.openStream(), "src");
												 // id, image and link are appended together only
												 // after the download returns. If a download throws
												 // IOException, the loop stops, and banners already
												 // added are kept while later ones are dropped.
												 premium_ids.add(jo.getString("idbanner"));
												 premium_images.add(copertina_d);
												 premium_link.add(jo.getString("linkbanner"));
												 Log.d(TAG,TAG+"promozione: aggiunto id"+premium_ids.size());
												}
										    }
										}
							    	 	}catch (JSONException e) {e.printStackTrace();} catch (UnsupportedEncodingException e) {e.printStackTrace();} catch (IllegalStateException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}
								 return response;
							} catch (MalformedURLException e) {e.printStackTrace();return null;} catch (IOException e) {e.printStackTrace();return null;} catch (NullPointerException e) {e.printStackTrace();return null;}
						}
						
						@Override
						protected void onPostExecute(HttpResponse result) {
							if (result != null){
								
									// Banners found start the rotation; none found switches to the
									// default-banner request.
									if (premium_ids.size()>0){ 
										Log.d(TAG,TAG+"promozione trovata");
										startRepeatingTask();
									}
									else{
										Log.d(TAG,TAG+"promozione non trovata");
										estraiPromozioneDefault();
									}
								}
							else{
							
			        			CharSequence okButton = "OK";
			        			android.app.AlertDialog.Builder resultAlert;
			        			resultAlert = new android.app.AlertDialog.Builder(StruttureListActivity.this);

			        			resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
			        			
			        			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
			        				public void onClick(DialogInterface dialog, int which) {
			        					dialog.dismiss();
			        				} 
			        			});

			        			android.app.AlertDialog alert = resultAlert.create();
			        			alert.show();
							}
						}}.execute();	
				}
			}.execute();
		}
		else{
			Toast.makeText(StruttureListActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Records a click on the banner at the given index. The banner link is opened only when the
     * server replies exactly "aggiornato".
     */
    private void sendClick(final int index){
    	if (((Global)getApplication()).isOnline()){
			new AsyncTask<Integer,String,String>() {
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() {
					
					progressDialog = ProgressDialog.show(StruttureListActivity.this, "","Caricamento...");
				}
	
				@Override
				protected String doInBackground(Integer... params) {
					try {
						String APIurl = new StringBuilder(String.valueOf(Global.TUTTOVEGAN_PATH)).append("/aumentaclickbanner.php").toString();
						HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
	
						HttpPost request = new HttpPost(APIurl);
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    // This request identifies the user by email, not by username as the list
					    // requests do.
					    nameValuePairs.add(new BasicNameValuePair("email", mydb.getUtenteEmail()));
					    nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
					    // index is the banner that was on screen when clicked, captured in
					    // updateSlide; it is read here on the background thread.
					    nameValuePairs.add(new BasicNameValuePair("id_banner", premium_ids.get(index)+""));
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					    HttpResponse response = httpClient.execute(request);
					    // The whole body is returned as a string, and onPostExecute compares it
					    // for an exact match.
					    return EntityUtils.toString(response.getEntity());
					   
					} catch (MalformedURLException e) {e.printStackTrace();return null;} catch (IOException e) {e.printStackTrace();return null;}
				}
				
				@Override
				protected void onPostExecute(String result) {
					// Calling equals on the literal also handles a null result from a failed
					// request.
					if("aggiornato".equals(result)){
						 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(premium_link.get(index)));
						 startActivity(browserIntent);
					}
					else{
						CharSequence okButton = "OK";
						android.app.AlertDialog.Builder resultAlert;
						resultAlert = new android.app.AlertDialog.Builder(StruttureListActivity.this);

						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							} 
						});

						android.app.AlertDialog alert = resultAlert.create();
						alert.show();
					}
					// Dismissed after the outcome is handled, on both paths.
					progressDialog.dismiss();
				}}.execute();
		}
		else{
			Toast.makeText(StruttureListActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Fallback for when no banner is found: posts an empty form and, for each JSON element, stores
     * its link with id "default" and the same downloaded placeholder image. If that still yields
     * nothing, the bundled img_def is shown, scaled to the slide's width.
     */
    private void estraiPromozioneDefault(){
    	if (((Global)getApplication()).isOnline()){
			new AsyncTask<Integer,HttpResponse,HttpResponse>() {
				
				@Override
				protected void onPreExecute() {
					
				}

				@Override
				protected HttpResponse doInBackground(Integer... params) {
					premium_nome.clear();
			    	premium_images.clear();
			    	 premium_link.clear();
			    	 premium_ids.clear();
			    	 premium_tipo.clear();
					try {
						String APIurl = new StringBuilder(String.valueOf(Global.TUTTOVEGAN_PATH)).append("/estraipromozionelinkdefault.php").toString();
						HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
	
						HttpPost request = new HttpPost(APIurl);
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					    HttpResponse response = httpClient.execute(request);
						try{
							BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line = null;
							while((line = reader.readLine()) != null) {
								Log.d(TAG,"promozione:"+line);
								if(!line.equals("")){
									JSONArray ja = new JSONArray(line);
					          	
									for(int i=0;i<ja.length();i++){
										 JSONObject jo = (JSONObject) ja.get(i);
										 // The same placeholder image is downloaded again for
										 // every element.
										 URL copertina_u = new URL(Global.TUTTOVEGAN_PATH+"/IMGAPP_UI/defimg_promozione.png");
										 Drawable copertina_d = Drawable.createFromStream(copertina_u.openStream(), "src");
										 premium_images.add(copertina_d);
										 premium_link.add(jo.getString("linkbanner"));
										 // With the id "default", sendClick posts
										 // id_banner=default when such a banner is clicked.
										 premium_ids.add("default");
									}
							    }
							}
				    	 	}catch (JSONException e) {
				    	 		e.printStackTrace();
				    	 	} catch (UnsupportedEncodingException e) {
				    	 		e.printStackTrace();
				    	 	} catch (IllegalStateException e) {
				    	 		e.printStackTrace();
				    	 	} catch (IOException e) {
				    	 		e.printStackTrace();
				    	 	}
						 return response;
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					} catch (NullPointerException e) {
						e.printStackTrace();
						return null;
					}
				}
				
				@Override
				protected void onPostExecute(HttpResponse result) {
					if (result != null){
						Log.d(TAG,TAG+"promozione default start");
						
						if (premium_ids.size()>0){
							Log.d(TAG,TAG+"promozione default");
							startRepeatingTask();
						}
						else{
							slide.setImageResource(R.drawable.img_def);
							
							// The resource is decoded separately to read the bitmap's own width
							// and height.
							BitmapDrawable bd=(BitmapDrawable) getResources().getDrawable(R.drawable.img_def);
							
							int origW = bd.getBitmap().getWidth();
							int origH = bd.getBitmap().getHeight();
	   			            slide.setScaleType(ImageView.ScaleType.FIT_START);
	   						int newW = slide.getWidth();
	   						// Keeps the aspect ratio at the slide's current width: a 400x100 image
	   						// on a slide 1080 wide gives a height of 1080*100/400 = 270.
	   						int newH = (newW*origH)/origW;
	   						slide.setMaxHeight(newH);
							
							RelativeLayout.LayoutParams imgparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,newH);
							slide.setLayoutParams(imgparams);
						}
						
			    	}
					else{
						CharSequence okButton = "OK";
	        			android.app.AlertDialog.Builder resultAlert;
	        			resultAlert = new android.app.AlertDialog.Builder(StruttureListActivity.this);

	        			resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
	        			
	        			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					dialog.dismiss();
	        				} 
	        			});

	        			android.app.AlertDialog alert = resultAlert.create();
	        			alert.show();
					}
				}}.execute();	
		}
		else{
			Toast.makeText(StruttureListActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * The View parameter matches an XML onClick handler. Loads the page after the current cursor
     * and appends it to the lists without clearing them.
     */
    public void initializeVecchie(final View v){
    	Log.d(TAG,"vecchie");
		if (((Global)getApplication()).isOnline()){
			new AsyncTask<Integer,HttpResponse,HttpResponse>() {
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() {
					
					progressDialog = ProgressDialog.show(StruttureListActivity.this, "","Caricamento...");
				}
	
				@Override
				protected HttpResponse doInBackground(Integer... params) {
					try {
						String APIurl = new StringBuilder(String.valueOf(Global.TUTTOVEGAN_PATH)).append("/estraistrutturepiuvecchie_new.php").toString();
						HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
	
						HttpPost request = new HttpPost(APIurl);
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
					    nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
					    nameValuePairs.add(new BasicNameValuePair("comune",citta_id+""));
					    if(mydb.getUtenteLogged()>0){
					    	nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId()+""));
					    }
					    nameValuePairs.add(new BasicNameValuePair("tipostruttura", tipo+""));
					    nameValuePairs.add(new BasicNameValuePair("tiporichiesta", tiporichiesta));
					    nameValuePairs.add(new BasicNameValuePair("sezione", sezione));
					    nameValuePairs.add(new BasicNameValuePair("provincia", provincia_id+""));
					    nameValuePairs.add(new BasicNameValuePair("filtrodistanza", filtrodistanza+""));
					    // The same page size is sent here under the key "numeronotizie".
					    nameValuePairs.add(new BasicNameValuePair("numeronotizie", limite+""));
					    // The cursor taken from the last row of the previous page tells the server
					    // where to continue under the current ordering.
					    nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchio+""));
					    nameValuePairs.add(new BasicNameValuePair("ultimadistanza", ultimadistanza+""));
					    nameValuePairs.add(new BasicNameValuePair("ultimovoto", ultimovoto+""));
					    nameValuePairs.add(new BasicNameValuePair("ultimototalerecensioni", ultimototalerecensioni+""));
					    nameValuePairs.add(new BasicNameValuePair("ultimopopolarita", ultimopopolarita+""));
					    nameValuePairs.add(new BasicNameValuePair("ordinamento", filtro));
					    nameValuePairs.add(new BasicNameValuePair("filtroveganok", filtroveganok));
					    nameValuePairs.add(new BasicNameValuePair("filtroterranuova", filtrorivista));
					    // Every id already held, comma-joined: ids 12, 40 and 7 are sent as
					    // "12,40,7".
					    nameValuePairs.add(new BasicNameValuePair("id_attuali", TextUtils.join(",", struttura_id)));
					    Log.d(TAG,"idpiuvecchio:"+idpiuvecchio);
					    if(myLocationGPS!=null)
					    	currentLocation = myLocationGPS;
					    else
					    	currentLocation = myLocationNetwork;
					    if(currentLocation==null){
					    	Log.d(TAG,"location null");
					    	nameValuePairs.add(new BasicNameValuePair("latitudine",0+""));
				    		nameValuePairs.add(new BasicNameValuePair("longitudine", 0+""));
					    }
					    else{
						    nameValuePairs.add(new BasicNameValuePair("latitudine",currentLocation.getLatitude()+""));
						    nameValuePairs.add(new BasicNameValuePair("longitudine",currentLocation.getLongitude()+""));
					    }
					    
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					    HttpResponse response = httpClient.execute(request);
						try{
							BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line = null;
							noresults = 0;
							while((line = reader.readLine()) != null) {
								Log.d(TAG,"linevecchie:"+line);
								if(!line.equals("")){
									JSONArray ja = new JSONArray(line);
					          	
									for(int i=0;i<ja.length();i++){
										JSONObject jo = (JSONObject) ja.get(i);
										// The cursor moves to the last element even when that
										// element turns out to be a duplicate, so the next request
										// continues past it.
										if(i==ja.length()-1){
											idpiuvecchio = jo.getInt("idhotel");
											ultimadistanza = jo.getString("distanza");
											ultimovoto = jo.getDouble("voto");
											ultimototalerecensioni = jo.getInt("totalerecensioni");
											ultimopopolarita = jo.getDouble("popolarita");
										}	
										Log.d(TAG,TAG+"entro:"+struttura_id.indexOf(jo.getInt("idhotel")));
										// jo.getInt is boxed to Integer and indexOf compares by
										// value, so a row whose idhotel is already held is counted
										// in noresults and not appended to any list.
										if(struttura_id.indexOf(jo.getInt("idhotel"))<0){
											struttura_id.add(jo.getInt("idhotel"));
											struttura_nome.add(jo.getString("nome"));
											struttura_certificata.add(jo.getString("certificata"));
											struttura_rivista.add(jo.getString("rivista"));
											tot_recensioni.add(jo.getInt("totalerecensioni"));
											struttura_comune.add(jo.getString("comune"));
											struttura_provincia.add(jo.getString("provincia"));
											struttura_regione.add(jo.getString("regione"));
											struttura_copertina_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina"));
											struttura_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb"));
											struttura_preferita.add(jo.getInt("favorita"));
											struttura_distanza.add(jo.getString("distanza"));
											struttura_nazione.add(jo.getString("nazione"));
											struttura_indirizzo.add(jo.getString("indirizzo"));
											struttura_latitudine.add(jo.getString("latitudine"));
											struttura_longitudine.add(jo.getString("longitudine"));
											struttura_telefono.add(jo.getString("telefono"));
											Log.d(TAG,"voto:"+jo.getDouble("voto"));
											struttura_voto.add(jo.getDouble("voto"));
											struttura_voto_stringa.add(jo.getString("voto"));
											struttura_sito.add(jo.getString("sito"));
											struttura_specialita_1.add(jo.getString("specialita_1"));
											struttura_specialita_2.add(jo.getString("specialita_2"));
											struttura_specialita_3.add(jo.getString("specialita_3"));
											struttura_offerte.add(jo.getInt("numeroofferte"));
											String fotostruttura = jo.getString("foto");
											if(!fotostruttura.equals("nofoto"))
												struttura_foto.add(fotostruttura);
											else{
												struttura_foto.add("");
											}
										}
										else
											noresults++;
									}
									// When every element in the array was already held, or the
									// array is empty (0 == 0), stop is set to 1.
									if(noresults==ja.length())
										stop=1;
							    }
							}
				    	 	}catch (JSONException e) {e.printStackTrace();stop=1;} catch (UnsupportedEncodingException e) {e.printStackTrace();} catch (IllegalStateException e) {e.printStackTrace();} catch (IOException e) {e.printStackTrace();}catch (OutOfMemoryError e) {Log.e(TAG,"errore:outofmemory");}
						 return response;
					} catch (MalformedURLException e) {e.printStackTrace();return null;} catch (IOException e) {e.printStackTrace();return null;}
				}
				
				@Override
				protected void onPostExecute(HttpResponse result) {
					Log.d(TAG,"voto:entrato");
					if (result != null){
						// Updates the adapter's row snapshot so the appended rows appear.
						myAdapter.notifyDataSetChanged();
						
						Log.d(TAG,"length:"+struttura_id.size());
						progressDialog.dismiss();
                        
                        
                        // Same multiple-of-limite test as the first load: 25 rows plus a full page
                        // of 25 gives 50 and keeps more_button, while 25 plus 10 gives 35 and
                        // hides it.
                        int resultmod = struttura_id.size() % limite;
						if (resultmod < 0) resultmod += limite;
						if(resultmod==0 && struttura_id.size()>0){
							more_button.setVisibility(View.VISIBLE);
						}
						else{
				    		more_button.setVisibility(View.GONE);
				    	}
					}
					else{ 
						progressDialog.dismiss();
						CharSequence okButton = "OK";
						android.app.AlertDialog.Builder resultAlert;
						resultAlert = new android.app.AlertDialog.Builder(StruttureListActivity.this);

						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							} 
						});

						android.app.AlertDialog alert = resultAlert.create();
						alert.show();
					}
				}}.execute();	
		}
		else{
			Toast.makeText(StruttureListActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Shows the banner at currentIndex scaled to the slide's width. Example: a 600x150 image on a
     * slide 1080 wide gets a height of 1080*150/600 = 270. It then binds the click to that banner
     * and advances the index.
     */
    public void updateSlide(){
		try{
			if(premium_ids.size()>0){
				Log.d(TAG,"index:"+currentIndex);
				BitmapDrawable bd=(BitmapDrawable) premium_images.get(currentIndex);
	   			int origW = bd.getBitmap().getWidth();
	   			int origH = bd.getBitmap().getHeight();
		  		slide.setImageDrawable(premium_images.get(currentIndex));
		        slide.setScaleType(ImageView.ScaleType.FIT_START);
				 int newW = slide.getWidth();
				int newH = (newW*origH)/origW;
			    slide.setMaxHeight(newH);
					
				// The width matches the parent here, while the default-image path uses
				// WRAP_CONTENT.
				RelativeLayout.LayoutParams imgparams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,newH);
				slide.setLayoutParams(imgparams);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				params.setMargins(0,0,0,20);
				
				// A final copy is taken because currentIndex advances just below; without it a
				// click would target the next banner instead of the one on screen.
				final int shown = currentIndex;
				slide.setOnClickListener(new View.OnClickListener() {
		     		@Override
		     		public void onClick(View v) {
		     			sendClick(shown);
		     		}
		     	});
				
				currentIndex++;
				// Wraps around: with 3 banners the order is 0, 1, 2, 0 and so on.
				if(currentIndex>=premium_ids.size())
					currentIndex = 0;
			}
		}
		catch(IndexOutOfBoundsException e){
			e.printStackTrace();
		}
    } 

    /**
     * Request code 1 is matched in onActivityResult, which reads "filtro" from the result.
     */
    public void goToFiltro(View v){
    	Intent i = new Intent(StruttureListActivity.this, StruttureFiltriActivity.class);
    	startActivityForResult(i,1);
    }
    
    /**
     * Request code 2; the current tiporichiesta is passed along, and the result can replace it
     * together with the other filters.
     */
    public void affinaRicerca(View v){
    	Intent i = new Intent(StruttureListActivity.this, StruttureAffinaActivity.class);
    	i.putExtra("tipo", 0);
    	i.putExtra("tiporichiesta", tiporichiesta);
    	startActivityForResult(i,2);
    }
    
    /**
     * Switches the search to "provincia", shows citta_button, hides the button that was clicked
     * and reloads from scratch. On the no-result layout the message is replaced before the reload.
     */
    public void filtraProvincia(View v){
    	tiporichiesta = "provincia";
    	citta_button.setVisibility(View.VISIBLE);
    	if(messaggio!=null)
    		messaggio.setText("Non abbiamo trovato attività vegan in questa zona.");
    	v.setVisibility(View.GONE);
    	initialize(0);
    }
    
    /**
     * The inverse of filtraProvincia: goes back to "base", shows prov_button, hides the clicked
     * button and reloads.
     */
    public void filtraCitta(View v){
    	tiporichiesta = "base";
    	prov_button.setVisibility(View.VISIBLE);
    	if(messaggio!=null)
    		messaggio.setText("Non abbiamo trovato attività vegan in questa zona.");
    	v.setVisibility(View.GONE);
    	initialize(0);
    }
    
    /**
     * Passes the parallel lists by key with matching indexes. foto, offerte and the numeric vote
     * list are not included; only the vote strings are.
     */
    public void goToMappa(View v){
    	 Intent i = new Intent(StruttureListActivity.this, MappaStruttureActivity.class);
    	 i.putExtra("tiporichiesta", tiporichiesta);
    	 i.putIntegerArrayListExtra("struttura_id", struttura_id);
    	 i.putStringArrayListExtra("struttura_nome", struttura_nome);
    	 i.putStringArrayListExtra("struttura_certificata", struttura_certificata);
    	 i.putStringArrayListExtra("struttura_rivista", struttura_rivista);
    	 i.putIntegerArrayListExtra("tot_recensioni", tot_recensioni);
    	 i.putStringArrayListExtra("struttura_comune", struttura_comune);
    	 i.putStringArrayListExtra("struttura_provincia", struttura_provincia);
    	 i.putStringArrayListExtra("struttura_regione", struttura_regione);
    	 i.putStringArrayListExtra("struttura_copertina_stringa", struttura_copertina_stringa);
    	 i.putStringArrayListExtra("struttura_thumb_stringa", struttura_thumb_stringa);
    	 i.putIntegerArrayListExtra("struttura_preferita", struttura_preferita);
    	 i.putStringArrayListExtra("struttura_distanza", struttura_distanza);
    	 i.putStringArrayListExtra("struttura_nazione", struttura_nazione);
    	 i.putStringArrayListExtra("struttura_indirizzo", struttura_indirizzo);
    	 i.putStringArrayListExtra("struttura_latitudine", struttura_latitudine);
    	 i.putStringArrayListExtra("struttura_longitudine", struttura_longitudine);
    	 i.putStringArrayListExtra("struttura_telefono", struttura_telefono);
    	 i.putStringArrayListExtra("struttura_voto_stringa", struttura_voto_stringa);
    	 i.putStringArrayListExtra("struttura_sito", struttura_sito);
    	 i.putStringArrayListExtra("struttura_specialita_1", struttura_specialita_1);
    	 i.putStringArrayListExtra("struttura_specialita_2", struttura_specialita_2);
    	 i.putStringArrayListExtra("struttura_specialita_3", struttura_specialita_3);
    	 startActivity(i);
    }
    
    /**
     * A logged-in user goes straight to SegnalaStrutturaActivity; anyone else gets a dialog that
     * can open LoginActivity.
     */
    public void segnalaStruttura(View v){
    	if(mydb.getUtenteLogged()>0){
    		 Intent i = new Intent(StruttureListActivity.this, SegnalaStrutturaActivity.class);
        	 startActivity(i);
    	}else{
    		CharSequence negativeButton = "Chiudi";
    		CharSequence okButton = "Login";
    		android.app.AlertDialog.Builder resultAlert;
    		resultAlert = new android.app.AlertDialog.Builder(StruttureListActivity.this);

    		resultAlert.setMessage("Per segnalare un'attività devi essere loggato");
    		
    		resultAlert.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    			} 
    		});
    		
    		resultAlert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				Intent i = new Intent(StruttureListActivity.this, LoginActivity.class);
    				startActivity(i);
    			} 
    		});

    		android.app.AlertDialog alert = resultAlert.create();
    		alert.show();
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		
        // Any result other than RESULT_OK, such as cancel, leaves the filters unchanged and does
        // not reload.
        if (requestCode == 1) {
        	if (resultCode == RESULT_OK) {
        		filtro = data.getExtras().getString("filtro");
        		ordine.setText(filtro);
        		initialize(0);
            }
        }
        
        // The affina result replaces five fields at once, including the comune id and
        // tiporichiesta, and then reloads from scratch.
        if (requestCode == 2) {
        	if (resultCode == RESULT_OK) {
        		filtroveganok = data.getExtras().getString("veganok");
        		filtrorivista = data.getExtras().getString("rivista");
        		filtrodistanza = data.getExtras().getInt("distanza");
        		citta_id = data.getExtras().getInt("comune");
        		tiporichiesta = data.getExtras().getString("tiporichiesta");
        		initialize(0);
            }
        }
        
    }
    
 /**
  * Row count is the size of struttura_id at the last notifyDataSetChanged, so every parallel list
  * must be at least this long. The index
  * exceptions caught in getView cover any that are shorter.
  */
 public class ListAdapter extends BaseAdapter {
    	 
    	/**
    	 * The context argument is ignored; rows are inflated with the outer activity's
    	 * getLayoutInflater.
    	 */
    	public ListAdapter(Context c) {}
 
    	/**
    	 * Snapshot of the row count; it changes only in notifyDataSetChanged, so appends made on
    	 * background threads do not alter getCount until the list is told.
    	 */
    	private int righe = struttura_id.size();

    	public int getCount() {
    		return righe;
    	}

    	@Override
    	public void notifyDataSetChanged() {
    		righe = struttura_id.size();
    		super.notifyDataSetChanged();
    	}
 
    	/**
    	 * Rows carry no item object or stable id; getView reads the outer lists directly by
    	 * position.
    	 */
    	public Object getItem(int position) {
    		return null;
    	}
 
    	public long getItemId(int position) {
    		return 0;
    	}
 
    	/**
    	 * Inflates a fresh row on every call instead of reusing convertView, so each row's views
    	 * start from the layout defaults before the visibility changes below.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) {
    		ViewHolder holder = new ViewHolder();
    		try{
	    		convertView = getLayoutInflater().inflate(R.layout.struttura_row, null);
	    		
	            holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumb);
	            ProgressBar loader = (ProgressBar) convertView.findViewById(R.id.loader);
		            
	    		convertView.setTag(holder);
		    	// Stored so ThumbnailTask can check, when its download finishes, that the holder
		    	// still belongs to this position.
		    	holder.position = position;
		    	
		    	convertView.setClickable(true);
		    	
		    	
		    	Log.d(TAG,"position:"+position);
		    	// A final copy for the click listener, which copies each list's value at this
		    	// position into the extras for StrutturaActivity.
		    	final int myposition = position;
		    	
		    	convertView.setOnClickListener(new View.OnClickListener() {
		     		@Override
		     		public void onClick(View v) {
		     			 Intent i = new Intent(StruttureListActivity.this, StrutturaActivity.class);
		     			 i.putExtra("struttura_id", struttura_id.get(myposition) );
		     			 i.putExtra("struttura_nome", struttura_nome.get(myposition) );
		     			 i.putExtra("struttura_certificata", struttura_certificata.get(myposition));
		     			 i.putExtra("struttura_rivista", struttura_rivista.get(myposition));
		     			 i.putExtra("tot_recensioni", tot_recensioni.get(myposition));
		     			 i.putExtra("struttura_comune", struttura_comune.get(myposition));
		     			 i.putExtra("struttura_provincia", struttura_provincia.get(myposition));
		     			 i.putExtra("struttura_regione", struttura_regione.get(myposition));
		     			 i.putExtra("struttura_copertina_stringa", struttura_copertina_stringa.get(myposition));
		     			 i.putExtra("struttura_thumb_stringa", struttura_thumb_stringa.get(myposition));
		     			 i.putExtra("struttura_preferita", struttura_preferita.get(myposition));
		     			 i.putExtra("struttura_distanza", struttura_distanza.get(myposition));
		     			 i.putExtra("struttura_nazione", struttura_nazione.get(myposition));
		     			 i.putExtra("struttura_indirizzo", struttura_indirizzo.get(myposition));
		     			 i.putExtra("struttura_latitudine", struttura_latitudine.get(myposition));
		     			 i.putExtra("struttura_longitudine", struttura_longitudine.get(myposition));
		     			 i.putExtra("struttura_telefono", struttura_telefono.get(myposition));
		     			 i.putExtra("struttura_voto_stringa", struttura_voto_stringa.get(myposition));
		     			 i.putExtra("struttura_sito", struttura_sito.get(myposition));
		     			 i.putExtra("struttura_specialita_1", struttura_specialita_1.get(myposition));
		     			 i.putExtra("struttura_specialita_2", struttura_specialita_2.get(myposition));
		     			 i.putExtra("struttura_specialita_3", struttura_specialita_3.get(myposition));
		     			 i.putExtra("struttura_foto", struttura_foto.get(myposition));
		     			 i.putExtra("struttura_offerte", struttura_offerte.get(myposition));
		     			 i.putExtra("tipo", tipo);
		     			 i.putExtra("offerte", true);
			             startActivity(i);
		     		}
		     	});
		    	
		    	LinearLayout layout_distanza = (LinearLayout) convertView.findViewById(R.id.layout_distanza);
		    	// Distance is shown only for "geo" requests, as the server's distanza value
		    	// followed by " km".
		    	if(tiporichiesta.equals("geo")){
		    		TextView distanza = (TextView) convertView.findViewById(R.id.distanza);
		    		distanza.setText(struttura_distanza.get(position)+" km");
		    		layout_distanza.setVisibility(View.VISIBLE);
		    	}
		    	
		    	ImageView preferiti_icon = (ImageView) convertView.findViewById(R.id.preferiti_icon);
		    	if(struttura_preferita.get(position)==0)
		    		preferiti_icon.setVisibility(View.GONE);
	            
		    	ImageView veganok = (ImageView) convertView.findViewById(R.id.veganok);
		    	if(struttura_certificata.get(position).equals("NO"))
		    		veganok.setVisibility(View.GONE);
		    	
		    	ImageView rivista = (ImageView) convertView.findViewById(R.id.struttura_rivista);
		    	if(struttura_rivista.get(position).equals("0"))
		    		rivista.setVisibility(View.GONE);
		    	
		    	ImageView offerte = (ImageView) convertView.findViewById(R.id.offerte_icon);
		    	if(struttura_offerte.get(position)>0)
		    		offerte.setVisibility(View.VISIBLE);
		    	
		            
		    	TextView nome = (TextView) convertView.findViewById(R.id.nome);
		    	// Html.fromHtml renders entities and markup in the server strings instead of
		    	// showing them raw.
		    	nome.setText(Html.fromHtml(struttura_nome.get(position)));
		    	
		    	TextView citta = (TextView) convertView.findViewById(R.id.citta);
		    	citta.setText(Html.fromHtml(struttura_comune.get(position)+" ("+struttura_provincia.get(position)+")"));
		    	
		    	TextView indirizzo = (TextView) convertView.findViewById(R.id.indirizzo);
		    	indirizzo.setText(Html.fromHtml(struttura_indirizzo.get(position)));
		    	
		    	TextView recensioni = (TextView) convertView.findViewById(R.id.recensioni);
		    	recensioni.setText(""+tot_recensioni.get(position));
		            
		    	
		    	ImageView voto_1 = (ImageView) convertView.findViewById(R.id.voto_1);
		    	ImageView voto_2 = (ImageView) convertView.findViewById(R.id.voto_2);
		    	ImageView voto_3 = (ImageView) convertView.findViewById(R.id.voto_3);
		    	ImageView voto_4 = (ImageView) convertView.findViewById(R.id.voto_4);
		    	ImageView voto_5 = (ImageView) convertView.findViewById(R.id.voto_5);
		    	//calcolo decimi
		    	double media = struttura_voto.get(position);
		    		// Rounds the vote to the nearest half: 3.2 stays 3.0, 3.4 becomes 3.5 and 3.7
		    		// becomes 4.0, with cut points at 0.33 and 0.66 of the fractional part.
		    		int intero = (int)Math.abs(media);
		    		float decimali = (float) (media-intero);
		    		float add;
		    		if(decimali<0.33){//scendo
		    			add = 0;
		    		}
		    		else if(decimali>=0.33 && decimali<0.66){//0.5
		    			add = (float) 0.5;
		    		}
		    		else{
		    			add = 1;
		    		}
		    		media = intero + add;
		    		
    			//fine calcolo decimi
    		    Log.d(TAG,"add:"+media);
		    	// For star k (0 to 4), media-k below 0 gives an empty star, exactly 0.5 a half
		    	// star, below 1 an empty star, and otherwise a full star. Example: 3.5 gives three
		    	// full stars, a half fourth and an empty fifth. The rounded value is always a
		    	// multiple of 0.5, so the exact 0.5 comparison holds.
		    	if(media - 0<0)
		    		voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else if(media - 0 == 0.5)
	    			voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
	    		else if(media - 0 < 1)
	    			voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else
	    			voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		    	
		    	if(media - 1<0)
		    		voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else if(media - 1 == 0.5)
	    			voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
	    		else if(media - 1 < 1)
	    			voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else
	    			voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		    	
		    	if(media - 2<0)
		    		voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else if(media - 2 == 0.5)
	    			voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
	    		else if(media - 2 < 1)
	    			voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else
	    			voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		    	
		    	if(media - 3<0)
		    		voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else if(media - 3 == 0.5)
	    			voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
	    		else if(media - 3 < 1)
	    			voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else
	    			voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		    	
		    	
		    	if(media - 4<0)
		    		voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else if(media - 4 == 0.5)
	    			voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
	    		else if(media - 4 < 1)
	    			voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
	    		else
	    			voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		    	
		    	
		    	// Each getView starts its own thumbnail download, sized to the foto_profilo
		    	// dimension converted to pixels.
		    	new ThumbnailTask(position, holder, struttura_thumb_stringa.get(myposition),(int) getResources().getDimension(R.dimen.foto_profilo),loader).execute();
    		
        	} catch (ArrayIndexOutOfBoundsException e) {
        		Log.e(TAG,"voto:outofbound");
        	} catch (IndexOutOfBoundsException e) {
        		Log.e(TAG,"voto:outofbound");
        	}catch(OutOfMemoryError e){
        		Log.e(TAG,"voto:outofmemory");
        	}
    		return convertView;
    	}
    }
 
    /**
     * Downloads one row's thumbnail in the background. Being a static nested class, it holds only
     * the holder, URL, size and loader it was given, with no implicit reference to the activity.
     */
    private static class ThumbnailTask extends AsyncTask<Object , Object , Object> {
        private int mPosition;
        private ViewHolder mHolder;
        private String mUrl;
        private int mDimen;
        private ProgressBar mLoader;
        public ThumbnailTask(int position, ViewHolder holder, String path, int dimensioni, ProgressBar loader){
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
	    			thumb_d = Drawable.createFromStream(thumb_u.openStream(), "src");
				} catch (IOException e) {
					e.printStackTrace();
				}
            return thumb_d;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The image is applied only if the holder still carries the position this task was
            // started for.
            if (mHolder.position == mPosition) {
	            mHolder.thumbnail.setImageDrawable((Drawable) result);
	            // The thumbnail is sized as an mDimen-by-mDimen square, and the loader is hidden
	            // once the image is set.
	            mHolder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(mDimen,mDimen));
	            mLoader.setVisibility(View.GONE);
        	}
        }
    }
 
    /**
     * Ties a row's thumbnail view to the list position it was built for, which ThumbnailTask
     * compares against.
     */
    private static class ViewHolder {
        public ImageView thumbnail;
        public int position;
    }
    
    /**
     * Any fix from either provider overwrites both the GPS and the network field, so the latest
     * fix wins whichever provider sent it. The status and provider callbacks do nothing.
     */
    public class MyLocationListener implements LocationListener {
    	 
        @Override
        public void onLocationChanged(Location loc) {
        	myLocationGPS = loc;
        	myLocationNetwork = loc;
          Log.d(TAG, TAG+"-location presa");
         }
 
           @Override
           public void onStatusChanged(String provider, int status, Bundle extras) {
 
 
           }
 
           @Override
           public void onProviderEnabled(String provider) {                 
 
           }
 
           @Override
           public void onProviderDisabled(String provider) {
                 
           }
 
    }
}
