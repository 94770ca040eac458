/*
 * Validates a password-change form, sends the change to a server and, once the server confirms,
 * stores the new hash locally. salva reads the three fields and checks them in turn: a digit must
 * be present, the length must be in range, the confirmation must match, and the MD5 of the typed
 * current password must match the stored value. Only when all checks pass does inviaPassword run.
 * It posts the new hash, the stored value and the email on a background thread, then reads the
 * JSON "risultato" field on the UI thread and shows a dialog.
 */
package galverex.tuttovegan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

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

public class ChangePasswordActivity extends BaseActivity {

	/**
	 * Raw new password captured in salva. Both the background request and onPostExecute hash it
	 * again, so it must be set before inviaPassword starts.
	 */
	private String password;
	private String conferma;
	private String old_password;
	private EditText new_password;
	private EditText confirm_password;
	private EditText current_password;
	private Button user_menu_icon;
	private LinearLayout home_icon;
	/**
	 * Built at field initialization with the activity as context. It supplies the stored password
	 * value and the email, and receives the new hash after a confirmed change.
	 */
	private DatabaseHelper mydb = new DatabaseHelper(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		super.onCreateDrawer();

		user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
		user_menu_icon.setOnClickListener(open_menu);

		home_icon = (LinearLayout) findViewById(R.id.home_icon);
		// The listener is attached only when the layout actually contains a home icon.
		if (home_icon != null) {
			home_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(ChangePasswordActivity.this,
							MenuActivity.class);
					// If MenuActivity is already in the back stack, the activities above it are
					// cleared instead of a second copy being pushed.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			});
		}
		new_password = (EditText) findViewById(R.id.new_password);
		confirm_password = (EditText) findViewById(R.id.confirm_password);
		current_password = (EditText) findViewById(R.id.current_password);

	}
	/**
	 * The checks run in a fixed order, and only the message of the first failing rule is shown.
	 */
	public void salva(View v) {
		old_password = this.current_password.getText().toString();
		password = this.new_password.getText().toString();
		conferma = this.confirm_password.getText().toString();
		String alert_errori_testo = "";
		// The pattern accepts a digit anywhere in the text. For example, "abcdef" fails here
		// before the length is even checked.
		if (!password.matches(".*\\d.*")) {

			alert_errori_testo = "La password deve contentere almeno 5 caratteri e un numero";

		} else if (password.length() < 6 || password.length() > 15) {

			alert_errori_testo = "La password deve essere compresa tra 6 e 15 caratteri";

		} else {
			if (!password.equals(conferma)) {
				alert_errori_testo = "I campi nuova password e conferma password devono coincidere";
			} else if (!md5(old_password).toUpperCase().equals(mydb.getUtentePassword().toUpperCase())) {
				alert_errori_testo = "La password attuale non è corretta";
			}
		}
		// An empty message means every rule passed.
		if (alert_errori_testo.equals("")) {
			inviaPassword();
		} else {
			// stampa alert con errori
			CharSequence okButton = "OK";
			AlertDialog.Builder resultAlert = new AlertDialog.Builder(ChangePasswordActivity.this);
			resultAlert.setMessage(alert_errori_testo);
			resultAlert.setNeutralButton(okButton,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog alert = resultAlert.create();
			alert.show();
		}

	}

	private void inviaPassword() {
		Global my_app = ((Global) this.getApplication());
		// When offline, only a toast appears and no request is made.
		if (my_app.isOnline()) {
			new AsyncTask<Integer, String, String>() {
				ProgressDialog progressDialog;

				@Override
				protected void onPreExecute() {
					progressDialog = ProgressDialog.show(ChangePasswordActivity.this,
							"", "Modifica in corso...");
				}

				@Override
				protected String doInBackground(Integer... params) {
					// Stays null if the request throws an IOException, and onPostExecute treats
					// null as a network failure.
					String result = null;
					try {
						String APIurl = Global.TUTTOVEGAN_PATH
								+ "/cambiapassword.php";
						HttpClient httpClient = ((Global) getApplication())
								.getNewHttpClient();
						HttpPost request = new HttpPost(APIurl);

						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);
						nameValuePairs.add(new BasicNameValuePair("nuovapassword", md5(password).toUpperCase()));
						// The credential sent is the locally stored value, not the text typed into
						// the current-password field.
						nameValuePairs.add(new BasicNameValuePair("password", mydb.getUtentePassword().toUpperCase()));
						nameValuePairs.add(new BasicNameValuePair("email", mydb.getUtenteEmail()));

						request.setEntity(new UrlEncodedFormEntity(
								nameValuePairs));

						// A blocking network call, which is why it runs in doInBackground rather
						// than on the UI thread.
						HttpResponse response = httpClient.execute(request);

						HttpEntity entity = response.getEntity();

						// read the response from the api
						result = EntityUtils.toString(entity);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e0) {
						e0.printStackTrace();
					}

					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					// Non-null only means some body came back, and it may still not be valid JSON.
					if (result != null) {
						Log.d("password", "password: " + result);
						progressDialog.dismiss();

						try {
							try {
								JSONObject jo = new JSONObject(result);
								// Only "aggiornato" and "error" lead to a dialog. Any other value,
								// a missing key or invalid JSON (a JSONException) just closes the
								// progress dialog.
								if (jo.getString("risultato").equals("aggiornato")) {
									//aggiorna password
									mydb.setUtentePassword(md5(password).toUpperCase());
									CharSequence okButton = "OK";
									AlertDialog.Builder resultAlert = new AlertDialog.Builder(ChangePasswordActivity.this);
									resultAlert.setMessage("Password modificata");
									resultAlert.setNeutralButton(okButton,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,int which) {
													dialog.dismiss();
													// The screen closes only after the user acknowledges
													// the success message.
													finish();
												}
											});
									AlertDialog alert = resultAlert.create();
									alert.show();
								} else if(jo.getString("risultato").equals("error")){
									// stampa alert errore
									CharSequence okButton = "OK";
									AlertDialog.Builder resultAlert = new AlertDialog.Builder(ChangePasswordActivity.this);
									resultAlert.setMessage("Si è verificato un errore. Controlla la tua connessione e riprova.");
									resultAlert.setNeutralButton(okButton,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,int which) {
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
						// The progress dialog is dismissed on this path too, before the error
						// alert is shown.
						progressDialog.dismiss();
						// stampa alert errore
						CharSequence okButton = "OK";
						AlertDialog.Builder resultAlert = new AlertDialog.Builder(ChangePasswordActivity.this);
						resultAlert.setMessage("Si è verificato un errore. Controllare la copertura di rete e riprovare.");
						resultAlert.setNeutralButton(okButton,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,int which) {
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
	 * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex digits,
	 * which callers uppercase. If MD5 is unavailable, it returns "".
	 */
	public static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns the signed byte into 0–255. For example, byte -1 becomes
				// 255, giving "ff", and byte 10 gives "a", which the loop below pads to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

}
