/*
 * Lets the user replace their profile photo. The photo already stored in the local database is
 * shown first. A dialog then launches either an image picker (request 2) or the camera (request
 * 3), with mImageUri holding the target file across that round trip and across recreation.
 * onActivityResult decodes the chosen image, rotates it by its orientation, cuts a 640x640 square
 * plus a 40x40 thumbnail, shows it and calls sendPhoto. That posts both JPEGs with the user's
 * credentials and, when the server answers "ok", stores them locally and finishes with RESULT_OK.
 */
package galverex.tuttovegan;

import android.app.Activity;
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
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ModificaFotoProfiloActivity extends BaseActivity {
	
	private Button user_menu_icon;
	private LinearLayout home_icon;
    private ImageView foto;
	/**
	 * Dialog labels; the index of each entry is the choice value handled by the switch in
	 * modificaFoto.
	 */
	String[] photo_choices;
	AlertDialog.Builder ab;
	private DatabaseHelper mydb=new DatabaseHelper(this);
	/**
	 * Set before an external picker or camera is launched and read back in onActivityResult; saved
	 * in onSaveInstanceState so the camera result can still be located if the activity is
	 * recreated meanwhile.
	 */
	private Uri mImageUri;
	/**
	 * The 640x640 photo; stays null until onActivityResult builds one, and sendPhoto adds the
	 * image parts only when it is non-null.
	 */
	private Bitmap photo=null;
	/**
	 * The 40x40 thumbnail, always assigned together with photo.
	 */
	private Bitmap photo_thumb=null;
	private String TAG="ModificaFotoProfiloActivity";

    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the target URI saved before the activity was destroyed.
		if(savedInstanceState != null)
			mImageUri = savedInstanceState.getParcelable("mImageUri");
		// Paired with the Global.activityPaused calls in onPause and onDestroy.
		Global.activityResumed();
        setContentView(R.layout.modifica_foto_profilo);
        super.onCreateDrawer();
        user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
		home_icon = (LinearLayout)findViewById(R.id.home_icon);
		
		if(home_icon!=null)
		home_icon.setOnClickListener(new View.OnClickListener() {
		      public void onClick(View arg0) {
		    	  Intent i = new Intent(ModificaFotoProfiloActivity.this, MenuActivity.class);
		    	  i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	  startActivity(i);
		      }
		    });

		foto=(ImageView) findViewById(R.id.foto);
		
		// Shows the photo already stored in the local database, if any (else the layout's image);
		// this local Bitmap shadows the field, so the field stays null until a new picture is chosen.
		if (mydb.getUtenteFoto() != null) {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(mydb.getUtenteFoto());
		Bitmap photo = BitmapFactory.decodeStream(inputStream);
		
		
		BitmapDrawable bmd=new BitmapDrawable(photo);
		
		foto.setImageDrawable(bmd);
		}
		
		// Order matters: entry 0 maps to the gallery branch and entry 1 to the camera branch in
		// modificaFoto.
		photo_choices=new String[2];
		photo_choices[0]="Rullino";
		photo_choices[1]="Scatta";
		
    }
      
    /**
     * Shows the source dialog; the gallery choice requests a 1:1 crop at 640x640 and uses request
     * code 2, while the camera choice writes to a new temporary file and uses request code 3.
     */
    public void modificaFoto(View v) {
		ab = new AlertDialog.Builder(this);
		ab.setTitle("Aggiungi foto");

		ab.setItems(photo_choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int choice) {
				switch (choice) {
				case 0:
					try {
					    File photo_crop = null;
					    // Create the File where the photo should go
					    try {
					    	// If the file cannot be created, mImageUri becomes null but the picker
					    	// is still launched.
					    	photo_crop = createTemporaryFile("picture", ".jpg");
					    } catch (Exception e) {
					      Log.v("camera", e.getMessage() + "Can't create file to take picture!");
					    }
					    mImageUri = photo_crop != null ? Uri.fromFile(photo_crop) : null;
				    	Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
						intent.setType("image/*");
						// Crop extras ask for a square 640x640 JPEG; for request 2
						// onActivityResult still reads the URI returned in the result intent.
						intent.putExtra("crop", "true"); 
						intent.putExtra("aspectX", 1);
						intent.putExtra("aspectY",1);
						intent.putExtra("outputX", 640);
						intent.putExtra("outputY", 640);
						intent.putExtra("output", mImageUri);
						intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
						startActivityForResult(intent, 2);
				        
					} catch (ActivityNotFoundException e) {
						Log.d(TAG,TAG+" entro qui");
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						intent.setType("image/*");
						startActivityForResult(intent, 2);
					}
					break;
				case 1:
					File photo = null;
				    // Create the File where the photo should go
				    try {
				      photo = createTemporaryFile("picture", ".jpg");
				    } catch (Exception e) {
				      Log.v("camera", e.getMessage() + "Can't create file to take picture!");
				      // Leaves the switch, so no camera is launched without a target file.
				      break;
				    }
				    // The camera writes the full image to this file, and onActivityResult for
				    // request 3 reads it from mImageUri rather than from the result intent.
				    mImageUri = Uri.fromFile(photo);
				    
					try {
						Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
						
						i.putExtra("crop", "true"); 
						i.putExtra("aspectX", 1);
						i.putExtra("aspectY",1);
						i.putExtra("outputX", 640);
						i.putExtra("outputY", 640);
						i.putExtra("return-data", true);
						
						i.putExtra("output", mImageUri);
						startActivityForResult(i, 3);
				    } catch (ActivityNotFoundException e) {
						Log.d(TAG,TAG+" entro qui");
						Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
				    	try {
					      photo = createTemporaryFile("picture", ".jpg");
					    } catch (Exception e1) {
					      Log.v("camera", e1.getMessage() + "Can't create file to take picture!");
					    }
					    mImageUri = Uri.fromFile(photo);
				    	i.putExtra("output", mImageUri);
						startActivityForResult(i, 3);
					}	
					break;
				default:
					break;

				}

			}

		});
		ab.show();
	}
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mImageUri", mImageUri);
	}

    /**
     * Uploads only when online; the background task builds and sends the request, and
     * onPostExecute parses the JSON reply and updates the UI and database on the main thread.
     */
    protected void sendPhoto() {
    	if(((Global)this.getApplication()).isOnline()) {
    	
    	new AsyncTask<Integer, String, String>(){
    		ProgressDialog progressDialog;
    		
    		protected void onPreExecute() {        
    		    progressDialog = ProgressDialog.show(ModificaFotoProfiloActivity.this, "", "Modifica in corso...");
    		}
    		
    		@Override
    		protected String doInBackground(Integer... params) {
    			String upload_url = Global.TUTTOVEGAN_PATH+"/aggiornathumbprofilo.php";
    			HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
		    	HttpPost postRequest = new HttpPost(upload_url);
		    	MultipartEntity entity=new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		        try {
		      	// Credentials come from the local database, with the password upper-cased; a
		      	// failure here is only logged, so the request still goes out without these parts.
		      	entity.addPart(new FormBodyPart("username",new StringBody(mydb.getUtenteUsername())));
		      	entity.addPart(new FormBodyPart("password",new StringBody(mydb.getUtentePassword().toUpperCase()))); 
		          }	
		      	catch(Exception e){
		        	e.printStackTrace();
		          }
		        
		        Log.d(TAG,"in background");
		        // photo_thumb is assumed set whenever photo is, since onActivityResult assigns
		        // both.
		        if(photo!=null){
		        	Log.d(TAG,"photo exists");
		            ByteArrayOutputStream bao = new ByteArrayOutputStream();
		            photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
		            byte [] data = bao.toByteArray();
		            // Both parts are JPEG at quality 90: "immagine" carries the 640x640 photo and
		            // "thumb" the 40x40 thumbnail.
		            entity.addPart("immagine", new ByteArrayBody(data, "image/jpeg", "file"));
		            
		            ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
		            photo_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
		            byte [] data_thumb = bao_thumb.toByteArray();
		            entity.addPart("thumb", new ByteArrayBody(data_thumb, "image/jpeg", "file"));
		          }       
		        postRequest.setEntity(entity);
	            // Stays null if the request fails; onPostExecute treats null or empty as a network
	            // error.
	            String result=null;
		    	try {
		    		HttpResponse response=httpClient.execute(postRequest);
		    		HttpEntity resultEntity = response.getEntity();
		    		result = EntityUtils.toString(resultEntity);
		    	} catch (MalformedURLException e) {
		    		e.printStackTrace();
		    	} catch (IOException e) {
		    		e.printStackTrace();
		    	}
    			return result;
    		}
    		
    		@Override
    		protected void onPostExecute(String result){
    			Log.d(TAG,"on post");
    			if (result!=null && !result.equals("")) {
    				try {
    					JSONObject jo=new JSONObject(result);
    					// The "risultato" field selects the outcome: "error" shows a toast and
    					// "ok" stores the photo and confirms; any other value only dismisses the
    					// progress dialog.
    					if(jo.getString("risultato").equals("error")) {
    						Toast.makeText(ModificaFotoProfiloActivity.this, "C'è stato un errore durante la modifica. Attendere qualche istante e riprovare", Toast.LENGTH_LONG).show();
    					}	
    					else if(jo.getString("risultato").equals("ok")){
    						Log.d(TAG,"tutto ok sembra");
    						if(photo!=null){
    							Log.d(TAG,"photo exists new");
    							ByteArrayOutputStream bao = new ByteArrayOutputStream();
    				            photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
    				            byte [] data = bao.toByteArray();
    				            
    				            ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
    				            photo_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
    				            byte [] data_thumb = bao_thumb.toByteArray();
    				            
    				            // Stores the same bytes that were uploaded, so onCreate shows the
    				            // new photo next time.
    				            mydb.updateUtenteFoto(data,data_thumb);
    				        }    						
    						CharSequence okButton = "OK";
    						AlertDialog.Builder resultAlert = new AlertDialog.Builder(ModificaFotoProfiloActivity.this);
    						resultAlert.setMessage("Foto modificata");
    						resultAlert.setNeutralButton(okButton,new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog,int which) {
    								dialog.dismiss();
    								// Closing the confirmation reports RESULT_OK to the caller and
    								// ends the activity.
    								Intent i = new Intent();
    								setResult(Activity.RESULT_OK, i);
    								ModificaFotoProfiloActivity.this.finish();
    							}
    						});
    						AlertDialog alert = resultAlert.create();
    						alert.show();
    						
    					}	
    					
    				} catch (IllegalStateException e) {
    					e.printStackTrace();
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    				// Reached after parsing whether or not a JSON exception was caught.
    				progressDialog.dismiss();
    			}	
    			else {
    				progressDialog.dismiss();
    				CharSequence okButton = "OK";
    				AlertDialog.Builder resultAlert = new AlertDialog.Builder(ModificaFotoProfiloActivity.this);
    				resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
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
    	}
    	else {
    		Toast.makeText(this, "Nessuna connessione attiva, impossibile effettuare la registrazione", Toast.LENGTH_LONG).show();
    	}

    }
    
    
    /**
     * Both request codes run the same pipeline: decode, rotate, crop to 640x640, make a thumbnail,
     * display, upload. They differ in where the URI comes from and in how the orientation value is
     * read.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      if (requestCode == 2 && resultCode == RESULT_OK) {
	    	  Bitmap bitmapOrg_utente;
	    	  // The picker returns the image's URI in the result intent, replacing the temporary
	    	  // file URI.
	    	  mImageUri=data.getData();
	    	  bitmapOrg_utente=readBitmap(mImageUri);
	    	  // If the image cannot be decoded, nothing is shown or uploaded.
	    	  if(bitmapOrg_utente == null) return;
	    	  DisplayMetrics metrics = new DisplayMetrics();
	    	  getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	  int newWidth_utente = 640;
	    	  int newHeight_utente = 640;
	    	  int orientation;
	    	  Matrix matrix = new Matrix(); // create a matrix for the manipulation
	    	  Bitmap resizedBitmap_utente=null, thumb_utente;
	    	  // For a URI with a MediaStore row the value is already in degrees; -1 or any other
	    	  // value matches no case and leaves the matrix unrotated.
	    	  orientation=getOrientation(this, mImageUri);
	    	  switch (orientation) {
	    	  case 0:
	    		  break;
	    	  case 90:
	    		  matrix.postRotate(90);
	    		  break;
	    	  case 180:
	    		  matrix.postRotate(180);
	    		  break;
	    	  case 270:
	    		  matrix.postRotate(270);
	    		  break;
	    	  }
	    	  
	    	  Log.d(TAG,TAG+"width:"+bitmapOrg_utente.getWidth()+"-"+bitmapOrg_utente.getHeight());
	    	  
	    	  // When both sides are at least 640, the top-left 640x640 region is taken without
	    	  // scaling and rotated by the matrix.
	    	  if(bitmapOrg_utente.getWidth()>=640 && bitmapOrg_utente.getHeight()>=640) {
	        	    resizedBitmap_utente=Bitmap.createBitmap(bitmapOrg_utente, 0, 0, newWidth_utente, newHeight_utente, matrix, true); 
	          }
	          else {
	        	    int width=bitmapOrg_utente.getWidth();
		    		int height=bitmapOrg_utente.getHeight();
		    		int newWidth=0,newHeight=0;
		    		// Scales the shorter side up to 640 while keeping the aspect ratio, then crops
		    		// the top-left square; for example, 800x600 becomes 853x640 (640*800/600) and
		    		// 480x720 becomes 640x960.
		    		if(width>height) {
		    			newHeight=640;
		    			newWidth = (newHeight*width) / height;
		    		}
		    		else {
		    			newWidth=640;
		    			newHeight = (newWidth*height) / width;
		    		}
		    		resizedBitmap_utente = Bitmap.createScaledBitmap(bitmapOrg_utente,newWidth, newHeight, true); 
		    		resizedBitmap_utente=Bitmap.createBitmap(resizedBitmap_utente, 0, 0, 640, 640, matrix, true);
	          	}
	    	    
	    	    photo=resizedBitmap_utente;
	    	    // The thumbnail is scaled from the already square photo, so its aspect ratio is
	    	    // kept.
	    	    thumb_utente = Bitmap.createScaledBitmap(photo,40, 40, true);
				photo_thumb=thumb_utente;
				
				foto.setImageBitmap(photo);
				// The decoded original is no longer needed once the cropped photo exists.
				clearBitmap(bitmapOrg_utente);
				// The upload starts as soon as the new photo is displayed.
				sendPhoto();
				
	      }
	      if (requestCode == 3 && resultCode == RESULT_OK) {
	    	  
	    	  Bitmap bitmapOrg_utente;
	    	  
	    	  // The camera wrote to the file chosen in modificaFoto, so its URI is read from the
	    	  // field.
	    	  bitmapOrg_utente=readBitmap(mImageUri);
	    	  if(bitmapOrg_utente == null) return;
	    	  DisplayMetrics metrics = new DisplayMetrics();
	    	  getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	  int newWidth_utente = 640;
	    	  int newHeight_utente = 640;
	    	  int orientation;
	    	  Matrix matrix = new Matrix(); // create a matrix for the manipulation
	    	  Bitmap resizedBitmap_utente=null, thumb_utente;
		      orientation=getOrientation(this, mImageUri);
		      // map EXIF orientation codes to degrees
	    	  switch (orientation) {
	    	  case ExifInterface.ORIENTATION_NORMAL:
	    		  break;
	    	  case ExifInterface.ORIENTATION_ROTATE_180:
	    		  orientation=180;
	    		  break;
	    	  case ExifInterface.ORIENTATION_ROTATE_270:
	    		  orientation=270;
	    		  break;
	    	  case ExifInterface.ORIENTATION_ROTATE_90:
	    		  orientation=90;
	    		  break;
	    	  case ExifInterface.ORIENTATION_UNDEFINED:
	    		  orientation=0;
	    		  break;
	    	  default:
	    		  break;
	    	  }
	    	  
	    	  // After mapping, the same degree switch as the gallery path applies;
	    	  // ORIENTATION_NORMAL keeps its own code, which matches no case here, so it adds no
	    	  // rotation.
	    	  switch (orientation) {
	    	  case 0:
	    		  break;
	    	  case 90:
	    		  matrix.postRotate(90);
	    		  break;
	    	  case 180:
	    		  matrix.postRotate(180);
	    		  break;
	    	  case 270:
	    		  matrix.postRotate(270);
	    		  break;
	    	  }
	    	  
	    	  Log.d(TAG,TAG+"width:"+bitmapOrg_utente.getWidth()+"-"+bitmapOrg_utente.getHeight());
	    	  
	    	  if(bitmapOrg_utente.getWidth()>=640 && bitmapOrg_utente.getHeight()>=640) {
	        	    resizedBitmap_utente=Bitmap.createBitmap(bitmapOrg_utente, 0, 0, newWidth_utente, newHeight_utente, matrix, true); 
	          }
	          else {
	        	    int width=bitmapOrg_utente.getWidth();
		    		int height=bitmapOrg_utente.getHeight();
		    		int newWidth=0,newHeight=0;
		    		if(width>height) {
		    			newHeight=640;
		    			newWidth = (newHeight*width) / height;
		    		}
		    		else {
		    			newWidth=640;
		    			newHeight = (newWidth*height) / width;
		    		}
		    		resizedBitmap_utente = Bitmap.createScaledBitmap(bitmapOrg_utente,newWidth, newHeight, true); 
		    		resizedBitmap_utente=Bitmap.createBitmap(resizedBitmap_utente, 0, 0, 640, 640, matrix, true);
	          	}
	    	    
	    	    photo=resizedBitmap_utente;
	    	    thumb_utente = Bitmap.createScaledBitmap(photo,40, 40, true);
				photo_thumb=thumb_utente;
				
				foto.setImageBitmap(photo);
				clearBitmap(bitmapOrg_utente);
				sendPhoto();		    	    
	      }
    }

    
    /**
     * Creates a uniquely named file with this prefix and suffix in a ".temp" folder under external
     * storage, creating the folder if needed; it throws if the file cannot be created.
     */
    protected File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        if(!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }
    
    /**
     * Decodes at a reduced size set by inSampleSize. It returns null when the URI cannot be opened
     * or decoded, and closes the descriptor after decoding.
     */
    @Override
	public Bitmap readBitmap(Uri selectedImage) {
    	Bitmap bm = null;
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inSampleSize = 5;
    
    	AssetFileDescriptor fileDescriptor =null;
    	try
    	{
    		fileDescriptor = getContentResolver().openAssetFileDescriptor(selectedImage, "r");
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
        }
    	try {
    		if(fileDescriptor != null) {
			bm = BitmapFactory.decodeFileDescriptor(
			fileDescriptor.getFileDescriptor(), null, options);
			fileDescriptor.close();
    		}
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return bm;
    }
        
    /**
     * Frees the bitmap's pixels and asks for garbage collection; the bitmap must not be drawn
     * afterwards.
     */
    public static void clearBitmap(Bitmap bm) {
		bm.recycle();
		System.gc();
	}
    
    /**
     * Has three outcomes: with no cursor, the EXIF tag read from the URI's path; with a row count
     * other than one, -1; otherwise the MediaStore orientation column of the single row.
     */
    public static int getOrientation(Context context, Uri photoUri) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        if (cursor == null) {
        	ExifInterface exif = null;
			try {
				exif = new ExifInterface(photoUri.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
        	return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }

        if (cursor.getCount() != 1) {
            return -1;
        }

        cursor.moveToFirst();
        return cursor.getInt(0);
    }
    
    @Override
    public void onDestroy() {
		super.onDestroy();
		// Balances the activityResumed call from onCreate.
		Global.activityPaused();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Global.activityResumed();
	} 
	
	public void onResume() {
		super.onResume();
		Global.activityResumed();
	}
	
	public void onPause() {
		super.onPause();
		Global.activityPaused();
	}
	
	/**
	 * Closes without setting a result, unlike a confirmed upload.
	 */
	public void closeActivity(View v) {
		finish();
	}

}
