/*
 * Starts the launcher with nobody logged in, then starts whatever screen it asks for and lets that
 * screen's downloads run. It then prints the screen's visible texts and draws its window into a
 * PNG at the 360 x 640 dp configuration.
 */
package galverex.tuttovegan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): runs the app in Robolectric against the backend replacement from
 * its launcher, prints the texts of the screen it opens and writes target/appstart.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart extends AppHarness {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Activity launcher = start(LauncherActivity.class, null);
		Intent next = shadowOf(launcher).getNextStartedActivity();
		// The launcher only records the intent, so the screen named in it is started here with
		// that same intent and gets its extras.
		Activity screen = start((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
		settle();
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		for (String text : texts(screen)) {
			System.out.println("  " + text);
		}
		View root = screen.getWindow().getDecorView();
		// The bitmap takes the size the decor view was given when setup laid it out.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/appstart.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/appstart.png");
	}
}
