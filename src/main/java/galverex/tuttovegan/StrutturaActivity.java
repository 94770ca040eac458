/*
 * Shows one venue's detail screen: a header with name, cover, rating stars, address, specialties
 * and links, a list of the venue's offers and a short list of its reviews. onCreate inflates the
 * header and footer views, attaches them to the two ListViews, and then fills the venue fields
 * either from the launching intent's extras or through initStruttura's server request. Both paths
 * end in setStrutturaUI, which fills the header and starts initOfferte; only when that request
 * succeeds does initRecensioni run. Offers and reviews are kept as parallel ArrayLists indexed by
 * row position and read by the two inner adapters. The remaining public methods are click handlers
 * that open other screens or toggle the favourite state on the server.
 */
package galverex.tuttovegan;

import android.app.Activity;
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

public class StrutturaActivity extends BaseActivity {
	
	/**
	 * Local store for the signed-in user: its username, password and id are sent with the venue,
	 * offer and favourite requests, and getUtenteLogged() > 0 is the test for being logged in
	 * before adding a review, a photo or a favourite.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);
	private String TAG = "StrutturaActivity";

	/**
	 * Venue id taken from the "struttura_id" extra; sent as idstruttura in every request and
	 * forwarded in each intent this screen starts.
	 */
	private int struttura_id;
	/**
	 * The venue fields from here to struttura_foto are filled either from intent extras or from
	 * the JSON in initStruttura. setStrutturaUI reads them, and goToMappa forwards each one.
	 */
	private String struttura_nome;
    private String struttura_certificata;
	private String struttura_rivista;
	private int tot_recensioni;
	/**
	 * Venue type from the "tipo" extra; passed on as an int to the offer screen and as a string to
	 * the review, gallery and upload screens.
	 */
	private int tipo;
	private String struttura_comune;
	private String struttura_provincia;
	private String struttura_regione;
	private String struttura_copertina_stringa;
	private String struttura_thumb_stringa;
	/**
	 * 1 marks the venue as a favourite; it is read only in setStrutturaUI to choose the favourite
	 * button image. addToFavourites changes the image but does not update this field.
	 */
	private int struttura_preferita;
	/**
	 * Set only from the intent extras; initStruttura has no JSON key for it, so on that path it
	 * keeps its default null when goToMappa forwards it.
	 */
	private String struttura_distanza;
	private String struttura_nazione;
	private String struttura_indirizzo;
	private String struttura_latitudine;
	private String struttura_longitudine;
	private String struttura_telefono;
	private String struttura_voto_stringa;
	private String struttura_sito;
	/**
	 * Empty string means the venue has no photos and hides the gallery button; initStruttura turns
	 * the server's "nofoto" value into that empty string.
	 */
	private String struttura_foto;
	
	private String struttura_specialita_1;
	private String struttura_specialita_2;
	private String struttura_specialita_3;
	
	/**
	 * From the "offerte" extra. When false the offers title is hidden in onCreate and every offer
	 * row view is set to GONE in getView.
	 */
	private boolean offerte;
	
	private Drawable foto_utente;
	
	/**
	 * Parallel lists, one entry per offer: index i in every list describes the same offer.
	 * offerta_id is appended to last, in onPostExecute, and its size is the adapter's row count.
	 */
	private ArrayList<Integer> offerta_id = new ArrayList<Integer>();                   
	private ArrayList<Integer> offerta_struttura_id = new ArrayList<Integer>();                   
	private  ArrayList<String> offerta_prezzo = new ArrayList<String>();               
	private  ArrayList<String> offerta_risparmio = new ArrayList<String>();           
	private  ArrayList<String> offerta_sconto = new ArrayList<String>();               
	private  ArrayList<String> offerta_scadenza = new ArrayList<String>();                 
	private  ArrayList<String> offerta_titolo = new ArrayList<String>();      
	private  ArrayList<String> offerta_descrizione = new ArrayList<String>();       
	private  ArrayList<String> offerta_condizioni = new ArrayList<String>();        
	private  ArrayList<String> offerta_immagine_stringa = new ArrayList<String>();        
	/**
	 * Decoded full-size offer images downloaded in the background; the rows display offerta_thumb
	 * instead, and only the URL string in offerta_immagine_stringa is passed to the offer screen.
	 */
	private  ArrayList<Drawable> offerta_immagine = new ArrayList<Drawable>();        
	private  ArrayList<String> offerta_struttura_tipo = new ArrayList<String>(); 
	
	private  ArrayList<String> offerta_thumb_stringa = new ArrayList<String>();        
	private  ArrayList<Drawable> offerta_thumb = new ArrayList<Drawable>();      
	private  ArrayList<String> offerta_inizio = new ArrayList<String>();
	
    /**
     * Parallel lists, one entry per review, with the same indexing rule as the offer lists:
     * recensione_id is filled last and its size is the row count. initRecensioni clears all of
     * them before each reload.
     */
    private  ArrayList<Integer> recensione_id = new ArrayList<Integer>();             
    private  ArrayList<Integer> recensione_struttura_id = new ArrayList<Integer>();           
    private  ArrayList<Integer> recensione_utente_id = new ArrayList<Integer>();  
    private  ArrayList<String> recensione_utente_nome = new ArrayList<String>();    
    private  ArrayList<String> recensione_testo = new ArrayList<String>();               
    private  ArrayList<String> recensione_titolo = new ArrayList<String>();        
    private  ArrayList<String> recensione_data = new ArrayList<String>();          
    private  ArrayList<String> recensione_periodo = new ArrayList<String>();                               
    /**
     * The rating is kept twice: as a double for drawing stars and as the raw string from the JSON.
     */
    private  ArrayList<Double> recensione_voto = new ArrayList<Double>();
    private  ArrayList<String> recensione_voto_stringa = new ArrayList<String>();  
    private  ArrayList<String> recensione_risposta = new ArrayList<String>();
    private  ArrayList<Integer> recensione_utente_tot = new ArrayList<Integer>();  
    private  ArrayList<Integer> recensione_utente_foto_tot = new ArrayList<Integer>();  
    
	/**
	 * Each adapter reads the activity's lists directly and keeps no data of its own, so
	 * notifyDataSetChanged after changing the lists is what refreshes a list.
	 */
	private ListOfferteAdapter offerteAdapter;
	private ListView offerte_list;
	
	private ListRecensioniAdapter recensioniAdapter;
	private ListView recensioni_list;
	
	private TextView struttura_nome_field;
	private ImageView struttura_copertina_field;
	private TextView struttura_nome_2_field;
	private ImageView struttura_voto_1;
	private ImageView struttura_voto_2;
	private ImageView struttura_voto_3;
	private ImageView struttura_voto_4;
	private ImageView struttura_voto_5;
	private TextView tot_recensioni_field;
	private TextView tot_recensioni2_field;
	private TextView struttura_indirizzo_field;
	private TextView struttura_citta_field;
	private ImageView veganok;
	
	private LinearLayout recensioni_layout;
	private LinearLayout recensioni_layout_2;
	private ImageView rivista;
	
	private ImageView preferiti_btn;
	
	private LinearLayout struttura_specialita;
	private TextView struttura_specialita_1_field;
	private TextView struttura_specialita_2_field;
	private TextView struttura_specialita_3_field;
    private LinearLayout votazione_layout;
	
	private TextView struttura_sito_link;
	private Button gallery_button;
	
	/**
	 * Header and footer views inflated in onCreate. Most header widgets are looked up inside these
	 * views rather than the activity layout, because they live in the list header, not in the
	 * content view.
	 */
	private View struttura_offerte_header;
	private View struttura_recensioni_header;
	private View struttura_recensioni_footer;
	
	private TextView offerte_header;
	
	private Button user_menu_icon;
	private LinearLayout home_icon;
	
	/**
	 * Footer controls leading to the full review list; setStrutturaUI shows them only when
	 * tot_recensioni is above zero.
	 */
	private Button tutte_recensioni_button;
	private LinearLayout tutte_recensioni_layout;
	
	/**
	 * Builds the screen and starts loading. The launching intent must carry extras, since
	 * getExtras() is used without a null check; "struttura_id", "offerte" and "tipo" are always
	 * read, and whether the rest are read depends on the "struttura_nome" key.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.struttura);

		super.onCreateDrawer();

		Bundle extras = getIntent().getExtras();
		struttura_id = extras.getInt("struttura_id");
		offerte = extras.getBoolean("offerte");

		// The three views are inflated with a null parent because the lists take ownership of them
		// through addHeaderView and addFooterView below.
		struttura_offerte_header = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.struttura_header, null, false);
		struttura_recensioni_header = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.struttura_recensioni_header, null, false);	
		struttura_recensioni_footer = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.struttura_recensioni_footer, null, false);
		user_menu_icon = (Button) struttura_offerte_header.findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
		home_icon = (LinearLayout) struttura_offerte_header.findViewById(R.id.home_icon);
		
		// The header layout may lack a home icon, hence the null check. Clicking it starts
		// MenuActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above an existing
		// MenuActivity in the task instead of stacking a new one.
		if(home_icon!=null){
			home_icon.setOnClickListener(new View.OnClickListener () {
				public void onClick(View arg0) {
			        Intent i = new Intent(StrutturaActivity.this,MenuActivity.class);
            		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            		startActivity(i);
				}
			});
		 }
		
		preferiti_btn = (ImageView) struttura_offerte_header.findViewById(R.id.preferiti_btn);
		
		struttura_nome_field = (TextView) struttura_offerte_header.findViewById(R.id.struttura_nome);
		struttura_copertina_field = (ImageView) struttura_offerte_header.findViewById(R.id.struttura_copertina);
		struttura_nome_2_field = (TextView) struttura_offerte_header.findViewById(R.id.struttura_nome_2);
		struttura_voto_1 = (ImageView) struttura_offerte_header.findViewById(R.id.voto_1);
		struttura_voto_2 = (ImageView) struttura_offerte_header.findViewById(R.id.voto_2);
		struttura_voto_3 = (ImageView) struttura_offerte_header.findViewById(R.id.voto_3);
		struttura_voto_4 = (ImageView) struttura_offerte_header.findViewById(R.id.voto_4);
		struttura_voto_5 = (ImageView) struttura_offerte_header.findViewById(R.id.voto_5);
		tot_recensioni_field = (TextView) struttura_offerte_header.findViewById(R.id.tot_recensioni);
		tot_recensioni2_field = (TextView) struttura_recensioni_header.findViewById(R.id.tot_recensioni_2);
		
		struttura_indirizzo_field = (TextView) struttura_offerte_header.findViewById(R.id.struttura_indirizzo);
		struttura_citta_field = (TextView) struttura_offerte_header.findViewById(R.id.struttura_citta);
		veganok = (ImageView) struttura_offerte_header.findViewById(R.id.veganok);	
		rivista = (ImageView) struttura_offerte_header.findViewById(R.id.struttura_rivista);
		offerte_header = (TextView) struttura_offerte_header.findViewById(R.id.offerte_titolo);
		
		struttura_sito_link = (TextView) struttura_offerte_header.findViewById(R.id.struttura_sito);
		
		gallery_button = (Button) struttura_offerte_header.findViewById(R.id.gallery_button);
				
		struttura_specialita = (LinearLayout) struttura_offerte_header.findViewById(R.id.specialita_layout);
		struttura_specialita_1_field = (TextView) struttura_offerte_header.findViewById(R.id.specialita_1);
		struttura_specialita_2_field = (TextView) struttura_offerte_header.findViewById(R.id.specialita_2);
		struttura_specialita_3_field = (TextView) struttura_offerte_header.findViewById(R.id.specialita_3);
		votazione_layout = (LinearLayout) struttura_offerte_header.findViewById(R.id.votazione_layout);
		recensioni_layout = (LinearLayout) struttura_offerte_header.findViewById(R.id.recensioni_layout);
		recensioni_layout_2 = (LinearLayout) struttura_recensioni_header.findViewById(R.id.recensioni_layout_2);
		
		tutte_recensioni_button = (Button) struttura_recensioni_footer.findViewById(R.id.tutte_recensioni_button);	
		tutte_recensioni_layout = (LinearLayout) struttura_recensioni_footer.findViewById(R.id.tutte_recensioni_layout);	
		
		tipo = extras.getInt("tipo");

		offerte_list = (ListView) findViewById(R.id.list_offerte);
		recensioni_list = (ListView) findViewById(R.id.list_recensioni);
		
		offerteAdapter = new ListOfferteAdapter(this);
		recensioniAdapter = new ListRecensioniAdapter(this);
		
		 // Headers and the footer are added before setAdapter, which older Android versions
		 // require; the header is also what holds the venue details, so the offers list shows it
		 // even with no offers.
		 offerte_list.addHeaderView(struttura_offerte_header);
		 recensioni_list.addHeaderView(struttura_recensioni_header);
		 recensioni_list.addFooterView(struttura_recensioni_footer);
		 offerte_list.setAdapter(offerteAdapter);
		 recensioni_list.setAdapter(recensioniAdapter);
		
		// The lists are still empty here, so their heights are computed again after the offer and
		// review data arrive. When offers are not wanted, only the offers title in the header is
		// hidden.
		if(offerte==true){
		    Utility.setListViewHeightBasedOnChildren(offerte_list);
		}else{
			offerte_header.setVisibility(View.GONE);
		}
		
		Utility.setListViewHeightBasedOnChildren(recensioni_list);
		
		// The presence of "struttura_nome" signals that the caller passed the whole venue record.
		// Callers that pass it must pass the other keys too: a missing string extra comes back
		// null, and setStrutturaUI calls equals() on several of these values.
		if(extras.containsKey("struttura_nome")){

			struttura_nome = extras.getString("struttura_nome");
            struttura_certificata = extras.getString("struttura_certificata");
			struttura_rivista = extras.getString("struttura_rivista");
		    tot_recensioni = extras.getInt("tot_recensioni");
		    struttura_comune = extras.getString("struttura_comune");
		    struttura_provincia = extras.getString("struttura_provincia");
		    struttura_regione = extras.getString("struttura_regione");
		    struttura_copertina_stringa = extras.getString("struttura_copertina_stringa");
		    struttura_thumb_stringa  = extras.getString("struttura_thumb_stringa");
		    struttura_preferita  = extras.getInt("struttura_preferita");
		    struttura_distanza = extras.getString("struttura_distanza");
		    struttura_nazione = extras.getString("struttura_nazione");
		    struttura_indirizzo = extras.getString("struttura_indirizzo");
		    struttura_latitudine = extras.getString("struttura_latitudine");
		    struttura_longitudine = extras.getString("struttura_longitudine");
		    struttura_telefono = extras.getString("struttura_telefono");
		    struttura_voto_stringa = extras.getString("struttura_voto_stringa");
		    struttura_sito = extras.getString("struttura_sito");
		    struttura_specialita_1 = extras.getString("struttura_specialita_1");
		    struttura_specialita_2 = extras.getString("struttura_specialita_2");
		    struttura_specialita_3 = extras.getString("struttura_specialita_3");
		    struttura_foto = extras.getString("struttura_foto");
			setStrutturaUI();
		    
		}else{
		    initStruttura();
		}	

	}

	
	/**
	 * Copies the venue fields into the header widgets and then starts the offer request. It runs
	 * on the UI thread, called from onCreate or from initStruttura's onPostExecute. It needs
	 * struttura_certificata, struttura_rivista, struttura_voto_stringa, struttura_indirizzo,
	 * struttura_foto and the three specialties to be non-null; struttura_sito alone is checked for
	 * null.
	 */
	private void setStrutturaUI(){
		
		// Only the exact string "NO" hides the certification badge, and only "0" hides the
		// magazine badge; any other value leaves the badge visible.
		if(struttura_certificata.equals("NO")){
			veganok.setVisibility(View.GONE);;
		}
		if(struttura_rivista.equals("0")){
			rivista.setVisibility(View.GONE);
		}
		// Only the value 1 switches the favourite button to its disabled image; any other value
		// keeps the image the layout sets.
		if(struttura_preferita==1){
			preferiti_btn.setImageDrawable(getResources().getDrawable(R.drawable.preferiti_btn_disabled));
		}
		struttura_nome_field.setText(struttura_nome);
		
		// The cover is downloaded on a separate thread because Android does not allow network
		// reads on the main thread. The view changes are posted back through runOnUiThread, since
		// views may only be touched on the UI thread.
		new Thread(new Runnable() {
			public void run() {
				URL immagine_u = null;
				Drawable immagine_d1 = null;
				
				try {
					immagine_u = new URL(struttura_copertina_stringa);
					immagine_d1 = Drawable.createFromStream(immagine_u.openStream(), "src"); 
				} catch (MalformedURLException e) {
					Log.d(TAG,"problemi1");
					e.printStackTrace();
				} catch (IOException e) {
					Log.d(TAG,"problemi2");
					e.printStackTrace();
				}
				
				// A final copy is needed so the inner Runnable can capture the downloaded image.
				final Drawable immagine_d = immagine_d1; 
				
				runOnUiThread(new Runnable() {
			        public void run() {
			        	// copertina non scaricata: nessuna immagine da mostrare
			        	if(immagine_d == null){
			        		return;
			        	}

						// The cast relies on the stream decoding to a bitmap, whose size gives the
						// aspect ratio used below.
						BitmapDrawable bd = (BitmapDrawable) immagine_d;
						int origW = bd.getBitmap().getWidth();
						int origH = bd.getBitmap().getHeight();
						
						struttura_copertina_field.setImageDrawable(immagine_d);
						struttura_copertina_field.setScaleType(ImageView.ScaleType.FIT_START);	
						
						// The height keeps the cover's aspect ratio at the view's current width.
						// For an 800×400 image in a 1080-pixel-wide view: 1080 × 400 / 800 = 540.
						// Multiplying before dividing keeps integer precision.
						int newW = struttura_copertina_field.getWidth();
						Log.d(TAG,TAG+"width:"+newW);
						int newH = (newW * origH) / origW;
						struttura_copertina_field.setMaxHeight(newH);
						
						// New RelativeLayout params replace the view's existing ones with full
						// width and the computed height, so the cover's parent must be a
						// RelativeLayout.
						RelativeLayout.LayoutParams imgparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,newH);
						
						struttura_copertina_field.setLayoutParams(imgparams);
			        }
				});
				
			}
		}).start();

		struttura_nome_2_field.setText(struttura_nome);
		struttura_sito_link.setText(struttura_sito);
		
        // The average rating is turned into whole and half stars. If the fraction is at least 0.33
        // and below 0.66, the average becomes intero+0.5. If it is at least 0.66, it becomes
        // intero+1. Below 0.33, the fraction is dropped. For example, 3.2 becomes 3.0, 3.5
        // stays 3.5 and 3.7 becomes 4.0. The string must parse as a double, or parseDouble throws.
        double media = Double.parseDouble(struttura_voto_stringa);
        // The cast truncates toward zero after Math.abs, so intero is the whole part and decimali
        // the fraction used for rounding.
        int intero= (int)Math.abs(media);
        float decimali = (float)(media-intero);
        float add;
        if(decimali<0.33){
            add=0;
        }else if(decimali>=0.33 && decimali<0.66){
            add=(float) 0.5;
        }else{
            add=(float) 1;
        }
        media = intero+add;
        
        // The whole star row is shown only when the rounded average is above zero. An average of
        // 0.2 rounds to 0 and hides the row; 0.4 rounds to 0.5 and shows a half first star.
        if(media>0){
        votazione_layout.setVisibility(View.VISIBLE);    
        // Star n is half when media equals (n-1)+0.5, empty when media is below n, and full
        // otherwise. For media 3.5: stars 1 to 3 are full, star 4 is half because 3.5-3 is 0.5,
        // and star 5 is empty because 3.5 < 4. The exact == test works because the rounded media
        // is always a whole number or a half, and both are exact in binary.
        int k = 1;
        Log.d(TAG,"add:"+media);
        
        if(media<0){
        struttura_voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{
        if(media-0==0.5){
            struttura_voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
        }else if(media<k){
            struttura_voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{
            struttura_voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
        }
        }
        k=2;
        if(media<1){
            struttura_voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{  
        if(media-1==0.5){
            struttura_voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
        }else if(media<k){
            struttura_voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{
            struttura_voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
        }
        }
        k=3;
        if(media<2){
            struttura_voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{  
        if(media-2==0.5){
            struttura_voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
        }else if(media<k){
            struttura_voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{
            struttura_voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
        }
        }
        k=4;
        if(media<3){
            struttura_voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{
        if(media-3==0.5){
            struttura_voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
        }else if(media<k){
              struttura_voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{
              struttura_voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
        }
        }
        k=5;
        if(media<4){
            struttura_voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{
        if(media-4==0.5){
            struttura_voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
        }else if(media<k){
            struttura_voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
        }else{
            struttura_voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
        }
        }       
        }else{
        votazione_layout.setVisibility(View.GONE);    
        }
        
		// The review counter appears in both headers, for example 7 shows as "7" in one and "(7)"
		// in the other; with no reviews the counters and the footer link to all reviews are
		// hidden.
		if(tot_recensioni>0){
			recensioni_layout.setVisibility(View.VISIBLE);
			recensioni_layout_2.setVisibility(View.VISIBLE);
			tutte_recensioni_button.setVisibility(View.VISIBLE);
			tutte_recensioni_layout.setVisibility(View.VISIBLE);
			tot_recensioni_field.setText(tot_recensioni+"");
			tot_recensioni2_field.setText("("+tot_recensioni+")");
		}else{
			recensioni_layout.setVisibility(View.GONE);
			recensioni_layout_2.setVisibility(View.GONE);
			tutte_recensioni_button.setVisibility(View.GONE);
			tutte_recensioni_layout.setVisibility(View.GONE);
		}
		
		// Html.fromHtml decodes any entities or tags the server put in the address, and toString()
		// drops the styling, so the field gets plain text; the city line reads "comune
		// (provincia)", for example "Torino (TO)".
		struttura_indirizzo_field.setText(Html.fromHtml(struttura_indirizzo).toString());
		struttura_citta_field.setText(Html.fromHtml(struttura_comune+" ("+struttura_provincia+")").toString());
		
		// The site link is hidden when the site is missing or empty.
		if(struttura_sito == null || struttura_sito.equals("")){
			struttura_sito_link.setVisibility(View.GONE);
		}
		
		// The gallery button is hidden when struttura_foto is empty, which is the value "nofoto"
		// maps to in initStruttura.
		if(struttura_foto.equals("")){
			gallery_button.setVisibility(View.GONE);
		}

		// With all three specialties empty the whole block is hidden; otherwise each empty one is
		// hidden and the rest show their text.
		if(struttura_specialita_1.equals("") && struttura_specialita_2.equals("") && struttura_specialita_3.equals("")){
			struttura_specialita.setVisibility(View.GONE);
		}else{
			if(!struttura_specialita_1.equals("")){
				struttura_specialita_1_field.setText(struttura_specialita_1);
			}else{
				struttura_specialita_1_field.setVisibility(View.GONE);
			}
			
			if(!struttura_specialita_2.equals("")){
				struttura_specialita_2_field.setText(struttura_specialita_2);
			}else{
				struttura_specialita_2_field.setVisibility(View.GONE);
			}
			
			if(!struttura_specialita_3.equals("")){
				struttura_specialita_3_field.setText(struttura_specialita_3);
			}else{
				struttura_specialita_3_field.setVisibility(View.GONE);
			}
		}
		
		// The offers start loading only here, after the header is filled, so on the fetch path
		// they wait until initStruttura has succeeded.
		initOfferte();
	}
	
	/**
	 * Fetches the venue record when the caller did not pass it. It posts the stored credentials,
	 * the user id and the venue id, and copies the JSON into the venue fields in the background.
	 * onPostExecute then calls setStrutturaUI or shows the error dialog. When offline it shows
	 * only a toast, and the header stays unfilled.
	 */
	private void initStruttura(){
		if(((Global) this.getApplication()).isOnline()){
			 new AsyncTask<Integer, HttpResponse, HttpResponse>() {	
					  // The progress dialog is created in onPreExecute on the UI thread, and each
					  // branch of onPostExecute dismisses it.
					  ProgressDialog progressDialog;
					  @Override
					  protected void onPreExecute() {
					    progressDialog = ProgressDialog.show(StrutturaActivity.this,
					                                         "", "Caricamento...");
					  }
					  @Override
						protected HttpResponse doInBackground(Integer... params) {
						  String APIurl = Global.TUTTOVEGAN_PATH+"/estraistrutturaperid.php";
						try {
				            HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();

			                HttpPost request = new HttpPost(APIurl);
			                // The 2 is only the starting capacity; four pairs are added and the
			                // list grows.
			                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			                 
			                nameValuePairs.add(new BasicNameValuePair("username",mydb.getUtenteUsername()));
			                nameValuePairs.add(new BasicNameValuePair("password",mydb.getUtentePassword()));
			                nameValuePairs.add(new BasicNameValuePair("idutente",mydb.getUtenteId()+""));
			                nameValuePairs.add(new BasicNameValuePair("idstruttura",struttura_id+""));
			  
			                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			                HttpResponse response = httpClient.execute(request);
			            	
			                // un errore di lettura annulla la risposta
			                try {
				            	BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				            	String line = null;

				            	// Each non-empty line of the body is parsed as its own JSON array.
				            	// Every object writes the same fields, so if several objects
				            	// arrive the last one wins.
				            	while ((line = br.readLine()) != null) {
				            		if(!line.equals("")){
					                    
					            		JSONArray ja = new JSONArray(line);
					            		
					            		for(int i= 0; i<ja.length(); i++){
					            			
					            			JSONObject jo = (JSONObject) ja.get(i);
						            		
						            		struttura_nome = jo.getString("nome");
						            		struttura_certificata = jo.getString("certificata");
						            		
						            		struttura_rivista = jo.getString("rivista");
						            		tot_recensioni = jo.getInt("totalerecensioni");
						            		struttura_comune = jo.getString("comunenome");
						            		struttura_provincia = jo.getString("provincianome");
						            		struttura_regione = jo.getString("regione");
						            		// The cover and thumbnail are stored as full URLs: the
						            		// server path, a folder name and the file name from
						            		// the JSON.
						            		struttura_copertina_stringa = Global.TUTTOVEGAN_PATH+"/IMG_STRUTTURE_PUBLIC/"+jo.getString("copertina");
						            		struttura_thumb_stringa =  Global.TUTTOVEGAN_PATH+"/THUMB_STRUTTURE_PUBLIC/"+jo.getString("thumb");
						            		struttura_preferita = jo.getInt("favorita");
						            		struttura_nazione = jo.getString("nazione");
						            		struttura_indirizzo = jo.getString("indirizzo");
						            		struttura_latitudine = jo.getString("latitudine");
						            		struttura_longitudine = jo.getString("longitudine");
						            		struttura_telefono = jo.getString("telefono");
						            		struttura_voto_stringa = jo.getString("voto");
						            		struttura_sito = jo.getString("sito");
						            		
						            		struttura_specialita_1 = jo.getString("specialita_1");
						            		struttura_specialita_2 = jo.getString("specialita_2");
						            		struttura_specialita_3 = jo.getString("specialita_3");
						            		
						            		// The value "nofoto" becomes an empty string, the
						            		// value setStrutturaUI uses to hide the gallery
						            		// button.
						            		String fotostruttura = jo.getString("foto");
						            		
						            		if(!fotostruttura.equals("nofoto")){
						            			struttura_foto = fotostruttura;
						            		}else{
						            			struttura_foto ="";
						            		}
					            		}
				            		}
				            	}
			                }catch (JSONException e1) {
							    e1.printStackTrace();
							    return null;
						    }catch (UnsupportedEncodingException e2) {
							    e2.printStackTrace();
							    return null;
						    }catch (IllegalStateException e3) {
							    e3.printStackTrace();
							    return null;
						    }catch (IOException e4) {
							    e4.printStackTrace();
							    return null;
						    }
			                // A failed request or a failed read of the body yields null. Null is the
			                // single signal for the network-error dialog.
			                return response;
			            } catch (MalformedURLException e) {
			                e.printStackTrace();
			            } catch (IOException e) {
			                e.printStackTrace();
			            }
						return null;
					}
					@Override
					  protected void onPostExecute(HttpResponse result) {
						Log.d(TAG,"voto:entrato");
						Log.d(TAG,TAG+"voto_res:"+struttura_voto_stringa);
						// The fields written in doInBackground are visible here because AsyncTask
						// guarantees that the background step happens before onPostExecute.
						if(result!= null){
					        
					    	progressDialog.dismiss();
					    	setStrutturaUI();
					           
					    }else{
					    	progressDialog.dismiss();
					           
								String okButton = "OK";
							    AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaActivity.this);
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
			  }.execute();		
		}else{
		    Toast.makeText(this,"Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Loads the venue's offers. It posts the credentials and the venue id, and appends one entry
	 * per JSON object to each offer list, including both downloaded images. On success
	 * onPostExecute merges the new ids, refreshes the adapter and the offers title, and then calls
	 * initRecensioni. Unlike initRecensioni it does not clear the lists first.
	 */
	private void initOfferte(){
		if(((Global) this.getApplication()).isOnline()){
			 new AsyncTask<Integer, HttpResponse, HttpResponse>() {	
					  ProgressDialog progressDialog;
					  @Override
					  protected void onPreExecute() {
					    progressDialog = ProgressDialog.show(StrutturaActivity.this,
					                                         "", "Caricamento...");
					  }
					  // Ids are collected here and merged into offerta_id only on the UI thread,
					  // so the adapter's count grows only after the other lists already hold the
					  // new rows.
					  ArrayList<Integer> nuove_offerta_id = new ArrayList<Integer>();
					  @Override
						protected HttpResponse doInBackground(Integer... params) {
						  String APIurl = Global.TUTTOVEGAN_PATH+"/estraioffertaperid.php";
						try {
				            HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();

			                HttpPost request = new HttpPost(APIurl);
			                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			                 
			                nameValuePairs.add(new BasicNameValuePair("username",mydb.getUtenteUsername()));
			                nameValuePairs.add(new BasicNameValuePair("password",mydb.getUtentePassword()));
			                nameValuePairs.add(new BasicNameValuePair("idstruttura",struttura_id+""));
			  
			                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			                HttpResponse response = httpClient.execute(request);
			            	
			                // gli errori di lettura non annullano la risposta
			                try {
				            	BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				            	String line = null;
				            	 
				            	while ((line = br.readLine()) != null) {
				            		
				            		Log.d(TAG,"line:"+line);
				            		
				            		if(!line.equals("")){
					                    
					            		JSONArray ja = new JSONArray(line);
					            		
					            		for(int i= 0; i<ja.length(); i++){
					            			
					            			JSONObject jo = (JSONObject) ja.get(i);
					            			// Each object adds exactly one entry to each offer
					            			// list in the same pass, which keeps index i
					            			// describing the same offer across all the lists.
					            			nuove_offerta_id.add(jo.getInt("idofferta"));
					            			offerta_struttura_id.add(jo.getInt("idstruttura"));
						            		offerta_prezzo.add(jo.getString("prezzo"));
						            		offerta_risparmio.add(jo.getString("risparmio"));
						            		offerta_sconto.add(jo.getString("sconto"));
						            		offerta_scadenza.add(jo.getString("scadenza"));
						            		offerta_titolo.add(jo.getString("titolo"));
						            		offerta_descrizione.add(jo.getString("descrizione"));
						            		offerta_condizioni.add(jo.getString("condizioni"));
						            		offerta_immagine_stringa.add(Global.TUTTOVEGAN_PATH+"/IMG_OFFERTE/"+jo.getString("offertaimmagine"));
						            		
						            		// Both images are fetched here rather than in getView,
						            		// so the adapter can set them directly. A failed image
						            		// read leaves a null image for that offer and the
						            		// parsing goes on.
						            		URL immagine_u = new URL(Global.TUTTOVEGAN_PATH+"/IMG_OFFERTE/"+jo.getString("offertaimmagine"));
						            		Drawable immagine_d = scaricaImmagine(immagine_u); 
						            		
						            		offerta_immagine.add(immagine_d);
						            		offerta_struttura_tipo.add(jo.getString("tipo"));
						            		
						            		// The thumbnail is what each row displays; its URL
						            		// string is also forwarded to the offer screen.
						            		offerta_thumb_stringa.add(Global.TUTTOVEGAN_PATH+"/THUMB_OFFERTE/"+jo.getString("offerta_thumb"));
						            		URL thumb_u = new URL(Global.TUTTOVEGAN_PATH+"/THUMB_OFFERTE/"+jo.getString("offerta_thumb"));
						            		Drawable thumb_d = scaricaImmagine(thumb_u); 
						            		offerta_thumb.add(thumb_d);
						            		
						            		offerta_inizio.add(jo.getString("inizio_offerta"));

					            		}
				            		}
				            	}
			                }catch (JSONException e1) {
							    e1.printStackTrace();
						    }catch (UnsupportedEncodingException e2) {
							    e2.printStackTrace();
						    }catch (IllegalStateException e3) {
							    e3.printStackTrace();
						    }catch (IOException e4) {
							    e4.printStackTrace();
						    }
			                return response;
			            } catch (MalformedURLException e) {
			                e.printStackTrace();
			            } catch (IOException e) {
			                e.printStackTrace();
			            }
						return null;
					}
					@Override
					  protected void onPostExecute(HttpResponse result) {
						Log.d(TAG,"voto:entrato");
						Log.d(TAG,"numoffert:"+offerta_id.size());
						if(result!= null){
					        // The ids are appended before notifyDataSetChanged so the adapter sees
					        // the new count, and the list height is recomputed only when offers
					        // are shown.
					        offerta_id.addAll(nuove_offerta_id);
					        offerteAdapter.notifyDataSetChanged();
					        if(offerte==true){
							    Utility.setListViewHeightBasedOnChildren(offerte_list);
							}  
					    	progressDialog.dismiss();
					    	
					    	// The offers title follows the merged count: with no offers it is
					    	// hidden, with one or more it is shown.
					    	if(offerta_id.size()==0){
								offerte_header.setVisibility(View.GONE);
							}else{
								offerte_header.setVisibility(View.VISIBLE);	
							}
					    	// Reviews are requested only after the offers request succeeds; on
					    	// failure the error dialog is shown and reviews are not loaded.
					    	initRecensioni();
					           
					    }else{
					    	progressDialog.dismiss();
					           
								String okButton = "OK";
							    AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaActivity.this);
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
			  }.execute();		
		}else{
		    Toast.makeText(this,"Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Reloads the first reviews. It empties every review list and refreshes the adapter, then
	 * posts limit 3 and the venue id without credentials. On success it merges the ids, refreshes
	 * the list and recomputes its height. It is called after the offers load and again when a
	 * review flow returns without a photo request.
	 */
	private void initRecensioni(){
		// The lists are cleared first because this method can run several times on the same
		// screen; without this, reviews would be appended twice.
		recensione_id.clear();           
	   	recensione_struttura_id.clear();
	   	recensione_utente_id.clear(); 
	   	recensione_utente_nome.clear();   
	   	recensione_testo.clear();           
	   	recensione_data.clear();        
	   	recensione_periodo.clear();      
	   	recensione_voto.clear();
	   	recensione_voto_stringa.clear();
	     recensione_titolo.clear();  
	   	recensione_risposta.clear(); 
	   	recensione_utente_tot.clear();
	   	recensione_utente_foto_tot.clear();
	   	// The adapter is refreshed right after clearing, before the request, so the list stops
	   	// asking for rows that no longer exist.
	   	recensioniAdapter.notifyDataSetChanged();
		if(((Global) this.getApplication()).isOnline()){
			 new AsyncTask<Integer, HttpResponse, HttpResponse>() {	
					  ProgressDialog progressDialog;
					  @Override
					  protected void onPreExecute() {
					    progressDialog = ProgressDialog.show(StrutturaActivity.this,"", "Caricamento...");
					  }
					  ArrayList<Integer> nuove_recensione_id = new ArrayList<Integer>();
					  @Override
						protected HttpResponse doInBackground(Integer... params) {
						  String APIurl = Global.TUTTOVEGAN_PATH+"/estrairecensioni.php";
						try {
				            HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();

			                HttpPost request = new HttpPost(APIurl);
			                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			                     
			                // The server gets limit 3; the full review list is reached through
			                // goToRecensioni.
			                nameValuePairs.add(new BasicNameValuePair("limit","3"));
			                nameValuePairs.add(new BasicNameValuePair("idstruttura",struttura_id+""));
			  
			                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			                HttpResponse response = httpClient.execute(request);
			            	
			                // gli errori di lettura non annullano la risposta
			                try {
				            	BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
				            	String line = null;
				            	
				            	while ((line = br.readLine()) != null) {
				            		
				            		Log.d(TAG,"line:"+line);
				            		
				            		if(!line.equals("")){
					                    
					            		JSONArray ja = new JSONArray(line);
					            		
					            		for(int i= 0; i<ja.length(); i++){
					            			
					            			JSONObject jo = (JSONObject) ja.get(i);
					            			nuove_recensione_id.add(jo.getInt("idrecensione"));             
										   	recensione_struttura_id.add(jo.getInt("idstruttura"));        
										   	recensione_utente_id.add(jo.getInt("idutente"));
										   	recensione_utente_nome.add(jo.getString("username"));
										   	recensione_testo.add(jo.getString("testo"));
										   	recensione_data.add(jo.getString("data"));
										   	recensione_periodo.add(jo.getString("periodo"));
										   	// The same "voto" value is stored twice: as a double
										   	// for the stars and as the raw string.
										   	recensione_voto.add(jo.getDouble("voto"));
										   	recensione_voto_stringa.add(jo.getString("voto"));
											recensione_titolo.add(jo.getString("titolo"));
										   	recensione_risposta.add(jo.getString("risposta"));
										   	recensione_utente_tot.add(jo.getInt("totalerecensionitotaliutente"));
										   	recensione_utente_foto_tot.add(jo.getInt("totalefotoutente"));

					            		}
				            		}
				            	}
			                }catch (JSONException e1) {
							    e1.printStackTrace();
						    }catch (UnsupportedEncodingException e2) {
							    e2.printStackTrace();
						    }catch (IllegalStateException e3) {
							    e3.printStackTrace();
						    }catch (IOException e4) {
							    e4.printStackTrace();
						    }
			                return response;
			            } catch (MalformedURLException e) {
			                e.printStackTrace();
			            } catch (IOException e) {
			                e.printStackTrace();
			            }
						return null;
					}
					@Override
					  protected void onPostExecute(HttpResponse result) {
						Log.d(TAG,"voto:entrato");
						if(result!= null){
					        
					    	// The same merge order as the offers: ids go in last, then the adapter
					    	// is notified and the list is resized.
					    	recensione_id.addAll(nuove_recensione_id);
					    	recensioniAdapter.notifyDataSetChanged();
					    	Utility.setListViewHeightBasedOnChildren(recensioni_list);
					    	progressDialog.dismiss();
					           
					    }else{
					    	progressDialog.dismiss();
					           
								String okButton = "OK";
							    AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaActivity.this);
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
			  }.execute();		
		}else{
		    Toast.makeText(this,"Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Takes a View so it can act as a click handler; it opens the full review list for this venue
	 * by id and name.
	 */
	public void goToRecensioni (View v){
		Intent i = new Intent(this,RecensioniListActivity.class);
		i.putExtra("struttura_id", struttura_id);
		i.putExtra("struttura_nome", struttura_nome);
		startActivity(i);
	}
	
	/**
	 * When logged in, opens the review form with request code 1. Otherwise it offers a login
	 * screen with request code 2, and onActivityResult reopens the review form when that login
	 * returns RESULT_OK.
	 */
	public void addRecensione (View v){
	
        if(mydb.getUtenteLogged()>0){
    		Intent i = new Intent(this,AddRecensioneActivity.class);
    		i.putExtra("struttura_id", struttura_id);
    		i.putExtra("struttura_nome", struttura_nome);
    		// The type goes as a string under "struttura_tipo"; the offer screen gets it as an int
    		// under "tipo".
    		i.putExtra("struttura_tipo", tipo+"");
    		startActivityForResult(i,1);
        }else{
        	String positiveButton = "Login";	
		    String negativeButton = "Chiudi";
            	    
	         // Showing Alert Message
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
		    resultAlert.setMessage("Per aggiungere una recensione devi essere loggato");
		    resultAlert.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent i = new Intent(StrutturaActivity.this,LoginActivity.class);
					// The login screen gets the "navigation" extra "recensioni" and
					// FLAG_ACTIVITY_CLEAR_TOP.
					i.putExtra("navigation", "recensioni");
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(i,2);
			    }
			});
		    resultAlert.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			    }
			});
		     
	        AlertDialog alert = resultAlert.create();
		    alert.show();
        }
		
	}

	
	/**
	 * Handles three request codes. Code 1 is the review form or photo upload finishing, code 2 is
	 * a login made to write a review, and code 3 is a login made to add a photo. Only RESULT_OK is
	 * acted on; cancelled results are ignored.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
        	Bundle extras = data.getExtras();
            // A review saved with extra "foto" equal to 1 chains straight into the upload screen
            // for that review id, again with code 1. When the upload then returns OK without the
            // "foto" flag, the else branch reloads the reviews.
            if (extras != null && extras.containsKey("foto") && extras.getInt("foto")==1)
            {
            	Intent i = new Intent(this,StrutturaUploadFoto.class);
	    		i.putExtra("struttura_id", struttura_id);
	    		i.putExtra("struttura_nome", struttura_nome);
	    		i.putExtra("tipostruttura", tipo+"");
	    		i.putExtra("id_recensione", extras.getInt("id_recensione"));
	    		startActivityForResult(i,1);
            }else{
		    	initRecensioni();
            }
		}
		
		// After a login for a review, the review form opens with the same extras addRecensione
		// uses.
		if(requestCode == 2 && resultCode == Activity.RESULT_OK){
    		Intent i = new Intent(this,AddRecensioneActivity.class);
    		i.putExtra("struttura_id", struttura_id);
    		i.putExtra("struttura_nome", struttura_nome);
    		i.putExtra("struttura_tipo", tipo+"");
    		startActivityForResult(i,1);
		}
		
		// After a login for a photo, the upload screen opens without a review id, under code 1, so
		// its result reloads the reviews as well.
		if(requestCode == 3 && resultCode == Activity.RESULT_OK){

			Intent i = new Intent(this,StrutturaUploadFoto.class);
    		i.putExtra("struttura_id", struttura_id);
    		i.putExtra("struttura_nome", struttura_nome);
    		i.putExtra("tipostruttura", tipo+"");
    		
    		startActivityForResult(i,1);
		
		}
	}
	
	
	
	/**
	 * Opens the map with this venue alone. Each field is wrapped in a one-element list because the
	 * map screen takes parallel lists under the same keys, and "strutturasingola" is set to true.
	 */
	public void goToMappa (View v){
		
		Intent i = new Intent(this,MappaStruttureActivity.class);
		
		ArrayList<Integer> list_struttura_id = new ArrayList<Integer>();
    	list_struttura_id.add(struttura_id);
    	i.putIntegerArrayListExtra("struttura_id", list_struttura_id);
    	
    	ArrayList<String> list_struttura_nome = new ArrayList<String>();
    	list_struttura_nome.add(struttura_nome);
    	i.putStringArrayListExtra("struttura_nome", list_struttura_nome);
    	
    	ArrayList<String> list_struttura_certificata = new ArrayList<String>();
    	list_struttura_certificata.add(struttura_certificata);
    	i.putStringArrayListExtra("struttura_certificata", list_struttura_certificata);
    	
    	ArrayList<String> list_struttura_rivista = new ArrayList<String>();
    	list_struttura_rivista.add(struttura_rivista);
    	i.putStringArrayListExtra("struttura_rivista", list_struttura_rivista);
    	
    	ArrayList<Integer> list_tot_recensioni = new ArrayList<Integer>();
    	list_tot_recensioni.add(tot_recensioni);
    	i.putIntegerArrayListExtra("tot_recensioni", list_tot_recensioni);
    	
    	ArrayList<String> list_struttura_comune = new ArrayList<String>();
    	list_struttura_comune.add(struttura_comune);
    	i.putStringArrayListExtra("struttura_comune", list_struttura_comune);
    	
    	ArrayList<String> list_struttura_provincia = new ArrayList<String>();
    	list_struttura_provincia.add(struttura_provincia);
    	i.putStringArrayListExtra("struttura_provincia", list_struttura_provincia);
    	
    	ArrayList<String> list_struttura_regione = new ArrayList<String>();
    	list_struttura_regione.add(struttura_regione);
    	i.putStringArrayListExtra("struttura_regione", list_struttura_regione);
    	
    	ArrayList<String> list_struttura_copertina_stringa = new ArrayList<String>();
    	list_struttura_copertina_stringa.add(struttura_copertina_stringa);
    	i.putStringArrayListExtra("struttura_copertina_stringa", list_struttura_copertina_stringa);
    	
    	ArrayList<String> list_struttura_thumb_stringa = new ArrayList<String>();
    	list_struttura_thumb_stringa.add(struttura_thumb_stringa);
    	i.putStringArrayListExtra("struttura_thumb_stringa", list_struttura_thumb_stringa);
    	
    	ArrayList<Integer> list_struttura_preferita = new ArrayList<Integer>();
    	list_struttura_preferita.add(struttura_preferita);
    	i.putIntegerArrayListExtra("struttura_preferita", list_struttura_preferita);
    	
    	ArrayList<String> list_struttura_distanza = new ArrayList<String>();
    	list_struttura_distanza.add(struttura_distanza);
    	i.putStringArrayListExtra("struttura_distanza", list_struttura_distanza);
    	
    	ArrayList<String> list_struttura_nazione = new ArrayList<String>();
    	list_struttura_nazione.add(struttura_nazione);
    	i.putStringArrayListExtra("struttura_nazione", list_struttura_nazione);
    	
    	ArrayList<String> list_struttura_indirizzo = new ArrayList<String>();
    	list_struttura_indirizzo.add(struttura_indirizzo);
    	i.putStringArrayListExtra("struttura_indirizzo", list_struttura_indirizzo);
    	
    	ArrayList<String> list_struttura_latitudine = new ArrayList<String>();
    	list_struttura_latitudine.add(struttura_latitudine);
    	i.putStringArrayListExtra("struttura_latitudine", list_struttura_latitudine);
    	
    	ArrayList<String> list_struttura_longitudine = new ArrayList<String>();
    	list_struttura_longitudine.add(struttura_longitudine);
    	i.putStringArrayListExtra("struttura_longitudine", list_struttura_longitudine);
    	
    	ArrayList<String> list_struttura_telefono = new ArrayList<String>();
    	list_struttura_telefono.add(struttura_telefono);
    	i.putStringArrayListExtra("struttura_telefono", list_struttura_telefono);
    	
    	ArrayList<String> list_struttura_voto_stringa = new ArrayList<String>();
    	list_struttura_voto_stringa.add(struttura_voto_stringa);
    	i.putStringArrayListExtra("struttura_voto_stringa", list_struttura_voto_stringa);
    	
    	ArrayList<String> list_struttura_sito = new ArrayList<String>();
    	list_struttura_sito.add(struttura_sito);
    	i.putStringArrayListExtra("struttura_sito", list_struttura_sito);
    	
    	ArrayList<String> list_struttura_specialita_1 = new ArrayList<String>();
    	list_struttura_specialita_1.add(struttura_specialita_1);
    	i.putStringArrayListExtra("struttura_specialita_1", list_struttura_specialita_1);
    	
    	ArrayList<String> list_struttura_specialita_2 = new ArrayList<String>();
    	list_struttura_specialita_2.add(struttura_specialita_2);
    	i.putStringArrayListExtra("struttura_specialita_2", list_struttura_specialita_2);
    	
    	ArrayList<String> list_struttura_specialita_3 = new ArrayList<String>();
    	list_struttura_specialita_3.add(struttura_specialita_3);
    	i.putStringArrayListExtra("struttura_specialita_3", list_struttura_specialita_3);
    	
    	i.putExtra("tiporichiesta", "");
    	
    	i.putExtra("strutturasingola", true);
		
		startActivity(i);
		
	}
	
	/**
	 * Opens a maps directions URL in the browser or a maps app, with the venue's latitude and
	 * longitude as the destination and as the map centre. Empty coordinates still produce a URL.
	 */
	public void goToIndicazioni (View v){
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir//%27"+struttura_latitudine+","+struttura_longitudine+"%27/@"+struttura_latitudine+","+struttura_longitudine+",15z"));
	    startActivity(browserIntent);
		
	}

	public void goToSito (View v){
		
		 	// The site string is parsed as given, so the page that opens depends on it carrying a
		 	// scheme.
		 	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(struttura_sito));
		    startActivity(browserIntent);
		
	}
	/**
	 * ACTION_CALL dials the number directly rather than showing the dialer, which on Android needs
	 * the CALL_PHONE permission.
	 */
	public void callStruttura (View v){
		 Intent callIntent = new Intent(Intent.ACTION_CALL);
		    callIntent.setData(Uri.parse("tel:"+struttura_telefono));
		    startActivity(callIntent);
	
	}
	
	
	/**
	 * Toggles the venue in the user's favourites on the server. The server answers with JSON whose
	 * "risultato" is "aggiunto" or "rimosso"; that value sets the button image and picks the
	 * message. Any other value only dismisses the progress dialog. Users who are not logged in get
	 * only an explanatory dialog.
	 */
	public void addToFavourites (View v){
		if(mydb.getUtenteLogged()>0){
		    if(((Global) this.getApplication()).isOnline()){
		    	new AsyncTask<Integer, String, String>() {	
						  ProgressDialog progressDialog;
						  @Override
						  protected void onPreExecute() {
						    progressDialog = ProgressDialog.show(StrutturaActivity.this,
						                                         "", "Operazione in corso...");
						  }
						  @Override
							protected String doInBackground(Integer... params) { 
								// result stays null when the request or the body read fails, and
								// onPostExecute treats null as a network error.
								String result = null;
							  	String APIurl = Global.TUTTOVEGAN_PATH+"/addremovestrutturefavorite.php";
							  	
								try {
							  	
						            HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
					
					                HttpPost request = new HttpPost(APIurl);
					                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					                nameValuePairs.add(new BasicNameValuePair("username",mydb.getUtenteUsername()));
					                nameValuePairs.add(new BasicNameValuePair("password",mydb.getUtentePassword()));
					                nameValuePairs.add(new BasicNameValuePair("idutente",mydb.getUtenteId()+""));
					                nameValuePairs.add(new BasicNameValuePair("idstruttura",struttura_id+""));

					                request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					                HttpResponse response = httpClient.execute(request);
					                // EntityUtils.toString reads the whole body into one string,
					                // which onPostExecute parses as a single JSON object.
					                result = EntityUtils.toString(response.getEntity());

							} catch (MalformedURLException e) {
						        e.printStackTrace();
						    } catch (IOException e) {
						        e.printStackTrace();
						    } 
					
							return result;
						}
						@Override
						 protected void onPostExecute(String result) {
							if(result!= null){
					    		Log.d(TAG,TAG+"preferiti: "+result);
						    	progressDialog.dismiss();
						           
						    	try {
								
									try {
										// A body that is not a JSON object, or that lacks
										// "risultato", throws JSONException; it is only logged,
										// and the button stays as it was.
										JSONObject jo = new JSONObject(result);
										if(jo.getString("risultato").equals("aggiunto")){
											preferiti_btn.setImageDrawable(getResources().getDrawable(R.drawable.preferiti_btn_disabled));
                                            String okButton = "OK";
										    AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaActivity.this);
										    resultAlert.setMessage("Struttura aggiunta ai preferiti");
										    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
										    public void onClick(DialogInterface dialog, int which) {
										    	   dialog.dismiss();
											    }
											});
										     
									        AlertDialog alert = resultAlert.create();
										    alert.show();
										}else if(jo.getString("risultato").equals("rimosso")){
											preferiti_btn.setImageDrawable(getResources().getDrawable(R.drawable.preferiti_btn));
                                            String okButton = "OK";
										    AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaActivity.this);
										    resultAlert.setMessage("Struttura rimossa dai preferiti");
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
								} catch (IllegalStateException e) {
									e.printStackTrace();
								}
						        
						    }else{
						    	progressDialog.dismiss();
						           
								String okButton = "OK";
							    AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaActivity.this);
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
				  }.execute();		
		    }else{
		    	Toast.makeText(this,"Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		    }
		}else{
			String okButton = "OK";
		    AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaActivity.this);
		    resultAlert.setMessage("Devi essere loggato per poter aggiungere questa struttura ai preferiti");
		    resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    	   dialog.dismiss();
			    }
			});
		     
	        AlertDialog alert = resultAlert.create();
		    alert.show();
			
		}
	}
	
	// Returns null when the image cannot be read.
	private Drawable scaricaImmagine(URL u){
		// Blocking network read; it is called only from initOfferte's background task, once for
		// each offer image and once for each thumbnail.
		try {
			return Drawable.createFromStream(u.openStream(), "src");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the venue's gallery with its id, name and type; setStrutturaUI hides the gallery
	 * button when the venue has no photos.
	 */
	public void goToGallery (View v){
		Intent i = new Intent(this,StrutturaGalleryActivity.class);
		i.putExtra("struttura_id", struttura_id);
		i.putExtra("struttura_nome", struttura_nome);
		i.putExtra("struttura_tipo", tipo+"");
		startActivity(i);
	}
	
	/**
	 * Mirrors addRecensione: when logged in it opens the upload screen with code 1; otherwise it
	 * offers a login with code 3, and a successful login then opens the upload screen.
	 */
	public void addPhoto (View v){
		
        if(mydb.getUtenteLogged()>0){
			
			Intent i = new Intent(this,StrutturaUploadFoto.class);
    		i.putExtra("struttura_id", struttura_id);
    		i.putExtra("struttura_nome", struttura_nome);
    		i.putExtra("tipostruttura", tipo+"");
    		
    		startActivityForResult(i,1);
		    
		}else{
        	String positiveButton = "Login";	
		    String negativeButton = "Chiudi";
            	    
	         // Showing Alert Message
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
		    resultAlert.setMessage("Per aggiungere una foto devi essere loggato");
		    resultAlert.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					Intent i = new Intent(StrutturaActivity.this,LoginActivity.class);
					i.putExtra("navigation", "recensioni");
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(i,3);
			    }
			});
		    resultAlert.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			    }
			});
		     
	        AlertDialog alert = resultAlert.create();
		    alert.show();
	    }

	}
	
	// Utilizzo del  "ViewHolder" Pattern 
	private static class ViewHolder {
		    /**
		     * The row position this holder was last bound to, recorded in getView for each new
		     * row.
		     */
		    public int position;
		    public ImageView thumbnail;
		}
	// Utilizzo della classe "AsyncTask" per il caricamento delle immagini
	private static class ThumbnailTask extends AsyncTask<Object, Object, Object> {
	    private int mPosition;
	    private ViewHolder mHolder;
	    private String mUrl;
	    private int mDimen;

	    public ThumbnailTask(int position, ViewHolder holder,String path, int dimensioni) {
	        mPosition = position;
	        mHolder = holder;
	        mUrl = path;
	        mDimen = dimensioni;
	    }
	    // Decode image in background.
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
			return thumb_d;
	    }

	    // Once complete, see if the holder still shows this position and set the image.
	    @Override
	    protected void onPostExecute(Object result) {

	        if (mHolder.position == mPosition) {
	            mHolder.thumbnail.setImageDrawable((Drawable) result);
	     		mHolder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(mDimen,mDimen));
	        }
	    }
	}	
	
	
	/**
	 * Adapter over the offer lists. Its row count is offerta_id's size, and getView reads every
	 * other list at the same position, so the lists must be at least that long.
	 */
	public class ListOfferteAdapter extends BaseAdapter {

		public ListOfferteAdapter(Context c) {
			
	    }
		
	    public int getCount() {
	        return offerta_id.size();
	    }

	    /**
	     * getItem and getItemId return placeholders; row data is read straight from the lists by
	     * position instead.
	     */
	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    /**
	     * A fresh row is inflated on every call and convertView is ignored, so rows are never
	     * reused.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	try{
			    convertView = getLayoutInflater().inflate(R.layout.struttura_offerta_row, null);
			    
			    convertView.setClickable(true);
			    Log.d(TAG,"position:"+position);
			    // The position is copied into a final local so the click listener opens the offer
			    // for this row even after the list scrolls.
			    final int myposition = position;
			    Button button_dettagli = (Button) convertView.findViewById(R.id.button_dettagli);
			    button_dettagli.setOnClickListener(new View.OnClickListener() {
				       public void onClick(View v) {
			    		    Intent i = new Intent(StrutturaActivity.this,OffertaActivity.class);
		                    i.putExtra("offerta_id",  offerta_id.get(myposition));
		            		i.putExtra("struttura_id", offerta_struttura_id.get(myposition));
		            		i.putExtra("offerta_prezzo", offerta_prezzo.get(myposition));
		            		i.putExtra("offerta_risparmio", offerta_risparmio.get(myposition));
		            		// sconto is sent as an int, so a value that is not a whole number,
		            		// such as "12.5", throws NumberFormatException at click time, outside
		            		// the try of getView.
		            		i.putExtra("offerta_sconto", Integer.parseInt(offerta_sconto.get(myposition)));
		            		i.putExtra("offerta_scadenza", offerta_scadenza.get(myposition));
		            		i.putExtra("offerta_descrizione", offerta_descrizione.get(myposition));
		            		i.putExtra("offerta_condizioni", offerta_condizioni.get(myposition));
		            		i.putExtra("offerta_immagine", offerta_immagine_stringa.get(myposition));
		            		i.putExtra("offerta_titolo", offerta_titolo.get(myposition));
		            		i.putExtra("offerta_thumb", offerta_thumb_stringa.get(myposition));
		            		i.putExtra("offerta_inizio", offerta_inizio.get(myposition));
		            		i.putExtra("tipo", tipo);
		            		i.putExtra("pulsante", false);
		            		
		            		startActivity(i);
				       }
			    });
			    
			    TextView nome = (TextView) convertView.findViewById(R.id.offerta_nome);
			    nome.setText(offerta_titolo.get(position));
			    
			    ImageView immagine = (ImageView) convertView.findViewById(R.id.offerta_immagine);
			    immagine.setImageDrawable(offerta_thumb.get(position));

     			// The thumbnail is forced to a square whose side comes from the foto_profilo
     			// dimension.
     			immagine.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.foto_profilo),(int)getResources().getDimension(R.dimen.foto_profilo)));
			    
			    TextView prezzo = (TextView) convertView.findViewById(R.id.offerta_prezzo);
			    // fromHtml("&euro;") gives the euro sign. Concatenation turns it back into plain
			    // text.
			    prezzo.setText(offerta_prezzo.get(position)+Html.fromHtml("&euro;"));
			    
			    TextView sconto = (TextView) convertView.findViewById(R.id.offerta_sconto);
			    // The discount shows with a percent sign, so "20" displays as "20%".
			    sconto.setText(offerta_sconto.get(position)+"%");
			    
			    TextView risparmio = (TextView) convertView.findViewById(R.id.offerta_risparmio);
			    risparmio.setText(offerta_risparmio.get(position)+Html.fromHtml("&euro;"));
			    
			    // The expiry is expected as yyyy-MM-dd and is shown as dd/MM/yy.
			    String format = "yyyy-MM-dd";
			    SimpleDateFormat sdf = new SimpleDateFormat(format);
			    String dateString = offerta_scadenza.get(position);
			    Date date = null;
				try {
					date = sdf.parse(dateString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			    // If the date fails to parse, date stays null and the expiry is left empty.
			    if(date != null){
			    Calendar myCalendar = Calendar.getInstance();
			    myCalendar.setTime(date);
			    
			    TextView scadenza = (TextView) convertView.findViewById(R.id.offerta_scadenza);
			    // Day and month are zero-padded: day 7 becomes "07", and month index 2 becomes 3
			    // and then "03" because Calendar.MONTH counts from zero. substring(2,4) keeps the
			    // last two digits of a four-digit year.
			    String daystring = (myCalendar.get(Calendar.DAY_OF_MONTH))+"";
				int day = myCalendar.get(Calendar.DAY_OF_MONTH);
				if(day<10){
					daystring="0"+daystring;
				}
				
				String monthstring =(myCalendar.get(Calendar.MONTH)+1)+"";
				int month = myCalendar.get(Calendar.MONTH)+1;
				if(month<10){
					monthstring="0"+monthstring;
				}
				
				String yearstring = (myCalendar.get(Calendar.YEAR))+"";
			    yearstring = yearstring.substring(2,4);

			    scadenza.setText(daystring+"/"+monthstring+"/"+yearstring);
			    }
			    
	    	}catch (ArrayIndexOutOfBoundsException e) {                     
			    Log.e(TAG, "voto:outofbound");
			} catch (IndexOutOfBoundsException e) {                     
			    Log.e(TAG, "voto:outofbound");
			}
		    
	    	// When offers are not wanted, each row exists but is hidden.
	    	if(offerte == false){
	    		convertView.setVisibility(View.GONE);
			}
	    	
			return convertView;

        }
    }
	
	/**
	 * Adapter over the review lists. It follows the same rules as the offer adapter: the count is
	 * recensione_id's size, and the other lists are read at the same position.
	 */
	public class ListRecensioniAdapter extends BaseAdapter {

		public ListRecensioniAdapter(Context c) {
			
	    }
		
	    public int getCount() {
	        return recensione_id.size();
	    }

	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Every call makes a new holder and a new row, tags the row with the holder and
	    	// records its position.
	    	ViewHolder holder = new ViewHolder();
			    
	    	try{
			    convertView = getLayoutInflater().inflate(R.layout.struttura_recensione_row, null);
		    	holder.thumbnail = (ImageView) convertView.findViewById(R.id.utente_foto);
		    	convertView.setTag(holder);
		    	holder.position = position;
			    
			    convertView.setClickable(true);
			    Log.d(TAG,"position:"+position);
			    final int myposition = position;

    			// The same view as holder.thumbnail. It always shows the default user image at the
    			// thumb_profilo size, and tapping it opens the reviewer's profile by id and name.
    			RoundedImageView immagine = (RoundedImageView) convertView.findViewById(R.id.utente_foto);
    			
    			immagine.setImageDrawable(getResources().getDrawable(R.drawable.user_default));
    			immagine.setLayoutParams(new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.thumb_profilo),(int)getResources().getDimension(R.dimen.thumb_profilo)));
		      	
			    immagine.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent i = new Intent(StrutturaActivity.this,ProfiloActivity.class);
						i.putExtra("utente_id", recensione_utente_id.get(myposition));
						i.putExtra("utente_nome", recensione_utente_nome.get(myposition));
						startActivity(i);
					}
					
				});
			    
			    TextView utente_tot = (TextView) convertView.findViewById(R.id.utente_tot_recensioni);
			    utente_tot.setText(recensione_utente_tot.get(position)+"");
			     
			    TextView titolo = (TextView) convertView.findViewById(R.id.recensione_titolo);
			    titolo.setText(recensione_titolo.get(position));
			    
			    ImageView voto_1 = (ImageView) convertView.findViewById(R.id.voto_1);
			    ImageView voto_2 = (ImageView) convertView.findViewById(R.id.voto_2);
			    ImageView voto_3 = (ImageView) convertView.findViewById(R.id.voto_3);
			    ImageView voto_4 = (ImageView) convertView.findViewById(R.id.voto_4);
			    ImageView voto_5 = (ImageView) convertView.findViewById(R.id.voto_5);
			    
			    // The review's own rating goes through the same rounding and star rules as the
			    // header in setStrutturaUI, for example a 4.7 review shows five full stars.
			    double media = recensione_voto.get(position);
				int intero= (int)Math.abs(media);
				float decimali = (float)(media-intero);
				float add;
				if(decimali<0.33){
					add=0;
                }else if(decimali>=0.33 && decimali<0.66){
                	add=(float) 0.5;
                }else{
                	add=(float) 1;
                }
				media = intero+add;
				Log.d(TAG,"add:"+media);
				int k = 1;
				if(media<0){
					voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}else{
					if(media-0==0.5){
						voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
					}else if(media<k){
						voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					}else{
						voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					}
				}
				k=2;
				if(media<1){
					voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}else{	
					if(media-1==0.5){
						voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
					}else if(media<k){
						voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					}else{
						voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					}
				}
				k=3;
				if(media<2){
					voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}else{	
					if(media-2==0.5){
						voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
					}else if(media<k){
						voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					}else{
						voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					}
				}
				k=4;
				if(media<3){
					voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}else{
					if(media-3==0.5){
						voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
					}else if(media<k){
						  voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					}else{
						  voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					}
				}
				k=5;
				if(media<4){
					voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				}else{
					if(media-4==0.5){
						voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
					}else if(media<k){
						voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
					}else{
						voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
					}
				}

			    TextView data = (TextView) convertView.findViewById(R.id.recensione_data);
			    Log.d(TAG,TAG+recensione_periodo.get(position)+"");
			    // When the period equals the review date or is "0000-00-00", the row shows day,
			    // short Italian month name and year from the review's timestamp; otherwise it
			    // shows only month and year from the period. The day is not zero-padded here.
			    if(recensione_data.get(position).equals(recensione_periodo.get(position)) || recensione_periodo.get(position).equals("0000-00-00")){
				    String format = "yyyy-MM-dd HH:mm:ss";
				    SimpleDateFormat sdf = new SimpleDateFormat(format);
				    String dateString = recensione_data.get(position);
				    // A date that fails to parse throws ParseException, which is caught at the end
				    // of the method; the date and text stay unset and the row is still returned.
				    Date date = sdf.parse(dateString);
				    Calendar myCalendar = Calendar.getInstance();
				    myCalendar.setTime(date);

				    data.setText(myCalendar.get(Calendar.DAY_OF_MONTH)+"-"+myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
				    
			    }else{
				    String format = "yyyy-MM-dd";
				    SimpleDateFormat sdf = new SimpleDateFormat(format);
				    String dateString = recensione_periodo.get(position);
				    
					Date date = sdf.parse(dateString);
					
				    Calendar myCalendar = Calendar.getInstance();
				    myCalendar.setTime(date);
				    
				    data.setText(myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
		        
		    }
		    
		    TextView testo = (TextView) convertView.findViewById(R.id.recensione_testo);
		    
		    String testoAbbr = recensione_testo.get(position);
		    // The review text is set in full, with no shortening.
		    testo.setText(testoAbbr);
			    
	    	}catch (ArrayIndexOutOfBoundsException e) {                              
			    Log.e(TAG, "voto:outofbound");
			} catch (IndexOutOfBoundsException e) {                     
			    Log.e(TAG, "voto:outofbound");
			} catch (ParseException e) {
				e.printStackTrace();
			}


			return convertView;
        }
    }

}
