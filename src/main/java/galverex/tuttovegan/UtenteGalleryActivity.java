/*
 * Shows a grid of photo thumbnails for one user, fetched from the server, and lets the user narrow
 * them by all photos, events, or a category picked from a spinner. Each loader posts a form to the
 * gallery endpoint on an AsyncTask and parses each non-empty response line as a JSON array. From
 * that array it builds parallel lists of thumbnail URLs, full-size URLs and captions.
 * publishGallery swaps those lists into the activity's fields on the UI thread. onPostExecute then
 * rebuilds the GridView adapter, whose getView downloads each thumbnail on its own thread. Tapping
 * a cell opens UtentePhotoActivity with the full-size URL list, the captions and a 1-based index.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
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

public class UtenteGalleryActivity extends BaseActivity {
	private static String TAG = "StrutturaGalleryActivity";
	private GridView gridview;
	private Button user_menu_icon;
	private LinearLayout home_icon;
	private int utente_id;
	private String utente_nome;
	private DatabaseHelper mydb = new DatabaseHelper(this);
	/**
	 * Full-size photo URLs, index-aligned with mThumbIds and mFotoTexts, so entry i in each of the
	 * three describes the same photo.
	 */
	private ArrayList<String> mFotoIds = new ArrayList<String>(); 
	private ArrayList<String> mFotoTexts = new ArrayList<String>();
	/**
	 * Receives one tipo per photo from the events and category loaders, which append to it on
	 * every load; the all-photos loader does not touch it.
	 */
	private ArrayList<String> mFotoTipo = new ArrayList<String>();
	/**
	 * Stays null until a load publishes a parsed array; the grid adapter's getCount reads its
	 * length, so the adapter is only built once it is set.
	 */
	private String[] mThumbIds;
	private ImageAdapter myImageAdapter;
	private RelativeLayout filtri;
	private TextView tutte, filtra;
	private String filtro = "tutte";
	private ArrayAdapter<FiltroFoto> filtro_foto_array_adapter; 
	/**
	 * Backs the filter spinner: two fixed entries added in onCreate, then one entry per server
	 * category appended by initFiltro.
	 */
	private ArrayList<FiltroFoto> filtro_foto_array_list =  new ArrayList<FiltroFoto>();
	private Spinner filtro_foto;
	private int filtro_categoria = 0;


	@Override
	public  void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.struttura_gallery);
		super.onCreateDrawer();
		gridview = (GridView) findViewById(R.id.gridview);
		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		Bundle bundle = this.getIntent().getExtras();
		// Bundle.getInt yields 0 when the key is absent, and a non-positive id hides the filter
		// bar below.
		utente_id = bundle.getInt("utente_id");
		user_menu_icon.setOnClickListener(open_menu);
		home_icon  = (LinearLayout) findViewById(R.id.home_icon);
		if(home_icon != null){
			home_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(UtenteGalleryActivity.this, MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					UtenteGalleryActivity.this.startActivity(i);

				}
			});
		}
		filtri = (RelativeLayout) findViewById(R.id.filtri);
		// Only a positive user id shows the filter bar; with 0 or a negative id the user stays on
		// the all-photos view.
		if (utente_id > 0) {
			filtri.setVisibility(View.VISIBLE);
		}
		else {
			filtri.setVisibility(View.GONE);
		}
		tutte = (TextView) findViewById(R.id.tutte);
		//Filtro foto
		filtro_foto = (Spinner) findViewById(R.id.filtro_foto);
		// The selection listener below keys on these two ids, 0 for all photos and -1 for events;
		// any other id is taken as a server category.
		filtro_foto_array_list.add(new FiltroFoto(0, "Tutte"));
		filtro_foto_array_list.add(new FiltroFoto(-1,"Eventi"));
		// The adapter field is still null here; the spinner only gets its items once initFiltro's
		// onPostExecute creates the adapter from the filled list.
		filtro_foto.setAdapter(filtro_foto_array_adapter);
		filtro_foto.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}

					@Override
					public void onItemSelected(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {

						FiltroFoto selected =  (FiltroFoto) filtro_foto.getSelectedItem();
						Log.d("recensionI", ""+selected.id);
						// For example, choosing the entry with id -1 calls initEventi and shows
						// "Eventi". A server category with id 7 calls initAttivita(7) and shows
						// that category's label.
						switch (selected.id) {
							case -1:
								initEventi();
								tutte.setText("Eventi");
								filtro = "eventi";
								break;
							case 0: 
								initTutte();
								tutte.setText("Tutte");
								filtro = "tutte";
								break;
							default:
								initAttivita(selected.id);
								tutte.setText(selected.label);
								filtro = "attivita";
						}
					}
				});
		filtra = (TextView) findViewById(R.id.filtra);
		filtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The "filtra" label opens the spinner's dropdown as if the spinner itself had
				// been tapped.
				filtro_foto.performClick();
			}

		});
		// The first gallery load and the category fetch start together, each with its own progress
		// dialog.
		initTutte();
		initFiltro();
	}
	
	/**
	 * Fetches the photo categories from the server and appends them to the spinner list, then
	 * binds that list to the spinner. Without a connection it only shows a toast, and the spinner
	 * keeps no adapter.
	 */
	private void initFiltro()
	{
		if (((Global) getApplication()).isOnline()) { 
			new AsyncTask<Integer,HttpResponse, HttpResponse>(){
				ProgressDialog progressDialog;
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(UtenteGalleryActivity.this, "", "Caricamento...");
				};
				protected HttpResponse doInBackground(Integer... Strutture) {
					try {
						String APIurl = Global.TUTTOVEGAN_PATH + "/estraicategorie.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						// The form carries no parameters; the endpoint is simply posted to with an
						// empty body.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
						HttpResponse response = httpClient.execute(request);
						BufferedReader reader;
						try {
							reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line = null;
							// Each non-empty line must be a JSON array of objects with
							// categoria_id and categoria_nome. Every object becomes one more
							// spinner entry after the two fixed ones.
							while ((line = reader.readLine()) != null) {
								if (!line.equals("")){
									JSONArray ja = new JSONArray(line);
									for(int i=0;i<ja.length();i++){
										JSONObject jo = (JSONObject) ja.get(i);
										filtro_foto_array_list.add(new FiltroFoto(jo.getInt("categoria_id"), jo.getString("categoria_nome")));
									}
								}
							}
						} 
						catch (org.json.JSONException e) {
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

						// The response is returned even when reading or parsing failed, so the
						// spinner still gets whatever entries were added. Null comes back only
						// when building or executing the request threw.
						return response;
					}
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}
					catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				};
				protected void onPostExecute(HttpResponse result) {
					if (result != null)
					{
						// Created only after the background work has finished appending, so the
						// adapter sees the complete list.
						filtro_foto_array_adapter = new ArrayAdapter<FiltroFoto>(UtenteGalleryActivity.this, R.layout.spinner_item, filtro_foto_array_list);
						filtro_foto.setAdapter(filtro_foto_array_adapter);
					}
					else
					{
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(UtenteGalleryActivity.this);
						resultAlert.setMessage("Si \u00e8 verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = resultAlert.create();
						alert.show();
					}
					progressDialog.dismiss();
				};
			}.execute();
				
		} 
		else {
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads every photo of the user by posting id_categoria "tutte". It picks thumbnail and
	 * full-size folders per photo from its tipo.
	 */
	private void initTutte()
	{
		if (((Global) getApplication()).isOnline()) { 
			new AsyncTask<Integer,HttpResponse, HttpResponse>(){
				ProgressDialog progressDialog;
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(UtenteGalleryActivity.this, "", "Caricamento...");
				};
				protected HttpResponse doInBackground(Integer... Strutture) {
					try {
						String APIurl = Global.TUTTOVEGAN_PATH + "/estraigalleriautente_new.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// The user id travels as its decimal string, for example "42".
						nameValuePairs.add(new BasicNameValuePair("idutente", utente_id + ""));
						nameValuePairs.add(new BasicNameValuePair("id_categoria", "tutte"));
						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
						HttpResponse response = httpClient.execute(request);
						BufferedReader reader;
						try {
							reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line = null;
							String path;
							String path_foto;
							// A line that parses replaces the whole gallery through
							// publishGallery, so with several array lines the last one wins.
							while ((line = reader.readLine()) != null) {
								if (!line.equals("")){
									Log.d(TAG,"ritorna:"+line);
									JSONArray ja = new JSONArray(line);
									// thumbs is filled by index while ids and texts are appended
									// in the same loop, keeping the three collections aligned.
									String[] thumbs = new String[ja.length()];
									ArrayList<String> ids = new ArrayList<String>();
									ArrayList<String> texts = new ArrayList<String>();
									for(int i=0;i<ja.length();i++){
										JSONObject jo = (JSONObject) ja.get(i);
										path = Global.TUTTOVEGAN_PATH + "/THUMB_STRUTTURE_PUBLIC";
										path_foto = Global.TUTTOVEGAN_PATH + "/IMG_STRUTTURE_PUBLIC";
										// For example, tipo "evento" with foto "a.jpg" gives
										// thumbnail TUTTOVEGAN_PATH/IMG_EVENTI_THUMB/a.jpg and
										// full image TUTTOVEGAN_PATH/IMG_EVENTI/a.jpg. Any other
										// tipo uses the THUMB_STRUTTURE_PUBLIC and
										// IMG_STRUTTURE_PUBLIC folders.
										if (jo.getString("tipo").equals("evento"))
										{
											path = Global.TUTTOVEGAN_PATH + "/IMG_EVENTI_THUMB";
											path_foto = Global.TUTTOVEGAN_PATH + "/IMG_EVENTI";
										}
										thumbs[i] = path + "/" + jo.getString("foto")+"";
										// mFotoIds and mFotoTexts are replaced with mThumbIds, so
										// they hold this load's photos only.
										ids.add(path_foto + "/" + jo.getString("foto")+"");
										texts.add(jo.getString("nomestruttura"));
									}
									// Runs from the background thread; the swap is queued on the
									// UI thread before doInBackground returns, so it runs ahead of
									// onPostExecute.
									publishGallery(thumbs, ids, texts);
								}
							}
						} 
						catch (org.json.JSONException e) {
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

						// A non-null response means only that the request went through; a parse
						// failure still lands in the success branch.
						return response;
					}
					catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					}
					catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				};
				protected void onPostExecute(HttpResponse result) {
					if (result != null)
					{
						// Null here means no load has published yet. If this load parsed nothing
						// but an earlier one did, the grid is rebuilt from the earlier photos.
						if (mThumbIds != null)
						{
							myImageAdapter = new ImageAdapter(UtenteGalleryActivity.this);
							gridview.setAdapter(myImageAdapter);
							gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									// The photo screen gets a 1-based number: tapping the third
									// cell, position 2, sends photo_id 3.
									goToImage(position+1);
								}
							}); 
						}
						progressDialog.dismiss();
					}
					else
					{
						// The progress dialog is closed first so the error alert is not shown
						// beneath it.
						progressDialog.dismiss();
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(UtenteGalleryActivity.this);
						resultAlert.setMessage("Si \u00e8 verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = resultAlert.create();
						alert.show();
					}
				};
			}.execute();

		} 
		else {
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the user's event photos by posting id_categoria "eventi". It always uses the event
	 * image folders, whatever each item's tipo says.
	 */
	private void initEventi()
	{
		if (((Global) getApplication()).isOnline()) { 
			new AsyncTask<Integer,HttpResponse, HttpResponse>(){
				ProgressDialog progressDialog;
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(UtenteGalleryActivity.this, "", "Caricamento...");
				};
				protected HttpResponse doInBackground(Integer... Strutture) {
					try {
						String APIurl = Global.TUTTOVEGAN_PATH + "/estraigalleriautente_new.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("idutente", utente_id + ""));
						nameValuePairs.add(new BasicNameValuePair("id_categoria", "eventi"));
						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
						HttpResponse response = httpClient.execute(request);
						BufferedReader reader;
						try {
							reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line = null;
							String path;
							while ((line = reader.readLine()) != null) {
								if (!line.equals("")){
									Log.d(TAG,"ritorna:"+line);
									JSONArray ja = new JSONArray(line);
									String[] thumbs = new String[ja.length()];
									ArrayList<String> ids = new ArrayList<String>();
									ArrayList<String> texts = new ArrayList<String>();
									for(int i=0;i<ja.length();i++){
										JSONObject jo = (JSONObject) ja.get(i);
										path = Global.TUTTOVEGAN_PATH + "/IMG_EVENTI_THUMB";
										thumbs[i] = path + "/" + jo.getString("foto")+"";
										ids.add(Global.TUTTOVEGAN_PATH + "/IMG_EVENTI/" + jo.getString("foto"));
										texts.add(jo.getString("nomestruttura"));
										// An empty tipo is recorded as "0", so mFotoTipo gets
										// exactly one entry per parsed photo.
										String tipo = "0";
										if (!jo.getString("tipo").equals(""))
											tipo = jo.getString("tipo");
										mFotoTipo.add(tipo);
									}
									publishGallery(thumbs, ids, texts);
								}
							}
						} 
						catch (org.json.JSONException e) {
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
						return null;
					}
					catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				};
				protected void onPostExecute(HttpResponse result) {
					if (result != null)
					{
						if (mThumbIds != null)
						{
							myImageAdapter = new ImageAdapter(UtenteGalleryActivity.this);
							gridview.setAdapter(myImageAdapter);
							gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									goToImage(position+1);
								}
							}); 
						}
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.dismiss();
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(UtenteGalleryActivity.this);
						resultAlert.setMessage("Si \u00e8 verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = resultAlert.create();
						alert.show();
					}
				};
			}.execute();

		} 
		else {
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the user's photos for one server category, sending its numeric id as id_categoria. It
	 * always uses the structure image folders.
	 */
	private void initAttivita(final int categoria_id)
	{
		if (((Global) getApplication()).isOnline()) { 
			new AsyncTask<Integer,HttpResponse, HttpResponse>(){
				ProgressDialog progressDialog;
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(UtenteGalleryActivity.this, "", "Caricamento...");
				};
				protected HttpResponse doInBackground(Integer... Strutture) {
					try {
						String APIurl = Global.TUTTOVEGAN_PATH + "/estraigalleriautente_new.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("idutente", utente_id + ""));
						// The category id goes as text, for example 7 becomes "7".
						nameValuePairs.add(new BasicNameValuePair("id_categoria", categoria_id + ""));
						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
						HttpResponse response = httpClient.execute(request);
						BufferedReader reader;
						try {
							reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line = null;
							String path;
							while ((line = reader.readLine()) != null) {
								if (!line.equals("")){
									Log.d(TAG,"ritorna:"+line);
									JSONArray ja = new JSONArray(line);
									String[] thumbs = new String[ja.length()];
									ArrayList<String> ids = new ArrayList<String>();
									ArrayList<String> texts = new ArrayList<String>();
									for(int i=0;i<ja.length();i++){
										JSONObject jo = (JSONObject) ja.get(i);
										path = Global.TUTTOVEGAN_PATH + "/THUMB_STRUTTURE_PUBLIC";
										thumbs[i] = path + "/" + jo.getString("foto")+"";
										ids.add(Global.TUTTOVEGAN_PATH + "/IMG_STRUTTURE_PUBLIC/" + jo.getString("foto"));
										texts.add(jo.getString("nomestruttura"));
										String tipo = "0";
										if (!jo.getString("tipo").equals(""))
											tipo = jo.getString("tipo");
										mFotoTipo.add(tipo);
									}
									publishGallery(thumbs, ids, texts);
								}
							}
						}
						catch (org.json.JSONException e) {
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
						return null;
					}
					catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				};
				protected void onPostExecute(HttpResponse result) {
					if (result != null)
					{
						if (mThumbIds != null)
						{
							myImageAdapter = new ImageAdapter(UtenteGalleryActivity.this);
							gridview.setAdapter(myImageAdapter);
							gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
									goToImage(position+1);
								}
							}); 
						}
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.dismiss();
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(UtenteGalleryActivity.this);
						resultAlert.setMessage("Si \u00e8 verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						AlertDialog alert = resultAlert.create();
						alert.show();
					}
				};
			}.execute();

		} 
		else {
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Hands the lists built on a background thread to the UI thread. The three fields are replaced
	 * together in one runnable, so getView and goToImage, which run on the UI thread, never see
	 * arrays from different loads.
	 */
	private void publishGallery(final String[] thumbs, final ArrayList<String> ids, final ArrayList<String> texts) {
		runOnUiThread(new Runnable() {
			public void run() {
				mThumbIds = thumbs;
				mFotoIds = ids;
				mFotoTexts = texts;
			}
		});
	}

	/**
	 * Starts the full-screen viewer with the full-size URLs, their captions and the 1-based photo
	 * number, under request code 1.
	 */
	public void goToImage(int photoNumber){
		Intent intent = new Intent(UtenteGalleryActivity.this, UtentePhotoActivity.class);
		intent.putStringArrayListExtra("arrayFoto", mFotoIds);
		intent.putStringArrayListExtra("arrayTexts", mFotoTexts);
		intent.putExtra("photo_id", photoNumber);
		startActivityForResult(intent, 1);
	}

	/**
	 * Grid adapter over mThumbIds; it reads the activity's fields directly rather than holding its
	 * own copy.
	 */
	public class ImageAdapter extends BaseAdapter{
		private Context mContext;

		public ImageAdapter(Context c){
			mContext = c;
		}

		public int getCount() {
			// The cell count equals the number of thumbnails in the last published load.
			return mThumbIds.length;
		}

		public Object getItem(int position) {
			// The grid's click listener works from the position alone, so items and ids carry
			// nothing.
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		// Downloads the thumbnail on a background thread and shows it on the UI thread.
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A fresh cell is inflated on every call and convertView is not reused, so each call
			// also starts its own download thread.
			View view = getLayoutInflater().inflate(R.layout.struttura_gallery_griditem, null);
			final SquareImageView imageView = (SquareImageView) view.findViewById(R.id.picture);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
			imageView.setAdjustViewBounds(true);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setPadding(0, 0, 0, 0);
			final TextView imageText = (TextView) view.findViewById(R.id.text);

			final int myposition = position;
			// The current arrays are captured now, so a later load that swaps the fields does not
			// change which URL or caption this cell uses.
			final String[] thumbs = mThumbIds;
			final ArrayList<String> texts = mFotoTexts;

			new Thread(new Runnable() {
				public void run() {
					Drawable immagine_d1 = null;
					try {
						URL immagine_u = new URL(thumbs[myposition]);
						// Opens the thumbnail URL and decodes the stream into a Drawable on this
						// worker thread, off the UI thread.
						immagine_d1 = Drawable.createFromStream(immagine_u.openStream(), "src");
					}
					catch (MalformedURLException e) {
						e.printStackTrace();
					}
					catch (IOException e) {
						e.printStackTrace();
					}

					// Stays null when the URL is malformed or the download fails. The cell then
					// shows no image but still gets its caption.
					final Drawable immagine_d = immagine_d1;

					// View changes must happen on the UI thread, so the result is posted back
					// there along with the caption.
					runOnUiThread(new Runnable() {
						public void run() {
							imageView.setImageDrawable(immagine_d);
							imageView.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
							imageView.setAdjustViewBounds(true);
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
							imageView.setPadding(0, 0, 0, 0);
							// The caption comes from the same index as the thumbnail, relying on
							// the lists being aligned.
							imageText.setText(texts.get(myposition));
						}
					});
				}
			}).start();
			return view;
		}
	}
	
	/**
	 * One spinner choice: an id that selects the loader (0 all, -1 events, otherwise a category
	 * id) and a label.
	 */
	public class FiltroFoto
	{
		  public int id = 0;
		  public String label = "";

		  // constructor
		  public FiltroFoto(int _id, String _label) 
		  {
		    id = _id; 
		    label = _label;
		  }

		    @Override
		    public String toString() 
		    {
		        // ArrayAdapter renders each entry with toString, so the spinner shows the label.
		        return label;
		    }
		    
		    public int getFiltroFotoId()
		    {
		    	return id;
		    }
		    
		    public String getFiltroFotoLabel()
		    {
		    	return label;
		    }
		    
		    @Override
		    public boolean equals(Object obj) {
		        // Two entries count as equal when their ids match, whatever their labels.
		        return this.id == ((FiltroFoto)obj).id;
		    }
	}
}
