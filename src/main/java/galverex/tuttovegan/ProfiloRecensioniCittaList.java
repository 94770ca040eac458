/*
 * Shows the reviews that one user wrote for one city, passed in through the launching intent,
 * fetched as JSON from remote PHP endpoints. onCreate wires the sliding menu, the title and the
 * footer button, then initialize clears the per-review lists and starts an AsyncTask that POSTs
 * the ids, parses each non-empty response line as a JSON array and appends one entry per row to
 * those lists. On the UI thread, onPostExecute adds the new ids, refreshes ListAdapter and shows
 * the footer button only after a full page of limite rows. ListAdapter.getView reads every list at
 * the same position to build a row with stars and a date. moreRecensioni repeats the fetch from a
 * second endpoint, starting after idpiuvecchio.
 */
package galverex.tuttovegan;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfiloRecensioniCittaList extends ListActivity {

	static private String TAG = "ProfiloRecensioniCittaList";

	/**
	 * Read from the launching intent's extras in onCreate and sent as the idcomune form field by
	 * both fetches.
	 */
	private int comune_id;
	private String comune_nome;

	private View utente_footer;
	private ListAdapter recensioniAdapter;
	private TextView citta_nome;
	private Button more_button;
	private Button open_menu;
	private ArrayList<Integer> recensione_id = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_struttura_id = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_utente_id = new ArrayList<Integer>();
	private ArrayList<String> recensione_utente_nome = new ArrayList<String>();
	private ArrayList<String> recensione_testo = new ArrayList<String>();
	private ArrayList<String> recensione_titolo = new ArrayList<String>();
	private ArrayList<String> recensione_data = new ArrayList<String>();
	private ArrayList<String> recensione_periodo = new ArrayList<String>();
	private ArrayList<Integer> recensione_voto = new ArrayList<Integer>();
	private ArrayList<String> recensione_voto_stringa = new ArrayList<String>();
	private ArrayList<String> recensione_risposta = new ArrayList<String>();
	private ArrayList<String> tipo_struttura = new ArrayList<String>();
	private ArrayList<String> nome_struttura = new ArrayList<String>();
	private ArrayList<String> citta_struttura = new ArrayList<String>();

	/**
	 * The idrecensione of the last row parsed so far, overwritten for every row, so after a batch
	 * it is that batch's final row. moreRecensioni sends it as idpiuvecchio, and a batch with no
	 * rows leaves it unchanged.
	 */
	private int idpiuvecchio = 0;
	/**
	 * Row count of the most recent response only, because each fetch resets it to zero before
	 * parsing. onPostExecute compares it with limite to decide whether the footer button stays
	 * visible.
	 */
	private int totalerecensioni = 0;
	/**
	 * Page size: initialize sends it as the limit field, and both fetches show the footer button
	 * only when exactly this many rows arrived.
	 */
	private int limite = 25;
	/**
	 * Sent as idutente by both fetches; taken from the intent in onCreate.
	 */
	private int utente_id;
	private DatabaseHelper mydb = new DatabaseHelper(this);

	// Menu
	private SlidingMenu menu = null;

	/**
	 * The intent must carry extras, since getExtras() is dereferenced directly; a missing int key
	 * reads as 0 under Bundle's default.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.utente_recensioni_citta_list);

		((Global) this.getApplication()).setActivityContext(this);

		((Global) this.getApplication()).setMenu();
		// Read back only after setMenu has run on the application object, so the order of these
		// two calls matters.
		menu = ((Global) getApplication()).getMenu();

		open_menu = (Button) findViewById(R.id.open_menu);
		open_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleMenu();
			}
		});

		// Parametri dalle altre activities
		Bundle extras = getIntent().getExtras();

		comune_id = extras.getInt("comune_id");
		comune_nome = extras.getString("comune_nome");
		utente_id = extras.getInt("utente_id");

		// inflate footer
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the footer's root layout parameters are not applied from
		// a container.
		utente_footer = inflater.inflate(R.layout.utente_footer, null, false);

		citta_nome = (TextView) findViewById(R.id.citta_nome);
		citta_nome.setText(comune_nome);

		// aggiungo il footer con il pulsante per caricare altre recensioni
		this.getListView().addFooterView(utente_footer);
		more_button = (Button) utente_footer.findViewById(R.id.more_button);

		recensioniAdapter = new ListAdapter(this);
		setListAdapter(recensioniAdapter);

		// Loads the first page as soon as the views and the adapter exist.
		initialize();

	}

	/*
	 * initialize initialize lista da utente
	 */
	private void initialize() {
		// The lists are cleared before the connectivity check, so the offline branch leaves them
		// empty without notifying the adapter.
		recensione_id.clear();
		recensione_struttura_id.clear();
		recensione_utente_id.clear();
		recensione_utente_nome.clear();
		recensione_testo.clear();
		recensione_titolo.clear();
		recensione_data.clear();
		recensione_periodo.clear();
		recensione_voto.clear();
		recensione_voto_stringa.clear();
		recensione_risposta.clear();
		tipo_struttura.clear();
		nome_struttura.clear();
		citta_struttura.clear();

		// When the device is offline no request is made and only a toast is shown.
		if (((Global) this.getApplication()).isOnline()) {
			// esegue il caricamento vero e proprio
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {

				ProgressDialog progressDialog;
				// Collects ids for this task only; onPostExecute merges them into recensione_id,
				// which drives getCount.
				ArrayList<Integer> nuove_recensione_id = new ArrayList<Integer>();

				@Override
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(
							ProfiloRecensioniCittaList.this, "",
							"Caricamento...");
				}

				@Override
				protected HttpResponse doInBackground(Integer... path) {
					HttpClient client = null;
					HttpResponse response = null;
					String line = null;
					HttpPost request;

					try {

						// POSTs idutente, idcomune and limit as form fields. Any IOException from
						// building or executing the request returns null, which onPostExecute
						// turns into the error dialog.
						String APIurl = Global.TUTTOVEGAN_PATH
								+ "/estrairecensioniutenteconcitta.php";

						client = ((Global) getApplication()).getNewHttpClient();
						request = new HttpPost(APIurl);

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						nameValuePairs.add(new BasicNameValuePair("idutente",
								String.valueOf(utente_id)));
						nameValuePairs.add(new BasicNameValuePair("idcomune",
								String.valueOf(comune_id)));
						nameValuePairs.add(new BasicNameValuePair("limit",
								String.valueOf(limite)));

						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
						response = client.execute(request);

					} catch (MalformedURLException e) {

						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}

					// From here a read or JSON error still returns the non-null response, so rows
					// parsed before the failure are shown as if the request had succeeded.
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent(), "UTF-8"));
						// Reset on the background thread before parsing, so the count reflects
						// this response alone.
						totalerecensioni = 0; // contatore recensioni

						while ((line = reader.readLine()) != null) {

							if (!(line.equals(""))) {

								Log.d(TAG, TAG + "line: " + line);
								// Each non-empty line must hold one complete JSON array; several
								// lines add their rows one after another and all count toward
								// totalerecensioni.
								JSONArray ja = new JSONArray(line);

								for (int i = 0; i < ja.length(); i++) {
									JSONObject jo = (JSONObject) ja.get(i);
									Log.d(TAG,
											TAG + "setto ultimi " + i + "");
									idpiuvecchio = jo.getInt("idrecensione");
									Log.d(TAG, TAG + "setto ultimi "
											+ idpiuvecchio + "-"
											+ totalerecensioni + "");
									// All fourteen lists are appended in step for every row (the
									// ids, which the count follows, only in onPostExecute), so
									// index i refers to the same review in each; getView reads
									// them by position and relies on equal lengths.
									nuove_recensione_id.add(jo
											.getInt("idrecensione"));
									recensione_struttura_id.add(jo
											.getInt("idstruttura"));
									recensione_testo
											.add(jo.getString("testo"));
									recensione_data.add(jo.getString("data"));
									recensione_periodo.add(jo
											.getString("periodo"));
									recensione_voto.add(jo.getInt("voto"));
									recensione_voto_stringa.add(jo
											.getString("voto"));
									recensione_titolo.add(jo
											.getString("titolo"));
									recensione_risposta.add(jo
											.getString("risposta"));
									tipo_struttura.add(jo
											.getString("categoriastruttura"));
									nome_struttura.add(jo
											.getString("nomestruttura"));
									// City label built as comune followed by the provincia in
									// brackets, e.g. comune "X" with provincia "Y" gives "X (Y)".
									citta_struttura.add(jo.getString("comune")
											+ " (" + jo.getString("provincia")
											+ ")");
									totalerecensioni++;

								}

							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						return response;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return response;
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return response;
					} catch (IOException e) {
						e.printStackTrace();
						return response;
					}

					return response;
				}

				// Runs on the UI thread; a null result means the request itself failed, while any
				// non-null response counts as success.
				protected void onPostExecute(HttpResponse result) {

					// qui ok
					if (result != null) {

						// The lists are filled on the background thread; the ids, which the count
						// follows, are added and the adapter is told of the change only here on
						// the UI thread.
						recensione_id.addAll(nuove_recensione_id);
						Log.d(TAG, TAG + " size" + recensione_id.size());
						recensioniAdapter.notifyDataSetChanged();
						// se sono state scaricate limite recensioni setto il
						// pulsante vedi altre visibile, altrimenti no
						if (totalerecensioni == limite)
							more_button.setVisibility(View.VISIBLE);
						else
							more_button.setVisibility(View.GONE);

						if (result.equals("error"))
							more_button.setVisibility(View.GONE);
						// The progress dialog is dismissed on both branches, after the list
						// refresh in this one.
						progressDialog.dismiss();
					}
					// errore durante la richiesta
					else {

						// Dismissed before the alert is built so that the two dialogs do not
						// overlap.
						progressDialog.dismiss();

						String OK = "OK";

						android.app.AlertDialog.Builder resultAlert = new android.app.AlertDialog.Builder(
								ProfiloRecensioniCittaList.this);
						resultAlert
								.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(OK,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();

									}
								});
						final android.app.AlertDialog alert = resultAlert
								.create();
						alert.show();

					}

				}
			}.execute();

		}
		// siamo off line
		else {
			String notOnline = "Connessione ad internet non disponibile";
			// LENGTH_LONG toast; the list keeps whatever it already showed.
			Toast toast = Toast.makeText(this, notOnline, Toast.LENGTH_LONG);
			toast.show();

		}

	}

	/**
	 * Position-based adapter over the outer activity's lists; getItem and getItemId return
	 * constants, so callers cannot rely on them to identify a review.
	 */
	public class ListAdapter extends BaseAdapter {
		/**
		 * The context argument is ignored; getView uses the outer activity's inflater and
		 * resources.
		 */
		public ListAdapter(Context context) {
		}

		public int getCount() {
			// Sized by recensione_id alone, which grows only in onPostExecute, so rows appear only
			// after a fetch completes.
			return recensione_id.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a fresh row on every call instead of reusing convertView, and returns that view
		 * even when an exception below was caught, leaving the rest of the row unfilled.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			try {

				convertView = getLayoutInflater().inflate(
						R.layout.profilo_recensione_row, null);
				// rendo clickabile
				convertView.setClickable(true);

				Log.d(TAG, "position:" + position);
				TextView struttura_nome = (TextView) convertView
						.findViewById(R.id.struttura_nome);
				struttura_nome.setText(nome_struttura.get(position));

				TextView struttura_citta = (TextView) convertView
						.findViewById(R.id.struttura_citta);
				struttura_citta.setText(citta_struttura.get(position));

				// riassunto - titolo
				TextView titolo = (TextView) convertView
						.findViewById(R.id.recensione_titolo);
				titolo.setText(recensione_titolo.get(position));

				TextView risposta = (TextView) convertView
						.findViewById(R.id.recensione_risposta);
				// The reply view is filled and made visible only for a non-empty reply; otherwise
				// it keeps the visibility its row layout gives it.
				if (!(recensione_risposta.get(position).equals(""))) {
					risposta.setText(recensione_risposta.get(position));
					risposta.setVisibility(View.VISIBLE);
				}

				// genero la drawable della categoria struttura
				ImageView struttura_categoria = (ImageView) convertView
						.findViewById(R.id.struttura_categoria);
				// Looks up a drawable named "categoria_" plus the category string by reflection;
				// an unknown category yields -1 from getResId, and the icon is left unset.
				int iconimage = getResId(
						"categoria_" + tipo_struttura.get(position),
						R.drawable.class);
				Log.d(TAG, TAG + "tipo struttura " + tipo_struttura.get(position));
				if (iconimage != -1)
					struttura_categoria.setImageDrawable(getResources().getDrawable(
							iconimage));

				// Replaces the icon's layout parameters with wrap-content in both directions
				// whatever the row layout sets.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				struttura_categoria.setLayoutParams(params);

				// voto
				ImageView voto_1 = (ImageView) convertView
						.findViewById(R.id.voto_1);
				ImageView voto_2 = (ImageView) convertView
						.findViewById(R.id.voto_2);
				ImageView voto_3 = (ImageView) convertView
						.findViewById(R.id.voto_3);
				ImageView voto_4 = (ImageView) convertView
						.findViewById(R.id.voto_4);
				ImageView voto_5 = (ImageView) convertView
						.findViewById(R.id.voto_5);

				double y = 0;

				y = recensione_voto.get(position);
				float add = 0;
				// recensione_voto holds ints, so the fractional part x is always 0 here: add
				// stays 0 and y equals the vote itself. The half-star branches below only
				// matter if the vote becomes fractional; e.g. 3.5 gives x = 0.5, add = 0.5, y =
				// 3.5.
				float x = (float) (y - (int) Math.abs(y));

				// se è inferiore al 33% non aggiungo nulla 1-0, arrotondo per
				// difetto
				if (x < 0.33) {
					add = 0;
					// aggiungo un mezzo punto
				} else if (x >= 0.33 && x < 0.66)
					add = 0.5f;
				// arrotondo per eccesso
				else
					add = 1f;

				// Rebuilds the displayed score as the whole part plus the rounding step chosen
				// above.
				y = (int) Math.abs(y) + add;
				Log.d(TAG, "add:" + y);

				// Star k (1 to 5) is empty below k-1, half when y is exactly k-0.5, empty below k,
				// and full otherwise. For a vote of 3, stars one to three are full, star four is
				// empty because 3 < 4, and star five is empty because 3 < 4; a vote of 0 leaves
				// all five empty.
				if (y < 0)
					voto_1.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else if ((y - 0) == 0.5)
					voto_1.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_midcheck));
				else if (y < 1)
					voto_1.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else
					voto_1.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_check));

				// Same rule for the second star, with thresholds 1 and 2 and a half star at 1.5.
				if (y < 1)
					voto_2.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else if ((y - 1) == 0.5)
					voto_2.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_midcheck));
				else if (y < 2)
					voto_2.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else
					voto_2.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_check));

				// Third star: thresholds 2 and 3, half at 2.5.
				if (y < 2)
					voto_3.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else if ((y - 2) == 0.5)
					voto_3.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_midcheck));
				else if (y < 3)
					voto_3.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else
					voto_3.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_check));

				// Fourth star: thresholds 3 and 4, half at 3.5.
				if (y < 3)
					voto_4.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else if ((y - 3) == 0.5)
					voto_4.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_midcheck));
				else if (y < 4)
					voto_4.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else
					voto_4.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_check));

				// Fifth star: thresholds 4 and 5, half at 4.5; any score of 5 or more fills it.
				if (y < 4)
					voto_5.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else if ((y - 4) == 0.5)
					voto_5.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_midcheck));
				else if (y < 5)
					voto_5.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				else
					voto_5.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_check));

				// data
				TextView data = (TextView) convertView
						.findViewById(R.id.recensione_data);

				// se è indicato il periodo mostro mese e anno, altrimenti la
				// data completa
				if (!recensione_data.get(position).equals(
						recensione_periodo.get(position))
						&& !recensione_periodo.get(position).equals(
								"0000-00-00")) {

					// Period case: parsed as yyyy-MM-dd and shown as the short Italian month name,
					// a dash and the year.
					String format = "yyyy-MM-dd";
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					String dateString = recensione_periodo.get(position);
					Date date = sdf.parse(dateString);
					Calendar myCalendar = Calendar.getInstance();
					myCalendar.setTime(date);
					data.setText(myCalendar.getDisplayName(Calendar.MONTH,
							Calendar.SHORT, Locale.ITALIAN)
							+ "-"
							+ myCalendar.get(Calendar.YEAR));

				} else {
					// Default case: the full data timestamp is parsed and shown as day, short
					// Italian month and year. A string that does not match throws ParseException,
					// which skips the rest of this row.
					String format = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat sdf = new SimpleDateFormat(format);
					String dateString = recensione_data.get(position);
					Date date = sdf.parse(dateString);
					Calendar myCalendar = Calendar.getInstance();
					myCalendar.setTime(date);
					data.setText(myCalendar.get(Calendar.DAY_OF_MONTH)
							+ "-"
							+ myCalendar.getDisplayName(Calendar.MONTH,
									Calendar.SHORT, Locale.ITALIAN) + "-"
							+ myCalendar.get(Calendar.YEAR));

				}

				TextView testo = (TextView) convertView
						.findViewById(R.id.recensione_testo);
				// Set last, so any exception above leaves the review text empty in the returned
				// row.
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

	/*
	 * getResId return id from string resname
	 */
	public static int getResId(String resName, Class<?> c) {
		// Looks up a static int field named resName on class c by reflection, e.g. a drawable in
		// R.drawable. Any exception, such as a missing field, leaves the result at -1, which
		// callers test for.
		int id = -1;
		try {

			// get declared Field
			Field idField = c.getDeclaredField(resName);
			Log.d("question", "layout " + idField);
			// id value to int
			id = idField.getInt(null);
		} catch (Exception e) {

			// if no id is found return -1
			e.printStackTrace();
		}

		return id;
	};

	/*
	 * moreRecensioni pulsante per scaricare altre N recensioni
	 */

	public void moreRecensioni(View v) {
		// Same flow as initialize except for the endpoint and the form fields: the lists are not
		// cleared, so new rows are appended after the ones already shown.
		if (((Global) this.getApplication()).isOnline()) {
			// esegue il caricamento vero e proprio
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {

				ProgressDialog progressDialog;
				ArrayList<Integer> nuove_recensione_id = new ArrayList<Integer>();

				@Override
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(
							ProfiloRecensioniCittaList.this, "",
							"Caricamento...");
				}

				@Override
				protected HttpResponse doInBackground(Integer... path) {
					HttpClient client = null;
					HttpResponse response = null;
					String line = null;
					HttpPost request;

					try {

						// Sends idpiuvecchio instead of limit, so the server side picks the page
						// size while the button check still compares the count with limite.
						String APIurl = Global.TUTTOVEGAN_PATH
								+ "/estrairecensioniutenteconcittamore.php";

						client = ((Global) getApplication()).getNewHttpClient();
						request = new HttpPost(APIurl);

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						nameValuePairs.add(new BasicNameValuePair("idutente",
								String.valueOf(utente_id)));
						nameValuePairs.add(new BasicNameValuePair("idcomune",
								String.valueOf(comune_id)));
						nameValuePairs.add(new BasicNameValuePair(
								"idpiuvecchio", String.valueOf(idpiuvecchio)));

						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
						response = client.execute(request);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}

					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(response.getEntity()
										.getContent(), "UTF-8"));
						// Counts only this page, so the footer button reflects whether this page
						// was full.
						totalerecensioni = 0; // contatore recensioni
						while ((line = reader.readLine()) != null) {
							if (!(line.equals(""))) {

								Log.d(TAG, TAG + "line: " + line);
								JSONArray ja = new JSONArray(line);

								for (int i = 0; i < ja.length(); i++) {
									JSONObject jo = (JSONObject) ja.get(i);
									nuove_recensione_id.add(jo
											.getInt("idrecensione"));
									recensione_struttura_id.add(jo
											.getInt("idstruttura"));
									recensione_testo
											.add(jo.getString("testo"));
									recensione_data.add(jo.getString("data"));
									recensione_periodo.add(jo
											.getString("periodo"));
									recensione_voto.add(jo.getInt("voto"));
									recensione_voto_stringa.add(jo
											.getString("voto"));
									recensione_titolo.add(jo
											.getString("titolo"));
									recensione_risposta.add(jo
											.getString("risposta"));
									tipo_struttura.add(jo
											.getString("categoriastruttura"));
									nome_struttura.add(jo
											.getString("nomestruttura"));
									citta_struttura.add(jo.getString("comune")
											+ " (" + jo.getString("provincia")
											+ ")");
									// Updated after each row's fields are read, so the next call
									// starts after this page's last row.
									idpiuvecchio = jo.getInt("idrecensione");
									totalerecensioni++;

								}

							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
						return response;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return response;
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return response;
					} catch (IOException e) {
						e.printStackTrace();
						return response;
					}

					return response;
				}

				protected void onPostExecute(HttpResponse result) {

					// qui ok
					if (result != null) {

						// Appending the new ids is what grows getCount; until this point the rows
						// added in the background stay invisible.
						recensione_id.addAll(nuove_recensione_id);
						recensioniAdapter.notifyDataSetChanged();
						// se sono state scaricate limite recensioni setto il
						// pulsante vedi altre visibile, altrimenti no
						if (totalerecensioni == limite)
							more_button.setVisibility(View.VISIBLE);
						else
							more_button.setVisibility(View.GONE);

						if (result.equals("error"))
							more_button.setVisibility(View.GONE);
						progressDialog.dismiss();
					}
					// errore durante la richiesta
					else {

						// The alert follows the dismissal; rows already shown stay in the list.
						progressDialog.dismiss();

						String OK = "OK";

						android.app.AlertDialog.Builder resultAlert = new android.app.AlertDialog.Builder(
								ProfiloRecensioniCittaList.this);
						resultAlert
								.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(OK,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										dialog.dismiss();

									}
								});
						final android.app.AlertDialog alert = resultAlert
								.create();
						alert.show();

					}

				}
			}.execute();

		}
		// siamo off line
		else {
			String notOnline = "Connessione ad internet non disponibile";
			Toast toast = Toast.makeText(this, notOnline, Toast.LENGTH_LONG);
			toast.show();

		}

	}

	/*
	 * Funzioni menu
	 */

	private void toggleMenu() {
		// Tolerates a null menu when the application object supplied none.
		if (menu != null) {
			menu.toggle();
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes the sliding menu first when it is open, and only otherwise gets the default
		// behaviour.
		if (menu.isMenuShowing())
			toggleMenu();
		else
			super.onBackPressed();
	}

}
