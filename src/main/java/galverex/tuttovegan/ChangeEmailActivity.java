/*
 * Lets the user replace the email stored in the local DatabaseHelper. Every edit of new_email
 * resets email_valid and asks the server whether the typed address already exists, and only the
 * reply matching the current text sets the flag. salva first checks the format with isEmailValid,
 * then email_valid, and shows an alert for the first failure. Otherwise salvaEmail posts the new
 * address with the stored email and password. On a confirmed change it stores the new address
 * locally and closes the activity once the success alert is dismissed.
 */
package galverex.tuttovegan;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeEmailActivity extends BaseActivity {

	private DatabaseHelper mydb = new DatabaseHelper(this);

	private LinearLayout home_icon;
	private EditText new_email;
	private TextView current_email;
	private Button save_button;
	/**
	 * Address captured by salva and read by salvaEmail's background task; checkEmail uses its own
	 * parameter of the same name.
	 */
	private String email;
	private Button user_menu_icon;
	/**
	 * True only after the server reply for the exact text now in new_email was something other
	 * than "esiste"; set back to false on each keystroke.
	 */
	private boolean email_valid = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_email);

		// gestione sliding menu laterale
		super.onCreateDrawer();

		user_menu_icon = (Button)findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);
		
		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		if (home_icon != null) {
			home_icon.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent i = new Intent(ChangeEmailActivity.this, MenuActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		
		new_email = (EditText) findViewById(R.id.new_email);
		current_email = (TextView) findViewById(R.id.current_email);
		save_button = (Button) findViewById(R.id.save_button);

		// Shows the address saved locally, which is also the one salvaEmail sends alongside the
		// new address.
		current_email.setText(mydb.getUtenteEmail());

		new_email.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A server request is sent on every keystroke. Replies can arrive in any order, so
				// only the reply for the current text is applied.
				email_valid = false;
				checkEmail(new_email.getText().toString());
			}
		});

	}

	protected void checkEmail(final String email) {
		// Empty text sends no request, and an offline device sends none either, so email_valid
		// stays false in both cases.
		if(email.equals("")) {

		} else if(((Global) getApplication()).isOnline()) {
			new AsyncTask<Integer,String,String>() {
				protected void onPreExecute() {}
				@Override
				protected String doInBackground(Integer... params) {
					String risultato = null;
					try {
						String APIurl = Global.TUTTOVEGAN_PATH+"/checkesistenzaemail.php";
						HttpClient httpclient = ((Global)ChangeEmailActivity.this.getApplication()).getNewHttpClient();
						HttpPost httppost = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						// The address is taken from the checkEmail argument.
						nameValuePairs.add(new BasicNameValuePair("email", email));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						HttpResponse response = httpclient.execute(httppost);
						HttpEntity resEntity = response.getEntity();
						// The whole reply body becomes the result, and a send or read failure
						// leaves it null.
						risultato = EntityUtils.toString(resEntity);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return risultato;
				}
				@Override
				protected void onPostExecute(String result) {
					if(result!=null && email.equals(new_email.getText().toString())) {
						try {
							// Any reply other than exactly "esiste" counts as available, including
							// an empty body.
							if(result.equals("esiste")) {
								ChangeEmailActivity.this.email_valid = false;
							} else {
								ChangeEmailActivity.this.email_valid = true;
							}
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			}.execute();
		}
	}

	public static boolean isEmailValid(String email) {
		boolean isValid = false;

		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	public void salva(View v) {
		String alert_errori_testo = "";
		email = new_email.getText().toString();
		// Format is checked before availability, so a malformed address gets the first message
		// even when email_valid is true. email_valid stays false until the check reply for the
		// current text arrives, so saving before then shows the second message.
		if (!isEmailValid(email)) {
			alert_errori_testo = "Devi inserire un indirizzo email valido";
		} else if (!email_valid) {
			alert_errori_testo = "L'indirizzo email che hai inserito \ufffd gi\ufffd assegnato ad un altro profilo";
		}

		if (alert_errori_testo.equals("")) {
			salvaEmail();
		} else {
			CharSequence okButton = "OK";
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(this);
			resultAlert.setMessage(alert_errori_testo);
			resultAlert.setNeutralButton(okButton,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = resultAlert.create();
			alert.show();
		}
	}


	private void salvaEmail() {
		if(((Global) getApplication()).isOnline()) {
			new AsyncTask<Integer,String,String>() {
				ProgressDialog progressDialog;
				protected void onPreExecute() {
					// The progress dialog is dismissed in onPostExecute on both the null and the
					// non-null path.
					progressDialog = ProgressDialog.show(ChangeEmailActivity.this, "", "Modifica in corso...");
				}
				@Override
				protected String doInBackground(Integer... params) {
					String risultato = null;
					try {
						String APIurl = Global.TUTTOVEGAN_PATH+"/cambiaemail.php";
						HttpClient httpclient = ((Global)ChangeEmailActivity.this.getApplication()).getNewHttpClient();
						HttpPost httppost = new HttpPost(APIurl);
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("nuovaemail", email));
						// The stored password is sent uppercased, and the currently stored email
						// goes along with nuovaemail as a separate field.
						nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword().toUpperCase()));
						nameValuePairs.add(new BasicNameValuePair("email", mydb.getUtenteEmail()));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						HttpResponse response = httpclient.execute(httppost);
						HttpEntity resEntity = response.getEntity();
						risultato = EntityUtils.toString(resEntity);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return risultato;
				}
				@Override
				protected void onPostExecute(String result) {
					if(result!=null) {
						Log.d("email","email: "+result);
						progressDialog.dismiss();
						try {
							try {
								JSONObject jo = new JSONObject(result);
								// The new email is stored locally as soon as the server confirms
								// the change, before the success alert is shown.
								if(jo.getString("risultato").equals("aggiornato")) {
									mydb.setUtenteEmail(email);
									CharSequence okButton = "OK";
									AlertDialog.Builder resultAlert = new AlertDialog.Builder(ChangeEmailActivity.this);
									resultAlert.setMessage("Indirizzo email modificato");
									resultAlert.setNeutralButton(okButton,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Closing the success alert also finishes the
											// activity.
											finish();
										}
									});
									AlertDialog alert = resultAlert.create();
									alert.show();
								} else if(jo.getString("risultato").equals("error")) {
									CharSequence okButton = "OK";
									AlertDialog.Builder resultAlert = new AlertDialog.Builder(ChangeEmailActivity.this);
									resultAlert.setMessage("Si \ufffd verificato un errore. Controlla la tua connessione e riprova.");
									resultAlert.setNeutralButton(okButton,
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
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
					} else {
						// A null result means the request could not be sent or its reply could not
						// be read, so the network alert is shown instead.
						progressDialog.dismiss();
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(ChangeEmailActivity.this);
						resultAlert.setMessage("Si \ufffd verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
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
			Toast.makeText(this, "Connessione ad internet non disponibile", Toast.LENGTH_LONG).show();
		}
	}
}
