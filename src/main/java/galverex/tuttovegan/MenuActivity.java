/*
 * Builds the app's main category menu: onCreate inflates the layout, sets up the drawer from the
 * base class and wires the recipe button, the user menu icon and the optional home icon. It then
 * gives each category tile a click handler through initButtons. A one-shot global layout listener
 * moves the logo once the button widths are known. When called, checkCategorie fetches category
 * ids on a background thread into the shared categoria_id list. Back on the UI thread it makes the
 * matching tiles visible and runs initButtons again.
 */
package galverex.tuttovegan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuActivity extends BaseActivity {
	private RelativeLayout ristoranti, bar, hotel, negozi_bio, farmacie, specialisti, eventi;
	private ImageView logo_main;
	private LinearLayout home_icon;
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * Filled by checkCategorie's background thread and read later in onPostExecute. Ids are
	 * appended on each call and not cleared here, so a repeated id just sets the same tile visible
	 * again.
	 */
	private ArrayList<Integer> categoria_id = new ArrayList<Integer>();
	private Button ricette_button;
	private Button user_menu_icon;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.menu_layout);
		
		super.onCreateDrawer();
		
		ricette_button = (Button) findViewById(R.id.ricette_button);
		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		
		ristoranti = (RelativeLayout) findViewById(R.id.ristoranti);
		bar = (RelativeLayout) findViewById(R.id.bar);
		hotel = (RelativeLayout) findViewById(R.id.hotel);
		negozi_bio = (RelativeLayout) findViewById(R.id.negozi_bio);
		farmacie = (RelativeLayout) findViewById(R.id.farmacie);
		specialisti = (RelativeLayout) findViewById(R.id.specialisti);
		eventi = (RelativeLayout) findViewById(R.id.eventi);
		
		logo_main = (ImageView) findViewById(R.id.logo_main);

		//Position the logo between the buttons once the layout is measured
        ViewTreeObserver vto = logo_main.getViewTreeObserver(); 
        // Widths and positions read as 0 until the first layout pass, so the logo is positioned
        // from inside this callback instead of directly in onCreate.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                  @SuppressLint("NewApi")
				@Override 
                  public void onGlobalLayout() {
                	// getLeft plus getWidth is the x coordinate of the recipe button's right edge.
                	int ricette_button_occupation = ricette_button.getLeft()+ricette_button.getWidth();
                	int user_menu_icon_occupation = user_menu_icon.getWidth()+user_menu_icon.getRight();
                	  
                	DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int screen_height = displaymetrics.heightPixels;
                    int screen_width = displaymetrics.widthPixels;
                    // Half of the width left over after subtracting both occupations, truncated to
                    // int. Example: a 1080 px screen, 200 for the recipe button and 300 for the
                    // user icon gives (1080-200-300)/2 = 290.
                    int centreAxis = (int)(((float)screen_width-(float)ricette_button_occupation-(float)user_menu_icon_occupation)/2);
                    
                    // Creates fresh params with no layout rules, so any rules set in XML on
                    // logo_main are replaced. The logo_w and logo_h dimensions are converted to
                    // pixels and truncated.
                    android.widget.RelativeLayout.LayoutParams logo_main_layout = new RelativeLayout.LayoutParams((int)getResources().getDimension(R.dimen.logo_w),(int)getResources().getDimension(R.dimen.logo_h));
                	
                	// Continuing the example with a logo 250 px wide: 290-250 = 40. That is
                	// applied below as a left margin of -40, shifting the logo 40 px left, with a
                	// 5 px top margin.
                	int margin_left = centreAxis-logo_main.getWidth();
                	Log.d("menu", "dist left"+margin_left);
                	
                	logo_main_layout.setMargins(-margin_left, 5, 0, 0);
                	
                	logo_main.setLayoutParams(logo_main_layout);
                  	// Ensure you call it only once : 
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { 
                              // Removing the listener makes the repositioning run once.
                              // setLayoutParams triggers another layout pass, which would
                              // otherwise call this again. API 16 and up use the newer method
                              // name, which the NewApi suppression on onGlobalLayout covers; older
                              // versions use the deprecated one.
                              logo_main.getViewTreeObserver().removeOnGlobalLayoutListener(this); 
                      }
                      else { 
                              logo_main.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                      } 
                      
                  } 
        }); 
        
        ricette_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MenuActivity.this, TuttoveganTabWidget.class);
				// Tab index 0 is passed to TuttoveganTabWidget under the key "tab".
				i.putExtra("tab", 0);
				startActivity(i);
			}
		});
        
		// open_menu is not declared in this class, so it is inherited from BaseActivity.
		user_menu_icon.setOnClickListener(open_menu);
		
		// findViewById returns null when the layout has no home_icon view, so the listener is
		// attached only if the view exists.
		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		// Go to Home menu
		if (home_icon!=null) {
			home_icon.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	            	Intent i = new Intent(MenuActivity.this, MenuActivity.class);
	                // With FLAG_ACTIVITY_CLEAR_TOP, if a MenuActivity is already in the task, the
	                // activities above it are closed instead of stacking another copy.
	                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                startActivity(i);
	            }
	        });	
		}
		
		initButtons();
	}
	
	/**
	 * A public method taking a single View matches the signature Android needs for a handler named
	 * in a layout's android:onClick attribute.
	 */
	public void gotoVeganOk(View v) {
		Intent i = new Intent(this, VeganOkActivity.class);
		startActivity(i);
	}
	
	private void checkCategorie () {
		// With no connection only a toast is shown and no request or progress dialog is started.
		if (((Global)getApplication()).isOnline()) {
	    	new AsyncTask<Integer, HttpResponse, HttpResponse> () {

					ProgressDialog progressDialog;
					
			        @Override
			        protected void onPreExecute() {
			            // Runs on the UI thread before doInBackground. The dialog is dismissed at
			            // the end of onPostExecute on both the success and error branches.
			            progressDialog = ProgressDialog.show(MenuActivity.this, "", "Caricamento...");
			        }
			        
					@Override
					protected HttpResponse doInBackground(Integer... arg0) {
						
						try {
							
							String APIurl = Global.TUTTOVEGAN_PATH+"/estraicategorie.php";
						    HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
						    HttpPost request = new HttpPost(APIurl);
						    List<NameValuePair> nameValuePairs;
						    // The list stays empty, so the POST body is an empty URL-encoded form.
						    nameValuePairs = new ArrayList<NameValuePair>(2);
						    
						    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						    
						    HttpResponse response = httpClient.execute(request);
						    
						    //Read JSON response
						    try {
								
						    	// The body is read as UTF-8 line by line, and each non-empty line
						    	// is parsed as a JSON array of objects. A JSONException or read
						    	// error ends the loop, but ids already added stay in categoria_id
						    	// and the response is still returned below.
						    	BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						    	String json_string;
						    	while ((json_string = reader.readLine()) != null) {							    	
						    		//Parse JSON response
						    		if (!json_string.equals("")) {
						    			JSONArray ja = new JSONArray(json_string);
							    		JSONObject jo;
							    		for(int i=0; i<ja.length(); i++){
							    		     jo = (JSONObject)ja.get(i);
							    			 // Example: a line
							    			 // [{"categoria_id":1},{"categoria_id":3}] appends 1
							    			 // and then 3.
							    			 categoria_id.add(jo.getInt("categoria_id"));
							    		}
						    		}
						    	}
						    	
							}
							catch (JSONException e) {
								e.printStackTrace();
							} 
							catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							catch (IllegalStateException e) {
								e.printStackTrace();
							}
							catch (IOException e) {
								e.printStackTrace();
							}
						    
						    // Returned even when parsing failed partway; null is returned only
						    // when building or executing the request threw.
						    return response;
			
						} 
						catch (MalformedURLException e1) {
							e1.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
							
						}
						// Null here makes onPostExecute show the network error dialog instead of
						// updating tiles.
						return null;
				    }
					
					@Override
					protected void onPostExecute(HttpResponse result) {
						
						// Ids map to tiles as 1 restaurants, 2 hotel, 3 bar, 4 pharmacies, 5
						// organic shops and 6 specialists. Other ids fall to default and are
						// ignored. Tiles are only ever made visible here, never hidden, and eventi
						// is not touched.
						if(result!=null) {
							for (int i=0; i<categoria_id.size(); i++) {
								
								switch(categoria_id.get(i)) {
									case 1:
										ristoranti.setVisibility(View.VISIBLE);
										break;
									case 2:
										hotel.setVisibility(View.VISIBLE);
										break;
									case 3:
										bar.setVisibility(View.VISIBLE);
										break;
									case 4:
										farmacie.setVisibility(View.VISIBLE);
										break;
									case 5:
										negozi_bio.setVisibility(View.VISIBLE);
										break;
									case 6:
										specialisti.setVisibility(View.VISIBLE);
										break;
									default:
										break;
								}
							}
							
							// Sets the click listeners again. Each setOnClickListener replaces the
							// previous listener, so repeating the calls from onCreate does not
							// stack handlers.
							initButtons();
						} 
						else {
							//Error message
							CharSequence okButton = "OK";
							AlertDialog.Builder resultAlert = new AlertDialog.Builder(MenuActivity.this);
							resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
							resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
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
	    else {
	    	Toast.makeText(this,"Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
	    }
	}

	/**
	 * Every tile except eventi opens StruttureListActivity with tiporichiesta "geo", a tipo number
	 * and a display label. The tipo numbers are the same ones checkCategorie maps from
	 * categoria_id, so tile, id and list request stay consistent. The tiles are wired whether or
	 * not they are currently visible.
	 */
	private void initButtons() {
		
		ristoranti.setClickable(true);
		ristoranti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Intent i = new Intent(MenuActivity.this, StruttureListActivity.class);
            	i.putExtra("tiporichiesta", "geo");
            	i.putExtra("tipo", 1);
            	i.putExtra("tipo_attivita", "RISTORANTI");
                startActivity(i);
            }
        });
		
		hotel.setClickable(true);
		hotel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Intent i = new Intent(MenuActivity.this, StruttureListActivity.class);
            	i.putExtra("tiporichiesta", "geo");
            	i.putExtra("tipo", 2);
            	i.putExtra("tipo_attivita", "HOTEL");
                startActivity(i);
            }
        });
		
		bar.setClickable(true);
		bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Intent i = new Intent(MenuActivity.this, StruttureListActivity.class);
            	i.putExtra("tiporichiesta", "geo");
            	i.putExtra("tipo", 3);
            	i.putExtra("tipo_attivita", "BAR, GELATERIE PASTICCERIE");
                startActivity(i);
            }
        });
		
		farmacie.setClickable(true);
		farmacie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Intent i = new Intent(MenuActivity.this, StruttureListActivity.class);
            	i.putExtra("tiporichiesta", "geo");
            	i.putExtra("tipo", 4);
            	i.putExtra("tipo_attivita", "FARMACIE");
                startActivity(i);
            }
        });
		
		negozi_bio.setClickable(true);
		negozi_bio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Intent i = new Intent(MenuActivity.this, StruttureListActivity.class);
            	i.putExtra("tiporichiesta", "geo");
            	i.putExtra("tipo", 5);
            	i.putExtra("tipo_attivita", "NEGOZI BIO");
                startActivity(i);
            }
        });
		
		specialisti.setClickable(true);
		specialisti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	Intent i = new Intent(MenuActivity.this, StruttureListActivity.class);
            	i.putExtra("tiporichiesta", "geo");
            	i.putExtra("tipo", 6);
            	i.putExtra("tipo_attivita", "SPECIALISTI");
                startActivity(i);
            }
        });
		
		eventi.setClickable(true);
		eventi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {            	
            	// The events tile opens EventiListActivity with no extras, unlike the other tiles.
            	Intent i = new Intent(MenuActivity.this, EventiListActivity.class);
                startActivity(i);
            }
        });
	}
}
