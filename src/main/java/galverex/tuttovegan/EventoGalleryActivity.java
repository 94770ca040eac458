package galverex.tuttovegan;

import android.os.Bundle;

/**
 * The photos of one event (extras "evento_id", "evento_titolo"): StrutturaGalleryActivity's grid
 * on the event gallery's endpoint and folders.
 */
public class EventoGalleryActivity extends StrutturaGalleryActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		galleria_api = "/estraigalleriaevento.php";
		galleria_campo_id = "idevento";
		galleria_img = "/IMG_EVENTI";
		galleria_thumb = "/IMG_EVENTI_THUMB";
		// Set before super.onCreate, like the fields above. The event id goes in as struttura_id,
		// or 0 when it is missing.
		getIntent().putExtra("struttura_id", getIntent().getIntExtra("evento_id", 0));
		super.onCreate(savedInstanceState);
	}
}
