/*
 * Drives the sign-in screen, offering either a Facebook session or an e-mail and password check
 * against the app's server; on success it stores the user's record and pictures in the local
 * database through mydb and marks the user as logged. The e-mail path runs in an AsyncTask:
 * doInBackground posts the hashed password, downloads and resizes the user picture and writes the
 * database, while onPostExecute reads the same JSON body again to pick the next screen or show an
 * alert. The Facebook path starts in onActivityResult once the session is opened and fetches the
 * Graph user. A worker thread then checks the Facebook id with the server and downloads the
 * profile picture, and runOnUiThread stores the user or opens FacebookLogin. Both paths share
 * photo_data and thumb_data and read the navigation target kept in Global, which onCreate sets
 * from the launching intent and each path resets to empty after use; the session callback and
 * onResumeFragments switch between the SPLASH and SELECTION fragments.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Questo codice viene chiamato quando si lancia il login. Dà la possibilità all'utente di assegnare
 * la sessione ad un account Facebook oppure di inserire username e password. Se l'utente lo desidera,
 * può registrare anche senza assegnare la sessione ad un account
 */
public class LoginActivity extends FragmentActivity {
    
    /**
     * Local database wrapper that both login paths write through insertUser and setUtenteLogged.
     */
    private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * Progress dialog of the e-mail login; it is shown in onPreExecute, dismissed in the branches
	 * of onPostExecute, and dismissed again in onDestroy if still set.
	 */
	private ProgressDialog loginDialog;
	/**
	 * Both fields are assigned only by showLogin and are null before it runs, so doLogin needs the
	 * login layout to be in place first.
	 */
	private EditText password_field;
	private EditText username_field;
	
	
	private String TAG = "LoginActivity";

    /**
     * Indices into fragments; FRAGMENT_COUNT is SELECTION + 1 = 2, so the array holds exactly the
     * splash and selection fragments.
     */
    private static final int SPLASH = 0;
    private static final int SELECTION = 1;
    private static final int FRAGMENT_COUNT = SELECTION +1;
    private Fragment[] fragments = new Fragment[FRAGMENT_COUNT];
    /**
     * True only between onResume and onPause; onSessionStateChange touches fragments only while
     * this holds.
     */
    private boolean isResumed = false; 
    /**
     * Facebook SDK helper that receives the lifecycle calls forwarded below (create, resume,
     * pause, activity result, save state, destroy) to keep the session in step with the activity.
     */
    private UiLifecycleHelper uiHelper;
    private String navigation = "";
    private LinearLayout home_icon;
    private boolean login_screen=false; 
    
    /**
     * Session callback handed to uiHelper; each session state change is forwarded to
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Session captured in onActivityResult; the Graph callback compares it with the active session
     * to drop answers that arrive after the session changed.
     */
    private Session mCurrentSession;
	/**
	 * Filled from the server reply on the Facebook path just before insertUser.
	 */
	private int new_user_id;
	private String username_text;
	private String password; 
	/**
	 * Encoded JPEG bytes of the square photo (640 pixels on the e-mail path, 180 on the Facebook
	 * path) and of the 40 pixel thumbnail, shared by both paths. If the picture step fails they
	 * keep their previous value, null at first, and that is what insertUser receives.
	 */
	private byte[] photo_data=null;
	private byte[] thumb_data=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created with callback before setContentView, so the login button and
        // session already report through it.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);
        setContentView(R.layout.login_land); // layout che permette la selezione se loggarsi con facebook o tramite username
        // A "navigation" extra is stored in Global rather than in a field, so the target survives
        // until either login path finishes and reads it.
        Bundle extras = getIntent().getExtras();		
		if (extras != null) {
			if (extras.containsKey("navigation")) {
				Global.setNavigation(extras.getString("navigation"));
			}
		}
		
		home_icon = (LinearLayout)findViewById(R.id.home_icon);
		// The home icon may be absent from the layout, hence the null check; CLEAR_TOP returns to
		// an existing MenuActivity instead of stacking a new one.
		if(home_icon!=null) {
			home_icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(LoginActivity.this,
							MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
        Log.d(TAG,TAG+"-login");
        FragmentManager fm = getSupportFragmentManager();
        fragments[SPLASH] = fm.findFragmentById(R.id.splashFragment); // associa al fragment creato (un fragment è un piccolo "schermo" dove possono essere poste più piccole view)
        fragments[SELECTION] = fm.findFragmentById(R.id.selectionFragment);
        
        // Both fragments start hidden; onResumeFragments then shows the one that matches the
        // current session.
        FragmentTransaction transaction = fm.beginTransaction();
        for(int i = 0; i < fragments.length; i++) {
            transaction.hide(fragments[i]);
        }
        transaction.commit();
        // Only logs key hashes and has no effect on the login flow.
        printHashKey();
        LoginButton authButton = (LoginButton) findViewById(R.id.login_button);  // bottone di facebook.
        // The "email" read permission is what lets the Graph user's map carry the "email" key read
        // in onActivityResult.
        authButton.setReadPermissions(Arrays.asList("email"));
    }
    /**
     * Hashes each signing certificate of the package with SHA and logs the digest in Base64.
     * Package-lookup or algorithm failures are swallowed, and then nothing is logged.
     */
    public void printHashKey() {
		// prints out the key hash of the app signatures
		try {
		    PackageInfo info = getPackageManager().getPackageInfo(
		                    "galverex.tuttovegan", 
		                    PackageManager.GET_SIGNATURES);
		    for (Signature signature : info.signatures) {
		        Log.d(TAG, "haskey:" + signature);
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        Log.d("TEMPTAGHASH KEY:", "haskey" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
		    }
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}
    /**
     * Returns the MD5 digest of s's bytes in the default charset as lowercase hex, or an empty
     * string if MD5 is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            // MD5 yields 16 bytes, so the result is 32 hex characters.
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0..255 before conversion, and
                // padding keeps two digits per byte; for example byte 10 gives "a", padded to
                // "0a".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
    public static boolean isEmailValid(String email) {
		 boolean isValid = false;
		 
		 String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		 CharSequence inputStr = email;
		 
		 Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		 Matcher matcher = pattern.matcher(inputStr);
		 if (matcher.matches()) {
		 isValid = true;
		 }
		 return isValid;
	}
    /**
     * Questo codice viene chiamato premendo sul pulsante "Accedi". E' asincrono. Controlla lo username
     * e password, ed esegue il login salvando l'utente nel database locale
     */
	public void doLogin(View v) {
    	// The e-mail check runs before the online check, so an invalid address shows an alert even
    	// when offline.
    	if (isEmailValid(username_field.getText().toString())) {
    	if (((Global)getApplication()).isOnline()) {
    		// The task returns the raw server body, or null on a network failure, and
    		// onPostExecute decides the outcome from it.
    		new AsyncTask<Integer, String, String>() {
    			
    			protected void onPreExecute() {
    				Log.d(TAG, TAG + "-pre");
    				loginDialog = ProgressDialog.show(LoginActivity.this,
    						"", "Verifica in corso...");
    			}

    			@Override
    			protected String doInBackground(Integer... params) {
    				Log.d(TAG, TAG + "-back");
    				String result;
    				try {
    					// Form fields sent are email, the password as uppercase MD5 hex,
    					// tipo_login "1" and the app's versionName, which stays empty if the
    					// package lookup fails.
    					String APIurl = Global.TUTTOVEGAN_PATH +"/login_email.php";
    					
    					// leggiamo la versione attuale dell'app
    					String version = "";
    					try {
    					    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    					    version = pInfo.versionName;
    					} catch (PackageManager.NameNotFoundException e) {
    					    e.printStackTrace();
    					}
    					
    					HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
    					HttpPost request = new HttpPost(APIurl);
    					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
    							2);
    					nameValuePairs.add(new BasicNameValuePair("email",
    							username_field.getText().toString()));
    					nameValuePairs.add(new BasicNameValuePair("password",
    							md5(password_field.getText()
    									.toString()).toUpperCase()));
    					nameValuePairs
    					.add(new BasicNameValuePair("tipo_login", "1"));
    					nameValuePairs
    					.add(new BasicNameValuePair("versione_app", version));
    					
    					request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    					HttpResponse response = httpClient.execute(request);
    					result = EntityUtils.toString(response.getEntity());
    					// The body is parsed here only to store the user; a JSON failure is
    					// ignored and the raw body still goes to onPostExecute, which parses it
    					// again.
    					try {
    						JSONObject jo = new JSONObject(result);
    						
    						//if response will be a success, sets user to logged status
    						if(jo.getString("risultato").equals("ok")) {
    							//downloads an image, cast it as a Bitmap file, 
    							//send it in an array of byte and save it in local database 
    							try {
    								// The picture is fetched by the file name in "foto". A null
    								// decode is turned into an IOException, so the catch below
    								// skips the image step and photo_data and thumb_data keep
    								// their previous values.
    								URL thumb_u = new URL(Global.TUTTOVEGAN_PATH+"/USERIMG/"+jo.getString("foto")); 
    								Bitmap thumb = BitmapFactory.decodeStream(thumb_u.openConnection().getInputStream());
    								if (thumb == null) throw new IOException("Immagine utente non disponibile");
    								ByteArrayOutputStream stream = new ByteArrayOutputStream();
    								thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);
    								Bitmap user_photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
    								int value;
    								// Cropping keeps a square of the shorter side from the
    								// top-left corner. A 300x200 picture gives value 200 and a
    								// 200x200 crop, then a 640x640 photo and a 40x40 thumbnail,
    								// both stored as JPEG at quality 90.
    								if(thumb.getWidth()>thumb.getHeight()) {
    									value=thumb.getHeight();
    								} else {
    									value = thumb.getWidth();
    								}
    								user_photo = Bitmap.createBitmap(thumb, 0, 0, value, value);
    								user_photo = Bitmap.createScaledBitmap(user_photo, 640, 640, true);
    								Bitmap user_thumb= Bitmap.createScaledBitmap(user_photo, 40, 40, true);
    								ByteArrayOutputStream bao = new ByteArrayOutputStream();
    								user_photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
    								photo_data = bao.toByteArray();
    								
    								ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
    								user_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
    								thumb_data = bao_thumb.toByteArray();
    								
    							} catch (MalformedURLException e) {
    								e.printStackTrace();
    							} catch (IOException e) {
    								e.printStackTrace();
    							}
    							// insertUser runs even when the picture step failed, using
    							// whatever photo_data and thumb_data hold.
    							mydb.insertUser(jo.getInt("idutente"),
    									jo.getString("username"),
    									jo.getString("password"),
    									jo.getString("foto"),
    									jo.getString("thumb"),
    									jo.getString("facebook_id"),
    									jo.getString("email"),photo_data,thumb_data);
    							// Marks the stored user as logged in, after the insert.
    							mydb.setUtenteLogged();
    							
    						}
    						}catch (JSONException e) {
    							
    						}
    					
    				} catch (MalformedURLException e) {
    					// Network errors return null, which onPostExecute shows as a coverage
    					// alert.
    					e.printStackTrace();
    					return null;
    				} catch (IOException e) {
    					e.printStackTrace();
    					return null;
    				}
    				return result;
    			}

    			protected void onPostExecute(String result) {
    				Log.d(TAG, TAG + "-post"+result);
    				if(result!=null) {
    					try{
    						// A body that is exactly "error" means wrong credentials; anything
    						// else is parsed as JSON.
    						if (result.equals("error")) {
    							loginDialog.dismiss();
    							CharSequence okButton = "OK";
    							AlertDialog.Builder resultAlert = new AlertDialog.Builder(
    									LoginActivity.this);
    							resultAlert.setMessage("Username o password non corretti");
    							resultAlert.setNeutralButton(okButton,
    									new DialogInterface.OnClickListener() {
    								public void onClick(DialogInterface dialog,
    										int which) {
    									dialog.dismiss();
    								}
    							});

    							AlertDialog alert = resultAlert.create();
    							alert.show();
    							
    						} else {
    							loginDialog.dismiss();
    							try {
    								JSONObject jo = new JSONObject(result);
    								if(jo.getString("risultato").equals("ok")) {
    									// Empty navigation opens MenuActivity, "preferiti" opens
    									// StruttureCategoriesActivity with CLEAR_TOP and the same
    									// extra, and "recensioni" returns RESULT_OK to the caller.
    									// Each branch resets navigation to empty; any other value
    									// opens nothing.
    									if (Global.getNavigation().equals("")) {
    										Intent i = new Intent(LoginActivity.this,
    												MenuActivity.class);
    									 	startActivity(i);
    										Global.setNavigation("");
    									 	
    									} else {
    										if (Global.getNavigation().equals("preferiti")) {
    											Intent i = new Intent(LoginActivity.this,
    													StruttureCategoriesActivity.class);
    											i.putExtra("navigation", "preferiti");
    											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    											startActivity(i);
    											Global.setNavigation("");
    										} else if (Global.getNavigation().equals("recensioni")) {
    											Intent result2 = new Intent();
    											setResult(RESULT_OK, result2);
    											finish();
    											Global.setNavigation("");
    										}
    									}
    									// The activity finishes after every "ok" login, whichever
    									// branch ran.
    									finish();
    								} else {
    									loginDialog.dismiss();
    									Log.d("login", "errore login"+result);
    									CharSequence okButton = "OK";
    									AlertDialog.Builder resultAlert = new AlertDialog.Builder(
    											LoginActivity.this);
    									resultAlert.setMessage("C'è stato un errore nella procedura di login. Controllare la copertura di rete e riprovare.");
    									resultAlert.setNeutralButton(okButton,
    											new DialogInterface.OnClickListener() {
    										public void onClick(DialogInterface dialog,
    												int which) {
    											dialog.dismiss();
    										}
    									});

    									AlertDialog alert = resultAlert.create();
    									alert.show();
    								}
    								}catch (JSONException e) {
    									// Malformed JSON gets the same alert as a result other
    									// than "ok".
    									loginDialog.dismiss();
										Log.d("login", "errore login"+result);
										CharSequence okButton = "OK";
										AlertDialog.Builder resultAlert = new AlertDialog.Builder(
												LoginActivity.this);
										resultAlert.setMessage("C'è stato un errore nella procedura di login. Controllare la copertura di rete e riprovare.");
										resultAlert.setNeutralButton(okButton,
												new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										});

										AlertDialog alert = resultAlert.create();
										alert.show();
    									e.printStackTrace();
    								}
    							

    						}
    					} catch ( IllegalStateException e) {
    						// An IllegalStateException here only closes the dialog, without an
    						// alert.
    						loginDialog.dismiss();
    						e.printStackTrace();
    					}

    				} else {
    					loginDialog.dismiss();
    					CharSequence okButton = "OK";
    					AlertDialog.Builder resultAlert = new AlertDialog.Builder(
    							LoginActivity.this);
    					resultAlert
    					.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
    					resultAlert.setNeutralButton(okButton,
    							new DialogInterface.OnClickListener() {
    						public void onClick(DialogInterface dialog,
    								int which) {
    							dialog.dismiss();
    						}
    					});

    					AlertDialog alert = resultAlert.create();
    					alert.show();
    				}
    			}
    		}.execute();
    		
    	} else {
    		// Nothing is sent when Global reports no connection.
    		Toast.makeText(LoginActivity.this,
					"Nessuna connessione attiva, impossibile effettuare il login",
					Toast.LENGTH_LONG).show();
    	}
    	} else {
			CharSequence okButton = "OK";
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(
					LoginActivity.this);
			resultAlert.setMessage("Inserisci un indirizzo e-mail valido");
			resultAlert.setNeutralButton(okButton,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = resultAlert.create();
			alert.show();
		}
	}

    /**
     * Shows the fragment at fragmentIndex and hides every other one in a single transaction; with
     * addToBackStack the change can be undone with Back.
     */
    private void showFragment(int fragmentIndex, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == fragmentIndex) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
        }
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }
    

    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        isResumed = false;
    }

    /**
     * Ignored while paused. When resumed, it clears the back stack first, then shows SELECTION for
     * an opened session or SPLASH for a closed one; other states leave the view unchanged.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        
    	Log.d(TAG, TAG+ "session state changed"+state);
    	
    	if (isResumed) {
            FragmentManager manager = getSupportFragmentManager();
            // The count is read once before popping, so there is one pop per entry present at that
            // moment.
            int backStackSize = manager.getBackStackEntryCount();
            for (int i = 0; i < backStackSize; i++) {
                manager.popBackStack();
             }            
            if (state.isOpened()) {
                showFragment(SELECTION, false);
            } else if (state.isClosed()) {
                showFragment(SPLASH, false);
            }
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Session session = Session.getActiveSession();

        if (session != null && session.isOpened()) {
            // Se abbiamo attive per l'utente le credenziali di Facebook, il
            // fragment di dialogo non sarà visibile
            showFragment(SELECTION, false);
        } else {
            // se l'utente non ha una sessione attiva, mostriamo il fragment iniziale
            showFragment(SPLASH, false);
        }
    }

    @Override

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to uiHelper and to the active session completes the Facebook login started by
        // the login button; the active session is taken as non-null here.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        // Only RESULT_OK continues, and then only with an opened session.
        if (resultCode == RESULT_OK) {

            mCurrentSession = Session.getActiveSession();
            Log.d(TAG, TAG + "activesession"+mCurrentSession + "-" + data.getExtras().getBoolean("allowLoginUI"));
            if (mCurrentSession != null && mCurrentSession.isOpened()) {

                // se la sessione ha aperto le credenziali, rechiamo le
                // informazioni della sessione
                Log.d(TAG, TAG + "making request");
                // Asks the Graph API for the current user; the callback runs later.
                Request request = Request.newMeRequest(mCurrentSession,
                        new Request.GraphUserCallback() {
                            // Quando la richiesta viene terminata, eseguiamo
                            // questo codice. Se abbiamo fatto la richiesta
                            // mentre il Logout era già stato effettuato,
                            // senza fare niente
                            @Override
                            public void onCompleted(GraphUser user,
                                   Response response) {
                                // se si è fatto il login e la sessione è ancora
                                // attiva
                                if ((mCurrentSession == Session
                                        .getActiveSession()) && (user != null)) {

                                	// The user is used only if the session is still the one
                                	// captured above and the Graph call returned a user.
                                	final GraphUser myUser = user;
                                    Log.d(TAG, TAG + "user_ID = "
                                            + user.getId());
                                    Log.d(TAG, TAG + "profileName = "
                                            + user.getName());
                                    Log.d(TAG, TAG + "email = "
                                            + user.asMap().get("email"));
                                    Log.d(TAG, TAG + "email = "
                                            + user);
                                    
                                    
                                    // When offline, nothing happens and no message is shown.
                                    if (((Global) getApplication()).isOnline()) {
                        				
                                        // The ProgressDialog below is a field initializer, so it
                                        // is shown on the UI thread when this Runnable is built,
                                        // before t.start().
                                        Thread t = new Thread(new Runnable() {
                        					private HttpResponse response = null;
                        					private String result = null;
                        					final ProgressDialog progressDialog = ProgressDialog
                        							.show(LoginActivity.this, "",
                        									"Controllo dati...");

                        					public void run() {
                        					
                        						Log.d(TAG, TAG + "-new thread");
                                                try {
                                					// Posts fbid, the Graph email and tipo_login "1";
                                					// the reply says whether a user already exists for
                                					// this Facebook id.
                                					String upload_url = Global.TUTTOVEGAN_PATH+"/checkFBid.php";
                                					HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
                                					HttpPost postRequest = new HttpPost(upload_url);
                                					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                                					nameValuePairs.add(new BasicNameValuePair("fbid",myUser.getId()));
                                					nameValuePairs.add(new BasicNameValuePair("email",(String) myUser.asMap().get("email")));
                                					nameValuePairs.add(new BasicNameValuePair("tipo_login", "1"));
                                					
                                					try {
                                						postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                                						response = httpClient.execute(postRequest);
                                						result =EntityUtils.toString(response.getEntity());
                                						// The profile picture is downloaded in its large
                                						// size from the Graph API picture endpoint.
                                						URL thumb_u=null;
                                						Bitmap thumb = null;
														try {
															//gets facebook photo link
															thumb_u = new URL("https://graph.facebook.com/"+ myUser.getId()+ "/picture?type=large"); 
														} catch (MalformedURLException e1) {
															e1.printStackTrace();
														}
														try {
															// If the download fails, thumb stays null and the
															// compress call below throws NullPointerException;
															// the catch at the end of this block then skips the
															// image step.
															thumb = BitmapFactory.decodeStream(thumb_u.openConnection().getInputStream());
														} catch (IOException e1) {
															e1.printStackTrace();
														}
														ByteArrayOutputStream stream = new ByteArrayOutputStream();
														thumb.compress(Bitmap.CompressFormat.PNG, 100, stream);

														Bitmap user_photo = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
														// Uses the same top-left square crop as the e-mail
														// path but scales to 180x180; a 200x150 picture
														// gives a 150x150 crop, then a 180x180 photo and a
														// 40x40 thumbnail.
														int value;
														//creates a 180x180 bitmap
														if(thumb.getWidth()>thumb.getHeight()) { 
															value=thumb.getHeight();
														} else {
															value = thumb.getWidth();
														}
														user_photo = Bitmap.createBitmap(thumb, 0, 0, value, value);
														user_photo = Bitmap.createScaledBitmap(user_photo, 180, 180, true);
														//creates a 40x40 image
														Bitmap user_thumb= Bitmap.createScaledBitmap(user_photo, 40, 40, true);
														ByteArrayOutputStream bao = new ByteArrayOutputStream();
														//compress to jpg at 90% quality
														user_photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
														photo_data = bao.toByteArray();
														
														ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
														user_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
														thumb_data = bao_thumb.toByteArray();
                                						
                                					} catch (MalformedURLException e) {
                                						e.printStackTrace();
                                					}
                                					catch( NullPointerException e) {
                                						e.printStackTrace();
                                					}

                                				} catch (IOException e) {
                        							e.printStackTrace();
                        						}
                        						// response and result are copied to finals so the UI
                        						// runnable can read them; a null response means the
                        						// request failed.
                        						final HttpResponse myresponse = response;
                        						final String myresult = result;
                                                // The database write, dialogs and navigation all
                                                // happen on the UI thread.
                                                runOnUiThread(new Runnable() {
                        							
                        							@Override
                        							public void run() {
                        								if(myresponse!=null) {
                        									try {
                        										JSONObject jo = new JSONObject(myresult);
                        										// "si" means the server knows this Facebook id: the
                        										// user is stored with new_user_id + ".jpg" as both
                        										// photo and thumbnail names and marked logged.
                        										// Otherwise FacebookLogin is opened with the
                        										// Facebook id and email so registration can be
                        										// finished.
                        										if(jo.getString("risultato").equals("si")) {
                        											new_user_id=Integer.parseInt(jo.getString("idutente"));
                        											username_text=jo.getString("username");
                        											password=jo.getString("password");
                        										mydb.insertUser(new_user_id, username_text,password, new_user_id+".jpg", new_user_id+".jpg",myUser.getId(),jo.getString("email"),photo_data,thumb_data);
                        										mydb.setUtenteLogged();
                        										
                        									progressDialog.dismiss();
                        									// Makes the same navigation choice as the e-mail
                        									// path, but here only "recensioni" finishes the
                        									// activity.
                        									if (Global.getNavigation().equals("")) {
                        										Intent i = new Intent(LoginActivity.this,
                        												MenuActivity.class);
                        										startActivity(i);
                        										Global.setNavigation("");
                        										 
                        									} else {
                        										if (Global.getNavigation().equals("preferiti")) { 
                        											Intent i = new Intent(LoginActivity.this,
                        													StruttureCategoriesActivity.class);
                           											i.putExtra("navigation", "preferiti");
                           											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                           											startActivity(i);
                           											Global.setNavigation("");
                                              
                        										} else if (Global.getNavigation().equals("recensioni")) {
                        											Intent result = new Intent();
                        	    									setResult(RESULT_OK, result);
                        	    									finish();
                        	    									Global.setNavigation("");	
                        										}
                        									}
                        										
                        										} else {
                        										progressDialog.dismiss();
                    											Intent i = new Intent(LoginActivity.this,
                    													FacebookLogin.class);
                    											i.putExtra("facebook_id", myUser.getId());
                    											i.putExtra("email", String.valueOf(myUser.asMap().get("email")));
                    											startActivity(i);
                        										}
                        									} catch (JSONException e) {
                        										// A body that is not valid JSON gets the coverage
                        										// alert.
                        										progressDialog.dismiss();
                        										CharSequence okButton = "OK";
                        										AlertDialog.Builder resultAlert = new AlertDialog.Builder(
                        												LoginActivity.this);
                        										resultAlert.setMessage("Si è verificato un errore. Controlla la copertura di rete");
                        										resultAlert.setNeutralButton(okButton,
                        												new DialogInterface.OnClickListener() {
                        											public void onClick(DialogInterface dialog,
                        													int which) {
                        												dialog.dismiss();
                        											}
                        										});

                        										AlertDialog alert = resultAlert.create();
                        										alert.show();
                        										e.printStackTrace();
                        									}

                        								}

                        								else {
                        									// The same alert appears when the request produced
                        									// no response.
                        									progressDialog.dismiss();
                        									CharSequence okButton = "OK";
                    										AlertDialog.Builder resultAlert = new AlertDialog.Builder(
                    												LoginActivity.this);
                    										resultAlert.setMessage("Si è verificato un errore. Controlla la copertura di rete");
                    										resultAlert.setNeutralButton(okButton,
                    												new DialogInterface.OnClickListener() {
                    											public void onClick(DialogInterface dialog,
                    													int which) {
                    												dialog.dismiss();
                    											}
                    										});

                    										resultAlert.create().show();

                        								}
                        								Log.d(TAG, TAG + "-new UI thread");
                        							}
                        						});
                        					}
                        				});

                                        t.start();
                        				
                        			}
                                    
                                    
                                }
                            }
                        });

                Request.executeBatchAsync(request);

            }

        } 


    }
	
	public void goToTermini(View v) {
		Intent i = new Intent(this, TermsActivity.class);
		startActivity(i);
	}
	public void goToPrivacy(View v) {
		Intent i = new Intent(this, PrivacyActivity.class);
		startActivity(i);
	}
	public void goToRecupero(View v) {
     	// Opens the fixed recovery page in a browser through ACTION_VIEW.
     	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-site.example/recuperopassword.php"));
        startActivity(browserIntent);
     }

	/**
	 * Swaps the whole content view to the username and password form and binds its fields, which
	 * doLogin reads; the fragments and login button of the first layout are no longer shown.
	 */
	public void showLogin(View v) {
		setContentView(R.layout.login);
		login_screen=true;
		username_field = (EditText) findViewById(R.id.username);
		password_field = (EditText) findViewById(R.id.password);
	}
	@Override
    public void onDestroy() {
		super.onDestroy();
		// Dismissing here stops the progress dialog from outliving the activity when it is
		// destroyed during a request.
		if(loginDialog != null){
			loginDialog.dismiss();
			loginDialog = null;
		}
		// Last of the lifecycle calls forwarded to the Facebook helper.
		uiHelper.onDestroy();
		Global.activityPaused();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the Facebook session state along with the activity's own state.
		uiHelper.onSaveInstanceState(outState); 
	}
	/**
	 * Opens RegisterActivity for registration without a Facebook account.
	 */
	public void doRegister(View v) {
		Intent i = new Intent(this, RegisterActivity.class);
		startActivity(i);
	}
}
