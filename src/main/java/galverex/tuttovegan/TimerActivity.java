/*
 * Lets the user pick a countdown length in hours and minutes on a 24-hour TimePicker, defaulting
 * to one minute, and starts or stops the countdown through startTimer, which takes the clicked
 * View. Starting creates a CountDownTimer that rewrites the label as hh:mm:ss once per second. It
 * also schedules a one-shot RTC_WAKEUP broadcast to AlarmReceiver at the current time plus the
 * duration. Stopping cancels both and resets everything to one minute. The picker listener,
 * startTimer and the inner timer's onFinish share startTime, timerHasStarted, countDownTimer,
 * alarmManager and pendingIntent; onFinish performs the same reset and shows an alert when the
 * window has focus.
 */
package galverex.tuttovegan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DecimalFormat;

public class TimerActivity extends Activity {

	private Button startB;
	/**
	 * Countdown length in milliseconds. 60000 is one minute, which matches the picker's initial
	 * 0:01 and is the value restored after a stop or a finish.
	 */
	private long startTime = 60000;
	private TextView time_label;
	/**
	 * One-second tick period, so onTick refreshes the label once per second.
	 */
	private final long interval = 1 * 1000;
	private TimePicker timePicker;
	private LinearLayout timerContainer; 
	private PendingIntent pendingIntent;
	private AlarmManager alarmManager;
	private Button user_menu_icon;
	private LinearLayout home_icon;
	/**
	 * True from a start until the next stop or finish; it decides which branch startTimer takes.
	 */
	private boolean timerHasStarted = false;
	private DoEatRawCountDownTimer countDownTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer);
		
		//slider menu - apertura menu
				user_menu_icon = (Button) findViewById(R.id.user_menu_icon);
				
				home_icon = (LinearLayout) findViewById(R.id.home_icon);
				// The layout may lack the home icon. FLAG_ACTIVITY_CLEAR_TOP closes any activities
				// above an existing MenuActivity in the task instead of stacking a new one.
				if (home_icon != null){
					home_icon.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View view) {
					        Intent i = new Intent(TimerActivity.this,MenuActivity.class);
					        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        startActivity(i);
					    }
					});
				}
			
				TuttoveganTabWidget.openMenu(user_menu_icon);

		time_label = (TextView) findViewById(R.id.time_label);
		// Appends the initial millisecond count to the label's existing text; onTick later
		// replaces the whole text.
		time_label.setText(time_label.getText()+String.valueOf(startTime));
		startB = (Button) this.findViewById(R.id.time_button);

		timePicker = (TimePicker) findViewById(R.id.timePicker);
		// Presetting 0:01 keeps the picker in agreement with the initial startTime of 60000.
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(0);
		timePicker.setCurrentMinute(1);
		
		timerContainer = (LinearLayout) findViewById(R.id.timer_container);
		
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener(){

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay,int minute) {
				// Converts the picker to milliseconds in int arithmetic, for example 1 h 30 min
				// gives 3600000 + 1800000 = 5400000. The largest value, 23 h 59 min, is 86340000
				// and fits in an int.
				startTime = hourOfDay*60*60*1000;
				startTime += minute*60*1000;
				// A zero duration is not accepted: 0:00 puts both startTime and the picker back to
				// one minute.
				if(startTime == 0){
					startTime = 60000;
					view.setCurrentMinute(1);
					view.setCurrentHour(0);
				}
			}

		});

	}

	public void startTimer(View v) {
		if (!timerHasStarted) {
			// A new CountDownTimer is built on each start because the duration can change between
			// runs.
			countDownTimer = new DoEatRawCountDownTimer(startTime, interval);
			countDownTimer.start();
			timerHasStarted = true;
			startB.setText("FERMA IL TIMER");
			time_label.setVisibility(View.VISIBLE);
			timerContainer.setVisibility(View.GONE);
			//alarm (cosi' il timer funziona anche se l'app e' in background)
			//manda un broadcast receiver
			Intent intent = new Intent(this, AlarmReceiver.class);
			alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
			// The PendingIntent is kept in a field so that the stop branch and onFinish cancel
			// this same alarm.
			pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
			// Wall-clock trigger time. For example, a start at time T with startTime 60000 fires
			// at T + 60000 ms, independent of the in-app countdown.
			long millisecondstime = System.currentTimeMillis()+startTime;

			alarmManager.set(AlarmManager.RTC_WAKEUP, millisecondstime, pendingIntent); //RTC_WAKEUP = ora esatta

		} else {
			// countDownTimer, alarmManager and pendingIntent are non-null here because the start
			// branch sets them before timerHasStarted becomes true.
			countDownTimer.cancel();
			timerHasStarted = false;
			startTime = 60000;
			startB.setText("AVVIA IL TIMER");
			time_label.setVisibility(View.GONE);
			timerContainer.setVisibility(View.VISIBLE);
			timePicker.setCurrentHour(0);
			timePicker.setCurrentMinute(1);
			alarmManager.cancel(pendingIntent);
		}
	}

	/**
	 * Non-static inner class, so its callbacks read and change the activity's fields and views
	 * directly.
	 */
	public class DoEatRawCountDownTimer extends CountDownTimer {

		public DoEatRawCountDownTimer(long startTime, long intervallo) {
			super(startTime, intervallo);
		}

		@Override
		public void onFinish() {
			// The alarm is cancelled only while the window has focus, where the in-app dialog
			// below is shown instead. Without focus the scheduled alarm is left as it is.
			if(hasWindowFocus()){
				alarmManager.cancel(pendingIntent);
			}
			countDownTimer.cancel();
			timerHasStarted = false;
			startTime = 60000;
			// Unlike the stop branch, a finish also restores the button's background drawable.
			startB.setBackgroundResource(R.drawable.start_timer_selector);
			startB.setText("AVVIA IL TIMER");
			time_label.setVisibility(View.GONE);
			timerContainer.setVisibility(View.VISIBLE);
			timePicker.setCurrentHour(0);
			timePicker.setCurrentMinute(1);
			// The alert is shown only when the activity window has focus.
			if(hasWindowFocus()){
				CharSequence okButton="OK";
				AlertDialog.Builder resultAlert = new AlertDialog.Builder(TimerActivity.this);
				resultAlert.setTitle("TuttoVegan Timer");
				resultAlert.setMessage("Tempo scaduto!");
				resultAlert.setIcon(R.drawable.iconsmall);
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

		@Override
		public void onTick(long millisUntilFinished) {

			// Integer division drops the fractional second. For example, 3725999 ms gives 3725 s,
			// then 62 min 5 s, then 1 h 2 min, which displays as 01:02:05. The guards only skip
			// divisions that would yield zero anyway.
			int seconds = (int) (millisUntilFinished / 1000);
			int minutes = 0;
			int hours = 0;

			if (seconds > 59) {
				minutes = seconds / 60;
				seconds = seconds - (minutes * 60);
			}
			if (minutes > 59) {
				hours = minutes / 60;
				minutes = minutes - (hours * 60);
			}

			// The two mandatory integer digits zero-pad values, so 5 becomes "05". With int input
			// and the separator hidden, no fraction ever appears.
			DecimalFormat nft=new DecimalFormat("#00.###");   
			nft.setDecimalSeparatorAlwaysShown(false);
			String hours_label=nft.format(hours);
			String minutes_label=nft.format(minutes);
			String seconds_label=nft.format(seconds);
			time_label.setText(hours_label+":"+minutes_label+":"+seconds_label);
		}
	}

	@Override
	protected void onDestroy() {
		// Only logs the lifecycle event before the default handling; the countdown and the alarm
		// are left untouched.
		Log.d("timer","destroy");
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		Log.d("timer","stop");
		super.onStop();
	}

}
