/*
 * Shows a scrolling list of offers for one town and structure type, read from the server as JSON,
 * and opens a detail screen when a row is tapped. onCreate reads the town and type from the
 * launching intent, attaches ListAdapter and calls initialize, which empties the parallel lists
 * and posts a first request in an AsyncTask. Both loaders parse the response on the background
 * thread, then aggiungiOfferte appends the rows to the lists on the UI thread and the adapter is
 * refreshed. When getView draws the last row, it asks initializeVecchie for older offers beyond
 * idpiuvecchio until the stop flag is set.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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

public class OfferteListActivity extends BaseActivity {
	
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private ListView listview;
	private String TAG = "OfferteListActivity";
	/**
	 * Parallel lists: the same index in each list that aggiungiOfferte fills refers to one offer,
	 * and the size of offerta_id is the row count the adapter reports.
	 */
	private ArrayList<Integer> offerta_id = new ArrayList<Integer>();
	private ArrayList<Integer> struttura_id = new ArrayList<Integer>();
	private ArrayList<Double> offerta_prezzo = new ArrayList<Double>();
	private ArrayList<Double> offerta_risparmio = new ArrayList<Double>();
	private ArrayList<Integer> offerta_sconto = new ArrayList<Integer>();
	private ArrayList<String> offerta_scadenza = new ArrayList<String>();
	private ArrayList<String> offerta_descrizione = new ArrayList<String>();
	private ArrayList<String> offerta_condizioni = new ArrayList<String>();
	private ArrayList<Drawable> offerta_immagine = new ArrayList<Drawable>();
	/**
	 * Full image URLs, built from the server path and the IMG_OFFERTE folder; they are only passed
	 * on to the detail screen.
	 */
	private ArrayList<String> offerta_immagine_stringa = new ArrayList<String>();
	private ArrayList<String> offerta_titolo = new ArrayList<String>();
	private ArrayList<Drawable> offerta_thumb = new ArrayList<Drawable>();
	/**
	 * Thumbnail URLs, built from the THUMB_OFFERTE folder; getView downloads each row's image from
	 * here.
	 */
	private ArrayList<String> offerta_thumb_stringa = new ArrayList<String>();
    private ArrayList<String> offerta_inizio = new ArrayList<String>();
    private ArrayList<String> offerta_struttura_tipo = new ArrayList<String>();
	private ListAdapter myAdapter;
    
	private int currentIndex = 0;
	private int comune_id;
	private String comune_nome;
	private TextView citta_nome;
	/**
	 * Structure type from the intent; sent as tipostruttura and forwarded to the detail screen.
	 */
	private int tipo;
    /**
     * idofferta of the first row of the last JSON array read by the initial load.
     */
    private int idpiurecente = 0;
    /**
     * idofferta of the last row received so far; it is sent as idpiuvecchio so the server can
     * return offers beyond it, and both loaders update it.
     */
    private int idpiuvecchio = 0;
    /**
     * Set to 1 when paging must end: an older-offers reply holds only ids already listed (an empty
     * array counts) or is not valid JSON. initialize resets it to 0.
     */
    private int stop = 0;
    /**
     * Page size sent to both endpoints; getView only asks for more once at least this many rows
     * are listed, so a first load with fewer than 3 rows never pages.
     */
    private int limite = 3;
    /**
     * Number of rows in the current older-offers reply whose id is already listed; compared with
     * the array length to decide stop.
     */
    private int noresults = 0;
	
    private Button user_menu_icon;
	private LinearLayout home_icon;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offerte_list);
		super.onCreateDrawer();
		
        user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);
        
        //rileva il touch su home_icon
        home_icon = (LinearLayout)findViewById(R.id.home_icon);
        // The layout may lack home_icon, so its listener is only attached when the view exists.
        if(home_icon != null){
	        home_icon.setOnClickListener(new View.OnClickListener(){
	        	@Override
	        	public void onClick(View arg0) {
	        		Intent i = new Intent(OfferteListActivity.this, MenuActivity.class);
	        		// CLEAR_TOP finishes the activities above an existing MenuActivity instance
	        		// instead of stacking a new one on top.
	        		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		startActivity(i);
	        	}
	        });
        }
		
		listview = (ListView)findViewById(R.id.list);
    	// getExtras() returns null when the launching intent has no extras, so callers must supply
    	// tipo, comune_id and comune_nome; Bundle.getInt gives 0 for a missing key.
    	Bundle extras = getIntent().getExtras();
		this.tipo = extras.getInt("tipo");	
		this.comune_id = extras.getInt("comune_id");
		this.comune_nome = extras.getString("comune_nome");
		
		citta_nome = (TextView)findViewById(R.id.citta_nome);
		citta_nome.setText(this.comune_nome);
		
		// The adapter reads the shared lists directly, so it can be attached before any data
		// arrives; getCount stays 0 until the first load finishes.
		myAdapter = new ListAdapter(this);
		listview.setAdapter(myAdapter);
		
		initialize(0);
	}
	
	/**
	 * Restarts the list from the newest offers. It clears every list and stop first so the adapter
	 * starts empty, then, if online, fetches one page in the background. The from argument is not
	 * read.
	 */
	private void initialize(int from){
        
		//svuoto gli array
		this.stop = 0;
		this.offerta_id.clear();
		this.struttura_id.clear();
		this.offerta_prezzo.clear();
		this.offerta_risparmio.clear();
		this.offerta_sconto.clear();
		this.offerta_scadenza.clear();
		this.offerta_descrizione.clear();
		this.offerta_condizioni.clear();
		this.offerta_immagine.clear();
		this.offerta_immagine_stringa.clear();
		this.offerta_titolo.clear();
		this.offerta_thumb.clear();
		this.offerta_thumb_stringa.clear();
        this.offerta_inizio.clear();
        this.offerta_struttura_tipo.clear();
		
		// When offline only a toast appears and the lists stay empty.
		if(((Global)getApplication()).isOnline()){
			// Filled on the background thread and read only in onPostExecute; AsyncTask runs that
			// after doInBackground returns, so the UI thread sees the complete list.
			final List<JSONObject> righe = new ArrayList<JSONObject>();
	        AsyncTask<Integer, HttpResponse, HttpResponse> mioasyncinput = new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	        	
	        	ProgressDialog progressDialog;
	        	HttpResponse result;
	        	
	        	@Override
	            protected void onPreExecute() {
	                progressDialog = ProgressDialog.show(OfferteListActivity.this, "", "Caricamento...");
	            }
	            
	            @Override
	        	protected HttpResponse doInBackground(Integer... params) {
	            	
	            	try {

	                	
						String APIurl = Global.TUTTOVEGAN_PATH+"/estraioffertepercomune.php";
	            		HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
		                 HttpPost httppost = new HttpPost(APIurl);

		                 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		                 nameValuePairs.add(new BasicNameValuePair("idcomune",""+comune_id));
		                 nameValuePairs.add(new BasicNameValuePair("tipostruttura",""+tipo));
		                 nameValuePairs.add(new BasicNameValuePair("limite",""+limite));
		                 
                         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		                 // result is stored before parsing, so a later IOException or
		                 // JSONException still returns a non-null response. onPostExecute then
		                 // shows the rows parsed so far, and the error dialog appears only when no
		                 // response arrived.
		                 result = httpClient.execute(httppost);
						
						String line = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));
						
				        // Each non-empty line of the body is parsed as its own JSON array. With
				        // several lines, rows are added to righe in order and idpiuvecchio ends at
				        // the last row of the last array.
				        while((line = reader.readLine()) != null){
				        	
				        	Log.d(TAG,"lineestrai:"+line);

				        	if(!line.equals("")){
			        			JSONArray ja = new JSONArray(line);
			        			Log.d(TAG,"tot json:"+ja.length());
			        			for(int i = 0;i<ja.length();i++){
			        				JSONObject jo = (JSONObject)ja.get(i);
                                    // Example: an array with ids 42, 40, 37 sets idpiurecente to
                                    // 42 and idpiuvecchio to 37.
                                    if(i == 0){
                                        OfferteListActivity.this.idpiurecente = jo.getInt("idofferta");
                                    }
                                    if(i == (ja.length()-1)){
                                        OfferteListActivity.this.idpiuvecchio = jo.getInt("idofferta");
                                    }
                                    
			        				righe.add(jo);
									Log.d(TAG,"entro loop "+i+"-"+jo.getInt("idofferta"));
			        				
			        			}
				        	}
				        }
	
	            	} catch (MalformedURLException e) {
						e.printStackTrace();
						return result;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
	            		return result;
					} catch (IllegalStateException e) {
						e.printStackTrace();
		            	return result;
						
					}catch (IOException e) {
						e.printStackTrace();
		            	return result;
						
					} catch (JSONException e) {
						e.printStackTrace();
		            	return result;
						
					}
	            	
	            	
	            	return result;
	        	}
	            
	        	@Override
	            protected void onPostExecute(HttpResponse result) {
					
					Log.d(TAG,"voto:entrato");
	            	
					if(result != null){
						
						// le righe lette vengono copiate nelle liste dell'adapter sul thread UI
						aggiungiOfferte(righe);
						
						//nascondi la progressdialog
						myAdapter.notifyDataSetChanged();
						Log.d(TAG,"length:"+offerta_id.size());
	            		progressDialog.dismiss();	
				        
	            	}else{
	            		progressDialog.dismiss();
							
						// The alert only dismisses itself; no retry is offered, and the lists keep
						// whatever they held.
						final CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(OfferteListActivity.this);
					    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
			            resultAlert.setNeutralButton(okButton,
			            		new DialogInterface.OnClickListener() {
							    	
							    	@Override
							    	public void onClick(DialogInterface dialog, int which)
							    	{
							    		dialog.dismiss();
							    	}
			 			});
				    		
				    		AlertDialog alert = resultAlert.create();
				    		alert.show();
						
	            		
	            	}
				}
	        };
	        // No parameters are passed; doInBackground reads comune_id, tipo and limite from the
	        // activity fields.
	        mioasyncinput.execute();
		}else{
			
        	Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();

		}
	}
	
	/**
	 * Appends the next page of older offers. It posts idpiuvecchio along with town, type and
	 * limite, skips ids already in offerta_id, and sets stop when nothing new comes back. Unlike
	 * initialize it keeps the existing rows, and its righe list belongs to each task instance.
	 */
	private void initializeVecchie(){
        
		if(((Global)getApplication()).isOnline()){
	        AsyncTask<Integer, HttpResponse, HttpResponse> mioasyncinput = new AsyncTask<Integer, HttpResponse, HttpResponse>(){
	        	
	        	ProgressDialog progressDialog;
	        	ArrayList<JSONObject> righe = new ArrayList<JSONObject>();
	        	HttpResponse result;
	        	
	        	@Override
	            protected void onPreExecute() {
	                progressDialog = ProgressDialog.show(OfferteListActivity.this, "", "Caricamento...");
	            }
	            
	            @Override
	        	protected HttpResponse doInBackground(Integer... params) {
	            	
	            	try {

	                	
						String APIurl = Global.TUTTOVEGAN_PATH+"/estraioffertepercomunepiuvecchie.php";
	            		HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
		                 HttpPost httppost = new HttpPost(APIurl);

		                 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

		                 nameValuePairs.add(new BasicNameValuePair("idcomune",""+comune_id));
		                 nameValuePairs.add(new BasicNameValuePair("tipostruttura",""+tipo));
		                 nameValuePairs.add(new BasicNameValuePair("limite",""+limite));
                         // Example: with ids 42, 40, 37 listed, idpiuvecchio is 37; a reply of 35,
                         // 33, 30 is appended and moves idpiuvecchio to 30.
                         nameValuePairs.add(new BasicNameValuePair("idpiuvecchio",""+idpiuvecchio));
		                 
                         httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		                 result = httpClient.execute(httppost);
						
						String line = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader(result.getEntity().getContent(), "UTF-8"));
                        // Reset once per request, not once per line, so with several response
                        // lines the count keeps growing across arrays.
                        noresults = 0;
				        while((line = reader.readLine()) != null){
				        	Log.d(TAG,"line:"+line);

				        	if(!line.equals("")){
			        			JSONArray ja = new JSONArray(line);
			        			for(int i = 0;i<ja.length();i++){
			        				JSONObject jo = (JSONObject)ja.get(i);
			        				
			        				// idpiuvecchio moves forward even when that last row is a
			        				// duplicate, so the next request starts beyond it.
			        				if(i == (ja.length()-1)){
		                                OfferteListActivity.this.idpiuvecchio = jo.getInt("idofferta");
		                            }
			        				
			        				// indexOf scans the listed ids one by one; an id already
			        				// present is counted instead of being added again.
			        				if(OfferteListActivity.this.offerta_id.indexOf(jo.getInt("idofferta")) < 0){
			        					righe.add(jo);
			        				}else{
			        					OfferteListActivity.this.noresults++;
			        				}
			        				
			        			}
			        			// Example: a reply holding only 37, already listed, gives
			        			// noresults 1, equal to length 1, so stop becomes 1. An empty
			        			// array gives 0 equal to 0 and also ends paging.
			        			if(OfferteListActivity.this.noresults == ja.length()){
                                    OfferteListActivity.this.stop = 1;
                                }
				        	}
				        }
	
	            	} catch (MalformedURLException e) {
						e.printStackTrace();
						return result;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
	            		return result;
					} catch (IllegalStateException e) {
						e.printStackTrace();
		            	return result;
						
					}catch (IOException e) {
						e.printStackTrace();
		            	return result;
						
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply that is not a JSON array also ends paging, so getView makes no
						// further requests.
						OfferteListActivity.this.stop = 1;
		            	return result;
						
					}
	            	
	            	
	            	return result;
	        	}
	            
	        	@Override
	            protected void onPostExecute(HttpResponse result) {
					
					Log.d(TAG,"voto:entrato");
	            	
					if(result != null){
						
						//nascondi la progressdialog
						aggiungiOfferte(righe);
						// notifyDataSetChanged makes the ListView call getCount and getView again,
						// which can start the next page when the new last row is drawn.
						myAdapter.notifyDataSetChanged();
						Log.d(TAG,"length:"+offerta_id.size());
	            		progressDialog.dismiss();	
				        
	            	}else{
	            		progressDialog.dismiss();
							
						final CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(OfferteListActivity.this);
					    resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
			            resultAlert.setNeutralButton(okButton,
			            		new DialogInterface.OnClickListener() {
							    	
							    	@Override
							    	public void onClick(DialogInterface dialog, int which)
							    	{
							    		dialog.dismiss();
							    	}
			 			});
				    		
				    		AlertDialog alert = resultAlert.create();
				    		alert.show();
						
	            		
	            	}
				}
	        };
	        mioasyncinput.execute();
		}else{
			
        	Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();

		}
	}
	/** Copies the offers a task read into the adapter's lists; called on the UI thread. */
	private void aggiungiOfferte(List<JSONObject> righe){
		// A JSONException stops the copy at the failing row, and the rows before it stay in the
		// lists. Image and thumbnail file names are joined to the server path with their folders.
		try {
			for(JSONObject jo : righe){
				offerta_id.add(jo.getInt("idofferta"));
				struttura_id.add(jo.getInt("idstruttura"));
				offerta_prezzo.add(jo.getDouble("prezzo"));
				offerta_risparmio.add(jo.getDouble("risparmio"));
				offerta_sconto.add(jo.getInt("sconto"));
				offerta_scadenza.add(jo.getString("scadenza"));
				offerta_descrizione.add(jo.getString("descrizione"));
				offerta_condizioni.add(jo.getString("condizioni"));
				offerta_immagine_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_OFFERTE/"+jo.getString("offertaimmagine"));
				offerta_titolo.add(jo.getString("titolo"));
				offerta_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/THUMB_OFFERTE/"+jo.getString("offerta_thumb"));
				offerta_inizio.add(jo.getString("inizio_offerta"));
				offerta_struttura_tipo.add(jo.getString("tipo"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows are built and clicked by position index into the activity's lists; getItem and
	 * getItemId return fixed values.
	 */
	public class ListAdapter extends BaseAdapter {
		
		
	    public ListAdapter(Context c) {
	    }

	    public int getCount() {
	        return offerta_id.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {

	    	// Drawing the last row triggers paging. With 3 rows listed, position 2 starts
	    	// initializeVecchie while stop is 0. With 2 rows listed, nothing is requested.
	    	if(position == (offerta_id.size()-1) && stop == 0 && offerta_id.size() >= limite){
	    		initializeVecchie();
            }
	    	
	    	View view = convertView;
	    	try {
            
	    		// A new row is inflated on every call, so each returned view and its ImageView are
	    		// fresh.
	    		view = getLayoutInflater().inflate(R.layout.offerta_row, null);
	    		view.setClickable(true);
	    		
	    		Log.d(TAG,"position:"+position);
	    		// Copied into a final local so the click listener and the download thread can read
	    		// it.
	    		final int myposition = position;
	    		
	    		view.setOnClickListener(new View.OnClickListener(){
	
	            	@Override
	            	public void onClick(View v) {
						
						// Price and saving are sent as strings through String.valueOf, so 12.5
						// arrives as "12.5"; the other values keep their types.
						Intent i = new Intent(OfferteListActivity.this, OffertaActivity.class);
						i.putExtra("offerta_id", offerta_id.get(myposition));
						i.putExtra("struttura_id", struttura_id.get(myposition));
						i.putExtra("offerta_prezzo", String.valueOf(offerta_prezzo.get(myposition)));
						i.putExtra("offerta_risparmio", String.valueOf(offerta_risparmio.get(myposition)));
						i.putExtra("offerta_sconto", offerta_sconto.get(myposition));
						i.putExtra("offerta_scadenza", offerta_scadenza.get(myposition));
						i.putExtra("offerta_descrizione", offerta_descrizione.get(myposition));
						i.putExtra("offerta_condizioni", offerta_condizioni.get(myposition));
						i.putExtra("offerta_immagine", offerta_immagine_stringa.get(myposition));
						i.putExtra("offerta_titolo", offerta_titolo.get(myposition));
						i.putExtra("offerta_thumb", offerta_thumb_stringa.get(myposition));
						i.putExtra("offerta_inizio", offerta_inizio.get(myposition));
						i.putExtra("tipo", tipo);
	    			    i.putExtra("pulsante", true);

						startActivity(i);
						
	            	}
	            });
	            
	            //nome offerta
	            TextView nome = (TextView)view.findViewById(R.id.nome_offerta);
	            nome.setText(offerta_titolo.get(position));
	            
	            //prezzo offerta
	            TextView prezzo = (TextView)view.findViewById(R.id.prezzo_offerta);
	            // %.2f follows the default locale. Under a comma-decimal locale, 12.0 becomes
	            // "12,00" and the replace trims it to "12", while 12.5 stays "12,50". Under a
	            // dot-decimal locale nothing is trimmed. The euro sign comes from the HTML entity.
	            prezzo.setText(String.format("%.2f",offerta_prezzo.get(position)).replace(",00","")+" "+Html.fromHtml("&euro;"));
	            
	            //sconto offerta
	            TextView sconto = (TextView)view.findViewById(R.id.sconto_offerta);
	            // The discount is an integer, so 20 shows as "20%".
	            sconto.setText(offerta_sconto.get(position)+"%");
	            
	            //data offerta
				 String myFormat = "yyyy-MM-dd";
				 // The expiry is expected as yyyy-MM-dd; if parsing fails, date stays null and the
				 // row keeps the layout's date text.
				 SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
				 String dateString = offerta_scadenza.get(position);
				 Date date = null;
				 try {
					date = sdf.parse(dateString);
				} catch (ParseException e1) {
					
					e1.printStackTrace();
				}
				 if(date != null){
				 Calendar myCalendar = Calendar.getInstance();
				 myCalendar.setTime(date);
		            TextView scadenza = (TextView)view.findViewById(R.id.data_offerta);
		            
					 String daystring = myCalendar.get(Calendar.DAY_OF_MONTH)+"";
					 // Day and month are zero-padded to two digits, so day 5 shows as 05.
					 if(myCalendar.get(Calendar.DAY_OF_MONTH) < 10){
						 daystring = "0"+daystring;
					 }
		            
					 // Calendar.MONTH counts from 0, hence the +1.
					 String monthstring = (myCalendar.get(Calendar.MONTH) + 1)+"";
					 if((myCalendar.get(Calendar.MONTH) + 1) < 10){
						 monthstring = "0"+monthstring;
					 }
					
					 // Characters 2 to 4 of a four-digit year are its last two digits, giving the
					 // form dd/MM/yy.
					 String yearstring = (myCalendar.get(Calendar.YEAR)+"").substring(2, 4);
		            
		            scadenza.setText(daystring+"/"+monthstring+"/"+yearstring);
				 }
		            
		            //risparmio offerta
		            TextView risparmio = (TextView)view.findViewById(R.id.risparmio_offerta);
		            // Same locale-dependent formatting and trimming as the price above.
		            risparmio.setText(String.format("%.2f",offerta_risparmio.get(position)).replace(",00","")+" "+Html.fromHtml("&euro;")+"");
		            
		            
		            //immagine offerta
		            final ImageView thumb = (ImageView)view.findViewById(R.id.thumb_offerta);
		            
		    		// Each drawn row starts its own thread to download its thumbnail, because
		    		// Android does not allow network I/O on the UI thread. The image is handed
		    		// back through runOnUiThread, since views may only be changed there.
		    		new Thread(new Runnable() {
		    			
		    			Drawable immagine_d;
		    			URL immagine_u;

						@Override
						public void run() {
							try {
								immagine_u = new URL(offerta_thumb_stringa.get(myposition));
								// createFromStream returns null when the data cannot be decoded;
								// the instanceof check below also rejects null.
								immagine_d = Drawable.createFromStream(immagine_u.openStream(),"src");
								
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										// Only a drawable decoded to a bitmap is shown; otherwise
										// the thumbnail is left empty.
										if(!(immagine_d instanceof BitmapDrawable)){
											return;
										}
										BitmapDrawable bd = (BitmapDrawable) immagine_d;
										int h=bd.getBitmap().getWidth();
										int v=bd.getBitmap().getHeight();
										thumb.setImageDrawable(immagine_d);
										// CENTER_CROP scales the image to fill the view and cuts
										// off what overflows on the longer side.
										thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
									}
								});
								
							} catch (MalformedURLException e) {
								// Download failures are only logged, and the thumbnail stays
								// empty.
								Log.d(TAG,"problemi1");
								e.printStackTrace();
							} catch (IOException e) {
								Log.d(TAG,"problemi2");
								e.printStackTrace();
							}
							
						}
					}).start();
	            return view;
            
            } catch (ArrayIndexOutOfBoundsException e) {
                // An index error while filling the row is logged, and the partly filled view is
                // still returned.
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
            	e.printStackTrace();
            }
	    	
            return view;
	    }
	}

}
