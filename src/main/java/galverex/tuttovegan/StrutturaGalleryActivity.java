/*
 * Shows a grid of photos for one place, fetched from a server endpoint. onCreate reads the place
 * id from the intent extras and calls init, which, when the device is online, posts the id on a
 * background task. The task parses each non-empty response line as a JSON array into three
 * parallel lists (full-size URLs, captions, user ids) and an array of grid thumbnail URLs. When
 * the request went through, onPostExecute attaches ImageAdapter, which loads each cell's image on
 * its own thread; otherwise it shows an error dialog. Tapping a cell hands the three lists and a
 * one-based index to StrutturaPhotoActivity.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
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

public class StrutturaGalleryActivity extends BaseActivity {

	private static String TAG="StrutturaGalleryActivity";
	
	private int struttura_id;
	private String struttura_nome;
	private String struttura_tipo;
	private GridView gridview;
	private LinearLayout home_icon;
	private Button user_menu_icon;
	
	/**
	 * The three lists are parallel: index i of each describes the same photo, in the order the
	 * JSON array lists them, and all three are passed unchanged to the photo viewer.
	 */
	private ArrayList<String> mFotoIds = new ArrayList<String>();
	private ArrayList<String> mFotoTexts = new ArrayList<String>();
	private ArrayList<Integer> mFotoUtenti = new ArrayList<Integer>();
	
	/**
	 * Grid cell i shows mThumbIds[i]; it stays null until a response is parsed, which getCount
	 * treats as an empty grid.
	 */
	private String[] mThumbIds;
		
	private ImageAdapter myImageAdapter;

	// The gallery's endpoint, its id field and its image folders: EventoGalleryActivity sets an
	// event's.
	protected String galleria_api = "/estraigalleriastruttura.php";
	protected String galleria_campo_id = "idstruttura";
	protected String galleria_img = "/IMG_STRUTTURE_PUBLIC";
	protected String galleria_thumb = "/THUMB_STRUTTURE_PUBLIC";
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.struttura_gallery);
		super.onCreateDrawer();

		user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		if (home_icon != null)
		{
			home_icon.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
	
					Intent i = new Intent(StrutturaGalleryActivity.this, MenuActivity.class);
					i.setFlags(i.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		

		gridview = (GridView)findViewById(R.id.gridview);
		
		// The launching intent has to carry these extras; getInt yields 0 when struttura_id is
		// absent.
		Bundle extras = getIntent().getExtras();
		
		struttura_id   = extras.getInt("struttura_id");
		struttura_nome = extras.getString("struttura_nome");
		struttura_tipo = extras.getString("struttura_tipo");

        
		init();
	}

	private void init() {
	
		
		Global globale = (Global)getApplication();
		
		// Offline, no request is made and the grid stays empty, with only a toast shown.
		if(globale.isOnline())
		{
			new AsyncTask<Integer, HttpResponse, HttpResponse>()
			{
				// Shown in onPreExecute and dismissed in both branches of onPostExecute, so it
				// closes whether the request succeeded or not.
				ProgressDialog progressDialog;
				
				@Override
				protected void onPreExecute()
				{
					 progressDialog = ProgressDialog.show(StrutturaGalleryActivity.this, "", "Caricamento...");
				}
	
				
				@Override
				protected org.apache.http.HttpResponse doInBackground(Integer... params) {
				
						// Only a failed request returns null, which onPostExecute takes as the
						// error case; a non-null response shows the grid even if parsing stopped
						// early.
						HttpResponse httpResponse = null;
						
						try {
							
							
							String APIurl = Global.TUTTOVEGAN_PATH+galleria_api;
							
							HttpClient httpclient = ((Global)getApplication()).getNewHttpClient();
		
							HttpPost httpPost = new HttpPost(APIurl);
							
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2); 
							
							// The id is sent as the form field galleria_campo_id ("idstruttura" for a place).
							nameValuePairs.add(new BasicNameValuePair(galleria_campo_id, new StringBuilder(String.valueOf(struttura_id)).toString())); 

							httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							
							httpResponse = httpclient.execute(httpPost);
						
						} catch (MalformedURLException e) {
							e.printStackTrace();
							return null;
						} catch (IOException e) {
							e.printStackTrace();
							return null;
						}
						
						// once the request succeeded, read errors still return the response
						try {
							
						    // The body is read as UTF-8 line by line, and each non-empty line must
						    // be a complete JSON array on its own.
						    BufferedReader r = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"));
							
							for(;;)
							{
								String riga = r.readLine();
		
								if (riga == null) 
									break;
		
								if (riga.equals(""))
								{
									//do nothing
								}
								else
								{
									Log.d(TAG, "ritorna:"+riga);
									
									JSONArray ja = new JSONArray(riga);

									
									// The array is sized to this line's entries, so getCount
									// matches the number of photos in the array.
									mThumbIds = new String[ja.length()];
									
									for(int i=0; i<ja.length(); i++)
									{
										JSONObject jo = (JSONObject) ja.get(i);

										String path_image = Global.TUTTOVEGAN_PATH + galleria_img;
										// The grid URL depends on the uploader: an entry with
										// idutente 7 and foto "a.jpg" is shown from galleria_thumb
										// + "/a.jpg", while idutente 0 uses galleria_img; the
										// full-size URL in mFotoIds always uses galleria_img.
										if (jo.getInt("idutente") > 0)
											path_image = Global.TUTTOVEGAN_PATH + galleria_thumb;

										mThumbIds[i] = path_image + "/" +  jo.getString("foto");
										mFotoIds.add(Global.TUTTOVEGAN_PATH+galleria_img+"/"+jo.getString("foto"));	
										// The uploader name is kept for every photo but only
										// displayed when idutente is greater than 0.
										mFotoTexts.add(jo.getString("nomeutente"));
										mFotoUtenti.add(jo.getInt("idutente"));
										
										
									}
									
								
								}
								
								
									
							}
						
						} catch (JSONException e) {
							e.printStackTrace();
							// keep only the photos whose fields were all read
							int n = mFotoUtenti.size();
							while (mFotoIds.size() > n) mFotoIds.remove(mFotoIds.size() - 1);
							while (mFotoTexts.size() > n) mFotoTexts.remove(mFotoTexts.size() - 1);
							if (mThumbIds != null && mThumbIds.length > n)
								mThumbIds = Arrays.copyOf(mThumbIds, n);
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						return httpResponse;
					
				}
				
		
				@Override
				protected void onPostExecute(HttpResponse result)
				{
					if(result!=null)
					{
						myImageAdapter = new ImageAdapter(StrutturaGalleryActivity.this);
				    	  
						
					    gridview.setAdapter(myImageAdapter);
					      
				       
					    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					        	// The viewer's photo_id is one-based, so tapping the first cell
					        	// (position 0) sends 1.
					        	goToImage(position+1);
					        }
					    });
						
						progressDialog.dismiss();
					}
					else
					{
						progressDialog.dismiss();
						
			   			CharSequence okButton = "OK";
			   			AlertDialog.Builder resultAlert = new AlertDialog.Builder(StrutturaGalleryActivity.this);
			   			resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
			   			resultAlert.setNeutralButton(okButton, new DialogInterface.OnClickListener() {
			   	           @Override					   	   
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
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * All three lists travel as intent extras together with the index, so the viewer needs no
	 * further request.
	 */
	public void goToImage(int i)
	{
		Intent intent = new Intent(this, StrutturaPhotoActivity.class);
		intent.putStringArrayListExtra("arrayFoto", mFotoIds);
		intent.putStringArrayListExtra("arrayTexts", mFotoTexts);
		intent.putIntegerArrayListExtra("arrayUtenti", mFotoUtenti);
		intent.putExtra("photo_id", i);
		startActivityForResult(intent, 1);
	}

	public class ImageAdapter extends BaseAdapter {
        
		private Context mContext;
        
        public ImageAdapter(Context c) {
        	mContext = c;
        }
        
        /**
         * Before the response is parsed mThumbIds is null, and the grid then reports zero cells.
         */
        public int getCount() {
            return mThumbIds == null ? 0 : mThumbIds.length;
        }
        
        /**
         * The adapter works by position only; getItem and getItemId carry no data.
         */
        public Object getItem(int position) {
            return null;
        }
        
        public long getItemId(int position) {
            return 0;
        }
        
        public View getView(final int position, View convertView, ViewGroup parent) {
       
        	View view = getLayoutInflater().inflate(R.layout.struttura_gallery_griditem, null);

        	final SquareImageView imageView = (SquareImageView)view.findViewById(R.id.picture);
        	imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        	imageView.setAdjustViewBounds(true);
        	imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(0, 0, 0, 0);
            
        	final TextView imageText = (TextView)view.findViewById(R.id.text);

            final int myposition = position;
            
        	// The image is fetched off the UI thread, and views are touched only inside
        	// runOnUiThread.
        	Thread thread = new Thread(new Runnable() {
            	
    			public void run() {
    				URL immagine_u;
    				Drawable immagine_d1 = null;
    				try {
    					// If the URL or the stream fails, immagine_d1 stays null and the cell is
    					// given a null drawable, leaving it blank.
    					immagine_u = new URL(mThumbIds[myposition]);
    					immagine_d1 = Drawable.createFromStream(immagine_u.openStream(), "src");

    				} catch (MalformedURLException e) {
    					e.printStackTrace();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			
    				final Drawable immagine_d = immagine_d1;

    				runOnUiThread(new Runnable() {
    					public void run() {
							
						imageView.setImageDrawable(immagine_d);
						
						imageView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
						imageView.setAdjustViewBounds(true);
						
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						imageView.setPadding(0, 0, 0, 0);
						        	
						// Cells for photos with user id 0 or less hide the caption view entirely
						// rather than showing empty text.
						if (mFotoUtenti.get(myposition) > 0)
						{
							imageText.setText(mFotoTexts.get(myposition));
						}
						else
						{
							imageText.setVisibility(View.GONE);
						}
						
    				}
    			});
    		}
    	   	
    	});
    		
    	thread.start();

            return view;
        }
    }
	
	
}
