/*
 * Shows the list of structure categories fetched from the server, and the "navigation" extra sets
 * what the list holds and where a tap leads. onCreate sets up the shared sliding menu and binds
 * ListAdapter to four parallel lists. When online, it starts a RequestTask that posts an empty
 * form to one of two endpoints and parses the reply off the UI thread. On the UI thread,
 * onPostExecute appends the parsed rows to the lists and refreshes the list, or shows an error.
 * Tapping a row opens the screen chosen by navigation and passes that row's category id.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StruttureCategoriesActivity extends ListActivity {

    private static String TAG = "StruttureCategories";
    private DatabaseHelper mydb = new DatabaseHelper(this);
    /**
     * Together with the three lists below, these are parallel: index i in each describes the same
     * category, so they are only ever appended together, in onPostExecute.
     */
    private ArrayList<String> categoria_nome = new ArrayList<String>();
    private ArrayList<String> categoria_icona = new ArrayList<String>();
    private ArrayList<Integer> categoria_id = new ArrayList<Integer>();
    /**
     * Badge count per category; in "offerte" mode it is the category's offer count, otherwise 0,
     * which hides the badge.
     */
    private ArrayList<Integer> categoria_pallino = new ArrayList<Integer>();
    private ListAdapter myAdapter;
    private String navigation;
    private String sezione;
    /**
     * Running sum of numero_offerte over the kept categories, added to on the background thread.
     * onPostExecute reads it to choose the no-result layout.
     */
    private int tot = 0;
    
    private SlidingMenu menu = null;
	private Button open_menu;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.strutture_categorie);
        
        ((Global)this.getApplication()).setActivityContext(this);
        ((Global)this.getApplication()).setMenu();
        // The menu is read back from Global only after setActivityContext and setMenu have run on
        // it.
        menu = ((Global)this.getApplication()).getMenu();
        
	    open_menu = (Button)findViewById(R.id.open_menu);
	    open_menu.setOnClickListener(new View.OnClickListener() {
					     public void onClick(View v) {
					    	 toggleMenu();
					     }
					   });
        
        // Bound while the lists are still empty, so getCount is 0 until onPostExecute appends rows
        // and calls notifyDataSetChanged.
        myAdapter = new ListAdapter(this);  
  	    setListAdapter(myAdapter);
        
  	    // The launching intent must carry a "navigation" string, because the task and the click
  	    // handler call equals on it; "sezione" is only forwarded to the next screen.
  	    Bundle extras = getIntent().getExtras();
  	    
  	    navigation = extras.getString("navigation");
  	    sezione = extras.getString("sezione");
  	    
  	    // When offline, no request is made and the list stays empty behind the toast.
  	    if (((Global)this.getApplication()).isOnline()) { 				
  	    	
	  	    // Reads the categories off the UI thread, then fills the lists and rebinds in onPostExecute; a
	  	    // null result means the request itself failed.
	  	    class RequestTask extends AsyncTask<Integer, HttpResponse, HttpResponse>{
	  			/**
	  			 * Shown in onPreExecute and dismissed at the end of onPostExecute on both the
	  			 * success and error paths.
	  			 */
	  			ProgressDialog progressDialog;
	  			/**
	  			 * These task-local lists are filled in doInBackground and handed over only on the
	  			 * UI thread, so the adapter's own lists never change during a background read.
	  			 */
	  			ArrayList<String> letti_nome = new ArrayList<String>();
	  			ArrayList<String> letti_icona = new ArrayList<String>();
	  			ArrayList<Integer> letti_id = new ArrayList<Integer>();
	  			ArrayList<Integer> letti_pallino = new ArrayList<Integer>();
	  		      @Override
	  		      protected void onPreExecute() {
	  		    	progressDialog = ProgressDialog.show(StruttureCategoriesActivity.this, "", "Caricamento...");
	  		      }
	
	  		    @Override
	  		    protected HttpResponse doInBackground(Integer... params) {
					HttpResponse response;
					try {
						
						String APIurl;
						// The "offerte" endpoint is the one whose rows carry numero_offerte, which
						// the parsing below reads only in that mode.
						if (navigation.equals("offerte")) APIurl = Global.TUTTOVEGAN_PATH+"/estraicategorieconnumero.php";
						else APIurl = Global.TUTTOVEGAN_PATH+"/estraicategorie.php";
						
						HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
						HttpPost httpPost = new HttpPost(APIurl);
				    	// The form has no fields, so the POST body is empty; 2 is only the list's
				    	// initial capacity.
				    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				    	httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    	
				    	// A network IOException from here jumps to the outer catch, which sets
				    	// response to null so that onPostExecute shows the error dialog.
				    	response = httpClient.execute(httpPost);
				    	
						// Read and parse errors are caught here and only logged, so response stays
						// non-null and onPostExecute still appends the rows parsed before the
						// failure.
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						    String sResponse;
						    // Each non-empty line is parsed as its own JSON array, and rows from
						    // successive lines are appended in order.
						    while ((sResponse = reader.readLine()) != null) {
						    	Log.d(TAG,"line:"+sResponse);
							    	
							    	if (!sResponse.equals("")) {
							    		
							    		JSONArray ja = new JSONArray(sResponse);
							    		  
							    		  for (int i=0;i<ja.length();i++) {
								    		  JSONObject jo = (JSONObject)ja.get(i);
								    		  
								    		  	// In "offerte" mode, categories with no offers are
								    		  	// dropped. For example, counts 3, 0 and 2 give two
								    		  	// rows with badges 3 and 2, and tot becomes 5.
								    		  	if (navigation.equals("offerte")) {
									    		  if (jo.getInt("numero_offerte") > 0) {
									    			  letti_id.add(jo.getInt("categoria_id"));
									    			  letti_nome.add(jo.getString("categoria_nome"));
									    			  letti_icona.add(jo.getString("categoria_icona"));
									    			  letti_pallino.add(jo.getInt("numero_offerte"));
									    			  tot = tot+jo.getInt("numero_offerte");
									    		  }
								    		  	} else {
								    		  		// Other modes keep every category with badge 0.
								    		  		letti_pallino.add(0);
								    		  		letti_id.add(jo.getInt("categoria_id"));
								    		  		letti_nome.add(jo.getString("categoria_nome"));
								    		  		letti_icona.add(jo.getString("categoria_icona"));
								    		  	}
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
						response = null;
					} catch (IOException e3) {
						e3.printStackTrace();
				    	response=null;
					}

	  				// This is null only when one of the outer catches ran.
	  				return response;
	  		    }
	  		    @Override
	  		 	protected void onPostExecute(HttpResponse result) {
	  		 		Log.d(TAG,"voto:entrato");
	  		 		if (result!=null) {
	  		 			categoria_id.addAll(letti_id);
	  		 			categoria_nome.addAll(letti_nome);
	  		 			categoria_icona.addAll(letti_icona);
	  		 			categoria_pallino.addAll(letti_pallino);
	  		 			// With no offers in any category, the whole layout is swapped for the
	  		 			// no-result view; the lists are still filled but no longer shown.
	  		 			if (tot==0 && navigation.equals("offerte")) {
	  		 				setContentView(R.layout.strutture_categorie_no_result);
	  		 			} else {
  							myAdapter.notifyDataSetChanged();
  							
  							if (navigation.equals("offerte")) {
  								// Sums the badges of all rows (3 + 2 = 5 in the example above) and
  								// hands the total to Global's menu.
  								int totale_offerte = 0;
  								for (int i=0;i<categoria_pallino.size();i++) {
  									totale_offerte = totale_offerte + categoria_pallino.get(i);
  								}
  								((Global)getApplication()).setMenuOfferte(totale_offerte);
  							}
	  		 			}
			  		 } else {
			  			 	// Reached only when the request itself failed, not when parsing
			  			 	// failed.
			  			 	CharSequence okButton = "OK";
			  			 	AlertDialog.Builder resultAlert = new AlertDialog.Builder(StruttureCategoriesActivity.this);
			  			 	resultAlert.setMessage("Si \ufffd verificato un errore. Controllare la copertura di rete e riprovare.");
			  			
			  			 	resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
			  			 		public void onClick(DialogInterface dialog, int which) {
			  			 			dialog.dismiss();
			  			 		}
			  			 	});
			  			
			  			 	AlertDialog alert = resultAlert.create();
			  			 	alert.show();
			  		 }
	  		 		// Runs after either branch, so the dialog never stays up.
	  		 		progressDialog.dismiss();			
	  		 	}
	  		}
	  		// Started with no arguments; doInBackground reads none.
	  		RequestTask request = new RequestTask();
  	    	request.execute();	
  	    	
  	    } else {
        	Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Reads the activity's lists directly and keeps nothing of its own; the context argument is
     * not stored. getItem and getItemId return fixed values, so rows are identified only by
     * position.
     */
    public class ListAdapter extends BaseAdapter {
    	 
        public ListAdapter(Context context) {
        	
        }
 
        public int getCount() {
            return categoria_id.size();
        }
 
        public Object getItem(int position) {
            return null;
        }
 
        public long getItemId(int position) {
            return 0;
        }
 
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is ignored.
            View view = getLayoutInflater().inflate(R.layout.strutture_categoria_row, null);
            
            view.setClickable(true);
            // The position is captured here so the click handler indexes the lists for this row.
            final int myposition = position;
            view.setOnClickListener(new View.OnClickListener() { 
              public void onClick(View v) { 
	              	// The destination and the extras depend on navigation; an unmatched value
	              	// makes the tap do nothing. Every branch passes the category id as "tipo" and
	              	// sets CLEAR_TOP.
	              	if (navigation.equals("cerca")) {
		            	Intent i = new Intent(StruttureCategoriesActivity.this, CercaStrutturaActivity.class);
		            	i.putExtra("tipo", categoria_id.get(myposition));
		    			i.putExtra("tiporichiesta", "base");
		    			i.putExtra("sezione", sezione);
		    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(i);
	              	} else if (navigation.equals("vicino")) {
		            	Intent i = new Intent(StruttureCategoriesActivity.this, StruttureListActivity.class);
		            	i.putExtra("tipo", categoria_id.get(myposition));
		    			i.putExtra("tiporichiesta", "geo");
		    			i.putExtra("tipo_attivita", categoria_nome.get(myposition));
		    			i.putExtra("sezione", sezione);
		    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(i);
	              	} else if (navigation.equals("preferiti")) {
	              		Intent i = new Intent(StruttureCategoriesActivity.this, PreferitiListActivity.class);
		            	i.putExtra("tipo", categoria_id.get(myposition));
		    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(i);
	              	} else if (navigation.equals("offerte")) {
	              		Intent i = new Intent(StruttureCategoriesActivity.this, OffertePerCittaListActivity.class);
		            	i.putExtra("tipo", categoria_id.get(myposition));
		    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(i);
              		} else if (navigation.equals("all")) {
	              		Intent i = new Intent(StruttureCategoriesActivity.this, StruttureListActivity.class);
		            	i.putExtra("tipo", categoria_id.get(myposition));
		            	i.putExtra("tiporichiesta", "richiestatutte");
		            	i.putExtra("tipo_attivita", categoria_nome.get(myposition));
		    			i.putExtra("sezione", sezione);
		    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    			startActivity(i);
              		}
              }
            });
            
            // An empty icon name skips all icon setup, leaving the row layout's default image and
            // margins.
            if (!categoria_icona.get(position).equals("")) {
            	// The icon name is looked up as a field of R.drawable; -1 means no such field, and
            	// then the image is left unchanged while the margin is still applied.
            	int iconimage = getResId(categoria_icona.get(position), R.drawable.class);
	        	ImageView icon = (ImageView) view.findViewById(R.id.icon);
	            if (iconimage != -1) icon.setImageDrawable(getResources().getDrawable(iconimage));
	            
	            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
	            		 ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	            // The margins are raw pixels: a 10 px left margin, not scaled for density.
	            params.setMargins(10, 0, 0, 0);
	            icon.setLayoutParams(params); //causes layout update
            }
            
            TextView textview = (TextView) view.findViewById(R.id.categoria_row);
            textview.setText((CharSequence) categoria_nome.get(position));
            
            TextView numofferte = (TextView) view.findViewById(R.id.offerte_categorie_pallino);
            // The badge is visible only for a positive count; 0 removes it from the layout with
            // GONE.
            if (categoria_pallino.get(position) > 0) {
            	numofferte.setText(String.valueOf(categoria_pallino.get(position)));
            	numofferte.setVisibility(View.VISIBLE);
            	
            } else numofferte.setVisibility(View.GONE);
            
            return view;
        }
    }
  
    //questo metodo serve per leggere l'id numerico dato un nome testuale
    public static int getResId(String resName, Class<?> c) {

	    // The field resName is read by reflection as a static int (getInt(null)), for example a
	    // drawable id from R.drawable. Any exception, such as a missing field or one that is not
	    // an int, yields -1.
	    int resId;
	    try {
	            Field idField = c.getDeclaredField(resName);
	            Log.d("question", "layout "+idField);
	            resId = idField.getInt(null);
	    } catch (Exception e) {
	            e.printStackTrace();
	            resId = -1;
	    }
	    return resId;
 	}
    
    private void toggleMenu()
	{
		// Does nothing when no menu was set.
		if (menu!=null) menu.toggle();
	}
	@Override
    public void onBackPressed()
    {
		// Back closes an open sliding menu first and leaves the screen only when the menu is
		// closed.
		if (menu.isMenuShowing()) toggleMenu();
    	else super.onBackPressed();
    }
	
}
