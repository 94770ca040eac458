/*
 * Shows the reviews of one event, whose id and title come from the launching Intent, as a paged
 * ListView. initRecensioni clears the per-field lists and posts the event id and page size to one
 * server script. moreRecensioni posts the same values plus the idrecensione of the last loaded row
 * to a second script and appends the result. Each task reads the reply on a background thread as
 * lines of JSON arrays. Back on the UI thread, aggiungiRecensioni appends the rows, the adapter is
 * notified, and the footer button is shown only when a full page came back. ListRecensioniAdapter
 * builds each row from the lists at its position, drawing five rating stars and a formatted date,
 * and a tap on the avatar opens the author's profile.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galverex.tuttovegan.utils.RoundedImageView;

public class RecensioniEventoListActivity extends BaseActivity {
	private static String TAG = "RecensioniEventoListActivity";

	private ListView listview;

	private Button user_menu_icon;
	private LinearLayout home_icon;

	private View list_footer;
	private Button more_button;

	private ListRecensioniAdapter recensioniAdapter;

	/**
	 * The recensione_ lists are parallel: index i in each one describes the same review.
	 * aggiungiRecensioni appends one entry per list for every row, initRecensioni clears them
	 * together, and the adapter reads them by row position.
	 */
	private ArrayList<Integer> recensione_id = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_evento_id = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_utente_id = new ArrayList<Integer>();
	private ArrayList<String> recensione_utente_nome = new ArrayList<String>();
	private ArrayList<String> recensione_testo = new ArrayList<String>();
	private ArrayList<String> recensione_titolo = new ArrayList<String>();
	private ArrayList<String> recensione_data = new ArrayList<String>();
	/**
	 * Holds the rating parsed as a double; getView draws the stars from the string form in
	 * recensione_voto_stringa instead.
	 */
	private ArrayList<Double> recensione_voto = new ArrayList<Double>();
	private ArrayList<String> recensione_voto_stringa = new ArrayList<String>();
	private ArrayList<Integer> recensione_utente_tot = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_utente_foto_tot = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_totale_commenti = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_utente_citta_tot = new ArrayList<Integer>();
	private ArrayList<String> recensione_categoria = new ArrayList<String>();

	private TextView evento_titolo_field;
	private int evento_id;
	private String evento_titolo;

	/**
	 * Page size, sent as "limit" with both requests. A batch of exactly this many rows is taken to
	 * mean that more may follow.
	 */
	private int limite = 25;
	/**
	 * Holds the idrecensione of the last row appended, starting at 0, and is sent to the second
	 * script so the server knows where the next page starts.
	 */
	private int idpiuvecchio = 0;

	/**
	 * Rows in the latest batch: reset in doInBackground before reading, incremented per row in
	 * aggiungiRecensioni, then compared with limite in onPostExecute.
	 */
	private int totalerecensioni = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recensioni_evento_list);

		super.onCreateDrawer();

		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);

		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		// The layout may lack the home icon; in that case no listener is set.
		if (home_icon != null) {
			home_icon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(RecensioniEventoListActivity.this,
							MenuActivity.class);
					// With CLEAR_TOP, if MenuActivity is already in the task, the activities above
					// it, this one included, are finished instead of a new copy being stacked.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}

			});
		}

		listview = (ListView) findViewById(R.id.list);
		// getExtras returns null when the Intent has no extras, so the caller must supply them. A
		// missing "evento_id" reads as 0 and a missing "evento_titolo" as null.
		Bundle extras = getIntent().getExtras();
		evento_id = extras.getInt("evento_id");
		evento_titolo = extras.getString("evento_titolo");

		evento_titolo_field = (TextView) findViewById(R.id.evento_titolo);
		evento_titolo_field.setText(evento_titolo);

		// list footer
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list_footer = vi.inflate(R.layout.utente_footer, null, false);
		// The footer is added before setAdapter, which older Android versions require for footers.
		listview.addFooterView(list_footer);

		more_button = (Button) list_footer.findViewById(R.id.more_button);
		recensioniAdapter = new ListRecensioniAdapter(
				RecensioniEventoListActivity.this);

		listview.setAdapter(recensioniAdapter);
		
		// Loads the first page as soon as the views and adapter exist.
		initRecensioni();
	}
	
	/**
	 * Restarts the list from the first page. The lists are cleared even when offline, in which
	 * case only a toast is shown.
	 */
	private void initRecensioni(){
		recensione_id.clear();
		recensione_evento_id.clear();
		recensione_utente_id.clear();
		recensione_utente_nome.clear();
		recensione_testo.clear();
		recensione_data.clear();
		recensione_voto.clear();
		recensione_voto_stringa.clear();
		recensione_titolo.clear();
		recensione_utente_tot.clear();
		recensione_utente_foto_tot.clear();
		recensione_totale_commenti.clear();
		recensione_utente_citta_tot.clear();
		recensione_categoria.clear();

		if (((Global) getApplication()).isOnline()) {
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {

				private ProgressDialog progressDialog;
				// Per-task buffer filled in doInBackground and read in onPostExecute; AsyncTask
				// makes the background writes visible to the UI-thread callback.
				private JSONArray righe = new JSONArray();

				@Override
				protected void onPreExecute() {
					// Shown before the request starts and dismissed in both branches of
					// onPostExecute.
					progressDialog = ProgressDialog.show(
							RecensioniEventoListActivity.this, "", "Caricamento...");
				}

				@Override
				protected HttpResponse doInBackground(Integer... params) {
					HttpResponse httpResponse = null;
					try {
						String APIurl = Global.TUTTOVEGAN_PATH
								+ "/estrairecensionievento.php";

						// Each task asks the application for a fresh HttpClient.
						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);

						// Add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						// Values are turned into strings by concatenation and sent form-encoded in
						// the POST body.
						nameValuePairs.add(new BasicNameValuePair("limit", ""
								+ limite));
						nameValuePairs.add(new BasicNameValuePair("id_evento",
								"" + evento_id));

						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
						// Execute HTTP Post Request
						httpResponse = httpClient.execute(request);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						// A null result marks a network failure; onPostExecute then shows the
						// error alert instead of touching the list.
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}

					// Parsing errors keep the response, so the rows read so far are shown
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent(), "UTF-8"));
						String line = null;
						// Reset before any row is counted, so the count covers only this batch.
						totalerecensioni = 0;
						// Each non-empty line must be a JSON array, and the elements of all lines
						// are joined in order. For example, a line with two objects followed by a
						// line with one gives righe three rows.
						while ((line = reader.readLine()) != null) {
							Log.d(TAG, "line:" + line);

							if (!line.equals("")) {
								JSONArray ja = new JSONArray(line);
								for (int i = 0; i < ja.length(); i++) {
									righe.put(ja.get(i));
								}
							}

						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return httpResponse;
				}

				@Override
				protected void onPostExecute(HttpResponse it) {
					Log.d(TAG, "voto:entrato");

					// Any non-null response, even one whose body failed to parse, leads here and
					// appends whatever reached righe.
					if (it != null) {
						aggiungiRecensioni(righe);
						// The lists are filled here on the UI thread, and the adapter is told
						// about the change right after.
						recensioniAdapter.notifyDataSetChanged();

						// With limite at 25, a batch of 25 rows shows the more button and a batch
						// of 12 hides it.
						if (totalerecensioni == limite) {
							more_button.setVisibility(View.VISIBLE);
						} else {
							more_button.setVisibility(View.GONE);
						}

						if (it.equals("error")) {
							more_button.setVisibility(View.GONE);
						}

						progressDialog.dismiss();
					} else {

						progressDialog.dismiss();

						CharSequence okButton = "OK";

						AlertDialog.Builder resultAlert = new AlertDialog.Builder(
								RecensioniEventoListActivity.this);
						resultAlert
								.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert
								.setNeutralButton(
										okButton,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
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

			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(RecensioniEventoListActivity.this,
					"Connessione ad internet non disponibile", 1).show();
		}

	}

	/**
	 * More recensioni
	 * 
	 * @param v
	 */
	public void moreRecensioni(View v) {
		// Nothing is cleared here: the next page is appended after the rows already listed. The
		// request and the reply handling match initRecensioni apart from the script and the extra
		// cursor field. v is not read; the View parameter lets the method serve as a click
		// handler.
		if (((Global) getApplication()).isOnline()) {
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {

				private ProgressDialog progressDialog;
				private JSONArray righe = new JSONArray();

				@Override
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(
							RecensioniEventoListActivity.this, "", "Caricamento...");
				}

				@Override
				protected HttpResponse doInBackground(Integer... params) {
					HttpResponse httpResponse = null;
					try {
						String APIurl = Global.TUTTOVEGAN_PATH
								+ "/estrairecensionieventomore.php";

						HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);

						// Add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						nameValuePairs.add(new BasicNameValuePair("limit", ""
								+ limite));
						nameValuePairs.add(new BasicNameValuePair("id_evento",
								"" + evento_id));
						// The cursor is the idrecensione of the last row from the previous batch,
						// or 0 if none has been loaded.
						nameValuePairs.add(new BasicNameValuePair(
								"idpiuvecchio", "" + idpiuvecchio));

						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));
						// Execute HTTP Post Request
						httpResponse = httpClient.execute(request);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return null;
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}

					// Parsing errors keep the response, so the rows read so far are shown
					try {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(httpResponse.getEntity()
										.getContent(), "UTF-8"));
						String line = null;
						// Reset so the more button reflects only this page's size.
						totalerecensioni = 0;
						while ((line = reader.readLine()) != null) {

							if (!line.equals("")) {

								Log.d(TAG, TAG + "line: " + line);

								JSONArray ja = new JSONArray(line);
								for (int i = 0; i < ja.length(); i++) {
									righe.put(ja.get(i));
								}
							}

						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return httpResponse;
				}

				@Override
				protected void onPostExecute(HttpResponse it) {
					if (it != null) {
						// Appending also moves idpiuvecchio to this batch's last row, ready for
						// the next call.
						aggiungiRecensioni(righe);
						recensioniAdapter.notifyDataSetChanged();

						if (totalerecensioni == limite) {
							more_button.setVisibility(View.VISIBLE);
						} else {
							more_button.setVisibility(View.GONE);
						}

						if (it.equals("error")) {
							more_button.setVisibility(View.GONE);
						}

						progressDialog.dismiss();
					} else {

						progressDialog.dismiss();

						CharSequence okButton = "OK";

						AlertDialog.Builder resultAlert = new AlertDialog.Builder(
								RecensioniEventoListActivity.this);
						resultAlert
								.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert
								.setNeutralButton(
										okButton,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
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

			Toast.makeText(RecensioniEventoListActivity.this,
					"Connessione ad internet non disponibile", 1).show();
		}
	}
		
	/** Copies the reviews a task read into the adapter's lists; called on the UI thread. */
	private void aggiungiRecensioni(JSONArray righe) {
		try {
			for (int i = 0; i < righe.length(); i++) {
				// "voto" is read twice, once as a double and once as the raw string, which feeds
				// the star drawing.
				JSONObject jo = (JSONObject) righe.get(i);
				recensione_id.add(jo.getInt("idrecensione"));
				recensione_evento_id.add(jo.getInt("id_evento"));
				recensione_utente_id.add(jo.getInt("idutente"));
				recensione_utente_nome.add(jo.getString("username"));
				recensione_testo.add(jo.getString("testo"));
				recensione_data.add(jo.getString("data"));
				recensione_voto.add(jo.getDouble("voto"));
				recensione_voto_stringa.add(jo
						.getString("voto"));
				recensione_titolo.add(jo.getString("titolo"));
				recensione_utente_tot.add(jo
						.getInt("totalerecensioniutente"));
				recensione_utente_foto_tot.add(jo
						.getInt("totalefotoutente"));
				recensione_totale_commenti.add(jo
						.getInt("totalecommenti"));
				recensione_utente_citta_tot.add(jo
						.getInt("totalecittautente"));
				recensione_categoria.add(jo
						.getString("categoriastruttura"));

				// Overwritten for every row, so after the loop it holds the id of the last row in
				// server order.
				idpiuvecchio = jo.getInt("idrecensione");

				// Incremented only after all fields of the row were added.
				totalerecensioni++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps no data of its own; every call reads the activity's lists directly, so a change is
	 * shown only after notifyDataSetChanged.
	 */
	public class ListRecensioniAdapter extends BaseAdapter {

		public ListRecensioniAdapter(Context c) {
		}

		@Override
		public int getCount() {
			// The footer is not counted here; ListView adds it on its own.
			return recensione_id.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are built from the outer lists by position, so no item object is returned.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the adapter supplies no stable per-row ids.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new holder and a freshly inflated row are made on every call, so any recycled
			// convertView passed in is replaced.
			final ViewHolder holder = new ViewHolder();

			try {
				convertView = getLayoutInflater().inflate(
						R.layout.struttura_recensione_row, null);
				holder.thumbnail = (ImageView) convertView
						.findViewById(R.id.utente_foto);

				// Finally we have some data and can display it property, so
				// let's store the current position in the holder
				convertView.setTag(holder);
				// Stored so a ThumbnailTask can check the row still shows the position it loaded
				// for.
				holder.position = position;

				// this isn't stricly neccessary but looks nicer when clicked
				convertView.setClickable(true);

				Log.d(TAG, "position:" + position);
				// The final copy lets the click listener read the position of this row when it is
				// tapped.
				final int myposition = position;

				final RoundedImageView immagine = (RoundedImageView) convertView
						.findViewById(R.id.utente_foto);
				// Starts with the default avatar at a square size taken from the thumb_profilo
				// dimension.
				immagine.setImageDrawable(getResources().getDrawable(
						R.drawable.user_default));
				immagine.setLayoutParams(new LinearLayout.LayoutParams(
						(int) getResources()
								.getDimension(R.dimen.thumb_profilo),
						(int) getResources()
								.getDimension(R.dimen.thumb_profilo)));
				immagine.setClickable(true);
				immagine.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the reviewer's profile, passing the id and name stored at this
						// row's position.
						Intent i = new Intent(
								RecensioniEventoListActivity.this,
								ProfiloActivity.class);
						i.putExtra("utente_id",
								recensione_utente_id.get(myposition));
						i.putExtra("utente_nome",
								recensione_utente_nome.get(myposition));
						startActivity(i);
					}

				});

				TextView utente_tot = (TextView) convertView
						.findViewById(R.id.utente_tot_recensioni);
				utente_tot.setText(""
						+ String.valueOf(recensione_utente_tot.get(position)));

				TextView txt_titolo = (TextView) convertView.findViewById(R.id.recensione_titolo);
				txt_titolo.setText(recensione_titolo.get(position));

				ImageView voto_uno = (ImageView) convertView
						.findViewById(R.id.voto_1);
				ImageView voto_due = (ImageView) convertView
						.findViewById(R.id.voto_2);
				ImageView voto_tre = (ImageView) convertView
						.findViewById(R.id.voto_3);
				ImageView voto_quattro = (ImageView) convertView
						.findViewById(R.id.voto_4);
				ImageView voto_cinque = (ImageView) convertView
						.findViewById(R.id.voto_5);

				double number = Double.parseDouble(recensione_voto_stringa
						.get(position));

				// round the vote to the nearest half star
				float add;
				// The whole number of stars and the fraction above it are handled separately.
				int int_part = (int) Math.abs(number);

				float float_part = (float) (number - int_part);

				// The fraction picks 0, 0.5 or 1 extra. For example, 3.2 gives add 0, 3.4 gives
				// 0.5 and 3.7 gives 1.
				if (float_part < 0.33) {
					add = 0f;
				} else if (float_part >= 0.33 && float_part < 0.66) {
					add = 0.5f;
				} else {
					add = 1f;
				}

				// number is now a whole or half value; such values are exact in a double, so the
				// == 0.5 tests below compare reliably.
				number = int_part + add;

				Log.d(TAG, "add:" + number);

				// primo voto
				if (number < 0) {
					voto_uno.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				} else {
					if (number - 0 == 0.5) {
						voto_uno.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_midcheck));
					} else if (number < 1) {
						voto_uno.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_uncheck));
					} else {
						voto_uno.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_check));
					}
				}
				// secondo voto
				if (number < 1) {
					voto_due.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				} else {
					if (number - 1 == 0.5) {
						voto_due.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_midcheck));
					} else if (number < 2) {
						voto_due.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_uncheck));
					} else {
						voto_due.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_check));
					}
				}
				// terzo voto
				if (number < 2) {
					voto_tre.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				} else {
					if (number - 2 == 0.5) {
						voto_tre.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_midcheck));
					} else if (number < 3) {
						voto_tre.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_uncheck));
					} else {
						voto_tre.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_check));
					}
				}
				// quarto voto
				if (number < 3) {
					voto_quattro.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				} else {
					if (number - 3 == 0.5) {
						voto_quattro.setImageDrawable(getResources()
								.getDrawable(R.drawable.voto_midcheck));
					} else if (number < 4) {
						voto_quattro.setImageDrawable(getResources()
								.getDrawable(R.drawable.voto_uncheck));
					} else {
						voto_quattro.setImageDrawable(getResources()
								.getDrawable(R.drawable.voto_check));
					}
				}
				// quinto voto
				if (number < 4) {
					voto_cinque.setImageDrawable(getResources().getDrawable(
							R.drawable.voto_uncheck));
				} else {
					if (number - 4 == 0.5) {
						voto_cinque.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_midcheck));
					} else if (number < 5) {
						voto_cinque.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_uncheck));
					} else {
						voto_cinque.setImageDrawable(getResources().getDrawable(
								R.drawable.voto_check));
					}
				}				

				TextView dataTextView = (TextView) convertView
						.findViewById(R.id.recensione_data);
				// The stored date is parsed in this fixed pattern and shown as day, Italian short
				// month name and year, joined by hyphens.
				String dateStr = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat sdf = new SimpleDateFormat(dateStr);
				Date date = sdf.parse(recensione_data.get(position));
				Calendar myCalendar = Calendar.getInstance();
				myCalendar.setTime(date);
				dataTextView.setText(String.valueOf(myCalendar.get(Calendar.DAY_OF_MONTH))
						+ "-"
						+ myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
								Locale.ITALIAN)
						+ "-"
						+ myCalendar.get(Calendar.YEAR));

				TextView testoTextView = (TextView) convertView.findViewById(R.id.recensione_testo);
				testoTextView.setText(recensione_testo.get(position));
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

	/**
	 * The thumbnail ViewHolder.
	 */
	private static class ViewHolder {
		/**
		 * Position the row was built for, compared by ThumbnailTask before it sets an image.
		 */
		public int position;
		public ImageView thumbnail;
	}

	/**
	 * The thumbnail loader.
	 */
	private static class ThumbnailTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Position the thumbnail was requested for; the image is applied only if the holder still
		 * shows it.
		 */
		private int mPosition;
		private ViewHolder mHolder;
		private String mUrl;
		/**
		 * Width and height, in pixels, applied to the thumbnail once it loads.
		 */
		private int mDimen;

		public ThumbnailTask(int position, ViewHolder holder, String path,
				int dimensioni) {
			mPosition = position;
			mHolder = holder;
			mUrl = path;
			mDimen = dimensioni;
		}

		@Override
		protected Object doInBackground(Object... params) {
			URL thumb_u = null;
			try {
				thumb_u = new URL(mUrl);
			} catch (java.net.MalformedURLException e) {
				e.printStackTrace();
			}

			// Returns the decoded drawable, or null if reading the stream fails.
			Drawable thumb_d = null;
			try {
				thumb_d = Drawable.createFromStream(thumb_u.openStream(),
						"src");
			} catch (IOException e) {
				e.printStackTrace();
			}

			return thumb_d;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A mismatch means the holder now belongs to another position, so the image is
			// dropped.
			if (mHolder.position == mPosition) {
				mHolder.thumbnail.setImageDrawable((Drawable) result);
				// Sets the thumbnail to a square mDimen by mDimen pixels.
				mHolder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
						mDimen, mDimen));
			}
		}
	}

}
