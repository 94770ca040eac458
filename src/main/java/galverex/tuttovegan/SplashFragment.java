package galverex.tuttovegan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * First fragment of login_land (LoginActivity): shown while no Facebook session is open. Holds the
 * Facebook login button and the e-mail login and registration choices.
 */
public class SplashFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here: the fragment manager puts the view into container.
		return inflater.inflate(R.layout.login_splash, container, false);
	}
}
