/*
 * Shows one offer's details from the values passed in the launching intent. onCreate wires the
 * drawer and header buttons, copies the extras into fields, and starts a background thread that
 * downloads the offer image and hands it to the main thread. It then fills the text views at once
 * with the title, formatted prices, discount and expiry date. goToStruttura opens the related
 * structure's page, using the structure id and type kept from the intent.
 */
package galverex.tuttovegan;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class OffertaActivity extends BaseActivity{
	
	private static String TAG = "OffertaActivity";
	private int offerta_id;
	private int struttura_id;
	/**
	 * Structure type from the launching intent, passed on unchanged to StrutturaActivity in
	 * goToStruttura.
	 */
	private int tipo;
	private double offerta_prezzo;
	private double offerta_prezzo_pieno;
	private double offerta_risparmio;
	private int offerta_sconto;
	private String offerta_scadenza;
	private String offerta_descrizione;
	private String offerta_condizioni;
	private String offerta_immagine;
	private String offerta_titolo;
	private String offerta_thumb;
	private ImageView offerta_immagine_field;
	private TextView offerta_titolo_field;
	private TextView offerta_prezzo_field;
	private TextView offerta_risparmio_field;
	private TextView offerta_sconto_field;
	private TextView offerta_fine_field;
	private TextView offerta_descrizione_field;
	private TextView offerta_condizioni_field;
	private TextView offerta_prezzo_pieno_field;
	private Button user_menu_icon;
	private LinearLayout home_icon;
	/**
	 * Taken from the "pulsante" extra: true shows the button leading to the structure, false
	 * removes it from the layout entirely.
	 */
	private boolean pulsante;
	private Button struttura_pulsante;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offerta);
		super.onCreateDrawer();
		user_menu_icon=(Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		home_icon=(LinearLayout) findViewById(R.id.home_icon);
		if (home_icon != null) {
			home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
			        Intent i = new Intent(OffertaActivity.this, MenuActivity.class);
			        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(i);
				}
			});
		}

		
		offerta_immagine_field=(ImageView) findViewById(R.id.offerta_immagine);
		offerta_titolo_field=(TextView) findViewById(R.id.offerta_titolo);
		struttura_pulsante=(Button) findViewById(R.id.struttura_pulsante);
		offerta_prezzo_field=(TextView) findViewById(R.id.offerta_prezzo);
		offerta_risparmio_field=(TextView) findViewById(R.id.offerta_risparmio);
		offerta_sconto_field=(TextView) findViewById(R.id.offerta_sconto);
		offerta_fine_field=(TextView) findViewById(R.id.offerta_fine);
		offerta_descrizione_field=(TextView) findViewById(R.id.offerta_descrizione);
		offerta_condizioni_field=(TextView) findViewById(R.id.offerta_condizioni);
		offerta_prezzo_pieno_field=(TextView) findViewById(R.id.offerta_prezzo_pieno);
		
		// The screen cannot open without its extras: a missing bundle, or a price string that is
		// absent or not a decimal number, makes these reads throw.
		Bundle extras = getIntent().getExtras();
		offerta_id=extras.getInt("offerta_id");
		struttura_id=extras.getInt("struttura_id");
		offerta_prezzo=Double.valueOf(extras.getString("offerta_prezzo"));
		offerta_risparmio=Double.valueOf(extras.getString("offerta_risparmio"));
		offerta_sconto=extras.getInt("offerta_sconto");
		offerta_scadenza=extras.getString("offerta_scadenza");
		offerta_descrizione=extras.getString("offerta_descrizione");
		offerta_condizioni=extras.getString("offerta_condizioni");
		offerta_immagine=extras.getString("offerta_immagine");
		offerta_titolo=extras.getString("offerta_titolo");
		offerta_thumb=extras.getString("offerta_thumb");
		// The full price is not received but rebuilt from the two extras, e.g. price 15.0 plus
		// saving 5.0 gives 20.0.
		offerta_prezzo_pieno=offerta_prezzo+offerta_risparmio;
		pulsante=extras.getBoolean("pulsante");
		tipo=extras.getInt("tipo");
		
		// Android does not allow network reads on the main thread, so the image is fetched on its
		// own thread while the text fields below are filled straight away. The image therefore
		// appears later, or not at all.
		final Thread immagine = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL immagine_u = new URL(offerta_immagine);
					Drawable immagine_d1 = Drawable.createFromStream(immagine_u.openStream(), "src");
					// createFromStream returns null when the bytes cannot be decoded, and the
					// image view then keeps whatever the layout gave it.
					if (immagine_d1 == null)
						return;
					final Drawable immagine_d=immagine_d1;
					// Views may only be changed on the main thread, so the decoded drawable is
					// handed back through runOnUiThread.
					runOnUiThread(new Runnable() {
						@Override public void run() {
					        //this code will be executed on the main thread
							BitmapDrawable bd=(BitmapDrawable)immagine_d;
							bd.getBitmap().getWidth();
							bd.getBitmap().getHeight();
							offerta_immagine_field.setImageDrawable(immagine_d);
							// CENTER_CROP scales the image to fill the view and trims the overflow
							// while keeping its proportions.
							offerta_immagine_field.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					});
				} catch (MalformedURLException e) {
					Log.d(TAG, "problemi1");
					e.printStackTrace();
				} catch (IOException e) {
					Log.d(TAG, "problemi2");
					e.printStackTrace();
				}
			}
		});
		immagine.start();
		
		offerta_titolo_field.setText(offerta_titolo);
		if(pulsante)
			struttura_pulsante.setVisibility(View.VISIBLE);
		else
			struttura_pulsante.setVisibility(View.GONE);		
		// %.2f follows the device locale. Where the decimal separator is a comma, whole amounts
		// lose their decimals: 12.0 becomes "12,00" and then "12", while 12.5 stays "12,50". With
		// a dot separator nothing is stripped.
		offerta_prezzo_field.setText(String.format("%.2f", offerta_prezzo).replace(",00", "") + " " + Html.fromHtml("&euro;"));
		offerta_risparmio_field.setText(String.format("%.2f", offerta_risparmio).replace(",00", "") + " " + Html.fromHtml("&euro;"));
		offerta_sconto_field.setText(offerta_sconto + "%");
		// The expiry is expected as year-month-day, and it is shown below as day/month/two-digit
		// year.
		String format = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(format);
	    String dateString = offerta_scadenza;   
	    Date date = null;
		try {
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// An expiry that does not parse leaves the date field empty.
		if(date != null){
	    Calendar myCalendar = Calendar.getInstance();
		myCalendar.setTime(date);

		// Day and month are zero-padded to two digits. Calendar.MONTH counts from 0, so day 7 of
		// the third month gives "07" and "03".
		String daystring=""+myCalendar.get(Calendar.DAY_OF_MONTH);
		if(myCalendar.get(Calendar.DAY_OF_MONTH)<10)
			daystring="0"+daystring;
		String monthstring=(myCalendar.get(Calendar.MONTH)+1)+"";
		if((myCalendar.get(Calendar.MONTH)+1)<10)
			monthstring="0"+monthstring;
		// Only the third and fourth characters of the year are kept, which gives a two-digit year
		// for a four-digit one.
		String yearstring=(myCalendar.get(Calendar.YEAR)+"").substring(2,4);
		offerta_fine_field.setText(daystring+"/"+monthstring+"/"+yearstring);
		}
		offerta_descrizione_field.setText(offerta_descrizione);
		offerta_condizioni_field.setText(offerta_condizioni);
		// Unlike the two amounts above, the full price always keeps both decimals.
		offerta_prezzo_pieno_field.setText(String.format("%.2f", offerta_prezzo_pieno) + " " + Html.fromHtml("&euro;"));
		

	}
	
	
	
	/**
	 * Opens the structure page for this offer, passing the stored id and type along with offerte
	 * set to false.
	 */
	public void goToStruttura(View v) {
		Intent i = new Intent(this, StrutturaActivity.class);
		i.putExtra("struttura_id", struttura_id);
		i.putExtra("tipo", tipo);
		i.putExtra("offerte", false);
		startActivity(i);

	}

}
