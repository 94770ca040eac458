/*
 * Looks up towns matching the typed text on a server, then opens a list of places for the chosen
 * town. Typing three or more characters starts an AsyncTask that posts the text to
 * ricercacomune.php and parses each response line as a JSON array into task-local lists. On the UI
 * thread the task copies those lists into six parallel fields that back the adapter. Fewer than
 * three characters cancels the pending search and empties the list. The tipo and sezione extras
 * received at launch are forwarded to StruttureListActivity along with the chosen town's id, name
 * and province id.
 */
package galverex.tuttovegan;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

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

public class CercaStrutturaActivity extends ListActivity {
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private ListAdapter myAdapter;
	private String TAG = "CercaStrutturaActivity";
	/**
	 * The six lists are parallel: index i of each describes result row i, and getCount uses
	 * citta_id, so all six are cleared and refilled together.
	 */
	private ArrayList<Integer> provincia_id= new ArrayList<Integer>();
	private ArrayList<String> citta_nome= new ArrayList<String>();
	private ArrayList<String> citta_provincia_nome= new ArrayList<String>();
	private ArrayList<Integer> citta_id= new ArrayList<Integer>();
	private ArrayList<String> provincia_sigla= new ArrayList<String>();
	private ArrayList<Integer> regione_id= new ArrayList<Integer>();
    private EditText cerca_field;
    private Button clear_button;
    private Button open_menu; 
    private int tipo;
    private String sezione = "";
    private SlidingMenu menu = null;
	
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
 
        setContentView(R.layout.cerca_struttura);
        
		// The launching intent must carry extras with tipo and sezione; both are only forwarded
		// when a town is picked.
		Bundle extras = getIntent().getExtras();
		tipo = extras.getInt("tipo");
		sezione = extras.getString("sezione");

        cerca_field =   (EditText) findViewById(R.id.cerca_field);
        clear_button =   (Button) findViewById(R.id.clear_button);
        cerca_field.addTextChangedListener(new TextWatcher() {

        	public void afterTextChanged(Editable s) {}

        	public void beforeTextChanged(CharSequence s, int start,
	          int count, int after) {
        		
        	}

        	public void onTextChanged(CharSequence s, int start,
        			int before, int count) {

        		// For example, "ro" clears the list while "rom" searches; every further keystroke
        		// starts a new search that cancels the one before.
        		if(s.length() >= 3) {
        			clear_button.setTextColor(getResources().getColor(R.color.ccc));
        			searchCitta(s);
        		}
        		else {
        			clear_button.setTextColor(getResources().getColor(R.color.bianco));
        			// Cancelling stops a late reply to an older query from refilling the list
        			// after it has been cleared, since a cancelled AsyncTask skips onPostExecute.
        			if(mysearch != null)
        				mysearch.cancel(true);
        			citta_id.clear();
        			citta_nome.clear();
        			citta_provincia_nome.clear();
        			provincia_id.clear();
        			provincia_sigla.clear();
        			regione_id.clear();
        			myAdapter.notifyDataSetChanged();
        		}
        	}
        });

        myAdapter = new ListAdapter(this);
        setListAdapter(myAdapter);
        
        // Options menu
        ((Global)this.getApplication()).setActivityContext(this);
        ((Global)this.getApplication()).setMenu();
        // The menu is fetched after the application object has been given this activity and asked
        // to build it; toggleMenu and onBackPressed use this reference.
        menu = ((Global)this.getApplication()).getMenu();
        
        open_menu = (Button) findViewById(R.id.open_menu);

        open_menu.setOnClickListener(new View.OnClickListener()  {
			public void onClick(View v) {
				toggleMenu();
			}
	    });
    }
    
	/* Cerca la citta' sul server */
	private void searchCitta(CharSequence s) {
		// The query text and fresh result lists are captured as finals for the task. Each search
		// writes only to its own lists, and the shared fields change only in onPostExecute on the
		// UI thread.
		final CharSequence searchText = s;
		final ArrayList<Integer> nuovi_provincia_id = new ArrayList<Integer>();
		final ArrayList<String> nuovi_citta_nome = new ArrayList<String>();
		final ArrayList<String> nuovi_citta_provincia_nome = new ArrayList<String>();
		final ArrayList<Integer> nuovi_citta_id = new ArrayList<Integer>();
		final ArrayList<String> nuovi_provincia_sigla = new ArrayList<String>();
		final ArrayList<Integer> nuovi_regione_id = new ArrayList<Integer>();
		
		// When offline, only a toast is shown and the current results stay as they are.
		if(((Global) getApplication()).isOnline()) {
		    
	    	// Se c'è già una ricerca in corso interrompo quella vecchia
			if(mysearch != null) {
				Log.d("citt\ufffd", "cancelling");
				mysearch.cancel(true);
	        	// The old rows are dropped at once, so results for the previous text are not shown
	        	// while the new request runs.
	        	citta_id.clear();
	        	citta_nome.clear();
	        	citta_provincia_nome.clear();
	        	provincia_id.clear();
	        	provincia_sigla.clear();
	        	regione_id.clear();
	        	myAdapter.notifyDataSetChanged();
			}
			
		    mysearch = new AsyncTask<Integer, HttpResponse, HttpResponse>() {
		
		    	@Override
		    	protected void onPreExecute() {
		    	
		    	}
		    
		    	@Override
		       	protected HttpResponse doInBackground(Integer... params) {
		    		try {
		    			String text = searchText.toString();
		    			
		    			String APIurl = Global.TUTTOVEGAN_PATH+"/ricercacomune.php";
		    			
		    			HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
		    			HttpPost request = new HttpPost(APIurl);
		    		
		    			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    			// The server receives the raw typed text as a single form field named
		    			// testo.
		    			nameValuePairs.add(new BasicNameValuePair("testo", text));
		    			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		    				    			
		    			HttpResponse response;
		    			response = httpClient.execute(request);
		    	    	  	
		    			BufferedReader reader = null;
		    			try {
		    				// Each non-empty line must be a complete JSON array. For example, an
		    				// object with nome "X" and siglaprovincia "AB" yields the name "X" and
		    				// the subtitle "X(AB)", after Html.fromHtml has decoded any HTML
		    				// entities.
		    				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
		    			 
		    				String entity;
		    		 
		    				while ((entity = reader.readLine()) != null){
		    					Log.d(TAG, "citt\ufffd:"+entity);
		    					if (!entity.equals("")) {
		    						JSONArray ja = new JSONArray(entity);
		    						for (int i = 0; i < ja.length(); i ++) {
		    			    			JSONObject jo = (JSONObject) ja.get(i);
		    			    			nuovi_citta_id.add(jo.getInt("idstringa"));
		    			    			nuovi_citta_nome.add(Html.fromHtml(jo.getString("nome")).toString());
		    			    			nuovi_citta_provincia_nome.add(Html.fromHtml(jo.getString("nome")+"("+jo.getString("siglaprovincia")+")").toString());
		    			    			nuovi_provincia_sigla.add(jo.getString("siglaprovincia"));
		    			    			nuovi_provincia_id.add(jo.getInt("provincia"));
		    			    			nuovi_regione_id.add(jo.getInt("regione"));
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
		    			return response;
	    			} catch (MalformedURLException e) {
	    				e.printStackTrace();
	    			} catch (IOException e1) {
	    				e1.printStackTrace();
	    			}
	    			// Reached when the request itself fails; the null result makes onPostExecute
	    			// leave the list unchanged.
	    			return null;
		    	}
		    
		    	@Override
		    	protected void onPostExecute(HttpResponse result) {
		    		if(result != null) {
		    		    citta_id.clear();
		    		    citta_id.addAll(nuovi_citta_id);
		    		    citta_nome.clear();
		    		    citta_nome.addAll(nuovi_citta_nome);
		    		    citta_provincia_nome.clear();
		    		    citta_provincia_nome.addAll(nuovi_citta_provincia_nome);
		    		    provincia_id.clear();
		    		    provincia_id.addAll(nuovi_provincia_id);
		    		    provincia_sigla.clear();
		    		    provincia_sigla.addAll(nuovi_provincia_sigla);
		    		    regione_id.clear();
		    		    regione_id.addAll(nuovi_regione_id);
		    		    myAdapter.notifyDataSetChanged();
		    		}
		    	}
		    }.execute();
		}
		else Toast.makeText(CercaStrutturaActivity.this, "Nessuna connessione attiva, impossibile trovare la citt\ufffd", Toast.LENGTH_LONG).show();
	}
	
    /**
     * Holds the most recent search task; it is null until the first search and stays set after
     * that task finishes.
     */
    private AsyncTask mysearch;
    
	public class ListAdapter extends BaseAdapter {

		public ListAdapter(Context context) { }
	
		public int getCount() { return citta_id.size(); }
	
		public Object getItem(int position) { return null; }
	
		public long getItemId(int position) { return 0; }
	
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row view is inflated on every call, and convertView is not reused.
			View view = getLayoutInflater().inflate(R.layout.cerca_struttura_row, null);
			
			view.setClickable(true);
			final int myposition = position;
			view.setOnClickListener(new View.OnClickListener()  {
				public void onClick(View v) {
					// Nasconde la tastiera
					InputMethodManager inputMethodManager = (InputMethodManager) CercaStrutturaActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				    // The keyboard is hidden before StruttureListActivity starts.
				    inputMethodManager.hideSoftInputFromWindow(CercaStrutturaActivity.this.getCurrentFocus().getApplicationWindowToken(), 0);

					Intent i = new Intent(CercaStrutturaActivity.this, StruttureListActivity.class);
					i.putExtra("tipo", tipo);
					i.putExtra("citta_id", citta_id.get(myposition));
					i.putExtra("citta_nome", citta_nome.get(myposition));
					i.putExtra("provincia_id", provincia_id.get(myposition));
					// The request type is always "base" from this screen.
					i.putExtra("tiporichiesta", "base");
					i.putExtra("sezione", sezione);
					startActivity(i);
			    }
		    });
			
			TextView textview = (TextView) view.findViewById(R.id.citta_bacheca);
			textview.setText(citta_nome.get(position));
			
			TextView subtext = (TextView) view.findViewById(R.id.citta_provincia_nome);
			subtext.setText(citta_provincia_nome.get(position));
			
			return view;
		}
	}
	
	public void clearCercaField(View v) {
        // Emptying the field fires onTextChanged with length 0, which cancels any pending search
        // and clears the results.
        cerca_field.setText("");
        ((Button)v).setTextColor(getResources().getColor(R.color.bianco));
    } 
	
    private void toggleMenu() {
        if(menu != null) menu.toggle();
    }

	@Override
	public void onBackPressed() {
        // Back first closes an open sliding menu, and leaves the screen only when the menu is
        // closed.
        if(menu.isMenuShowing()) toggleMenu();
        else super.onBackPressed();
	}
}
