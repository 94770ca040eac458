/*
 * Shows a user's profile screen: a header with username and photo, a list of that user's reviews
 * with a "load more" footer, a hidden list of favourite places, and a photo count that opens a
 * gallery. onCreate chooses the user: the locally stored one, unless intent extras name another.
 * It then calls initialize, which chains three background requests: reviews, then favourites, then
 * user details. Each request starts from the previous one's onPostExecute. Downloaded rows are
 * stored in parallel ArrayLists indexed by list position, which the two inner adapters read. On
 * the user's own profile, tapping the photo runs modificaFoto, then onActivityResult, which builds
 * a 640x640 photo and an 80x80 thumbnail, then sendPhoto, which uploads both and stores them
 * locally on success.
 */
package galverex.tuttovegan;

import android.annotation.SuppressLint;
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
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galverex.tuttovegan.utils.RoundedImageView;

/**
 * All list fields below are filled by the background tasks and read by the adapters on the UI
 * thread. The lists in each group must stay the same length, because each adapter uses one index
 * across every list of its group.
 */
public class ProfiloActivity extends BaseActivity {
	
	/**
	 * Log tag shared by every Log call in this class and its inner classes.
	 */
	private static String TAG = "ProfiloUtenteActivity";
	
	private String utente_nome; //Nome mostrato nel profilo
	private View utente_header;
	private View utente_footer;
	private TextView utente_username_view;
	private RoundedImageView utente_thumb_view;
	private Drawable utente_thumb;
	private TextView recensioni_label;
	private TextView preferiti_label;
	private TextView foto_label;
	private ListView recensioni_list;
	private ListView preferiti_list;
	/**
	 * Id of the profile being shown. It starts as the local user's id and is replaced by the
	 * "utente_id" extra. It is sent as "idutente" in every request and passed on to the gallery,
	 * review and report screens.
	 */
	private int utente_id;
	
	// elementi vari
	private DatabaseHelper mydb = new DatabaseHelper(this);
    private Button more_button; //Bottone "carica altro" sotto le recensioni
    private Button user_menu_icon;
    private LinearLayout home_icon; //Bottone home
    private Button settings_button;
    
    private ListRecensioniAdapter recensioniAdapter; //Adapter per la lista delle recensioni
    private ListPreferitiAdapter preferitiAdapter;
    
    //Variabili per modificare foto
    AlertDialog.Builder ab;
    String[] photo_choices; //Stringhe che descrivono le scelte per la foto da fare
    /**
     * File or content URI of the picture being chosen or taken. It is saved in onSaveInstanceState
     * and restored in onCreate, so the camera result can still find its file if the activity is
     * recreated while the camera is open.
     */
    private Uri mImageUri;
    /**
     * Full-size picture (normally 640x640) that sendPhoto uploads and stores locally. It stays
     * null when a Facebook picture download fails, and then sendPhoto sends no image parts.
     */
    private Bitmap photo = null;
    /**
     * 80x80 copy of photo, uploaded as the "thumb" part. Every path that sets photo sets this too,
     * or leaves both null.
     */
    private Bitmap photo_thumb = null;
    
	//Array per recensioni	
    private int limite=25;
	/**
	 * Number of reviews parsed by the most recent request only. Each parse resets it to 0, so it
	 * is the size of the last page, not the overall total.
	 */
	private int totalerecensioni=0;
	private int totale_foto=0;
	/**
	 * Review ids. The reviews adapter takes its row count from this list, so a review becomes
	 * visible only once its id is added here. It is parallel with the review lists below.
	 */
	private ArrayList<Integer> recensione_id = new ArrayList<Integer>();
	private ArrayList<Integer> struttura_id = new ArrayList<Integer>();
	private ArrayList<String> recensione_testo = new ArrayList<String>();
	private ArrayList<String> recensione_data = new ArrayList<String>();
	private ArrayList<String> recensione_periodo = new ArrayList<String>();
	private ArrayList<Integer> recensione_voto = new ArrayList<Integer>();
	private ArrayList<String> recensione_titolo = new ArrayList<String>();
	private ArrayList<String> recensione_risposta = new ArrayList<String>();
	private ArrayList<String> tipo_struttura = new ArrayList<String>();
	private ArrayList<String> nome_struttura = new ArrayList<String>();
	private ArrayList<String> citta_struttura = new ArrayList<String>();
	private ArrayList<Integer> comune_id = new ArrayList<Integer>();
	/**
	 * Id of the last review parsed. It is overwritten for every row, so after a page with ids 90,
	 * 85, 80 it holds 80. moreRecensioni sends it as the paging cursor.
	 */
	private int idpiuvecchio=0;
	
	//Array per preferiti
	private String categoria_id="tutte";
	/**
	 * Favourite ids. The favourites adapter takes its row count from this list, and showPreferiti
	 * refuses to switch lists while it is empty.
	 */
	private ArrayList<Integer> preferito_id = new ArrayList<Integer>();
	private ArrayList<Integer> struttura_preferiti_id = new ArrayList<Integer>();
	private ArrayList<String> struttura_nome = new ArrayList<String>();
	private ArrayList<String> struttura_certificata = new ArrayList<String>();
	private ArrayList<String> struttura_rivista = new ArrayList<String>();
	private ArrayList<Integer> tot_recensioni = new ArrayList<Integer>();
	private ArrayList<String> struttura_comune = new ArrayList<String>();
	private ArrayList<String> struttura_provincia = new ArrayList<String>();
	private ArrayList<String> struttura_regione = new ArrayList<String>();
	/**
	 * Cover and thumbnail drawables are downloaded while parsing. An entry is null when its
	 * download failed.
	 */
	private ArrayList<Drawable> struttura_copertina = new ArrayList<Drawable>();
	private ArrayList<Drawable> struttura_thumb = new ArrayList<Drawable>();
	private ArrayList<String> struttura_copertina_stringa = new ArrayList<String>();
    private ArrayList<String> struttura_thumb_stringa = new ArrayList<String>();
	/**
	 * Set to 1 for every parsed favourite. It is passed unchanged to StrutturaActivity.
	 */
	private ArrayList<Integer> struttura_preferita = new ArrayList<Integer>();
	private ArrayList<String> struttura_distanza = new ArrayList<String>();
	private ArrayList<String> struttura_nazione = new ArrayList<String>();
	private ArrayList<String> struttura_indirizzo = new ArrayList<String>();
	private ArrayList<String> struttura_latitudine = new ArrayList<String>();
	private ArrayList<String> struttura_longitudine = new ArrayList<String>();
	private ArrayList<String> struttura_telefono = new ArrayList<String>();
	private ArrayList<Double>struttura_voto = new ArrayList<Double>();
	private ArrayList<String>struttura_voto_stringa = new ArrayList<String>();
	private ArrayList<String> struttura_sito = new ArrayList<String>();
	private ArrayList<String> struttura_specialita_1 = new ArrayList<String>();
	private ArrayList<String> struttura_specialita_2 = new ArrayList<String>();
	private ArrayList<String> struttura_specialita_3 = new ArrayList<String>();
	private ArrayList<String> struttura_foto = new ArrayList<String>();
	private ArrayList<String> id_categoria = new ArrayList<String>();
	private ArrayList<String> data_inizio = new ArrayList<String>();
	private ArrayList<String> ora_inizio = new ArrayList<String>();
	private ArrayList<String> data_fine = new ArrayList<String>();
	private ArrayList<String> ora_fine = new ArrayList<String>();
	private ArrayList<String> tipo_prezzo = new ArrayList<String>();
	private ArrayList<String> prezzo_partenza = new ArrayList<String>();
	private ArrayList<String> prezzo_finale = new ArrayList<String>();
	private ArrayList<String> link_biglietti = new ArrayList<String>();
	private ArrayList<String> nome_categoria = new ArrayList<String>();
	/**
	 * Favourites count shown in the label. It is set to the length of the JSON array while
	 * parsing, so with several response lines the last array's length wins.
	 */
	private int totalepreferiti=0;
	
		/**
		 * Order matters here. mImageUri is restored before the layout is built, and setContentView
		 * runs before the drawer setup and every findViewById. initialize runs last, once all
		 * views and the user id are known.
		 */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    if (savedInstanceState != null)
		    	mImageUri = savedInstanceState.getParcelable("mImageUri");
		    setContentView(R.layout.utente);
		    super.onCreateDrawer();
	        
	        //MENU
	        
		  	user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		  	user_menu_icon.setOnClickListener(open_menu);
		    
		  	home_icon = (LinearLayout) findViewById(R.id.home_icon);
	        if (home_icon != null) {
	        	home_icon.setOnClickListener(new View.OnClickListener() {
	    		    public void onClick(View arg0){
	    		    	Intent i = new Intent(ProfiloActivity.this, MenuActivity.class);
	    				// With CLEAR_TOP, an existing MenuActivity on the back stack is brought
	    				// forward and the activities above it are finished, instead of stacking a
	    				// new copy.
	    				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				startActivity(i);
	    		    }
	    		}); // end listener 	
	        }
		  
		  /*FINE MENU*/
	        
	        settings_button=(Button) findViewById(R.id.settings_button);
	        
	        // Defaults are the local user's id and username. Intent extras below may replace them
	        // to show someone else.
	        utente_id = mydb.getUtenteId(); //Impostato di solito come l'id dell'utente
			utente_nome = mydb.getUtenteUsername(); //Impostato di solito come Username dell'utente corrente
			//Cerca se esistono extra inviati dagli intent
			Bundle extras = getIntent().getExtras();
			if(extras != null) {
				//Se si vuole vedere il profilo di un altro utente, l'utente_id sarà necessario per le connessioni con il server, mentre il nome è messo nella scritta
				if (extras.containsKey("utente_id")) {
					// Viewing another user: the id comes from the extra and the settings button is
					// hidden.
					utente_id = extras.getInt("utente_id");
					settings_button.setVisibility(View.GONE);
				}
				// The name is set separately from the id, so an intent can change the shown name
				// without changing the id.
				if (extras.containsKey("utente_nome")) {
					utente_nome = extras.getString("utente_nome");
				}
			}
			recensioni_list = (ListView) findViewById(R.id.list_recensioni);
			preferiti_list = (ListView) findViewById(R.id.list_preferiti);
			// Inflated with a null root, so the view can be attached as a list header.
			utente_header=((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.utente_header, null, false);
			// Each list gets its own header and footer views, since a view can have only one
			// parent.
			recensioni_list.addHeaderView(utente_header);
			utente_footer =((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.utente_footer, null, false);
			recensioni_list.addFooterView(utente_footer);
			// The "more" button is taken only from the reviews footer. The favourites list gets
			// its own footer below, and its button is never referenced here.
			more_button = (Button) utente_footer.findViewById(R.id.more_button);
			utente_username_view = (TextView) findViewById(R.id.username);
			utente_thumb_view = (RoundedImageView) findViewById(R.id.thumb);
			recensioni_label = (TextView) findViewById(R.id.recensioni_label);
			preferiti_label = (TextView) findViewById(R.id.preferiti_label);
			foto_label = (TextView) findViewById(R.id.foto_label);
			// The favourites list starts hidden. showPreferiti and showRecensioni switch between
			// the two lists.
			preferiti_list.setVisibility(View.GONE);
			preferiti_list.addHeaderView(((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.utente_header, null, false));
			preferiti_list.addFooterView(((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.utente_footer, null, false));
			utente_username_view.setText(utente_nome);
			//Se è l'utente corrente la foto viene dal database locale, altrimenti viene scaricata dal server
			if (mydb.getUtenteId()==utente_id) {
				// The own profile's photo is read as JPEG bytes from the local database.
				byte[] thumb = mydb.getUtenteFoto();
				// A user with no stored photo keeps the layout's default image.
				if (thumb != null)
				utente_thumb_view.setImageBitmap(BitmapFactory.decodeByteArray(thumb, 0, thumb.length)); // mettiamo la foto salvata
				// Only the own profile's photo is clickable. The click opens the photo choice
				// dialog in modificaFoto.
				utente_thumb_view.setClickable(true);
				utente_thumb_view.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.foto_profilo), (int)getResources().getDimension(R.dimen.foto_profilo)));
				utente_thumb_view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ProfiloActivity.this.modificaFoto(v);			
					}
				});
			}
			else {
				// Another user's thumbnail is downloaded on a plain thread, off the UI thread. The
				// view is updated through runOnUiThread. If the download fails the drawable stays
				// null, and setImageDrawable(null) leaves the view empty.
				new Thread(new Runnable() { 
					public void run() { 
						Drawable immagine_d1 = null;
						try {
							// Thumbnail path is built from the user id: the server path, then
							// "/USERTHUMB/", then the id followed by "_thumb.jpg".
							URL immagine_u = new URL(Global.TUTTOVEGAN_PATH+"/USERTHUMB/"+utente_id+"_thumb.jpg");
							immagine_d1 = Drawable.createFromStream(immagine_u.openStream(), "src");
						} catch (MalformedURLException e) {
							Log.d(TAG, "problemi1");
							e.printStackTrace();
						} catch (IOException e) {
							Log.d(TAG, "problemi2");

							e.printStackTrace();
						} 
						// Copied into a final local so the inner Runnable can capture it.
						final Drawable immagine_d = immagine_d1;
						runOnUiThread(new Runnable() { 
							public void run() {
								utente_thumb_view.setImageDrawable(immagine_d);
								utente_thumb_view.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.foto_profilo), (int)getResources().getDimension(R.dimen.foto_profilo)));
							}
						});

					}
				}
				).start();
				
				
			}
						
			// Each choice's index is the case number handled in modificaFoto: 0 default, 1
			// gallery, 2 camera, 3 Facebook. The fourth choice is added only when the stored
			// Facebook id is non-empty.
			photo_choices = new String[] {
					"Usa default", "Rullino", "Scatta"
				};
			if (!mydb.getUtenteFBId().equals(""))
				photo_choices = new String[] {
					"Usa default", "Rullino", "Scatta", "Usa foto Facebook"
				};
			
			this.initialize();
		}
		
		/**
		 * Builds a list dialog from photo_choices. Each choice either updates the photo directly
		 * (cases 0 and 3) or starts a picker or camera whose result reaches onActivityResult with
		 * request code 2 or 3.
		 */
		@Override
		    public void modificaFoto(View v) {	
		    	ab = new AlertDialog.Builder(this); //il titolo non serve
		        ab.setTitle("");
		        ab.setItems(photo_choices,
		                new DialogInterface.OnClickListener() {

		                    public void onClick(DialogInterface d, int choice) {
		                        // The 'choice' argument contains the index position of the
		                        // selected item
		                        switch (choice) {
					        		// Case 0: the bundled default JPEG is decoded twice, once for
					        		// photo and once for photo_thumb, without scaling. Both are
					        		// stored in the local database at once, then uploaded by
					        		// sendPhoto.
					        		case 0:
					        			//usa default
					        			utente_thumb_view.setImageResource(R.drawable.user_default);
					        			photo = BitmapFactory.decodeResource(getResources(), R.drawable.user_default_jpg );
					        			ByteArrayOutputStream bao = new ByteArrayOutputStream();
					        			photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
					        			byte[] data = bao.toByteArray();
					        			photo_thumb = BitmapFactory.decodeResource(getResources(), R.drawable.user_default_jpg );
					    	        	ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
					    	        	photo_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
					    	        	byte[] data_thumb = bao_thumb.toByteArray();
					    	        	mydb.updateUtenteFoto(data, data_thumb);
					    	        	sendPhoto();
					        			break;
					        		// Case 1: picks an image from the gallery with request code 2.
					        		// The crop extras ask for a square 640x640 output.
					        		// onActivityResult still rescales and crops whatever comes
					        		// back.
					        		case 1:
										try{
					        			// A temporary file is prepared as the output target. If it
					        			// cannot be created, mImageUri becomes null.
					        			File photo_crop = null;
							        	try {
							        		// place where to store camera taken picture
							        		photo_crop = createTemporaryFile("picture", ".jpg");
							        	} catch(Exception e) {
							        		Log.v("camera", e.getMessage()+"Can't create file to take picture!");
							        	}
							        	// If creating the temp file failed, photo_crop is null and
							        	// no output file is passed to the picker.
							        	mImageUri = photo_crop != null ? Uri.fromFile(photo_crop) : null;
							        	
					        			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
										intent.setType("image/*");
										intent.putExtra("crop", "true");
										intent.putExtra("aspectX", 1);
										intent.putExtra("aspectY", 1);
										intent.putExtra("outputX", 640);
										intent.putExtra("outputY", 640);
										intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
										intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
							    	    startActivityForResult(
							        		intent,
							        		2);
					        			
					        			}
					    			catch(ActivityNotFoundException e) {
					    				Log.d(TAG, TAG+" entro qui");
					    				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					    			    intent.setType("image/*");
					    			    startActivityForResult(intent, 2);
					    			}
					        		break;
					        		// Case 2: takes a picture with the camera, using request code
					        		// 3. The result is read from mImageUri, not from the returned
					        		// intent. If the temporary file cannot be created, the case
					        		// breaks out without starting the camera.
					        		case 2:
					        			//scatta
					        			File photo_crop2 = null;
							        	try {
							        		// place where to store camera taken picture
							        		photo_crop2 = createTemporaryFile("picture", ".jpg");
							        	} catch(Exception e) {
							        		Log.v("camera", e.getMessage()+"Can't create file to take picture!");
							        		break;
							        	}
							        	mImageUri = Uri.fromFile(photo_crop2);
							        	
							        	 try
							        	    {
							        	        // Camera intent with the same crop extras as the
							        	        // gallery case, plus "return-data". EXTRA_OUTPUT
							        	        // tells the camera to write the picture to the
							        	        // temporary file.
							        	        Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
												i.putExtra("crop", "true");
												i.putExtra("aspectX", 1);
												i.putExtra("aspectY", 1);
												i.putExtra("outputX", 640);
												i.putExtra("outputY", 640);
												i.putExtra("return-data", true);
												i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
												
							        	        startActivityForResult(i, 3);
							        	    }
							        	    catch(ActivityNotFoundException e) {
							        	    	Log.d(TAG, TAG+" entro qui");
							        	        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							        	        try {
							        	    		// place where to store camera taken picture
							        	    		photo_crop2 = createTemporaryFile("picture", ".jpg");
							        	    	} catch(Exception e2) {
							        	    		Log.v("camera", e2.getMessage()+"Can't create file to take picture!");

							        	    	}
							        	    	mImageUri = Uri.fromFile(photo_crop2);
												i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
							        	        startActivityForResult(i, 3);
							        	    }
					        			
					        			break;
					        		// Case 3: downloads the Facebook profile picture on a
					        		// background thread. It then shows and uploads it from
					        		// onPostExecute on the UI thread.
					        		case 3:
					        			final AsyncTask<Integer, HttpResponse, HttpResponse> post_task = new AsyncTask<Integer, HttpResponse, HttpResponse>() { //Lancia l'attività asincrona

										    @Override
										    protected HttpResponse doInBackground(Integer... arg0) {
										        // Scarica la foto del profilo Facebook
										    	
										    	URL thumb_u = null;
										    	Bitmap thumb = null;
										    	try {
										    		// The picture is requested at 200x200 from the Graph
										    		// API picture endpoint for the stored Facebook id.
										    		thumb_u = new URL("https://graph.facebook.com/"+mydb.getUtenteFBId()+"/picture?width=200&height=200");
										    		Log.d("facebook", "eccomi: "+"http://graph.facebook.com/"+mydb.getUtenteFBId()+"/picture?width=200&height=200");
										    	} catch (MalformedURLException e1) {
										    		e1.printStackTrace();
										    	}
										    	try {
													// A failed connection or decode leaves thumb null,
													// and the exception is only logged.
													thumb = BitmapFactory.decodeStream(thumb_u.openConnection().getInputStream());
													Log.d("facebook", "eccomi: "+thumb);
										    	} catch (Exception e) {
													Log.d("facebook", "eccomi: "+e.getMessage());

													e.printStackTrace();
												}
												
										
										    	photo = thumb;
										    	// If the download failed, photo is null and sendPhoto
										    	// sends no picture.
										    	photo_thumb = photo != null ? Bitmap.createScaledBitmap(photo, 80, 80, true) : null;

										        return null;
										    }

										    @Override
										    protected void onPostExecute(HttpResponse result) {
										    	// Runs on the UI thread after the download.
										    	// sendPhoto is called even when the download failed;
										    	// it then posts only the credentials.
										    	utente_thumb_view.setImageBitmap(photo_thumb);
										    	sendPhoto();
										    }
										};
										post_task.execute();
					        			break;
					        		default:
					        			break;
		                        }
		                    }
		                });
		        ab.show();
		    }
		    
		    /**
		     * Creates the capture target in a ".temp" folder under external storage. The folder is
		     * created when missing. File.createTempFile inserts a unique number between prefix and
		     * suffix. Failures are thrown as exceptions, which the callers catch and log.
		     */
		    @Override
		    protected File createTemporaryFile(String part, String ext) throws Exception {
				File tempDir= Environment.getExternalStorageDirectory();
				tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
				if(!tempDir.exists()) {
					tempDir.mkdir();
				}
				return File.createTempFile(part, ext, tempDir);
			}
		
		/**
		 * Loads the next page of reviews older than idpiuvecchio and appends them to the shown
		 * list. Offline, it only shows a toast.
		 */
		public void moreRecensioni(View v){
			if(((Global)getApplication()).isOnline()) { // INIZIO CONTROLLO
				final AsyncTask<Integer, HttpResponse, HttpResponse> get_task = new AsyncTask<Integer, HttpResponse, HttpResponse>() { //Lancia l'attività asincrona
				    
				    // New review ids are collected here and added to recensione_id only in
				    // onPostExecute on success. The other review lists are appended during
				    // parsing. Rows appear only once the ids are added, because the adapter counts
				    // recensione_id.
				    ArrayList<Integer> nuove_recensione_id = new ArrayList<Integer>();
				    ProgressDialog progressDialog; // Un ProgressDialog è una finestra di dialogo che mostra un indicatore di progresso
				    //Nel caso specifico è usato per mostrare una rotella che gira mentre si caricano i dati
					@Override
				    protected void onPreExecute() {
				    	progressDialog = ProgressDialog.show(ProfiloActivity.this, "", "Caricamento...");
				    }
					//Inizia l'esecuzione del download di informazioni
				    @Override
				    protected HttpResponse doInBackground(Integer... arg0) {
				    	try {
							// Paging endpoint. It takes the user id and the oldest id loaded so
							// far.
							String APIurl = Global.TUTTOVEGAN_PATH+"/estrairecensioniutentemore.php";
							HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
				   	    	HttpPost request = new HttpPost(APIurl);
				   	    	
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
							nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchio+""));

				    	    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    	    HttpResponse response = null;
				            response = httpClient.execute(request);
							
							// Leggiamo la risposta in formato stringa
							try {
			    	    		// The body is read line by line as UTF-8. Each non-empty line must
			    	    		// be a JSON array of review objects, and blank lines are skipped.
			    	    		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			    	    		String line = null;
			    	    		
			    	    		totalerecensioni=0;
			    	    		
			    	    		while ((line = reader.readLine()) != null) {
			    	    			if(line.equals("")){continue;}		
			    	    			Log.d(TAG,TAG+"line: "+line);
				        	    	
		    	    				JSONArray ja = new JSONArray(line);
		  	    	            	for (int i = 0; i < ja.length(); i++) {	//Output della query su JSON
		  	    	            		
		  	    	            		JSONObject jo = (JSONObject)ja.get(i);
		  	    	            		
		  	    	            		nuove_recensione_id.add(jo.getInt("idrecensione"));		
		  	    	            		struttura_id.add(jo.getInt("idstruttura"));
		  	    	            		recensione_testo.add(jo.getString("testo"));
		  	    	            		recensione_data.add(jo.getString("data"));
		  	    	            		recensione_periodo.add(jo.getString("periodo"));
		  	    	            		recensione_voto.add(jo.getInt("voto"));
		  	    	            		recensione_titolo.add(jo.getString("titolo"));
		  	    	            		recensione_risposta.add(jo.getString("risposta"));
		  	    	            		tipo_struttura.add(jo.getString("categoriastruttura"));
		  	    	            		nome_struttura.add(jo.getString("nomestruttura"));
		  	    	            		// Town text is "comune (provincia)", for example "Torino
		  	    	            		// (TO)", and it is shown as is in the row.
		  	    	            		citta_struttura.add(jo.getString("comune")+" ("+jo.getString("provincia")+")");
		  	    	            		comune_id.add(jo.getInt("idcomune"));
		  	    	            		
		  	    	            		// Cursor moves to each row's id in turn, so the next call
		  	    	            		// continues after the last row of this page.
		  	    	            		idpiuvecchio=jo.getInt("idrecensione");
		  	    	            		totalerecensioni++;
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
							// The response is returned even if parsing failed part way, because
							// the inner catches only log. null means only that the request itself
							// could not be made.
							return response;
				    	}
				    	catch (MalformedURLException e) {
		    	    		e.printStackTrace();
		    	    	} 
				    	catch (IOException e) {
				    		e.printStackTrace();
				    	}
				        return null;
				    }

				    //Dopo il download di informazioni
				    @Override
				    protected void onPostExecute(HttpResponse result) {
				    	if(result != null ){ //! = null indica una connessione dai risultati ~positivi
				    		recensione_id.addAll(nuove_recensione_id);
				    		recensioniAdapter.notifyDataSetChanged(); //Aggiorna l'adapter definito sotto
				    		Utility.setListViewHeightBasedOnChildren(recensioni_list);
				    		// A page of exactly limite rows may have more after it, so the button
				    		// stays. For example 25 rows keeps it visible, while 12 rows hides it.
				    		if (totalerecensioni==limite)
				    			more_button.setVisibility(View.VISIBLE);
				    		else
				    			more_button.setVisibility(View.GONE);
				    		if (result.equals("error"))
				    			more_button.setVisibility(View.GONE);
				    		progressDialog.dismiss(); //Chiude la rotella
				    	}
				    	else{ //risultati Neg
				    		progressDialog.dismiss();
				    		String okButton = "OK";			
				    		AlertDialog.Builder resultAlert = new AlertDialog.Builder(ProfiloActivity.this);
				    		resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
				    		resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				    		AlertDialog alert = resultAlert.create();
				    		alert.show();
				    	}
				    	// The label shows the number of reviews loaded so far, for example
				    	// "Recensioni (30)". It is unchanged, and a toast shown instead, when none
				    	// are loaded.
				    	String recensioni_text ="Recensioni";
						if (recensione_id.size()>0){
							recensioni_text+=" ("+recensione_id.size()+")";
							recensioni_label.setText(recensioni_text);
						}
						else
							Toast.makeText(ProfiloActivity.this, "Non sono presenti recensioni", Toast.LENGTH_LONG).show();
				    }
				};
				
				get_task.execute();
			} //FINE CONTROLLO
			else{
				Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
			}
		}
		
		/*** Get an ID for any drawable, at run-time; returns -1 if it is not found */
		public static int getResId(String resName, Class<?> c) {

		    try {
		        Field idField = c.getDeclaredField(resName);
		        Log.d("question", "layout "+idField);
		        return idField.getInt(null);
		    } catch (Exception e) {
		        e.printStackTrace();
		        return -1;
		    } 
		}
		
		/**
		 * Binds the reviews adapter, clears the review lists, then starts the chain: reviews, then
		 * favourites (started in the reviews onPostExecute), then user details (started in the
		 * favourites onPostExecute). Each step starts even when the previous request returned
		 * null.
		 */
		private void initialize() {
			
			recensioniAdapter = new ListRecensioniAdapter(this);
			recensioni_list.setAdapter(recensioniAdapter);
			
			
			// Lists are cleared before the request, so a repeated call rebuilds the reviews from
			// the first page.
			recensione_id.clear();
			struttura_id.clear();
			recensione_testo.clear();
			recensione_data.clear();
			recensione_periodo.clear();
			recensione_voto.clear();
			recensione_titolo.clear();
			recensione_risposta.clear();
			tipo_struttura.clear();
			nome_struttura.clear();
			citta_struttura.clear();
			comune_id.clear();
			
			if(((Global)getApplication()).isOnline()) { // INIZIO CONTROLLO
				final AsyncTask<Integer, HttpResponse, HttpResponse> get_task = new AsyncTask<Integer, HttpResponse, HttpResponse>() { //Lancia l'attività asincrona
				    
				    ProgressDialog progressDialog; // Un ProgressDialog è una finestra di dialogo che mostra un indicatore di progresso
				    //Nel caso specifico è usato per mostrare una rotella che gira mentre si caricano i dati
					@Override
				    protected void onPreExecute() {
				    	progressDialog = ProgressDialog.show(ProfiloActivity.this, "", "Caricamento...");
				    }
					//Inizia l'esecuzione del download di informazioni
				    @Override
				    protected HttpResponse doInBackground(Integer... arg0) {
				    	try {
							// First page endpoint. It sends the page size as "limit", while
							// moreRecensioni sends the cursor instead.
							String APIurl = Global.TUTTOVEGAN_PATH+"/estrairecensioniutente.php";
							HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
				   	    	HttpPost request = new HttpPost(APIurl);
				   	    	
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
							nameValuePairs.add(new BasicNameValuePair("limit", limite+""));

				    	    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				    	    HttpResponse response = null;
				            response = httpClient.execute(request);
							
							// Leggiamo la risposta in formato stringa
							try {
			    	    		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
			    	    		String line = null;
			    	    		
			    	    		// Reset before parsing, so the "more" check in onPostExecute
			    	    		// counts only this page's rows.
			    	    		totalerecensioni=0;
			    	    		
			    	    		while ((line = reader.readLine()) != null) {
			    	    			if(line.equals("")){continue;}		
			    	    			Log.d(TAG,TAG+"line: "+line);
				        	    	
		    	    				JSONArray ja = new JSONArray(line);
		  	    	            	for (int i = 0; i < ja.length(); i++) {	//Output della query su JSON
		  	    	            		
		  	    	            		JSONObject jo = (JSONObject)ja.get(i);
		  	    	            		Log.d(TAG,TAG+"setto ultimi "+i);
		  	    	            		// Cursor for moreRecensioni. After the loop it holds the
		  	    	            		// id of the last row of the first page.
		  	    	            		idpiuvecchio=jo.getInt("idrecensione");
		  	    	            		Log.d(TAG,TAG+"setto ultimi "+idpiuvecchio+"-"+totalerecensioni);
		  	    	            		recensione_id.add(jo.getInt("idrecensione"));		
		  	    	            		struttura_id.add(jo.getInt("idstruttura"));
		  	    	            		recensione_testo.add(jo.getString("testo"));
		  	    	            		recensione_data.add(jo.getString("data"));
		  	    	            		recensione_periodo.add(jo.getString("periodo"));
		  	    	            		recensione_voto.add(jo.getInt("voto"));
		  	    	            		recensione_titolo.add(jo.getString("titolo"));
		  	    	            		recensione_risposta.add(jo.getString("risposta"));
		  	    	            		tipo_struttura.add(jo.getString("categoriastruttura"));
		  	    	            		nome_struttura.add(jo.getString("nomestruttura"));
		  	    	            		citta_struttura.add(jo.getString("comune")+" ("+jo.getString("provincia")+")");
		  	    	            		comune_id.add(jo.getInt("idcomune"));
		  	    	            		
		  	    	            		totalerecensioni++;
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
							// As in moreRecensioni, partial parse failures still return the
							// response and count as success.
							return response;
				    	}
				    	catch (MalformedURLException e) {
		    	    		e.printStackTrace();
		    	    	} 
				    	catch (IOException e) {
				    		e.printStackTrace();
				    	}
				        return null;
				    }

				    //Dopo il download di informazioni
				    @Override
				    protected void onPostExecute(HttpResponse result) {
				    	if(result != null ){ //! = null indica una connessione dai risultati ~positivi
				    		Log.d(TAG,TAG+" size"+recensione_id.size());
				    		recensioniAdapter.notifyDataSetChanged(); //Aggiorna l'adapter definito sotto
				    		Utility.setListViewHeightBasedOnChildren(recensioni_list);
				    		// Same "more" rule as in moreRecensioni: the button shows only for a
				    		// full page of limite rows.
				    		if (totalerecensioni==limite)
				    			more_button.setVisibility(View.VISIBLE);
				    		else
				    			more_button.setVisibility(View.GONE);
				    		if (result.equals("error"))
				    			more_button.setVisibility(View.GONE);
				    		progressDialog.dismiss(); //Chiude la rotella
				    	}
				    	else{ //risultati Neg
				    		progressDialog.dismiss();
				    		String okButton = "OK";			
				    		AlertDialog.Builder resultAlert = new AlertDialog.Builder(ProfiloActivity.this);
				    		resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
				    		resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
				    		AlertDialog alert = resultAlert.create();
				    		alert.show();
				    	}
				    	
				    	String recensioni_text ="Recensioni";
						if (recensione_id.size()>0){
							recensioni_text+=" ("+recensione_id.size()+")";
							recensioni_label.setText(recensioni_text);
						}
						else
							Toast.makeText(ProfiloActivity.this, "Non sono presenti recensioni", Toast.LENGTH_LONG).show();
						
						// The favourites adapter is created and its lists are cleared only after
						// the reviews result has been shown, so both lists are never loaded at the
						// same time.
						preferitiAdapter = new ListPreferitiAdapter(ProfiloActivity.this);
						preferiti_list.setAdapter(preferitiAdapter);
						
						struttura_preferiti_id.clear();
						struttura_nome.clear();
						struttura_certificata.clear();
						struttura_rivista.clear();
						tot_recensioni.clear();
						struttura_comune.clear();
						struttura_provincia.clear();
						struttura_regione.clear();
						struttura_copertina.clear();
						struttura_thumb.clear();
						struttura_copertina_stringa.clear();
						struttura_thumb_stringa.clear();
						struttura_preferita.clear();
						struttura_distanza.clear();
						struttura_nazione.clear();
						struttura_indirizzo.clear();
						struttura_latitudine.clear();
						struttura_longitudine.clear();
						struttura_telefono.clear();
						struttura_voto.clear();
						struttura_voto_stringa.clear();
						struttura_sito.clear();
						struttura_specialita_1.clear();
						struttura_specialita_2.clear();
						struttura_specialita_3.clear();
						struttura_foto.clear();
						id_categoria.clear();
						data_inizio.clear();
						ora_inizio.clear();
						data_fine.clear();
						ora_fine.clear();
						tipo_prezzo.clear();
						prezzo_partenza.clear();
						prezzo_finale.clear();
						link_biglietti.clear();
						nome_categoria.clear();
						
						// Second step of the chain. It downloads all favourites of the user in the
						// category, then starts the details request from its own onPostExecute.
						final AsyncTask<Integer, HttpResponse, HttpResponse> preferiti_task = new AsyncTask<Integer, HttpResponse, HttpResponse>() { //Lancia l'attività asincrona
						    
						    ProgressDialog progressDialog; // Un ProgressDialog è una finestra di dialogo che mostra un indicatore di progresso
						    //Nel caso specifico è usato per mostrare una rotella che gira mentre si caricano i dati
							@Override
						    protected void onPreExecute() {
						    	progressDialog = ProgressDialog.show(ProfiloActivity.this, "", "Caricamento...");
						    }
							//Inizia l'esecuzione del download di informazioni
						    @Override
						    protected HttpResponse doInBackground(Integer... arg0) {
						    	try {
									// Sends the user id, category and page size as "limite". Each
									// row carries the place fields forwarded to StrutturaActivity.
									String APIurl = Global.TUTTOVEGAN_PATH+"/estraipreferitistruttureutentetutte.php";
									HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
						   	    	HttpPost request = new HttpPost(APIurl);
						   	    	
									List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
									nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
									nameValuePairs.add(new BasicNameValuePair("id_categoria", categoria_id+""));
									nameValuePairs.add(new BasicNameValuePair("limite", limite+""));

						    	    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						    	    HttpResponse response = null;
						            response = httpClient.execute(request);
									
									// Leggiamo la risposta in formato stringa
									try {
					    	    		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					    	    		String line = null;
					    	    		
					    	    		while ((line = reader.readLine()) != null) {
					    	    			if(line.equals("")){continue;}		
					    	    			Log.d(TAG,TAG+"line: "+line);
						        	    	
				    	    				JSONArray ja = new JSONArray(line);
				  	    	            	for (int i = 0; i < ja.length(); i++) {	//Output della query su JSON
				  	    	            		
				  	    	            		JSONObject jo = (JSONObject)ja.get(i);
				  	    	            		// Overwritten on every row with the array's length,
				  	    	            		// so for a single array of 7 rows it ends at 7.
				  	    	            		totalepreferiti = ja.length();
				  	    	            		// Every field below is added once per row, keeping
				  	    	            		// all favourite lists the same length as
				  	    	            		// preferito_id.
				  	    	            		preferito_id.add(jo.getInt("idfavorita"));
				  	    	            		struttura_preferiti_id.add(jo.getInt("idhotel"));
				  	    	            		struttura_nome.add(jo.getString("nome"));
				  	    	            		struttura_certificata.add(jo.getString("certificata"));
				  	    	            		struttura_rivista.add(jo.getString("rivista"));
				  	    	            		tot_recensioni.add(jo.getInt("totalerecensioni"));
						  	    	            struttura_comune.add(jo.getString("comune"));
						  	    	            struttura_provincia.add(jo.getString("provincia"));
						  	    	            struttura_regione.add(jo.getString("regione"));
						  	    	            // The cover and thumbnail are downloaded
						  	    	            // synchronously for every favourite during parsing.
						  	    	            // A failed download leaves a null drawable for that
						  	    	            // favourite.
						  	    	            struttura_copertina_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina"));
						  	    	            URL copertina_u = new URL(Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina"));
						  	    	            Drawable copertina_d = null;
						  	    	            try {
						  	    	            	copertina_d = Drawable.createFromStream(copertina_u.openStream(), "src");
						  	    	            } catch (IOException e) {
						  	    	            	e.printStackTrace();
						  	    	            }
						  	    	            struttura_copertina.add(copertina_d);
						  	    	            struttura_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb"));
						  	    	            URL thumb_u = new URL(Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb"));
						  	    	            Drawable thumb_d = null;
						  	    	            try {
						  	    	            	thumb_d = Drawable.createFromStream(thumb_u.openStream(), "src");
						  	    	            } catch (IOException e) {
						  	    	            	e.printStackTrace();
						  	    	            }
						  	    	            struttura_thumb.add(thumb_d);
						  	    	            // Constant values, not read from the response: each
						  	    	            // entry is marked as a favourite and given distance
						  	    	            // "0".
						  	    	            struttura_preferita.add(1);
				  	    	            		struttura_distanza.add("0");
				  	    	            		struttura_nazione.add(jo.getString("nazione"));
				  	    	            		struttura_indirizzo.add(jo.getString("indirizzo"));
				  	    	            		struttura_latitudine.add(jo.getString("latitudine"));
				  	    	            		struttura_longitudine.add(jo.getString("longitudine"));
				  	    	            		struttura_telefono.add(jo.getString("telefono"));
				  	    	            		Log.d(TAG,"voto:"+jo.getDouble("voto"));
				  	    	            		struttura_voto.add(jo.getDouble("voto"));
				  	    	            		struttura_voto_stringa.add(jo.getString("voto"));
				  	    	            		struttura_sito.add(jo.getString("sito"));
				  	    	            		struttura_specialita_1.add(jo.getString("specialita_1"));		
				  	    	            		struttura_specialita_2.add(jo.getString("specialita_2"));
				  	    	            		struttura_specialita_3.add(jo.getString("specialita_3"));
				  	    	            		id_categoria.add(jo.getString("id_categoria"));
				  	    	            		data_inizio.add(jo.getString("data_inizio"));
				  	    	            		ora_inizio.add(jo.getString("ora_inizio"));
				  	    	            		data_fine.add(jo.getString("data_fine"));
				  	    	            		ora_fine.add(jo.getString("ora_fine"));
				  	    	            		tipo_prezzo.add(jo.getString("tipo_prezzo"));
				  	    	            		prezzo_partenza.add(jo.getString("prezzo_partenza"));
				  	    	            		prezzo_finale.add(jo.getString("prezzo_finale"));
				  	    	            		link_biglietti.add(jo.getString("link_biglietti"));
				  	    	            		nome_categoria.add(jo.getString("nome_categoria"));
				  	    	            		// The "nofoto" marker becomes an empty string, so
				  	    	            		// the place screen receives "" when there is no
				  	    	            		// photo.
				  	    	            		String fotostruttura=jo.getString("foto");
				  	    	            		if (!fotostruttura.equals("nofoto"))
				  	    	            			struttura_foto.add(fotostruttura);
				  	    	            		else
				  	    	            			struttura_foto.add("");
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
									return response;
						    	}
						    	catch (MalformedURLException e) {
				    	    		e.printStackTrace();
				    	    	} 
						    	catch (IOException e) {
						    		e.printStackTrace();
						    	}
						        return null;
						    }

						    //Dopo il download di informazioni
						    @Override
						    protected void onPostExecute(HttpResponse result) {
						    	if(result != null ){ //! = null indica una connessione dai risultati ~positivi
						    		preferitiAdapter.notifyDataSetChanged(); //Aggiorna l'adapter definito sotto
						    		Utility.setListViewHeightBasedOnChildren(preferiti_list);
						    		progressDialog.dismiss(); //Chiude la rotella
						    	}
						    	else{ //risultati Neg
						    		progressDialog.dismiss();
						    		String okButton = "OK";			
						    		AlertDialog.Builder resultAlert = new AlertDialog.Builder(ProfiloActivity.this);
						    		resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						    		resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
						    		AlertDialog alert = resultAlert.create();
						    		alert.show();
						    	}
						    	
						    	// The label is always set, even after a failed request, for
						    	// example "Preferiti (0)" when nothing was parsed.
						    	String citta_text ="Preferiti";
					    			citta_text+=" ("+totalepreferiti+")";
					    			preferiti_label.setText(citta_text);
						    	
						    	// Third step of the chain. It fetches the number of photos of the
						    	// shown user and wires the photo label to the gallery.
						    	final AsyncTask<Integer, HttpResponse, HttpResponse> get_task = new AsyncTask<Integer, HttpResponse, HttpResponse>() { //Lancia l'attività asincrona
								    
								    ProgressDialog progressDialog; // Un ProgressDialog è una finestra di dialogo che mostra un indicatore di progresso
								    //Nel caso specifico è usato per mostrare una rotella che gira mentre si caricano i dati
									@Override
								    protected void onPreExecute() {
								    	progressDialog = ProgressDialog.show(ProfiloActivity.this, "", "Caricamento...");
								    }
									//Inizia l'esecuzione del download di informazioni
								    @Override
								    protected HttpResponse doInBackground(Integer... arg0) {
								    	try {
											String APIurl = Global.TUTTOVEGAN_PATH+"/estraidettagliutente.php";
											HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
								   	    	HttpPost request = new HttpPost(APIurl);
								   	    	
											List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
											nameValuePairs.add(new BasicNameValuePair("idutente", utente_id+""));
											Log.d(TAG,TAG+" id_utente: "+utente_id);
											// Besides the shown user's id, the local user's
											// username and upper-cased password are sent, even
											// when viewing another user's profile.
											nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()+""));
											nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword().toUpperCase()+""));
		
								    	    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
								    	    HttpResponse response = null;
								            response = httpClient.execute(request);
											
											// Leggiamo la risposta in formato stringa
											try {
							    	    		BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							    	    		String line = null;
							    	    		
							    	    		while ((line = reader.readLine()) != null) {
							    	    			if(line.equals("")){continue;}		
							    	    			Log.d(TAG,TAG+"line: "+line);
								        	    	
						    	    				JSONArray ja = new JSONArray(line);
						  	    	            	for (int i = 0; i < ja.length(); i++) {	//Output della query su JSON
						  	    	            		
						  	    	            		JSONObject jo = (JSONObject)ja.get(i);
						  	    	        			// Photo count. With several rows, the last one wins.
						  	    	        			totale_foto = jo.getInt("numerofoto");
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
											return response;
								    	}
								    	catch (MalformedURLException e) {
						    	    		e.printStackTrace();
						    	    	} 
								    	catch (IOException e) {
								    		e.printStackTrace();
								    	}
								        return null;
								    }

								    //Dopo il download di informazioni
								    @Override
								    protected void onPostExecute(HttpResponse result) {
								    	// The result is not checked here. After a failed request
								    	// totale_foto keeps its earlier value, 0 on first load, so
								    	// the label reads "Foto" and a tap shows a toast.
								    	progressDialog.dismiss();
								    	// With photos, the label shows the count, for example
								    	// "Foto (12)", and opens the gallery. Without photos, a
								    	// tap only shows a toast.
								    	if (totale_foto>0){
											foto_label.setText("Foto"+" ("+totale_foto+")");
											foto_label.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													goToGallery(v);
												}
											});
										}
										else{
											foto_label.setText("Foto");
											foto_label.setOnClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													Toast.makeText(ProfiloActivity.this, "Non sono presenti foto", Toast.LENGTH_LONG).show();												}
											});
										}
								    }
								};
								
								get_task.execute();
						    	
						    }
						};
						preferiti_task.execute();
						
				    }
				};
				
				get_task.execute();
			} //FINE CONTROLLO
			else{
				Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
			}	
		}
		
		/*** Reads the image at `selectedImage` into RAM through an AssetFileDescriptor
		 * @param selectedImage URI to the image resource
		 * @return scaled down BitMap version of the image located at `selectedImage`
		 */
		@Override
		public Bitmap readBitmap(Uri selectedImage) {
			Bitmap bm = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 5; /*** Scales images down by a factor of this integer value */

			AssetFileDescriptor fileDescriptor = null;
			try {
				fileDescriptor = getContentResolver().openAssetFileDescriptor(selectedImage, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try {
					bm = BitmapFactory.decodeFileDescriptor(
							fileDescriptor.getFileDescriptor(), null, options);
					fileDescriptor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bm;
		}
		
		/**
		 * Frees the bitmap's pixel memory, so the bitmap must not be drawn or read afterwards.
		 * onActivityResult calls it on the decoded original only after photo and photo_thumb have
		 * been built.
		 */
		public static void clearBitmap(Bitmap bm) {
			bm.recycle();
			System.gc();
		}
		
		/**
		 * Reads the orientation of the image at `photoUri`, from the content provider
		 * or, if that is not available, from the EXIF data of the file
		 * @return the orientation, or -1 if the query does not return exactly one row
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
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
				return orientation;
		     }
				
				if (cursor.getCount() != 1) {
					return -1;
				}
				
				cursor.moveToFirst();
				return cursor.getInt(0); 
		     
		 } 
		
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putParcelable("mImageUri", mImageUri);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
			Bitmap bitmapOrg;
			Matrix matrix;
			
			if (requestCode==2 && resultCode == Activity.RESULT_OK) {
	    		// The picker returns the chosen image's URI in the intent. It replaces the
	    		// temporary file URI set before launching.
	    		mImageUri = data.getData();
	    		
	        	bitmapOrg = readBitmap(mImageUri);
	        	
	        	DisplayMetrics dm = new DisplayMetrics();		
				getWindowManager().getDefaultDisplay().getMetrics(dm);
	    		int width = 640; //scala finale
	            int height = 640;
	            
	            matrix = new Matrix();
	            int orienta=this.getOrientation(this, mImageUri);
				int gradi=0;
				// Only 90, 180 and 270 produce a rotation. Any other value, including -1, leaves 0
				// degrees.
				switch (orienta){
				case 90:
					gradi=90;
					break;
				case 180:
					gradi=180;
					break;
				case 270:
					gradi=270;
					break;
				}
				matrix.postRotate(gradi);
	            
	    		Bitmap resizedBitmap = null;
	    		Log.d(TAG,TAG+"width:"+bitmapOrg.getWidth()+"-"+bitmapOrg.getHeight());
	    		// If either side is under 640, the image is scaled so its shorter side becomes
	    		// 640, keeping the aspect ratio. For example 480x320: width is larger, so the
	    		// height becomes 640 and the width 640*480/320 = 960. The 960x640 result is then
	    		// cropped.
	    		if (bitmapOrg.getWidth()<640 || bitmapOrg.getHeight()<640) { //Scala l'immagine
    			  // resize the bit map
    			    int newWidth = width;
    			    int newHeight = height;
    			    // Holds the width, while wOrH on the next line holds the height.
    			    int hOrW=bitmapOrg.getWidth();
    			    int wOrH=bitmapOrg.getHeight();
    			    if (hOrW>wOrH){
    			    	newHeight=width;
    			    	newWidth=(newHeight*hOrW)/wOrH;
    			    }
    			    else{
    			    	newWidth=height;
    			    	newHeight=(newWidth*wOrH)/hOrW;
    			    }

    			    // RECREATE THE NEW BITMAP
    			    resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, newWidth, newHeight, true); //Ridimensiona, poi ritaglia 640x640
    			    // Crops the top-left 640x640 and applies the rotation matrix in the same call.
    			    // A 90 or 270 degree turn of a square still gives 640x640.
    			    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, 640, 640, matrix, true);
	        	} else { //Immagine abbastanza grande: ritaglia 640x640 senza scalare
	        		// Both sides are at least 640, so the top-left 640x640 is cut out at original
	        		// scale and rotated. For example, a 1000x800 picture keeps only its top-left
	        		// corner.
	        		resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
	        	}
	    		
	    		photo = resizedBitmap;
	        	// Thumbnail is scaled from the final square photo, so it shows the same crop and
	        	// rotation.
	        	photo_thumb = Bitmap.createScaledBitmap(photo, 80, 80, true);
	        	
	        	// Shown before the upload finishes. If the upload fails, the view still shows the
	        	// new photo.
	        	utente_thumb_view.setImageBitmap(photo);//in alto
	        	
	        	clearBitmap(bitmapOrg);
	        	
	        	sendPhoto();
    	    }
			// Camera result: the picture is read from mImageUri, the file given to the camera,
			// because the camera writes there rather than returning a URI.
			if (requestCode==3 && resultCode == Activity.RESULT_OK) {
	        	bitmapOrg = readBitmap(mImageUri);
	        	
	        	DisplayMetrics dm = new DisplayMetrics();		
				getWindowManager().getDefaultDisplay().getMetrics(dm);
	    		int width = 640; //scala finale
	            int height = 640;
	            
	            int orienta=this.getOrientation(this, mImageUri);
	            int gradi=0;
	            switch(orienta){
	            // Maps EXIF orientation codes from the fallback path to degrees, so the degree
	            // switch below can use them. Degree values from the provider pass through
	            // unchanged.
	            case ExifInterface.ORIENTATION_ROTATE_90:
	            	orienta=90;
	            	break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	            	orienta=180;
	            	break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	            	orienta=270;
	            	break;
	            }
	            
	            matrix = new Matrix();
				switch (orienta){
				case 90:
					gradi=90;
					break;
				case 180:
					gradi=180;
					break;
				case 270:
					gradi=270;
					break;
				}
				matrix.postRotate(gradi);
	            
	    		Bitmap resizedBitmap = null;
	    		Log.d(TAG,TAG+"width:"+bitmapOrg.getWidth()+"-"+bitmapOrg.getHeight());
	    		// Same scale-then-crop rule as the gallery branch. For example 320x480 is scaled
	    		// to 640x960, then the top-left 640x640 is kept.
	    		if (bitmapOrg.getWidth()<640 || bitmapOrg.getHeight()<640) { //Scala l'immagine
    			  // resize the bit map
    			    int newWidth = width;
    			    int newHeight = height;
    			    int hOrW=bitmapOrg.getWidth();
    			    int wOrH=bitmapOrg.getHeight();
    			    if (hOrW>wOrH){
    			    	newHeight=width;
    			    	newWidth=(newHeight*hOrW)/wOrH;
    			    }
    			    else{
    			    	newWidth=height;
    			    	newHeight=(newWidth*wOrH)/hOrW;
    			    }

    			    // RECREATE THE NEW BITMAP
    			    resizedBitmap = Bitmap.createScaledBitmap(bitmapOrg, newWidth, newHeight, true); //Ridimensiona, poi ritaglia 640x640
    			    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, width, height, matrix, true);
    			    
	        	} else { //Immagine abbastanza grande: ritaglia 640x640 senza scalare
	        		resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width, height, matrix, true);
	        	}
	    		
	    		photo = resizedBitmap;
	        	photo_thumb = Bitmap.createScaledBitmap(photo, 80, 80, true);
	        	
	        	utente_thumb_view.setImageBitmap(photo);//in alto
	        	clearBitmap(bitmapOrg);
	        	sendPhoto();
    	    }
    		
	    }
		
		@Override
		protected void sendPhoto() {
			if(((Global)getApplication()).isOnline()) { // INIZIO CONTROLLO
			final AsyncTask<Integer, String, String> post_task = new AsyncTask<Integer, String, String>() { //Lancia l'attività asincrona

			    ProgressDialog progressDialog;
			    
				@Override
			    protected void onPreExecute() {
			    	progressDialog = ProgressDialog.show(ProfiloActivity.this, "", "Modifica in corso...");
			    }
			    
			    @Override
			    protected String doInBackground(Integer... params) {
			    	String upload_url = Global.TUTTOVEGAN_PATH+"/aggiornathumbprofilo.php"; /*** PHP handler for processing compressed image sent over network */
			    	String result = null;
			    	
			    	HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
			    	HttpPost postRequest = new HttpPost(upload_url);
			    	// Browser-compatible multipart mode, with form fields and two JPEG file parts
			    	// named "immagine" and "thumb".
			    	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			    	
			    	try {
						//Messaggi utili da inserire nella post					
			    		entity.addPart(new FormBodyPart("username", new StringBody(mydb.getUtenteUsername())));
						entity.addPart(new FormBodyPart("password", new StringBody(mydb.getUtentePassword().toUpperCase())));
					} catch (Exception e) {
						e.printStackTrace();
					}
			    	Log.d(TAG, "in background");
			    	// With no photo, for example after a failed Facebook download, only the
			    	// credentials are posted.
			    	if (photo!=null) {
			    		Log.d(TAG, "photo exists");
			    	ByteArrayOutputStream bao = new ByteArrayOutputStream();
		        	// Both images are compressed as JPEG at quality 90 here and again on success.
		        	// The bytes written locally match the uploaded ones only if the bitmaps are
		        	// unchanged in between.
		        	photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
		        	byte[] data = bao.toByteArray();
					entity.addPart("immagine",new ByteArrayBody(data, "image/jpeg", "file"));
					
					ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
		        	photo_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
		        	byte[] data_thumb = bao_thumb.toByteArray();
					entity.addPart("thumb",new ByteArrayBody(data_thumb, "image/jpeg", "file"));
			    	}
					postRequest.setEntity(entity);
			    	try{
						HttpResponse response = httpClient.execute(postRequest);
						// Reads the whole response body as a string. On any I/O failure result
						// stays null, which onPostExecute treats as a network error.
						result = EntityUtils.toString(response.getEntity());
			    	}
					catch (MalformedURLException e) {
			    		e.printStackTrace();
			    	} catch (IOException e) {
			    		e.printStackTrace();
					} 
			    	return result;
			    }
			    
			    @Override
				protected void onPostExecute(String result) {
					Log.d(TAG, "on post");
			    	// A non-empty body must be JSON. Non-JSON or a missing "risultato" is only
			    	// logged. Any value other than "ok" or "error" shows nothing, and the progress
			    	// dialog is dismissed either way.
			    	if(result != null && !result.equals("")){
						try {
							JSONObject jo = new JSONObject(result);
							if(jo.getString("risultato").equals("error")){ //	dal php arriva result: ok (o error)
								Toast.makeText(ProfiloActivity.this, "C'è stato un errore durante la modifica. Attendere qualche istante e riprovare", Toast.LENGTH_LONG).show();
							}
							else if(jo.getString("risultato").equals("ok")){ //La foto è stata aggiornata
								Log.d(TAG, "tutto ok sembra");
								//salva la foto anche nel database locale
								if (photo!=null) {
									Log.d(TAG, "photo exists new");
						    	ByteArrayOutputStream bao = new ByteArrayOutputStream();
			    	        	photo.compress(Bitmap.CompressFormat.JPEG, 90, bao);
			    	        	byte[] data = bao.toByteArray();
			    	        	ByteArrayOutputStream bao_thumb = new ByteArrayOutputStream();
			    	        	photo_thumb.compress(Bitmap.CompressFormat.JPEG, 90, bao_thumb);
			    	        	byte[] data_thumb = bao_thumb.toByteArray();
			    	        	mydb.updateUtenteFoto(data, data_thumb);
						    	}
								String okButton = "OK";			
					    		AlertDialog.Builder resultAlert = new AlertDialog.Builder(ProfiloActivity.this);
					    		resultAlert.setMessage("Foto modificata");
					    		resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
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
			    	
			    	else{ //Nessuna risposta dal server: problema di connessione
			    		progressDialog.dismiss();
			    		String okButton = "OK";			
			    		AlertDialog.Builder resultAlert = new AlertDialog.Builder(ProfiloActivity.this);
			    		resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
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
			
			post_task.execute();
			} //FINE CONTROLLO
			else //Se internet non c'è
				Toast.makeText(this, "Nessuna connessione attiva, impossibile effettuare la registrazione", Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Opens the user's photo gallery for the shown user id. It is wired to the photo label
		 * only when the details request reports photos.
		 */
		public void goToGallery(View v) {	
	    	Intent i = new Intent(this, UtenteGalleryActivity.class);
	    	i.putExtra("utente_id", utente_id);
			startActivity(i);
		}
		
		/**
		 * Opens the full review list of the shown user.
		 */
		public void goToRecensioniUtente(View v) {
			Intent i = new Intent(this, RecensioniUtenteActivity.class);
			i.putExtra("utente_id", utente_id);
			startActivity(i);
		}
		
		/**
		 * Opens the shown user's reports.
		 */
		public void goToSegnalazioni(View v) {
			Intent i = new Intent(this, SegnalazioniUtenteActivity.class);
			i.putExtra("utente_id", utente_id);
			startActivity(i);
		}
		
		/**
		 * Opens settings without extras. Its button is hidden when viewing another user.
		 */
		public void goToImpostazioni(View v) {	
	    	Intent i = new Intent(this, ImpostazioniActivity.class);
			startActivity(i);
		}
		
		/**
		 * Shows the reviews list instead of favourites and marks the reviews label as active by
		 * colour.
		 */
		public void showRecensioni(View v){
			preferiti_list.setVisibility(View.GONE);
			recensioni_list.setVisibility(View.VISIBLE);
			recensioni_label.setBackgroundColor(getResources().getColor(R.color.active_green));
			preferiti_label.setBackgroundColor(getResources().getColor(R.color.inactive_green));
		}
		
		public void showPreferiti(View v){
			// Switching happens only when at least one favourite is loaded. Otherwise a toast is
			// shown and the reviews stay visible.
			if (preferito_id.size()>0){
				preferiti_list.setVisibility(View.VISIBLE);
				recensioni_list.setVisibility(View.GONE);
				preferiti_label.setBackgroundColor(getResources().getColor(R.color.active_green));
				recensioni_label.setBackgroundColor(getResources().getColor(R.color.inactive_green));
			}
			else
				Toast.makeText(this, "Non sono presenti preferiti", Toast.LENGTH_LONG).show();
		} 
		
		//BASE ADAPTER
		public class ListRecensioniAdapter extends BaseAdapter {//Adapter per la lista delle recensioni

			/**
			 * The context argument is ignored, because the inner class reaches the activity
			 * directly.
			 */
			public ListRecensioniAdapter(Context c) {}

			@Override
			public int getCount() {
				return recensione_id.size(); // Numeri di recensioni
			}

			@Override
			public Object getItem(int position) {
				// Rows are built only from positions in getView, so no item object or stable id is
				// provided.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			/* Il codice fa:
			 * -Adapter, appunto
			 * -estrae le recensioni, quindi le "prepara"
			 */
			@SuppressWarnings("deprecation")
			@SuppressLint("SimpleDateFormat")
			public View getView(int position, View convertView, final ViewGroup parent) {
				try {/*** Generate when getView doesn't HAVE convertView YET */
					//serve per creare le varie righe attraverso l'uso dei parametri, prende i dati e li mette in una lista visibile
					convertView = getLayoutInflater().inflate(R.layout.profilo_recensione_row, null /*** apparentemente necessario */);
					//setto la voce come "cliccabile"
					convertView.setClickable(true);
					
					Log.d(TAG, "position:"+position);
					
					TextView struttura_nome=(TextView) convertView.findViewById(R.id.struttura_nome);
				    struttura_nome.setText(nome_struttura.get(position));
				    
				    TextView struttura_citta=(TextView) convertView.findViewById(R.id.struttura_citta);
				    struttura_citta.setText(citta_struttura.get(position));
				    final int myposition = position;
				    // the town opens the user's reviews in that town
				    struttura_citta.setOnClickListener(new View.OnClickListener() {
				    	public void onClick(View v) {
				    		Intent i = new Intent(ProfiloActivity.this, ProfiloRecensioniCittaList.class);
				    		i.putExtra("comune_id", comune_id.get(myposition));
				    		i.putExtra("comune_nome", citta_struttura.get(myposition));
				    		i.putExtra("utente_id", utente_id);
				    		startActivity(i);
				    	}
				    });
				    
				    TextView titolo=(TextView) convertView.findViewById(R.id.recensione_titolo);
				    titolo.setText(recensione_titolo.get(position));
				    
				    TextView risposta=(TextView) convertView.findViewById(R.id.recensione_risposta);
				    // A reply is shown only when it is non-empty. Otherwise the view keeps the
				    // visibility set by the layout.
				    if (!recensione_risposta.get(position).equals("")){
					    risposta.setText(recensione_risposta.get(position));
					    risposta.setVisibility(View.VISIBLE);
				    }
				    
				    //SCEGLIE L'ICONA IN BASE ALLA CATEGORIA DELLA STRUTTURA
					ImageView struttura_categoria=(ImageView) convertView.findViewById(R.id.struttura_categoria);
				    
					// The icon is looked up by name as "categoria_" plus the category string. An
					// unknown category gives -1, and the icon is left unset.
					int iconimage = getResId("categoria_"+tipo_struttura.get(position), R.drawable.class); 
					
					Log.d(TAG, TAG+" tipo struttura "+tipo_struttura.get(position)); 
					
					// An unknown category leaves the layout's default icon.
					if (iconimage != -1)
						struttura_categoria.setImageDrawable(getResources().getDrawable(iconimage));
					
					// WRAP_CONTENT lets the icon keep its own size.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					struttura_categoria.setLayoutParams(params);
					
					
					
					ImageView voto_1 = (ImageView)convertView.findViewById(R.id.voto_1);
					ImageView voto_2 = (ImageView)convertView.findViewById(R.id.voto_2);
					ImageView voto_3 = (ImageView)convertView.findViewById(R.id.voto_3);
					ImageView voto_4 = (ImageView)convertView.findViewById(R.id.voto_4);
					ImageView voto_5 = (ImageView)convertView.findViewById(R.id.voto_5);
							
		            // The review mark is a whole number, so the rounding below keeps it unchanged,
		            // for example 4 stays 4.0.
		            double media = recensione_voto.get(position);
		            int intero=(int) Math.abs(media);
		            float decimali= (float) (media-intero);
		            float add = 0;
		            
		            // Rounds the mark to the nearest half star. Examples: 3.2 gives decimals 0.2,
		            // add 0, result 3.0; 3.5 gives 3.5; 3.7 gives add 1.0, result 4.0. The
		            // integer part uses Math.abs, so the split only works for non-negative marks.
		            if(decimali<0.33)
		                add = 0;
		            else if(decimali>=0.33 && decimali<0.66)
		                add = 0.5f;
		            else add = 1.0f;
		            
		            media=(double) ((float) intero+add); //arrotonda alla mezza stella
		            
		            Log.d(TAG, "add:"+media);
		            
		            // Star k (1 to 5) is full when the rounded mark is at least k, half when the
		            // mark equals k minus 0.5, and empty otherwise. For example 3.5 gives three
		            // full stars, a half fourth star and an empty fifth.
		            if(media<0)
		                voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-0==0.5)
		                voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else 
		                if (media<1)
			            	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			            else
			                voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		            
		            if(media<1)
		                voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-1==0.5)
		                voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else if (media<2)
			            voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			        else
			            voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		            
		            if(media<2)
		                voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-2==0.5)
		                voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else if (media<3)
			            voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			        else
			            voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		            
		            if(media<3)
		                voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-3==0.5)
		                voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else if (media<4)
			            voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			        else
			            voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));		            

		            if(media<4)
		                voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-4==0.5)
		                voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else if (media<5)
			            voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			        else
			            voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		            
		            TextView data=(TextView) convertView.findViewById(R.id.recensione_data);
				    // When the stay period differs from the review date and is not the zero date,
				    // only month and year are shown. The month is a short Italian name, giving the
				    // form "month-year".
				    if (!recensione_data.get(position).equals(recensione_periodo.get(position)) && !recensione_periodo.get(position).equals("0000-00-00")){ //È un periodo
				    	
				    	String format = "yyyy-MM-dd";
						SimpleDateFormat sdf = new SimpleDateFormat(format);
						String dataScelta = recensione_periodo.get(position);
						// A period that does not match yyyy-MM-dd throws ParseException. It is
						// caught below, and the date text stays unset.
						Date date = sdf.parse(dataScelta);
					
						Calendar myCalendar=Calendar.getInstance();
						myCalendar.setTime(date);
						
						data.setText(myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
				    }
				    else{ //È una data
				    	// Otherwise the full review timestamp is parsed and shown as
				    	// day-month-year, with a short Italian month name.
				    	String format = "yyyy-MM-dd HH:mm:ss";
						SimpleDateFormat sdf = new SimpleDateFormat(format);
						String dataScelta = recensione_data.get(position);
						Date date = sdf.parse(dataScelta);
					
						Calendar myCalendar=Calendar.getInstance();
						myCalendar.setTime(date);
						
						data.setText(myCalendar.get(Calendar.DAY_OF_MONTH)+"-"+myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
				    }
				    
				    TextView testo=(TextView) convertView.findViewById(R.id.recensione_testo);
				    testo.setText(recensione_testo.get(position));
				     
				    
				} catch (ArrayIndexOutOfBoundsException e) {
			        Log.e(TAG, "voto:outofbound");
			     } catch (IndexOutOfBoundsException e) {
					 Log.e(TAG, "voto:outofbound");
			     } catch (ParseException e) {
						e.printStackTrace();
					}
				return convertView;
			}
		}
		
		//BASE ADAPTER
		public class ListPreferitiAdapter extends BaseAdapter {//Adapter per la lista dei preferiti
			
			public ListPreferitiAdapter(Context c) {}

			@Override
			public int getCount() {
				return preferito_id.size(); // Numero di strutture
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			/* Il codice fa:
			 * -Adapter, appunto
			 * -estrae le strutture, quindi le "prepara"
			 */
			@SuppressWarnings("deprecation")
			public View getView(final int position, View convertView, final ViewGroup parent) {
				ViewHolder holder = new ViewHolder();
				try {/*** Generate when getView doesn't HAVE convertView YET */
					//serve per creare le varie righe attraverso l'uso dei parametri, prende i dati e li mette in una lista visibile
					convertView = getLayoutInflater().inflate(R.layout.struttura_row, null /*** apparentemente necessario */);
					holder.thumbnail = (ImageView) convertView.findViewById(R.id.thumb);
					// The holder is stored as the row's tag, and its position is set before the
					// thumbnail task is started.
					convertView.setTag(holder);

					holder.position=position;
					//setto la voce come "cliccabile"
					convertView.setClickable(true);
					
					Log.d(TAG, "position:"+position);
					final int myposition=position;
					
					//al click si apre la scheda della struttura
					convertView.setOnClickListener(new View.OnClickListener() {/*** Request the creation of a View.OnClickListener to handle the calback events */
						@Override
						public void onClick(View v) {
							Intent i = new Intent(ProfiloActivity.this, StrutturaActivity.class);
							i.putExtra("struttura_id", struttura_preferiti_id.get(myposition));
							i.putExtra("struttura_nome", struttura_nome.get(myposition));
							i.putExtra("struttura_certificata", struttura_certificata.get(myposition));
							i.putExtra("struttura_rivista", struttura_rivista.get(myposition));
							i.putExtra("tot_recensioni", tot_recensioni.get(myposition));
							i.putExtra("struttura_comune", struttura_comune.get(myposition));
							i.putExtra("struttura_provincia", struttura_provincia.get(myposition));
							i.putExtra("struttura_regione", struttura_regione.get(myposition));
							i.putExtra("struttura_copertina_stringa", struttura_copertina_stringa.get(myposition));
							i.putExtra("struttura_thumb_stringa", struttura_thumb_stringa.get(myposition));
							i.putExtra("struttura_preferita", struttura_preferita.get(myposition));
							i.putExtra("struttura_distanza", struttura_distanza.get(myposition));
							i.putExtra("struttura_nazione", struttura_nazione.get(myposition));
							i.putExtra("struttura_indirizzo", struttura_indirizzo.get(myposition));
							i.putExtra("struttura_latitudine", struttura_latitudine.get(myposition));
							i.putExtra("struttura_longitudine", struttura_longitudine.get(myposition));
							i.putExtra("struttura_telefono", struttura_telefono.get(myposition));
							i.putExtra("struttura_voto_stringa", struttura_voto_stringa.get(myposition));
							i.putExtra("struttura_sito", struttura_sito.get(myposition));
							i.putExtra("struttura_specialita_1", struttura_specialita_1.get(myposition));
							i.putExtra("struttura_specialita_2", struttura_specialita_2.get(myposition));
							i.putExtra("struttura_specialita_3", struttura_specialita_3.get(myposition));
							i.putExtra("struttura_foto", struttura_foto.get(myposition));
							i.putExtra("offerte", true);
							startActivity(i);
						}
					});
					
					ImageView preferiti_icon=(ImageView) convertView.findViewById(R.id.preferiti_icon);
				    // The favourite, certification and magazine icons of the shared row layout are
				    // always hidden here.
				    preferiti_icon.setVisibility(View.GONE); //Icona che segnala che la struttura è preferita
					
					ImageView veganok=(ImageView) convertView.findViewById(R.id.veganok);
				    veganok.setVisibility(View.GONE);
				    
				    ImageView rivista=(ImageView) convertView.findViewById(R.id.struttura_rivista);
				    rivista.setVisibility(View.GONE);
				    
				    TextView nome=(TextView) convertView.findViewById(R.id.nome);
				    nome.setText(struttura_nome.get(position));
				    
				    TextView citta=(TextView) convertView.findViewById(R.id.citta);
				    citta.setText(struttura_comune.get(position)+" ("+struttura_provincia.get(position)+")");
				    
				    TextView indirizzo=(TextView) convertView.findViewById(R.id.indirizzo);
				    indirizzo.setText(struttura_indirizzo.get(position));
				    
				    TextView recensioni=(TextView) convertView.findViewById(R.id.recensioni);
					recensioni.setText(tot_recensioni.get(position)+"");
					
					ImageView voto_1 = (ImageView)convertView.findViewById(R.id.voto_1);
					ImageView voto_2 = (ImageView)convertView.findViewById(R.id.voto_2);
					ImageView voto_3 = (ImageView)convertView.findViewById(R.id.voto_3);
					ImageView voto_4 = (ImageView)convertView.findViewById(R.id.voto_4);
					ImageView voto_5 = (ImageView)convertView.findViewById(R.id.voto_5);
							
		            // Unlike reviews, a place's mark can have decimals. Rounding: decimals under
		            // 0.33 add 0, from 0.33 up to 0.66 add 0.5, from 0.66 add 1. For example 3.4
		            // becomes 3.5, and 3.8 becomes 4.0.
		            double media = struttura_voto.get(position);
		            int intero=(int) Math.abs(media);
		            float decimali= (float) (media-intero);
		            float add = 0;
		            
		            if(decimali<0.33)
		                add = 0;
		            else if(decimali>=0.33 && decimali<0.66)
		                add = 0.5f;
		            else add = 1.0f;
		            
		            media=(double) ((float) intero+add); //arrotonda alla mezza stella
		            
		            Log.d(TAG, "add:"+media);
		            
		            // Same star rule as the reviews adapter: full at or above k, half at exactly k
		            // minus 0.5, empty otherwise.
		            if(media<0)
		                voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-0==0.5)
		                voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else 
		                if (media<1)
			            	voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			            else
			                voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		            
		            if(media<1)
		                voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-1==0.5)
		                voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else if (media<2)
			            voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			        else
			            voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		            
		            if(media<2)
		                voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-2==0.5)
		                voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else if (media<3)
			            voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			        else
			            voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
		            
		            if(media<3)
		                voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-3==0.5)
		                voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else if (media<4)
			            voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			        else
			            voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));		            

		            if(media<4)
		                voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
		            else if(media-4==0.5)
		                voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
		            else if (media<5)
			            voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
			        else
			            voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));

					// Scarica la miniatura in background
					new ThumbnailTask(position, holder, struttura_thumb_stringa.get(myposition), (int)getResources().getDimension(R.dimen.foto_profilo)).execute();
					
				} catch (ArrayIndexOutOfBoundsException e) {
			        Log.e(TAG, "voto:outofbound");
			     } catch (IndexOutOfBoundsException e) {
					 Log.e(TAG, "voto:outofbound");
			     } catch (OutOfMemoryError e) {
						Log.e(TAG, "voto:outofmemory");
					}
				return convertView;
			}
		}
		
		/**
		 * Downloads one thumbnail off the UI thread and sets it on the row's ImageView. It is
		 * static and holds only the holder, the URL and the size, not the activity.
		 */
		private static class ThumbnailTask extends AsyncTask<Object, Object, Object> {

			private int mPosition;
			private ViewHolder mHolder;
			private String mUrl;
			private int mDimen;

			public ThumbnailTask(int position, ViewHolder holder, String path, int dimensioni) {
				mPosition = position;
				mHolder = holder;
				mUrl = path;
				mDimen = dimensioni;
			}


		    /**
		     * Returns the drawable, or null when the stream cannot be opened or decoded.
		     */
		    protected Object doInBackground(Object... params) {
		    	   URL thumb_u = null;
		    	    		
		    	    		try {
			    	            thumb_u = new URL(mUrl);
			    	        } catch (MalformedURLException e) {
			    	            e.printStackTrace();
			    	        }
		    		Drawable thumb_d = null;
					try {
						thumb_d = Drawable.createFromStream(thumb_u.openStream(), "src");
					} catch (IOException e) {
						e.printStackTrace();
					}
		    		 return thumb_d;
		     }
		    
		    @Override
			protected void onPostExecute(Object result) {
		    	// The image is applied only if the holder still carries the position this task was
		    	// created for. A null result clears the image.
		    	if (mHolder.position == mPosition) {
		    		mHolder.thumbnail.setImageDrawable((Drawable) result);
		    		// RelativeLayout params of mDimen by mDimen pixels make the thumbnail a fixed
		    		// square.
		    		mHolder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(mDimen, mDimen));
		    	}
			}

		}
		
		/**
		 * Links a favourites row to its position and thumbnail view. It is stored as the row's tag
		 * and shared with ThumbnailTask.
		 */
		private static class ViewHolder {
			public int position;
			public ImageView thumbnail;
		}
}
