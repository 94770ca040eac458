/*
 * Shows a user's reviews in a paged ListView, with a spinner that filters by all reviews, events
 * only, or one activity category fetched from the server. onCreate picks the user id, sets up the
 * footer "more" button and the spinner, then calls initialize, initializeTutte and initFiltro in
 * that order. Each loader is an AsyncTask that POSTs form fields to a script under
 * Global.TUTTOVEGAN_PATH, reads each non-empty response line as a JSON array, and appends one
 * entry per row to twelve parallel lists. ListRecensioniAdapter reads those lists by position.
 * First-page loaders expect initialize to have emptied the lists and zeroed the cursors
 * idpiuvecchio and idpiuvecchioeventi, which the "more" loaders then send back to the server to
 * fetch the next page.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

public class RecensioniUtenteActivity extends BaseActivity {		
	
	/**
	 * Log tag for this activity; most messages also repeat it inside the text.
	 */
	private static String TAG = "RecensioniUtenteActivity";
	private ListView recensioni_list;
	/**
	 * Defaults to the id returned by mydb.getUtenteId() and is replaced by an "utente_id" intent
	 * extra when one is present; every review request sends it as the "idutente" field.
	 */
	private int utente_id;
	private ListRecensioniAdapter recensioniAdapter;		
	/**
	 * Footer row added below the reviews; it holds more_button, whose visibility each loader sets
	 * after a page arrives.
	 */
	private View utente_footer;	
	private Button more_button;
	/**
	 * Built during instance construction with this activity as its argument, before onCreate runs;
	 * in the shown code it is only read once, in onCreate, to get the default user id.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this); 
	/**
	 * Page size: sent as "limit" by the three first-page loaders, and compared with
	 * totalerecensioni to decide whether more_button is shown. The "more" requests do not send it.
	 */
	private int limite = 25;
	/**
	 * Number of rows parsed by the most recent loader; each loader sets it back to 0 before
	 * counting, so it always describes one page.
	 */
	private int totalerecensioni = 0;	
	private Button user_menu_icon;
	private LinearLayout home_icon;
	/**
	 * Parallel lists: index i of every list describes the same review row. getCount uses
	 * recensione_id.size(), so any position the list asks for must also exist in the other eleven
	 * lists.
	 */
	private ArrayList<Integer> recensione_id = new ArrayList<Integer>();
	private ArrayList<Integer> struttura_id = new ArrayList<Integer>();
	private ArrayList<String> recensione_testo = new ArrayList<String>();
	private ArrayList<String> recensione_data = new ArrayList<String>();
	private ArrayList<String> recensione_periodo = new ArrayList<String>();
	private ArrayList<Integer> recensione_voto = new ArrayList<Integer>();
	private ArrayList<String> recensione_titolo = new ArrayList<String>();
	private ArrayList<String> recensione_risposta = new ArrayList<String>();
	private ArrayList<String> tipo_struttura = new ArrayList<String>();
	private ArrayList<String> nome_struttura = new ArrayList<String>(); 
	private ArrayList<String> citta_struttura = new ArrayList<String>();
	/**
	 * Row kind: "struttura" or "evento" when the loader fixes it, or the server's "tipo" value in
	 * the "tutte" loaders; getView uses it to pick the icon prefix.
	 */
	private ArrayList<String> tipo = new ArrayList<String>(); 
	/**
	 * idrecensione of the last parsed row tagged "struttura"; sent as "idpiuvecchio" by
	 * moreRecensioniAttivita and moreRecensioniTutte. It stays 0 after initialize until such a row
	 * is parsed.
	 */
	private int idpiuvecchio = 0;
	/**
	 * Same as idpiuvecchio but for event rows; moreRecensioniEventi sends it under the
	 * "idpiuvecchio" key and moreRecensioniTutte sends it as "idpiuvecchioeventi".
	 */
	private int idpiuvecchioeventi = 0;
	/**
	 * Header text that shows the label of the active filter.
	 */
	private TextView tutte;
	/**
	 * Active filter: "tutte", "eventi" or "attivita". The spinner handler sets it and the footer
	 * button reads it to choose which "more" loader to run.
	 */
	private String filtro = "tutte";
	private Spinner filtro_recensioni;
	/**
	 * Assigned in initFiltro's onPostExecute, once the server categories have been appended to
	 * filtro_recensioni_array_list.
	 */
	private ArrayAdapter<FiltroRecensioni> filtro_recensioni_array_adapter;
	/**
	 * Spinner entries: the two fixed entries added in onCreate come first, then initFiltro appends
	 * one entry per server category.
	 */
	private ArrayList<FiltroRecensioni> filtro_recensioni_array_list = new ArrayList<FiltroRecensioni>();
	private TextView filtra;
	/**
	 * Category id of the last selected category entry; it is only read when filtro is "attivita".
	 */
	private int filtro_categoria = 0;
	
	/** 
	  * Called when the activity is first created. 
	  */  
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState);  
	    setContentView(R.layout.utente_recensioni);  
	    super.onCreateDrawer();	    
	    	
	    // The stored id is the default, and an "utente_id" extra overrides it, so a caller can
	    // open another user's reviews by passing that key.
	    utente_id = mydb.getUtenteId();
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null && extras.containsKey("utente_id"))
		{
			utente_id = extras.getInt("utente_id");	
		}   
		
	    recensioni_list = (ListView)findViewById(R.id.list_recensioni);
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		utente_footer = inflater.inflate(R.layout.utente_footer,null,false); 
		// The footer is added before initialize() first calls setAdapter; before API 19, ListView
		// accepts footers only if they are added before an adapter is set.
		recensioni_list.addFooterView(utente_footer);	
		more_button = (Button)utente_footer.findViewById(R.id.more_button);
		more_button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Paging follows the current filter; a filtro value outside the three known
				// strings makes the click do nothing.
				if(filtro.equals("tutte"))
				{		
					moreRecensioniTutte();	
				}
				else{
				if(filtro.equals("attivita"))
				{
					moreRecensioniAttivita(filtro_categoria);	
				}
				else if(filtro.equals("eventi"))
				{
					moreRecensioniEventi();	
				}}
			}
		});
		
		user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
        home_icon = (LinearLayout)findViewById(R.id.home_icon);
        if(home_icon != null)
        {
        home_icon.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RecensioniUtenteActivity.this,MenuActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, if MenuActivity is already in the task, the
				// activities above it are finished and it is brought to the front instead of being
				// stacked again.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
        });
        }
        
		tutte = (TextView)findViewById(R.id.tutte);
		filtro_recensioni = (Spinner)findViewById(R.id.filtro_recensioni);
		// Ids 0 and -1 are taken by the fixed "Tutte" and "Eventi" entries; in the switch below,
		// any other id is treated as a server category id for initializeAttivita.
		filtro_recensioni_array_list.add(new FiltroRecensioni(0,"Tutte"));
		filtro_recensioni_array_list.add(new FiltroRecensioni(-1,"Eventi"));
		filtro_recensioni.setAdapter(filtro_recensioni_array_adapter);
		
		filtro_recensioni.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long id) {
				// The filter object is read from the spinner's current selection; the switch uses
				// only its id, and the label is used only for the header text.
				FiltroRecensioni filtroselected = (FiltroRecensioni) filtro_recensioni.getSelectedItem();
				Log.d("recensionI",""+filtroselected.getFiltroRecensioniId());	
				// Every branch calls initialize() first, so the previous filter's rows, adapter
				// and cursors are dropped before the new first page is appended.
				switch(filtroselected.getFiltroRecensioniId())
				{
				case 0:
					initialize();		
					initializeTutte();
					tutte.setText("Tutte");
					filtro = "tutte";	
				break;
				case -1:
					initialize();		
					initializeEventi();
					tutte.setText("Eventi");	
					filtro = "eventi";	
				break;
				default:
					initialize();
					initializeAttivita(filtroselected.getFiltroRecensioniId());	
					tutte.setText(filtroselected.getFiltroRecensioniLabel());	
					filtro = "attivita";	
					// Saved so the footer button's moreRecensioniAttivita call asks for the same
					// category as the first page.
					filtro_categoria = filtroselected.getFiltroRecensioniId();
				}					
				}
				});
		
		
		filtra = (TextView)findViewById(R.id.filtra);
		filtra.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// performClick on the spinner opens its dropdown, so the "filtra" text works as a
				// second way to open the filter choice.
				filtro_recensioni.performClick();
				
			}
		});
		// Order matters: initialize creates the adapter and empties the lists that initializeTutte
		// then fills, and initFiltro runs last to add the server categories to the spinner.
		initialize();
		initializeTutte();
		initFiltro();
	      
	}   
	
	/**
	 * Fetches the activity categories and adds them to the filter spinner. It posts no fields,
	 * appends one FiltroRecensioni per returned object after the two fixed entries, and then
	 * installs a new ArrayAdapter over the whole list. Only onCreate calls it, so the list is
	 * filled once.
	 */
	private void initFiltro() { 
		if(((Global) getApplication()).isOnline()==true)
		{  					    
			// The HttpResponse return value serves as the success flag: it is null only when
			// building or executing the request threw, and onPostExecute branches on that.
			new AsyncTask<Integer, HttpResponse, HttpResponse>() { 
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() { 
					//updating progressbar in UI thread
					progressDialog = ProgressDialog.show(RecensioniUtenteActivity.this, "", "Caricamento...");
				}    							
				@Override
				protected HttpResponse doInBackground( Integer... params) { 		
						HttpResponse response = null;
					try{
		
						String APIurl = ((Global) getApplication()).TUTTOVEGAN_PATH+"/estraicategorie.php";		
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();  		
						HttpPost request = new HttpPost(APIurl); 
						
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);			    
					    // The form entity is empty; the script is called without parameters.
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
					    response = httpClient.execute(request);
					    }				    																
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
			    	}
					try{
						// The body is read line by line, and each non-empty line must be a
						// complete JSON array on its own; blank lines are skipped.
						BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						 String line = null;										
					     while ((line = r.readLine()) != null) {
					    	 if(line.equals("") == false)
					    	 {		   
					    		 JSONArray ja = new JSONArray(line);
									 for(int i=0;i<ja.length();i++)
									    { 
										    JSONObject jo = (JSONObject)ja.get(i); 
										    // Categories are appended in server order from the
										    // background thread; the spinner does not see them
										    // until onPostExecute builds the adapter.
										    filtro_recensioni_array_list.add(new FiltroRecensioni(jo.getInt("categoria_id"),jo.getString("categoria_nome")));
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
					return response; 
				}  
				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(HttpResponse result) {
					if (result != null){						
						// ArrayAdapter shows each item's toString(), so the spinner displays
						// FiltroRecensioni labels.
						filtro_recensioni_array_adapter = new ArrayAdapter<FiltroRecensioni>(RecensioniUtenteActivity.this, R.layout.spinner_item,filtro_recensioni_array_list);
						filtro_recensioni.setAdapter(filtro_recensioni_array_adapter);				
					}					
					else
					{
						CharSequence okButton = "OK"; 
		   			    AlertDialog.Builder resultAlert = new AlertDialog.Builder(RecensioniUtenteActivity.this);
		   			    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		   			    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener(){
		   			        @Override
		   			        public void onClick(DialogInterface dialog, int which) {
		   			            dialog.dismiss();
		   			        }
		   			    });
		   			    AlertDialog alert = resultAlert.create();
		   			    alert.show();
					}
					// The progress dialog is closed in both branches, after the adapter is
					// installed or the error dialog is shown.
					progressDialog.dismiss();
				}  	 
			}.execute(); 		
		}		 
		else
		{
			Toast.makeText(RecensioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Replaces the adapter and empties every parallel list together. The paging cursors
	 * idpiuvecchio and idpiuvecchioeventi start again from 0; the first-page loaders overwrite
	 * them as they parse rows.
	 */
	private void initialize() { 
		recensioniAdapter = new ListRecensioniAdapter(this);
		recensioni_list.setAdapter(recensioniAdapter);	
		this.idpiuvecchio = 0;
		this.idpiuvecchioeventi = 0;
		this.recensione_id.clear();
		this.struttura_id.clear();
		this.recensione_testo.clear();
		this.recensione_data.clear();
		this.recensione_periodo.clear();
		this.recensione_voto.clear();
		this.recensione_titolo.clear();
		this.recensione_risposta.clear();
		this.tipo_struttura.clear();
		this.nome_struttura.clear(); 
		this.citta_struttura.clear();
		this.tipo.clear(); 
	}
	
	/**
	 * Loads the first page of the user's reviews for one activity category, posting idutente,
	 * limit and id_categoria. Every row is tagged "struttura", so only idpiuvecchio advances.
	 * Callers run initialize() first, because rows are appended to the lists, not written over
	 * them.
	 */
	private void initializeAttivita(final int categoria_id) { 
		if(((Global) getApplication()).isOnline()==true)
		{  					    
			new AsyncTask<Integer, HttpResponse, HttpResponse>() { 
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() { 
					//updating progressbar in UI thread
					progressDialog = ProgressDialog.show(RecensioniUtenteActivity.this, "", "Caricamento...");
				}    							
				@Override
				protected HttpResponse doInBackground( Integer... params) { 		
						// Stays null if execute throws, and that null return routes onPostExecute
						// to the error dialog.
						HttpResponse response = null;
					try{
		
						String APIurl = ((Global) getApplication()).TUTTOVEGAN_PATH+"/estrairecensionitutteutente.php";		
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();    		
						HttpPost request = new HttpPost(APIurl); 
						
				     	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
					    nameValuePairs.add(new BasicNameValuePair("limit", limite+""));
					    nameValuePairs.add(new BasicNameValuePair("id_categoria", categoria_id+""));
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
					    response = httpClient.execute(request);
					    }				    																
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
			    	}
					try{
						BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						 String line = null;			
						  // Reset just before parsing so the count covers only this response.
						  totalerecensioni = 0;			
					     while ((line = r.readLine()) != null) {
					    	 if(line.equals("") == false)
					    	 {	
							 Log.d(TAG,TAG+"line: "+line);
							 // Each non-empty line is parsed as a separate JSON array, and rows
							 // from all lines go into the same page count.
							 JSONArray ja = new JSONArray(line);
								for(int i=0;i<ja.length();i++)
								{ 
								    JSONObject jo = (JSONObject)ja.get(i); 
								    Log.d(TAG,TAG+"setto ultimi "+i);
								    // Overwritten for every row, so after the loop it holds the
								    // idrecensione of the last row in response order; an empty
								    // page leaves the 0 set by initialize.
								    idpiuvecchio = jo.getInt("idrecensione");
								    Log.d(TAG,TAG+"setto ultimi "+idpiuvecchio+"-"+totalerecensioni);
								    recensione_id.add(jo.getInt("idrecensione"));
								    struttura_id.add(jo.getInt("idstruttura"));
								    recensione_testo.add(jo.getString("testo"));
								    recensione_data.add(jo.getString("data"));
								    recensione_periodo.add(jo.getString("periodo"));
								    recensione_voto.add(jo.getInt("voto"));
								    recensione_titolo.add(jo.getString("titolo"));
								    recensione_risposta.add(jo.getString("risposta"));
								    tipo_struttura.add(jo.getString("categoriastruttura"));
								    nome_struttura.add(jo.getString("nomestruttura")); 
								    // The city column combines two fields as "comune (provincia)";
								    // for example comune "A" and provincia "B" give "A (B)".
								    citta_struttura.add(jo.getString("comune")+" ("+jo.getString("provincia")+")");
								    tipo.add("struttura"); 
								    totalerecensioni++;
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
					return response; 
				}  
				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(HttpResponse result) {
					if (result != null){
						Log.d(TAG,TAG+" size"+recensione_id.size());
						recensioniAdapter.notifyDataSetChanged();	
						
						// A full page suggests more rows exist: with limite 25, a page of 25 rows
						// shows the button, while 12 rows or 0 rows hide it.
						if(totalerecensioni==limite)
						{
							more_button.setVisibility(View.VISIBLE);
						}
						else
						{
							more_button.setVisibility(View.GONE);
						}
						
						if(result.equals("error"))
						{
							more_button.setVisibility(View.GONE);
						}
						progressDialog.dismiss();
					}					
					else
					{
						// The progress dialog is dismissed before the error dialog is built, so
						// the two never overlap.
						progressDialog.dismiss();
						CharSequence okButton = "OK"; 
		   			    AlertDialog.Builder resultAlert = new AlertDialog.Builder(RecensioniUtenteActivity.this);
		   			    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		   			    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener(){
		   			        @Override
		   			        public void onClick(DialogInterface dialog, int which) {
		   			            dialog.dismiss();
		   			        }
		   			    });
		   			    AlertDialog alert = resultAlert.create();
		   			    alert.show();
					}
					// This check runs after both branches, so the empty-list toast also appears
					// after a failed request when nothing was loaded before.
					if(recensione_id.size() == 0)
					{
						 Toast.makeText(RecensioniUtenteActivity.this, "Non sono presenti recensioni", Toast.LENGTH_LONG).show();
					}
				}  	 
			}.execute(); 		
		}		 
		else
		{
			Toast.makeText(RecensioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the first page of the user's event reviews. It differs from initializeAttivita in
	 * three ways: it calls a different script, sends no id_categoria, and tags each row "evento",
	 * which moves idpiuvecchioeventi instead of idpiuvecchio.
	 */
	private void initializeEventi() { 
		if(((Global) getApplication()).isOnline()==true)
		{  					    
			new AsyncTask<Integer, HttpResponse, HttpResponse>() { 
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() { 
					//updating progressbar in UI thread
					progressDialog = ProgressDialog.show(RecensioniUtenteActivity.this, "", "Caricamento...");
				}    							
				@Override
				protected HttpResponse doInBackground( Integer... params) { 		
						HttpResponse response = null;
					try{
		
						String APIurl = ((Global) getApplication()).TUTTOVEGAN_PATH+"/estrairecensionieventiutente.php";		
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();  		
						HttpPost request = new HttpPost(APIurl); 
						
				     	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
					    nameValuePairs.add(new BasicNameValuePair("limit", limite+""));
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
					    response = httpClient.execute(request);
					    }				    																
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
			    	}
					try{
						BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						 String line = null;			
						  // Reset before parsing, so the comparison with limite in onPostExecute
						  // uses only this page's row count.
						  totalerecensioni = 0;			
					     while ((line = r.readLine()) != null) {
					    	 if(line.equals("") == false)
					    	 {	
							 Log.d(TAG,TAG+"line: "+line);
							 JSONArray ja = new JSONArray(line);
								for(int i=0;i<ja.length();i++)
								{ 
								    JSONObject jo = (JSONObject)ja.get(i); 
								    Log.d(TAG,TAG+"setto ultimi "+i);
								    // Ends up as the idrecensione of the last event row;
								    // moreRecensioniEventi sends it to ask for the next page.
								    idpiuvecchioeventi = jo.getInt("idrecensione");
								    Log.d(TAG,TAG+"setto ultimi "+idpiuvecchioeventi+"-"+totalerecensioni);
								    recensione_id.add(jo.getInt("idrecensione"));
								    struttura_id.add(jo.getInt("idstruttura"));
								    recensione_testo.add(jo.getString("testo"));
								    recensione_data.add(jo.getString("data"));
								    recensione_periodo.add(jo.getString("periodo"));
								    recensione_voto.add(jo.getInt("voto"));
								    recensione_titolo.add(jo.getString("titolo"));
								    recensione_risposta.add(jo.getString("risposta"));
								    tipo_struttura.add(jo.getString("categoriastruttura"));
								    nome_struttura.add(jo.getString("nomestruttura")); 
								    citta_struttura.add(jo.getString("comune")+" ("+jo.getString("provincia")+")");
								    // The fixed "evento" tag makes getView use the event icon
								    // prefix for every row of this page.
								    tipo.add("evento");  
								    totalerecensioni++;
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
					return response; 
				}  
				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(HttpResponse result) {
					if (result != null){
						Log.d(TAG,TAG+" size"+recensione_id.size());
						recensioniAdapter.notifyDataSetChanged();	
						
						// Same rule as the other loaders: the button is shown only when exactly
						// limite rows arrived.
						if(totalerecensioni==limite)
						{
							more_button.setVisibility(View.VISIBLE);
						}
						else
						{
							more_button.setVisibility(View.GONE);
						}
						
						if(result.equals("error"))
						{
							more_button.setVisibility(View.GONE);
						}
						progressDialog.dismiss();
					}					
					else
					{
						progressDialog.dismiss();
						CharSequence okButton = "OK"; 
		   			    AlertDialog.Builder resultAlert = new AlertDialog.Builder(RecensioniUtenteActivity.this);
		   			    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		   			    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener(){
		   			        @Override
		   			        public void onClick(DialogInterface dialog, int which) {
		   			            dialog.dismiss();
		   			        }
		   			    });
		   			    AlertDialog alert = resultAlert.create();
		   			    alert.show();
					}
					// Shown whenever the lists are still empty, whether the request succeeded with
					// no rows or failed.
					if(recensione_id.size() == 0)
					{
						 Toast.makeText(RecensioniUtenteActivity.this, "Non sono presenti recensioni", Toast.LENGTH_LONG).show();
					}
				}  	 
			}.execute(); 		
		}		 
		else
		{
			Toast.makeText(RecensioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the first page across all kinds by sending id_categoria as the literal "tutte". Each
	 * row carries its own "tipo", which sets both the row's icon prefix and which paging cursor it
	 * moves.
	 */
	private void initializeTutte() { 
		if(((Global) getApplication()).isOnline()==true)
		{  					    
			new AsyncTask<Integer, HttpResponse, HttpResponse>() { 
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() { 
					//updating progressbar in UI thread
					progressDialog = ProgressDialog.show(RecensioniUtenteActivity.this, "", "Caricamento...");
				}    							
				@Override
				protected HttpResponse doInBackground( Integer... params) { 		
						HttpResponse response = null;
					try{
		
						String APIurl = ((Global) getApplication()).TUTTOVEGAN_PATH+"/estrairecensionitutteutente.php";		
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();  		
						HttpPost request = new HttpPost(APIurl); 
						
				     	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
					    nameValuePairs.add(new BasicNameValuePair("limit", limite+""));
					    // The literal "tutte" takes the place of a numeric category id, on the
					    // same script initializeAttivita uses.
					    nameValuePairs.add(new BasicNameValuePair("id_categoria", "tutte"));
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
					    response = httpClient.execute(request);
					    }				    																
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
			    	}
					try{
						BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						 String line = null;			
						  totalerecensioni = 0;			
					     while ((line = r.readLine()) != null) {
					    	 if(line.equals("") == false)
					    	 {	
							 Log.d(TAG,TAG+"line: "+line);
							 JSONArray ja = new JSONArray(line);
								for(int i=0;i<ja.length();i++)
								{ 
								    JSONObject jo = (JSONObject)ja.get(i); 
								    Log.d(TAG,TAG+"setto ultimi "+i);
								    // Exactly "struttura" moves idpiuvecchio, and any other tipo
								    // moves idpiuvecchioeventi. Example: rows (struttura 90),
								    // (evento 55), (struttura 80) leave idpiuvecchio 80 and
								    // idpiuvecchioeventi 55. A kind with no rows on the page keeps
								    // the 0 set by initialize.
								    if(jo.getString("tipo").equals("struttura"))
								    {
								    idpiuvecchio = jo.getInt("idrecensione");
								    }
								    else
								    {	
								    idpiuvecchioeventi = jo.getInt("idrecensione");
								    }
								    recensione_id.add(jo.getInt("idrecensione"));
								    struttura_id.add(jo.getInt("idstruttura"));
								    recensione_testo.add(jo.getString("testo"));
								    recensione_data.add(jo.getString("data"));
								    recensione_periodo.add(jo.getString("periodo"));
								    recensione_voto.add(jo.getInt("voto"));
								    recensione_titolo.add(jo.getString("titolo"));
								    recensione_risposta.add(jo.getString("risposta"));
								    tipo_struttura.add(jo.getString("categoriastruttura"));
								    nome_struttura.add(jo.getString("nomestruttura")); 
								    citta_struttura.add(jo.getString("comune")+" ("+jo.getString("provincia")+")");
								    // Stored as received, so getView decides the icon from the
								    // server's own value.
								    tipo.add(jo.getString("tipo")); 
								    totalerecensioni++;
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
					return response; 
				}  
				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(HttpResponse result) {
					if (result != null){
						Log.d(TAG,TAG+" size"+recensione_id.size());
						recensioniAdapter.notifyDataSetChanged();	
						
						// The threshold counts rows of both kinds together; for example 20
						// struttura and 5 evento rows make 25 and show the button.
						if(totalerecensioni==limite)
						{
							more_button.setVisibility(View.VISIBLE);
						}
						else
						{
							more_button.setVisibility(View.GONE);
						}
						
						if(result.equals("error"))
						{
							more_button.setVisibility(View.GONE);
						}
						progressDialog.dismiss();
					}					
					else
					{
						progressDialog.dismiss();
						CharSequence okButton = "OK"; 
		   			    AlertDialog.Builder resultAlert = new AlertDialog.Builder(RecensioniUtenteActivity.this);
		   			    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		   			    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener(){
		   			        @Override
		   			        public void onClick(DialogInterface dialog, int which) {
		   			            dialog.dismiss();
		   			        }
		   			    });
		   			    AlertDialog alert = resultAlert.create();
		   			    alert.show();
					}
					if(recensione_id.size() == 0)
					{
						 Toast.makeText(RecensioniUtenteActivity.this, "Non sono presenti recensioni", Toast.LENGTH_LONG).show();
					}
				}  	 
			}.execute(); 		
		}		 
		else
		{
			Toast.makeText(RecensioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Appends the next page for one category. It sends idpiuvecchio instead of a limit, then
	 * advances idpiuvecchio to the last row's id so the next click continues from there. The
	 * footer button calls it with filtro_categoria.
	 */
	public void moreRecensioniAttivita(final int categoria_id) { 
		if(((Global) getApplication()).isOnline()==true)
		{  					    
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {  
				ProgressDialog progressDialog;
				// New ids are collected here instead of in recensione_id. Since getCount reads
				// recensione_id.size(), the list's row count grows only when onPostExecute merges
				// them on the UI thread.
				ArrayList<Integer> nuove_recensione_id = new ArrayList<Integer>();
				@Override
				protected void onPreExecute() { 
					//updating progressbar in UI thread
					progressDialog = ProgressDialog.show(RecensioniUtenteActivity.this, "", "Caricamento...");
				}    							
				@Override
				protected HttpResponse doInBackground( Integer... params) { 		
						HttpResponse response = null;
					try{
		
						String APIurl = ((Global) getApplication()).TUTTOVEGAN_PATH+"/estrairecensionitutteutentemore.php";		
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();  		
						HttpPost request = new HttpPost(APIurl); 
						
				     	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
					    // The cursor is read on the background thread when the request is built,
					    // so its value at that moment decides which page is asked for.
					    nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchio+""));
					    nameValuePairs.add(new BasicNameValuePair("id_categoria", categoria_id+""));
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
					    response = httpClient.execute(request);
					    }				    																
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
			    	}
					try{
						BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						 String line = null;			
						  // Zeroed so the more_button check below reflects only this page's size.
						  totalerecensioni = 0;				
					     while ((line = r.readLine()) != null) {
					    	 if(line.equals("") == false)
					    	 {	
							 Log.d(TAG,TAG+"line: "+line);
							 JSONArray ja = new JSONArray(line);
								for(int i=0;i<ja.length();i++)
								{ 
								    JSONObject jo = (JSONObject)ja.get(i); 
								    nuove_recensione_id.add(jo.getInt("idrecensione"));
								    struttura_id.add(jo.getInt("idstruttura"));
								    recensione_testo.add(jo.getString("testo"));
								    recensione_data.add(jo.getString("data"));
								    recensione_periodo.add(jo.getString("periodo"));
								    recensione_voto.add(jo.getInt("voto"));
								    recensione_titolo.add(jo.getString("titolo"));
								    recensione_risposta.add(jo.getString("risposta"));
								    tipo_struttura.add(jo.getString("categoriastruttura"));
								    nome_struttura.add(jo.getString("nomestruttura")); 
								    citta_struttura.add(jo.getString("comune")+" ("+jo.getString("provincia")+")");
								    tipo.add("struttura");  
								    // Moved to each row's id in turn and left at the last one,
								    // ready for the next request.
								    idpiuvecchio = jo.getInt("idrecensione");
								    totalerecensioni++;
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
					return response; 
				}  
				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(HttpResponse result) {
					if (result != null){
						// The other eleven lists were already extended in doInBackground; adding
						// the ids here brings recensione_id to the same length before the adapter
						// is notified.
						recensione_id.addAll(nuove_recensione_id);
						recensioniAdapter.notifyDataSetChanged();	
						// A "more" page of exactly limite rows keeps the button visible; a shorter
						// page hides it, which ends paging for this filter.
						if(totalerecensioni==limite)
						{
							more_button.setVisibility(View.VISIBLE);
						}
						else
						{
							more_button.setVisibility(View.GONE);
						}
						
						if(result.equals("error"))
						{
							more_button.setVisibility(View.GONE);
						}
						progressDialog.dismiss();
					}					
					else
					{
						progressDialog.dismiss();
						CharSequence okButton = "OK"; 
		   			    AlertDialog.Builder resultAlert = new AlertDialog.Builder(RecensioniUtenteActivity.this);
		   			    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		   			    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener(){
		   			        @Override
		   			        public void onClick(DialogInterface dialog, int which) {
		   			            dialog.dismiss();
		   			        }
		   			    });
		   			    AlertDialog alert = resultAlert.create();
		   			    alert.show();
					}
					// With rows loaded by an earlier page this check is false; it fires only if
					// the lists were still empty.
					if(recensione_id.size() == 0)
					{
						 Toast.makeText(RecensioniUtenteActivity.this, "Non sono presenti recensioni", Toast.LENGTH_LONG).show();
					}
				}  	 
			}.execute(); 		
		}		 
		else
		{
			Toast.makeText(RecensioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Appends the next page of event reviews. idpiuvecchioeventi is posted under the key
	 * "idpiuvecchio", and each row is tagged "evento" and moves that same cursor forward.
	 */
	public void moreRecensioniEventi() { 
		if(((Global) getApplication()).isOnline()==true)
		{  					    
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {  
				ProgressDialog progressDialog;
				// Ids are buffered apart from recensione_id, so getCount does not change until
				// onPostExecute merges them.
				ArrayList<Integer> nuove_recensione_id = new ArrayList<Integer>();
				@Override
				protected void onPreExecute() { 
					//updating progressbar in UI thread
					progressDialog = ProgressDialog.show(RecensioniUtenteActivity.this, "", "Caricamento...");
				}    							
				@Override
				protected HttpResponse doInBackground( Integer... params) { 		
						HttpResponse response = null;
					try{
		
						String APIurl = ((Global) getApplication()).TUTTOVEGAN_PATH+"/estrairecensionieventiutentemore.php";		
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();  		
						HttpPost request = new HttpPost(APIurl); 
						
				     	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
					    // The events cursor is sent under the same field name the category paging
					    // uses for idpiuvecchio.
					    nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchioeventi+""));
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
					    response = httpClient.execute(request);
					    }				    																
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
			    	}
					try{
						BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						 String line = null;			
						  totalerecensioni = 0;				
					     while ((line = r.readLine()) != null) {
					    	 if(line.equals("") == false)
					    	 {	
							 Log.d(TAG,TAG+"line: "+line);
							 JSONArray ja = new JSONArray(line);
								for(int i=0;i<ja.length();i++)
								{ 
								    JSONObject jo = (JSONObject)ja.get(i); 
								    nuove_recensione_id.add(jo.getInt("idrecensione"));
								    struttura_id.add(jo.getInt("idstruttura"));
								    recensione_testo.add(jo.getString("testo"));
								    recensione_data.add(jo.getString("data"));
								    recensione_periodo.add(jo.getString("periodo"));
								    recensione_voto.add(jo.getInt("voto"));
								    recensione_titolo.add(jo.getString("titolo"));
								    recensione_risposta.add(jo.getString("risposta"));
								    tipo_struttura.add(jo.getString("categoriastruttura"));
								    nome_struttura.add(jo.getString("nomestruttura")); 
								    citta_struttura.add(jo.getString("comune")+" ("+jo.getString("provincia")+")");
								    tipo.add("evento");  
								    // After the loop this holds the last event row's id, which the
								    // next call sends.
								    idpiuvecchioeventi = jo.getInt("idrecensione");
								    totalerecensioni++;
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
					return response; 
				}  
				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(HttpResponse result) {
					if (result != null){
						// Merging the ids lines recensione_id up with the lists filled in the
						// background, so every counted position has its other fields.
						recensione_id.addAll(nuove_recensione_id);
						recensioniAdapter.notifyDataSetChanged();	
						if(totalerecensioni==limite)
						{
							more_button.setVisibility(View.VISIBLE);
						}
						else
						{
							more_button.setVisibility(View.GONE);
						}
						
						if(result.equals("error"))
						{
							more_button.setVisibility(View.GONE);
						}
						progressDialog.dismiss();
					}					
					else
					{
						progressDialog.dismiss();
						CharSequence okButton = "OK"; 
		   			    AlertDialog.Builder resultAlert = new AlertDialog.Builder(RecensioniUtenteActivity.this);
		   			    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		   			    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener(){
		   			        @Override
		   			        public void onClick(DialogInterface dialog, int which) {
		   			            dialog.dismiss();
		   			        }
		   			    });
		   			    AlertDialog alert = resultAlert.create();
		   			    alert.show();
					}
					if(recensione_id.size() == 0)
					{
						 Toast.makeText(RecensioniUtenteActivity.this, "Non sono presenti recensioni", Toast.LENGTH_LONG).show();
					}
				}  	 
			}.execute(); 		
		}		 
		else
		{
			Toast.makeText(RecensioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Appends the next mixed page, sending both cursors and id_categoria "tutte". Unlike the other
	 * "more" loaders, doInBackground only collects the JSON objects, and every shared list and
	 * cursor is updated in onPostExecute on the UI thread.
	 */
	public void moreRecensioniTutte() { 
		// A new buffer for each call; it is final so the anonymous task can fill it in the
		// background and read it in onPostExecute.
		final ArrayList<JSONObject> righe = new ArrayList<JSONObject>();
		if(((Global) getApplication()).isOnline()==true)
		{  					    
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {  
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() { 
					//updating progressbar in UI thread
					progressDialog = ProgressDialog.show(RecensioniUtenteActivity.this, "", "Caricamento...");
				}    							
				@Override
				protected HttpResponse doInBackground( Integer... params) { 		
						HttpResponse response = null;
					try{
		
						String APIurl = ((Global) getApplication()).TUTTOVEGAN_PATH+"/estrairecensionitutteutentemore.php";		
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();  		
						HttpPost request = new HttpPost(APIurl); 
						
				     	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
					    nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchio+""));
					    // Both cursors go to the server, so struttura and evento rows each
					    // continue from their own last id.
					    nameValuePairs.add(new BasicNameValuePair("idpiuvecchioeventi", idpiuvecchioeventi+""));
					    nameValuePairs.add(new BasicNameValuePair("id_categoria", "tutte"));
					    request.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
					    response = httpClient.execute(request);
					    }				    																
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
			    	}
					try{
						BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						 String line = null;			
						  // Zeroed here but counted up in onPostExecute, where the rows are turned
						  // into list entries.
						  totalerecensioni = 0;				
					     while ((line = r.readLine()) != null) {
					    	 if(line.equals("") == false)
					    	 {	
							 Log.d(TAG,TAG+"line: "+line);
							 JSONArray ja = new JSONArray(line);
								for(int i=0;i<ja.length();i++)
								{ 
								    // Only the raw objects are kept here; field extraction waits
								    // for the UI thread.
								    righe.add((JSONObject)ja.get(i)); 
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
					return response; 
				}  
				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(HttpResponse result) {
					if (result != null){
						try{
							// The rows are parsed on the UI thread, so the adapter never sees the
							// lists change part-way through a page.
							for(JSONObject jo : righe)
							{ 
							    recensione_id.add(jo.getInt("idrecensione"));
							    struttura_id.add(jo.getInt("idstruttura"));
							    recensione_testo.add(jo.getString("testo"));
							    recensione_data.add(jo.getString("data"));
							    recensione_periodo.add(jo.getString("periodo"));
							    recensione_voto.add(jo.getInt("voto"));
							    recensione_titolo.add(jo.getString("titolo"));
							    recensione_risposta.add(jo.getString("risposta"));
							    tipo_struttura.add(jo.getString("categoriastruttura"));
							    nome_struttura.add(jo.getString("nomestruttura")); 
							    citta_struttura.add(jo.getString("comune")+" ("+jo.getString("provincia")+")");
							    // Same routing as initializeTutte: exactly "struttura" moves
							    // idpiuvecchio and any other tipo moves idpiuvecchioeventi, each
							    // cursor ending at the last id of its kind.
							    if(jo.getString("tipo").equals("struttura"))
							    {
							    idpiuvecchio = jo.getInt("idrecensione");
							    }
							    else
							    {	
							    idpiuvecchioeventi = jo.getInt("idrecensione");
							    }
							    tipo.add(jo.getString("tipo")); 
							    totalerecensioni++;
							}
						}
						catch (JSONException e) {
							e.printStackTrace();
						}
						recensioniAdapter.notifyDataSetChanged();	
						// totalerecensioni now counts the rows added above; for example 25
						// buffered rows that all parse keep more_button visible.
						if(totalerecensioni==limite)
						{
							more_button.setVisibility(View.VISIBLE);
						}
						else
						{
							more_button.setVisibility(View.GONE);
						}
						
						if(result.equals("error"))
						{
							more_button.setVisibility(View.GONE);
						}
						progressDialog.dismiss();
					}					
					else
					{
						progressDialog.dismiss();
						CharSequence okButton = "OK"; 
		   			    AlertDialog.Builder resultAlert = new AlertDialog.Builder(RecensioniUtenteActivity.this);
		   			    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		   			    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener(){
		   			        @Override
		   			        public void onClick(DialogInterface dialog, int which) {
		   			            dialog.dismiss();
		   			        }
		   			    });
		   			    AlertDialog alert = resultAlert.create();
		   			    alert.show();
					}
					if(recensione_id.size() == 0)
					{
						 Toast.makeText(RecensioniUtenteActivity.this, "Non sono presenti recensioni", Toast.LENGTH_LONG).show();
					}
				}  	 
			}.execute(); 		
		}		 
		else
		{
			Toast.makeText(RecensioniUtenteActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Looks up a generated resource id by its field name through reflection, for example a
	 * drawable name built in getView. It returns -1 when the lookup fails.
	 */
	public static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getDeclaredField(resName);
            Log.d("question","layout "+idField);
            // Resource ids are static int fields, so getInt(null) reads the value with no
            // instance.
            return idField.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
	
	/**
	 * Reads the activity's parallel lists directly by position; it keeps no data of its own, so
	 * notifyDataSetChanged after the lists change is enough to refresh it.
	 */
	public class ListRecensioniAdapter extends BaseAdapter{
		
		/**
		 * The context argument is not stored; the adapter uses the outer activity's inflater and
		 * resources instead.
		 */
		public ListRecensioniAdapter(Context context) {
		}
 	 
		@Override
		public int getCount() {
			// recensione_id is the only list that sets the row count; the "more" loaders grow it
			// last so the other lists are never shorter when a page is merged.
			return recensione_id.size();
		} 
 
		@Override
		public Object getItem(int position) {
			// Item lookups through the adapter return null and id 0; row data comes only from the
			// outer lists.
			return null;
		}
 
		@Override
		public long getItemId(int position) {
			return 0;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			try {
			    // A new row is inflated on every call and convertView is never reused, so each row
			    // starts from the layout's default state and no view state carries over from
			    // another position.
			    convertView = getLayoutInflater().inflate(R.layout.profilo_recensione_row, null);
			    convertView.setClickable(true);
			    Log.d(TAG,"position:"+position);
			    TextView struttura_nome = (TextView)convertView.findViewById(R.id.struttura_nome);
			    struttura_nome.setText(nome_struttura.get(position));
			    TextView struttura_citta = (TextView)convertView.findViewById(R.id.struttura_citta);
			    struttura_citta.setText(citta_struttura.get(position));
			    TextView titolo = (TextView)convertView.findViewById(R.id.recensione_titolo);
			    titolo.setText(recensione_titolo.get(position));
			    TextView risposta = (TextView)convertView.findViewById(R.id.recensione_risposta);
			    // The reply is shown only when non-empty; an empty reply leaves the view's
			    // visibility as the layout defines it.
			    if(recensione_risposta.get(position).equals("")==false)
			    {
			    risposta.setText(recensione_risposta.get(position));
			    risposta.setVisibility(View.VISIBLE);
			    }
			    ImageView struttura_categoria = (ImageView)convertView.findViewById(R.id.struttura_categoria);
			    
			    int iconimage = 0;
			    // Any tipo other than exactly "struttura" falls through to the event prefix,
			    // including values from the "tutte" loaders.
			    if(tipo.get(position).equals("struttura"))
			    {
			    	// Drawable names are built from the category string: facilities use
			    	// "categoria_" plus the category, events use "categoria_evento_" plus the
			    	// category. If no such drawable exists, getResId returns -1 and the icon is
			    	// left unset.
			    	iconimage = getResId("categoria_"+tipo_struttura.get(position), R.drawable.class);
			    }
			    else
			    {
			    	iconimage = getResId("categoria_evento_"+tipo_struttura.get(position), R.drawable.class);
			    }
			    Log.d(TAG,TAG+"tipo struttura "+tipo_struttura.get(position));
			    // -1 comes from getResId when no drawable has the built name, and then the icon
			    // view keeps its layout default.
			    if(iconimage != -1)
			    {
			    struttura_categoria.setImageDrawable(getResources().getDrawable(iconimage));
			    }
			    // The icon size is set to wrap content on every row, whichever drawable was set.
			    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);			    
				struttura_categoria.setLayoutParams(params); 
			    
			 // STARS			   
			    ImageView voto_1 = (ImageView)convertView.findViewById(R.id.voto_1);
			    ImageView voto_2 = (ImageView)convertView.findViewById(R.id.voto_2);
			    ImageView voto_3 = (ImageView)convertView.findViewById(R.id.voto_3);
			    ImageView voto_4 = (ImageView)convertView.findViewById(R.id.voto_4);
			    ImageView voto_5 = (ImageView)convertView.findViewById(R.id.voto_5);
			    
			    // Each review stores a whole-number vote, so decimali is always 0 here, add is
			    // always 0 and media ends equal to the vote; the half-star branches below can
			    // never match for these values. Example: vote 3 gives intero 3, decimali 0, add
			    // 0, media 3.0, so stars 1 to 3 are checked and stars 4 and 5 unchecked.
			    double media = recensione_voto.get(position);			    
			    int intero = (int) Math.abs(media);
			    float decimali = (float)(media - intero);
			    
			    float add;
			    if (decimali < 0.33) 
				{
			        add = 0;
			    } 
				else 
				{
			        if (decimali >= .33 && decimali < .66 ) 
					{
			            add = +0.5F; 
			        } 
					else 
					{
			            add = +1F;
			        }
			    }
			    
			    media = intero + add;
			    Log.d(TAG,"add:"+media);
							    
			    // Star k from 1 to 5 is unchecked when media is below k-1, half-checked when media
			    // is exactly k-1 plus 0.5, unchecked again when media is below k, and checked
			    // otherwise. Example: vote 0 leaves all five unchecked, and vote 5 checks all
			    // five.
			    if(media < 0) 			    	
			    {
			    	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			    }
			    else
			    {				    
				    if(media - 0 == 0.5)
				    {
				    	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				    }
				    else
				    {
				    	if(media < 1)
					    {
					    	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					    }
					    else
					    {
					    	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					    }
				    }
			    }
			    
			    if(media < 1) 			    	
			    {
			    	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			    }
			    else
			    {		
				    if(media - 1 == 0.5)
				    {
				    	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				    }
				    else
				    {
				    	if(media < 2)
					    {
					    	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					    }
					    else
					    {
					    	voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					    }
				    }
			    }
			    
			    if(media < 2) 			    	
			    {
			    	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			    }
			    else
			    {					
				    if(media - 2 == 0.5)
				    {
				    	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				    }
				    else
				    {
				    	if(media < 3)
					    {
					    	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));   
					    }
					    else
					    {
					    	voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					    }
				    }
			    }	
			    
			    if(media < 3) 			    	
			    {
			    	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			    }
			    else
			    {						
				    if(media - 3 == 0.5)
				    {
				    	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				    }
				    else
				    {
				    	if(media < 4)
					    {
					    	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					    }
					    else
					    {
					    	voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					    }
				    }
			    }
			    
			    if(media < 4) 			    	
			    {
			    	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			    }
			    else
			    {				    
				    if(media - 4 == 0.5)
				    {
				    	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				    }
				    else
				    {
				    	if(media < 5)
					    {
					    	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					    }
					    else
					    {
					    	voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					    }
				    }
			    }  
			    			    
			    TextView data = (TextView)convertView.findViewById(R.id.recensione_data);
			    // The period is shown when it differs from the review date and is not the zero
			    // value "0000-00-00"; otherwise the review's own timestamp is shown.
			    if(recensione_data.get(position).equals(recensione_periodo.get(position))==false && recensione_periodo.get(position).equals("0000-00-00")==false)
			    {
			    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				String dateString = recensione_periodo.get(position);
				// The period must match yyyy-MM-dd; otherwise ParseException skips the rest of the
				// row setup.
				Date date = sdf.parse(dateString);
	
				Calendar myCalendar = Calendar.getInstance();
				myCalendar.setTime(date);
				// Shows the Italian short month name, a dash and the year; the day is left out for
				// the period.
				data.setText(myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
				}
				else {
				// The review date is parsed with a time part, so a value holding only a date
				// throws ParseException here.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String dateString = recensione_data.get(position);
				Date date = sdf.parse(dateString);
	
				Calendar myCalendar = Calendar.getInstance();
				myCalendar.setTime(date);
				// Shown as day of month, Italian short month name and year, joined by dashes.
				data.setText(myCalendar.get(Calendar.DAY_OF_MONTH)+"-"+myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
				}
			    
			    // The text is set last, so a date parse failure above leaves the row without its
			    // review text.
			    TextView testo = (TextView)convertView.findViewById(R.id.recensione_testo);
			    testo.setText(recensione_testo.get(position));
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				Log.e(TAG,"voto:outofbound");
			}
			catch(IndexOutOfBoundsException e)
			{
				Log.e(TAG,"voto:outofbound");
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
	}
	
	/**
	 * Spinner entry pairing a filter id with its label; 0 and -1 are the fixed "Tutte" and
	 * "Eventi" entries, and other ids are server category ids.
	 */
	public class FiltroRecensioni { 
		
		  public int id = 0;
		  public String label = "";
		  
		  public FiltroRecensioni(int _id, String _label) {
		    this.id = _id;
		    this.label = _label;
		  }

		  @Override
		  public String toString() {
		    // ArrayAdapter puts this string in each spinner row, so the label is what the user
		    // sees.
		    return label;
		  }

		  public int getFiltroRecensioniId() {
		    return id;
		  }
		  
		  public String getFiltroRecensioniLabel() {
		    return label;
		  }
		  
		  @Override
		  public boolean equals(Object obj) {
			  FiltroRecensioni filtrorecensioni = (FiltroRecensioni) obj;
  
		      if (this.id == filtrorecensioni.id)
		      {
		          return true;
		      }
		      else
		      {
		          return false;
		      }
			}

}
}
