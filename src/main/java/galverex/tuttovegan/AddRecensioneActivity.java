/*
 * Lets a signed-in user write and submit a review for a venue named in the launching intent, then
 * reports the outcome back to the caller as an activity result. onCreate wires the views, live
 * character counters for title and text, and a rating listener, and builds six month choices (the
 * current month and the five before it) that showDateSpinner offers. saveRecensione checks rating,
 * title and text length, then asks the user to accept a declaration before inviaRecensione posts
 * the form from a background task. The server's JSON reply decides which dialog is shown and which
 * result extras, if any, are returned before the activity finishes. Title and text are sent as
 * copied by the last save attempt, while rating and period are read from their fields when the
 * request is built.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRecensioneActivity extends BaseActivity {

    private static String TAG = "AddRecensioneActivity";

    private TextView struttura_nome;
    /**
     * Venue id and type from the launching intent, sent unchanged as idstruttura and tipo.
     */
    private int struttura_id;
    private String struttura_tipo;

    private EditText recensione_titolo, recensione_testo;
    private RatingBar rb;
    private Button user_menu_icon;
    private LinearLayout home_icon;

    /**
     * saved_periodo holds the yyyy-MM-01 string of the chosen month and starts as the current
     * month; final_titolo and final_testo are set in saveRecensione and read by the background
     * send.
     */
    private String saved_periodo, final_titolo, final_testo;
    /**
     * Last rating reported by the RatingBar; saveRecensione treats 0 as no rating given.
     */
    private float saved_voto = 0;
    /**
     * Parallel arrays: index i holds the display label and the yyyy-MM-01 value of the same month,
     * i months before the current one, so one dialog index selects both.
     */
    final String[] periodo_choices = new String[6];
    final String[] periodo_choices_date = new String[6];
    AlertDialog.Builder ab;
    private TextView periodo;
    private TextView periodo_label;

    private TextView titolo_caratteri;
    private TextView testo_caratteri;
    private ImageView testo_caratteri_ok;
    /**
     * The title counter counts down from 30; testo_chars is the same 50-character minimum that
     * saveRecensione enforces, so the text counter shows how many characters are still needed.
     */
    private int titolo_chars = 30;
    private int testo_chars = 50;

    /**
     * Local store read inside the background task for the username, password and user id sent with
     * the review.
     */
    private DatabaseHelper mydb = new DatabaseHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_recensione);
        super.onCreateDrawer();

        user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
        user_menu_icon.setOnClickListener(open_menu);

        home_icon = (LinearLayout)findViewById(R.id.home_icon);
        if(home_icon!=null) {
            home_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent i = new Intent(AddRecensioneActivity.this, MenuActivity.class);
                    // With CLEAR_TOP, if a MenuActivity is already in the task, the activities
                    // above it, this one included, are closed and the menu comes to the front
                    // instead of stacking a new copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
        }

        Bundle extras = getIntent().getExtras();
        // Expects the launching intent to carry struttura_id, struttura_tipo and struttura_nome; a
        // missing id reads as 0 and a missing type as null.
        struttura_id = extras.getInt("struttura_id");
        struttura_tipo = extras.getString("struttura_tipo");
        struttura_nome = (TextView)findViewById(R.id.struttura_nome);
        struttura_nome.setText(extras.getString("struttura_nome"));

        recensione_titolo = (EditText)findViewById(R.id.recensione_titolo);
        recensione_testo = (EditText)findViewById(R.id.recensione_testo);

        // set voto ratingbar
        rb = (RatingBar)findViewById(R.id.rings_rating);
        rb.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Only the latest value is kept and fromUser is not checked, so any change to the
                // bar updates the stored rating.
                saved_voto = rating;
            }
        });

        // testi contatori caratteri
        titolo_caratteri = (TextView)findViewById(R.id.titolo_caratteri);
        testo_caratteri = (TextView)findViewById(R.id.testo_caratteri);

        // icona per approvare caratteri
        testo_caratteri_ok = (ImageView)findViewById(R.id.testo_caratteri_ok);

        recensione_titolo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // testo corrente
                int current_length = recensione_titolo.getText().toString().length();
                // Remaining title characters: with 30 allowed and 12 typed, it shows 18, and at
                // exactly 0 the number turns red. A negative count leaves the label as it was last
                // set; only the log line runs.
                int chars = titolo_chars - current_length;
                if(chars>=0) {
                    titolo_caratteri.setText(Integer.toString(chars));
                    if (chars == 0) {
                        titolo_caratteri.setTextColor(getResources().getColor(R.color.rosso));
                    } else {
                        titolo_caratteri.setTextColor(getResources().getColor(R.color.nero));
                    }
                }

                Log.d(TAG, "chars entro " + chars);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        recensione_testo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // testo corrente
                int current_length = recensione_testo.getText().toString().length();
                // Characters still needed to reach the 50 minimum: with 45 typed it shows 5; from
                // 50 upward the number is hidden and the approval icon is shown instead.
                int chars = testo_chars - current_length;
                if(chars>0) {
                    testo_caratteri.setText(Integer.toString(chars));
                    testo_caratteri_ok.setVisibility(View.GONE);
                    testo_caratteri.setVisibility(View.VISIBLE);
                } else {
                    testo_caratteri_ok.setVisibility(View.VISIBLE);
                    testo_caratteri.setVisibility(View.GONE);
                }

                Log.d(TAG, "chars entro " + chars);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // settaggio spinner periodo
        periodo = (TextView)findViewById(R.id.periodo);
        periodo_label = (TextView)findViewById(R.id.periodo_label);

        // set current month in label
        Calendar c = Calendar.getInstance();
        // The MMMM pattern yields the full month name in the device's default locale, so the
        // label's language follows the device.
        String current_month = new SimpleDateFormat("MMMM").format(c.getTime());
        periodo_label.setText(current_month + " " + c.get(Calendar.YEAR));

        // current month label / date
        Calendar month = Calendar.getInstance();
        // Index 0 is the current month and is also the default selection stored in saved_periodo.
        periodo_choices[0] = new SimpleDateFormat("MMMM").format(month.getTime()) + " " + month.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based
        int month_int = month.get(Calendar.MONTH) + 1;
        String month_string = Integer.toString(month_int);
        // Pads single-digit months: a Calendar month index of 2 becomes 3, then "03", giving a
        // value of the form year-03-01.
        if(month_int<10) month_string = "0" + month_int;
        periodo_choices_date[0] = month.get(Calendar.YEAR) + "-" + month_string + "-01";
        saved_periodo = periodo_choices_date[0];

        // Steps back one month per pass to fill indices 1 to 5; Calendar rolls the year, so
        // stepping back from January gives December of the previous year.
        for (int i = 1; i < 6; i++) {
            month.add(Calendar.MONTH, -1);
            periodo_choices[i] = new SimpleDateFormat("MMMM").format(month.getTime()) + " " + month.get(Calendar.YEAR);

            int month_num = month.get(Calendar.MONTH) + 1;
            String month_str = Integer.toString(month_num);
            if(month_num<10) month_str = "0" + month_num;
            periodo_choices_date[i] = month.get(Calendar.YEAR) + "-" + month_str + "-01";
        }


    }
    /**
     * The View parameter gives this the signature Android requires for a click handler declared in
     * a layout. Picking an item sets both the stored date value and the visible label from the
     * same index.
     */
    public void showDateSpinner(View v){
        // show spinner
        ab = new AlertDialog.Builder(this);
        ab.setTitle("Periodo di riferimento");
        ab.setItems(periodo_choices,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface d, int choice) {
                        saved_periodo = periodo_choices_date[choice];
                        periodo_label.setText(periodo_choices[choice]);
                    }

                });
        ab.show();
    }

    /**
     * Runs the checks in order and shows only the first failure: with no rating and an empty
     * title, only the rating message appears. Length bounds are inclusive, so 50 and 1000
     * characters pass while 49 and 1001 do not. The title check rejects only the empty string, so
     * a title of spaces passes.
     */
    public void saveRecensione(View v) {
        String saved_titolo = recensione_titolo.getText().toString();
        String saved_testo = recensione_testo.getText().toString();

        // Copied before validation because inviaRecensione, called later from the confirmation
        // dialog, reads these fields rather than the edit boxes.
        final_titolo = saved_titolo;
        final_testo = saved_testo;
        int error = 0;
        String alert_text = "";

        if(saved_voto==0) {
            error = 1;
            alert_text = "Devi inserire un voto per continuare";
        } else if(saved_titolo.length() == 0) {
            error = 1;
            alert_text = "Devi inserire un titolo";
        } else if(saved_testo.length() < 50) {
            error = 1;
            alert_text = "Devi inserire almeno 50 caratteri";
        } else if(saved_testo.length() > 1000) {
            error = 1;
            alert_text = "Non puoi inserire più di 1000 caratteri";
        }

        if(error == 1) {
            CharSequence ok = "OK";
            AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
            resultAlert.setMessage(alert_text);
            resultAlert.setNeutralButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog
                    dialog.dismiss();
                }
            });
            AlertDialog alert = resultAlert.create();
            alert.show();
        } else {

            // Valid input still needs the declaration to be accepted: only Accetto goes on to
            // send, while Annulla just closes the dialog and keeps the form as it is.
            CharSequence ok = "Accetto";
            CharSequence ko = "Annulla";
            AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
            resultAlert.setMessage("Inviando questa recensione dichiaro che ciò è frutto della mia esperienza e che rappresenta la mia autentica opinione su questa attività. Dichiaro inoltre di non avere relazioni personali o aziendali con tale attività e di non aver ricevuto incentivi o pagamenti per scrivere questa recensione.");
            resultAlert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog
                    dialog.dismiss();
                    // call inviarecensione
                    inviaRecensione();
                }
            });
            resultAlert.setNegativeButton(ko, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog
                    dialog.dismiss();
                }
            });
            AlertDialog alert = resultAlert.create();
            alert.show();
        }
    }

    /**
     * Checks connectivity through Global first; when offline, a toast is shown and nothing is
     * sent.
     */
    private void inviaRecensione(){
        // call connection to webservice
        if (((Global) this.getApplication()).isOnline()) {
            new AsyncTask<Integer, String, String>() {
                ProgressDialog progressDialog;

                @Override
                protected void onPreExecute()
                {
                    // onPreExecute runs on the UI thread before the background work starts, so the
                    // progress dialog is showing for the whole request.
                    progressDialog = ProgressDialog.show(AddRecensioneActivity.this, "", "Invio in corso...");
                }

                @Override
                protected String doInBackground(Integer... params) {

                    // Stays null when the request throws an IOException, which onPostExecute
                    // treats as a network failure.
                    String result = null;

                    try
                    {
                        String APIurl = Global.TUTTOVEGAN_PATH + "/inviarecensione.php";

                        HttpClient httpClient = ((Global) getApplication()).getNewHttpClient();
                        HttpPost request = new HttpPost(APIurl);

                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                        // The form carries the stored credentials and user id, then venue id and
                        // type, rating, text, title and chosen period.
                        nameValuePairs.add(new BasicNameValuePair("username", mydb.getUtenteUsername()));
                        nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword()));
                        nameValuePairs.add(new BasicNameValuePair("idutente", mydb.getUtenteId()+""));
                        nameValuePairs.add(new BasicNameValuePair("idstruttura", struttura_id+""));
                        nameValuePairs.add(new BasicNameValuePair("tipo", struttura_tipo));
                        // Float-to-string conversion, so a rating of 4 is sent as "4.0" and 3.5 as
                        // "3.5".
                        nameValuePairs.add(new BasicNameValuePair("voto", saved_voto+""));
                        nameValuePairs.add(new BasicNameValuePair("testo", final_testo));
                        nameValuePairs.add(new BasicNameValuePair("titolo", final_titolo));
                        nameValuePairs.add(new BasicNameValuePair("periodo_di_riferimento", saved_periodo));
                        // UTF-8 form encoding keeps accented characters in the title and text
                        // intact.
                        request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

                        HttpResponse response = httpClient.execute(request);
                        HttpEntity entity = response.getEntity();
                        // The whole response body is read into a string here, off the UI thread,
                        // and parsed as JSON in onPostExecute.
                        result = EntityUtils.toString(entity);

                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(String result)
                {
                    // onPostExecute runs on the UI thread; the progress dialog is dismissed in
                    // both the reply and the null branch.
                    if(result!=null) {
                        progressDialog.dismiss();
                        //Check result

                        try {
                            JSONObject jo = new JSONObject(result);

                            // Three values of risultato are handled: inviato, limite and
                            // giainseritaoggi. Any other value, a missing key, or a body that is
                            // not JSON ends with the progress dialog dismissed, no further message
                            // and the activity still open.
                            if(jo.getString("risultato").equals("inviato")) {
                                // Declared final so the positive-button listener below can capture
                                // it.
                                final int id_recensione = jo.getInt("id_recensione");
                                CharSequence ok = "Si";
                                CharSequence ko = "No";
                                AlertDialog.Builder resultAlert = new AlertDialog.Builder(AddRecensioneActivity.this);
                                resultAlert.setMessage("Recensione inviata con successo. Vuoi caricare una foto?");
                                resultAlert.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // close dialog
                                        dialog.dismiss();
                                        // set intent extra
                                        Intent resultIntent = new Intent();
                                        // foto set to 1 together with the new review's id tells
                                        // the calling activity the user wants to add a photo to
                                        // this review.
                                        resultIntent.putExtra("foto", 1);
                                        resultIntent.putExtra("id_recensione", id_recensione);
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                    }
                                });
                                resultAlert.setNegativeButton(ko, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // close dialog
                                        dialog.dismiss();
                                        // set intent extra
                                        Intent resultIntent = new Intent();
                                        // foto set to 0 and no review id when the user declines
                                        // the photo.
                                        resultIntent.putExtra("foto", 0);
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                    }
                                });
                                AlertDialog alert = resultAlert.create();
                                alert.show();
                            } else if(jo.getString("risultato").equals("limite")) {
                                CharSequence ok = "OK";
                                AlertDialog.Builder resultAlert = new AlertDialog.Builder(AddRecensioneActivity.this);
                                resultAlert.setMessage("Siamo spiacenti, la tua recensione non può essere inviata. Hai già inserito 3 recensioni per questa struttura");
                                resultAlert.setNeutralButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // close dialog
                                        dialog.dismiss();
                                        // set intent extra
                                        Intent resultIntent = new Intent();
                                        // Both refusal cases finish with RESULT_OK and an intent
                                        // without extras, so the caller can tell them from a sent
                                        // review only by the absent foto extra.
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                    }
                                });
                                AlertDialog alert = resultAlert.create();
                                alert.show();
                            } else if(jo.getString("risultato").equals("giainseritaoggi")) {
                                CharSequence ok = "OK";
                                AlertDialog.Builder resultAlert = new AlertDialog.Builder(AddRecensioneActivity.this);
                                resultAlert.setMessage("Siamo spiacenti, la tua recensione non può essere inviata. Hai già inserito una recensione oggi per questa struttura");
                                resultAlert.setNeutralButton(ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // close dialog
                                        dialog.dismiss();
                                        // set intent extra
                                        Intent resultIntent = new Intent();
                                        setResult(Activity.RESULT_OK, resultIntent);
                                        finish();
                                    }
                                });
                                AlertDialog alert = resultAlert.create();
                                alert.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A null result means the request failed; the activity stays open so the
                        // user can retry with the same form after closing the message.
                        progressDialog.dismiss();
                        CharSequence ok = "OK";
                        AlertDialog.Builder resultAlert = new AlertDialog.Builder(AddRecensioneActivity.this);
                        resultAlert.setMessage("Si \ufffd verificato un errore. Controllare la copertura di rete e riprovare.");
                        resultAlert.setNeutralButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // close dialog
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = resultAlert.create();
                        alert.show();
                    }

                }
            }.execute();
        } else {
            // Offline case: nothing is sent and the form is left as it was, so the user can try
            // again later.
            Toast toast2 = Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG);
            toast2.show();
        }

    }


}
