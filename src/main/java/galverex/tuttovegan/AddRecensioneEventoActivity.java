/*
 * Collects a ring rating, a title and a body for a review of one event, whose id and title arrive
 * as intent extras, and shows live character counters while the user types. saveRecensione checks
 * the inputs in a fixed order and then asks the user to accept a declaration. Only after
 * acceptance does inviaRecensione post the review, with the stored user's credentials, on an
 * AsyncTask. The JSON reply picks the closing dialog, and on success the caller gets back whether
 * to upload a photo along with the new review id. saved_voto, final_titolo and final_testo are
 * written on the UI thread and read by the background request.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRecensioneEventoActivity extends BaseActivity {
	private static String TAG = "AddRecensioneEventoActivity";
	/**
	 * Created with the activity as context; the background request reads the logged-in user's
	 * username, password and id from it.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private Button user_menu_icon;
	private LinearLayout home_icon;
	private int evento_id;
	private TextView evento_titolo;
	/**
	 * Written by the rating bar listener; 0 means no rating has been chosen, which saveRecensione
	 * rejects.
	 */
	private float saved_voto = 0;
	private EditText recensione_titolo;
	private EditText recensione_testo;
	private TextView titolo_caratteri;
	private TextView testo_caratteri;
	private ImageView testo_caratteri_ok;
	/**
	 * Filled by saveRecensione from the text fields so the background task can send the title and
	 * body without reading the views.
	 */
	private String final_titolo;
	private String final_testo;
	/**
	 * Reference lengths for the counters. The title counter counts down from 30, and the body
	 * counter counts down to 50, the same minimum that saveRecensione checks with its own literal.
	 */
	private int titolo_chars = 30;
	private int testo_chars = 50;
	private RatingBar rb;
	AlertDialog.Builder ab;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_recensione_evento);
		super.onCreateDrawer(); 
		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		if(home_icon!=null){
			home_icon.setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					Intent i = new Intent(AddRecensioneEventoActivity.this,MenuActivity.class);
					// With CLEAR_TOP, an existing MenuActivity in the back stack is brought
					// forward and the activities above it are finished, so no new copy is stacked.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
	    	});
		}
		
		// The launching intent must carry extras: evento_id (an int, 0 if missing) and
		// evento_titolo for the header.
		Bundle extras = getIntent().getExtras(); 
		evento_id = extras.getInt("evento_id");
		evento_titolo = (TextView) findViewById(R.id.evento_titolo);
		evento_titolo.setText(extras.getString("evento_titolo"));
		
		recensione_titolo = (EditText) findViewById(R.id.recensione_titolo);
		recensione_testo = (EditText) findViewById(R.id.recensione_testo);
		
		rb = (RatingBar) findViewById(R.id.rings_rating);
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
            public void onRatingChanged(RatingBar ratingBar,float rating, boolean fromUser) {
            	// Stores every change, whether it comes from the user or from code, so saved_voto
            	// always mirrors the bar.
            	saved_voto = rating; 
            }
        });
		
        titolo_caratteri = (TextView) findViewById(R.id.titolo_caratteri);
        testo_caratteri = (TextView) findViewById(R.id.testo_caratteri);
        testo_caratteri_ok = (ImageView) findViewById(R.id.testo_caratteri_ok);
        
		recensione_titolo.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Remaining = 30 minus the current length. With 12 characters the label shows 18
				// in black, and with 30 it shows 0 in red. Past 30 the value is negative and the
				// label keeps its last value.
				String testo = recensione_titolo.getText().toString();
				int len = testo.length();
				int chars = titolo_chars - len;
				if(chars>=0){
					titolo_caratteri.setText(""+chars);
					if(chars==0){
						titolo_caratteri.setTextColor(AddRecensioneEventoActivity.this.getResources().getColor(R.color.rosso));
					}else{
						titolo_caratteri.setTextColor(AddRecensioneEventoActivity.this.getResources().getColor(R.color.nero));
					}
				}
				Log.d(TAG,"chars entro "+ chars);
			}
		});
		
		recensione_testo.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Remaining = 50 minus the length. With 20 characters the label shows 30. From 50
				// characters on, the number is hidden and the ok icon is shown instead.
				String testo = recensione_testo.getText().toString();
				int len = testo.length();
				int chars = testo_chars - len;
				if(chars>0){
					testo_caratteri.setText(""+chars);
					testo_caratteri_ok.setVisibility(View.GONE);
					testo_caratteri.setVisibility(View.VISIBLE);
				}else{
					testo_caratteri_ok.setVisibility(View.VISIBLE);
					testo_caratteri.setVisibility(View.GONE);
				}
				Log.d(TAG,"chars entro "+ chars);
			}
		});
	}
	
	/**
	 * Public and taking a View so it can serve as a click handler. Only the first failing check
	 * sets the message. For example, a rating of 3, the title "Buono" and a 40-character body give
	 * "almeno 50".
	 */
	public void saveRecensione(View v) {
		String saved_titolo = recensione_titolo.getText().toString();
		String saved_testo = recensione_testo.getText().toString();
		
		final_titolo = saved_titolo;
		final_testo = saved_testo;
		
		boolean error = false;
		String alert_text = "";
				
		// A RatingBar reports 0 when no ring has been set, so this is how a missing vote is
		// detected.
		if(saved_voto==0){
			error = true;
			alert_text = "Devi inserire un voto per continuare";
		}else if(saved_titolo.length()==0){
			error = true;
			alert_text = "Devi inserire un titolo";
		}else if(saved_testo.length()<50){
			error = true;
			alert_text = "Devi inserire almeno 50 caratteri";
		}else if(saved_testo.length()>1000){
			error = true;
			alert_text = "Non puoi inserire più di 1000 caratteri";
		} 
		
		if(error){
			CharSequence okButton = "OK";
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
			resultAlert.setMessage(alert_text);
			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = resultAlert.create();
			alert.show();			
		}else{
			// Only "Accetto" leads to sending. "Annulla" closes the dialog and leaves the typed
			// fields as they are.
			CharSequence positiveButton = "Accetto";
			CharSequence negativeButton = "Annulla";
			
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
			resultAlert.setMessage("Inviando questa recensione dichiaro che ciò è frutto della mia esperienza e che rappresenta la mia autentica opinione su questa attività. Dichiaro inoltre di non avere relazioni personali o aziendali con tale attività e di non aver ricevuto incentivi o pagamenti per scrivere questa recensione.");
			resultAlert.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					inviaRecensione();
				}
			});
			resultAlert.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = resultAlert.create();
			alert.show();
		}
	}
	
	/**
	 * Sends nothing when Global reports no connection; the user sees a toast and can try again.
	 */
	private void inviaRecensione(){
		boolean online = ((Global)this.getApplication()).isOnline();
		if (online == true){
		
		new AsyncTask<Integer, String, String>() {
			ProgressDialog progressDialog;
	     
	        @Override
	        protected void onPreExecute() {
	        	// Runs on the UI thread before doInBackground, so the progress dialog covers the
	        	// whole request.
	        	progressDialog = ProgressDialog.show(AddRecensioneEventoActivity.this, "", "Invio in corso...");
	        }
	  
	        @Override
	        protected String doInBackground(Integer ... args) {
	        	try{
	        		String APIurl = Global.TUTTOVEGAN_PATH+"/inviarecensioneevento.php"; 
	        		Log.d(TAG, TAG + "recinvapi: " + APIurl);
	        		HttpClient httpClient = ((Global) AddRecensioneEventoActivity.this.getApplication()).getNewHttpClient();
	        		HttpPost request = new HttpPost(APIurl);
	        		// The 2 is only an initial capacity; the list grows as the seven form fields
	        		// are added.
	        		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        		
	        		nameValuePairs.add(new BasicNameValuePair("username",mydb.getUtenteUsername()));
	        		nameValuePairs.add(new BasicNameValuePair("password",mydb.getUtentePassword()));
        			nameValuePairs.add(new BasicNameValuePair("idutente",""+mydb.getUtenteId()));
	        		nameValuePairs.add(new BasicNameValuePair("id_evento",""+ evento_id));
	        		// A float is concatenated as a string, so 4 rings are sent as "4.0" and 3.5 as
	        		// "3.5".
	        		nameValuePairs.add(new BasicNameValuePair("voto",""+ saved_voto));
	        		nameValuePairs.add(new BasicNameValuePair("testo", final_testo));
	        		nameValuePairs.add(new BasicNameValuePair("titolo", final_titolo));
	        		
	        		// Encodes the fields as a UTF-8 form body so accented Italian text reaches the
	        		// server intact.
	        		request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		            HttpResponse response = httpClient.execute(request);
		            // The whole response body is returned as text; it is parsed as JSON later, on
		            // the UI thread.
		            String result = EntityUtils.toString(response.getEntity());
		                	
		            return result;
	
	        	}catch (MalformedURLException e){
	        		e.printStackTrace();
	        	}catch (IOException e){
	        		e.printStackTrace();
	        	}
	            // Reached after a caught exception; onPostExecute treats null as a network error.
	            return null;
	        }
	  
	        @Override
	        protected void onPostExecute(String result) {
	        	// Runs on the UI thread. Each branch dismisses the progress dialog before showing
	        	// its own dialog.
	        	if(result!=null){
	        		progressDialog.dismiss();
	        		Log.d(TAG, TAG + " recinv:" + result);
	        		try{
		        		// Expects an object with a "risultato" string. Only "inviato", "limite"
		        		// and "giainseritaoggi" lead to a dialog.
		        		JSONObject jo=new JSONObject(result);
		        		if(jo.getString("risultato").equals("inviato")){
		        			// Declared final so the button listener below can capture it.
		        			final int id_recensione = jo.getInt("id_recensione");
		        			CharSequence okButton = "Si";
		        			CharSequence koButton = "No";
		        			
		        			AlertDialog.Builder resultAlert = new AlertDialog.Builder(AddRecensioneEventoActivity.this);
		        			resultAlert.setMessage("Recensione inviata con successo. Vuoi caricare una foto?");
		        			resultAlert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int which) {
		        					dialog.dismiss();
		        					Intent resultIntent = new Intent();
		        					// Every outcome returns RESULT_OK. The caller tells them apart
		        					// by the "foto" extra: 1 here, together with id_recensione, or
		        					// 0 when the user declines.
		        					resultIntent.putExtra("foto", 1);
		        					resultIntent.putExtra("id_recensione", id_recensione);
		        					setResult(RESULT_OK, resultIntent);
		        					finish();
		        				}
		        		    });
		        			resultAlert.setNegativeButton(koButton, new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int which) {
	        						dialog.dismiss();
	        						Intent resultIntent = new Intent();
	        						resultIntent.putExtra("foto", 0);
	        						setResult(RESULT_OK, resultIntent);
	        						finish();
	        					}
	        		    	});
		        			AlertDialog alert = resultAlert.create();
		        			alert.show();
		        		}else if(jo.getString("risultato").equals("limite")){
		        			CharSequence okButton = "OK";
		        			AlertDialog.Builder resultAlert = new AlertDialog.Builder(AddRecensioneEventoActivity.this);
		        			resultAlert.setMessage("Siamo spiacenti, la tua recensione non può essere inviata. Hai già inserito 3 recensioni per questo evento");
		        			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int which) {
		        					dialog.dismiss();
		        					Intent resultIntent = new Intent();
		        					setResult(RESULT_OK, resultIntent);
		        					finish();
		        				}
		        			});
		        			AlertDialog alert = resultAlert.create();
		        			alert.show();
		        		}else if(jo.getString("risultato").equals("giainseritaoggi")){
		        			CharSequence okButton = "OK";
		        			AlertDialog.Builder resultAlert = new AlertDialog.Builder(AddRecensioneEventoActivity.this);
		        			resultAlert.setMessage("Siamo spiacenti, la tua recensione non può essere inviata. Hai già inserito una recensione oggi per questo evento");
		        			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
		        				public void onClick(DialogInterface dialog, int which) {
		        					dialog.dismiss();
		        					Intent resultIntent = new Intent();
		        					setResult(RESULT_OK, resultIntent);
		        					finish();
		        				}
		        			});
		        			AlertDialog alert = resultAlert.create();
		        			alert.show();
		        		}
	        		}catch(JSONException e){
	        			e.printStackTrace();
	        		}catch (IllegalStateException e){
	        			e.printStackTrace();
	        		}
	        	}else{
	        		// A null result means the request failed in doInBackground, so the user is
	        		// asked to check the network and the form stays filled in.
	        		progressDialog.dismiss();
	    			CharSequence okButton = "OK";
	    			AlertDialog.Builder resultAlert = new AlertDialog.Builder(AddRecensioneEventoActivity.this);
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
		
		}else{
			Toast toast = Toast.makeText(this, "Connessione ad internet non disponibile" , Toast.LENGTH_LONG);
			toast.show();
		}
	}

}
