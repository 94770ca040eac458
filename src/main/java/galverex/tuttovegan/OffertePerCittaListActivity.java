/*
 * Lists the cities that have offers for one structure type, each with its offer count, and opens
 * that city's offer list when a row is tapped. initialize posts the type to the server on an
 * AsyncTask. The JSON reply is parsed off the main thread into the task's own lists, which are
 * merged into three parallel activity lists in onPostExecute. The inner adapter reads those shared
 * lists to build and count rows, so they must stay index-aligned.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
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

public class OffertePerCittaListActivity extends BaseActivity {
	private ListView listview;
	private ListAdapter myAdapter;
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private String TAG = "OffertePerCittaListActivity";
	private Button user_menu_icon;
	private LinearLayout home_icon;
	/**
	 * Parallel lists: index i in each one describes the same city, while the adapter counts rows
	 * by comune_id alone.
	 */
	private ArrayList<Integer> comune_id= new ArrayList<Integer>();
	private ArrayList<String> comune_nome= new ArrayList<String>();
	private ArrayList<Integer> tot_offerte= new ArrayList<Integer>();
	private int noresults=0;
	/**
	 * Structure type from the launching intent; it is sent to the server as tipostruttura and
	 * forwarded to each city's offer list.
	 */
	private int tipo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offerte_per_citta);
		super.onCreateDrawer();
		user_menu_icon=(Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		home_icon=(LinearLayout) findViewById(R.id.home_icon);
		if (home_icon != null) {
			home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
			        Intent i = new Intent(OffertePerCittaListActivity.this, MenuActivity.class);
			        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(i);
				}
			});
		}
		
		
		listview = (ListView) findViewById(R.id.list);
		Bundle extras = getIntent().getExtras();
		tipo=extras.getInt("tipo");
		myAdapter = new ListAdapter(OffertePerCittaListActivity.this);
		listview.setAdapter(myAdapter);
		// The adapter is attached before the fetch, so the list starts empty and fills when the
		// task finishes.
		initialize(0);
	}

	/**
	 * Empties the shared lists and, when online, fetches the cities in the background. When
	 * offline it only shows a toast and the list stays empty.
	 */
	private void initialize(int from) {
		comune_id.clear();
		comune_nome.clear();
		tot_offerte.clear();
		
		if (((Global) this.getApplication()).isOnline()) {
			AsyncTask<Integer, HttpResponse, HttpResponse> task = new AsyncTask<Integer, HttpResponse, HttpResponse>() {
				ProgressDialog progressDialog;
				// The task collects into its own lists and merges them only in onPostExecute, so
				// the lists the adapter reads change on the main thread alone.
				private ArrayList<Integer> nuovi_id = new ArrayList<Integer>();
				private ArrayList<String> nuovi_nomi = new ArrayList<String>();
				private ArrayList<Integer> nuovi_tot = new ArrayList<Integer>();

				@Override
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(
							OffertePerCittaListActivity.this, "", "Caricamento...");
				}

				@Override
				protected HttpResponse doInBackground(Integer... params) {
					try {
						String APIurl = Global.TUTTOVEGAN_PATH
								+ "/estraicittaconofferte.php";

						HttpClient httpClient = ((Global) getApplication())
								.getNewHttpClient();
						HttpPost request;
						
							request = new HttpPost(APIurl);
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						    nameValuePairs.add(new BasicNameValuePair("tipostruttura", ""+tipo));
						    request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

						HttpResponse response = httpClient.execute(request);

						// errors while reading the body still return the response
						try {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(response.getEntity()
											.getContent(), "UTF-8"));
							String line;
							// Each non-empty line of the body must be a JSON array of objects with
							// comuneid, comunenome and numeroofferte. Several lines all append to
							// the same lists.
							while ((line = reader.readLine()) != null) {
								Log.d(TAG, "lineestrai:" + line);
								if(!line.equals("")){
								JSONArray ja = new JSONArray(line);
								int i;
								for (i = 0; i < ja.length(); i++) {
									JSONObject jo = (JSONObject) ja.get(i);
									nuovi_id.add(jo.getInt("comuneid"));
									nuovi_nomi.add(jo.getString("comunenome"));
									nuovi_tot.add(jo.getInt("numeroofferte"));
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
						return response;
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Null is returned only when the request itself failed, and it is what makes
					// onPostExecute show the error dialog.
					return null;
				}

				@Override
				protected void onPostExecute(HttpResponse result) {
					Log.d(TAG, "voto:entrato");
					if (result != null) {
						// The merge happens before notifyDataSetChanged so that the adapter
						// recounts rows from the filled lists.
						comune_id.addAll(nuovi_id);
						comune_nome.addAll(nuovi_nomi);
						tot_offerte.addAll(nuovi_tot);
						myAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						String okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(
								OffertePerCittaListActivity.this);
						resultAlert
								.setMessage("Si \u00e8 verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = resultAlert.create();
						alert.show();
					}
				}
			};
			task.execute();
		} else
			Toast.makeText(this, "Connessione ad internet non disponibile",
					Toast.LENGTH_LONG).show();
	}

	public class ListAdapter extends BaseAdapter {
		public ListAdapter(Context applicationContext) {
		}

		@Override
		public int getCount() {
			// Row count comes from the id list alone; the other two lists are indexed by the same
			// positions.
			return comune_id.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				// A new row is inflated on every call, and the recycled convertView passed in is
				// not reused.
				convertView = getLayoutInflater().inflate(
						R.layout.offerta_per_citta_row, null);

				convertView.setClickable(true);

				Log.d(TAG, "position:" + position);
				// The position is copied into a final variable for the listener, which reads the
				// lists when the row is tapped, not when it is built.
				final int myposition = position;
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(OffertePerCittaListActivity.this,
								OfferteListActivity.class);
						i.putExtra("comune_id", comune_id.get(myposition));
						i.putExtra("comune_nome", comune_nome.get(myposition));
						i.putExtra("tipo", tipo);
						startActivity(i);
					}
				});
				TextView comune = (TextView) convertView
						.findViewById(R.id.comune);
				// Html.fromHtml decodes any entities or markup in the city name before it is
				// shown.
				comune.setText(Html.fromHtml(comune_nome.get(position)));
				Log.d(TAG, "tot_offerte:" + tot_offerte.get(position));
				TextView totview = (TextView) convertView
						.findViewById(R.id.tot_offerte);
				totview.setText("" + tot_offerte.get(position));
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(TAG, "voto:outofbound");
			}catch (IndexOutOfBoundsException e) {
				Log.e(TAG, "voto:outofbound");
			}

			return convertView;
		}
	}

}
