/*
 * Runs the sign-up screen, where the user enters a username, password and email and can pick a
 * profile photo. When the email or username field loses focus, the server is asked whether the
 * value is already in use, and the register button is enabled or disabled to match. register()
 * checks the input locally, then posts a multipart form with the hashed password and the images.
 * On success, concludiRegistrazione stores the user locally and opens the menu. For the photo,
 * addPhoto launches the gallery (request 2) or the camera (request 3) with mImageUri as the output
 * file. onActivityResult rotates and crops the image to 640x640 and builds a 40x40 thumbnail,
 * which the upload and the local store both read.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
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

public class RegisterActivity extends BaseActivity {
	
	/**
	 * Filled from the "idutente" value of a successful register response, and read by
	 * concludiRegistrazione for the local record and the image names.
	 */
	private int utente_id;
	/**
	 * These three hold the input captured when register() runs. The background upload and
	 * concludiRegistrazione read them later, so later edits to the fields have no effect on that
	 * registration.
	 */
	private String password;
	private String email;
	private String nickname;
	 private RoundedImageView photo_view;
	 private EditText nickname_field;
	 private EditText password_field;
	 private EditText email_field;
	 private Button register_button;
	 private LinearLayout home_icon;
	 private ImageView email_valid;
	 private ImageView username_valid;
	 private Button user_menu_icon;
	 private String regId;
	
	 private ProgressDialog registerDialog;
    
     /**
      * Built when the field is initialised, with this activity as the context. Only
      * concludiRegistrazione uses it.
      */
     private DatabaseHelper mydb = new DatabaseHelper(this);
     
     /**
      * Output target handed to the gallery or camera app; onActivityResult reads the image back
      * from it. It is saved in onSaveInstanceState and restored in onCreate, so it survives the
      * activity being recreated while the other app is in front.
      */
     private Uri mImageUri;

 	 /**
 	  * The index of each label is the choice value that addPhoto's switch tests: 0 opens the
 	  * gallery, 1 opens the camera.
 	  */
 	 final String photo_choices[] = { "Rullino", "Scatta" };
 	 /**
 	  * onCreate sets this to the default user drawable, so an image and a thumbnail are sent even
 	  * when the user picks none.
 	  */
 	 private Bitmap photo = null; //immagine risultato del crop
 	 private Bitmap photo_thumb = null; //miniatura dell'immagine
 	/**
 	 * Rebuilt on each addPhoto call.
 	 */
 	AlertDialog.Builder ab;
 	 
 	 private File temp_file = null;
	
	   private String TAG = "RegisterActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the photo target Uri; without this, a result arriving after recreation would
		// read a null Uri.
		if(savedInstanceState != null)
			mImageUri = savedInstanceState.getParcelable("mImageUri");
		Global.activityResumed();
		setContentView(R.layout.register);
		super.onCreateDrawer();
		user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
		// No user menu on the registration screen.
		user_menu_icon.setVisibility(View.GONE);
		
		home_icon = (LinearLayout)findViewById(R.id.home_icon);
		
		 // Checked for null, so the listener is attached only when the layout contains this view.
		 if (home_icon != null) {		      
			  home_icon.setOnClickListener(new View.OnClickListener() {
			   @Override
			   public void onClick(View arg0) {
					Intent i = new Intent(RegisterActivity.this, MenuActivity.class);
					// With CLEAR_TOP, an existing MenuActivity in the task is brought forward and
					// the activities above it, including this one, are finished.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
			   }
			  });
			 }
				
		password_field = (EditText)findViewById(R.id.password);
		
		email_field = (EditText)findViewById(R.id.email);
		nickname_field = (EditText)findViewById(R.id.username);
        photo_view = (RoundedImageView)findViewById(R.id.photo);
        email_valid = (ImageView) findViewById(R.id.email_valid);
        username_valid = (ImageView) findViewById(R.id.username_valid);
        register_button = (Button) findViewById(R.id.register_button);
        
	     // Turns the default avatar into a Bitmap. A BitmapDrawable gives its bitmap directly. Any
	     // other drawable is drawn at its intrinsic size onto a fresh ARGB_8888 canvas.
	     Drawable d = getResources().getDrawable(R.drawable.user_default);
	 	Bitmap photoBitmap = null;
	 	if (d instanceof BitmapDrawable) {
	 	    photoBitmap = ((BitmapDrawable)d).getBitmap();
	 	} else {
	 	    photoBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	 	    Canvas canvas2 = new Canvas(photoBitmap);
	 	    d.setBounds(0, 0, canvas2.getWidth(), canvas2.getHeight());
	 	    d.draw(canvas2);
	 	}
	 	photo = photoBitmap;
	 	// 40x40 is the same thumbnail size onActivityResult produces for a picked photo.
	 	Bitmap thumb_utente = Bitmap.createScaledBitmap(photo, 40, 40,true);
		photo_thumb = thumb_utente;
	    
	    
	 	// Validates only when focus leaves the field, not on every keystroke.
	 	email_field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	 	    @Override
	 	    public void onFocusChange(View v, boolean hasFocus) {
	 	        if (!hasFocus) {
	 	        	checkEmail(email_field.getText().toString());
	 	           
	 	        }
	 	    }
	 	});
	 	
	 	nickname_field.setOnFocusChangeListener(new View.OnFocusChangeListener() {

	 	    @Override
	 	    public void onFocusChange(View v, boolean hasFocus) {
	 	        if (!hasFocus) {
	 	        	checkUsername(nickname_field.getText().toString());
	 	        }
	 	    }
	 	});
	 	
	 	
	}
	
	/**
	 * Does nothing for empty text or when offline. Otherwise it posts the email to the server in
	 * the background. A body of exactly "esiste" shows the ko icon and disables registering; any
	 * other non-null body shows the ok icon and enables it. A network failure leaves the result
	 * null, and the UI is left unchanged. checkUsername drives the same button, so whichever check
	 * finishes last decides whether it is enabled.
	 */
	protected void checkEmail( String text) {
		if (!text.equals("")) {
			if(((Global) getApplication()).isOnline()){
			
			new AsyncTask<Integer, String, String>() {

				protected void onPreExecute (){
					Log.d(TAG,TAG+"-pre");
				}
				protected String doInBackground(Integer... args) {
					Log.d(TAG,TAG+"-back");
					String result = null;
					try {
						String APIurl = Global.TUTTOVEGAN_PATH+"/checkesistenzaemail.php" ;
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// The value sent is read from the field when the task runs, not from the
						// text argument.
						nameValuePairs.add(new BasicNameValuePair("email", email_field.getText().toString()));
						
				        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				        
						HttpResponse response = httpClient.execute(request);

						HttpEntity httpEntity = response.getEntity();
						result = EntityUtils.toString(httpEntity);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}

					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					Log.d(TAG, TAG + "-post");
					if (result != null ){
					try {
						// The match is exact, so any other reply body, including an error page, is
						// treated as available.
						if (result.equals("esiste")) {
							email_valid.setImageDrawable(getResources().getDrawable(R.drawable.ko_40));
							register_button.setEnabled(false);
						}else {
							email_valid.setImageDrawable(getResources().getDrawable(R.drawable.ok_40));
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
	}
	
	/**
	 * Same flow as checkEmail, but for the username field. It uses the username endpoint and
	 * username_valid icon, and logs the raw reply.
	 */
	protected void checkUsername( String text) {
		if (!text.equals("")) {
			if(((Global) getApplication()).isOnline()){
			
			new AsyncTask<Integer, String, String>() {

				protected void onPreExecute (){
					Log.d(TAG, TAG + "-pre");
				}
				protected String doInBackground(Integer... args) {
					Log.d(TAG, TAG + "-back");
					
					String result = null;
					try {
						String APIurl = Global.TUTTOVEGAN_PATH+"/checkesistenzausername.php" ;
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("username", nickname_field.getText().toString()));					
				        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				        
						HttpResponse response = httpClient.execute(request);

						HttpEntity httpEntity = response.getEntity();
						result = EntityUtils.toString(httpEntity);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}

					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					Log.d(TAG, TAG + "-post");
					if (result != null ){
						Log.d(TAG, TAG + "-result "+result);
						try {
							if (result.equals("esiste")) {
								username_valid.setImageDrawable(getResources().getDrawable(R.drawable.ko_40));
								register_button.setEnabled(false);
							}else {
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
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        // onCreate also calls this, so Global is told each time the screen is created or comes to
        // the front; onPause reports the opposite.
        Global.activityResumed();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        Global.activityPaused();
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
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes, or "" if
     * MD5 is unavailable. Both the upload and the local store uppercase it, so the two copies of
     * the hash agree.
     */
    public static String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF stops negative bytes sign-extending. For example, byte -1
				// gives "ff", not "ffffffff". Single digits are padded, so 0x0A becomes "0a" and
				// every byte adds exactly two characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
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

	/**
	 * Checks run in a fixed order, and only the first failing group sets the message. The order
	 * is: missing username or password (each one listed), then spaces, email format, a digit in
	 * the password, special characters in the nickname or email, nickname length 3 to 15, and
	 * password length 6 to 15. For example, nickname "ab" with password "abc123" and a valid email
	 * passes every step until the nickname length check. Email is not in the required list; an
	 * empty email fails isEmailValid instead.
	 */
	public void register(View v){
		email = email_field.getText().toString();
		nickname = nickname_field.getText().toString();
		password = password_field.getText().toString();	
		
		String alert_errori_titolo = "Attenzione";
		String alert_errori_testo="";
		
		if(nickname.equals("") || password.equals("")){
			alert_errori_testo = "questi campi sono obbligatori:";
			if(nickname.equals("")){
				alert_errori_testo += "\n-Username";
			}
			if(password.equals("")){
				alert_errori_testo += "\n-Password";
			}
		} else {
			if(nickname.contains(" ") || password.contains(" ")){
				alert_errori_testo = "Per poterti registrare devi eliminare gli spazi bianchi da questi campi:";
				if(nickname.contains(" ")){
					alert_errori_testo += "\n-Username";
				}
				if(password.contains(" ")){
					alert_errori_testo += "\n-Password";
				}
				
			}	else {
				if (!isEmailValid(email)) {
		    		alert_errori_testo = "Devi inserire un indirizzo email valido";
		    	} 
				else if (!password.matches(".*\\d.*")) {
		    		alert_errori_testo = "La password deve contentere almeno 5 caratteri e un numero";
		    	}		 
				else if (nickname.matches(".*[{}#%^*+=_|><$\u00a3\u20ac\u223c\u00a5\u00b7].*") || email.matches(".*[{}#%^*+=_|><$\u00a3\u20ac\u223c\u00a5\u00b7].*")) {
		    			alert_errori_testo = "Non puoi utilizzare nessuno dei seguenti caratteri speciali {}#%^*+=_|><$\u00a3\u20ac\u223c\u00a5\u00b7";
		    	} else {
		    		
		    		if (nickname.length()<3 || nickname.length()>15) {
	    				
		    			alert_errori_testo = "Il tuo nickname deve essere compreso tra 3 e 15 caratteri";
		    			
	    			} else	if (password.length()<6 || password.length()>15) {
		    		
		    			alert_errori_testo = "La password deve essere compresa tra 6 e 15 caratteri";
	    		
	    			}
		}
		}}
		
		
		// A non-empty message means a check failed: it is shown in a dialog and no request is
		// sent.
		if(!alert_errori_testo.equals("")){
			final String okButton = "OK";
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
			resultAlert.setTitle(alert_errori_titolo);
			resultAlert.setMessage(alert_errori_testo);
			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			    }

			});
			AlertDialog alert = resultAlert.create();
			alert.show();	
		}  else {
			if(((Global) getApplication()).isOnline()) {
					
        	new AsyncTask<Integer, String, String>() {
				
				@Override
				protected void onPreExecute (){
					// Kept in a field so onPostExecute and onDestroy can dismiss it.
					registerDialog = ProgressDialog.show(RegisterActivity.this, "", "Registrazione in corso...");
				}
				protected String doInBackground(Integer... args) {
				
					String upload_url = Global.TUTTOVEGAN_PATH+"/registrazione.php" ;
			        HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
			        HttpPost postRequest = new HttpPost(upload_url);
			        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					
			        
			        		        
			        String result = null;
			        
			        try {
			        	entity.addPart(new FormBodyPart("username", new StringBody(nickname)));
			        	// The password is sent as the uppercase hex MD5 of the typed text.
			        	entity.addPart(new FormBodyPart("password", new StringBody(md5(password).toUpperCase())));
			        	entity.addPart(new FormBodyPart("email", new StringBody(email)));
			        	entity.addPart(new FormBodyPart("tipo_login", new StringBody("1")));
			        	   } catch (Exception e) {
			            e.printStackTrace();
			        }
					
			        /* Allego la foto e la sua miniatura */
			        if(photo != null) {
			     
			        	ByteArrayOutputStream bao = new ByteArrayOutputStream();
			        	photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
			        	byte [] data = bao.toByteArray();
				        entity.addPart("immagine", new ByteArrayBody(data,"image/jpeg", "file"));
	
				        ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
				        photo_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
	            	    byte [] data_thumb = bao_thumb.toByteArray();
	            	    entity.addPart("thumb", new ByteArrayBody(data_thumb,"image/jpeg", "file"));
		        	
			        }
			        
        			postRequest.setEntity(entity);
			        HttpResponse response;
			        
					try {
						response = httpClient.execute(postRequest);
				        HttpEntity httpEntity = response.getEntity();
			            result = EntityUtils.toString(httpEntity);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}

			        return result;
				}
				
				@Override
				protected void onPostExecute(String result) {
					// A null or empty reply means the request failed; this goes to the network
					// alert in the else branch. The reply "error" shows a toast. Any other reply
					// is parsed as JSON, and its "risultato" value picks a toast or completes the
					// registration. An unrecognised value only closes the progress dialog.
					if(result != null && !result.equals("")){

					if(registerDialog != null) registerDialog.dismiss();
					try {
						if (result.equals("error") ){

							Toast toast=Toast.makeText(RegisterActivity.this, "C'\u00e8 stato un errore durante la registrazione. Attendere qualche istante e riprovare", Toast.LENGTH_LONG);
							toast.show();
							
						}else {

		 
		                    try {
								JSONObject jo = new JSONObject(result);
								Log.d(TAG,TAG+"result: "+result);		

								if(jo.getString("risultato").equals("user esistente")){
									Toast toast=Toast.makeText(RegisterActivity.this, "Username gi\u00e0 registrato, usarne un altro", Toast.LENGTH_LONG);
			                        toast.show();
								} else if(jo.getString("risultato").equals("email esistente")){
									Toast toast=Toast.makeText(RegisterActivity.this, "Indirizzo email gi\u00e0 registrato, usarne un altro", Toast.LENGTH_LONG);
			                        toast.show();
								} else if (jo.getString("risultato").equals("registrato")){
									// The id arrives as a JSON string and is parsed to int before
									// concludiRegistrazione reads utente_id.
									utente_id = Integer.parseInt(jo.getString("idutente"));
									
									concludiRegistrazione();
								} 
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					} else {
						// The progress dialog is closed on both paths before any message appears.
						if(registerDialog != null) registerDialog.dismiss();
						final String okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(RegisterActivity.this);
						resultAlert.setMessage("Si \u00e8 verificato un errore. Controllare la copertura di rete e riprovare.");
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
		} else {
			Toast.makeText(this, "Nessuna connessione attiva, impossibile effettuare la registrazione", Toast.LENGTH_LONG).show();
		}
			
			
		
		}
		
		
	}
	
	@Override
	 public void onDestroy() {
		 super.onDestroy();
		 // Dismissing the dialog here keeps it from staying attached to a destroyed window.
		 // Setting it to null makes the later onPostExecute skip its dismiss.
		 if(registerDialog != null){
			 registerDialog.dismiss();
			 registerDialog = null;
		 }
	 }
	
	/**
	 * Calls deleteUtenteData, then insertUser, then setUtenteLogged, then opens the menu. The
	 * images are compressed again exactly as for the upload. Both image names come from the server
	 * id, so id 42 gives "42.jpg" for each. The password is stored with the same uppercase MD5 the
	 * server received.
	 */
	public void concludiRegistrazione(){
		mydb.deleteUtenteData();
		byte [] data = null;
		byte [] data_thumb = null;
        if(photo != null) {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
            data = bao.toByteArray();
     
            ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
            photo_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
    	    data_thumb = bao_thumb.toByteArray();
        }
		
		Log.d(TAG,TAG+" idutente: "+utente_id);
		mydb.insertUser(utente_id, nickname, md5(password).toUpperCase(), utente_id+".jpg", utente_id+".jpg", "", email, data, data_thumb);
		mydb.setUtenteLogged();
		Intent i = new Intent(RegisterActivity.this, MenuActivity.class);
		startActivity(i);
	
	}
	
 	/**
 	 * Both choices set mImageUri to a fresh temporary file before launching. That way
 	 * onActivityResult knows where to read the result, even if the activity is recreated
 	 * meanwhile.
 	 */
 	public void addPhoto (View v) {
 		
 		ab = new AlertDialog.Builder(this);
 		 ab.setTitle("Aggiungi foto");
 		 ab.setItems(photo_choices, new DialogInterface.OnClickListener() {
 	     @Override
 		public void onClick(DialogInterface d, int choice) {
 	         switch (choice) {
 	         case 0:
 	        	 try {
 	         		File photo_crop = null; //per file temporaneo
 		        	
 		 	        try {
 			        	photo_crop = createTemporaryFile("picture", ".jpg");
 		 	        } catch (Exception e) {
 		 	            Log.v("camera", e.getMessage() + "Can't create file to take picture!");
 		 	        }
 	
 		 	        // If the temporary file could not be made, the Uri is null, and
 		 	        // onActivityResult falls back to the Uri in the result intent.
 		 	        mImageUri = photo_crop != null ? Uri.fromFile(photo_crop) : null;
 			        
 		 	        Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT, null);
 			        intent.setType("image/*");
 			        
 			      //START - Włączanie opcji 'crop' by manipulować zdjęcia
 			        intent.putExtra("crop", "true");
 			        // The extras ask for a square 640x640 crop, the same size onActivityResult
 			        // produces.
 			        intent.putExtra("aspectX", 1);
 			        intent.putExtra("aspectY", 1);
 			        intent.putExtra("outputX", 640);
 			        intent.putExtra("outputY", 640);
 			        // END - Włączanie opcji 'crop' by manipulować zdjęcia
 			        
 			        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
 			        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
 			        startActivityForResult(intent,  2);
 		         
 	        	 } catch (ActivityNotFoundException ex) {
 	        		 Log.d(TAG,TAG+" entro qui");
 	        		 // This fallback has no crop extras and no output Uri. mImageUri then points
 	        		 // to an empty file or is null, so onActivityResult uses the returned Uri.
 	        		 Intent intent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
 				     intent.setType("image/*");
 				     startActivityForResult(intent,  2);
 	         }
 	         
 	       
 	         break;
 	 	      
 	         case 1:
 	 			 File temp_file_photo = null; //per file temporaneo
 	        	 
 	        	 try {
 	        		temp_file_photo = createTemporaryFile("picture", ".jpg");
 	 	        } catch (Exception e) {
 	 	            Log.v("camera", e.getMessage() + "Can't create file to take picture!");
 	 	            // Without a file to write into, the camera is not launched at all.
 	 	            break;
 	 	        }

 				 Uri outputFileUri = Uri.fromFile(temp_file_photo);

 				 mImageUri = outputFileUri;
 				 
 				 
 				 try {
 		 			 Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
 		        	//START - Włączanie opcji 'crop' by manipulować zdjęcia 
 			        intent.putExtra("crop", "true");
 			        intent.putExtra("aspectX", 1);
 			        intent.putExtra("aspectY", 1);
 			        intent.putExtra("outputX", 640);
 			        intent.putExtra("outputY", 640);
 			        // The crop and return-data extras are passed to the camera, along with the
 			        // output file that onActivityResult reads for request 3.
 			        intent.putExtra("return-data", true);
 			        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
 			     // END - Włączanie opcji 'crop' by manipulować zdjęcia
 			        startActivityForResult(intent,  3);
 				 } catch (ActivityNotFoundException ex) {
 					Log.d(TAG,TAG+" entro qui");
 					// Retries a plain capture into a new temporary file. mImageUri is updated to
 					// match, because request 3 reads only from mImageUri.
 					Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
 					 try {
 						 temp_file_photo = createTemporaryFile("picture", ".jpg");
 					 } catch (Exception e) {
 						 Log.v("camera", e.getMessage() + "Can't create file to take picture!");
 					}
 					 

 					mImageUri = Uri.fromFile(temp_file_photo);
 					intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
 		         	startActivityForResult(intent,  3);	
 				 }
 	         }
 	  	 }
 		 });
 		 ab.show();
 	}	

 	
 	@Override
 	protected File createTemporaryFile(String part, String ext) throws Exception
    {
        // Files go in a ".temp" directory under the external storage root, created if missing.
        // mkdir makes only that last level. createTempFile inserts a generated part between prefix
        // and suffix, for example "picture" + digits + ".jpg". Any failure throws to the caller,
        // which logs it.
        File tempDir= Environment.getExternalStorageDirectory();
        tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
        if(!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate.
		outState.putParcelable("mImageUri", mImageUri);
	}

    /**
     * Request 2 is a gallery pick and request 3 is a camera shot; results of any other request, or
     * that are not RESULT_OK, are ignored. Both branches rotate the image and cut a 640x640 square
     * from the top-left. They store it in photo with a 40x40 thumbnail and show it in photo_view,
     * sized to the foto_profilo dimension.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Bitmap orig = null;  //immagine gestita dalla camera

		// 2: immagine scelta dalla galleria
		if (requestCode == 2 && resultCode == RESULT_OK) {
			Uri selectedImage = mImageUri;
			// The picker may ignore EXTRA_OUTPUT and leave the temporary file empty; the image Uri
			// from the result intent is used then.
			if (selectedImage == null || new File(selectedImage.getPath()).length() == 0) {
				Log.d(TAG,TAG+ "null");
				selectedImage = data.getData();
			}
			
			// Let's read picked image data - its URI
			orig = readBitmap(selectedImage);
			// A null decode, for example an unreadable Uri, leaves the current photo unchanged.
			if (orig == null) return;
			
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int defaultWidth = 640;
			int defaultHeight = 640; 
			
			Matrix matrix = new Matrix();
		    int rotate = 0;

		    // getOrientation returns either an EXIF orientation constant or plain degrees from
		    // MediaStore, so each case accepts both forms. Any other value, such as -1 or the EXIF
		    // "normal" default, leaves rotate at 0.
		    switch (getOrientation(this, selectedImage)) {
		      case ExifInterface.ORIENTATION_ROTATE_90:
		      case 90:
		        rotate = 90;
		        break;
		      case ExifInterface.ORIENTATION_ROTATE_180:
		      case 180:
		        rotate = 180;
		        break;
		      case ExifInterface.ORIENTATION_ROTATE_270:
		      case 270:
		        rotate = 270;
		        break;
			  }
		    matrix.postRotate(rotate);
	        Bitmap resizedBitmap;
	        Log.d(TAG,TAG+"width:"+orig.getWidth()+"-"+orig.getHeight());
	        
	        //se uno dei lati è sotto quello di default allora faccio diversamente 
	        if(orig.getWidth() >= defaultWidth && orig.getHeight() >=defaultHeight) {
	        resizedBitmap = Bitmap.createBitmap(
	        		orig, 0, 0, 
	        		defaultWidth, 
	        		defaultHeight, matrix, true);
	        } else {  
	        		int newWidth = -1;  
	        		int newHeight = -1;  
	        		int width = orig.getWidth();  
	        		int height = orig.getHeight();  
	        		
	        		if(width > height) {  
	        		newHeight = defaultHeight;  
	        		newWidth = (newHeight * width)/height;  
	        		  
	        		} else {                      
	        		newWidth = defaultWidth;  
	        		newHeight = (newWidth * height)/width;  
	        		}  
	        		Bitmap scaled = Bitmap.createScaledBitmap(orig, newWidth, newHeight,true);
	        		
	        		// The rotation matrix is applied to the cropped region, so rotation happens
	        		// after cropping.
	        		resizedBitmap = Bitmap.createBitmap(scaled, 0,0, defaultWidth, defaultHeight, matrix, true);
	        }
	        photo = resizedBitmap;

    
			Bitmap thumb_utente = Bitmap.createScaledBitmap(photo, 40, 40,true);
			photo_thumb = thumb_utente;
        
			
			photo_view.setImageBitmap(photo);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(
                    R.dimen.foto_profilo),(int)getResources().getDimension(
                        R.dimen.foto_profilo));
			
            params.gravity = Gravity.CENTER_HORIZONTAL;
            // setMargins takes pixels, so the top margin is 10 px whatever the screen density.
            params.setMargins(0, 10, 0, 0);
            photo_view.setLayoutParams(params);
			

			clearBitmap(orig);
		}

		// 3: foto scattata con la fotocamera
		if (requestCode == 3 && resultCode == RESULT_OK) {

			// Unlike request 2, there is no fallback to the result intent; the image must be in
			// the file given to the camera.
			orig = readBitmap(mImageUri);
			if (orig == null) return;
			
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int defaultWidth = 640;
			int defaultHeight = 640; 
			
			Matrix matrix = new Matrix();
			int rotate = 0;
			int orientamento = getOrientation(this, mImageUri);
			// converto il valore EXIF in gradi
			switch (orientamento) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientamento = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientamento = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:	
				orientamento = 270;
				break;	
			}

			switch (orientamento) {
			case 90:
				rotate = 90;
				break;
			case 180:
				rotate = 180;
				break;
			case 270:	
				rotate = 270;
				break;
			}
				
			matrix.postRotate(rotate);
	        Bitmap resizedBitmap;
	        Log.d(TAG,TAG+"width:"+orig.getWidth()+"-"+orig.getHeight());
	        
	        //se uno dei lati è sotto quello di default allora faccio diversamente 
	        if(orig.getWidth() >= defaultWidth && orig.getHeight() >=defaultHeight) {
	        resizedBitmap = Bitmap.createBitmap(
	        		orig, 0, 0, 
	        		defaultWidth, 
	        		defaultHeight, matrix, true);
	        } else {  
	        		int newWidth = -1;  
	        		int newHeight = -1;  
	        		int width = orig.getWidth();  
	        		int height = orig.getHeight();  
	        		
	        		if(width > height) {  
	        		newHeight = defaultHeight;  
	        		newWidth = (newHeight * width)/height;  
	        		  
	        		} else {                      
	        		newWidth = defaultWidth;  
	        		newHeight = (newWidth * height)/width;  
	        		}  
	        		Bitmap scaled = Bitmap.createScaledBitmap(orig, newWidth, newHeight,true);
	        		
	        		resizedBitmap = Bitmap.createBitmap(scaled, 0,0, defaultWidth, defaultHeight, matrix, true);
	        }
	        photo = resizedBitmap;

			Bitmap thumb_utente = Bitmap.createScaledBitmap(photo, 40, 40,true);
			photo_thumb = thumb_utente;
			
			photo_view.setImageBitmap(photo);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(
                    R.dimen.foto_profilo),(int)getResources().getDimension(
                        R.dimen.foto_profilo));
			
            // These params have no gravity or margin, unlike the gallery branch.
            photo_view.setLayoutParams(params);
			
			clearBitmap(orig);
		} 

	}
	
	/**
	 * inSampleSize 5 asks the decoder to downsample to save memory; BitmapFactory rounds it down
	 * to a power of two. The method returns null if the Uri cannot be opened or the data cannot be
	 * decoded. Decoding happens in the finally block, only when a descriptor was obtained, and the
	 * descriptor is closed right after.
	 */
	@Override
	public Bitmap readBitmap(Uri selectedImage) {
	  Bitmap bm = null;
	  
	  BitmapFactory.Options opts = new BitmapFactory.Options();
	  opts.inSampleSize = 5;

	  AssetFileDescriptor fileDescriptor = null;
	  try {
	    fileDescriptor = getContentResolver().openAssetFileDescriptor(
	        selectedImage, "r");
	  } catch (FileNotFoundException e) {
		  e.printStackTrace();
	  } finally {
		  try {
		  if (fileDescriptor != null) {
		  bm = BitmapFactory.decodeFileDescriptor(fileDescriptor
				        .getFileDescriptor(), null, opts);
		  fileDescriptor.close();
		  }
		  } catch (IOException e) {
			  e.printStackTrace();
		  }
	  }
	 
	  return bm;
	}
	
	
	/**
	 * After recycle the bitmap's pixels are released and it must not be drawn again. System.gc is
	 * only a request to collect.
	 */
	public static void clearBitmap(Bitmap bm) {
		  bm.recycle();
		  System.gc();
		 }

	
	/**
	 * First asks the content resolver for the MediaStore orientation column. If it returns no
	 * cursor, the EXIF tag of the file at the Uri's path is read, defaulting to 1 when absent. A
	 * cursor that does not hold exactly one row gives -1, which the callers treat as no rotation.
	 * Otherwise the column value, in degrees, is returned.
	 */
	public static int getOrientation(Context context, Uri photoUri) {

		  Cursor cursor = context.getContentResolver().query(photoUri,
		      new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null,
		      null, null);
		  
		  int orientamento;
		  if (cursor == null) {
			  // nessun risultato dal content provider: leggo l'orientamento dai dati EXIF del file
			  ExifInterface exif = null;
			  
				try {
					exif = new ExifInterface (photoUri.getPath());
					
				} catch (IOException e) {
					e.printStackTrace();
				}
				
	          orientamento = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		  } else if (cursor.getCount() != 1) {
			  orientamento = -1;
		  } else {
			  	cursor.moveToFirst();
			  	orientamento = cursor.getInt(0);	
		  }

		  return orientamento;
		 }
	 

}
