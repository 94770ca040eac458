package galverex.tuttovegan;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Superclass of the screens with the side menu: onCreateDrawer builds Global's sliding menu for the
 * current screen, after setContentView, and open_menu toggles it.
 */
public class BaseActivity extends Activity {

	/**
	 * Null until onCreateDrawer runs, so open_menu does nothing before then.
	 */
	private SlidingMenu menu = null;

	protected View.OnClickListener open_menu = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (menu != null) {
				menu.toggle();
			}
		}
	};

	protected void onCreateDrawer() {
		// setActivityContext must come before setMenu, because the menu attaches to the stored
		// context.
		((Global) getApplication()).setActivityContext(this);
		((Global) getApplication()).setMenu();
		menu = ((Global) getApplication()).getMenu();
	}

	/**
	 * A temporary file under .temp/ in the external storage, for the camera's output.
	 */
	protected File createTemporaryFile(String part, String ext) throws Exception {
		File tempDir = Environment.getExternalStorageDirectory();
		tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}
		// createTempFile puts a unique number between part and ext, and throws when part is
		// shorter than three characters.
		return File.createTempFile(part, ext, tempDir);
	}

	/**
	 * Reads the image at the Uri at a fifth of each side.
	 */
	public Bitmap readBitmap(Uri selectedImage) {
		Bitmap bm = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The decoder rounds 5 down to a power of two, so a 4000x3000 photo comes out at about
		// 1000x750.
		options.inSampleSize = 5;
		AssetFileDescriptor fileDescriptor = null;
		try {
			fileDescriptor = getContentResolver().openAssetFileDescriptor(selectedImage, "r");
			bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
			fileDescriptor.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null when the Uri cannot be opened or decoded.
		return bm;
	}

	public void modificaFoto(View v) {
	}

	protected void sendPhoto() {
	}
}
