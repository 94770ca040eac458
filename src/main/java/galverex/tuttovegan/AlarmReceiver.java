package galverex.tuttovegan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives TimerActivity's AlarmManager broadcast when the countdown's time is up, so the user is
 * told even with the app in the background.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The toast needs only a Context, so it shows even when no activity of the app is on
		// screen.
		Toast.makeText(context, "Tempo scaduto!", Toast.LENGTH_LONG).show();
	}
}
