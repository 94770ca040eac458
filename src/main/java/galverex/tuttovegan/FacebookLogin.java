/*
 * Completes sign-up for someone arriving from a Facebook login, using the facebook_id and email
 * passed in the intent extras. onCreate clears any Facebook session when no local user is logged
 * in, and starts a background download of the profile picture into thumb_bmp and its scaled copy
 * thumb_thumb_bmp. Every username edit asks the server whether the name is taken and switches the
 * register button on or off. registerOnline posts the form and both pictures, stores the user
 * locally, and opens CategoriesActivity. The random password set in onCreate is hashed with md5
 * for both the upload and the local record.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import galverex.tuttovegan.utils.RoundedImageView;

public class FacebookLogin extends BaseActivity {

	/**
	 * Serves as the log tag and as the prefix of each log message.
	 */
	private static String TAG="FacebookLogin";
	private RoundedImageView profilo_thumb;

	private Button user_menu_icon;
	private LinearLayout home_icon;
	/**
	 * Random secret, never shown to the user: new BigInteger(130, SecureRandom) lies in [0,
	 * 2^130), and toString(32) turns it into at most 26 base-32 digits (130 bits / 5 bits per
	 * digit).
	 */
	private String password;
	private EditText username;
	private ImageView username_valid;

	/**
	 * Id returned by the server as idutente; it is used as the local user id and also names both
	 * images, e.g. 42 gives "42.jpg".
	 */
	private int new_user_id;
	private String facebook_id;

	/**
	 * Picture requested at 200x200 from the Graph endpoint; stays null if the download or decode
	 * fails, and the upload then skips both image parts.
	 */
	private Bitmap thumb_bmp;
	/**
	 * An 80x80 filtered rescale of thumb_bmp, null whenever thumb_bmp is null.
	 */
	private Bitmap thumb_thumb_bmp;
	private DatabaseHelper mydb  =  new DatabaseHelper(this);
	private String email;
	/**
	 * Username captured when register is pressed; only the local insert uses it, since the upload
	 * reads the EditText again.
	 */
	private String username_text;

	private Button register_button;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.facebook_login);
		
		super.onCreateDrawer();

		// password casuale
		password = new BigInteger(130, new SecureRandom()).toString(32);

		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);

		//pulsante home
		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		// The layout may lack a home icon, so the listener is attached only when the view exists.
		if(home_icon!=null)
			home_icon.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							// FLAG_ACTIVITY_CLEAR_TOP makes an existing MenuActivity come to the
							// front and finishes the activities above it, instead of stacking a
							// new copy.
							Intent i=new Intent(FacebookLogin.this,MenuActivity.class);
							//setto il flag di clear dello stack
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}
					});

		username = (EditText) findViewById(R.id.username);
		register_button  = (Button) findViewById(R.id.register_button);
		// Each change to the text starts a new server check, so fast typing runs several requests
		// at once; the icon and button show whichever response is handled last.
		username.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				checkUsername(username.getText().toString());
			}
		});
		username_valid = (ImageView) findViewById(R.id.username_valid);
		profilo_thumb = (RoundedImageView) findViewById(R.id.profilo_thumb);

		Bundle extras = getIntent().getExtras();
		// The caller must supply both extras; getExtras() returns null for an intent without
		// extras, and getString returns null for a missing key.
		facebook_id= extras.getString("facebook_id");
		email= extras.getString("email");
		// With no local user logged in, any Facebook token is dropped. If no session is active,
		// openActiveSession with allowLoginUI false tries to restore a cached one without showing
		// UI, so that one can be cleared too.
		if(mydb.getUtenteLogged()==0){//se non c'è nessun utente già loggato
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			} else {
				session = Session.openActiveSession(this, false, null);

				//logout dalla session di facebook----------------------
				if (session != null) {
					session.closeAndClearTokenInformation();
				}
			}
			// Clearing the active session makes later getActiveSession calls return null.
			Session.setActiveSession(null);
		}



		//scarica l'immagine
		new AsyncTask<Integer, HttpResponse, HttpResponse>() {
			// Runs off the UI thread and only fills the two bitmap fields; the HttpResponse type
			// parameters are unused and the result is always null.
			@Override
			protected HttpResponse doInBackground(Integer... params) {
				Bitmap thumb=null;
				URL thumb_u = null;
				try {
					thumb_u = new URL("https://graph.facebook.com/"+facebook_id+"/picture?width=200&height=200");
					Log.d("facebook", "eccomi: http://graph.facebook.com/"+facebook_id+"/picture?width=200&height=200");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				try {
					// decodeStream returns null for data it cannot decode, and any exception is
					// caught, so thumb stays null on every failure path.
					thumb= BitmapFactory.decodeStream(thumb_u.openConnection().getInputStream()); 
					Log.d("facebook", "eccomi: "+thumb);
				} catch (Exception e) {
					Log.d("facebook", "eccomi: "+e.getMessage());
					e.printStackTrace();
				}
				thumb_bmp=thumb;//immagine grande
				thumb_thumb_bmp = thumb_bmp != null ? Bitmap.createScaledBitmap(thumb_bmp, 80, 80, true) : null;
				return null;
			}
			// Runs on the UI thread after the download, even when it failed; a null bitmap just
			// leaves the view empty, and the view is resized to a square of the foto_profilo
			// dimension.
			protected void onPostExecute(HttpResponse result) {
				profilo_thumb.setImageBitmap(thumb_bmp);

				LinearLayout.LayoutParams params = 
						new LinearLayout.LayoutParams(
								(int)getResources().getDimension(R.dimen.foto_profilo),(int)getResources().getDimension(R.dimen.foto_profilo));
				params.gravity = Gravity.CENTER_HORIZONTAL;
				// setMargins takes left, top, right, bottom in pixels, so only a 10 px top margin
				// is set.
				params.setMargins(0, 10, 0, 00);
				profilo_thumb.setLayoutParams(params);
			}
		}.execute();

	}



	protected void checkUsername(String username) {
		// Empty text or no connection skips the check, and the icon and button keep whatever state
		// the last check left them in.
		if(!username.equals("") && ((Global)getApplication()).isOnline()){

			new AsyncTask<Integer, String, String>() {

				@Override
				protected void onPreExecute() {
					Log.d(TAG,TAG+"-pre");
				};
				@Override
				protected String doInBackground(Integer... params) {
					Log.d(TAG,TAG+"-back");
					String result=null;
					HttpResponse response = null;
					HttpClient httpClient;
					String APIurl =null;
					try {
						APIurl = Global.TUTTOVEGAN_PATH+"/checkesistenzausername.php";
						httpClient = ((Global)getApplication()).getNewHttpClient();
						HttpPost request=null;
						request = new HttpPost(APIurl);


						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);  
						// Reads the field again rather than using the method argument, so it sends
						// the text as it stands when the task runs.
						nameValuePairs.add(new BasicNameValuePair("username", FacebookLogin.this.username.getText().toString()));  

						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));    
						response = httpClient.execute(request);
						// Raw response body; it stays null when the request throws IOException.
						result=EntityUtils.toString(response.getEntity());

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return result;
				}
				protected void onPostExecute(String result) {
					Log.d(TAG,TAG+"-post");

					// A null result, meaning the request failed, leaves the icon and button
					// unchanged.
					if(result != null){
						Log.d(TAG,TAG+"-result "+result);
						try {
							// Only the exact body "esiste" marks the name as taken and disables
							// register; any other body, error text included, shows the ok icon and
							// enables the button.
							if(result.equals("esiste")){//CASO 1 nome utente gia esistente
								username_valid.setImageDrawable(getResources().getDrawable(R.drawable.ko_40));
								register_button.setEnabled(false);
							}
							else{
								//valido
								username_valid.setImageDrawable(getResources().getDrawable(R.drawable.ok_40));
								register_button.setEnabled(true);
								
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * Takes a View so it can be used as a click handler. Only an exactly empty field is rejected,
	 * so a name of spaces alone goes on to registration.
	 */
	public void registerUser(View v){		
		if(username.getText().toString().equals("")){
			CharSequence okButton = "OK";

			AlertDialog.Builder resultAlert = new AlertDialog.Builder(FacebookLogin.this);
			resultAlert.setMessage("Inserisci lo username");
			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			resultAlert.create().show();
		}else{//inizio la registrazione online
			username_text=username.getText().toString();
			//upload online
			registerOnline();
		}

	};
	private void registerOnline() {
		// Shown on the UI thread before the worker starts; each branch of the result handler below
		// dismisses it.
		final ProgressDialog progressDialog = ProgressDialog.show(FacebookLogin.this, "", "Invio dati...");
		new Thread(new Runnable() {
			public void run() {
				HttpResponse response=null;
				String result=null;

				Log.d(TAG,TAG+"-new thread");
				try {
					String upload_url=Global.TUTTOVEGAN_PATH+"/addusermysql.php";
					HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
					HttpPost postRequest = new HttpPost(upload_url);

					// Multipart body with string fields and, when a picture exists, two JPEG file
					// parts.
					MultipartEntity  entity= new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

					entity.addPart(new FormBodyPart("username",new StringBody(username.getText().toString())));

					// The upper-cased hex MD5 of the random password, 32 characters; the same
					// value is stored locally after a successful registration.
					entity.addPart(new FormBodyPart("password",new StringBody(md5(password).toUpperCase())));
					entity.addPart(new FormBodyPart("facebookid",new StringBody(facebook_id)));
					entity.addPart(new FormBodyPart("email",new StringBody(email)));
					entity.addPart(new FormBodyPart("from_android",new StringBody("1")));
					entity.addPart(new FormBodyPart("tipo_login",new StringBody("1")));
					// Both images are compressed at JPEG quality 90 and sent as "immagine" (full
					// size) and "thumb" (80x80), each with the filename "file".
					if(thumb_bmp!=null){
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						thumb_bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
						byte[] data = bao.toByteArray();
						ByteArrayBody babFile = new ByteArrayBody(data,"image/jpeg", "file");
						entity.addPart("immagine", babFile);

						ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
						thumb_thumb_bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
						byte[] data_thumb = bao_thumb.toByteArray();
						babFile = new ByteArrayBody(data_thumb,"image/jpeg", "file");
						entity.addPart("thumb", babFile);
					}
					try {  
						postRequest.setEntity(entity);
						response = httpClient.execute(postRequest);
						// On IOException, response and result both stay null, and the UI step
						// shows the network error alert.
						result=EntityUtils.toString(response.getEntity());
					}catch (MalformedURLException e) {  
						e.printStackTrace();  
					}	
				} catch (IOException e1) {
					e1.printStackTrace();
				}


				// Copied into final locals so the Runnable run on the UI thread can read them.
				final HttpResponse myresponse=response;
				final String myresult=result;
				runOnUiThread(new Runnable() {
					public void run() {
						if(myresponse!=null){
							Log.d(TAG,TAG+" risultato:"+myresult);
							//se è tutto ok mi posso loggare
							JSONObject jo;
							try {
								// The body must be JSON with a "risultato" key; a non-JSON body or
								// a missing key throws JSONException, which the catch below
								// handles.
								jo = new JSONObject(myresult);

								// "registrato" is the only success value; idutente arrives as a
								// string and is parsed to an int.
								if(jo.getString("risultato").equals("registrato")){
									new_user_id = Integer.parseInt(jo.getString("idutente"));

									byte[] data = null, data_thumb = null;
									// Compresses the same bitmaps again to keep them as byte
									// arrays in the local database; both stay null when no picture
									// was downloaded.
									if(thumb_bmp!=null){
									ByteArrayOutputStream bao = new ByteArrayOutputStream();
									thumb_bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao);
									data = bao.toByteArray();

									ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
									thumb_thumb_bmp.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
									data_thumb = bao_thumb.toByteArray();
									}

									mydb.insertUser(new_user_id, username_text, md5(password).toUpperCase(),new_user_id+".jpg", new_user_id+".jpg", facebook_id, email,data,data_thumb); 
									// Sets the logged-in flag that onCreate checks through
									// getUtenteLogged.
									mydb.setUtenteLogged();

									Intent i=new Intent(FacebookLogin.this,CategoriesActivity.class);
									startActivity(i);

									// Dismissed after startActivity, so the dialog stays up until
									// the next screen is launched.
									progressDialog.dismiss();
								}else if(jo.getString("risultato").equals("user esistente")){
									// The server reported the username as already taken.
									progressDialog.dismiss();

									CharSequence okButton = "OK";

									AlertDialog.Builder resultAlert = new AlertDialog.Builder(FacebookLogin.this);
									resultAlert.setMessage("Utente gi\ufffd registrato");
									resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									resultAlert.create().show();
								}else if(jo.getString("risultato").equals("email esistente")){
									// The server reported the email as already registered.
									progressDialog.dismiss();

									CharSequence okButton = "OK";

									AlertDialog.Builder resultAlert = new AlertDialog.Builder(FacebookLogin.this);
									resultAlert.setMessage("Indirizzo e-mail gi\ufffd registrato");
									resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									resultAlert.create().show();
								}else{
									// Any other "risultato" value gets the generic network error
									// message.
									progressDialog.dismiss();

									CharSequence okButton = "OK";

									AlertDialog.Builder resultAlert = new AlertDialog.Builder(FacebookLogin.this);
									resultAlert.setMessage("Si \ufffd verificato un errore. Controlla la copertura di rete");
									resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});

									resultAlert.create().show();
								}
							} catch (JSONException e) {
								// Reached when the body is not valid JSON or lacks "risultato".
								progressDialog.dismiss();
								CharSequence okButton = "OK";

								AlertDialog.Builder resultAlert = new AlertDialog.Builder(FacebookLogin.this);
								resultAlert.setMessage("An error occured during login. Check your internet connection");
								resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});

								resultAlert.create().show();
								e.printStackTrace();
							}
						}
						else
						{
							// No response at all, because the request threw before returning one.
							progressDialog.dismiss();
							CharSequence okButton = "OK";

							AlertDialog.Builder resultAlert = new AlertDialog.Builder(FacebookLogin.this);
							resultAlert.setMessage("Si \ufffd verificato un errore. Controlla la copertura di rete");
							resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							resultAlert.create().show();
						}
						Log.d(TAG,TAG+"-new UI thread");





					}
				});
			}
		}).start();
	}

	/*
	 * Calcola md5
	 * 			
	 */
	public static String md5(final String s) {
		// Hashes the bytes of s in the platform default charset. Each byte is masked with 0xFF so
		// negative values map to 0..255, then padded to two lowercase hex digits: 0x0A becomes
		// "a", then "0a". The 16-byte digest gives 32 characters, and "" is returned if MD5 is not
		// available.
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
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

}
