/*
 * Shows one event's detail screen. A list header carries the cover image, half-star rating,
 * address, dates, category and price, above a ListView of reviews requested with a limit of 3 and
 * a footer that leads to the full list. The event fields come from intent extras when the caller
 * passes "titolo_evento"; otherwise initEvento fetches them from the server by "id_evento". Both
 * paths then call setEventoUI, which calls initRecensioni to fill parallel lists that
 * ListRecensioniAdapter reads by position. Click handlers open the map, directions, ticket link,
 * gallery and review or photo screens, and toggle the favourite on the server. onActivityResult
 * chains login, new review and photo upload through request codes 1 to 3, with network calls off
 * the UI thread and views changed only in onPostExecute or through runOnUiThread.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galverex.tuttovegan.utils.RoundedImageView;

/**
 * The drawer setup (onCreateDrawer) and the open_menu click listener used in onCreate are not
 * declared here; they are reached through BaseActivity.
 */
public class EventoActivity extends BaseActivity {

	/**
	 * The only view taken from the activity layout itself: every other widget lives in the header
	 * or footer that are attached to this list.
	 */
	private ListView recensioni_list;
	/**
	 * Reads the recensione_* lists of the enclosing activity directly, so it must be told with
	 * notifyDataSetChanged whenever those lists change.
	 */
	private ListRecensioniAdapter recensioniAdapter;
	private TextView evento_nome_field;
	/**
	 * Full URL of the cover image. On the server path it is built as TUTTOVEGAN_PATH +
	 * "/IMG_EVENTI/" + id + "/" + file name, and the background thread in setEventoUI opens it.
	 */
	private String evento_copertina_stringa;
	private ImageView evento_copertina_field;
	private TextView evento_nome_2_field;
	private ImageView evento_voto_1;
	private ImageView evento_voto_2;
	private ImageView evento_voto_3;
	private ImageView evento_voto_4;
	private ImageView evento_voto_5;
	private LinearLayout recensioni_layout;
	private LinearLayout recensioni_layout_2;
	private TextView tot_recensioni_field;
	private TextView tot_recensioni2_field;
	private TextView evento_indirizzo_field;
	private TextView evento_citta_field;
	private TextView evento_link_biglietti_field;

    private LinearLayout home_icon;
    private Button user_menu_icon;

	/**
	 * Drives whether the review count, the review sections and the footer button are shown;
	 * anything above zero shows them.
	 */
	private int tot_recensioni;
	private String evento_titolo;
	private String evento_comune;
	private String evento_provincia;
	private String evento_regione;
	private String evento_nazione;
	/**
	 * Only forwarded to the map screen in goToMappa, as the single entry of its thumbnail list.
	 */
	private String evento_thumb_stringa;
	private String evento_preferito;
	private String evento_distanza;
	private String evento_indirizzo;
	private String evento_latitudine;
	private String evento_longitudine;
    private String evento_foto;
	/**
	 * Parsed with Double.parseDouble in setEventoUI, so it must hold numeric text such as "3.7"; a
	 * non-numeric value throws NumberFormatException there.
	 */
	private String evento_voto_stringa;
	private String evento_slug;
	/**
	 * Shown in the header and opened by goToSito; an empty string hides the header field.
	 */
	private String link_biglietti;
	private String evento_data_inizio;
	private String evento_data_fine;
	private String evento_ora_inizio;
	private String evento_ora_fine;
	/**
	 * The text "0" selects the free-entry label; any other value shows prezzo_partenza with a euro
	 * sign.
	 */
	private String tipo_prezzo;
	private String evento_categoria;
	private String prezzo_partenza;
	private String prezzo_finale;
	private String popolarita;
	private int categoria_id;
	private TextView categoria;
	private TextView quando;
	private TextView tipoprezzo;
	private int totale_preferenze;
	private Drawable foto_utente;
	private Button gallery_button;
	private boolean offerte;
	private Button tutte_recensioni_button;
	private LinearLayout tutte_recensioni_layout;
	/**
	 * Key for every server request and for every screen this activity starts; read from the
	 * "id_evento" extra in onCreate.
	 */
	private int evento_id;
	private String TAG = "EventoActivity";
	private LinearLayout votazione_layout;
	/**
	 * Inflated separately and added as a list header, so the event details scroll together with
	 * the reviews instead of sitting above a separate scroll area.
	 */
	private View evento_header;
	private View evento_recensioni_header;
	private View evento_recensioni_footer;
	
	/**
	 * Built with the activity as its context when the activity object is created, before onCreate
	 * runs; it supplies the login state, user id and credentials sent to the server.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	
	/**
	 * Parallel lists, one per review field: index i of every list belongs to the same review.
	 * getCount uses recensione_id's size, so all the lists must grow together.
	 */
	private ArrayList<Integer> recensione_id = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_evento_id = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_utente_id = new ArrayList<Integer>();
	private ArrayList<String> recensione_utente_nome = new ArrayList<String>();
	private ArrayList<String> recensione_testo = new ArrayList<String>();
	private ArrayList<String> recensione_titolo = new ArrayList<String>();
	private ArrayList<String> recensione_data = new ArrayList<String>();
	private ArrayList<Double> recensione_voto = new ArrayList<Double>();
	private ArrayList<String> recensione_voto_stringa = new ArrayList<String>();
	private ArrayList<Integer> recensione_utente_tot = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_utente_foto_tot = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_totale_commenti = new ArrayList<Integer>();
	private ArrayList<Integer> recensione_utente_citta_tot = new ArrayList<Integer>();
	private ArrayList<String> recensione_categoria = new ArrayList<String>();	
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evento);
        super.onCreateDrawer();

        // Every launch must carry the int extra "id_evento"; the remaining extras are needed only
        // when "titolo_evento" is present.
        Bundle extras = getIntent().getExtras();
        evento_id = extras.getInt("id_evento");

		// No parent is passed to inflate: addHeaderView and addFooterView attach these views to
		// the list later.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		evento_header = inflater.inflate(R.layout.evento_header, null,false);
		LayoutInflater inflater2 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		evento_recensioni_footer = inflater2.inflate(R.layout.evento_recensioni_footer, null,false);
        // Header widgets are looked up on evento_header, not on the activity: the header is not
        // part of the content view until the list shows it, so findViewById on the activity would
        // not reach it.
        user_menu_icon = (Button) evento_header.findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);

        home_icon = (LinearLayout) evento_header.findViewById(R.id.home_icon);
        if (home_icon != null) {
            home_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(EventoActivity.this, MenuActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, an existing MenuActivity in the task is
                    // brought forward and the activities above it, this one included, are
                    // finished.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
        }

		evento_nome_field = (TextView) evento_header.findViewById(R.id.evento_titolo);
		evento_copertina_field = (ImageView) evento_header.findViewById(R.id.evento_copertina);
		evento_nome_2_field = (TextView) evento_header.findViewById(R.id.evento_nome_2);
		votazione_layout = (LinearLayout) evento_header.findViewById(R.id.votazione_layout);
		evento_voto_1 = (ImageView) evento_header.findViewById(R.id.voto_1);
		evento_voto_2 = (ImageView) evento_header.findViewById(R.id.voto_2);
		evento_voto_3 = (ImageView) evento_header.findViewById(R.id.voto_3);
		evento_voto_4 = (ImageView) evento_header.findViewById(R.id.voto_4);
		evento_voto_5 = (ImageView) evento_header.findViewById(R.id.voto_5);
		recensioni_layout = (LinearLayout) evento_header.findViewById(R.id.recensioni_layout);
		tot_recensioni_field = (TextView) evento_header.findViewById(R.id.tot_recensioni);
		evento_indirizzo_field = (TextView) evento_header.findViewById(R.id.evento_indirizzo);
		evento_citta_field = (TextView) evento_header.findViewById(R.id.evento_citta);
		evento_link_biglietti_field = (TextView) evento_header.findViewById(R.id.link_biglietti);
		gallery_button = (Button) evento_header.findViewById(R.id.gallery_button);
		// The "all reviews" button and its layout live in the footer and are hidden or shown by
		// setEventoUI according to the review count.
		tutte_recensioni_button = (Button) evento_recensioni_footer.findViewById(R.id.tutte_recensioni_button);
		tutte_recensioni_layout = (LinearLayout) evento_recensioni_footer.findViewById(R.id.tutte_recensioni_layout);
		
		
		tot_recensioni2_field = (TextView) evento_header.findViewById(R.id.tot_recensioni_2);
		recensioni_layout_2 = (LinearLayout) evento_header.findViewById(R.id.recensioni_layout_2);
		categoria = (TextView) evento_header.findViewById(R.id.categoria);
		quando = (TextView) evento_header.findViewById(R.id.quando);
		tipoprezzo = (TextView) evento_header.findViewById(R.id.tipoprezzo);
		recensioni_list = (ListView) findViewById(R.id.list_recensioni);

		recensioniAdapter = new ListRecensioniAdapter(this);
		// Header and footer are added before setAdapter, which older ListView versions require;
		// the adapter's positions exclude them.
		recensioni_list.addHeaderView(evento_header);
		recensioni_list.addFooterView(evento_recensioni_footer);
		recensioni_list.setAdapter(recensioniAdapter);
		
        // First sizing runs with no reviews yet; it is repeated after the cover image arrives and
        // after the reviews load.
        Utility.setListViewHeightBasedOnChildren(recensioni_list);
		
        // "titolo_evento" marks a caller that already has the whole event, so no request is made;
        // without it only evento_id is known and initEvento loads the rest.
        if (extras.containsKey("titolo_evento")) {
        
	        evento_titolo = extras.getString("titolo_evento");
	    	// On this path the count arrives as a string, so Integer.parseInt throws
	    	// NumberFormatException if the extra is not numeric text.
	    	tot_recensioni = Integer.parseInt(extras.getString("totalerecensioni"));
			evento_comune = extras.getString("nome_comune");
			evento_provincia = extras.getString("nome_provincia");
			evento_regione = extras.getString("regione");
			evento_copertina_stringa = extras.getString("foto_evento_copertina_stringa");	
			evento_thumb_stringa = extras.getString("foto_evento_thumb_stringa");
			evento_preferito = extras.getString("favorita");
			evento_distanza = extras.getString("distanza");
			evento_indirizzo = extras.getString("indirizzo");
			evento_latitudine = extras.getString("latitudine");
			evento_longitudine = extras.getString("longitudine");
			evento_voto_stringa = extras.getString("voto_stringa");		
			link_biglietti = extras.getString("link_biglietti");
            evento_foto = extras.getString("foto");
			evento_slug = extras.getString("slug_evento");
			evento_data_inizio = extras.getString("data_inizio");
			evento_ora_inizio = extras.getString("ora_inizio");
			evento_data_fine = extras.getString("data_fine");
			evento_ora_fine = extras.getString("ora_fine");
			tipo_prezzo = extras.getString("tipo_prezzo");
			prezzo_partenza = extras.getString("prezzo_partenza");
			prezzo_finale = extras.getString("prezzo_finale");
			evento_categoria = extras.getString("nome_categoria");

			setEventoUI();
			
        } else {
            initEvento();
        }
        
	}

	
	/**
	 * Copies the event fields into the header views, so it must run on the UI thread after every
	 * field it reads has been set, as both onCreate and initEvento's onPostExecute ensure. It ends
	 * by calling initRecensioni, so reviews are requested only once the header is filled.
	 */
	private void setEventoUI() {
	    
		evento_nome_field.setText(evento_titolo);
		
		// The cover is downloaded on a plain background thread because network access on the UI
		// thread is refused by Android; only the view changes are posted back.
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        try {
		        	URL immagine_u = new URL(evento_copertina_stringa);
					final Drawable immagine_d = Drawable.createFromStream(immagine_u.openStream(), "src");
		        	// Views may only be changed on the UI thread, so scaling and display are
		        	// posted through runOnUiThread.
		        	EventoActivity.this.runOnUiThread(new Runnable() {
	                    public void run() {
	                    	
	                    	// createFromStream may yield null or a non-bitmap drawable; instanceof
	                    	// is false for null, so in both cases the layout's cover view is left
	                    	// unchanged.
	                    	if (!(immagine_d instanceof BitmapDrawable)) {
	                    		return;
	                    	}
	                    	BitmapDrawable bd=(BitmapDrawable) immagine_d;
	                    	int orig_width=bd.getBitmap().getWidth();
	                    	int orig_height=bd.getBitmap().getHeight();
	                    	evento_copertina_field.setImageDrawable(immagine_d);
	                    	evento_copertina_field.setScaleType(ImageView.ScaleType.FIT_START);
	                    	
	                    	// Scales the height to keep the picture's aspect ratio at the view's
	                    	// current width: an 800x400 picture in a 1080-pixel-wide view gives
	                    	// 400 * 1080 / 800 = 540. A view not yet laid out reports width 0,
	                    	// giving height 0.
	                    	int width = evento_copertina_field.getWidth();
	                    	Log.d(TAG,TAG + "width:" + width);
	                    	// The multiplication runs before the integer division, so precision is
	                    	// not lost to an early truncation.
	                    	int height = orig_height * width/orig_width;
	                    	evento_copertina_field.setMaxHeight(height);		
	                    	RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height);
	                    	evento_copertina_field.setLayoutParams(imgparams);
	                    	// the taller header pushes the reviews down: the list is sized again
	                    	Utility.setListViewHeightBasedOnChildren(recensioni_list);
	        	    	    
	                    }
	                });
		        } catch (MalformedURLException e) {
		        	// On a bad URL or a failed download, only a log line and stack trace result;
		        	// the rest of the header is unaffected.
		        	Log.d(TAG,"problemi1");
					e.printStackTrace();
				} catch (IOException e) {
					Log.d(TAG,"problemi2");
					e.printStackTrace();
				}
		    }
		});

		// The thread runs independently: the code below fills the other fields immediately without
		// waiting for the image.
		thread.start();
		
		evento_nome_2_field.setText(evento_titolo);
		
		evento_link_biglietti_field.setText(link_biglietti);
		
		double voto = Double.parseDouble(evento_voto_stringa);

		
		double add = 0;
		
		// arrotonda il voto a multipli di 0.5
		int intero = (int) Math.abs(voto);
		// Fractions below 0.33 are dropped, 0.33 up to 0.66 become a half, and higher ones round
		// up: 3.2 gives 3.0, 3.4 gives 3.5, 3.7 gives 4.0.
		float decimali = (float) (voto - intero);
		if(decimali <0.33){ 
			add = 0;
		} else if((decimali >= 0.33) && (decimali < 0.66)){
			add = 0.5f;
		} else {
			add = 1f;
		}
		// The result is always a whole number or a half, both exact in binary floating point, so
		// the == 0.5 tests below compare reliably.
		voto = intero + add;
		                	
    	// A vote that rounds to 0, for example 0.2, hides the whole rating row instead of showing
    	// five empty stars.
    	if(voto > 0){
			votazione_layout.setVisibility(View.VISIBLE);

    		Log.d(TAG,"add:" + voto);

			// Each star n (1 to 5) is full when the vote is at least n, half when the vote is
			// exactly n - 0.5, and empty otherwise. For 3.5, stars 1 to 3 are full, star 4 is half
			// (3.5 - 3 == 0.5) and star 5 is empty (3.5 < 4).
			if (voto < 0) { evento_voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else if (voto - 0 == 0.5) { evento_voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
			else if (voto < 1) { evento_voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else { evento_voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
			
			if (voto < 1) { evento_voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else if (voto - 1 == 0.5) { evento_voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
			else if (voto < 2) { evento_voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else { evento_voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
			
			if (voto < 2) { evento_voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else if (voto - 2 == 0.5) { evento_voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
			else if (voto < 3) { evento_voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else { evento_voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
			
			if (voto < 3) { evento_voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else if (voto - 3 == 0.5) { evento_voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
			else if (voto < 4) { evento_voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else { evento_voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
			
			if (voto < 4) { evento_voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else if (voto - 4 == 0.5) { evento_voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
			else if (voto < 5) { evento_voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
			else { evento_voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
		
        } else {
			votazione_layout.setVisibility(View.GONE);
        }

		// The count fills two text views, the second in parentheses: 7 shows as "7" and "(7)".
		if(tot_recensioni > 0){
			recensioni_layout.setVisibility(View.VISIBLE);	
			recensioni_layout_2.setVisibility(View.VISIBLE);	
			tutte_recensioni_button.setVisibility(View.VISIBLE);
			tutte_recensioni_layout.setVisibility(View.VISIBLE);
			tot_recensioni_field.setText(tot_recensioni + "");
			tot_recensioni2_field.setText("(" + tot_recensioni + ")");
		} else {
			recensioni_layout.setVisibility(View.GONE);	
			recensioni_layout_2.setVisibility(View.GONE);	
			tutte_recensioni_button.setVisibility(View.GONE);
			tutte_recensioni_layout.setVisibility(View.GONE);
		}
		// Html.fromHtml turns HTML entities from the server into plain characters before the text
		// is set.
		evento_indirizzo_field.setText(Html.fromHtml(evento_indirizzo).toString());
		// Municipality with the province in parentheses after it, also passed through fromHtml for
		// entities.
		evento_citta_field.setText(Html.fromHtml(evento_comune + " (" + evento_provincia + ")").toString());
		
		// An empty ticket link hides the link field, so no blank clickable line appears.
		if(link_biglietti.equals(null) || link_biglietti.equals("")){
			evento_link_biglietti_field.setVisibility(View.GONE);
		}

        // initEvento stores "" when the server reports "nofoto", which here hides the gallery
        // button.
        if(evento_foto.equals("")){
            gallery_button.setVisibility(View.GONE);
        }

		categoria.setText("Categoria: " + evento_categoria);


		// The start and end dates are expected as yyyy-MM-dd and are shown as day/month/year.
		String format = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
		String dateString = evento_data_inizio;			
		Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		Calendar myCalendar = Calendar.getInstance();
		myCalendar.setTime(date);
		// Calendar months count from 0, hence the + 1; a single digit is padded, so month index 2
		// becomes "03".
		String mese = (myCalendar.get(Calendar.MONTH) + 1) + ""; 		
		if(mese.length()==1){
			mese = "0" + mese;
		}
		// Only the month is padded: the fifth day prints as "5".
		String data_inizio_text = myCalendar.get(Calendar.DAY_OF_MONTH) + "/" + mese + "/" + myCalendar.get(Calendar.YEAR);

		// The same date variable is reused, so after this block null means the end date could not
		// be parsed.
		dateString = evento_data_fine;			
		date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		String data_fine_text = "";
		if(date != null){
			myCalendar = Calendar.getInstance();
			myCalendar.setTime(date);
			mese = (myCalendar.get(Calendar.MONTH) + 1) + "";
			if(mese.length()==1){
				mese = "0" + mese;
			}
			data_fine_text = myCalendar.get(Calendar.DAY_OF_MONTH) + "/" + mese + "/" + myCalendar.get(Calendar.YEAR);
		}

		// A parsed end date shows a "Dal ... Al ..." range; otherwise only the start date is
		// shown.
		if(date != null){
			quando.setText("Quando: Dal " + data_inizio_text + " Al " + data_fine_text);			
		} else {
			quando.setText("Quando: " + data_inizio_text);
		}


		if(tipo_prezzo.equals("0")){
			tipoprezzo.setText("Ingresso Gratis");
		} else {
			// Html.fromHtml("&euro;") yields the euro sign, which the string concatenation turns
			// into text.
			tipoprezzo.setText("Ingresso " + prezzo_partenza + Html.fromHtml("&euro;"));
		}
		
		// Reviews are loaded only after the header is complete, on both the extras path and the
		// server path.
		initRecensioni();
		
	}

	/**
	 * Loads the event fields from the server when onCreate received only its id, then builds the
	 * header through setEventoUI. Without a connection it only shows a toast, and the header stays
	 * as the layout defines it.
	 */
	private void initEvento() {
		
    	if(((Global) EventoActivity.this.getApplication()).isOnline()){
    		
			new AsyncTask<Integer, HttpResponse, HttpResponse>() {
		    	
	            ProgressDialog progressDialog;
	
	            @Override
	            protected void onPreExecute() {
	                // Shown before the request and dismissed in both branches of onPostExecute.
	                progressDialog = ProgressDialog.show(EventoActivity.this, "", "Caricamento...");
	            }
	            
	            protected HttpResponse doInBackground(Integer ... params) {
	            	
	            	HttpResponse response = null;
	            	try {
	
	            		// The event is requested by id, together with the stored user's username,
	            		// password and id from mydb, so the request is tied to the logged-in user.
	            		String APIurl = ((Global) EventoActivity.this.getApplication()).TUTTOVEGAN_PATH + "/estraieventoperid.php";
	            		
	        			HttpClient httpClient = ((Global) EventoActivity.this.getApplication()).getNewHttpClient();
	        			
	        			HttpPost request = new HttpPost(APIurl);
	        			
	        			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	            		nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
	        			nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
	        			nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId() + ""));
	        			nameValuePairs.add(new BasicNameValuePair("id_evento", evento_id + ""));
	        	        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        	        
	        	        Log.d(TAG,TAG + "evento:" + evento_id);
	        	        
	        			response = httpClient.execute(request);
	        			
	        	        // The body is read as UTF-8, one line at a time.
	        	        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
	        	        String line = null;
	        	        while ((line = in.readLine()) != null) {
	        	            // Blank lines are skipped; each remaining line must be one complete
	        	            // JSON array, or a JSONException ends the parsing.
	        	            if(!line.equals(""))
	        	            {
	        	                JSONArray ja = new JSONArray(line);
	        	                for(int i=0; i < ja.length(); i++)
	        	                {
	
	        	                    // Every object overwrites the same fields, so if the array
	        	                    // holds several events the last one wins.
	        	                    JSONObject jo = (JSONObject) ja.get(i);

	                				evento_titolo = jo.getString("titolo_evento");
	        						tot_recensioni = jo.getInt("totalerecensioni");
	                				evento_comune = jo.getString("nome_comune");
	                				evento_provincia = jo.getString("nome_provincia");
	                				evento_regione = jo.getString("regione");
	                				// The cover and thumbnail file names from the reply are joined
	                				// to the server path and the event id to form full image URLs.
	                				evento_copertina_stringa = ((Global) EventoActivity.this.getApplication()).TUTTOVEGAN_PATH + "/IMG_EVENTI/" + jo.getString("id_evento") + "/" + jo.getString("foto_evento_copertina");	
	                				evento_thumb_stringa = ((Global) EventoActivity.this.getApplication()).TUTTOVEGAN_PATH + "/IMG_EVENTI/" + jo.getString("id_evento") + "/" + jo.getString("foto_evento_thumb");	
	                				evento_preferito = jo.getString("favorita");
	                				evento_indirizzo = jo.getString("indirizzo");
	                				evento_latitudine = jo.getString("latitudine");
	                				evento_longitudine = jo.getString("longitudine");
	                				evento_voto_stringa = jo.getString("voto");	
	        						link_biglietti = jo.getString("link_biglietti");
	        						evento_data_inizio = jo.getString("data_inizio");
	        						evento_ora_inizio = jo.getString("ora_inizio");
	        						evento_data_fine = jo.getString("data_fine");
	        						evento_ora_fine = jo.getString("ora_fine");
	        						tipo_prezzo = jo.getString("tipo_prezzo");
	        						prezzo_partenza = jo.getString("prezzo_partenza");
	        						prezzo_finale = jo.getString("prezzo_finale");
	        						evento_categoria = jo.getString("nome_categoria");
                                    String fotostruttura = jo.getString("foto");
                                    // The marker "nofoto" becomes an empty string, which
                                    // setEventoUI reads as "hide the gallery button".
                                    if(!fotostruttura.equals("nofoto")){
                                        evento_foto = fotostruttura;
                                    } else {
                                        evento_foto = "";
                                    }


	        	                }
	        	            }
	        	        }
            		} catch (JSONException e) {
	            		e.printStackTrace();
	            		response = null;
	            	} catch (MalformedURLException e1) {
	                	e1.printStackTrace();
	                } catch (UnsupportedEncodingException e1) {
	                    e1.printStackTrace();
	                } catch (IllegalStateException e1) {
	                    e1.printStackTrace();
	                    response = null;
	                } catch (IOException e) {
	                    e.printStackTrace();
	                    response = null;
	                }
	            	// A non-null response means the reply was read and parsed. Any error while
	            	// reading or parsing clears it, so onPostExecute shows the error dialog
	            	// instead of building the UI.
	            	return response;
	            }
	
	            // Runs on the UI thread after doInBackground; AsyncTask makes the fields written
	            // in the background visible here.
	            protected void onPostExecute(HttpResponse result) {
	            	Log.d(TAG,"voto:entrato");
	            	Log.d(TAG,TAG + "voto_res:" + evento_voto_stringa);
	    	        
	    	        if (result != null) {
	                	progressDialog.dismiss();
	    	        	
	    	        	// Builds the header from the fields just parsed, which in turn starts the
	    	        	// review request.
	    	        	setEventoUI();
	    	        	
	    	        } else { 
	                	progressDialog.dismiss();
	                	
		    	        String okButton = "OK";
		                
		                AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventoActivity.this);
		    	    	// One generic network error message covers every failure, whether request
		    	    	// or parsing.
		    	    	resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		    	        resultAlert.setNeutralButton(okButton, new
		    				    DialogInterface.OnClickListener() {
		    				        public void onClick(DialogInterface dialog, int which) {
			        	        	dialog.dismiss();
		    				        }
		    				    });
		    	        AlertDialog alert = resultAlert.create();
		    	        alert.show();
	                }
	            }
			}.execute();
    	} else {
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
    	}
    	
	}
	
	/**
	 * Reloads the reviews from the server into the parallel lists and refreshes the list. It runs
	 * from setEventoUI and again from onActivityResult after a review is added or a photo upload
	 * returns.
	 */
	private void initRecensioni(){
		
		// The lists are emptied first so a reload replaces the reviews instead of appending
		// duplicates.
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
		
    	if(((Global)getApplication()).isOnline()){
    		// Collects the raw review objects in the background; the shared lists are only touched
    		// on the UI thread in onPostExecute.
    		final ArrayList<JSONObject> righe = new ArrayList<JSONObject>();
    		new AsyncTask<Integer, HttpResponse, HttpResponse>() {
		    	
	            ProgressDialog progressDialog;
	
	            @Override
	            protected void onPreExecute() {
	                progressDialog = ProgressDialog.show(EventoActivity.this, "", "Caricamento...");
	            }
	            
	            protected HttpResponse doInBackground(Integer ... params) {
	            	
	            	HttpResponse response = null;
	            	try {
	
	            		String APIurl = ((Global) EventoActivity.this.getApplication()).TUTTOVEGAN_PATH + "/estrairecensionievento.php";
	            		     		   
	        			HttpClient httpClient = ((Global) EventoActivity.this.getApplication()).getNewHttpClient();
	        			
	        			HttpPost request = new HttpPost(APIurl);
	        			
	        			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        			// Asks the server for at most 3 reviews of this event; the footer button
	        			// leads to the full list.
	        			nameValuePairs.add(new BasicNameValuePair("limit", "3"));
	        			nameValuePairs.add(new BasicNameValuePair("id_evento", evento_id + ""));
	        	        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        			response = httpClient.execute(request);
	        			
	        	        BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));
	        	        String line = null;
	        	        while ((line = in.readLine()) != null) {
	        	        	Log.d(TAG,"line:" + line);
	        	            if(!line.equals(""))
	        	            {
	        	                JSONArray ja = new JSONArray(line);
	        	                for(int i=0; i < ja.length(); i++)
	        	                {
	
	        	                    // Each review object is kept and copied into the parallel
	        	                    // lists on the UI thread.
	        	                    JSONObject jo = (JSONObject) ja.get(i);
	        	                    righe.add(jo);
	        	                }
	        	            }
	        	        }
            		} catch (JSONException e) {
	            		e.printStackTrace();
	            	} catch (MalformedURLException e1) {
	                	e1.printStackTrace();
	                } catch (UnsupportedEncodingException e1) {
	                    e1.printStackTrace();
	                } catch (IllegalStateException e1) {
	                    e1.printStackTrace();
	                } catch (IOException e) {
	                    e.printStackTrace();
	                }
	            	// Here errors do not clear the response: a reply that arrived but failed to
	            	// parse still reaches the success branch with whatever objects were collected
	            	// before the error.
	            	return response;
	            }
	
	            protected void onPostExecute(HttpResponse result) {
	            	Log.d(TAG,"voto:entrato");
	            				        
	    	        if (result != null) {
	    	        	// The lists are filled here on the UI thread, every field appended for
	    	        	// each review so the parallel lists stay the same length. The adapter is
	    	        	// then told about the new data and the list height is recomputed.
	    	        	try {
	    	        		for (JSONObject jo : righe) {
	    	        			recensione_id.add(jo.getInt("idrecensione"));
	    	        			recensione_evento_id.add(jo.getInt("id_evento"));
	    	        			recensione_utente_id.add(jo.getInt("idutente"));
	    	        			recensione_utente_nome.add(jo.getString("username"));
	    	        			recensione_testo.add(jo.getString("testo"));
	    	        			recensione_data.add(jo.getString("data"));
	    	        			recensione_voto.add(jo.getDouble("voto"));
	    	        			recensione_voto_stringa.add(jo.getString("voto"));
	    	        			recensione_titolo.add(jo.getString("titolo"));
	    	        			recensione_utente_tot.add(jo.getInt("totalerecensioniutente"));
	    	        			recensione_utente_foto_tot.add(jo.getInt("totalefotoutente"));
	    	        			recensione_totale_commenti.add(jo.getInt("totalecommenti"));
	    	        			recensione_utente_citta_tot.add(jo.getInt("totalecittautente"));
	    	        			recensione_categoria.add(jo.getString("categoriastruttura"));
	    	        		}
	    	        	} catch (JSONException e) {
	    	        		e.printStackTrace();
	    	        	}
	    	        	recensioniAdapter.notifyDataSetChanged();
                        Utility.setListViewHeightBasedOnChildren(recensioni_list);

	                	// The progress dialog stays up until the adapter has the new data and the
	                	// list has been sized again.
	                	progressDialog.dismiss();
	    	        } else { 
	                	// A null result means the request itself failed, for example through an
	                	// IOException before execute returned.
	                	progressDialog.dismiss();
	                	
		    	        String okButton = "OK";
		                
		                AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventoActivity.this);
		    	    	resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
		    	        resultAlert.setNeutralButton(okButton, new
		    				    DialogInterface.OnClickListener() {
		    				        public void onClick(DialogInterface dialog, int which) {
			        	        	dialog.dismiss();
		    				        }
		    				    });
		    	        AlertDialog alert = resultAlert.create();
		    	        alert.show();
	                }
	            }
			}.execute();
    	} else {
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
    	}
	}
	
	/**
	 * Has no data of its own: it reads the activity's recensione_* lists by position, so getCount
	 * and getView reflect them only after notifyDataSetChanged.
	 */
	public class ListRecensioniAdapter extends BaseAdapter {
	    public ListRecensioniAdapter(Context c) {
	    }

		
	    /**
	     * recensione_id decides the row count; the other lists are indexed with the same position.
	     */
	    public int getCount() {
	    	return recensione_id.size();
	    }
	
	    public Object getItem(int position) {
	    	return null;
	    }
	
	    public long getItemId(int position) {
	    	return 0;
	    }
	
	    /**
	     * Builds one review row: author picture (opening the author's profile), author review
	     * count, title, rating stars, date and text.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder = new ViewHolder();
	        try {
				// A fresh row is inflated on every call, replacing any passed convertView.
				convertView = getLayoutInflater().inflate(R.layout.struttura_recensione_row, null);
				
	            holder.thumbnail = (ImageView) convertView.findViewById(R.id.utente_foto);
	            convertView.setTag(holder);

		        holder.position = position;
            	convertView.setClickable(true);
		        
		        Log.d(TAG,"position:" + position);        
		        
		        // Copied into a final local so the click listener below refers to this row's
		        // review.
		        final int myposition = position;
		        
		        RoundedImageView immagine = (RoundedImageView) convertView.findViewById(R.id.utente_foto);
		        // Every row shows the default user image.
		        immagine.setImageDrawable(getResources().getDrawable(R.drawable.user_default));
            	
		        // Fixed square size taken from R.dimen.thumb_profilo; getDimension returns pixels
		        // as a float, truncated by the cast.
		        immagine.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.thumb_profilo),(int)getResources().getDimension(R.dimen.thumb_profilo)));
		        
	    		immagine.setOnClickListener(new View.OnClickListener() {
		        	@Override
                    public void onClick(View v) {
	
		        		Intent i = new Intent(EventoActivity.this,ProfiloActivity.class);
		        		// The author's id and name go to ProfiloActivity; the id is passed as a
		        		// Serializable Integer extra.
		        		i.putExtra("utente_id", (Serializable) recensione_utente_id.get(myposition));
		        		i.putExtra("utente_nome", recensione_utente_nome.get(myposition));
		        		startActivity(i);
		        	}
		        });
		        
		        TextView utente_tot = (TextView) convertView.findViewById(R.id.utente_tot_recensioni);
		        utente_tot.setText(recensione_utente_tot.get(position) + "");
		        TextView titolo = (TextView) convertView.findViewById(R.id.recensione_titolo);
		        titolo.setText(recensione_titolo.get(position));
		        
		        ImageView voto_1 = (ImageView) convertView.findViewById(R.id.voto_1);
		        ImageView voto_2 = (ImageView) convertView.findViewById(R.id.voto_2);
		        ImageView voto_3 = (ImageView) convertView.findViewById(R.id.voto_3);
		        ImageView voto_4 = (ImageView) convertView.findViewById(R.id.voto_4);
		        ImageView voto_5 = (ImageView) convertView.findViewById(R.id.voto_5);
	        	
		    	// Same rounding and star rules as the header rating: for example 2.6 gives 2.5, so
		    	// two full stars, one half and two empty.
		    	double voto = recensione_voto.get(position);
		        
		    	double add = 0;
		    	
		    	// arrotonda il voto a multipli di 0.5
		    	int intero = (int) Math.abs(voto);
		    	float decimali = (float) (voto - intero);
				if(decimali <0.33){ 
					add = 0;
				} else if((decimali >= 0.33) && (decimali < 0.66)){
					add = 0.5f;
				} else {
					add = 1f;
				}
				
				voto = intero + add;
				
				Log.d(TAG,"add:" + voto);

				if (voto < 0) { voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else if (voto - 0 == 0.5) { voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
				else if (voto < 1) { voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else { voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
				
				if (voto < 1) { voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else if (voto - 1 == 0.5) { voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
				else if (voto < 2) { voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else { voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
				
				if (voto < 2) { voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else if (voto - 2 == 0.5) { voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
				else if (voto < 3) { voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else { voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
				
				if (voto < 3) { voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else if (voto - 3 == 0.5) { voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
				else if (voto < 4) { voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else { voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
				
				if (voto < 4) { voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else if (voto - 4 == 0.5) { voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck)); }
				else if (voto < 5) { voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck)); }
				else { voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check)); }
		
		        TextView data = (TextView) convertView.findViewById(R.id.recensione_data);
				String format = "yyyy-MM-dd HH:mm:ss";
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				String dateString = recensione_data.get(position);			
				// The review date is expected as yyyy-MM-dd HH:mm:ss; a mismatch throws
				// ParseException, caught below, leaving the date and text views unset.
				Date date = sdf.parse(dateString);
				Calendar myCalendar = Calendar.getInstance();
				myCalendar.setTime(date);
				// Shown as day, Italian short month name and year joined by dashes; the day is not
				// padded.
				data.setText(myCalendar.get(Calendar.DAY_OF_MONTH) + "-" + myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN) + "-" + myCalendar.get(Calendar.YEAR));
		
		        TextView testo = (TextView) convertView.findViewById(R.id.recensione_testo);		
		        String testoAbbr;
				int testolength = recensione_testo.get(position).length();
		        testoAbbr = recensione_testo.get(position);
		        testo.setText(testoAbbr);

	        } catch (ArrayIndexOutOfBoundsException e){
	        	Log.e(TAG,"voto:outofbound");
	        } catch ( IndexOutOfBoundsException e){
	        	Log.e(TAG,"voto:outofbound");
	        } catch (ParseException e) {
				e.printStackTrace();
			}
	        return convertView;
	    }
	}

	/**
	 * Holds the row position and thumbnail view so an image loaded later can check it still
	 * belongs to the same row.
	 */
	private static class ViewHolder{
		public int position;
		public ImageView thumbnail; 
	}
	
	/**
	 * Downloads an image off the UI thread and puts it in the holder's thumbnail only if the
	 * holder still carries the position the task was created for, so a recycled row does not get
	 * another row's picture.
	 */
	private static class ThumbnailTask extends AsyncTask<Object, Object, Object>{

		private int mPosition;
		private ViewHolder mHolder;
		private String mUrl;
		private int mDimen;
		
		public ThumbnailTask(int position, ViewHolder holder, String path, int dimensioni){
			mPosition = position;
			mHolder = holder;
			mUrl = path;
			mDimen = dimensioni;
		}

		/**
		 * Returns the Drawable from the URL, or null when the download fails with an IOException.
		 */
		protected Object doInBackground(Object... params) {
            URL thumb_u=null;
			try {
				thumb_u = new URL(mUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
	        Drawable thumb_d = null;
			try {
				thumb_d = Drawable.createFromStream(thumb_u.openStream(),"src");
			} catch (IOException e) {
				e.printStackTrace();
			}
	        return thumb_d;
		}
		
		protected void onPostExecute(Object result) {
            // A mismatch means the holder now shows another position, so the result is discarded.
            if(mHolder.position == mPosition){
            	mHolder.thumbnail.setImageDrawable((Drawable) result);
            	// The image is set to a square of mDimen pixels on each side.
            	mHolder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(mDimen,mDimen));
            }
		}
		
	};
	
	/**
	 * Opens the full review list for this event; evento_titolo is null there if initEvento has not
	 * finished.
	 */
	public void goToRecensioni(View v){
		Intent i = new Intent(this,RecensioniEventoListActivity.class);
		i.putExtra("evento_id", evento_id);
		i.putExtra("evento_titolo",evento_titolo);
		
		startActivity(i);
	}
	
	/**
	 * Logged-in users go straight to the review form (request 1). Others get a dialog whose Login
	 * button opens LoginActivity with request 2, so onActivityResult can continue to the form
	 * after a successful login.
	 */
	public void addRecensione(View v){
		
		// A value above zero counts as logged in, here and in addToFavourites and addPhoto.
		if(mydb.getUtenteLogged() > 0){
			Intent i = new Intent(this,AddRecensioneEventoActivity.class);
			i.putExtra("evento_id", evento_id);
			i.putExtra("evento_titolo",evento_titolo);
			startActivityForResult(i,1);
		} else {

	        String positiveButton = "Login";
            String negativeButton = "Chiudi";
            
            AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
	    	resultAlert.setMessage("Per aggiungere una recensione devi essere loggato");
	    	resultAlert.setPositiveButton(positiveButton, new
                    DialogInterface.OnClickListener() {
	    		
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                    		Intent i = new Intent(EventoActivity.this,LoginActivity.class);
                    		// addPhoto sends the same "navigation" value; only the request codes
                    		// (2 here, 3 there) tell the two login results apart.
                    		i.putExtra("navigation", "recensioni");	
    	                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    		
                    		startActivityForResult(i,2);
                        }
                    });
	        resultAlert.setNegativeButton(negativeButton, new
				    DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
	        	        	dialog.dismiss();
				        }
				    });
	        
	        
	        AlertDialog alert = resultAlert.create();
	        alert.show();	
	        
		}
	}
	
	/**
	 * Chains screens by request code, acting only on RESULT_OK. Code 1 is a finished review or
	 * photo upload, code 2 a login started from addRecensione, code 3 a login started from
	 * addPhoto.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   if (requestCode == 1) {
		   if (resultCode == RESULT_OK) {
			    Bundle extras = data.getExtras();
			    if(extras != null){
				    if(extras.containsKey("foto")){
					    int risultato = extras.getInt("foto");
					    // After a new review, "foto" == 1 opens the photo upload for the returned
					    // "id_recensione"; any other value, or no extras, reloads the reviews.
					    if(risultato == 1){
								Intent i = new Intent(this,EventoUploadFoto.class);
								i.putExtra("evento_id", evento_id);
								i.putExtra("evento_titolo",evento_titolo);
								i.putExtra("id_recensione",extras.getInt("id_recensione"));
								// The upload is started with code 1 again, so its own OK result
								// comes back here and, lacking "foto" == 1, reloads the reviews.
								startActivityForResult(i,1);
							    
					    } else {
					        initRecensioni();
					    }
				    } else {
				        initRecensioni();
				    }
			    } else {
			        initRecensioni();
			    }
		   	}
	   }
	   // A successful login resumes what the user asked for: the review form, whose result returns
	   // with code 1.
	   if (requestCode == 2) {
		   if (resultCode == RESULT_OK) {
				Intent i = new Intent(this,AddRecensioneEventoActivity.class);
				i.putExtra("evento_id", evento_id);
				i.putExtra("evento_titolo",evento_titolo);
				startActivityForResult(i,1);
		   }
	   }
	   // After a login started from addPhoto, the photo upload opens, also reporting back with
	   // code 1.
	   if (requestCode == 3) {
		   if (resultCode == RESULT_OK) {
				Intent i = new Intent(this,EventoUploadFoto.class);
				i.putExtra("evento_id", evento_id);
				i.putExtra("evento_titolo",evento_titolo);
				startActivityForResult(i,1);
		   }
	   }
	}
	
	/**
	 * The map screen takes lists of events; this event is sent as single-element lists, index 0 in
	 * each, plus "strutturasingola" true and "tiporichiesta" "geo".
	 */
	public void goToMappa(View v){
		 
		Intent i = new Intent(this,MappaEventiActivity.class);
		ArrayList<Integer> list_evento_id = new ArrayList<Integer>();
		list_evento_id.add(evento_id);
		i.putIntegerArrayListExtra("evento_id",list_evento_id);
		ArrayList<String> list_evento_titolo = new ArrayList<String>();
		list_evento_titolo.add(evento_titolo);
		i.putStringArrayListExtra("evento_titolo",list_evento_titolo);
		ArrayList<String> list_evento_thumb_stringa = new ArrayList<String>();
		list_evento_thumb_stringa.add(evento_thumb_stringa);
		i.putStringArrayListExtra("evento_thumb_stringa",list_evento_thumb_stringa);
		
		ArrayList<String> list_evento_latitudine = new ArrayList<String>();
		list_evento_latitudine.add(evento_latitudine);
		i.putStringArrayListExtra("evento_latitudine",list_evento_latitudine);
		
		ArrayList<String> list_evento_longitudine = new ArrayList<String>();
		list_evento_longitudine.add(evento_longitudine);
		i.putStringArrayListExtra("evento_longitudine",list_evento_longitudine);
		
		i.putExtra("strutturasingola", true);
		i.putExtra("tiporichiesta","geo");
		
		startActivity(i);
	}
	
	public void goToIndicazioni(View v){
		// Builds a Google Maps directions link with this event's coordinates as destination,
		// wrapped in %27 (an encoded apostrophe), and the map centred on the same point at zoom
		// 15.
		String uri = "https://www.google.com/maps/dir//%27" + evento_latitudine + "," + evento_longitudine + "%27/@" + evento_latitudine + "," + evento_longitudine + ",15z";
    	Intent indicazioni = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(uri));
    	startActivity(indicazioni);
	}
	
	public void goToSito(View v){
    	// Opens the ticket link in whatever app handles ACTION_VIEW for that URI, normally a
    	// browser.
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link_biglietti));
    	startActivity(browserIntent);
	}
	
	/**
	 * Toggles this event as a favourite on the server through one endpoint. The reply's
	 * "risultato" field reports "aggiunto" or "rimosso", and the matching message is shown.
	 * Logged-out users only see a dialog; without a connection only a toast appears.
	 */
	public void addToFavourites(View v) {
		if(mydb.getUtenteLogged()>0){
	    	if(((Global) EventoActivity.this.getApplication()).isOnline()){
				new AsyncTask<Integer, String, String>() {
			    	
		            ProgressDialog progressDialog;
		
		            @Override
		            protected void onPreExecute() {
		                progressDialog = ProgressDialog.show(EventoActivity.this, "", "Operazione in corso...");
		            }
		            
		            protected String doInBackground(Integer ... params) {
		            	
		            	String result = null;
		            	try {
		
		            		String APIurl = ((Global) EventoActivity.this.getApplication()).TUTTOVEGAN_PATH + "/addremoveeventifavoriti.php";
		            		     		   
		        			HttpClient httpClient = ((Global) EventoActivity.this.getApplication()).getNewHttpClient();
		        			
		        			HttpPost request = new HttpPost(APIurl);
		        			
		        			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        			// The user is identified with the stored username, password and id,
		        			// like in initEvento.
		        			nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
		        			nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
		        			nameValuePairs.add(new BasicNameValuePair("id_utente", mydb.getUtenteId() + ""));
		        			nameValuePairs.add(new BasicNameValuePair("id_evento", evento_id + ""));
		        	        request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        			HttpResponse response = httpClient.execute(request);	        			
		        			// The whole response body is read into one string; it stays null only
		        			// when an IOException occurs.
		        			result = EntityUtils.toString(response.getEntity());
	            		} catch (MalformedURLException e) {
		                	e.printStackTrace();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		            	return result;
		            }
		
		            protected void onPostExecute(String result) {
		            	       				        
		    	        if (result != null) {	    	        
		    	        	Log.d(TAG,TAG + "preferiti: " + result);
		
		                	// Dismissed before parsing, so the progress dialog closes even if the
		                	// reply is not valid JSON.
		                	progressDialog.dismiss();
		                	try {
			                	JSONObject jo = new JSONObject(result);
			            		if(jo.getString("risultato").equals("aggiunto")){
					    	        String okButton = "OK";
					                
					                AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventoActivity.this);
					    	    	resultAlert.setMessage("Evento aggiunto ai preferiti");
					    	        resultAlert.setNeutralButton(okButton, new
					    				    DialogInterface.OnClickListener() {
					    				        public void onClick(DialogInterface dialog, int which) {
						        	        	dialog.dismiss();
					    				        }
					    				    });
					    	        AlertDialog alert = resultAlert.create();
					    	        alert.show();
			            		} else if(jo.getString("risultato").equals("rimosso")){
					    	        String okButton = "OK";
					                
					                AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventoActivity.this);
					    	    	resultAlert.setMessage("Evento rimosso dai preferiti");
					    	        resultAlert.setNeutralButton(okButton, new
					    				    DialogInterface.OnClickListener() {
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
		                    catch (IllegalStateException e1){
			                    e1.printStackTrace();
			                }
		    	        } else { 
		                	progressDialog.dismiss();
		                	
			    	        String okButton = "OK";
			                
			                AlertDialog.Builder resultAlert = new AlertDialog.Builder(EventoActivity.this);
			    	    	resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
			    	        resultAlert.setNeutralButton(okButton, new
			    				    DialogInterface.OnClickListener() {
			    				        public void onClick(DialogInterface dialog, int which) {
				        	        	dialog.dismiss();
			    				        }
			    				    });
			    	        AlertDialog alert = resultAlert.create();
			    	        alert.show();
		                }
	            	}
				}.execute();
	    	} else {
				Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
	    	}
	    } else {
	        String okButton = "OK";
            
            AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
	    	resultAlert.setMessage("Devi essere loggato per poter aggiungere questo evento ai preferiti");
	        resultAlert.setNeutralButton(okButton, new
				    DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
	        	        	dialog.dismiss();
				        }
				    });
	        AlertDialog alert = resultAlert.create();
	        alert.show();
	    }
	    
	}

	/**
	 * Opens the event's photo gallery; the button is hidden in setEventoUI when the event has no
	 * photos.
	 */
	public void goToGallery(View v){
		Intent i = new Intent(this,EventoGalleryActivity.class);
		i.putExtra("evento_id", evento_id);
		i.putExtra("evento_titolo",evento_titolo);
		
		startActivity(i);	    
	}
	
	/**
	 * Logged-in users open the upload screen with request 1; others get a login dialog whose Login
	 * button starts LoginActivity with request 3, after which onActivityResult opens the upload.
	 */
	public void addPhoto(View v){
		
		if(mydb.getUtenteLogged() > 0){
			Intent i = new Intent(this,EventoUploadFoto.class);
			i.putExtra("evento_id", evento_id);
			i.putExtra("evento_titolo",evento_titolo);
			// Request code 1 sends the upload result through the same branch as a new review,
			// which reloads the reviews.
			startActivityForResult(i,1);
		} else {

	        String positiveButton = "Login";
            String negativeButton = "Chiudi";
            
            AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
	    	resultAlert.setMessage("Per aggiungere una foto devi essere loggato");
	    	resultAlert.setPositiveButton(positiveButton, new
                    DialogInterface.OnClickListener() {
	    		
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                    		Intent i = new Intent(EventoActivity.this,LoginActivity.class);
                    		i.putExtra("navigation", "recensioni");
    	                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    		
                    		startActivityForResult(i,3);
                        }
                    });
	        resultAlert.setNegativeButton(negativeButton, new
				    DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
	        	        	dialog.dismiss();
				        }
				    });
	        
	        
	        AlertDialog alert = resultAlert.create();
	        alert.show();	
	        
		}
		
	}
	
}
