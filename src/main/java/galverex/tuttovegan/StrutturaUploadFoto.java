/*
 * Lets a signed-in user attach one photo to a structure, optionally tied to a review, and send it
 * to the server. On start, a dialog that cannot be cancelled offers the gallery (request code 2)
 * or the camera (request code 3). Both hand a temp-file URI to the other app through mImageUri,
 * which survives recreation through the saved state. onActivityResult decodes the image at reduced
 * resolution with readBitmap, rotates it by the angle from getOrientation, and cuts a 640x640
 * square into photo, which the preview shows. sendPhoto asks the user to accept an ownership
 * declaration before invioFoto posts the photo and user credentials as multipart form data on a
 * background task and reports the JSON outcome.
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
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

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

public class StrutturaUploadFoto extends BaseActivity {
	
	private static String TAG = "StrutturaUploadActivity";
	/**
	 * Local store queried during the upload for the user id and password sent with each photo.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private Button user_menu_icon;
	private LinearLayout home_icon;
	private ImageView foto;
	/**
	 * Prepared 640x640 bitmap shown in the preview and compressed in the upload. It stays null
	 * until a pick or capture is processed, and an upload sent then has no image part.
	 */
	private Bitmap photo = null;
	private int struttura_id;
	private String tipostruttura;
    AlertDialog.Builder ab;
    String[] photo_choices;
    /**
     * Target file URI handed to the gallery or camera. It is set before launching so
     * onActivityResult can read the picture from it.
     */
    private Uri mImageUri;
    
    /**
     * Sent as id_recensione; stays 0 when the starting intent carries no such extra.
     */
    private int id_recensione = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring the URI matters when the activity is recreated while the camera app is open,
		// because the request-code-3 result reads the picture only from mImageUri.
		if( savedInstanceState != null )
			mImageUri = savedInstanceState.getParcelable("mImageUri");
		
		// Item order fixes the choice index: 0 opens the gallery, 1 the camera.
		photo_choices = new String[] {"Rullino", "Scatta"};
		
		// The starting intent must carry extras; a missing struttura_id reads as 0 through
		// Bundle.getInt.
		Bundle extras = getIntent().getExtras();
		this.struttura_id = extras.getInt("struttura_id");
		this.tipostruttura = extras.getString("tipostruttura");
		if( extras.containsKey("id_recensione"))
			this.id_recensione = extras.getInt("id_recensione");
		
		setContentView(R.layout.struttura_upload_foto);
		
		super.onCreateDrawer();
		
		user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
		home_icon = (LinearLayout)findViewById(R.id.home_icon);
		if( home_icon != null ) {
			home_icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(StrutturaUploadFoto.this, MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		
		foto = (ImageView) findViewById(R.id.foto);
		
		ab = new AlertDialog.Builder(this);
		// Since the dialog cannot be cancelled, the key listener is the way out: releasing back
		// finishes the activity. Returning false leaves the key event unconsumed.
		ab.setCancelable(false);
		ab.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() ==KeyEvent.ACTION_UP) {
					StrutturaUploadFoto.this.finish();
				}
				return false;
			}
		});
		ab.setTitle("Aggiungi foto");
		ab.setItems(photo_choices, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface d, int choice) {
				switch( choice ) {
					case 0:
				
						try {
							// Launch gallery
							File photo = null;
							try
				            {
				                // place where to store camera taken picture
				                photo = createTemporaryFile("picture", ".jpg");
				            }
				            catch(Exception e)
				            {
				               Log.v("camera", e.getMessage() + "Can't create file to take picture!");
				            }
				            // If createTemporaryFile failed, photo is null here and mImageUri
				            // is left null.
				            mImageUri = photo != null ? Uri.fromFile(photo) : null;
				            
							// ACTION_GET_CONTENT with an image MIME type lets any picker app
							// return an image URI.
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);

							intent.setType("image/*");
							// The "output" extras ask the picker to write into the temp file.
							// Pickers that ignore them leave it empty, so onActivityResult
							// reads the returned data URI first.
							intent.putExtra("output", mImageUri);
		                    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
							startActivityForResult(intent, 2);
						}catch(android.content.ActivityNotFoundException e) {
							// Fallback when no app accepts the first intent: a plain image request
							// with no output extras, under the same request code.
							Log.d(TAG, TAG+" entro qui");
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
							intent.setType("image/*");
							startActivityForResult(intent, 2);
						}
					break;
					case 1:
						
						// In the camera path, onActivityResult for code 3 reads the picture only
						// from mImageUri, never from the returned intent.
						File photo = null;
						try
			            {
			                // place where to store camera taken picture
			                photo = createTemporaryFile("picture", ".jpg");
			            }
			            catch(Exception e)
			            {
			               Log.v("camera", e.getMessage() + "Can't create file to take picture!");
			               // Without a temp file there is nowhere for the camera to write, so
			               // nothing is launched.
			               break;
			            }
			            mImageUri = Uri.fromFile(photo);
			            
						try {
				            Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
				            i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageUri);
				            startActivityForResult(i, 3);
						}catch( android.content.ActivityNotFoundException ex) {
 							// Retry path: a fresh temp file replaces mImageUri and the same
 							// capture action is started once more.
 							Log.d(TAG, TAG+" entro qui");
 							Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
 							try
 							{
 		 						// place where to store camera taken picture
 		 						photo = createTemporaryFile("picture", ".jpg");
 							}
 							catch(Exception e1)
 							{
 								Log.v("camera", e1.getMessage() + "Can't create file to take picture!");
 							}
 							mImageUri = Uri.fromFile(photo);
 							i.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mImageUri);
 							startActivityForResult(i, 3);
 						}
					break;
					default:
						StrutturaUploadFoto.this.finish();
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
	 * The View argument is not read, which lets this serve as a click handler. The photo is sent
	 * only after the user accepts the declaration; refusing closes the activity without uploading.
	 */
	public void sendPhoto(View v) {
		CharSequence okButton = "Accetto";
		CharSequence koButton = "Rifiuto";
	
		AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
		resultAlert.setMessage("Dichiaro di essere il proprietario di questa foto e che la sua pubblicazione non infrange i diritti di terze parti. Accetto i termini di utilizzo di TuttoVegan");
		resultAlert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				invioFoto();
			}
			
		});
		resultAlert.setNegativeButton(koButton, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				StrutturaUploadFoto.this.finish();
			}
			
		});
		AlertDialog alert = resultAlert.create();
		alert.show();
	}
	
	private void invioFoto() {
		// The online check runs on the UI thread before any work. When offline, only a toast is
		// shown and the activity stays open.
		if( ((Global) getApplication()).isOnline() ) {
			AsyncTask<Integer, String, String> uploaderTask = new AsyncTask<Integer, String, String>() {
				
				ProgressDialog progressDialog;
				@Override
				protected void onPreExecute() {
					// Shown on the UI thread before doInBackground; every branch of onPostExecute
					// dismisses it.
					progressDialog = ProgressDialog.show(StrutturaUploadFoto.this, "", 
							"Caricamento in corso...");
				}

				@Override
				protected String doInBackground(Integer... params) {
					
					// Runs off the UI thread and reads struttura_id, id_recensione and photo as
					// set before the task started. No execute parameters are passed or used.
					String upload_url = Global.TUTTOVEGAN_PATH+"/aggiungifotostruttura.php";

				     HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
				     HttpPost postRequest = new HttpPost(upload_url);
					
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					
					try {
						// Text parts: user id, structure id, review id, a fixed android flag of 1,
						// and the stored password in upper case. A failure here skips the parts
						// after it, yet the request is still sent.
						entity.addPart(new FormBodyPart("idutente", new StringBody(mydb.getUtenteId()+"")));
						entity.addPart(new FormBodyPart("idstruttura", new StringBody(StrutturaUploadFoto.this.struttura_id+"")));
						entity.addPart(new FormBodyPart("id_recensione", new StringBody(StrutturaUploadFoto.this.id_recensione+"")));
						entity.addPart(new FormBodyPart("android", new StringBody("1")));
						entity.addPart(new FormBodyPart("password", new StringBody(mydb.getUtentePassword().toUpperCase())));
					}catch(Exception ex) {
						ex.printStackTrace();
					}
					
					Log.d(TAG, "in background");
					
					if (photo != null) {
						Log.d(TAG, "photo exists");
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						// A quality-90 JPEG of the 640x640 bitmap, added as the immagine part with
						// file name file.
						photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
						byte[] data = bao.toByteArray();
						entity.addPart("immagine", new ByteArrayBody(data, "image/jpeg",
								"file"));
					}
					
					postRequest.setEntity(entity);
					
					String result = null;
					
					HttpResponse response;
					try {
						// Any IOException leaves result null, which onPostExecute handles as a
						// network failure.
						response = httpClient.execute(postRequest);
						
						result = EntityUtils.toString(response.getEntity());
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					return result;
				}
				
				protected void onPostExecute(String result) {
					Log.d(TAG, "on post"+result);
					if( result != null && !result.equals("") ) {
						try {
							final JSONObject jo = new JSONObject(result);
							
							Log.d(TAG, "risultato "+jo.getString("risultato"));
							// The body must be JSON with a risultato string. The value error shows
							// a retry toast and ok shows the thanks dialog. Any other value, or a
							// body that fails to parse, only dismisses the progress dialog.
							if( jo.getString("risultato").equals("error")) {
								Toast errorToast = Toast.makeText(StrutturaUploadFoto.this, "C'\ufffd stato un errore durante il caricamento. " +
										"Attendere qualche istante e riprovare", Toast.LENGTH_LONG);
								errorToast.show();
							}
							else {
								if( jo.getString("risultato").equals("ok")) {
									Log.d(TAG, "tutto ok sembra");
									if (photo != null) {
										Log.d(TAG, "photo exists new");
										ByteArrayOutputStream bao = new ByteArrayOutputStream();
										photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
										bao.toByteArray();
									}
	
									CharSequence okButton = "OK";
									AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaUploadFoto.this);
									resultAlert.setTitle("Bene, immagine caricata!");
									resultAlert.setMessage("Grazie per aver aggiunto una tua foto, sar\u00e0 sicuramente di aiuto per altre persone. La pubblicheremo in brevissimo tempo.");
									resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											Intent i = new Intent();
											// RESULT_OK with an empty intent tells the caller the
											// upload succeeded. It is set only after the user
											// closes the thanks dialog.
											StrutturaUploadFoto.this.setResult(RESULT_OK, i);
											StrutturaUploadFoto.this.finish();
										}
										
									});
									AlertDialog alert = resultAlert.create();
									alert.show();
								}
							}
							
							
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						progressDialog.dismiss();
					}
					else {
						progressDialog.dismiss();
						CharSequence okButton = "OK";
						// The activity stays open here, so the user can press send again with the
						// same photo.
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaUploadFoto.this);
						resultAlert.setMessage("Si \ufffd verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
							
						});
						AlertDialog alert = resultAlert.create();
						alert.show();
					}
				}
			};
			uploaderTask.execute();
		}
		else {
			Toast.makeText(this, "Nessuna connessione attiva, impossibile effettuare la registrazione", Toast.LENGTH_LONG).show();
			
		}
	}
	
	/**
	 * Both branches build the same square: decode, rotate, resize, cut at the top-left, then show
	 * it and keep it in photo. Other request codes and non-OK results leave photo unchanged.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
 
        // Gallery result (request code 2). The URI returned in data is used; mImageUri, set before
        // the picker was launched, is read only when the picker returned no URI.
        if (requestCode == 2 && resultCode == RESULT_OK ) {
 
        	Uri uri = data != null ? data.getData() : null;
        	if( uri == null ) {
        		Log.d(TAG, TAG+"null");
        		uri = mImageUri;
        	}
            // readBitmap returns null when the URI cannot be opened or decoded; returning then
            // keeps any earlier photo.
            Bitmap srcBmp = readBitmap(uri);
            if(srcBmp == null) return;
            
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);

    		int newWidth = 640;
    		int newHeight = 640;
    		
    		Matrix matrix = new Matrix();
    		int orientation = getOrientation(this, uri);
    		int rotation = 0;
    		// Degree values 90, 180 and 270 and the matching EXIF rotate codes rotate the image.
    		// Any other value, including -1, leaves the rotation at 0.
    		switch( orientation ) {
    		case ExifInterface.ORIENTATION_ROTATE_90:
    		case 90:
    			rotation = 90;
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_180:
    		case 180:
    			rotation = 180;
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_270:
    		case 270:
    			rotation = 270;
    		}
    		// The rotation goes on an identity matrix, and createBitmap applies it while copying
    		// the pixels.
    		matrix.postRotate(rotation);
    		int width = srcBmp.getWidth();
			int height = srcBmp.getHeight();
			
    		Log.d(TAG, TAG+"width:"+srcBmp.getWidth()+"-"+srcBmp.getHeight());
    		
    		Bitmap resizedBitmap;
    		// When both sides are at least 640, the top-left 640x640 region is taken unscaled and
    		// rotated. For example, a 1000x800 bitmap keeps columns 0-639 and rows 0-639.
    		if( srcBmp.getWidth() >= 640 && srcBmp.getHeight() >= 640 ) {
				resizedBitmap = Bitmap.createBitmap(srcBmp, 0, 0, newWidth, newHeight, matrix, true);
    		}
    		else {
    			// Otherwise the shorter side is scaled to 640 with the aspect ratio kept, then the
    			// top-left square is cut. A 400x300 landscape gives adjWidth 640*400/300 = 853 in
    			// integer math, so it is scaled to 853x640. A 300x500 portrait becomes 640x1066,
    			// and an 800x500 bitmap becomes 1024x640.
    			int desiredWidth = 640, desiredHeight = 640;

    			int adjWidth = 0, adjHeight = 0;
    			if( width > height ) {
    				// landscape image
    				adjHeight = desiredHeight;
    				adjWidth = adjHeight * width / height;
    			}
    			else {
    				adjWidth = desiredWidth;
    				adjHeight = adjWidth * height / width;
    			}
    			
    			resizedBitmap = Bitmap.createScaledBitmap(srcBmp, adjWidth, adjHeight, true);

    			resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, 640, 640, matrix, true);
    			
    		}
    		
    		// photo now holds the kept copy while the source is recycled, so srcBmp must not be
    		// used after this.
    		this.photo = resizedBitmap;
    		foto.setImageBitmap(photo);
    		clearBitmap(srcBmp);
            
        }
        // Camera result: the picture is read from mImageUri only, so the URI must have survived
        // any recreation through the saved state.
        if (requestCode == 3 && resultCode == RESULT_OK ) {
        	Bitmap srcBmp = readBitmap(mImageUri);
        	if(srcBmp == null) return;
        	
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);

    		int newWidth = 640;
    		int newHeight = 640;
    		
    		Matrix matrix = new Matrix();
    		int orientation = getOrientation(this, mImageUri);
    		// Two-step mapping: EXIF rotate codes are first turned into degrees, then degrees into
    		// the angle. A value already in degrees passes the first switch unchanged, and
    		// anything else, including -1, gives angle 0.
    		switch( orientation ) {
    		case ExifInterface.ORIENTATION_ROTATE_90:
    			orientation = 90;
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_180:
    			orientation = 180;
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_270:
    			orientation = 270;
    		}
    		int angle = 0;
    		switch( orientation ) {
    		case 90:
    			angle = 90;
    			break;
    		case 180:
    			angle = 180;
    			break;
    		case 270:
    			angle = 270;
    		}
    		matrix.postRotate(angle);
    		int width = srcBmp.getWidth();
			int height = srcBmp.getHeight();
			
    		Log.d(TAG, TAG+"width:"+srcBmp.getWidth()+"-"+srcBmp.getHeight());
    		
    		Bitmap resizedBitmap;
    		// Same sizing rule as the gallery branch: the top-left 640x640 when both sides reach
    		// 640, otherwise the shorter side is scaled to 640 first.
    		if( srcBmp.getWidth() >= 640 && srcBmp.getHeight() >= 640 ) {
				resizedBitmap = Bitmap.createBitmap(srcBmp, 0, 0, newWidth, newHeight, matrix, true);
    		}
    		else {
    			int desiredWidth = 640, desiredHeight = 640;

    			int adjWidth = 0, adjHeight = 0;
    			if( width > height ) {
    				// landscape image
    				adjHeight = desiredHeight;
    				adjWidth = adjHeight * width / height;
    			}
    			else {
    				adjWidth = desiredWidth;
    				adjHeight = adjWidth * height / width;
    			}
    			
    			resizedBitmap = Bitmap.createScaledBitmap(srcBmp, adjWidth, adjHeight, true);

    			resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, 640, 640, matrix, true);
    		}
    		
    		this.photo = resizedBitmap;
    		foto.setImageBitmap(photo);
    		clearBitmap(srcBmp);
        }
	}
	
	/**
	 * Builds a .temp folder under the external storage root, creating it with a single mkdir when
	 * absent. It then creates a uniquely named file there from the prefix, a generated middle part
	 * and the suffix. Any failure is thrown to the caller, which logs it.
	 */
	@Override
    protected File createTemporaryFile(String part, String ext) throws Exception
    {
        File tempDir= Environment.getExternalStorageDirectory();
        tempDir= new File(tempDir.getAbsolutePath()+"/.temp/");
        if(!tempDir.exists())
        {
            tempDir.mkdir();
        }
        return File.createTempFile(part, ext, tempDir);
    }
	
	/**
	 * Opens the URI through the content resolver and decodes it with inSampleSize 5, so the bitmap
	 * comes back subsampled below the source resolution. Returns null when the descriptor cannot
	 * be opened or decoding fails. An IOException on close is logged and the decoded bitmap is
	 * still returned.
	 */
	@Override
    public Bitmap readBitmap(Uri selectedImage) {
 
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 5;
        AssetFileDescriptor fileDescriptor = null;
        try
        {
           fileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
        } catch (FileNotFoundException e) {
           e.printStackTrace();
        } finally{
           try
           {
              // This runs in finally, so it still executes when opening the descriptor failed. In
              // that case fileDescriptor is null and no bitmap is read.
              if(fileDescriptor != null) {
              bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
              fileDescriptor.close();
              }
           }
           catch(IOException e)
           {
              e.printStackTrace();
           }
        }
        return bm;
    }
	
	/**
	 * Frees the bitmap's pixel memory and hints the garbage collector. The bitmap cannot be drawn
	 * afterwards, so it must no longer be on screen.
	 */
	public static void clearBitmap(Bitmap bm) {
        bm.recycle();
        System.gc();
 	}
	
	/**
	 * Returns the rotation stored for the image. When the resolver has a row, this is the media
	 * store orientation column in degrees. When the query gives no cursor, it is the EXIF
	 * orientation code read from the URI's path, which is ORIENTATION_NORMAL if the tag is absent.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
	    Cursor cursor = context.getContentResolver().query(photoUri,
	            new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

	    if (cursor == null) {
	        // no media store row: read the EXIF tag from the file path
	        ExifInterface exif = null;
			try {
				exif = new ExifInterface(photoUri.getPath());
			} catch (IOException e) {
				e.printStackTrace();
			}
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	    }

	    // Zero or several rows give -1, which both callers treat as no rotation.
	    if (cursor.getCount() != 1) {
	        return -1;
	    }

	    cursor.moveToFirst();
	    return cursor.getInt(0);
	}
}
