/*
 * Lets a signed-in user send a feedback message with a title and text to the Tuttovegan server.
 * salva checks that both fields are filled and shows an alert for the first one missing; otherwise
 * it calls inviaFeedback. When the app reports being online, inviaFeedback runs an AsyncTask that
 * shows a progress dialog. The task POSTs the user's stored id, upper-cased password and email
 * together with the two texts, then reads the JSON field "risultato" from the reply. "inviato"
 * shows a success alert that closes the screen, "error" shows an error alert, and a missing reply
 * shows a network-error alert. When offline, only a toast is shown.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {
	
	private EditText feedback_titolo;
	private EditText feedback_testo;
	
	private Button user_menu_icon;	
	private LinearLayout home_icon;
	
	/**
	 * Supplies the stored user id, password and email when the request is built.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  setContentView(R.layout.feedback);
	  super.onCreateDrawer();	
	  
	  user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		
	  // open_menu is not defined in this class; it comes from BaseActivity.
	  user_menu_icon.setOnClickListener(open_menu);
	  
	    home_icon = (LinearLayout) findViewById(R.id.home_icon);
	  
        if (home_icon != null){
        	home_icon.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			Intent i = new Intent(FeedbackActivity.this, MenuActivity.class);
        			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        			startActivity(i);
        		}
        	});
    	}
        
    	feedback_titolo = (EditText) findViewById(R.id.feedback_titolo);
    	feedback_testo = (EditText) findViewById(R.id.feedback_testo);
}
    
    
    /**
     * Validates the title before the text, so at most one message is shown even when both are
     * empty.
     */
    public void salva(View v){
    	String titolo = feedback_titolo.getText().toString();
    	String testo = feedback_testo.getText().toString();
    	
    	String alert_errori_testo = "";
    	
    	if (titolo.length() == 0){
    		alert_errori_testo = "Per favore inserisci un titolo";
    	}
    	else if (testo.length() == 0){
    		alert_errori_testo = "Per favore inserisci un testo";
    	}
    	
    	// An empty message means both fields passed the checks.
    	if (alert_errori_testo.equals("")){
    		inviaFeedback();
    	}
    	else {
            CharSequence positiveButton = "OK";
    		AlertDialog.Builder resultAlert = new AlertDialog.Builder(FeedbackActivity.this);
    		resultAlert.setMessage(alert_errori_testo);
		    resultAlert.setNeutralButton(positiveButton, new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {  
			     dialog.dismiss();
		
		    			   
		     }
		    });
	        AlertDialog alert = resultAlert.create();
	        alert.show();  
    	}
    }  
    
    private void inviaFeedback(){
	      // When offline, no task is started and the form keeps its contents.
	      if(((Global)getApplication()).isOnline() == true){
	    	  new AsyncTask<Integer, String, String>() {
	    		    ProgressDialog progressDialog;
	    		    
	    		    @Override
	    		    protected void onPreExecute() {
	    		       // Shown on the UI thread before the request starts; both branches of
	    		       // onPostExecute dismiss it.
	    		       progressDialog = ProgressDialog.show(FeedbackActivity.this, "", "Invio in corso...");  	      		        	   		        	       	
	    		    }

	    			@Override
	    			protected String doInBackground(Integer... arg0) {
	    				String result = null;
	    				
	    				try {
	    					String APIurl = Global.TUTTOVEGAN_PATH + "/inviafeedback.php";
	    					
	    					HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
	    			        HttpPost request = new HttpPost(APIurl);
	
	
	    			        // Capacity 2 is only an initial size; the list grows to hold the five
	    			        // fields.
	    			        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

	    			        
	    			        nameValuePairs.add(new BasicNameValuePair("idutente", "" + mydb.getUtenteId()));
	    			        // The stored password is upper-cased before sending; a null password
	    			        // would throw here and stop the request.
	    			        nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword().toUpperCase()));
	    			        nameValuePairs.add(new BasicNameValuePair("email", mydb.getUtenteEmail()));
	    			        // Title and text are read again from the fields at send time rather
	    			        // than reusing the copies that salva validated.
	    			        nameValuePairs.add(new BasicNameValuePair("titolo", feedback_titolo.getText().toString()));
	    			        nameValuePairs.add(new BasicNameValuePair("descrizione", feedback_testo.getText().toString()));

	    			        // The fields are form-encoded as UTF-8 so accented text is sent
	    			        // intact.
	    			        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

	    			        HttpResponse response = httpClient.execute(request);
	    			        
		    				// Any IOException leaves result null, which onPostExecute reports as a
		    				// network problem.
		    				result = EntityUtils.toString(response.getEntity());
	    				} catch (MalformedURLException e) {
	    						e.printStackTrace();
	    					} catch (IOException e) {
		    					e.printStackTrace();
		    				}
	    				
	    				return result;
	    			}

	    			@Override
	    			protected void onPostExecute(String result) {

	    				// A non-null body can still be malformed JSON or lack "risultato". In that
	    				// case the JSONException is only logged and no alert appears.
	    				if (result != null) {
		    				progressDialog.dismiss();
	    					try {
		    					
		    					try {
		        					JSONObject jo = new JSONObject(result);
		        					// Only "inviato" and "error" produce an alert; any other value
		        					// closes the progress dialog and shows nothing.
		        					if (jo.getString("risultato").equals("inviato")){
		                                CharSequence positiveButton = "OK";
		                        		AlertDialog.Builder resultAlert = new AlertDialog.Builder(FeedbackActivity.this);
		                        		resultAlert.setMessage("Feedback inviato con successo");
		        					    resultAlert.setNeutralButton(positiveButton, new DialogInterface.OnClickListener() {
		        					     public void onClick(DialogInterface dialog, int which) {  
		        						     dialog.dismiss();			   
		        					     	// The screen is closed only after the user
		        					     	// acknowledges the success alert.
		        					     	FeedbackActivity.this.finish();	  
		        					     }
		        					    });
		        				        AlertDialog alert = resultAlert.create();
		        				        alert.show();		        				        
		        					}
		        					else if (jo.getString("risultato").equals("error")){
		                                CharSequence positiveButton = "OK";
		                        		AlertDialog.Builder resultAlert = new AlertDialog.Builder(FeedbackActivity.this);
		                        		resultAlert.setMessage("Si \ufffd verificato un errore. " +
		                        				"Controlla la tua connessione e riprova.");
		        					    resultAlert.setNeutralButton(positiveButton, new DialogInterface.OnClickListener() {
		        					     public void onClick(DialogInterface dialog, int which) {  
		        						     dialog.dismiss();
		        					     }
		        					    });
		        				        AlertDialog alert = resultAlert.create();
		        				        alert.show();
		        					}
		        	    			
		    					} catch (JSONException e) {
		    						e.printStackTrace();
		    					}		    				    
		    					
		    				} catch (IllegalStateException e) {
	    						e.printStackTrace();
	    					}	

	    				}
	    				else {
	    					// A null result means the request threw an exception and no body was
	    					// received.
	    					progressDialog.dismiss();
	    	                CharSequence positiveButton = "OK";
	    	        		AlertDialog.Builder resultAlert = new AlertDialog.Builder(FeedbackActivity.this);
	    	        		resultAlert.setMessage("Si \ufffd verificato un errore. " +
	    	        				"Controllare la copertura di rete e riprovare.");
	    				    resultAlert.setNeutralButton(positiveButton, new DialogInterface.OnClickListener() {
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
            else {
		        // Toast.LENGTH_LONG keeps the offline notice up longer than the short default.
		        Toast.makeText(FeedbackActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
            }
    }
  
}
