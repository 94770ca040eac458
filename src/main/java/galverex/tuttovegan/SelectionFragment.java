package galverex.tuttovegan;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Second fragment of login_land (LoginActivity): shown once the Facebook session is open, while the
 * activity checks the Facebook account with the server.
 */
public class SelectionFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to container
		// itself.
		return inflater.inflate(R.layout.login_selection, container, false);
	}
}
