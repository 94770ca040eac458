/*
 * Shows the user's favourite places and events, fetched from the server a page at a time, with a
 * spinner that filters by all, events, or a server category. initFiltro loads the categories and
 * selects the one passed in "tipo". The spinner's listener then calls initialize, which empties
 * every parallel row list and loads the first page. ListAdapter reads those lists by position, and
 * when it draws the last row it calls initializeVecchie for the next page, keyed by idpiuvecchio
 * and held back by stop and caricamento_vecchie. Each drawn row starts a ThumbnailTask for its
 * picture, and a tap opens the event or place screen with that row's fields.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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

/**
 * Keeps every row field in its own list. The lists are indexed by the same position, are filled by
 * background tasks, and are read by ListAdapter and the row click handlers.
 */
public class PreferitiListActivity extends BaseActivity {

    /**
     * Supplies the stored username, password and user id that go with every favourites request.
     */
    private DatabaseHelper mydb = new DatabaseHelper(this);
    private static final int INTERVAL = 3000;
    private ListView preferiti_list;
    private ListAdapter myAdapter;
    private TextView msg;
    private TextView numresults;
    private TextView noresultstext;
    private String TAG = "PreferitiListActivity";
    /**
     * Holds the favourite ids in row order. initializeVecchie searches this list to skip
     * favourites that are already shown.
     */
    private ArrayList<Integer> preferito_id  = new ArrayList<Integer>();
    /**
     * Sets the adapter's row count. It is appended only on the UI thread in onPostExecute, after
     * the background work has already added the page's entries to every other list, so getView is
     * never asked for a position those lists lack.
     */
    private ArrayList<Integer> struttura_id  = new ArrayList<Integer>();
    private ArrayList<String> struttura_nome  = new ArrayList<String>();
    private ArrayList<String> struttura_certificata = new ArrayList<String>();
    private ArrayList<String> struttura_rivista = new ArrayList<String>();
    private ArrayList<Integer> tot_recensioni= new ArrayList<Integer>();
    private ArrayList<String> struttura_comune = new ArrayList<String>();
    private ArrayList<String> struttura_provincia = new ArrayList<String>();
    private ArrayList<String> struttura_regione = new ArrayList<String>();
    /**
     * Holds the cover and thumbnail drawables decoded during loading. The rows load their pictures
     * again from struttura_thumb_stringa through ThumbnailTask.
     */
    private ArrayList<Drawable> struttura_copertina = new ArrayList<Drawable>();
    private ArrayList<Drawable> struttura_thumb = new ArrayList<Drawable>();
    private ArrayList<String> struttura_copertina_stringa = new ArrayList<String>();
    private ArrayList<String> struttura_thumb_stringa = new ArrayList<String>();
    /**
     * Gets 1 for every row, because everything on this screen is a favourite. struttura_distanza
     * below gets "0" for every row.
     */
    private ArrayList<Integer> struttura_preferita = new ArrayList<Integer>();
    private ArrayList<String> struttura_distanza = new ArrayList<String>();
    private ArrayList<String> struttura_nazione = new ArrayList<String>();
    private ArrayList<String> struttura_indirizzo = new ArrayList<String>();
    private ArrayList<String> struttura_latitudine = new ArrayList<String>();
    private ArrayList<String> struttura_longitudine = new ArrayList<String>();
    private ArrayList<String> struttura_telefono = new ArrayList<String>();
    private ArrayList<Double> struttura_voto = new ArrayList<Double>();
    private ArrayList<String> struttura_voto_stringa = new ArrayList<String>();
    private ArrayList<String> struttura_sito = new ArrayList<String>();
    private ArrayList<String> struttura_specialita_1 = new ArrayList<String>();
    private ArrayList<String> struttura_specialita_2 = new ArrayList<String>();
    private ArrayList<String> struttura_specialita_3 = new ArrayList<String>();
    private ArrayList<String> struttura_foto = new ArrayList<String>();
    private Location myLocationGPS;
    private Location myLocationNetwork;
    private LocationManager locationManager;
    private int currentIndex = 0;
    private int citta_id = 0;
    private int provincia_id = 0;
    private int tipo;
    private Button user_menu_icon;
    /**
     * Set from the first entry's "idhotel" by initialize.
     */
    private int idpiurecente = 0;
    /**
     * Pagination cursor: the favourite id of the last entry of the most recent page, sent as
     * "idpiuvecchio" for the next page.
     */
    private int idpiuvecchio = 0;
    /**
     * When 1, getView stops asking for more pages. It is set when a page adds no new favourite or
     * the reply cannot be parsed, and initialize resets it to 0 for each new filter.
     */
    private int stop = 0;
    /**
     * True while an older-page request is running, so getView does not start a second one.
     */
    private boolean caricamento_vecchie = false;
    /**
     * Page size sent as "limite". It is also the threshold in getView: a first page with fewer
     * than 3 rows never triggers another request.
     */
    private int limite = 3;
    private LinearLayout home_icon;
    private TextView tutte;
    /**
     * Counts the favourites in a page of initializeVecchie that were skipped because they were
     * already listed.
     */
    private int noresults = 0;
    private String filtro = "tutte";
    private Spinner filtro_preferiti;
    private ArrayAdapter<FiltroPreferiti> filtro_preferiti_array_adapter;
    /**
     * Spinner entries. The fixed "Tutte" (0) and "Eventi" (-1) come first, then the categories
     * appended by initFiltro.
     */
    private ArrayList<FiltroPreferiti> filtro_preferiti_array_list = new ArrayList<FiltroPreferiti>();
    private TextView filtra;
    private LinearLayout numerostrutture;
    private RelativeLayout filtri;
    /**
     * Numeric id of the selected filter, sent as "tipostruttura" by initializeVecchie.
     */
    private int filtro_categoria = 0;
    private ArrayList<String> id_categoria = new ArrayList<String>();
    /**
     * Event fields per row. A non-empty data_inizio is what makes a tap open the event screen
     * instead of the place screen.
     */
    private ArrayList<String> data_inizio = new ArrayList<String>();
    private ArrayList<String> ora_inizio = new ArrayList<String>();
    private ArrayList<String> data_fine = new ArrayList<String>();
    private ArrayList<String> ora_fine = new ArrayList<String>();
    private ArrayList<String> tipo_prezzo = new ArrayList<String>();
    private ArrayList<String> prezzo_partenza = new ArrayList<String>();
    private ArrayList<String> prezzo_finale = new ArrayList<String>();
    private ArrayList<String> link_biglietti = new ArrayList<String>();
    private ArrayList<String> nome_categoria = new ArrayList<String>();
    private ImageView slide;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferiti_list);

        super.onCreateDrawer();

        preferiti_list = (ListView)findViewById(R.id.preferiti_list);

        user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);

        home_icon = (LinearLayout)findViewById(R.id.home_icon);
        if(home_icon != null) {
            home_icon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(PreferitiListActivity.this, MenuActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
        }

        filtri = (RelativeLayout)findViewById(R.id.filtri);
        numresults = (TextView)findViewById(R.id.numresults);
        noresultstext = (TextView)findViewById(R.id.noresults);
        noresultstext.setVisibility(View.GONE);
        numerostrutture = (LinearLayout)findViewById(R.id.numerostrutture);
        // The launching intent must carry extras with an int "tipo". getExtras() returns null
        // otherwise, and this line throws.
        tipo = getIntent().getExtras().getInt( "tipo" );
        // The adapter reads the activity's lists directly, so it shows zero rows until a load
        // fills struttura_id.
        myAdapter = new ListAdapter(this);
        preferiti_list.setAdapter(myAdapter);

        tutte = (TextView)findViewById(R.id.tutte);
        filtro_preferiti = (Spinner)findViewById(R.id.filtro_preferiti);
        // These two fixed entries come first and keep ids 0 and -1, which onItemSelected handles
        // as special cases. Server categories are added after them.
        filtro_preferiti_array_list.add(new FiltroPreferiti(0,"Tutte"));
        filtro_preferiti_array_list.add(new FiltroPreferiti(-1,"Eventi"));
        filtro_preferiti.setAdapter(filtro_preferiti_array_adapter);
        // Maps the selected filter to a reload. 0 means all, -1 means events, and any other id is
        // a server category shown under its own label. filtro records which of the three kinds is
        // active, and filtro_categoria the choice that later pages are asked for.
        filtro_preferiti.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                FiltroPreferiti da = (FiltroPreferiti)filtro_preferiti.getSelectedItem();
                Log.d("recensionI",da.id+"");
                // Stored before the reload, so the pages that initializeVecchie requests later use
                // the same filter.
                filtro_categoria = da.id;
                switch(da.id) {
                    case -1:
                        initialize("eventi");
                        tutte.setText("Eventi");
                        filtro = "eventi";
                        break;
                    case 0:
                        initialize("tutte");
                        tutte.setText("Tutte");
                        filtro = "tutte";
                        break;
                    default:
                        // A category id goes to the server as its decimal string, for example id 7
                        // becomes "7".
                        initialize(da.id+"");
                        tutte.setText(da.label);
                        filtro = "attivita";
                        break;
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {}
        });

        filtra = (TextView)findViewById(R.id.filtra);
        filtra.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // performClick opens the spinner's dropdown as if the spinner itself had been
                // tapped, so the "filtra" label acts as its trigger.
                filtro_preferiti.performClick();
            }
        });

        // The first load uses the category chosen before this screen: initFiltro selects it in
        // the filter, and onItemSelected loads it.
        initFiltro();

    }

    private void initFiltro() {

        // When offline, only a toast is shown and no request is made, so no filter is selected and
        // nothing is loaded.
        if(((Global) this.getApplication()).isOnline()) {
            new AsyncTask<Integer, HttpResponse, HttpResponse>(){

                private ProgressDialog progressDialog;

                protected void onPreExecute() {  //called before execute

                    // Modal dialog that stays until onPostExecute dismisses it, in both of its
                    // branches.
                    progressDialog = ProgressDialog.show(PreferitiListActivity.this, "", "Caricamento...");

                }

                protected HttpResponse doInBackground(Integer... n) {

                    HttpResponse response = null;

                    String APIurl = Global.TUTTOVEGAN_PATH+"/estraicategorie.php";

                    try {

                        HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
                        HttpPost request = new HttpPost(APIurl);

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        // Sends an empty form body: the category request takes no parameters.
                        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        response = httpClient.execute(request);

                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                        String line = "";

                        // Parses each non-empty line of the reply as a JSON array and appends its
                        // categories in server order.
                        while ((line = reader.readLine()) != null) {
                            if(!line.equals("")) {



                                JSONArray ja = new JSONArray(line);

                                for (int i = 0; i < ja.length(); i++){

                                    JSONObject jo = (JSONObject) ja.get(i);

                                    // Runs on the background thread. The list has no ArrayAdapter
                                    // yet; onPostExecute gives it one after the task ends.
                                    filtro_preferiti_array_list.add(new FiltroPreferiti(jo.getInt("categoria_id"), jo.getString("categoria_nome")));

                                }

                            }
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }  catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Null only if execute threw. A reply that fails to parse still returns a
                    // non-null response, and onPostExecute then shows whatever categories were
                    // added before the error.
                    return response;

                }

                protected void onPostExecute(HttpResponse result) {

                    if(result != null) {

                        // Building the adapter here replaces whatever the spinner held before.
                        // The chosen category is selected, and onItemSelected reloads it.
                        filtro_preferiti_array_adapter = new ArrayAdapter<FiltroPreferiti>(PreferitiListActivity.this, R.layout.spinner_item, filtro_preferiti_array_list);
                        filtro_preferiti.setAdapter(filtro_preferiti_array_adapter);
                        // indexOf relies on FiltroPreferiti.equals, which compares ids only, so
                        // the empty label still matches. For example, tipo -1 finds index 1
                        // ("Eventi"). A tipo that no entry has gives -1.
                        filtro_preferiti.setSelection(filtro_preferiti_array_list.indexOf(new FiltroPreferiti(tipo, "")));

                    } else {

                        // Failure path: the request itself failed, so the user is asked to check
                        // the connection.
                        final CharSequence OK = "OK";

                        AlertDialog.Builder builder = new AlertDialog.Builder(PreferitiListActivity.this);
                        builder.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
                        builder.setNeutralButton(OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }

                    // Dismissed after either branch, so the progress dialog never outlives the
                    // task.
                    progressDialog.dismiss();
                }
            }.execute(0);

        } else {
            Toast.makeText(PreferitiListActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Reloads the list from the first page. categoria_id is "tutte", "eventi" or a numeric
     * category string, exactly as onItemSelected passes it.
     */
    private void initialize(final String categoria_id) {

        // Re-enables paging, which a previous filter may have stopped.
        stop = 0;
        preferito_id.clear();

        // Clears the row lists before the request starts, and tells the list at once, so the list
        // shows only rows for the new filter once the task completes.
        struttura_id.clear();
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
        // Notifies right after clearing, so the old filter's rows vanish while the new request
        // runs.
        myAdapter.notifyDataSetChanged();

        if(((Global) this.getApplication()).isOnline()) {
            new AsyncTask<Integer, HttpResponse, HttpResponse>(){

                private ProgressDialog progressDialog;
                // Buffers this page's place ids off the UI thread. They reach struttura_id only in
                // onPostExecute.
                private ArrayList<Integer> nuove_struttura_id = new ArrayList<Integer>();

                protected void onPreExecute() {  //called before execute

                    progressDialog = ProgressDialog.show(PreferitiListActivity.this, "", "Caricamento...");

                }

                protected HttpResponse doInBackground(Integer... n) {

                    HttpResponse response = null;

                    String APIurl = Global.TUTTOVEGAN_PATH+"/estraipreferitistruttureutentetutte.php";

                    try {

                        HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
                        HttpPost request = new HttpPost(APIurl);

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
                        nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
                        nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId()+""));
                        // The first page sends the word or numeric string as "id_categoria". Later
                        // pages send the numeric filtro_categoria as "tipostruttura" instead.
                        nameValuePairs.add(new BasicNameValuePair("id_categoria", categoria_id));
                        nameValuePairs.add(new BasicNameValuePair("limite", limite+""));
                        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        response = httpClient.execute(request);

                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                        String line = "";

                        while ((line = reader.readLine()) != null) {
                            Log.d(TAG,"lineestrai:"+line);
                            if(!line.equals("")) {

                                JSONArray ja = new JSONArray(line);

                                for (int i = 0; i < ja.length(); i++){

                                    JSONObject jo = (JSONObject) ja.get(i);

                                    // Records the cursors. idpiuvecchio ends as the favourite id
                                    // of the array's last entry; for example, a page whose last
                                    // favourite is 35 makes the next request send 35.
                                    if(i == 0) idpiurecente = jo.getInt("idhotel");
                                    if(i == ja.length() - 1) idpiuvecchio = jo.getInt("idfavorita");

                                    // No duplicate check here, because all the lists were cleared
                                    // just before this request.
                                    preferito_id.add(jo.getInt("idfavorita"));
                                    nuove_struttura_id.add(jo.getInt("idhotel"));
                                    struttura_nome.add(jo.getString("nome"));
                                    struttura_certificata.add(jo.getString("certificata"));
                                    struttura_rivista.add(jo.getString("rivista"));
                                    tot_recensioni.add(jo.getInt("totalerecensioni"));
                                    struttura_comune.add(jo.getString("comune"));
                                    struttura_provincia.add(jo.getString("provincia"));
                                    struttura_regione.add(jo.getString("regione"));

                                    // Cover and thumbnail URLs are the server path plus the file
                                    // name. Both images are downloaded synchronously on this
                                    // thread, one pair per entry, before the next entry is read. A
                                    // failed download adds null.
                                    struttura_copertina_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina"));
                                    URL copertina_u = new URL(Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina"));
                                    Drawable copertina_d = apriImmagine(copertina_u);
                                    struttura_copertina.add(copertina_d);
                                    struttura_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb"));
                                    URL thumb_u = new URL(Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb"));
                                    Drawable thumb_d = apriImmagine(thumb_u);
                                    struttura_thumb.add(thumb_d);

                                    // Every row is marked as a favourite, with distance "0".
                                    struttura_preferita.add(1);
                                    struttura_distanza.add("0");
                                    struttura_nazione.add(jo.getString("nazione"));
                                    struttura_indirizzo.add(jo.getString("indirizzo"));
                                    struttura_latitudine.add(jo.getString("latitudine"));
                                    struttura_longitudine.add(jo.getString("longitudine"));
                                    struttura_telefono.add(jo.getString("telefono"));
                                    Log.d(TAG, "voto:"+jo.getDouble("voto"));
                                    // The vote is kept as a number, which draws the stars, and as
                                    // the raw string, which is passed to the detail screens.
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

                                    // The marker "nofoto" is stored as an empty string. Any other
                                    // value is kept as given.
                                    String fotostruttura = jo.getString("foto");
                                    if(!fotostruttura.equals("nofoto")) struttura_foto.add(fotostruttura);
                                    else struttura_foto.add("");

                                }

                            }
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }  catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return response;

                }

                protected void onPostExecute(HttpResponse result) {

                    Log.d(TAG, "voto:entrato");

                    if(result != null) {

                        // Merging the buffered ids here, on the UI thread, is what makes the new
                        // rows visible.
                        struttura_id.addAll(nuove_struttura_id);
                        myAdapter.notifyDataSetChanged();

                        // With at least one row, the count, counter and filter bar are shown. With
                        // none, the "no results" text replaces them.
                        if(struttura_id.size() > 0) {

                            numresults.setText(struttura_id.size()+"");
                            Log.d(TAG, "length:"+struttura_id.size());
                            numerostrutture.setVisibility(View.VISIBLE);
                            noresultstext.setVisibility(View.GONE);
                            filtri.setVisibility(View.VISIBLE);

                        } else {

                            numerostrutture.setVisibility(View.GONE);
                            noresultstext.setVisibility(View.VISIBLE);
                            filtri.setVisibility(View.GONE);

                        }

                        // Dismissed in this branch and in the error branch, before the alert
                        // appears.
                        progressDialog.dismiss();

                    } else {

                        progressDialog.dismiss();

                        final CharSequence OK = "OK";

                        AlertDialog.Builder builder = new AlertDialog.Builder(PreferitiListActivity.this);
                        builder.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
                        builder.setNeutralButton(OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                }
            }.execute(0);

        } else {
            Toast.makeText(PreferitiListActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Fetches the next page of favourites after idpiuvecchio for the current filter and appends
     * its new entries to the lists.
     */
    private void initializeVecchie() {

        if(((Global) this.getApplication()).isOnline()) {
            // Set before the task starts and cleared in onPostExecute. It is set only when a
            // request is actually made.
            caricamento_vecchie = true;
            new AsyncTask<Integer, HttpResponse, HttpResponse>(){

                private ProgressDialog progressDialog;
                private ArrayList<Integer> nuove_struttura_id = new ArrayList<Integer>();

                protected void onPreExecute() {  //called before execute

                    progressDialog = ProgressDialog.show(PreferitiListActivity.this, "", "Caricamento...");

                }

                protected HttpResponse doInBackground(Integer... n) {

                    HttpResponse response = null;

                    String APIurl = Global.TUTTOVEGAN_PATH+"/estraistrutturefavoritepiuvecchie.php";

                    try {

                        HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
                        HttpPost request = new HttpPost(APIurl);

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
                        nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
                        nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId()+""));
                        // Sends the filter's choice (0 all, -1 events, or a category) and the cursor.
                        nameValuePairs.add(new BasicNameValuePair("tipostruttura", filtro_categoria+""));
                        nameValuePairs.add(new BasicNameValuePair("limite", limite+""));
                        // Tells the server where the previous page ended.
                        nameValuePairs.add(new BasicNameValuePair("idpiuvecchio", idpiuvecchio+""));Log.d(TAG,TAG+"vecchio:"+idpiuvecchio);
                        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                        response = httpClient.execute(request);

                        BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

                        String line = "";
                        // Reset for each request. It counts skips across every line of the reply
                        // but is compared with each array's own length.
                        noresults = 0;

                        while ((line = reader.readLine()) != null) {
                            Log.d(TAG,"line:"+line);
                            if(!line.equals("")) {

                                JSONArray ja = new JSONArray(line);

                                for (int i = 0; i < ja.length(); i++){

                                    JSONObject jo = (JSONObject) ja.get(i);

                                    // The cursor moves to the last entry even when that entry is
                                    // skipped as a duplicate, so the next request still goes
                                    // further.
                                    if(i == ja.length() - 1) idpiuvecchio = jo.getInt("idfavorita");

                                    Log.d(TAG,TAG+"entro:"+struttura_id.indexOf(jo.getInt("idhotel")));

                                    // Adds only favourites not already in the list, since one may
                                    // come back in a later page. A place and an event can share an
                                    // id, so the favourite's own id is compared. noresults counts
                                    // the skipped duplicates in this page.
                                    if(preferito_id.indexOf(jo.getInt("idfavorita")) < 0) {

                                        preferito_id.add(jo.getInt("idfavorita"));
                                        nuove_struttura_id.add(jo.getInt("idhotel"));
                                        struttura_nome.add(jo.getString("nome"));
                                        struttura_certificata.add(jo.getString("certificata"));
                                        struttura_rivista.add(jo.getString("rivista"));
                                        tot_recensioni.add(jo.getInt("totalerecensioni"));
                                        struttura_comune.add(jo.getString("comune"));
                                        struttura_provincia.add(jo.getString("provincia"));
                                        struttura_regione.add(jo.getString("regione"));

                                        struttura_copertina_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina"));
                                        URL copertina_u = new URL(Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina"));
                                        Drawable copertina_d = apriImmagine(copertina_u);
                                        struttura_copertina.add(copertina_d);
                                        struttura_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb"));
                                        URL thumb_u = new URL(Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb"));
                                        Drawable thumb_d = apriImmagine(thumb_u);
                                        struttura_thumb.add(thumb_d);

                                        struttura_preferita.add(1);
                                        struttura_distanza.add("0");
                                        struttura_nazione.add(jo.getString("nazione"));
                                        struttura_indirizzo.add(jo.getString("indirizzo"));
                                        struttura_latitudine.add(jo.getString("latitudine"));
                                        struttura_longitudine.add(jo.getString("longitudine"));
                                        struttura_telefono.add(jo.getString("telefono"));
                                        Log.d(TAG, "voto:"+jo.getDouble("voto"));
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

                                        String fotostruttura = jo.getString("foto");
                                        if(!fotostruttura.equals("nofoto")) struttura_foto.add(fotostruttura);
                                        else struttura_foto.add("");

                                    } else {
                                        noresults++;
                                    }

                                }
                                // Worked cases: a page of 3 that are all duplicates gives 3 == 3,
                                // so stop = 1. An empty array "[]" gives 0 == 0, which also stops.
                                // A page with one new entry gives 2 != 3, so paging continues.
                                if(noresults == ja.length()){
                                    stop = 1;
                                }

                            }
                        }

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }  catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that is not a JSON array also ends paging, so the last row stops
                        // re-requesting it.
                        stop = 1;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    return response;

                }

                protected void onPostExecute(HttpResponse result) {

                    Log.d(TAG, "voto:entrato");
                    // Cleared first, whatever the outcome, so a later render of the last row can
                    // request again.
                    caricamento_vecchie = false;

                    if(result != null) {

                        // Same merge as in initialize, adding this page's new rows after the
                        // existing ones.
                        struttura_id.addAll(nuove_struttura_id);
                        myAdapter.notifyDataSetChanged();

                        if(struttura_id.size() > 0) {

                            numresults.setText(struttura_id.size()+"");
                            Log.d(TAG, "length:"+struttura_id.size());
                            numerostrutture.setVisibility(View.VISIBLE);
                            noresultstext.setVisibility(View.GONE);
                            filtri.setVisibility(View.VISIBLE);

                        } else {

                            numerostrutture.setVisibility(View.GONE);
                            noresultstext.setVisibility(View.VISIBLE);
                            filtri.setVisibility(View.GONE);

                        }

                        progressDialog.dismiss();

                    } else {

                        progressDialog.dismiss();

                        final CharSequence OK = "OK";

                        AlertDialog.Builder builder = new AlertDialog.Builder(PreferitiListActivity.this);
                        builder.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
                        builder.setNeutralButton(OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                }
            }.execute(0);

        } else {
            Toast.makeText(PreferitiListActivity.this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Opens a stream on the URL and decodes it into a Drawable. It returns null if opening or
     * reading throws IOException. The call blocks, and in this code it is only called from
     * doInBackground.
     */
    private static Drawable apriImmagine(URL u) {
        try {
            return Drawable.createFromStream(u.openStream(), "src");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Spinner entry that pairs a filter id with its label. Two entries are equal when their ids
     * match.
     */
    public class FiltroPreferiti {

        public int id;
        public String label;

        public FiltroPreferiti(int _id, String _label) {
            this.id = _id;
            this.label = _label;
        }

        /* The spinner shows this string representation. */
        public String toString() {
            return label;
        }

        public int getFiltroPreferitiId() {
            return id;
        }

        public String getFiltroPreferitiLabel() {
            return label;
        }

        /**
         * Compares ids only, which lets indexOf find an entry by id whatever its label. The
         * argument must be a FiltroPreferiti, or the cast throws ClassCastException.
         */
        public boolean equals(Object o) {
            return this.id==((FiltroPreferiti) o).id;
        }

    }

    /**
     * Adapter over the activity's parallel lists. The row count comes from struttura_id, and the
     * Context passed in is not kept.
     */
    public class ListAdapter extends BaseAdapter {

        public ListAdapter(Context context) {
        }

        public int getCount() {
            return struttura_id.size();
        }

        /**
         * Rows are not looked up through getItem or getItemId; getView and the click handlers
         * index the lists by position directly.
         */
        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds a new row view on every call instead of reusing convertView. Drawing the last row
         * also triggers loading of the next page.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder = new ViewHolder();

            // Worked example: with 3 rows, drawing position 2 while stop is 0 and no load is
            // running calls initializeVecchie. With only 2 rows, size < limite and no request is
            // made.
            if(position == struttura_id.size() -1 && stop == 0 && struttura_id.size() >= limite && !caricamento_vecchie) initializeVecchie();

            try {
                // Each row gets its own new ViewHolder, which is stored as the view's tag and
                // passed to ThumbnailTask.
                convertView = getLayoutInflater().inflate(R.layout.struttura_row, null);
                holder.thumbnail = (ImageView)convertView.findViewById(R.id.thumb);
                final ProgressBar loader = (ProgressBar)convertView.findViewById(R.id.loader);
                convertView.setTag(holder);
                holder.position = position;
                convertView.setClickable(true);
                Log.d(TAG,"position:"+position);
                // A final copy of the position, so the click listener reads the row it was created
                // for.
                final int myposition = position;
                convertView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // An event's row (it has a start date) opens the event, with the fields
                        // the row holds, as the events list does.
                        if(!data_inizio.get(myposition).equals("")) {
                            Intent e = new Intent(PreferitiListActivity.this, EventoActivity.class);
                            e.putExtra("id_evento", struttura_id.get(myposition));
                            e.putExtra("titolo_evento", struttura_nome.get(myposition));
                            e.putExtra("id_categoria", id_categoria.get(myposition));
                            e.putExtra("data_inizio", data_inizio.get(myposition));
                            e.putExtra("ora_inizio", ora_inizio.get(myposition));
                            e.putExtra("data_fine", data_fine.get(myposition));
                            e.putExtra("ora_fine", ora_fine.get(myposition));
                            e.putExtra("foto_evento_copertina_stringa", struttura_copertina_stringa.get(myposition));
                            e.putExtra("foto_evento_thumb_stringa", struttura_thumb_stringa.get(myposition));
                            e.putExtra("tipo_prezzo", tipo_prezzo.get(myposition));
                            e.putExtra("prezzo_partenza", prezzo_partenza.get(myposition));
                            e.putExtra("prezzo_finale", prezzo_finale.get(myposition));
                            e.putExtra("latitudine", struttura_latitudine.get(myposition));
                            e.putExtra("longitudine", struttura_longitudine.get(myposition));
                            e.putExtra("nome_comune", struttura_comune.get(myposition));
                            e.putExtra("nome_provincia", struttura_provincia.get(myposition));
                            e.putExtra("regione", struttura_regione.get(myposition));
                            e.putExtra("indirizzo", struttura_indirizzo.get(myposition));
                            e.putExtra("distanza", struttura_distanza.get(myposition));
                            e.putExtra("link_biglietti", link_biglietti.get(myposition));
                            // The event screen gets the review count and the favourite flag as
                            // strings, while the place screen below gets them as Integer extras.
                            e.putExtra("totalerecensioni", tot_recensioni.get(myposition)+"");
                            e.putExtra("favorita", struttura_preferita.get(myposition)+"");
                            e.putExtra("voto_stringa", struttura_voto_stringa.get(myposition));
                            e.putExtra("nome_categoria", nome_categoria.get(myposition));
                            e.putExtra("foto", struttura_foto.get(myposition));
                            startActivity(e);
                            return;
                        }

                        Intent i = new Intent(PreferitiListActivity.this, StrutturaActivity.class);
                        i.putExtra("struttura_id", struttura_id.get(myposition));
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

                        // Passes on the screen's "tipo" and sets "offerte" to true for the place
                        // screen.
                        i.putExtra("tipo",tipo);
                        i.putExtra("offerte",true);
                        startActivity(i);

                    }
                });

                // The favourite, certification and magazine icons are hidden in every row,
                // whatever the data says.
                ImageView preferiti_icon = (ImageView)convertView.findViewById(R.id.preferiti_icon);
                preferiti_icon.setVisibility(View.GONE);

                ImageView veganok = (ImageView)convertView.findViewById(R.id.veganok);
                veganok.setVisibility(View.GONE);

                ImageView rivista = (ImageView)convertView.findViewById(R.id.struttura_rivista);
                rivista.setVisibility(View.GONE);

                TextView nome = (TextView)convertView.findViewById(R.id.nome);
                nome.setText(struttura_nome.get(position));

                TextView citta = (TextView)convertView.findViewById(R.id.citta);
                // Shown as the municipality followed by the province in parentheses.
                citta.setText(struttura_comune.get(position)+" ("+struttura_provincia.get(position)+")");

                TextView indirizzo = (TextView)convertView.findViewById(R.id.indirizzo);
                indirizzo.setText(struttura_indirizzo.get(position));

                TextView recensioni = (TextView)convertView.findViewById(R.id.recensioni);
                recensioni.setText(""+tot_recensioni.get(position));

                ImageView voto_1 = (ImageView)convertView.findViewById(R.id.voto_1);
                ImageView voto_2 = (ImageView)convertView.findViewById(R.id.voto_2);
                ImageView voto_3 = (ImageView)convertView.findViewById(R.id.voto_3);
                ImageView voto_4 = (ImageView)convertView.findViewById(R.id.voto_4);
                ImageView voto_5 = (ImageView)convertView.findViewById(R.id.voto_5);

                double media = struttura_voto.get(position);
                // Rounds the average to the nearest half star. Examples: 3.4 gives intero 3 and
                // decimali about 0.4, so add is 0.5 and media becomes 3.5. 3.7 gives add 1, so
                // media becomes 4.0. Below 0.33 the fraction is dropped, back to the whole
                // number.
                int intero = (int)Math.abs(media);
                float decimali = (float) (media - intero);
                float add;
                if(decimali < 0.33) add = 0;
                else if(decimali >= 0.33 && decimali < 0.66) add = (float) 0.5;
                else add = 1;
                media = intero + add;
                Log.d(TAG, "add:"+media);

                // After the rounding, star k (1 to 5) is full when media >= k, half when media
                // equals k - 0.5, and empty otherwise. For media 3.5, stars 1 to 3 are full, star
                // 4 is half (3.5 - 3 == 0.5), and star 5 is empty.
                if(media < 0) voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else if(media-0 == 0.5) voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
                else if(media < 1) voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));

                if(media < 1) voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else if(media-1 == 0.5) voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
                else if(media < 2) voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));

                if(media < 2) voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else if(media-2 == 0.5) voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
                else if(media < 3) voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));

                if(media < 3) voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else if(media-3 == 0.5) voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
                else if(media < 4) voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));

                if(media < 4) voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else if(media-4 == 0.5) voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
                else if(media < 5) voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
                else voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));

                // Starts one download per drawn row, from the thumbnail URL string. foto_profilo
                // gives the square size in pixels.
                new ThumbnailTask(position, holder, struttura_thumb_stringa.get(myposition), (int)getResources().getDimension(R.dimen.foto_profilo), loader).execute();

            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "voto:outofbound");
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "voto:outofbound");
            }  catch (OutOfMemoryError e) {
                Log.e(TAG, "voto:outofmemory");
            }

            return convertView;

        }
    }

    /**
     * Static, so it keeps no reference to the activity. It downloads one picture in the background
     * and puts it into the row that the holder describes.
     */
    private static class ThumbnailTask extends AsyncTask<Object, Object, Object> {

        private int mPosition;
        private ViewHolder mHolder;
        private String mUrl;
        private int mDimen;
        private ProgressBar mLoader;

        /**
         * Keeps the row index, the holder, the picture URL, the square size in pixels, and the
         * row's loading spinner.
         */
        public ThumbnailTask(int position, ViewHolder holder, String path, int dimensioni, ProgressBar loader) {

            mPosition = position;
            mHolder = holder;
            mUrl = path;
            mDimen = dimensioni;
            mLoader = loader;
        }

        @Override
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

            // Null when the download fails. onPostExecute then sets a null drawable, which leaves
            // the image empty.
            return thumb_d;

        }

        @Override
        protected void onPostExecute(Object result) {
            // Applies the picture only if the holder still records the position this task was
            // started for. It then sizes the image to mDimen by mDimen and hides the spinner.
            if (mHolder.position == mPosition) {
                mHolder.thumbnail.setImageDrawable((Drawable)result);
                mHolder.thumbnail.setLayoutParams(new RelativeLayout.LayoutParams(mDimen,mDimen));
                mLoader.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Per-row state: the row index it was drawn for and the image view that receives the
     * thumbnail.
     */
    private static class ViewHolder {
        public int position;
        public ImageView thumbnail;
    }

}
