/*
 * Searches structures by free text typed into cerca_field and lists them. Each text change of
 * three or more characters goes to searchCitta, which cancels any running search, empties the five
 * parallel lists and starts an AsyncTask that posts the text to the server. The task's
 * onPostExecute appends the parsed rows and notifies ListAdapter, which draws one row per index.
 * Shorter text cancels the search and empties the lists instead. Tapping a row opens
 * StrutturaActivity for that index, and the side menu comes from the Global application object.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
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

public class CercaStrutturaNomeActivity extends ListActivity {
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private String TAG = "CercaStrutturaNomeActivity";
	/**
	 * The five lists are parallel: index i of each describes the same result row, so they are
	 * cleared together and appended together, and getCount takes its size from struttura_id.
	 */
	private ArrayList<Integer> struttura_id = new ArrayList<Integer>();
	private ArrayList<String> nome = new ArrayList<String>();
	private ArrayList<Integer> categoria_id = new ArrayList<Integer>();
	private ArrayList<String> citta_nome = new ArrayList<String>();
	private ArrayList<String> categoria_icona = new ArrayList<String>();
	
	private ListAdapter myAdapter;
	private SlidingMenu menu = null;
	private Button open_menu;
	private EditText cerca_field;
	private Button clear_button;
	/**
	 * The last search task started, kept so that a newer text, or text shorter than three
	 * characters, can cancel it.
	 */
	private AsyncTask mysearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cerca_struttura_nome);
		
		cerca_field = (EditText)this.findViewById(R.id.cerca_field);
		clear_button = (Button)this.findViewById(R.id.clear_button);
		
		cerca_field.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Threshold example: typing "r" and then "ro" only changes the clear button color,
				// while "rom" reaches three characters and starts a search, and every further
				// keystroke starts a new one.
				if(s.length()>=3) {
					clear_button.setTextColor(getResources().getColor(R.color.ccc));
					searchCitta(s);
				} else {
					clear_button.setTextColor(getResources().getColor(R.color.bianco));
					// Cancelling first means a reply still in flight for the longer text is
					// dropped and cannot refill the lists cleared just below.
					if(mysearch!=null) {
						mysearch.cancel(true);
					}
					struttura_id.clear();
					nome.clear();
					categoria_id.clear();
					citta_nome.clear();
					categoria_icona.clear();
					myAdapter.notifyDataSetChanged();
				}
			}
		});
// creazione della lista
		myAdapter = new ListAdapter(this);
		setListAdapter(myAdapter);
		
// gestione sliding menu laterale
		((Global) getApplication()).setActivityContext(this);
		((Global) getApplication()).setMenu();
		// menu is read once here and reused by toggleMenu and onBackPressed.
		menu = ((Global) getApplication()).getMenu();
	    
		open_menu = (Button)findViewById(R.id.open_menu);
	    open_menu.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				toggleMenu();	
			}
	    });
	}
	
// restituisce l'id della risorsa in base al nome
	public static int getResId(String resName, Class<?> c) {
		// Looks up a field named resName in class c by reflection; getInt is given null because
		// resource fields are static. Any exception, such as no field with that name, is caught
		// and gives -1. Example: getResId("x", R.drawable.class) returns the value of R.drawable.x
		// if that field is declared, else -1.
		Field idField=null;
	    int resId;
		try {
			idField = c.getDeclaredField(resName);
			Log.d("question", "layout "+idField);
			resId=idField.getInt(null);
		} catch (Exception e) {
			resId=-1;
	        e.printStackTrace();
	    }
		return resId;
	}
	
// cerca la città nel database esterno in base al testo minimo
	private void searchCitta(CharSequence s) {
		// The text is copied to a final local so the anonymous task can read it on the worker
		// thread.
		final CharSequence mys = s;
		// When offline no task starts and the lists keep their current rows; only a toast is
		// shown.
		if(((Global) getApplication()).isOnline()) {
			// A search already running is cancelled and the lists are emptied before the new one
			// starts. The old task's doInBackground does not check isCancelled(), so it may still
			// parse its rows, but a cancelled task never copies them into the lists.
			if(mysearch!=null) {
				Log.d("citt\ufffd", "cancelling");
				mysearch.cancel(true);
				struttura_id.clear();
				nome.clear();
				categoria_id.clear();
				citta_nome.clear();
				categoria_icona.clear();
				myAdapter.notifyDataSetChanged();
			}
			// doInBackground fills the task's own lists on the worker thread. onPostExecute copies
			// them into the shared lists on the UI thread and notifies the adapter, once the whole
			// reply has been parsed.
			mysearch = new AsyncTask<Integer,HttpResponse,HttpResponse>() {
				private ArrayList<Integer> nuovi_struttura_id = new ArrayList<Integer>();
				private ArrayList<String> nuovi_nome = new ArrayList<String>();
				private ArrayList<Integer> nuovi_categoria_id = new ArrayList<Integer>();
				private ArrayList<String> nuovi_citta_nome = new ArrayList<String>();
				private ArrayList<String> nuovi_categoria_icona = new ArrayList<String>();
				@Override
				protected void onPreExecute() {}
				@Override
				protected HttpResponse doInBackground(Integer... params) {
					HttpResponse response=null;
					try {
						String text = mys.toString();
						String APIurl = Global.TUTTOVEGAN_PATH+"/ricercalibera.php";
						// Each search gets a new client from Global and sends the text as the
						// single form field testo.
						HttpClient httpclient = ((Global)CercaStrutturaNomeActivity.this.getApplication()).getNewHttpClient();
						HttpPost httppost = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("testo", text));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						response = httpclient.execute(httppost);
						try {
							// The reply is read as UTF-8 line by line. Each non-empty line must be
							// a JSON array of objects, and every object adds one entry to each of
							// the five lists in the same order, so index i names the same row
							// across them.
							BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String sResponse;
							while ((sResponse = reader.readLine()) != null) {
								Log.d(TAG, "citt\ufffd:"+sResponse);
								if(!sResponse.equals("")) {
									JSONArray ja = new JSONArray(sResponse);
									for(int i=0;i<ja.length();i++) {
										JSONObject jo = (JSONObject) ja.get(i);					
										nuovi_struttura_id.add(jo.getInt("idstringa"));
										// Html.fromHtml turns markup and entities in the name into
										// plain text, so for example &amp; shows as &.
										nuovi_nome.add(Html.fromHtml(jo.getString("nome")).toString());
										nuovi_categoria_id.add(jo.getInt("idcategoria"));
										nuovi_citta_nome.add(jo.getString("citta"));
										nuovi_categoria_icona.add(jo.getString("categoriaicona"));
									}
								}
							}
						} catch (JSONException e) {
							// Parse and read errors are only logged, and response is still
							// returned non-null, so onPostExecute shows whatever rows were added
							// before the error.
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (MalformedURLException e) {
						// A failure to send the request returns null, and onPostExecute then
						// leaves the lists as they are.
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
					return response;
				}
				@Override
				protected void onPostExecute(HttpResponse result) {
					if(result!=null) {
						struttura_id.addAll(nuovi_struttura_id);
						nome.addAll(nuovi_nome);
						categoria_id.addAll(nuovi_categoria_id);
						citta_nome.addAll(nuovi_citta_nome);
						categoria_icona.addAll(nuovi_categoria_icona);
						myAdapter.notifyDataSetChanged();
					}
				}
			}.execute();
		} else {
			Toast.makeText(this, "Nessuna connessione attiva, impossibile trovare la citt\ufffd", Toast.LENGTH_LONG).show();
		}
	}
	
// listener del pulsante Pulisci
	public void clearCercaField(View v) {
		// Emptying the field fires onTextChanged with length 0, which cancels any search and
		// clears the lists.
		cerca_field.setText("");
		((Button)v).setTextColor(this.getResources().getColor(R.color.bianco));
	}
	
// mostra e nasconde il menu laterale
	private void toggleMenu() {
		if(menu!=null) {
			menu.toggle();
		}
	}
	
// se premo indietro sul tablet e il menu laterale è visibile, viene nascosto
	@Override
	public void onBackPressed() {
		if (menu.isMenuShowing()) { 
			toggleMenu();                
		} else {
			super.onBackPressed(); // Default to normal back press action 
		}
	}
	
// adapter della lista
	public class ListAdapter extends BaseAdapter{
		public ListAdapter(Context c) {}
		/**
		 * getView reads the other four lists at the same index as struttura_id.
		 */
		public int getCount() {
			return struttura_id.size();
		}
		/**
		 * getItem and getItemId return fixed values; getView and the row click handler read rows
		 * directly from the lists by position.
		 */
		public Object getItem(int position) {
			return null;
		}
		public long getItemId(int position) {
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			final int myposition = position;
			// A new row is inflated on each call instead of reusing convertView, and each row gets
			// its own click listener bound to this position.
			View v = getLayoutInflater().inflate(R.layout.cerca_struttura_nome_row, null);
			v.setClickable(true);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The keyboard is hidden through the focused view's window token before
					// StrutturaActivity starts. That activity receives the row's struttura_id, its
					// categoria_id as tipo, and offerte set to true.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), 0);
					Intent i = new Intent(CercaStrutturaNomeActivity.this, StrutturaActivity.class);
					i.putExtra("struttura_id", struttura_id.get(myposition));
					i.putExtra("tipo", categoria_id.get(myposition));
					i.putExtra("offerte", true);
					startActivity(i);
				}
			});
// associo il nome
			TextView textview = (TextView) v.findViewById(R.id.nome_struttura);
			textview.setText(nome.get(position));
// associo la città
			TextView subtext = (TextView) v.findViewById(R.id.citta_nome);
			subtext.setText(citta_nome.get(position));
// seleziono l'immagine dell'icona
			Log.d(TAG,TAG+" eccomi: "+categoria_icona.get(position));
	        // categoria_icona holds a drawable name from the server. If no drawable has that name,
	        // getResId returns -1 and the icon is not set.
	        int iconimage = getResId(categoria_icona.get(position), R.drawable.class);
			ImageView icon = (ImageView) v.findViewById(R.id.categoria_icona);
	        if(iconimage!=-1) {
	        	icon.setImageDrawable(getResources().getDrawable(iconimage));
	        }
	        return v;
		}
	}
}
