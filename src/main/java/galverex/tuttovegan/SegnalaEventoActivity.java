/*
 * Lets the user report an event through a form: category, title, description, contact, dates and
 * times, website, region, province, municipality, address, venue and fee type, plus an optional
 * photo. inviaEvento validates the form and posts it as multipart data. onCreate wires the
 * widgets, starts location updates and loads venue and event categories in background tasks.
 * Choosing a region loads its provinces, and a province its municipalities; a municipality with id
 * above zero reveals the save button. Photos arrive in onActivityResult, are scaled to 640 pixels
 * wide, rotated and stored as JPEG bytes.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class SegnalaEventoActivity extends BaseActivity {
	private static String TAG = "SegnalaStrutturaActivity";
	private Spinner evento_categoria;
	private ArrayAdapter<CategoriaEvento> eventoCategoriaArrayAdapter;
	private ArrayList<CategoriaEvento> eventoCategoriaArrayList = new ArrayList<CategoriaEvento>();
	/**
	 * Id of the chosen event category; 0 is the placeholder entry, and inviaEvento refuses to send
	 * while it stays 0.
	 */
	private int evento_categoria_value = 0;
	private EditText evento_titolo;
	private String evento_titolo_value = "";
	private EditText evento_descrizione;
	private String evento_descrizione_value = "";
	private EditText evento_email;
	private String evento_email_value = "";
	private TextView evento_inizio;
	private TextView evento_fine;
	/**
	 * Start date in yyyy-MM-dd form for the server. It stays empty until the start picker's
	 * onDateSet runs, even though the text view already shows today, so validation asks for a
	 * start date until the user picks one.
	 */
	private String evento_inizio_value = "";
	/**
	 * Start date as a yyyyMMdd digit string, compared as an integer with evento_fine_number in
	 * inviaEvento; onCreate seeds it so that comparison always has a number to parse.
	 */
	private String evento_inizio_number = "";
	private String evento_fine_value = "";
	/**
	 * Empty until an end date is picked; while empty, inviaEvento skips the start-before-end check
	 * and sends an empty evento_fine field.
	 */
	private String evento_fine_number = "";
	private DatePickerDialog evento_inizio_datepicker_dialog;
	private DatePickerDialog evento_fine_datepicker_dialog;
	private SimpleDateFormat dateFormatter;
	private DatePicker.OnDateChangedListener evento_inizio_listener;
	private DatePicker.OnDateChangedListener evento_fine_listener;
	private TextView evento_ora_inizio;
	private TextView evento_ora_fine;
	private TimePickerDialog evento_inizio_timepicker_dialog;
	private TimePickerDialog evento_fine_timepicker_dialog;
	/**
	 * Times in HH:mm:00 form, set only when a time picker is confirmed; the start time is required
	 * for sending, the end time is not.
	 */
	private String evento_ora_inizio_value = "";
	private String evento_ora_fine_value = "";
	private EditText evento_sito;
	private String evento_sito_value = "";
	private Spinner regione_id;
	private Spinner provincia_id;
	private Spinner comune_id;
	private ArrayList<Regione> regioneArrayList = new ArrayList<Regione>();
	private ArrayList<Provincia> provinciaArrayList = new ArrayList<Provincia>();
	private ArrayList<Comune> comuneArrayList = new ArrayList<Comune>();
	/**
	 * Ids of the selected region, province and municipality; 0 always means the placeholder row.
	 * The province and municipality lookups send these values to the server.
	 */
	private int regione_value = 0;
	private int provincia_value = 0;
	private int comune_value = 0;
	private ArrayAdapter<Regione> regioneArrayAdapter;
	private ArrayAdapter<Provincia> provinciaArrayAdapter;
	private ArrayAdapter<Comune> comuneArrayAdapter;
	private EditText evento_indirizzo;
	private String evento_indirizzo_value = "";
	private RadioGroup presso_attivita;
	/**
	 * Integers parsed from the tag of the checked radio button in inviaEvento; they keep the int
	 * default 0 when nothing in the group is checked.
	 */
	private int presso_attivita_value;
	private RadioGroup evento_tipo;
	private int evento_tipo_value;
	/**
	 * photo holds the scaled bitmap shown in evento_photo; photo_data holds its JPEG bytes and is
	 * what gets uploaded, with null meaning no photo.
	 */
	private Bitmap photo;
	private byte[] photo_data;
	/**
	 * File Uri handed to the camera as its output target; onActivityResult reads the captured
	 * picture back from it for request code 3.
	 */
	private Uri mImageUri;
	private Button add_photo_button;
	private Button salva_button;
	private DatabaseHelper mydb = new DatabaseHelper(this);
	AlertDialog.Builder ab;
	private RadioButton presso_attivita_no;
	private RadioButton presso_attivita_si_cerca;
	private RadioButton presso_attivita_si_testo;
	private RadioButton tipo_gratis;
	private RadioButton tipo_pagamento;
	private LinearLayout cerca_struttura_layout;
	private EditText cerca_struttura;
	private ListView strutture;
	/**
	 * Latest known position, seeded from the last GPS reading or else the last network reading,
	 * then overwritten by MyLocationListener. It may stay null, in which case getAddress ends in
	 * its error dialog.
	 */
	private Location currentLocation = null;
	private String via = "";
	private String civico = "";
	/**
	 * Parallel lists: the name at index i belongs to the venue id at the same index, and
	 * ListAdapter reads both by row position.
	 */
	private ArrayList<String> strutture_nome = new ArrayList<String>();
	private ArrayList<Integer> strutture_id = new ArrayList<Integer>();
	/**
	 * Id of the venue picked from the list; only a row click in ListAdapter sets it.
	 */
	private int struttura_value = 0;
	private String struttura_nome_value = "";
	private LinearLayout struttura_nome_layout;
	private EditText struttura_nome;
	private ListAdapter struttureAdapter;
	private Spinner categoria_struttura;
	private ArrayAdapter<CategoriaStruttura> categoriaStrutturaArrayAdapter;
	private ArrayList<CategoriaStruttura> categoriaStrutturaArrayList = new ArrayList<CategoriaStruttura>();
	private int categoria_struttura_value = 0;
	private LocationManager locationManager;
	private MyLocationListener locationListener;
	private Location myLocationGPS;
	private Location myLocationNetwork;
	private LatLng centerPoint;
	private ImageView evento_photo;

	/**
	 * The order matters: addPhoto treats index 0 as the gallery and index 1 as the camera.
	 */
	final String[] photo_choices = {"Rullino", "Scatta"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.segnala_evento);

		// mi faccio dare la posizione
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		/* Use the LocationManager class to obtain GPS locations */
		locationListener = new MyLocationListener();
		// Last known positions are read before updates are requested, so the form has a position
		// right away.
		myLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		myLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		// Both providers deliver every update, with no minimum time or distance; onDestroy removes
		// the listener again.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
		// GPS is preferred; the network position is used only when no GPS reading exists, and both
		// may be null.
		if(myLocationGPS != null)
			currentLocation = myLocationGPS;
		else
			currentLocation = myLocationNetwork;

		//---- categoria evento
		evento_categoria = (Spinner) findViewById(R.id.evento_categoria);
		//---- titolo evento
		evento_titolo = (EditText) findViewById(R.id.evento_titolo);
		//---- descrizione evento
		evento_descrizione = (EditText) findViewById(R.id.evento_descrizione);
		//---- email evento
		evento_email  = (EditText) findViewById(R.id.evento_email);
		//---- data inizio evento
		evento_inizio = (TextView) findViewById(R.id.evento_inizio);
		//---- data fine evento
		evento_fine = (TextView) findViewById(R.id.evento_fine);
		//-- preparo le date
		dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ITALIAN);
		//-- inizializzo le date con oggi
		Calendar newCalendar = Calendar.getInstance();
		// Current date and time are read once; they set the initial texts of the four date and
		// time fields and the starting positions of the pickers.
		int year = newCalendar.get(Calendar.YEAR);
		int month = newCalendar.get(Calendar.MONTH);
		int day = newCalendar.get(Calendar.DAY_OF_MONTH);
		int hour = newCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = newCalendar.get(Calendar.MINUTE);
		// Two-digit padding: a value below 10 gets a leading zero, e.g. 7 becomes "07", so
		// concatenated strings keep a fixed width.
		String mMonth = String.valueOf(month);
		if (month<10) mMonth = "0"+month;
		String mDay = String.valueOf(day);
		if (day<10) mDay = "0"+day;
		String mHour = String.valueOf(hour);
		if (hour<10) mHour = "0"+hour;
		String mMinute = String.valueOf(minute);
		if (minute<10) mMinute = "0"+minute;
		// Only the display text is set to today here; evento_inizio_value stays empty until the
		// picker is used.
		evento_inizio.setText(dateFormatter.format(newCalendar.getTime()));
		// Seeds the start as a yyyyMMdd digit string so inviaEvento can always parse it, even if
		// the user never opens the start picker.
		evento_inizio_number = new StringBuilder().append(year).append(mMonth).append(mDay).toString();
		//-- preparo il datepicker per la data di inizio
		evento_inizio_datepicker_dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			// Runs when the user confirms a start date. It updates the visible text, switches it
			// to black and stores both the server form and the comparison form.
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				evento_inizio.setText(dateFormatter.format(newDate.getTime()));
				evento_inizio.setTextColor(getResources().getColor(R.color.nero));
				// DatePicker months count from 0, hence the +1. For example, monthOfYear 2 and
				// dayOfMonth 5 give "03" and "05", so the stored value ends in -03-05 and the
				// number ends in 0305.
				int mMonth = monthOfYear+1;
				String monthS = String.valueOf(mMonth);
				if (monthS.length()==1) monthS = "0"+monthS;
				String dayS = String.valueOf(dayOfMonth);
				if (dayS.length()==1) dayS = "0"+dayS;
				evento_inizio_value = new StringBuilder().append(year).append("-").append(monthS).append("-").append(dayS).toString();
				evento_inizio_number = new StringBuilder().append(year).append(monthS).append(dayS).toString();
			}
		},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
		//-- inizializzo le date con oggi
		evento_fine.setText(dateFormatter.format(newCalendar.getTime()));
		//-- preparo il datepicker per la data di fine
		evento_fine_datepicker_dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			// Same as the start picker but for the end fields; picking an end date is what turns
			// on the start-before-end check in inviaEvento.
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				Calendar newDate = Calendar.getInstance();
				newDate.set(year, monthOfYear, dayOfMonth);
				evento_fine.setText(dateFormatter.format(newDate.getTime()));
				evento_fine.setTextColor(getResources().getColor(R.color.nero));
				int mMonth = monthOfYear+1;
				String monthS = String.valueOf(mMonth);
				if (monthS.length()==1) monthS = "0"+monthS;
				String dayS = String.valueOf(dayOfMonth);
				if (dayS.length()==1) dayS = "0"+dayS;
				evento_fine_value = new StringBuilder().append(year).append("-").append(monthS).append("-").append(dayS).toString();
				evento_fine_number = new StringBuilder().append(year).append(monthS).append(dayS).toString();
			}
		},newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
		//-- quando si schiaccia sulla data di inizio, si apre il datepicker
		evento_inizio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				evento_inizio_datepicker_dialog.show();
			}
		});
		//-- quando si schiaccia sulla data di fine, si apre il datepicker
		evento_fine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				evento_fine_datepicker_dialog.show();
			}
		});
		//---- ora inizio evento
		evento_ora_inizio = (TextView) findViewById(R.id.evento_ora_inizio);
		//---- ora fine evento
		evento_ora_fine = (TextView) findViewById(R.id.evento_ora_fine);
		//-- inizializzo gli orari con l'ora corrente
		evento_ora_inizio.setText(mHour+":"+mMinute);
		evento_ora_fine.setText(mHour+":"+mMinute);
		//-- prepara il timepicker per l'orario di inizio
		evento_inizio_timepicker_dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				// Pads hour and minute to two digits and appends zero seconds for the stored
				// value; for example, 9 and 5 become 09:05:00.
				String mHour = new StringBuilder().append(selectedHour).toString();
				String mMinute = new StringBuilder().append(selectedMinute).toString();
				if (mHour.length()==1) mHour = "0"+mHour;
				if (mMinute.length()==1) mMinute = "0"+mMinute;
				evento_ora_inizio.setText(selectedHour+":"+selectedMinute);
				evento_ora_inizio_value = new StringBuilder().append(mHour).append(":").append(mMinute).append(":00").toString();
			}
		}, hour, minute, true);
		//-- prepara il timepicker per l'orario di fine
		evento_fine_timepicker_dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
				String mHour = new StringBuilder().append(selectedHour).toString();
				String mMinute = new StringBuilder().append(selectedMinute).toString();
				if (mHour.length()==1) mHour = "0"+mHour;
				if (mMinute.length()==1) mMinute = "0"+mMinute;
				evento_ora_fine.setText(selectedHour+":"+selectedMinute);
				evento_ora_fine_value = new StringBuilder().append(mHour).append(":").append(mMinute).append(":00").toString();				
			}
		}, hour, minute, true);
		//-- quando si schiaccia sull'orario di inizio, si apre il timepicker
		evento_ora_inizio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				evento_inizio_timepicker_dialog.show();
			}
		});
		//-- quando si schiaccia sull'orario di fine, si apre il timepicker
		evento_ora_fine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				evento_fine_timepicker_dialog.show();
			}
		});
		//---- sito web evento
		evento_sito  = (EditText) findViewById(R.id.evento_sito);
		//---- regione
		regione_id = (Spinner) findViewById(R.id.regione_id);
		//---- provincia
		provincia_id = (Spinner) findViewById(R.id.provincia_id);
		//---- comune
		comune_id = (Spinner) findViewById(R.id.comune_id);
		//---- indirizzo
		evento_indirizzo  = (EditText) findViewById(R.id.evento_indirizzo);
		//---- presso l'attività
		presso_attivita = (RadioGroup) findViewById(R.id.presso_attivita);
		presso_attivita_no = (RadioButton) findViewById(R.id.presso_attivita_no);
		presso_attivita_si_cerca = (RadioButton) findViewById(R.id.presso_attivita_si_cerca);
		presso_attivita_si_testo = (RadioButton) findViewById(R.id.presso_attivita_si_testo);
		//---- tipo di evento
		evento_tipo = (RadioGroup) findViewById(R.id.evento_tipo);
		tipo_gratis = (RadioButton) findViewById(R.id.tipo_gratis);
		tipo_pagamento = (RadioButton) findViewById(R.id.tipo_pagamento);
		//---- foto
		evento_photo = (ImageView) findViewById(R.id.evento_photo);
		//---- bottone per prendere la foto
		add_photo_button = (Button) findViewById(R.id.add_photo_button);
		//---- bottone per salvare i dati
		salva_button = (Button) findViewById(R.id.salva_button);
		//---- cerca struttura
		cerca_struttura_layout = (LinearLayout) findViewById(R.id.cerca_struttura_layout);
		cerca_struttura = (EditText) findViewById(R.id.cerca_struttura);
		//---- strutture
		strutture = (ListView) findViewById(R.id.strutture);
		// The venue list reads strutture_nome and strutture_id directly, so its row count is the
		// size of strutture_id.
		struttureAdapter = new ListAdapter(this);
		strutture.setAdapter(struttureAdapter);
		//---- categoria struttura
		categoria_struttura = (Spinner) findViewById(R.id.categoria_struttura);
		// The venue category list starts empty and the background task below fills it. The adapter
		// wraps this same list object, so notifyDataSetChanged is enough to show the new entries.
		categoriaStrutturaArrayAdapter = new ArrayAdapter<CategoriaStruttura>(this, R.layout.spinner_item, categoriaStrutturaArrayList);
		categoria_struttura.setAdapter(categoriaStrutturaArrayAdapter);
		// A category with id above zero reveals the venue search field; any other id hides it.
		categoria_struttura.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				CategoriaStruttura item = (CategoriaStruttura) categoria_struttura.getSelectedItem();
				categoria_struttura_value = item.getCategoriaStrutturaId();
				if(categoria_struttura_value>0)
					cerca_struttura.setVisibility(View.VISIBLE);
				else
					cerca_struttura.setVisibility(View.GONE);
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// A touch arrives before the user picks a new item, so this re-evaluates the current
		// selection. The null check covers the empty list before the categories arrive, and
		// returning false lets the spinner still open.
		categoria_struttura.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				CategoriaStruttura item = (CategoriaStruttura) categoria_struttura.getSelectedItem();
				if(item == null) return false;
				categoria_struttura_value = item.getCategoriaStrutturaId();
				if(categoria_struttura_value>0)
					cerca_struttura.setVisibility(View.VISIBLE);
				else
					cerca_struttura.setVisibility(View.GONE);
				return false;
			}
		});

		//mi faccio dare le categorie dal server
		if(((Global) getApplication()).isOnline()) {
			// Loads venue categories off the main thread; the progress dialog stays up until
			// onPostExecute.
			new AsyncTask<Integer, HttpResponse, HttpResponse>()
			{
				ProgressDialog progressDialog;
				// Results go into the task's own list first and reach the adapter's list only on
				// the main thread in onPostExecute.
				ArrayList<CategoriaStruttura> categorie = new ArrayList<CategoriaStruttura>();
				protected void onPreExecute()
				{
					progressDialog = ProgressDialog.show(SegnalaEventoActivity.this, "", "Caricamento...");
				}
				protected HttpResponse doInBackground(Integer... params)
				{
					try
					{
						String APIurl=Global.TUTTOVEGAN_PATH+"/estraicategorie.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						// No parameters are sent; the empty list still gives the POST an empty
						// form-encoded body.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						final UrlEncodedFormEntity formEntitiy = new UrlEncodedFormEntity(nameValuePairs);
						request.setEntity(formEntitiy);
						final HttpResponse response = httpClient.execute(request);
						try {
							// Each non-empty line of the reply is parsed as a JSON array of
							// objects carrying categoria_id and categoria_nome.
							BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line="";
							while((line=rd.readLine())!=null) {
								Log.d(TAG, "line:"+line);
								if (!line.equals("")) {
									JSONArray ja = new JSONArray(line);
									for (int i=0;i<ja.length();i++)
									{
										JSONObject jo = (JSONObject) ja.get(i);
										categorie.add(new CategoriaStruttura(jo.getInt("categoria_id"),jo.getString("categoria_nome")));
									}
								}
							}
							return response;
						}
						catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException io) {
							io.printStackTrace();
						}
						return response;
					}
					catch (MalformedURLException mue) { mue.printStackTrace(); }
					catch (IOException e) { e.printStackTrace(); }
					// Null only when the request itself failed; onPostExecute turns that into the
					// network error dialog.
					return null;
				}
				// Runs on the main thread: appends the parsed categories to the list backing the
				// spinner's adapter and refreshes it.
				protected void onPostExecute(HttpResponse result)
				{
					Log.d(TAG, "voto:entrato");
					if(result!=null)
					{
						categoriaStrutturaArrayList.addAll(categorie);
						categoriaStrutturaArrayAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.dismiss();
						String alert_targa_testo = "Si è verificato un errore. Controllare la copertura di rete e riprovare.";
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
						resultAlert.setMessage(alert_targa_testo);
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
		}	
		else
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();

		//---- quando si seleziona presso un'attività ma è inserita una nuova struttura, appare il campo per cercare una struttura
		presso_attivita_si_cerca.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					cerca_struttura_layout.setVisibility(View.VISIBLE);
				else
					cerca_struttura_layout.setVisibility(View.GONE);
			}
		});

		//mi faccio dare le categorie evento dal server
		eventoCategoriaArrayList = new ArrayList<CategoriaEvento>();
		if(((Global) getApplication()).isOnline()) {
			// Same pattern as the venue categories, but against the event categories script.
			new AsyncTask<Integer, HttpResponse, HttpResponse>()
			{
				ProgressDialog progressDialog;
				ArrayList<CategoriaEvento> categorie = new ArrayList<CategoriaEvento>();
				protected void onPreExecute()
				{
					progressDialog = ProgressDialog.show(SegnalaEventoActivity.this, "", "Caricamento...");
				}
				protected HttpResponse doInBackground(Integer... params)
				{
					try
					{
						String APIurl=Global.TUTTOVEGAN_PATH+"/estraicategorieeventi.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						final UrlEncodedFormEntity formEntitiy = new UrlEncodedFormEntity(nameValuePairs);
						request.setEntity(formEntitiy);
						final HttpResponse response = httpClient.execute(request);
						try {
							BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line="";
							while((line=rd.readLine())!=null) {
								Log.d(TAG, "line:"+line);
								if (!line.equals("")) {
									JSONArray ja = new JSONArray(line);
									for (int i=0;i<ja.length();i++)
									{
										JSONObject jo = (JSONObject) ja.get(i);
										categorie.add(new CategoriaEvento(jo.getInt("categoria_id"),jo.getString("categoria_nome")));
									}
								}
							}
							return response;
						}
						catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException io) {
							io.printStackTrace();
						}
						return response;
					}
					catch (MalformedURLException mue) { mue.printStackTrace(); }
					catch (IOException e) { e.printStackTrace(); }
					return null;
				}
				protected void onPostExecute(HttpResponse result)
				{
					Log.d(TAG, "voto:entrato");
					if(result!=null)
					{
						eventoCategoriaArrayList.addAll(categorie);
						// The adapter is created further down in onCreate, after this task starts.
						// onPostExecute is posted to the main thread, which cannot run it until
						// onCreate returns, so the adapter exists here.
						eventoCategoriaArrayAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.dismiss();
						String alert_targa_testo = "Si è verificato un errore. Controllare la copertura di rete e riprovare.";
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
						resultAlert.setMessage(alert_targa_testo);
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
		}	
		else
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		// The id 0 placeholder is added first, so it stays on top and server categories are
		// appended after it; id 0 is what validation rejects.
		eventoCategoriaArrayList.add(new CategoriaEvento(0,"Scegli la categoria"));
		eventoCategoriaArrayAdapter = new ArrayAdapter<CategoriaEvento>(this, R.layout.spinner_item, eventoCategoriaArrayList);
		evento_categoria.setAdapter(eventoCategoriaArrayAdapter);
		// Keeps evento_categoria_value in step with the selected item.
		evento_categoria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				CategoriaEvento item = (CategoriaEvento) evento_categoria.getSelectedItem();
				evento_categoria_value = item.getCategoriaEventoId();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Reads the current selection on touch, before a new pick; returning false keeps the
		// spinner's normal opening.
		evento_categoria.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				CategoriaEvento item = (CategoriaEvento) evento_categoria.getSelectedItem();
				evento_categoria_value = item.getCategoriaEventoId();
				return false;
			}
		});


		//---- metto le regioni nella combo
		regioneArrayList = new ArrayList<Regione>();
		regioneArrayList.add(new Regione(0,"Regione"));
		Cursor regioniCursor = mydb.getRegioniList();
		while(regioniCursor.moveToNext())
			regioneArrayList.add(new Regione(regioniCursor.getInt(0),regioniCursor.getString(1)));
		regioneArrayAdapter = new ArrayAdapter<Regione>(this, R.layout.spinner_item, regioneArrayList);
		regione_id.setAdapter(regioneArrayAdapter);
		// A real region loads its provinces from the server. The placeholder or an empty selection
		// resets the province spinner and hides the save button.
		regione_id.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Regione item = (Regione) regione_id.getSelectedItem();
				regione_value = item.getRegioneId();
				//in base alla regione estraggo le province
				if(regione_value>0) {
					initProvince();
				} else {
					emptyProvince();
					hideIndirizzo();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
				emptyProvince();
				hideIndirizzo();
			}
		});
		//---- metto le province nella combo
		initProvince();
		//---- metto i comuni nella combo
		initComuni();
	}

	@Override
	protected void onDestroy() {
		// Stops the location updates started in onCreate, so the listener no longer receives
		// positions once the activity is destroyed.
		locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	/**
	 * il metodo carica dal server le province della regione selezionata
	 * dall'utente; senza connessione mostra un avviso
	 */
	private void initProvince() {
		// A fresh list with the id 0 placeholder replaces the field. The background task appends
		// to it, and onPostExecute builds a new adapter around it.
		provinciaArrayList = new ArrayList<Provincia>();
		provinciaArrayList.add(new Provincia(0, "Provincia"));
		if(((Global) getApplication()).isOnline()) {
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {
				ProgressDialog progressDialog;
				protected void onPreExecute()
				{
					progressDialog = ProgressDialog.show(SegnalaEventoActivity.this, "", "Caricamento...");
				}
				protected HttpResponse doInBackground(Integer... params)
				{
					try
					{
						String APIurl=Global.TUTTOVEGAN_PATH+"/estraiprovince.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// The selected region id, read when the task runs, is the only parameter.
						nameValuePairs.add(new BasicNameValuePair("regione_id", String.valueOf(regione_value)));
						final UrlEncodedFormEntity formEntitiy = new UrlEncodedFormEntity(nameValuePairs);
						request.setEntity(formEntitiy);
						final HttpResponse response = httpClient.execute(request);
						try {
							BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line="";
							while((line=rd.readLine())!=null) {
								Log.d(TAG, "line:"+line);
								if (!line.equals("")) {
									JSONArray ja = new JSONArray(line);
									for (int i=0;i<ja.length();i++)
									{
										JSONObject jo = (JSONObject) ja.get(i);
										// Provinces are appended to the field list from the
										// background thread; the spinner sees them only when the
										// new adapter is set in onPostExecute.
										provinciaArrayList.add(new Provincia(jo.getInt("provincia_id"),jo.getString("provincia_nome")));
									}
								}
							}
							return response;
						}
						catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException io) {
							io.printStackTrace();
						}
						return response;
					}
					catch (MalformedURLException mue) { mue.printStackTrace(); }
					catch (IOException e) { e.printStackTrace(); }
					return null;
				}
				protected void onPostExecute(HttpResponse result)
				{
					if(result!=null)
					{
						// On success the spinner gets a new adapter and fresh listeners. On
						// failure the previous adapter and listeners stay in place.
						provinciaArrayAdapter = new ArrayAdapter<Provincia>(SegnalaEventoActivity.this, R.layout.spinner_item, provinciaArrayList);
						provincia_id.setAdapter(provinciaArrayAdapter);
						// A real province loads its municipalities. The placeholder or an empty
						// selection resets the municipality spinner and hides the save button.
						provincia_id.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								Provincia item = (Provincia) provincia_id.getSelectedItem();
								provincia_value = item.getProvinciaId();
								//in base alla provincia estraggo i comuni
								if(provincia_value>0) {
									initComuni();
								} else {
									emptyComuni();
									hideIndirizzo();
								}
							}
							public void onNothingSelected(AdapterView<?> parent) {
								emptyComuni();
								hideIndirizzo();
							}
						});
						// On touch, municipalities for the currently selected province are
						// reloaded. This happens only when the finger lifts and only for a real
						// province, so a tap that just opens the spinner refreshes the current
						// list.
						provincia_id.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent event) {
								Provincia item = (Provincia) provincia_id.getSelectedItem();
								provincia_value = item.getProvinciaId();
								//in base alla provincia estraggo i comuni
								if(provincia_value>0 && event.getAction() == MotionEvent.ACTION_UP)
									initComuni();
								return false;
							}
						});
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.dismiss();
						String alert_targa_testo = "Si è verificato un errore. Controllare la copertura di rete e riprovare.";
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
						resultAlert.setMessage(alert_targa_testo);
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
						});
						AlertDialog alert = resultAlert.create();
						alert.show();
					}
				}
			}.execute();
		} else
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
	}

	/**
	 * il metodo carica dal server i comuni della provincia selezionata
	 * dall'utente; senza connessione mostra un avviso
	 */
	private void initComuni() {
		// Mirrors initProvince: a fresh list with the id 0 placeholder is filled in the
		// background, then wrapped in a new adapter on success.
		comuneArrayList = new ArrayList<Comune>();
		comuneArrayList.add(new Comune(0, "Comune"));
		if(((Global) getApplication()).isOnline()) {
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {
				ProgressDialog progressDialog;
				protected void onPreExecute()
				{
					progressDialog = ProgressDialog.show(SegnalaEventoActivity.this, "", "Caricamento...");
				}
				protected HttpResponse doInBackground(Integer... params)
				{
					try
					{
						String APIurl=Global.TUTTOVEGAN_PATH+"/estraicomuni.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// Sends the selected province id as the only parameter.
						nameValuePairs.add(new BasicNameValuePair("provincia_id", String.valueOf(provincia_value)));
						final UrlEncodedFormEntity formEntitiy = new UrlEncodedFormEntity(nameValuePairs);
						request.setEntity(formEntitiy);
						final HttpResponse response = httpClient.execute(request);
						try {
							BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line="";
							while((line=rd.readLine())!=null) {
								Log.d(TAG, "line:"+line);
								if (!line.equals("")) {
									JSONArray ja = new JSONArray(line);
									for (int i=0;i<ja.length();i++)
									{
										// Municipality names may contain HTML entities;
										// Html.fromHtml decodes them before the name is stored.
										JSONObject jo = (JSONObject) ja.get(i);
										//decodifico le entità html nel nome del comune
										comuneArrayList.add(new Comune(jo.getInt("comune_id"),Html.fromHtml(jo.getString("comune_nome")).toString()));
									}
								}
							}
							return response;
						}
						catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException io) {
							io.printStackTrace();
						}
						return response;
					}
					catch (MalformedURLException mue) { mue.printStackTrace(); }
					catch (IOException e) { e.printStackTrace(); }
					return null;
				}
				protected void onPostExecute(HttpResponse result)
				{
					if(result!=null)
					{
						comuneArrayAdapter = new ArrayAdapter<Comune>(SegnalaEventoActivity.this, R.layout.spinner_item, comuneArrayList);
						comune_id.setAdapter(comuneArrayAdapter);
						// A municipality with id above zero shows the save button; the placeholder
						// or an empty selection hides it.
						comune_id.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								Comune item = (Comune) comune_id.getSelectedItem();
								comune_value = item.getComuneId();
								//in base al comune mostro l'indirizzo
								if(comune_value>0)
									showIndirizzo();
								else
									hideIndirizzo();
							}
							public void onNothingSelected(AdapterView<?> parent) {
								hideIndirizzo();
							}
						});
						// A touch only shows the button for a real municipality and never hides
						// it; hiding is left to the selection listener.
						comune_id.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View view, MotionEvent event) {
								Comune item = (Comune) comune_id.getSelectedItem();
								comune_value = item.getComuneId();
								//in base al comune mostro l'indirizzo
								if(comune_value>0)
									showIndirizzo();
								return false;
							}
						});
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.dismiss();
						String alert_targa_testo = "Si è verificato un errore. Controllare la copertura di rete e riprovare.";
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
						resultAlert.setMessage(alert_targa_testo);
						resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {dialog.dismiss();}
						});
						AlertDialog alert = resultAlert.create();
						alert.show();
					}
				}
			}.execute();
		} else Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
	}

	/**
	 * il metodo svuota l'arraylist delle province e ripristina l'arrayadapter
	 */
	public void emptyProvince() {
		// Clears the list in place and re-adds the placeholder, then sets a new adapter so the
		// spinner shows only that row. provincia_value goes back to 0, but the municipality
		// spinner is left unchanged.
		provinciaArrayList.clear();
		provinciaArrayList.add(new Provincia(0,"Provincia"));
		provinciaArrayAdapter = new ArrayAdapter<Provincia>(this, R.layout.spinner_item, provinciaArrayList);
		provincia_id.setAdapter(provinciaArrayAdapter);
		provincia_value = 0;
	}

	/**
	 * il metodo svuota l'arraylist dei comuni e ripristina l'arrayadapter
	 */
	public void emptyComuni() {
		// Same reset for municipalities, with comune_value back to 0; callers pair it with
		// hideIndirizzo so the save button disappears too.
		comuneArrayList.clear();
		comuneArrayList.add(new Comune(0,"Comune"));
		comuneArrayAdapter = new ArrayAdapter<Comune>(this, R.layout.spinner_item, comuneArrayList);
		comune_id.setAdapter(comuneArrayAdapter);
		comune_value = 0;
	}

	/**
	 * il metodo mostra il bottone per salvare i dati
	 */
	public void showIndirizzo() {
		// Only the save button changes: it becomes visible once a municipality with id above zero
		// is selected.
		salva_button.setVisibility(View.VISIBLE);
	}

	/**
	 * il metodo nasconde il bottone per salvare i dati
	 */
	public void hideIndirizzo() {
		// Hides the save button whenever region, province or municipality falls back to the
		// placeholder or loses its selection.
		salva_button.setVisibility(View.GONE);
	}

	/**
	 * il metodo invia i dati del nuovo evento al server
	 * @param View v
	 */
	public void inviaEvento(View v) {
		// Error lines are collected here; the request is sent only if this is still empty at the
		// end.
		String error = "";

		// Text fields are read at send time; the spinner and picker values were already kept
		// current by their listeners.
		evento_titolo_value = evento_titolo.getText().toString();
		evento_descrizione_value = evento_descrizione.getText().toString();
		evento_email_value = evento_email.getText().toString();
		evento_sito_value = evento_sito.getText().toString();
		evento_indirizzo_value = evento_indirizzo.getText().toString();

		//prendo il valore di presso l'attività
		if(presso_attivita.getCheckedRadioButtonId() != -1) {
			int id= presso_attivita.getCheckedRadioButtonId();
			View radioButton = presso_attivita.findViewById(id);
			int radioId = presso_attivita.indexOfChild(radioButton);
			RadioButton btn = (RadioButton) presso_attivita.getChildAt(radioId);
			presso_attivita_value = Integer.parseInt(btn.getTag().toString());
		}
		//prendo il valore del tipo di evento
		if(evento_tipo.getCheckedRadioButtonId() != -1) {
			int id= evento_tipo.getCheckedRadioButtonId();
			View radioButton = evento_tipo.findViewById(id);
			int radioId = evento_tipo.indexOfChild(radioButton);
			RadioButton btn = (RadioButton) evento_tipo.getChildAt(radioId);
			evento_tipo_value = Integer.parseInt(btn.getTag().toString());
		}

		// Each failed rule appends one line, so the dialog lists every problem at once.
		if(evento_categoria_value==0)
			error += "Devi selezionare una categoria per l'evento\n";
		// Titles shorter than 5 characters, empty included, are rejected.
		if(evento_titolo_value.equals("") || evento_titolo_value.length()<5)
			error += "Il campo 'Titolo' dev'essere lungo minimo 5 caratteri\n";
		if(evento_descrizione_value.equals(""))
			error += "Il campo 'Descrizione' è obbligatorio\n";
		// Both numbers use a two-digit month and day, so integer order matches date order: within
		// a year, day 15 of month 3 ends in 0315 and day 2 of month 10 ends in 1002, and 315 is
		// below 1002.
		if(!evento_fine_number.equals("") && Integer.parseInt(evento_inizio_number)>Integer.parseInt(evento_fine_number))
			error += "La data di inizio dev'essere precedente a quella di fine\n";
		// Checked on the server-form value, which only the picker fills, so the default date shown
		// on screen does not pass on its own.
		if(evento_inizio_value.equals(""))
			error += "Devi inserire una data di inizio per l'evento\n";
		if(evento_ora_inizio_value.equals(""))
			error += "Devi inserire un orario di inizio per l'evento\n";
		// Addresses shorter than 5 characters, empty included, are rejected; getAddress can fill
		// this field from the current position.
		if(evento_indirizzo_value.equals("") || evento_indirizzo_value.length()<5)
			error += "Il campo 'Indirizzo' dev'essere lungo minimo 5 caratteri\n";

		if(error.equals("")) {
			//i dati vengono inviati solo se c'è connessione
			if(((Global) getApplication()).isOnline()) {
				// Uploads in the background. The result string is the raw response body, or null
				// when the request failed.
				new AsyncTask<Integer, String, String>() {
					ProgressDialog progressDialog;
					protected void onPreExecute() {
						progressDialog = ProgressDialog.show(SegnalaEventoActivity.this, "", "Invio dati in corso...");
					}
					protected String doInBackground(Integer... params)
					{
						String upload_url = Global.TUTTOVEGAN_PATH+"/inviaevento.php";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost postRequest = new HttpPost(upload_url);
						String result = null;
						// Browser-compatible multipart carries the text fields and the optional
						// photo in one request.
						MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
						try
						{
							// User id and credentials come from the local database. Free-text
							// fields are encoded as UTF-8, and numeric fields are built from the
							// ints with StringBuilder.
							entity.addPart(new FormBodyPart("idutente", new StringBody(new StringBuilder().append(mydb.getUtenteId()).toString())));
							entity.addPart(new FormBodyPart("username", new StringBody(mydb.getUtenteUsername())));
							entity.addPart(new FormBodyPart("password", new StringBody(mydb.getUtentePassword())));
							entity.addPart(new FormBodyPart("evento_categoria", new StringBody(new StringBuilder().append(evento_categoria_value).toString())));
							entity.addPart(new FormBodyPart("evento_titolo", new StringBody(evento_titolo_value, Charset.forName("UTF-8"))));
							entity.addPart(new FormBodyPart("evento_descrizione", new StringBody(evento_descrizione_value, Charset.forName("UTF-8"))));
							entity.addPart(new FormBodyPart("evento_email", new StringBody(evento_email_value, Charset.forName("UTF-8"))));
							entity.addPart(new FormBodyPart("evento_inizio", new StringBody(evento_inizio_value)));
							entity.addPart(new FormBodyPart("evento_fine", new StringBody(evento_fine_value)));
							entity.addPart(new FormBodyPart("evento_ora_inizio", new StringBody(evento_ora_inizio_value)));
							entity.addPart(new FormBodyPart("evento_ora_fine", new StringBody(evento_ora_fine_value)));
							entity.addPart(new FormBodyPart("evento_sito", new StringBody(evento_sito_value, Charset.forName("UTF-8"))));
							entity.addPart(new FormBodyPart("regione_id", new StringBody(new StringBuilder().append(regione_value).toString())));
							entity.addPart(new FormBodyPart("provincia_id", new StringBody(new StringBuilder().append(provincia_value).toString())));
							entity.addPart(new FormBodyPart("comune_id", new StringBody(new StringBuilder().append(comune_value).toString())));
							entity.addPart(new FormBodyPart("evento_indirizzo", new StringBody(evento_indirizzo_value, Charset.forName("UTF-8"))));
							entity.addPart(new FormBodyPart("presso_attivita", new StringBody(new StringBuilder().append(presso_attivita_value).toString())));
							entity.addPart(new FormBodyPart("evento_tipo", new StringBody(new StringBuilder().append(evento_tipo_value).toString())));
							entity.addPart(new FormBodyPart("android", new StringBody("1")));
						}
						catch(Exception e)
						{
							// If adding any part throws, the parts after it are left out and the
							// request is still sent with what was added.
							e.printStackTrace();
						}
						//la foto è facoltativa
						if(photo_data != null)
							entity.addPart("evento_foto", new ByteArrayBody(photo_data,"image/jpeg", "file"));
						// The photo part is added only when photo_data is set, as evento_foto with
						// type image/jpeg and file name "file"; then the whole entity becomes the
						// POST body.
						postRequest.setEntity(entity);
						try
						{
							// The body is read as a string whatever the HTTP status; null comes
							// back only after an exception.
							HttpResponse response = httpClient.execute(postRequest);
							result = EntityUtils.toString(response.getEntity());
							return result;
						}
						catch(MalformedURLException mue)
						{
							mue.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
						return result;
					}
					// The literal body "error" gives a toast. A JSON object whose risultato is
					// "ok" gives a thank-you dialog, and any other risultato gives a retry dialog.
					// A body that is neither "error" nor valid JSON is only logged.
					protected void onPostExecute(String result)
					{
						Log.d(TAG, TAG+" response:"+result);
						if(result!=null)
						{
							try
							{
								if(result.equals("error")) {
									Toast.makeText(SegnalaEventoActivity.this, "Si è verificato un errore. Controllare la rete e riprovare", Toast.LENGTH_LONG).show();
								} else {
									try { 
										JSONObject jo = new JSONObject(result);
										String risultato = jo.getString("risultato");
										if(risultato.equals("ok")) {
											String alert_targa_titolo = "Grazie!";
											String alert_targa_testo = "I dati dell'evento sono stati inviati con successo.";
											CharSequence okButton = "OK";
											AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
											resultAlert.setTitle(alert_targa_titolo);
											resultAlert.setMessage(alert_targa_testo);
											resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													// The activity finishes only after the user confirms
													// the success dialog.
													finish();
												}
											});
											AlertDialog alert = resultAlert.create();
											alert.show();
										} else {
											String alert_targa_titolo = "Errore";
											String alert_targa_testo = "Siamo spiacenti, si è verificato un errore. Riprova.";
											CharSequence okButton = "OK";
											AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
											resultAlert.setTitle(alert_targa_titolo);
											resultAlert.setMessage(alert_targa_testo);
											resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											AlertDialog alert = resultAlert.create();
											alert.show();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							catch (IllegalStateException e) { e.printStackTrace(); }
							// Dismissed after any non-null result, including the JSON error path
							// that shows no dialog.
							progressDialog.dismiss();
						}
						else
						{
							progressDialog.dismiss();
							String alert_targa_testo = "Si è verificato un errore. Controllare la copertura di rete e riprovare.";
							CharSequence okButton = "OK";
							AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
							resultAlert.setMessage(alert_targa_testo);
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
			}
			else
			{
				//l'invio funziona solo online
				Toast.makeText(this, "Nessuna connessione attiva, impossibile inviare i dati", Toast.LENGTH_LONG).show();
			}
		} else {
			// Validation failed: the collected error lines become the dialog message and nothing
			// is sent.
			String alert_targa_titolo = "Attenzione!";
			String alert_targa_testo = error;
			CharSequence okButton = "OK";
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
			resultAlert.setTitle(alert_targa_titolo);
			resultAlert.setMessage(alert_targa_testo);
			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = resultAlert.create();
			alert.show();
		}
	}

	/**
	 * il metodo permette di aggiungere/scattare una foto per l'evento 
	 * @param View v
	 */
	public void addPhoto(View v) {
		ab = new AlertDialog.Builder(this);
		if ( evento_photo.getDrawable() != null )
			ab.setTitle("Modifica foto");
		else
			ab.setTitle("Aggiungi foto");
		
		ab = new AlertDialog.Builder(SegnalaEventoActivity.this);
		ab.setTitle("Aggiungi foto");
		// Choice 0 opens any app that returns an image, with request code 2. Choice 1 opens the
		// camera with a temp file as output, with request code 3. Both results come back in
		// onActivityResult.
		ab.setItems(photo_choices, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int choice) {
				switch (choice) {
				case 0:
					// Picture from gallery
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(intent, 2);
					break;
				case 1:
					// Picture from Camera
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// If the temp file cannot be created, the camera is not started and the choice
					// only writes a log line.
					File photo = null;
					try
					{
						photo = createTemporaryFile("picture", ".jpg");
					}
					catch (Exception e)
					{
						Log.v("camera",e.getMessage() + "Can't create file to take picture!");
						break;
					}
					// The Uri goes into a field because the camera writes the picture there, and
					// onActivityResult reads it from that field rather than from the result
					// intent.
					mImageUri = Uri.fromFile(photo);
					i.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
					startActivityForResult(i, 3);
					break;
				}
			}
		});
		ab.show();
	}

	@Override
	protected File createTemporaryFile(String part, String ext) throws Exception
	{
		// Creates the .temp folder under the external storage root if it is missing (one level
		// only). It then creates a new empty file whose name starts with part, ends with ext and
		// has generated characters between them. Any failure propagates to addPhoto.
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath()+"/.temp/");
		if(!tempDir.exists())
			tempDir.mkdir();
		return File.createTempFile(part, ext, tempDir);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 2 is the gallery pick from addPhoto; the image arrives as a Uri in the
		// result intent.
		if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				//prendo l'uri dell'immagine caricata dal rullino
				Uri uri = data.getData();
				Bitmap bitmapOrg = null;
				try
				{//ottengo il bitmap dall'uri
					bitmapOrg = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// A failed decode leaves the previous photo untouched and returns before the
				// button label changes.
				if (bitmapOrg == null)
					return;
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				//resize dell'immagine
				int width = bitmapOrg.getWidth();
				int height = bitmapOrg.getHeight();
				// Scales to 640 pixels wide, keeping the aspect ratio with integer division. A
				// 3264 by 2448 picture gives newHeight 640*2448/3264 = 480 and both scale factors
				// about 0.196; pictures narrower than 640 are enlarged.
				int newWidth = 640;
				int newHeight = (newWidth * height) / width;
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);
				// For a gallery Uri the provider's orientation column holds degrees, so only 90,
				// 180 and 270 rotate; 0, -1 or any other value leaves rotate at 0.
				int orientation = getOrientation(this, uri);
				int rotate = 0;
				switch (orientation)
				{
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
				// rotate the Bitmap
				matrix.postRotate(rotate);
				// recreate the new Bitmap
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,height, matrix, true); 
				// The scaled and rotated bitmap is both shown here and compressed for upload
				// below; a 90 or 270 rotation swaps its width and height.
				BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
				//carico l'img nell'imageview
				evento_photo.setImageDrawable(bmd);
				evento_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// The displayed bitmap is kept in photo while photo_data below holds the bytes
				// that are actually sent.
				photo = resizedBitmap;
				Display display  = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics ();
				display.getMetrics(outMetrics);
				float density  = getResources().getDisplayMetrics().density;
				float heightDp = outMetrics.heightPixels / density;
				float widthDp = outMetrics.widthPixels / density;
				// The view takes the full screen width and a height of width/1.78. For example,
				// 1080 pixels wide gives 606 pixels high after truncation, and CENTER_CROP fills
				// that box.
				double newheight = ((double) outMetrics.widthPixels)/1.78;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(outMetrics.widthPixels,(int) newheight);
				evento_photo.setLayoutParams(params);
				evento_photo.setVisibility(View.VISIBLE);
				//creo lo stream di byte dell'immagine
				ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream ();
				//mettiamo dentro l'output stream il bitmap in formato jpeg con qualità 100 (massima). 
				//i possibili valori di qualità vanno da 0 a 100, con 0 compressione massima e dimensioni minime
				//e 100 compressione minima e dimensioni massime.
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageByteStream);
				// The quality-100 JPEG bytes replace any earlier photo_data, which inviaEvento
				// attaches if present.
				byte[] imageByteData = imageByteStream.toByteArray(); 
				photo_data = imageByteData;
				Log.d("blob", photo_data.toString());
			}
		}
		// Request code 3 is the camera capture; the picture is read from mImageUri rather than
		// from the intent.
		if(requestCode == 3)
		{
			if (resultCode == RESULT_OK)
			{
				ContentResolver cr = getContentResolver();
				Bitmap bitmapOrg = null;
				try
				{
					bitmapOrg = MediaStore.Images.Media.getBitmap(cr, mImageUri);
				}
				catch (Exception e)
				{
					// Any load failure shows a short toast and returns before the label change.
					Toast.makeText(this, "Errore nel caricamento", Toast.LENGTH_SHORT).show();
					Log.d("camera", "Failed to load", e);
					return;
				}
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				//resize dell'immagine
				int width = bitmapOrg.getWidth();
				int height = bitmapOrg.getHeight();
				int newWidth = 640;
				// Same 640-wide scaling as the gallery path.
				int newHeight = (newWidth * height) / width;
				float scaleWidth = ((float) newWidth) / width;
				float scaleHeight = ((float) newHeight) / height;
				// create a matrix for the manipulation
				Matrix matrix = new Matrix();
				// resize the bit map
				matrix.postScale(scaleWidth, scaleHeight);
				// Here the value may come from the EXIF tag, so the first switch maps the EXIF
				// rotation codes to degrees. EXIF codes run from 1 to 8, so degree values from the
				// provider pass unchanged to the second switch.
				int orientation = getOrientation(this, mImageUri);
				//converto il valore exif in gradi
				switch (orientation)
				{
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
				}
				int rotate = 0;
				switch (orientation)
				{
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
				// rotate the Bitmap
				matrix.postRotate(rotate);
				// recreate the new Bitmap
				Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, width,height, matrix, true); 
				BitmapDrawable bmd = new BitmapDrawable(resizedBitmap);
				//carico l'img nell'imageview
				evento_photo.setImageDrawable(bmd);
				evento_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
				photo = resizedBitmap;
				Display display  = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics ();
				display.getMetrics(outMetrics);
				float density  = getResources().getDisplayMetrics().density;
				float heightDp = outMetrics.heightPixels / density;
				float widthDp = outMetrics.widthPixels / density;
				double newheight = ((double) outMetrics.widthPixels)/1.78;
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(outMetrics.widthPixels,(int) newheight);
				evento_photo.setLayoutParams(params);
				evento_photo.setVisibility(View.VISIBLE);
				//creo lo stream di byte dell'immagine
				ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream ();
				//mettiamo dentro l'output stream il bitmap in formato jpeg con qualità 100 (massima). 
				//i possibili valori di qualità vanno da 0 a 100, con 0 compressione massima e dimensioni minime
				//e 100 compressione minima e dimensioni massime.
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageByteStream);
				byte[] imageByteData = imageByteStream.toByteArray(); 
				photo_data = imageByteData;
				Log.d("blob", photo_data.toString());
			}
		}
		// Runs for every activity result, including a cancelled pick, so the label switches to the
		// edit wording even when no photo was set.
		add_photo_button.setText("Modifica foto");
	}

	/**
	 * Restituisce l'orientamento della foto: dal content provider se disponibile,
	 * altrimenti dai dati exif del file; -1 se il provider non restituisce una sola riga
	 * @param Context context
	 * @param Uri photoUri
	 * @return
	 */
	public static int getOrientation(Context context, Uri photoUri)
	{
		// Asks the content provider for the orientation column of this Uri.
		Cursor cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
		if (cursor == null)
		{
			// With no cursor, this falls back to the EXIF tag of the file at the Uri's path,
			// defaulting to 1 when the tag is absent; that value is an EXIF code, not degrees.
			ExifInterface exif = null;
			try
			{
				exif = new ExifInterface(photoUri.getPath());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		}
		// Zero rows or several rows give -1, which neither caller maps to a rotation.
		if (cursor.getCount() != 1)
		{
			return -1;
		}
		// With exactly one row, its first column is the stored orientation in degrees.
		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		return orientation;
	}

	/**
	 * il metodo cerca l'indirizzo in base alla posizione corrente
	 * @param View v
	 */
	public void getAddress(View v) {
		//se mentre schiaccia è connesso 
		if(((Global) getApplication()).isOnline()) {
			new AsyncTask<Integer, HttpResponse, HttpResponse>()
			{
				ProgressDialog progressDialog;
				protected void onPreExecute()
				{
					progressDialog = ProgressDialog.show(SegnalaEventoActivity.this, "", "Controllo posizione...");
				}
				protected HttpResponse doInBackground(Integer... params)
				{
					try
					{
						// Builds a reverse-geocoding request from currentLocation. If no position
						// is known yet, the NullPointerException is caught below and the user sees
						// the network error dialog.
						String APIurl="http://maps.googleapis.com/maps/api/geocode/json?latlng="+currentLocation.getLatitude()+","+currentLocation.getLongitude()+"&sensor=false";
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						final UrlEncodedFormEntity formEntitiy = new UrlEncodedFormEntity(nameValuePairs);
						request.setEntity(formEntitiy);
						final HttpResponse response = httpClient.execute(request);
						try
						{
							BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
							String line="";
							// Non-empty lines are joined without separators; JSON ignores
							// whitespace between tokens, so the joined text parses as one object.
							String completeResponse="";
							while((line=rd.readLine())!=null)
							{
								if (!line.equals(""))
									completeResponse+=line;
							}
							JSONObject jo = new JSONObject(completeResponse);
							JSONArray ja1 = jo.getJSONArray("results");
							Log.d(TAG, "geo primo array");
							// Walks every result and every address component. A component whose
							// types include street_number sets civico, and one with route sets
							// via. Later matches overwrite earlier ones, so the last result that
							// has them wins.
							for (int j=0; j<ja1.length();j++)
							{
								JSONObject jo1 = (JSONObject) ja1.get(j);
								JSONArray ja2 = jo1.getJSONArray("address_components");
								Log.d(TAG, "geo secondo array");
								for(int z=0; z<ja2.length();z++)
								{
									JSONObject jo2 = (JSONObject) ja2.get(z);
									JSONArray types = jo2.getJSONArray("types");
									for(int t=0;t<types.length();t++)
									{
										if(types.get(t).equals("street_number")) {
											civico = jo2.getString("short_name");
										}
										if(types.get(t).equals("route")) {
											via = jo2.getString("short_name");
										}
									}
								}
							}
							Log.d(TAG, "geo "+via+" "+civico);
							return response;
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
						catch (IllegalStateException e)
						{
							e.printStackTrace();
						}
						catch (IOException io)
						{
							io.printStackTrace();
						}	
						// As with the category loads, a parse error still returns the response,
						// and onPostExecute then writes whatever via and civico hold.
						return response;
					}
					catch (NullPointerException npe) { npe.printStackTrace(); }
					catch (MalformedURLException mue) { mue.printStackTrace(); }
					catch (IOException e) { e.printStackTrace(); }
					return null;
				}
				protected void onPostExecute(HttpResponse result)
				{
					Log.d(TAG, "voto:entrato");
					if(result!=null)
					{
						// via and civico are fields kept across calls, so a reply missing one of
						// them leaves the value from an earlier lookup or the empty default.
						evento_indirizzo.setText(via+" "+civico);
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.dismiss();
						String alert_targa_testo = "Si è verificato un errore. Controllare la copertura di rete e riprovare.";
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(SegnalaEventoActivity.this);
						resultAlert.setMessage(alert_targa_testo);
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
		}
		else
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
	}

	/**
	 * inner class per gestire la lista delle categorie evento
	 */
	public class CategoriaEvento {
		/**
		 * Spinner rows show toString, so label is the visible text and id the value sent to the
		 * server; 0 marks the placeholder.
		 */
		public int id = 0;
		public String label = "";

		public CategoriaEvento(int _id, String _label) {
			id=_id;
			label=_label;
		}

		@Override
		public String toString() {
			return label;
		}

		public int getCategoriaEventoId(){
			return id;
		}

		@Override
		public boolean equals (Object obj) {
			// Equality is by id only; the cast makes a comparison with null or another type throw.
			return this.id == ((CategoriaEvento)obj).id;
		}
	}

	/**
	 * inner class per gestire la lista delle categorie struttura
	 */
	public class CategoriaStruttura {
		/**
		 * Same shape as CategoriaEvento, for venue categories; an id above zero reveals the venue
		 * search field.
		 */
		public int id = 0;
		public String label = "";

		public CategoriaStruttura(int _id, String _label) {
			id=_id;
			label=_label;
		}

		@Override
		public String toString() {
			return label;
		}

		public int getCategoriaStrutturaId(){
			return id;
		}

		@Override
		public boolean equals (Object obj) {
			// Id-only equality, with the same cast behaviour as CategoriaEvento.
			return this.id == ((CategoriaStruttura)obj).id;
		}
	}

	/**
	 * inner class per gestire la lista delle regioni
	 */
	public class Regione {
		/**
		 * The id comes from column 0 of the local regions cursor; 0 is the placeholder row.
		 */
		public int id = 0;
		public String label = "";

		public Regione(int _id, String _label) {
			id=_id;
			label=_label;
		}

		@Override
		public String toString() {
			return label;
		}

		public int getRegioneId(){
			return id;
		}

		@Override
		public boolean equals (Object obj) {
			// Id-only equality; a null or non-Regione argument throws.
			return this.id == ((Regione)obj).id;
		}
	}

	/**
	 * inner class per gestire la lista delle province:
	 * la label è il nome mostrato, la id quella della provincia
	 */
	public class Provincia {
		/**
		 * Filled from provincia_id and provincia_nome in the server reply; id 0 is the placeholder
		 * row.
		 */
		public int id = 0;
		public String label = "";

		public Provincia(int _id, String _label) {
			id=_id;
			label=_label;
		}

		@Override
		public String toString() {
			return label;
		}

		public int getProvinciaId(){
			return id;
		}

		@Override
		public boolean equals (Object obj) {
			// Id-only equality; a null or non-Provincia argument throws.
			return this.id == ((Provincia)obj).id;
		}
	}

	/**
	 * inner class per gestire la lista dei comuni:
	 * la label è il nome mostrato, la id quella del comune
	 */
	public class Comune {
		/**
		 * Filled from comune_id and the HTML-decoded comune_nome; id 0 is the placeholder, and any
		 * other id reveals the save button.
		 */
		public int id = 0;
		public String label = "";

		public Comune(int _id, String _label) {
			id=_id;
			label=_label;
		}

		@Override
		public String toString() {
			return label;
		}

		public int getComuneId(){
			return id;
		}

		@Override
		public boolean equals (Object obj) {
			// Id-only equality; a null or non-Comune argument throws.
			return this.id == ((Comune)obj).id;
		}
	}

	/**
	 * adapter della lista delle strutture: il tocco su una riga la seleziona
	 */
	public class ListAdapter extends BaseAdapter
	{
		/**
		 * The context argument is not stored; rows are inflated with the activity's own layout
		 * inflater.
		 */
		public ListAdapter(Context _context) {}
		public int getCount() { return strutture_id.size(); }
		/**
		 * getItem returns null and getItemId returns 0 for every row; the adapter works by
		 * position alone.
		 */
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return 0; }
		public View getView( int position, View convertView, ViewGroup parent )
		{
			// A new row is inflated on every call, ignoring convertView, and each row gets its own
			// click listener bound to its position.
			View view = getLayoutInflater().inflate(R.layout.strutture_list_row, null);
			view.setClickable(true);
			final int myposition = position;
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hides the keyboard, copies the tapped venue's name into the search field and
					// stores its id as the chosen venue; name and id come from the same index.
					InputMethodManager inputMethodManager = (InputMethodManager) SegnalaEventoActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(SegnalaEventoActivity.this.getCurrentFocus().getApplicationWindowToken(), 0);
					cerca_struttura.setText(strutture_nome.get(myposition));
					struttura_value = strutture_id.get(myposition);
				}
			});
			TextView textview = (TextView) view.findViewById(R.id.nome_struttura);
			textview.setText(strutture_nome.get(position));
			return view;
		}
	}

	/** 
	 * listener che salva l'ultima posizione ricevuta
	 */
	public class MyLocationListener implements LocationListener  {
		@Override
		public void onLocationChanged(Location loc) {
			// Every update, from either provider, overwrites the GPS, network and current
			// positions alike, so currentLocation is simply the most recent one.
			myLocationGPS = loc;
			myLocationNetwork = loc;
			currentLocation = loc;
			Log.d(TAG, TAG+"-location presa");
		}
		@Override 
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override 
		public void onProviderEnabled(String provider) {}
		@Override 
		public void onProviderDisabled(String provider) {}
	}
}
