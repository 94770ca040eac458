/*
 * Shows one user's reports in a list, loaded from server scripts in pages, with a spinner that
 * filters by all reports, events only or one category fetched from the server. onCreate resolves
 * the user id, builds the footer "more" button and the filter, then resets the lists and starts
 * the first load. Seven parallel lists hold the rows: each loader appends to them and records
 * paging cursors. ListSegnalazioniAdapter reads the lists by position. The filter's value in
 * filtro decides which "more" loader the footer button calls; each loader continues from the
 * cursors the previous load left behind.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SegnalazioniUtenteActivity
extends BaseActivity {

	/**
	 * Created during field initialisation with the activity as context; onCreate reads the default
	 * user id from it.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * Tag for the log calls in the loaders and the adapter.
	 */
	private static String TAG="SegnalazioniUtentiActivity";
	/**
	 * Page size sent as "limit" by the first-page loaders; also compared with the count of rows
	 * received to decide whether the "more" button stays visible.
	 */
	private int limite=25;
	/**
	 * Number of rows parsed by the latest request. Each loader resets it to 0 before reading, so
	 * it never holds a running total across pages.
	 */
	private int totalesegnalazioni=0;
	/**
	 * Whose reports are requested; sent as "idutente" in every report request.
	 */
	private int utente_id;
	
	/**
	 * Parallel lists: index i of each of the seven lists describes the same row. getCount reads
	 * only struttura_id, so a row appears in the list only once its id is in this list.
	 */
	private ArrayList<Integer> struttura_id = new ArrayList<Integer>();
	private ArrayList<String> tipo_struttura = new ArrayList<String>();
	private ArrayList<String> nome_struttura = new ArrayList<String>();
	private ArrayList<String> citta_struttura = new ArrayList<String>();
	private ArrayList<String> data_segnalazione = new ArrayList<String>();
	private ArrayList<String> stato_segnalazione = new ArrayList<String>();
	/**
	 * Row kind, "struttura" or "evento" (or the server's "tipo" value in the mixed view); getView
	 * uses it to pick the icon name prefix.
	 */
	private ArrayList<String> tipo = new ArrayList<String>();
	
	private ListView segnalazioni_list;
	private ListSegnalazioniAdapter segnalazioniAdapter;
	private Button more_button;
	/**
	 * Paging cursor for structure rows: the id of the last structure row received, sent as
	 * "idpiuvecchio". Set to 0 by initialize until a loader stores a row id.
	 */
	private int idpiuvecchio=0;
	/**
	 * Paging cursor for event rows, kept apart from idpiuvecchio so the mixed view can continue
	 * both kinds at once.
	 */
	private int idpiuvecchioeventi=0;
	/**
	 * Footer view inflated once in onCreate; it carries more_button below the last row.
	 */
	private View utente_footer;
	
	private Button user_menu_icon;
	private LinearLayout home_icon;
	private TextView tutte;
	private TextView filtra;
	private Spinner filtro_segnalazioni;
	private ArrayAdapter<FiltroSegnalazioni> filtro_segnalazioni_array_adapter;
	/**
	 * Current filter mode: "tutte", "eventi" or "attivita". The spinner listener sets it, and the
	 * footer button reads it to choose which "more" loader to call.
	 */
	private String filtro="tutte";
	/**
	 * Spinner entries: two fixed entries with ids 0 and -1 come first, then initFiltro appends one
	 * entry per category returned by the server.
	 */
	private ArrayList<FiltroSegnalazioni> filtro_segnalazioni_array_list = new ArrayList<FiltroSegnalazioni>();
	/**
	 * The category chosen in the filter, which the "more" button passes for the "attivita" filter.
	 */
	private int filtro_categoria=0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below, or those lookups would return
		// null.
		setContentView(R.layout.utente_segnalazioni);
		
		super.onCreateDrawer();
		
		// Defaults to the user stored in the local database; an "utente_id" extra in the starting
		// intent replaces it, so the same screen can list another user's reports.
		utente_id=mydb.getUtenteId();
		
		Bundle extras = getIntent().getExtras();

	     
	    // containsKey is checked because Bundle.getInt returns 0 for a missing key, which would
	    // replace the stored id with 0.
	    if (extras!=null && extras.containsKey("utente_id")) {
	       	utente_id=extras.getInt("utente_id");
	    }
		
		segnalazioni_list = (ListView) findViewById(R.id.list_segnalazioni);
		LayoutInflater inflater=(LayoutInflater)getSystemService(
				Context.LAYOUT_INFLATER_SERVICE
				);

		// The footer is added before any adapter is set on the list, which older Android versions
		// require for footer views.
		utente_footer=inflater.inflate(R.layout.utente_footer, null, false);  
		segnalazioni_list.addFooterView(utente_footer);
		
		
		more_button=(Button)utente_footer.findViewById(R.id.more_button);
		more_button.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Any filtro value other than the three handled here makes the button do nothing.
				if (filtro.equals("tutte")) {
					moreSegnalazioniTutte();
				}
				else if (filtro.equals("attivita")) {
					// Passes the category remembered when it was chosen in the spinner, so the
					// next page uses the same category as the first.
					moreSegnalazioniAttivita(filtro_categoria);
				}
				else if (filtro.equals("eventi")) {
					moreSegnalazioniEventi();
				}
			}

			
	    });
		
		user_menu_icon=(Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
		// The home icon is looked up with a null check, so a layout without it still works.
		home_icon=(LinearLayout) findViewById(R.id.home_icon);
		if (home_icon!=null) {
			home_icon.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent i = new Intent(SegnalazioniUtenteActivity.this, MenuActivity.class);
					// With FLAG_ACTIVITY_CLEAR_TOP, if MenuActivity is already in the back stack
					// the activities above it are finished instead of stacking a second copy.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		
		tutte=(TextView)findViewById(R.id.tutte);
		
		filtro_segnalazioni = (Spinner) findViewById(R.id.filtro_segnalazioni);
 		// Ids 0 and -1 match the two fixed cases of the switch below; every id that comes from the
 		// server falls to the default branch.
 		filtro_segnalazioni_array_list.add(new FiltroSegnalazioni(0, "Tutte"));
 		filtro_segnalazioni_array_list.add(new FiltroSegnalazioni(-1, "Eventi"));
 		// initFiltro later replaces this adapter with one built over the filled list once the
 		// categories arrive.
 		filtro_segnalazioni.setAdapter(filtro_segnalazioni_array_adapter);
 		filtro_segnalazioni.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
 			public void onNothingSelected(AdapterView<?> parent) {
 		    	   
 		    }

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				FiltroSegnalazioni categoria=(FiltroSegnalazioni) filtro_segnalazioni.getSelectedItem();
				Log.d("recensionI",""+categoria.id);
 				// Each branch calls initialize() first, because the loaders append to the lists.
 				// For example, a category entry with id 3 runs initializeAttivita(3), shows its
 				// label, sets filtro to "attivita" and stores 3 for the "more" button.
 				switch (categoria.id) {
			    case -1:
					initialize();
					initializeEventi();
					tutte.setText("Eventi");
					filtro="eventi";
					break;
				case 0:
					initialize();
					initializeTutte();
					tutte.setText("Tutte");
					filtro="tutte";
					break;
				default:
					initialize();
					initializeAttivita(categoria.id);
					tutte.setText(categoria.label);
					filtro="attivita";
					filtro_categoria=categoria.id;
					break;
 									
 				}
 			}
 		});
		
		filtra=(TextView) findViewById(R.id.filtra);
		filtra.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping the "filtra" text opens the spinner's dropdown, as if the spinner itself
				// had been tapped.
				filtro_segnalazioni.performClick();
			}
			
		});
		
		// First load: initialize() empties the lists, initializeTutte fetches the mixed first page
		// and initFiltro fetches the categories. The two tasks run independently and each shows
		// its own progress dialog.
		initialize();
		initializeTutte();
		initFiltro();
	}
	
	/**
	 * Filter entry pairing a numeric id with a label. toString returns the label, so ArrayAdapter
	 * shows the label in the spinner. equals compares only the id.
	 */
	public class FiltroSegnalazioni {
		public int id;
		public String label;
		
		public FiltroSegnalazioni(int _id, String _label) {
			id=_id;
			label=_label;
		}
		
		@Override
		public String toString() {
			return label;
		}
		
		public int getFiltroSegnalazioniId() {
			return id;
		}
		
		public String getFiltroSegnalazioniLabel() {
			return label;
		}
		
		/**
		 * Two entries are equal when their ids match, whatever their labels.
		 */
		public boolean equals(Object _FiltroSegnalazioni) {
			return this.id == ((FiltroSegnalazioni)_FiltroSegnalazioni).id;
		}
		
	}
	
	/**
	 * Posts an empty form to the categories script and appends each returned category to the
	 * filter list. On success it builds a new spinner adapter over that list; when offline, only a
	 * toast is shown.
	 */
	private void initFiltro() {
		if (((Global)getApplication()).isOnline()) {
	 		new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	 			private ProgressDialog progressDialog;
	 		    protected void onPreExecute() {
	 		        progressDialog = ProgressDialog.show(SegnalazioniUtenteActivity.this, "", "Caricamento...");
	 		    } 
	 			protected HttpResponse doInBackground(Integer... idutente) {
	 				String APIurl;
	 				HttpClient httpclient;
	 				HttpPost request;
	 				List<NameValuePair> nameValuePairs;
	 				HttpResponse httpresponse = null;
	 				try {
	 					APIurl=Global.TUTTOVEGAN_PATH+"/estraicategorie.php";
	 					httpclient=((Global)getApplication()).getNewHttpClient();

	 					request = new HttpPost(APIurl);
	 					// No parameters are added, so the request body is an empty form.
	 					nameValuePairs = new ArrayList<NameValuePair>(2);	 					
	 					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	 					httpresponse=httpclient.execute(request);
	 					
	 					BufferedReader reader = null;
	 					try {
	 						// Each non-empty response line is parsed as a complete JSON array.
	 						// Entries are added to the shared filter list on the background
	 						// thread, before onPostExecute gives the spinner an adapter over it.
	 						reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8")); 	
	 						String line; 
	 						while (( line = reader.readLine()) != null) {
	 							if (!line.equals("")) {

	 								JSONArray jArray = new JSONArray(line);

	 								for (int a=0;a<jArray.length();a++) {	
	 									JSONObject json_data = (JSONObject)jArray.get(a);
	 									
	 									// Each element needs "categoria_id" and "categoria_nome".
	 									// A missing key throws JSONException, which ends parsing,
	 									// but entries added before it stay in the list.
	 									filtro_segnalazioni_array_list.add(new FiltroSegnalazioni(json_data.getInt("categoria_id"), json_data.getString("categoria_nome")));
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
	 					
	 				} catch (MalformedURLException e) {
	 					e.printStackTrace();
	 					return null;
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 					return null;
	 				
	 				}
	 				// Non-null whenever the request itself completed, even if its body could not
	 				// be parsed.
	 				return httpresponse;

	 	        }

	 			protected void onPostExecute(HttpResponse result) {
	 				if (result!=null) {
	 					// Uses the spinner_item layout for each entry; ArrayAdapter fills it with
	 					// toString, which is the label.
	 					filtro_segnalazioni_array_adapter=new ArrayAdapter<FiltroSegnalazioni>(SegnalazioniUtenteActivity.this, R.layout.spinner_item, filtro_segnalazioni_array_list);
	 			 		filtro_segnalazioni.setAdapter(filtro_segnalazioni_array_adapter);
	 					
	 					
	 				}
	 				else {
	 					CharSequence okButton = "OK";
	 					
	 					AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalazioniUtenteActivity.this);
	 					resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
	 					resultAlert.setNeutralButton(okButton,
	 							new DialogInterface.OnClickListener() {
	 								public void onClick(DialogInterface arg0, int arg1) {
	 									arg0.dismiss();
	 								}
	 							});
	 					
	 					AlertDialog alert = resultAlert.create();
	 					alert.show();
	 				
	 				}
	 				// Dismissed after either branch, so the dialog closes on success and on
	 				// failure.
	 				progressDialog.dismiss();

	 	        }    
	 		}.execute();			
		}
		else {
			Toast.makeText(SegnalazioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * This discards the current rows, starts both paging cursors again and gives the list a new
	 * adapter. It must run before any initialize* loader, because those loaders append to the
	 * lists instead of replacing them.
	 */
	private void initialize() {
		segnalazioniAdapter = new ListSegnalazioniAdapter(this);
		segnalazioni_list.setAdapter(segnalazioniAdapter);
		// A cursor of 0 means no row has been received yet; the first-page loaders overwrite both
		// with real row ids.
		idpiuvecchio=0;
		idpiuvecchioeventi=0;
		struttura_id.clear();
		tipo_struttura.clear();
		nome_struttura.clear();
		citta_struttura.clear();
		data_segnalazione.clear();
		stato_segnalazione.clear();
		tipo.clear();
	}
	
	/**
	 * Loads the first page of one category: posts user id, page size and numeric category id to
	 * the same script initializeTutte uses. Each row is tagged "struttura", and idpiuvecchio ends
	 * as the id of the last row received.
	 */
	private void initializeAttivita(final int categoria_id) {
		if (((Global)getApplication()).isOnline()) {
	 		new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	 			private ProgressDialog progressDialog;
	 		    protected void onPreExecute() {
	 		        progressDialog = ProgressDialog.show(SegnalazioniUtenteActivity.this, "", "Caricamento...");
	 		    } 
	 			protected HttpResponse doInBackground(Integer... idutente) {
	 				String APIurl;
	 				HttpClient httpclient;
	 				HttpPost request;
	 				List<NameValuePair> nameValuePairs;
	 				HttpResponse httpresponse = null;
	 				try {
	 					APIurl=Global.TUTTOVEGAN_PATH+"/estraisegnalazionitutteutente.php";
	 					httpclient=((Global)getApplication()).getNewHttpClient();

	 					request = new HttpPost(APIurl);
	 					nameValuePairs = new ArrayList<NameValuePair>(2);	 					
	 					// The form carries three fields: idutente, limit and id_categoria.
	 					nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
	 					nameValuePairs.add(new BasicNameValuePair("limit", limite+""));
	 					nameValuePairs.add(new BasicNameValuePair("id_categoria", categoria_id+""));
	 					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	 					httpresponse=httpclient.execute(request);
	 					
	 					BufferedReader reader = null;
	 					try {
	 						reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8")); 	
	 						String line; 
	 						// Reset before reading, so the count covers only this response.
	 						totalesegnalazioni=0;
	 						while (( line = reader.readLine()) != null) {
	 							if (!line.equals("")) {
	 								Log.d(TAG, ""+ TAG+"line: "+line);
	 								// A line that is not a JSON array throws JSONException; rows
	 								// already appended from earlier elements stay in the lists.
	 								JSONArray jArray = new JSONArray(line);

	 								for (int a=0;a<jArray.length();a++) {	
	 									JSONObject json_data = (JSONObject)jArray.get(a);
	 									Log.d(TAG, ""+ TAG+"setto ultimi "+a);
	 									// Overwritten on every row, so after the loop it holds the
	 									// id of the last row in the response, which the next
	 									// "more" request continues from.
	 									idpiuvecchio = json_data.getInt("idstruttura");
	 									
	 									Log.d(TAG, ""+ TAG+"setto ultimi "+idpiuvecchio+"-"+totalesegnalazioni);

	 									struttura_id.add(json_data.getInt("idstruttura"));
	 									tipo_struttura.add(json_data.getString("categoriastruttura"));
	 									
	 									nome_struttura.add(json_data.getString("nomestruttura"));
	 									// Builds "comune (provincia)", for example "Roma (RM)",
	 									// and passes it through Html.fromHtml so HTML entities in
	 									// the server strings become plain characters.
	 									citta_struttura.add(Html.fromHtml(json_data.getString("comune")+" ("+json_data.getString("provincia")+")").toString());
	 									data_segnalazione.add(json_data.getString("datasegnalazione"));
	 									stato_segnalazione.add(json_data.getString("stato_segnalazione"));
	 									// Every row from this loader is a structure, so getView
	 									// will use the "categoria_" icon prefix.
	 									tipo.add("struttura");
	 									totalesegnalazioni++;	
	 										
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
	 					
	 				} catch (MalformedURLException e) {
	 					e.printStackTrace();
	 					return null;
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 					return null;
	 				
	 				}
	 				return httpresponse;

	 	        }

	 			protected void onPostExecute(HttpResponse result) {
	 				if (result!=null) {
	 					Log.d(TAG, ""+ TAG+" size"+struttura_id.size());
	 					// The lists were filled on the background thread; notifying here makes the
	 					// list redraw from their new contents.
	 					segnalazioniAdapter.notifyDataSetChanged();
	 						
	 					// A full page suggests more rows exist: with limite 25, 25 rows show the
	 					// button and 12 rows hide it as the last page.
	 					if (totalesegnalazioni==limite) {
							more_button.setVisibility(View.VISIBLE);
						}
						else {
							more_button.setVisibility(View.GONE);
						}
						if (result.equals("error")) {
							more_button.setVisibility(View.GONE);
						}	
	 		 			progressDialog.dismiss();
	 				} 
	 				else {
	 					progressDialog.dismiss();
	 					CharSequence okButton = "OK";
	 					
	 					AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalazioniUtenteActivity.this);
	 					resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
	 					resultAlert.setNeutralButton(okButton,
	 							new DialogInterface.OnClickListener() {
	 								public void onClick(DialogInterface arg0, int arg1) {
	 									arg0.dismiss();
	 								}
	 							});
	 					
	 					AlertDialog alert = resultAlert.create();
	 					alert.show();
	 				
	 				}
	 				// Checked after either branch, so when the list is still empty the "no
	 				// reports" toast appears, after the error alert as well.
	 				if (struttura_id.size()==0) {
	 					Toast.makeText(SegnalazioniUtenteActivity.this, "Non sono presenti segnalazioni", Toast.LENGTH_LONG).show();

	 				} 

	 	        }    
	 		}.execute();			
		}
		else {
			Toast.makeText(SegnalazioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads the first page of events only from the events script, with no category field. Rows are
	 * tagged "evento", and their ids, still read from the "idstruttura" key, move the events
	 * cursor.
	 */
	private void initializeEventi() {
		if (((Global)getApplication()).isOnline()) {
	 		new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	 			private ProgressDialog progressDialog;
	 		    protected void onPreExecute() {
	 		        progressDialog = ProgressDialog.show(SegnalazioniUtenteActivity.this, "", "Caricamento...");
	 		    } 
	 			protected HttpResponse doInBackground(Integer... idutente) {
	 				String APIurl;
	 				HttpClient httpclient;
	 				HttpPost request;
	 				List<NameValuePair> nameValuePairs;
	 				HttpResponse httpresponse = null;
	 				try {
	 					APIurl=Global.TUTTOVEGAN_PATH+"/estraisegnalazionieventiutente.php";
	 					httpclient=((Global)getApplication()).getNewHttpClient();

	 					request = new HttpPost(APIurl);
	 					nameValuePairs = new ArrayList<NameValuePair>(2);	 					
	 					// The form carries two fields: idutente and limit.
	 					nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
	 					nameValuePairs.add(new BasicNameValuePair("limit", limite+""));
	 					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	 					httpresponse=httpclient.execute(request);
	 					
	 					
	 					
	 					BufferedReader reader = null;
	 					try {
	 						reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8")); 	
	 						String line; 
	 						totalesegnalazioni=0;
	 						while (( line = reader.readLine()) != null) {
	 							if (!line.equals("")) {
	 								Log.d(TAG, ""+ TAG+"line: "+line);
	 								JSONArray jArray = new JSONArray(line);

	 								for (int a=0;a<jArray.length();a++) {	
	 									JSONObject json_data = (JSONObject)jArray.get(a);
	 									Log.d(TAG, ""+ TAG+"setto ultimi "+a);
	 									// Sets only the events cursor; idpiuvecchio stays 0, as
	 									// initialize() left it.
	 									idpiuvecchioeventi = json_data.getInt("idstruttura");
	 									
	 									Log.d(TAG, ""+ TAG+"setto ultimi "+idpiuvecchioeventi+"-"+totalesegnalazioni);

	 									struttura_id.add(json_data.getInt("idstruttura"));
	 									tipo_struttura.add(json_data.getString("categoriastruttura"));
	 									
	 									nome_struttura.add(json_data.getString("nomestruttura"));
	 									citta_struttura.add(Html.fromHtml(json_data.getString("comune")+" ("+json_data.getString("provincia")+")").toString());
	 									data_segnalazione.add(json_data.getString("datasegnalazione"));
	 									stato_segnalazione.add(json_data.getString("stato_segnalazione"));
	 									// Tagging every row "evento" makes getView use the
	 									// "categoria_evento_" icon prefix.
	 									tipo.add("evento");
	 									totalesegnalazioni++;	
	 										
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
	 					
	 				} catch (MalformedURLException e) {
	 					e.printStackTrace();
	 					return null;
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 					return null;
	 				
	 				}
	 				return httpresponse;

	 	        }

	 			protected void onPostExecute(HttpResponse result) {
	 				if (result!=null) {
	 					Log.d(TAG, ""+ TAG+" size"+struttura_id.size());
	 					segnalazioniAdapter.notifyDataSetChanged();
	 						
	 					// Same rule as the other loaders: the button is shown only when exactly
	 					// limite rows arrived in this response.
	 					if (totalesegnalazioni==limite) {
							more_button.setVisibility(View.VISIBLE);
						}
						else {
							more_button.setVisibility(View.GONE);
						}
						if (result.equals("error")) {
							more_button.setVisibility(View.GONE);
						}	
	 		 			progressDialog.dismiss();
	 				} 
	 				else {
	 					progressDialog.dismiss();
	 					CharSequence okButton = "OK";
	 					
	 					AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalazioniUtenteActivity.this);
	 					resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
	 					resultAlert.setNeutralButton(okButton,
	 							new DialogInterface.OnClickListener() {
	 								public void onClick(DialogInterface arg0, int arg1) {
	 									arg0.dismiss();
	 								}
	 							});
	 					
	 					AlertDialog alert = resultAlert.create();
	 					alert.show();
	 				
	 				}
	 				if (struttura_id.size()==0) {
	 					Toast.makeText(SegnalazioniUtenteActivity.this, "Non sono presenti segnalazioni", Toast.LENGTH_LONG).show();

	 				} 

	 	        }    
	 		}.execute();			
		}
		else {
			Toast.makeText(SegnalazioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the first page of the mixed view, structures and events together. id_categoria is sent
	 * as "tutte", and each row's server "tipo" decides which of the two cursors its id updates.
	 */
	private void initializeTutte() {
		if (((Global)getApplication()).isOnline()) {
	 		new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	 			private ProgressDialog progressDialog;
	 		    protected void onPreExecute() {
	 		        progressDialog = ProgressDialog.show(SegnalazioniUtenteActivity.this, "", "Caricamento...");
	 		    } 
	 			protected HttpResponse doInBackground(Integer... idutente) {
	 				String APIurl;
	 				HttpClient httpclient;
	 				HttpPost request;
	 				List<NameValuePair> nameValuePairs;
	 				HttpResponse httpresponse = null;
	 				try {
	 					APIurl=Global.TUTTOVEGAN_PATH+"/estraisegnalazionitutteutente.php";
	 					httpclient=((Global)getApplication()).getNewHttpClient();

	 					request = new HttpPost(APIurl);
	 					nameValuePairs = new ArrayList<NameValuePair>(2);	 					
	 					nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
	 					nameValuePairs.add(new BasicNameValuePair("limit", limite+""));
	 					// The text "tutte" goes in the field where initializeAttivita sends a
	 					// numeric category id.
	 					nameValuePairs.add(new BasicNameValuePair("id_categoria", "tutte"));
	 					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	 					httpresponse=httpclient.execute(request);
	 					
	 					
	 					
	 					BufferedReader reader = null;
	 					try {
	 						reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8")); 	
	 						String line; 
	 						totalesegnalazioni=0;
	 						while (( line = reader.readLine()) != null) {
	 							// Logs every line, empty ones included, before the empty-line
	 							// check.
	 							Log.d(TAG, TAG+"entro "+ line);
	 							if (!line.equals("")) {
	 								Log.d(TAG, ""+ TAG+"line: "+line);
	 								JSONArray jArray = new JSONArray(line);

	 								for (int a=0;a<jArray.length();a++) {	
	 									JSONObject json_data = (JSONObject)jArray.get(a);
	 									Log.d(TAG, ""+ TAG+"setto ultimi "+a);
	 									// Each cursor ends as the id of the last row of its own
	 									// kind. For example, with the last structure row id 31 and
	 									// the last event row id 12, idpiuvecchio is 31 and
	 									// idpiuvecchioeventi is 12.
	 									if (json_data.getString("tipo").equals("struttura")) {
	 										idpiuvecchio = json_data.getInt("idstruttura");
	 									}
	 									else {
	 										idpiuvecchioeventi = json_data.getInt("idstruttura");
	 									}
	 									
	 									struttura_id.add(json_data.getInt("idstruttura"));
	 									tipo_struttura.add(json_data.getString("categoriastruttura"));
	 									
	 									nome_struttura.add(json_data.getString("nomestruttura"));
	 									citta_struttura.add(Html.fromHtml(json_data.getString("comune")+" ("+json_data.getString("provincia")+")").toString());
	 									data_segnalazione.add(json_data.getString("datasegnalazione"));
	 									stato_segnalazione.add(json_data.getString("stato_segnalazione"));
	 									// Copied from the server. getView treats "struttura" as a
	 									// structure and any other value as an event.
	 									tipo.add(json_data.getString("tipo"));
	 									totalesegnalazioni++;	
	 										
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
	 					
	 				} catch (MalformedURLException e) {
	 					e.printStackTrace();
	 					return null;
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 					return null;
	 				
	 				}
	 				return httpresponse;

	 	        }

	 			protected void onPostExecute(HttpResponse result) {
	 				if (result!=null) {
	 					Log.d(TAG, ""+ TAG+" size"+struttura_id.size());
	 					segnalazioniAdapter.notifyDataSetChanged();
	 						
	 					// Compares only this response's row count, so a mixed page of exactly
	 					// limite rows keeps the button visible.
	 					if (totalesegnalazioni==limite) {
							more_button.setVisibility(View.VISIBLE);
						}
						else {
							more_button.setVisibility(View.GONE);
						}
						if (result.equals("error")) {
							more_button.setVisibility(View.GONE);
						}	
	 		 			progressDialog.dismiss();
	 				} 
	 				else {
	 					progressDialog.dismiss();
	 					CharSequence okButton = "OK";
	 					
	 					AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalazioniUtenteActivity.this);
	 					resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
	 					resultAlert.setNeutralButton(okButton,
	 							new DialogInterface.OnClickListener() {
	 								public void onClick(DialogInterface arg0, int arg1) {
	 									arg0.dismiss();
	 								}
	 							});
	 					
	 					AlertDialog alert = resultAlert.create();
	 					alert.show();
	 				
	 				}
	 				if (struttura_id.size()==0) {
	 					Toast.makeText(SegnalazioniUtenteActivity.this, "Non sono presenti segnalazioni", Toast.LENGTH_LONG).show();

	 				} 

	 	        }    
	 		}.execute();			
		}
		else {
			Toast.makeText(SegnalazioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the next page of one category from the "more" script. It sends the idpiuvecchio
	 * cursor, with no limit field. New ids are buffered and added to struttura_id only in
	 * onPostExecute, while the other six lists get their values on the background thread.
	 */
	public void moreSegnalazioniAttivita(final int categoria_id) {
		if (((Global)getApplication()).isOnline()) {
	 		new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	 			private ProgressDialog progressDialog;
	 			// Per-task buffer, so the list count seen by getCount does not change until the
	 			// page is complete.
	 			private ArrayList<Integer> nuove_struttura_id = new ArrayList<Integer>();
	 		    protected void onPreExecute() {
	 		        progressDialog = ProgressDialog.show(SegnalazioniUtenteActivity.this, "", "Caricamento...");
	 		    } 
	 			protected HttpResponse doInBackground(Integer... idutente) {
	 				String APIurl;
	 				HttpClient httpclient;
	 				HttpPost request;
	 				List<NameValuePair> nameValuePairs;
	 				HttpResponse httpresponse = null;
	 				try {
	 					APIurl=Global.TUTTOVEGAN_PATH+"/estraisegnalazionitutteutentemore.php";
	 					httpclient=((Global)getApplication()).getNewHttpClient();

	 					request = new HttpPost(APIurl);
	 					nameValuePairs = new ArrayList<NameValuePair>(2);
	 					
	 					nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
	 					// The cursor stored by the previous load, telling the server where the
	 					// last page ended.
	 					nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchio+""));
	 					nameValuePairs.add(new BasicNameValuePair("id_categoria", categoria_id+""));
	 					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	 					httpresponse=httpclient.execute(request);
	 					
	 					BufferedReader reader = null;
	 					try {
	 						reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8")); 	
	 						String line; 
	 						// Reset so the "more" decision below reflects only this page.
	 						totalesegnalazioni=0;
	 						while (( line = reader.readLine()) != null) {
	 							if (!line.equals("")) {
	 								Log.d(TAG, ""+ TAG+"line: "+line);
	 								JSONArray jArray = new JSONArray(line);

	 								for (int a=0;a<jArray.length();a++) {	
	 									JSONObject json_data = (JSONObject)jArray.get(a);
	 									
	 									nuove_struttura_id.add(json_data.getInt("idstruttura"));
	 									tipo_struttura.add(json_data.getString("categoriastruttura"));
	 									
	 									nome_struttura.add(json_data.getString("nomestruttura"));
	 									citta_struttura.add(Html.fromHtml(json_data.getString("comune")+" ("+json_data.getString("provincia")+")").toString());
	 									data_segnalazione.add(json_data.getString("datasegnalazione"));
	 									stato_segnalazione.add(json_data.getString("stato_segnalazione"));
	 									tipo.add("struttura");
	 									
	 									// Advances the cursor to this page's last row, so the next
	 									// click continues after it.
	 									idpiuvecchio = json_data.getInt("idstruttura");
	 									totalesegnalazioni++;
	 										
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
	 					
	 				} catch (MalformedURLException e) {
	 					e.printStackTrace();
	 					return null;
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 					return null;
	 				
	 				}
	 				return httpresponse;

	 	        }

	 			protected void onPostExecute(HttpResponse result) {
	 				if (result!=null) {
	 					// Adds the buffered ids on the main thread; only then does getCount
	 					// include the new rows and notifyDataSetChanged show them.
	 					struttura_id.addAll(nuove_struttura_id);
	 					segnalazioniAdapter.notifyDataSetChanged();
	 						
	 					// If this page brought fewer than limite rows, it is taken as the last
	 					// page and the button is hidden.
	 					if (totalesegnalazioni==limite) {
							more_button.setVisibility(View.VISIBLE);
						}
						else {
							more_button.setVisibility(View.GONE);
						}
						if (result.equals("error")) {
							more_button.setVisibility(View.GONE);
						}	
	 		 			progressDialog.dismiss();
	 				} 
	 				else {
	 					progressDialog.dismiss();
	 					CharSequence okButton = "OK";
	 					
	 					AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalazioniUtenteActivity.this);
	 					resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
	 					resultAlert.setNeutralButton(okButton,
	 							new DialogInterface.OnClickListener() {
	 								public void onClick(DialogInterface arg0, int arg1) {
	 									arg0.dismiss();
	 								}
	 							});
	 					
	 					AlertDialog alert = resultAlert.create();
	 					alert.show();
	 				
	 				}
	 				// Checks the whole list, not this page, so an empty extra page after earlier
	 				// rows shows no toast.
	 				if (struttura_id.size()==0) {
	 					Toast.makeText(SegnalazioniUtenteActivity.this, "Non sono presenti segnalazioni", Toast.LENGTH_LONG).show();

	 				} 

	 	        }    
	 		}.execute();			
		}
		else {
			Toast.makeText(SegnalazioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads the next page of events from the events "more" script, sending only the events cursor.
	 * New ids are buffered and added to struttura_id in onPostExecute, as in
	 * moreSegnalazioniAttivita.
	 */
	public void moreSegnalazioniEventi() {
		if (((Global)getApplication()).isOnline()) {
	 		new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	 			private ProgressDialog progressDialog;
	 			private ArrayList<Integer> nuove_struttura_id = new ArrayList<Integer>();
	 		    protected void onPreExecute() {
	 		        progressDialog = ProgressDialog.show(SegnalazioniUtenteActivity.this, "", "Caricamento...");
	 		    } 
	 			protected HttpResponse doInBackground(Integer... idutente) {
	 				String APIurl;
	 				HttpClient httpclient;
	 				HttpPost request;
	 				List<NameValuePair> nameValuePairs;
	 				HttpResponse httpresponse = null;
	 				try {
	 					APIurl=Global.TUTTOVEGAN_PATH+"/estraisegnalazionieventiutentemore.php";
	 					httpclient=((Global)getApplication()).getNewHttpClient();

	 					request = new HttpPost(APIurl);
	 					nameValuePairs = new ArrayList<NameValuePair>(2);
	 					
	 					nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
	 					// Sends idpiuvecchioeventi under the field name "idpiuvecchio", since this
	 					// script pages events only.
	 					nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchioeventi+""));
	 					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	 					httpresponse=httpclient.execute(request);
	 					
	 					BufferedReader reader = null;
	 					try {
	 						reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8")); 	
	 						String line; 
	 						totalesegnalazioni=0;
	 						while (( line = reader.readLine()) != null) {
	 							if (!line.equals("")) {
	 								Log.d(TAG, ""+ TAG+"line: "+line);
	 								JSONArray jArray = new JSONArray(line);

	 								for (int a=0;a<jArray.length();a++) {	
	 									JSONObject json_data = (JSONObject)jArray.get(a);
	 									
	 									nuove_struttura_id.add(json_data.getInt("idstruttura"));
	 									tipo_struttura.add(json_data.getString("categoriastruttura"));
	 									
	 									nome_struttura.add(json_data.getString("nomestruttura"));
	 									citta_struttura.add(Html.fromHtml(json_data.getString("comune")+" ("+json_data.getString("provincia")+")").toString());
	 									data_segnalazione.add(json_data.getString("datasegnalazione"));
	 									stato_segnalazione.add(json_data.getString("stato_segnalazione"));
	 									tipo.add("evento");
	 									// Moves the events cursor to the last event received, so
	 									// the next request continues after it.
	 									idpiuvecchioeventi = json_data.getInt("idstruttura");
	 									totalesegnalazioni++;
	 										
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
	 					
	 				} catch (MalformedURLException e) {
	 					e.printStackTrace();
	 					return null;
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 					return null;
	 				
	 				}
	 				return httpresponse;

	 	        }

	 			protected void onPostExecute(HttpResponse result) {
	 				if (result!=null) {
	 					// The buffered ids join the list here; until this point getCount still
	 					// returned the previous size.
	 					struttura_id.addAll(nuove_struttura_id);
	 					segnalazioniAdapter.notifyDataSetChanged();
	 						
	 					if (totalesegnalazioni==limite) {
							more_button.setVisibility(View.VISIBLE);
						}
						else {
							more_button.setVisibility(View.GONE);
						}
						if (result.equals("error")) {
							more_button.setVisibility(View.GONE);
						}	
	 		 			progressDialog.dismiss();
	 				} 
	 				else {
	 					progressDialog.dismiss();
	 					CharSequence okButton = "OK";
	 					
	 					AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalazioniUtenteActivity.this);
	 					resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
	 					resultAlert.setNeutralButton(okButton,
	 							new DialogInterface.OnClickListener() {
	 								public void onClick(DialogInterface arg0, int arg1) {
	 									arg0.dismiss();
	 								}
	 							});
	 					
	 					AlertDialog alert = resultAlert.create();
	 					alert.show();
	 				
	 				}
	 				if (struttura_id.size()==0) {
	 					Toast.makeText(SegnalazioniUtenteActivity.this, "Non sono presenti segnalazioni", Toast.LENGTH_LONG).show();

	 				} 

	 	        }    
	 		}.execute();			
		}
		else {
			Toast.makeText(SegnalazioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads the next mixed page, sending both cursors so the server can continue structures and
	 * events from their own last rows. Each row's "tipo" moves only the cursor of its kind.
	 */
	public void moreSegnalazioniTutte() {
		if (((Global)getApplication()).isOnline()) {
	 		new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	 			private ProgressDialog progressDialog;
	 			private ArrayList<Integer> nuove_struttura_id = new ArrayList<Integer>();
	 		    protected void onPreExecute() {
	 		        progressDialog = ProgressDialog.show(SegnalazioniUtenteActivity.this, "", "Caricamento...");
	 		    } 
	 			protected HttpResponse doInBackground(Integer... idutente) {
	 				String APIurl;
	 				HttpClient httpclient;
	 				HttpPost request;
	 				List<NameValuePair> nameValuePairs;
	 				HttpResponse httpresponse = null;
	 				try {
	 					APIurl=Global.TUTTOVEGAN_PATH+"/estraisegnalazionitutteutentemore.php";
	 					httpclient=((Global)getApplication()).getNewHttpClient();

	 					request = new HttpPost(APIurl);
	 					nameValuePairs = new ArrayList<NameValuePair>(2);
	 					
	 					nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
	 					nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchio+""));
	 					// Both cursors go in one request. A cursor still at 0 means no row of that
	 					// kind has been received yet.
	 					nameValuePairs.add(new BasicNameValuePair("idpiuvecchioeventi", idpiuvecchioeventi+""));
	 					nameValuePairs.add(new BasicNameValuePair("id_categoria", "tutte"));
	 					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	 					httpresponse=httpclient.execute(request);
	 					
	 					BufferedReader reader = null;
	 					try {
	 						reader = new BufferedReader(new InputStreamReader(httpresponse.getEntity().getContent(), "UTF-8")); 	
	 						String line; 
	 						totalesegnalazioni=0;
	 						while (( line = reader.readLine()) != null) {
	 							if (!line.equals("")) {
	 								Log.d(TAG, ""+ TAG+"line: "+line);
	 								JSONArray jArray = new JSONArray(line);

	 								for (int a=0;a<jArray.length();a++) {	
	 									JSONObject json_data = (JSONObject)jArray.get(a);
	 									
	 									nuove_struttura_id.add(json_data.getInt("idstruttura"));
	 									tipo_struttura.add(json_data.getString("categoriastruttura"));
	 									
	 									nome_struttura.add(json_data.getString("nomestruttura"));
	 									citta_struttura.add(Html.fromHtml(json_data.getString("comune")+" ("+json_data.getString("provincia")+")").toString());
	 									data_segnalazione.add(json_data.getString("datasegnalazione"));
	 									stato_segnalazione.add(json_data.getString("stato_segnalazione"));
	 									
	 									// For example, a page whose last structure id is 18 and
	 									// whose last event id is 7 leaves idpiuvecchio at 18 and
	 									// idpiuvecchioeventi at 7.
	 									if (json_data.getString("tipo").equals("struttura")) {
	 										idpiuvecchio = json_data.getInt("idstruttura");
	 									}
	 									else {
	 										idpiuvecchioeventi = json_data.getInt("idstruttura");
	 									}
	 									tipo.add(json_data.getString("tipo"));
	 									totalesegnalazioni++;
	 										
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
	 					
	 				} catch (MalformedURLException e) {
	 					e.printStackTrace();
	 					return null;
	 				} catch (IOException e) {
	 					e.printStackTrace();
	 					return null;
	 				
	 				}
	 				return httpresponse;

	 	        }

	 			protected void onPostExecute(HttpResponse result) {
	 				if (result!=null) {
	 					// Appending the buffered ids on the main thread makes the new rows
	 					// countable before the list is notified.
	 					struttura_id.addAll(nuove_struttura_id);
	 					segnalazioniAdapter.notifyDataSetChanged();
	 						
	 					if (totalesegnalazioni==limite) {
							more_button.setVisibility(View.VISIBLE);
						}
						else {
							more_button.setVisibility(View.GONE);
						}
						if (result.equals("error")) {
							more_button.setVisibility(View.GONE);
						}	
	 		 			progressDialog.dismiss();
	 				} 
	 				else {
	 					progressDialog.dismiss();
	 					CharSequence okButton = "OK";
	 					
	 					AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalazioniUtenteActivity.this);
	 					resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
	 					resultAlert.setNeutralButton(okButton,
	 							new DialogInterface.OnClickListener() {
	 								public void onClick(DialogInterface arg0, int arg1) {
	 									arg0.dismiss();
	 								}
	 							});
	 					
	 					AlertDialog alert = resultAlert.create();
	 					alert.show();
	 				
	 				}
	 				if (struttura_id.size()==0) {
	 					Toast.makeText(SegnalazioniUtenteActivity.this, "Non sono presenti segnalazioni", Toast.LENGTH_LONG).show();

	 				} 

	 	        }    
	 		}.execute();			
		}
		else {
			Toast.makeText(SegnalazioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Renders rows straight from the activity's parallel lists, identified only by position, with
	 * no item objects.
	 */
	public class ListSegnalazioniAdapter extends BaseAdapter {
		
		   public ListSegnalazioniAdapter(Context c) {
		  
		   }

		   public int getCount() {
		   // The count comes from struttura_id alone. getView indexes the other six lists with the
		   // same position, so they must be at least this long.
		   return struttura_id.size();
		   }

		   public Object getItem(int position) {
		    return null;
		   }

		   public long getItemId(int position) {
		    return 0;
		   }

		   // builds one report row: name, city, category icon and date
		   public View getView(int position, View convertView, ViewGroup parent) {
			   View row=convertView;
			   try {
				   // A fresh row is inflated on every call, and convertView is replaced by it.
				   row= getLayoutInflater().inflate(R.layout.profilo_segnalazione_row, null);
				
				   row.setClickable(true);
				
				   Log.d(TAG, "position:"+position);
				   TextView struttura_nome=(TextView)row.findViewById(R.id.struttura_nome);
				   struttura_nome.setText(nome_struttura.get(position));
				   
				   TextView struttura_citta=(TextView)row.findViewById(R.id.struttura_citta);
				   struttura_citta.setText(citta_struttura.get(position));

				   ImageView struttura_categoria=(ImageView)row.findViewById(R.id.struttura_categoria);
				   int iconimage;
				   // The icon is looked up by name: "categoria_" plus the category for structures,
				   // "categoria_evento_" plus the category for events. For example, category "bar"
				   // gives the drawable field categoria_bar or categoria_evento_bar.
				   if (tipo.get(position).equals("struttura")) {
					   iconimage=getResId("categoria_"+tipo_struttura.get(position), R.drawable.class);
				   }
				   else {
					   iconimage=getResId("categoria_evento_"+tipo_struttura.get(position), R.drawable.class);
				   }
				   Log.d(TAG, TAG+"tipo struttura "+tipo_struttura.get(position));
				   // If getResId returned -1, no icon is set and the layout's default is kept.
				   if (iconimage!=-1) {
					   struttura_categoria.setImageDrawable(getResources().getDrawable(iconimage));
				   }
				   // Both dimensions are set to WRAP_CONTENT, replacing whatever size the row
				   // layout gave the icon.
				   LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				   struttura_categoria.setLayoutParams(params);
				   
				   TextView data= (TextView)row.findViewById(R.id.data_segnalazione);
					
					// The server's date text must match this pattern exactly; parse uses the
					// device's default locale and time zone.
					String pattern = "yyyy-MM-dd HH:mm:ss";
				        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
				        String dateString= data_segnalazione.get(position);
				        Date date = sdf.parse(dateString);
				        Calendar myCalendar = Calendar.getInstance();
				        myCalendar.setTime(date);
					    
					    // Shows the day without zero padding, the Italian short month name and the
					    // year, joined by dashes.
					    data.setText(myCalendar.get(Calendar.DAY_OF_MONTH)+"-"+myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
					
				} catch(ArrayIndexOutOfBoundsException e) {
					// An index past the end of any list is logged, and the row is returned with
					// whatever fields were set before the failure.
					Log.e(TAG, "voto:outofbound");
				}
				catch(IndexOutOfBoundsException e) {
					Log.e(TAG, "voto:outofbound");
				}
				   catch (ParseException e) {
					// When the date cannot be parsed, the date view keeps the layout's default
					// text while the other fields stay filled.
					e.printStackTrace();
				}
				return row;
		   }
	}
	
	/**
	 * Finds a resource id by reading, through reflection, the static int field named resName in
	 * class c (here R.drawable). Any failure, such as no field of that name, is logged and gives
	 * -1, which getView treats as "no icon".
	 */
	public static int getResId(String resName, Class<?> c) {
		int idstring;
		try
        {
            Field idField = c.getDeclaredField(resName);
            Log.d("question","layout "+idField);
            // The instance argument is null because resource id fields are static.
            idstring=idField.getInt(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            idstring=-1;
        }
		return idstring;
	}

}
