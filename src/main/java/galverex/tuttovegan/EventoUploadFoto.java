/*
 * Lets the user attach one photo to an event, either picked from the gallery or taken with the
 * camera, and uploads it as a multipart POST. onCreate reads the event id and an optional review
 * id from the intent extras, then shows a chooser dialog straight away. The chosen option launches
 * an external activity. Its result arrives in onActivityResult, which decodes, rotates and crops
 * the image into a 640x640 bitmap, keeps it in photo and shows it in the ImageView. sendPhoto asks
 * the user to accept a rights declaration; on acceptance invioFoto starts HttpAsyncTask, which
 * posts the credentials, ids and JPEG bytes and reads a JSON reply.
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

public class EventoUploadFoto extends BaseActivity {
	
	/**
	 * Built with this activity at field initialisation; it supplies the user id and password sent
	 * with every upload.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);	
	private static String TAG = "EventoUploadActivity";
	private LinearLayout home_icon;
	private Button user_menu_icon;
    /**
     * Builder for the chooser dialog, which is shown only once, from onCreate.
     */
    AlertDialog.Builder ab;
    String[] photo_choices;
    private ImageView foto;
    private int evento_id;
    /**
     * File URI of the temp file passed as EXTRA_OUTPUT. The camera result (code 3) is read from
     * it, and the gallery result (code 2) falls back to it when the returned intent has no data
     * URI.
     */
    private Uri mImageUri;
    /**
     * Processed 640x640 bitmap. It stays null until an image result is handled, and while null the
     * upload carries no image part.
     */
    private Bitmap photo = null;
    /**
     * 0 means no review; only values greater than 0 are posted.
     */
    private int id_recensione = 0;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity can be recreated while the camera app is in front, and the result handler
        // then still needs the same file URI, so it is restored before anything else.
        if(savedInstanceState != null)
        	mImageUri = savedInstanceState.getParcelable("mImageUri");
        
        photo_choices = new String[]{"Rullino","Scatta"};
        
        Bundle extras = getIntent().getExtras();
        // getInt yields 0 when the key is absent.
        evento_id = extras.getInt("evento_id");
        if(extras.containsKey("id_recensione")) id_recensione = extras.getInt("id_recensione");
        
		setContentView(R.layout.struttura_upload_foto);
		
		super.onCreateDrawer();
        
        user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);
        
        home_icon = (LinearLayout) findViewById(R.id.home_icon);
        if(home_icon!=null) {
        	home_icon.setOnClickListener(new View.OnClickListener() {

    			public void onClick(View v) {
    				Intent i = new Intent(EventoUploadFoto.this, MenuActivity.class);
    				// CLEAR_TOP removes the activities above an existing MenuActivity instead of
    				// stacking a new one on top.
    				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
    				startActivity(i);
    			}

    		});
        }
        
        foto = (ImageView) findViewById(R.id.foto);
        
        ab = new AlertDialog.Builder(this);
        
        // The dialog cannot be dismissed by touching outside it, so the only ways out are a choice
        // or the back key handled below.
        ab.setCancelable(false);
        ab.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP makes one back press finish the activity once.
                // Returning false leaves the dialog's default key handling in place.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    finish();
                }
                return false;
            }
        });
        ab.setTitle("Aggiungi foto");
        // Index 0 opens the gallery with request code 2 and index 1 the camera with request code
        // 3. Any other index finishes the activity.
        ab.setItems(photo_choices, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface d, int choice) {
				
				File photo;
				
				switch(choice) {
				
				case 0:
					// RULLINO
					
			        try {
			        	photo = null;
			        	
						try {
							// If the temp file cannot be created, mImageUri becomes null and the
							// picker is still launched without a usable fallback source.
							photo = createTemporaryFile("picture", ".jpg");
						} catch(Exception e) {
							Log.v("camera", e.getMessage() + "Can't create file to take picture!"); 
						}
						mImageUri = photo != null ? Uri.fromFile(photo) : null;
	
			            // Request code 2 must match the gallery branch in onActivityResult.
			            Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			            intent.setType("image/*");
			            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
			            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			            startActivityForResult(intent, 2);
			        }
			        catch (ActivityNotFoundException anf) {
			        	
			        	Log.d(TAG, TAG+" entro qui");
			            // The retry drops the extra outputs and keeps only the image type filter.
			            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			            intent.setType("image/*");
			            startActivityForResult(intent, 2);
			        }
					
					break;
					
				case 1:
					// CAMERA
					
					photo = null;
		        	
					try {
						// Unlike the gallery option, a failure to create the file skips the camera
						// launch through the break below.
						photo = createTemporaryFile("picture", ".jpg");
					} catch (Exception e) {
						Log.v("camera", e.getMessage() + "Can't create file to take picture!");
						break;
					}
					mImageUri = Uri.fromFile(photo);
					
					try {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// The camera writes the image into the file at mImageUri, and the code 3
						// handler reads it from there rather than from the returned intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
						startActivityForResult(intent, 3);
						
					} catch(ActivityNotFoundException anf) {
						
						Log.d(TAG, TAG+" entro qui");
						
						// The retry creates a fresh temp file, so mImageUri points at the file the
						// camera will actually write.
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						
						try {
							photo = createTemporaryFile("picture", ".jpg");
						} catch (Exception e) {
							Log.v("camera", e.getMessage() + "Can't create file to take picture!");
						}
						mImageUri = Uri.fromFile(photo);
						
						intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
						startActivityForResult(intent, 3);
					}
					
					break;
					
				default:
					
					finish();
					break;
				}
				
			}
		});
		ab.show();
        
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Paired with the restore at the start of onCreate.
		outState.putParcelable("mImageUri", mImageUri);
	}
	
	/**
	 * Mostra la finestra di conferma per la condivisione della foto
	 */
	public void sendPhoto(View v) {
		
		// Declining closes the activity without uploading. Accepting dismisses the dialog and
		// calls invioFoto.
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
				finish();
			}
		});
		AlertDialog alert = resultAlert.create();
		alert.show();
		
	}
	/**
	 * Invia la foto al server
	 */
	private void invioFoto() {
		
		// When offline, only a toast is shown and the screen stays open, so the user can press
		// send again.
		if(((Global)getApplication()).isOnline()==true) {
			// A new task instance is created on each send because an AsyncTask can be executed
			// only once.
			new HttpAsyncTask().execute();
		} else {
			Toast.makeText(this, "Nessuna connessione attiva, impossibile effettuare la registrazione", Toast.LENGTH_LONG).show();
		}
		
	}
	/**
	 * Task asincrono che mostra la progress dialog durante l'invio della foto
	 *
	 */
	private class HttpAsyncTask extends AsyncTask<Integer, String, String> {
		
		ProgressDialog progressDialog;
		@Override
		protected void onPreExecute() {
			// Modal progress dialog shown on the UI thread. Each path of onPostExecute dismisses
			// it.
			progressDialog = ProgressDialog.show(EventoUploadFoto.this, "", "Caricamento in corso...");
		}
		@Override
		protected String doInBackground(Integer... params) {
		
			String upload_url = Global.TUTTOVEGAN_PATH+"/aggiungifotoevento.php";
			
			HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
			
			HttpPost postRequest = new HttpPost(upload_url);
			
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// A failure while building the text parts is only logged, and the request is still
			// sent with whatever parts were added.
			try {
				
				entity.addPart(new FormBodyPart("id_utente", new StringBody( String.valueOf(mydb.getUtenteId()) )));
				entity.addPart(new FormBodyPart("id_evento", new StringBody( String.valueOf(evento_id) )));
				entity.addPart(new FormBodyPart("android", new StringBody( "1" )));
				// The stored password is upper-cased before sending.
				entity.addPart(new FormBodyPart("password", new StringBody( mydb.getUtentePassword().toUpperCase() )));
				if(id_recensione>0) entity.addPart(new FormBodyPart("id_recensione", new StringBody(String.valueOf(id_recensione))));
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Log.d(TAG, "in background");
			// The bitmap is compressed in memory as JPEG at quality 90 and sent as part "immagine"
			// with file name "file".
			if(photo!=null) {
				Log.d(TAG, "photo exists");
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
				byte[] data = bao.toByteArray();
				entity.addPart("immagine", new ByteArrayBody(data, "image/jpeg", "file"));
			}
			
			postRequest.setEntity(entity);
			
			HttpResponse response;
			// result stays null when execute or the body read throws, and onPostExecute treats
			// null as a network error.
			String result = null;
	 		try {
	 			
	 			response = httpClient.execute(postRequest);
	
				HttpEntity responseEntity = response.getEntity();
				result = EntityUtils.toString(responseEntity);
	            	
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e1) {
				
				e1.printStackTrace();
			}
			
			return result;
		}
		
		protected void onPostExecute(String result) {
		
			JSONObject jo;
			
			Log.d(TAG, "on post"+result);
			
			// A null or empty body shows an error alert and returns early. The progress dialog is
			// dismissed first, and the activity stays open so the user can retry.
			if(result==null || result.equals(""))  {
				progressDialog.dismiss();
				
				CharSequence okButton = "OK";
				
				AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventoUploadFoto.this);
				resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
				resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						
					}
				});
				AlertDialog alert = resultAlert.create();
				alert.show();
				return;
			}
			
			CharSequence okButton = "OK";
			
			try {
				
				jo = new JSONObject(result);
				
				Log.d(TAG, "risultato "+jo.getString("risultato"));
				
				// The reply must be JSON with a string field risultato. "error" shows a toast and
				// "ok" shows the success dialog. Any other value, or a missing field
				// (JSONException), ends with only the progress dialog being dismissed.
				if(jo.getString("risultato").equals("error")) {
					
					Toast.makeText(EventoUploadFoto.this, "C'è stato un errore durante il caricamento. Attendere qualche istante e riprovare", Toast.LENGTH_LONG).show();
				
				} else if(jo.getString("risultato").equals("ok")) {
				
					Log.d(TAG, "tutto ok sembra");
					
					if(photo!=null) {
						Log.d(TAG, "photo exists new");
						ByteArrayOutputStream bao = new ByteArrayOutputStream();
						photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
						byte[] data = bao.toByteArray();
					}
					
					okButton = "OK";
					
					AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventoUploadFoto.this);
					resultAlert.setTitle("Bene, immagine caricata!");
					resultAlert.setMessage("Grazie per aver aggiunto una tua foto, sarà sicuramente di aiuto per altre persone. La pubblicheremo in brevissimo tempo.");
					resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent i = new Intent();
							// RESULT_OK is set before finishing so the calling activity can tell
							// that the upload succeeded.
							setResult(RESULT_OK, i);
							finish();
							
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
			progressDialog.dismiss();
			
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {    
		// 2 = immagine dal rullino, 3 = foto dalla fotocamera
	    if (requestCode == 2 && resultCode == RESULT_OK) {

	    	Matrix matrix;
	    	Bitmap bitmapOrg;
	    	// When the picker returns no data URI, the temp file URI created for the gallery
	    	// option is used instead.
	    	Uri selectedImageUri = data != null ? data.getData() : null;
            if(selectedImageUri == null) {
            	Log.d(TAG, TAG+"null");
            	selectedImageUri = mImageUri;
            }
            
            bitmapOrg = readBitmap(selectedImageUri);
            // If the image cannot be read, the method returns and photo keeps its previous value.
            if(bitmapOrg == null) return;
        	
        	DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int newWidth = 640;
        	int newHeight = 640;
  
        	matrix = new Matrix();
        	
        	int orientation = getOrientation(this, selectedImageUri);
			int rotation = 0;
			
			// getOrientation returns degrees (0, 90, 180, 270) from the MediaStore column, or raw
			// EXIF codes (ROTATE_90 = 6, ROTATE_180 = 3, ROTATE_270 = 8) from its fallback, so
			// both forms are accepted here. Any other value, including -1, gives no rotation.
			switch(orientation) {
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
				break;
			}
			
			matrix.postRotate( rotation);
        	
        	Log.d(TAG, TAG+"width:"+bitmapOrg.getWidth()+"-"+bitmapOrg.getHeight());
        	
        	// When both sides are at least 640, the top-left 640x640 region is cropped without
        	// scaling and rotated by the matrix.
        	if(bitmapOrg.getWidth()>=640 && bitmapOrg.getHeight()>=640) {
        	
	    		photo = Bitmap.createBitmap(bitmapOrg, 0, 0,
                        newWidth, newHeight, matrix, true);
        	} else {
        		
        		int orgWidth, orgHeight;
        		orgWidth = bitmapOrg.getWidth();
        		orgHeight = bitmapOrg.getHeight();
        		
        		int scaledWidth, scaledHeight;
        		// The shorter side is scaled to 640 so that the 640x640 crop fits. Example:
        		// 480x320 is wider than tall, so scaledHeight = 640 and scaledWidth = 640*480/320
        		// = 960, and the top-left 640x640 of that is then cropped and rotated.
        		if(orgWidth>orgHeight) {
        			scaledHeight = newHeight;
        			scaledWidth = (newHeight * orgWidth) / orgHeight; 
        		} else {
        			scaledWidth = newWidth;
        			scaledHeight = (newWidth * orgHeight) / orgWidth;
        		}
        		
        		photo = Bitmap.createScaledBitmap(bitmapOrg, scaledWidth, scaledHeight, true);
        		photo = Bitmap.createBitmap(photo, 0, 0,
                        newWidth, newHeight, matrix, true);
        	}
        	
        	foto.setImageBitmap(photo);
        	
        	// The decoded source is recycled once the displayed bitmap has been derived from it.
        	clearBitmap(bitmapOrg);
	    	
	    }
	    
	    if (requestCode == 3 && resultCode == RESULT_OK) {
	        
	    	Bitmap bitmapOrg;
            
            // The camera wrote to the file at mImageUri, so the image is read from there.
            bitmapOrg = readBitmap(mImageUri);
            if(bitmapOrg == null) return;
        	
        	DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int newWidth = 640;
        	int newHeight = 640;
  
        	Matrix matrix = new Matrix();
        	
        	int orientation = getOrientation(this, mImageUri);
			
			// Valori EXIF dell'orientamento convertiti in gradi
			switch(orientation) {
			
			case 3:
				orientation = 180;
				break;
			case 6:
				orientation = 90;
				break;
			case 8:
				orientation = 270;
				break;
				
			}
			
			// Maps the degrees, whether converted above or taken directly from the MediaStore
			// column, to a rotation. Anything else leaves 0.
			int rotation = 0;
			switch(orientation) {
			case 90:
				rotation = 90;
				break;
			case 180:
				rotation = 180;
				break;
			case 270:
				rotation = 270;
				break;
			}
        	
			matrix.postRotate( rotation);
			Log.d(TAG, TAG+"width:"+bitmapOrg.getWidth()+"-"+bitmapOrg.getHeight());
        	
        	// Same crop-or-scale-then-crop logic as the gallery branch, giving a 640x640 result.
        	if(bitmapOrg.getWidth()>=640 && bitmapOrg.getHeight()>=640) {
        	
	    		photo = Bitmap.createBitmap(bitmapOrg, 0, 0,
                        newWidth, newHeight, matrix, true);
        	} else {
        		
        		int orgWidth, orgHeight;
        		orgWidth = bitmapOrg.getWidth();
        		orgHeight = bitmapOrg.getHeight();
        		
        		int scaledWidth, scaledHeight;
        		if(orgWidth>orgHeight) {
        			scaledHeight = newHeight;
        			scaledWidth = (newHeight * orgWidth) / orgHeight; 
        		} else {
        			scaledWidth = newWidth;
        			scaledHeight = (newWidth * orgHeight) / orgWidth;
        		}
        		
        		photo = Bitmap.createScaledBitmap(bitmapOrg, scaledWidth, scaledHeight, true);
        		photo = Bitmap.createBitmap(photo, 0, 0,
                        newWidth, newHeight, matrix, true);
        	}
        	
        	foto.setImageBitmap(photo);
        	
        	clearBitmap(bitmapOrg);
	    	
	    }
	}
	
	/**
	 * Crea il file per la memorizzazione locale della foto
	 */
	@Override
	protected File createTemporaryFile(String part, String ext) throws Exception {
	    
		// Temp files go in a hidden ".temp" directory under the external storage root. The result
		// of mkdir is not checked, so createTempFile throws if the directory is missing, and
		// callers catch that.
		File tempDir = Environment.getExternalStorageDirectory();
	    tempDir = new File(tempDir.getAbsolutePath()+"/.temp/");
	    if(!tempDir.exists()){
	    	tempDir.mkdir();
	    }
	    
	    // createTempFile inserts a generated unique part between prefix and suffix, so repeated
	    // picks do not reuse the same file.
	    return File.createTempFile(part, ext, tempDir);
	}
	/**
	 * Legge la bitmap dal Uri
	 */
	@Override
	public Bitmap readBitmap(Uri selectedImage) {
	    // Returns null when the URI cannot be opened or the data cannot be decoded, and callers
	    // then stop. inSampleSize 5 makes the decoder subsample, so a large photo decodes at a
	    // fraction of its size. That decoded size decides which 640 branch the caller takes.
	    Bitmap bm = null;
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inSampleSize = 5;
	    AssetFileDescriptor fileDescriptor = null;
	    
	    try {
	        fileDescriptor =
	                getContentResolver().openAssetFileDescriptor(selectedImage,"r");
	        
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } finally{
	        try {
	            if(fileDescriptor != null) {
	            // Decoding runs in the finally block only if the descriptor was opened. The
	            // descriptor is closed after decoding.
	            bm = BitmapFactory.decodeFileDescriptor(
	            			fileDescriptor.getFileDescriptor(), null, options);
	            fileDescriptor.close();
	            }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return bm;
	}
	/**
	 * Rilascia la memoria riservata alla bitmap
	 */
	public static void clearBitmap(Bitmap bm) {
		// recycle frees the pixel memory, so the bitmap must not be drawn or used afterwards.
		// System.gc is only a hint to collect.
		bm.recycle();
		
		System.gc();
	}
	/**
	 * Ritorna l'orientamento della foto presa
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		// Reads the MediaStore orientation column for the URI. When the query yields no cursor,
		// the EXIF tag is read from the URI path instead, with 1 as the default when the tag is
		// absent. A cursor whose row count is not exactly one gives -1, which both callers treat
		// as no rotation.
		Cursor cursor = context.getContentResolver().query(photoUri,
		        new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
		        null, null, null);

		if(cursor == null) {
			ExifInterface exif = null;
			try {
		         exif = new ExifInterface(photoUri.getPath());
		    } catch (IOException e) {
		         e.printStackTrace();
		    }

		    // This fallback returns the raw EXIF code rather than degrees, which is why the
		    // callers map both forms.
		    return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		}
		if (cursor.getCount() != 1) {
		     return -1;
		}
		    
		cursor.moveToFirst();
		// Single row, single column: the orientation in degrees.
		return cursor.getInt(0);
	}
}
