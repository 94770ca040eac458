/*
 * Application subclass that holds process-wide state and builds the sliding side menu for
 * whichever activity last registered itself. An activity must call setActivityContext before
 * setMenu, because setMenu casts that context to Activity, attaches the menu to its window and
 * starts every menu target from it. setMenu reads the local database to choose between the
 * logged-in and guest rows. When a network is reported, it then posts to the backend in the
 * background and passes the reply to setMenuOfferte for the offers badge. Static fields carry a
 * navigation string and a visibility flag that any activity can read or change.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import galverex.tuttovegan.utils.RoundedImageView;

public class Global extends Application {

	/**
	 * Base address for backend calls; setMenu appends a script path to it. Being public, static
	 * and not final, it can be reassigned from any class.
	 */
	public static String TUTTOVEGAN_PATH	= "http://www.app-backend.example/API";

	/**
	 * Process-wide navigation label, read and written only through the static accessors below; it
	 * starts as an empty string.
	 */
	public static String navigation="";
	/**
	 * Changed only by activityResumed and activityPaused, so it depends on activities calling them
	 * from their own lifecycle callbacks; false until the first resume.
	 */
	private static boolean activityVisible;
	/**
	 * Database helper bound to this Application; setMenu asks it for the login state, photo and
	 * username.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);  
	public Location currentLocation;
	private LocationManager locationManager;
	private final String TAG="global";
	private HttpParams httpParameters;
	/**
	 * Activity that receives the menu and starts every screen opened from it; null until
	 * setActivityContext runs, and setMenu needs it to be an Activity.
	 */
	private Context currentContext = null;
	/**
	 * Holds the menu from the most recent setMenu call; each call builds a new one instead of
	 * reusing it.
	 */
	public SlidingMenu menu = null;
	
    @Override
    public void onCreate(){
        super.onCreate();
        Log.d("application", "application create");
    }
    
    public static void setNavigation(String givennavigation){
    	Log.d("application", "given navigation "+givennavigation);
    	navigation = givennavigation;
    }
    public static String getNavigation(){
    	Log.d("application", "given navigation "+ navigation);
    	return navigation; 
    }
    /**
     * Returns the flag as last written, with no count of started activities. If one activity
     * pauses after the next has resumed, the flag reads false while a screen is showing.
     */
    public static boolean isActivityVisible() {
    	Log.d("application", "application_status stato:"+activityVisible);    	
        return activityVisible;
    }

    public static void activityResumed() {
    	Log.d("application", "application_status resume");
        activityVisible = true;
    }

    public static void activityPaused() {
    	Log.d("application", "application_status pause");
        activityVisible = false;
    }    
    
    /**
     * True when the platform reports an active network that is connected or connecting, and false
     * when there is none. It does not check that the backend answers.
     */
    public boolean isOnline(){
    	ConnectivityManager cm =
    		(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Each activity calls this before setMenu so menu clicks start their targets from the activity
     * now on screen.
     */
    public void setActivityContext(Context context){
    	currentContext = context;
    }
    
    public Context getActivityContext(){
    	return currentContext;
    }
    
    /**
     * Rebuilds the whole menu for currentContext. It configures and attaches the menu, inflates
     * its layout, shows the user header and account rows according to the login state, and binds
     * each row to an Intent. Last, when online, it starts the offers count request.
     */
    public void setMenu(){

    	menu = null;
    	menu = new SlidingMenu(currentContext);
    	menu.setMode(SlidingMenu.LEFT);
		// Margin touch mode opens the menu only by a swipe from the screen edge; shadow width and
		// behind offset share one dimension resource.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.centodp);
		menu.setBehindOffsetRes(R.dimen.centodp);
		menu.setFadeDegree(0.35f);
		// SLIDING_WINDOW moves the whole activity window, not only its content view; the cast
		// throws if currentContext is not an Activity.
		menu.attachToActivity((Activity) currentContext, SlidingMenu.SLIDING_WINDOW);
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			
			@Override
			public void onOpen() {
				// hide the soft keyboard when the menu opens
				if(((Activity) currentContext).getCurrentFocus()!=null){
					// The focused view is looked up again here to get its window token; the null
					// check above keeps this lookup from failing.
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(((Activity) currentContext).getCurrentFocus().getApplicationWindowToken(), 0);
				}
			
			}			
		});
		// The layout has to be inflated before the findViewById calls below, which look up rows
		// inside it.
		menu.setMenu(R.layout.menu);
		
		LinearLayout dati_utente	=(LinearLayout) menu.findViewById(R.id.dati_utente);
		RoundedImageView thumb_utente	=	(RoundedImageView) menu.findViewById(R.id.thumb_utente);
		TextView nome_utente		=(TextView) menu.findViewById(R.id.nome_utente);
		
		// A value above zero means a user is logged in. The header then shows the stored photo and
		// username and opens the profile when tapped.
		if(mydb.getUtenteLogged()>0){
			byte[] thumb	=	mydb.getUtenteFoto();
			// Without a stored photo, the image view keeps the picture and size set in the layout.
			if(thumb!=null){
				Bitmap bmp = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
				thumb_utente.setImageBitmap(bmp);
				// Both sides take the thumbnail dimension, which getDimension returns as float
				// pixels and the cast truncates, so 96.7 becomes 96.
				thumb_utente.setLayoutParams(new LinearLayout.LayoutParams((int) this.getResources().getDimension(R.dimen.thumb_profilo), (int) this.getResources().getDimension(R.dimen.thumb_profilo)));
			}
			nome_utente.setText(mydb.getUtenteUsername());
			dati_utente.setVisibility(View.VISIBLE);
			dati_utente.setClickable(true);
			dati_utente.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(currentContext, ProfiloActivity.class);
					currentContext.startActivity(intent);
				}
			});

		}else{
			// Guest state: the header is hidden and has no listener, so it cannot lead to the
			// profile screen.
			dati_utente.setVisibility(View.GONE);
			dati_utente.setClickable(false);
			dati_utente.setOnClickListener(null);
		}
		
		RelativeLayout ricette		=	(RelativeLayout) menu.findViewById(R.id.recipes_menu);
		ricette.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, CategoriesActivity.class);
				// With CLEAR_TOP, if the target is already in the task's back stack, the
				// activities above it are finished and the task returns to it, so no second copy
				// is stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
				
			}
		});
		
		RelativeLayout favourites	=	(RelativeLayout) menu.findViewById(R.id.favourites_menu);
		favourites.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, FavouritesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
				
			}
		});
		
		RelativeLayout search		=	(RelativeLayout) menu.findViewById(R.id.search_menu);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, SearchActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
				
			}
		});
		
		RelativeLayout timer		=	(RelativeLayout) menu.findViewById(R.id.timer_menu);
		timer.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, TimerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
				
			}
		});
		
		RelativeLayout shopping		=	(RelativeLayout) menu.findViewById(R.id.shopping_menu);
		shopping.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, ShoppingListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
				
			}
		});
		
		RelativeLayout cerca		=	(RelativeLayout) menu.findViewById(R.id.cerca);
		cerca.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, StruttureCategoriesActivity.class);
				// The navigation and sezione extras choose the listing mode: here "cerca" with an
				// empty section, while the two vegan-ok rows further down pass "veganok".
				intent.putExtra("navigation", "cerca");
				intent.putExtra("sezione", "");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
			}
		});
		
		RelativeLayout cerca_nome		=	(RelativeLayout) menu.findViewById(R.id.cerca_nome);
		cerca_nome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, CercaStrutturaNomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
			}
		});
		
		RelativeLayout vicino		=	(RelativeLayout) menu.findViewById(R.id.vicino);
		vicino.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, StruttureCategoriesActivity.class);
				intent.putExtra("navigation", "vicino");
				intent.putExtra("sezione", "");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
			}
		});
		
		RelativeLayout elenco_strutture		=	(RelativeLayout) menu.findViewById(R.id.elenco);
		elenco_strutture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, StruttureCategoriesActivity.class);
				intent.putExtra("navigation", "all");
				intent.putExtra("sezione", "");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
			}
		});
		
		RelativeLayout preferiti		=	(RelativeLayout) menu.findViewById(R.id.preferiti);
		preferiti.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Favourites need a login. A logged-in user goes straight to the listing, and
				// anyone else goes to the login screen, which gets the same navigation extra.
				if(mydb.getUtenteLogged()>0){
					Intent intent = new Intent(currentContext, StruttureCategoriesActivity.class);
					intent.putExtra("navigation", "preferiti");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					currentContext.startActivity(intent);
				}else{
					Intent intent = new Intent(currentContext, LoginActivity.class);
					intent.putExtra("navigation", "preferiti");
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					currentContext.startActivity(intent);
				}
			}
		});
		
		RelativeLayout offerte		=	(RelativeLayout) menu.findViewById(R.id.offerte);
		offerte.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Like favourites, and unlike the search, nearby and list rows, offers pass no
				// sezione extra.
				Intent intent = new Intent(currentContext, StruttureCategoriesActivity.class);
				intent.putExtra("navigation", "offerte");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
			}
		});
		
		RelativeLayout cerca_veganok		=	(RelativeLayout) menu.findViewById(R.id.cerca_veganok);
		cerca_veganok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, StruttureCategoriesActivity.class);
				intent.putExtra("navigation", "cerca");
				intent.putExtra("sezione", "veganok");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
			}
		});
		
		RelativeLayout vicino_veganok		=	(RelativeLayout) menu.findViewById(R.id.vicino_veganok);
		vicino_veganok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, StruttureCategoriesActivity.class);
				intent.putExtra("navigation", "vicino");
				intent.putExtra("sezione", "veganok");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				currentContext.startActivity(intent);
			}
		});
		
		RelativeLayout login		=	(RelativeLayout) menu.findViewById(R.id.login_menu);
		login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Login, profile and logout are started without CLEAR_TOP, so each is pushed on
				// top of the current activity.
				Intent intent = new Intent(currentContext, LoginActivity.class);
				currentContext.startActivity(intent);
				
			}					
		});
		
		RelativeLayout profilo		=	(RelativeLayout) menu.findViewById(R.id.profilo_menu);
		profilo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, ProfiloActivity.class);
				currentContext.startActivity(intent);
				
			}
		});
		
		RelativeLayout logout		=	(RelativeLayout) menu.findViewById(R.id.logout_menu);
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(currentContext, LogoutActivity.class);
				currentContext.startActivity(intent);
				
			}
		});
		
		// Second check of the login state: a logged-in user sees the profile and logout rows, a
		// guest sees only the login row.
		if(mydb.getUtenteLogged()>0){
			login.setVisibility(View.GONE);
			profilo.setVisibility(View.VISIBLE);
			logout.setVisibility(View.VISIBLE);
		}else{
			login.setVisibility(View.VISIBLE);
			profilo.setVisibility(View.GONE);
			logout.setVisibility(View.GONE);
		}
		
		// The badge request runs only when a network is reported; offline, the badge keeps
		// whatever visibility the layout gives it.
		if(isOnline()){
			// fetch the number of offers for the menu badge
			new AsyncTask<Integer, HttpResponse, String>() {

				@Override
				protected void onPreExecute() {
				}
				@Override
				protected String doInBackground(Integer... params) {
					String result	=	null;
					try {
						String APIurl = TUTTOVEGAN_PATH+"/estraitotaleofferte.php";

						// Each request gets a new client with the long timeouts set in
						// getNewHttpClient.
						HttpClient httpClient	=	getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);				
						// The pair list is empty, so the POST carries an empty urlencoded body.
						request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						HttpResponse response = httpClient.execute(request);
						result	=	EntityUtils.toString(response.getEntity());

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();	
					}
					return result;
				}
				@Override
				protected void onPostExecute(String result) {
					if(result!=null){						
						// The body is a bare integer. Any other text (an error page), like a null
						// result after an I/O error, leaves the badge unchanged.
						try {
							// Runs on the main thread, so it may update the view. trim removes
							// surrounding whitespace: a body of "3\n" gives a badge of 3. The menu
							// field is read only when the reply arrives, so if setMenu has run
							// again meanwhile, the newer menu gets the badge.
							setMenuOfferte(Integer.parseInt(result.trim()));
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
			}.execute();
		}

    }
    
    /**
     * Returns the menu from the last setMenu call, or null before the first call.
     */
    public SlidingMenu getMenu(){
    	return menu;
    }
    
    /**
     * A positive count is shown as text, so 5 shows "5"; zero or a negative value hides the badge.
     * setMenu must have run first, since the badge is looked up inside menu.
     */
    public void setMenuOfferte(int offerte){
    	TextView offerte_menu_pallino	=	(TextView) menu.findViewById(R.id.offerte_menu_pallino);
    	if(offerte > 0){
    		offerte_menu_pallino.setText(""+offerte+"");
    		offerte_menu_pallino.setVisibility(View.VISIBLE);
    	}else{
    		offerte_menu_pallino.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Only the logout id has an action, which starts the logout screen from currentContext; any
     * other id does nothing.
     */
    public void fillLeftMenu(int itemId){
        switch (itemId) {
    	case R.id.logout_menu:
    		Intent intent = new Intent(currentContext, LogoutActivity.class);
			currentContext.startActivity(intent);
			break;
    	}
    }

    /**
     * Returns a new client on each call, with an 80 s connect timeout and a 160 s read timeout
     * (both values are in milliseconds), HTTP/1.1 and UTF-8 as the content charset.
     */
    public HttpClient getNewHttpClient() {
    	int timeoutConnection = 80000;
    	int timeoutSocket = 160000;
        
    	HttpParams params = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(params,
    			timeoutConnection);
    	HttpConnectionParams.setSoTimeout(params,
    			timeoutSocket);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        return new DefaultHttpClient(params);
    }
}
