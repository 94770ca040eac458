/*
 * Shows the reviews of one place, identified by the id and name passed in the launching Intent, as
 * a paged list with a "more" footer button. onCreate wires the header icons, footer and adapter,
 * then initRecensioni empties thirteen parallel lists and fetches the first page by HTTP POST;
 * moreRecensioni fetches the next page, keyed on the id of the last review already read. Each
 * background task only collects JSON objects, and on the UI thread aggiungiRecensioni appends one
 * value per field to every list, so index i in each list describes the same review. The adapter
 * reads those lists by position to build each row, rounding the rating to half stars and
 * formatting a date.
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

public class RecensioniListActivity extends BaseActivity{
	
	private static String TAG = RecensioniListActivity.class.getSimpleName();
	private Button 		 	user_menu_icon;
	private LinearLayout 	home_icon;
	
	private int		     	struttura_id;
	private String	 	 	struttura_nome;
	private TextView	 	struttura_nome_field;
	private ListView     	listview;
	private View	     	list_footer;
	
	private Button 		 	more_button;
	/**
	 * Parallel lists, one entry per review, appended in the same order by aggiungiRecensioni;
	 * getCount uses only recensione_id's size, so a row reads index position from every list and
	 * the lists are meant to stay the same length.
	 */
	private ArrayList<Integer>recensione_id 	= new ArrayList<Integer>();
	private ArrayList<Integer>recensione_struttura_id 	= new ArrayList<Integer>();
	private ArrayList<Integer>recensione_utente_id 	= new ArrayList<Integer>();
	private ArrayList<String>recensione_utente_nome = new ArrayList<String>();
	private ArrayList<String>recensione_testo 	= new ArrayList<String>();
	private ArrayList<String>recensione_titolo 	= new ArrayList<String>();
	private ArrayList<String>recensione_data 		= new ArrayList<String>();
	private ArrayList<String>recensione_periodo 	= new ArrayList<String>();
	private ArrayList<Double>recensione_voto		= new ArrayList<Double>();
	private ArrayList<String>recensione_voto_stringa		= new ArrayList<String>();
	private ArrayList<String>recensione_risposta 	= new ArrayList<String>();
	private ArrayList<Integer>recensione_utente_tot 	= new ArrayList<Integer>();
	private ArrayList<Integer>recensione_utente_foto_tot 	= new ArrayList<Integer>();
	
	private ListRecensioniAdapter   recensioniAdapter;
	
	/**
	 * Page size sent to the server as "limit"; a fetch that returns exactly this many reviews
	 * shows the more button (25 returned: visible, 12 returned: gone), since further reviews may
	 * exist.
	 */
	private int				limite = 25;
	/**
	 * Overwritten with each review's id as the response is read, so after a fetch it holds the id
	 * of the last review in the response; moreRecensioni sends it as "idpiuvecchio" to continue
	 * from there.
	 */
	private int 			idpiuvecchio=0;
	/**
	 * Count of reviews in the latest response only; each fetch resets it to 0 before reading.
	 */
	private int 			totalerecensioni=0;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recensioni_list);

		super.onCreateDrawer();
		
		user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		home_icon = (LinearLayout)findViewById(R.id.home_icon);
		if(home_icon!=null)
			home_icon.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(RecensioniListActivity.this,MenuActivity.class);
					// CLEAR_TOP returns to an existing MenuActivity in the back stack, finishing
					// the activities above it, instead of stacking another menu.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		listview = (ListView)findViewById(R.id.list);
		
		
		
		
		//Passaggio parametri
		Bundle extras = getIntent().getExtras();
		// The launching Intent must carry extras, or getExtras() returns null and this line
		// throws; a missing "struttura_id" reads as 0.
		struttura_id = extras.getInt("struttura_id");
		struttura_nome = extras.getString("struttura_nome");
		
		struttura_nome_field = (TextView)findViewById(R.id.struttura_nome);
		struttura_nome_field.setText(struttura_nome);
		
		LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		list_footer=inflater.inflate(R.layout.utente_footer, null,false);
		// The footer is added before setAdapter, an order older Android versions require for
		// footer views.
		listview.addFooterView(list_footer);
		more_button = (Button)list_footer.findViewById(R.id.more_button);
		//Elementi lista
		recensioniAdapter = new ListRecensioniAdapter(RecensioniListActivity.this);
		listview.setAdapter(recensioniAdapter);
		initRecensioni();
		
	}
	
	/**
	 * Clears every list first, so a reload starts from an empty list; when offline it only shows a
	 * toast and the list stays empty.
	 */
	private void initRecensioni(){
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
		if(((Global)getApplication()).isOnline()){
			new AsyncTask<Integer, HttpResponse, HttpResponse>(){
			
				ProgressDialog pd;
				// Filled on the background thread and handed over only in onPostExecute, so the
				// adapter's lists are changed only on the UI thread.
				ArrayList<JSONObject> righe = new ArrayList<JSONObject>();
				protected void onPreExecute(){
					pd = ProgressDialog.show(RecensioniListActivity.this,"","Caricamento...");
				}
				@Override
				protected HttpResponse doInBackground(Integer... value) {
					try
				    {
					
						String APIurl = Global.TUTTOVEGAN_PATH+"/estrairecensioni.php";
						HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						
						List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
						// Sends the page size and place id as form fields; the first page carries
						// no "idpiuvecchio".
						nameValuePairs.add(new BasicNameValuePair("limit",limite+""));
						nameValuePairs.add(new BasicNameValuePair("idstruttura",struttura_id+""));
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						HttpResponse rp = httpClient.execute(request);
						// A read or JSON error here is only logged and rp is still returned, so
						// onPostExecute treats the call as successful and shows whatever rows were
						// parsed before the failure.
						try {
							BufferedReader resreader = new BufferedReader(new InputStreamReader(rp.getEntity().getContent(), "UTF-8"));
							String line = "";
							totalerecensioni=0;
							
							// Each non-blank line of the body is parsed as a JSON array of review
							// objects; arrays on several lines are appended in order, and blank
							// lines are skipped.
							while ((line = resreader.readLine()) != null){
								Log.d(TAG,"line:"+line);
								if(line.equals(""))
									continue;
								JSONArray ja = new JSONArray(line);
								for(int i=0;i<ja.length();i++){
									JSONObject jo = (JSONObject) ja.get(i);
									righe.add(jo);
									idpiuvecchio = jo.getInt("idrecensione");
									totalerecensioni++;
								}
							}
						}
						catch(JSONException e) {e.printStackTrace();}	
						catch (UnsupportedEncodingException e1) {e1.printStackTrace();} 					
						catch (IllegalStateException e1) { e1.printStackTrace(); }
						catch (IOException e1) {e1.printStackTrace();}
						
						return rp;
					}
				    catch (MalformedURLException e){e.printStackTrace();} 
				    catch (IOException e1) {e1.printStackTrace();}
				    // Null only when building or executing the request failed; onPostExecute shows
				    // the error dialog for it.
				    return null;
				}
				@Override
				protected void onPostExecute(HttpResponse result) {
					Log.d(TAG,"voto:entrato");
					// Runs even when result is null; righe is then empty because the request
					// failed before any line was read.
					aggiungiRecensioni(righe);
					if(result!=null){
						
						recensioniAdapter.notifyDataSetChanged();
						// Full page means there may be more: the footer button is shown only when
						// the count equals limite.
						if(totalerecensioni==limite)
							more_button.setVisibility(View.VISIBLE);
						else
							more_button.setVisibility(View.GONE);
						if(result.equals("error")){
							more_button.setVisibility(View.GONE);
						}
						// The progress dialog is dismissed on both branches so it never stays on
						// screen after the task ends.
						pd.dismiss();
					}
					else{
						pd.dismiss();
						String ok = "OK";
						AlertDialog.Builder builder = new AlertDialog.Builder(RecensioniListActivity.this);
						builder.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						builder.setNeutralButton(ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                    
							}
				        });
				        AlertDialog alert = builder.create();
				        alert.show();
					}
				}
		     }.execute();
		}
		else
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
	}
	
	/** Copies the reviews a task read into the adapter's lists; called on the UI thread. */
	private void aggiungiRecensioni(List<JSONObject> righe){
		// getInt, getString or getDouble throw on a missing or mistyped key, which ends the whole
		// loop; later reviews in righe are not added.
		try {
			for(JSONObject jo : righe){
				recensione_id.add(jo.getInt("idrecensione"));
				recensione_struttura_id.add(jo.getInt("idstruttura"));
				recensione_utente_id.add(jo.getInt("idutente"));
				recensione_utente_nome.add(jo.getString("username"));
				recensione_testo.add(jo.getString("testo"));
				recensione_data.add(jo.getString("data"));
				recensione_periodo.add(jo.getString("periodo"));
				// The rating is stored both as a number and as its raw text; getView parses the
				// text form.
				recensione_voto.add(jo.getDouble("voto"));
				recensione_voto_stringa.add(jo.getString("voto"));
				recensione_titolo.add(jo.getString("titolo"));
				recensione_risposta.add(jo.getString("risposta"));
				recensione_utente_tot.add(jo.getInt("totalerecensionitotaliutente"));
				recensione_utente_foto_tot.add(jo.getInt("totalefotoutente"));
			}
		}
		catch(JSONException e) {e.printStackTrace();}
	}
	
	/**
	 * Unlike initRecensioni, clears nothing: the next page's reviews are appended after those
	 * already shown.
	 */
	public void moreRecensioni(View v){
		
		if(((Global)getApplication()).isOnline()){
			new AsyncTask<Integer, HttpResponse, HttpResponse>(){
			
				ProgressDialog pd;
				ArrayList<JSONObject> righe = new ArrayList<JSONObject>();
				protected void onPreExecute(){
					pd = ProgressDialog.show(RecensioniListActivity.this,"","Caricamento...");
				}
				@Override
				protected HttpResponse doInBackground(Integer... value) {
					try
				    {
					
						String APIurl = Global.TUTTOVEGAN_PATH+"/estrairecensionimore.php";
						HttpClient httpClient = ((Global)getApplication()).getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);
						
						List<NameValuePair> nameValuePairs=new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("limit",limite+""));
						nameValuePairs.add(new BasicNameValuePair("idstruttura",struttura_id+""));
						
						// Continuation key: the id of the last review read by the previous fetch.
						nameValuePairs.add(new BasicNameValuePair("idpiuvecchio",idpiuvecchio+""));
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						HttpResponse rp = httpClient.execute(request);
						try {
							BufferedReader resreader = new BufferedReader(new InputStreamReader(rp.getEntity().getContent(), "UTF-8"));
							String line = "";
							// Reset so the more-button test below counts only this page's reviews.
							totalerecensioni=0;
							
							while ((line = resreader.readLine()) != null){
								if(line.equals(""))
									continue;
								Log.d(TAG, TAG+"line: "+line);
								JSONArray ja = new JSONArray(line);
								for(int i=0;i<ja.length();i++){
									JSONObject jo = (JSONObject) ja.get(i);
									righe.add(jo);
									idpiuvecchio = jo.getInt("idrecensione");
									totalerecensioni++;
								}
							}
						}
						catch(JSONException e) {e.printStackTrace();}	
						catch (UnsupportedEncodingException e1) {e1.printStackTrace();} 					
						catch (IllegalStateException e1) { e1.printStackTrace(); }
						catch (IOException e1) {e1.printStackTrace();}
						
						return rp;
					}
				    catch (MalformedURLException e){e.printStackTrace();} 
				    catch (IOException e1) {e1.printStackTrace();}
				    return null;
				}
				@Override
				protected void onPostExecute(HttpResponse result) {
					if(result!=null){
						// Rows are appended only on success here; on failure the dialog is shown
						// and the list is unchanged.
						aggiungiRecensioni(righe);
						recensioniAdapter.notifyDataSetChanged();
						if(totalerecensioni==limite)
							more_button.setVisibility(View.VISIBLE);
						else
							more_button.setVisibility(View.GONE);
						if(result.equals("error")){
							more_button.setVisibility(View.GONE);
						}
						pd.dismiss();
					}
					else{
						pd.dismiss();
						String ok = "OK";
						AlertDialog.Builder builder = new AlertDialog.Builder(RecensioniListActivity.this);
						builder.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						builder.setNeutralButton(ok, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which) {
			                    dialog.dismiss();
			                    
							}
				        });
				        AlertDialog alert = builder.create();
				        alert.show();
					}
				}
		     }.execute();
		}
		else
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
	}


	
	//ListRecensioniAdapter
	public class ListRecensioniAdapter extends BaseAdapter{
		/**
		 * The context is not kept; all data comes from the outer activity's lists.
		 */
		public ListRecensioniAdapter(Context c){
		}
		@Override
		public int getCount() {
			// Row count follows recensione_id alone.
			return recensione_id.size();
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
			// A new holder and a freshly inflated row are made on every call, so no values from a
			// recycled row carry over.
			final ViewHolder holder = new ViewHolder();
			int myposition;
			try{
				convertView = getLayoutInflater().inflate(R.layout.struttura_recensione_row, null);
				
				//Impostazioni per l'immagine
				holder.thumbnail = (ImageView)convertView.findViewById(R.id.utente_foto);
				convertView.setTag(holder);
				holder.position = position;
				convertView.setClickable(true);
				
				Log.d(TAG,"position:"+position);
				
				// Copied into a local so the click listener below opens the profile of this row's
				// author.
				myposition = position;
				
				RoundedImageView immagine = (RoundedImageView)convertView.findViewById(R.id.utente_foto);
				
				// Each row shows the default user picture sized to the profile thumbnail
				// dimension.
				immagine.setImageDrawable(getResources().getDrawable(R.drawable.user_default));
				immagine.setLayoutParams(new  LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.thumb_profilo),(int)getResources().getDimension(R.dimen.thumb_profilo)));
				immagine.setClickable(true);
				immagine.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(RecensioniListActivity.this,ProfiloActivity.class);
						i.putExtra("utente_id", recensione_utente_id.get(myposition));
						i.putExtra("utente_nome", recensione_utente_nome.get(myposition));
						startActivity(i);
					}
				});
				
				TextView utente_tot = (TextView)convertView.findViewById(R.id.utente_tot_recensioni);
				utente_tot.setText(""+recensione_utente_tot.get(position));
				TextView titolo = (TextView)convertView.findViewById(R.id.recensione_titolo);
				titolo.setText(recensione_titolo.get(position));
				TextView risposta = (TextView)convertView.findViewById(R.id.recensione_risposta);
				// The reply is set and shown only when non-empty; otherwise the view keeps the
				// layout's own visibility.
				if(!recensione_risposta.get(position).equals("")){
					risposta.setText(recensione_risposta.get(position));
					risposta.setVisibility(View.VISIBLE);
				}
				ImageView voto_1 = (ImageView)convertView.findViewById(R.id.voto_1);
				ImageView voto_2 = (ImageView)convertView.findViewById(R.id.voto_2);
				ImageView voto_3 = (ImageView)convertView.findViewById(R.id.voto_3);
				ImageView voto_4 = (ImageView)convertView.findViewById(R.id.voto_4);
				ImageView voto_5 = (ImageView)convertView.findViewById(R.id.voto_5);
				
				
				//Arrotonda il voto al mezzo punto
				double media = Double.parseDouble(recensione_voto_stringa.get(position));
				int intero = (int)Math.abs(media);
				float decimali = (float)(media-intero);
				float add = 1;
				if(decimali<0.33)
					add = 0;
				else if(decimali>=0.33 && decimali<0.66)
					add = 0.5f;
				else
					add = 1;
				media = intero + add;		
				
				Log.d(TAG,"add:"+media);
				
				
				// Star k (1 to 5) is half when media equals k minus 0.5, empty when media is below
				// k, otherwise full; e.g. 3.5 gives stars 1 to 3 full, star 4 half, star 5 empty.
				// Exact equality holds because media is a whole number plus 0 or 0.5.
				if(media<0)
					voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else if(media-0==0.5)
					voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				else if(media<1)
					voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else
					voto_1.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));

				if(media<1)
					voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else if(media-1==0.5)
					voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				else if(media<2)
					voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else
					voto_2.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				
				if(media<2)
					voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else if(media-2==0.5)
					voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				else if(media<3)
					voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else
					voto_3.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				
				if(media<3)
					voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else if(media-3==0.5)
					voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				else if(media<4)
					voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else
					voto_4.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				
				if(media<4)
					voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else if(media-4==0.5)
					voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_midcheck));
				else if(media<5)
					voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_uncheck));
				else
					voto_5.setImageDrawable(getResources().getDrawable(R.drawable.voto_check));
				
				//Data
				TextView data = (TextView)convertView.findViewById(R.id.recensione_data);
				// When the period equals the date or is all zeros, shows day, short Italian month
				// name and year from the full timestamp; otherwise only month and year from the
				// yyyy-MM-dd period.
				if(recensione_data.get(position).equals(recensione_periodo.get(position)) || recensione_periodo.get(position).equals("0000-00-00")){
					String pattern = "yyyy-MM-dd HH:mm:ss";
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					String dateString = recensione_data.get(position);
					// A text not matching the pattern throws ParseException, caught below; the row
					// is returned with the fields set so far.
					Date date = sdf.parse(dateString);
					Calendar myCalendar = Calendar.getInstance();
			        myCalendar.setTime(date);
			        data.setText(myCalendar.get(Calendar.DAY_OF_MONTH)+"-"+myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
				}
				else{
					String pattern = "yyyy-MM-dd";
					SimpleDateFormat sdf = new SimpleDateFormat(pattern);
					String dateString = recensione_periodo.get(position);
					Date date = sdf.parse(dateString);
					Calendar myCalendar = Calendar.getInstance();
			        myCalendar.setTime(date);
					data.setText(myCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ITALIAN)+"-"+myCalendar.get(Calendar.YEAR));
				}
				
				TextView testo = (TextView)convertView.findViewById(R.id.recensione_testo);
				testo.setText(recensione_testo.get(position));
				
				
				
			}
			catch(ArrayIndexOutOfBoundsException e){
				Log.e(TAG,"voto:outofbound");
			}
			catch(IndexOutOfBoundsException e){
				Log.e(TAG,"voto:outofbound");
			}
			catch (ParseException e1) {	e1.printStackTrace(); }
			return convertView;
		}
	}
	
	//Caricamento delle miniature in background
	private static class ThumbnailTask extends AsyncTask<Object, Object, Object> {
	    /**
	     * Row position this download was started for, compared with the holder's current position
	     * before applying the image.
	     */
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
	    @Override
	    protected Object doInBackground(Object... params) {
	    	URL thumb_u = null;
			try { thumb_u = new URL(mUrl); }
			catch (MalformedURLException e) { e.printStackTrace(); }
			Drawable thumb_d = null;
			// Decodes the image straight from the URL's stream; an IOException leaves the result
			// null.
			try { thumb_d = Drawable.createFromStream(thumb_u.openStream(), "src"); } 
			catch (IOException e) { e.printStackTrace(); }
	        return thumb_d;
	    }

	    @Override
	    protected void onPostExecute(Object result) {
	        // Applies the image only if the holder still belongs to the same position, so a result
	        // arriving after the row was rebound to another review is dropped.
	        if (mHolder.position == mPosition) {
	            mHolder.thumbnail.setImageDrawable((Drawable)result);
	            mHolder.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(mDimen,mDimen));
	        }
	    }
	}

	/**
	 * Per-row state: the thumbnail view and the position it currently shows, which ThumbnailTask
	 * checks before setting an image.
	 */
	private static class ViewHolder {
		public ImageView thumbnail;
	    public int position;
	}
}
