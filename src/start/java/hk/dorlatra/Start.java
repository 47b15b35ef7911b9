/*
 * Starts the server on the port from dev.properties and stops it in finally, even when a step
 * fails. The first screen and any screen it starts are built through the whole lifecycle. The main
 * looper is then drained and the decor view is drawn onto a bitmap. printTexts walks the view tree
 * depth first.
 */
package hk.dorlatra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import schoolservice.SchoolServer;

/**
 * The start, not a test: runs the stand-in school service where dev.properties points, launches
 * MainActivity under Robolectric, opens the screen it starts, as the system would, then saves
 * that screen to target/start.png and prints its visible texts. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Properties dev = new Properties();
		dev.load(new FileInputStream("src/main/res/raw/dev.properties"));
		// Only the port of wsUrl is used; the server listens there so the app's requests reach it.
		SchoolServer server = new SchoolServer(new URL(dev.getProperty("wsUrl")).getPort());
		try {
			Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Under Robolectric, startActivity only records the intent, so the next screen is
			// built here by hand from that intent; only one hop is followed.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
						.setup().get();
			}
			// Runs the work already queued on the main looper, such as handler messages, so the
			// drawing shows its results.
			shadowOf(Looper.getMainLooper()).idle();

			View root = screen.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			try (OutputStream out = new FileOutputStream("target/start.png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + screen.getClass().getSimpleName() + " (picture: target/start.png)");
			printTexts(root);
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// An empty EditText prints its hint in brackets; EditText is checked first because it is
		// also a TextView.
		if (view instanceof EditText && ((EditText) view).getText().length() == 0) {
			System.out.println("  [" + ((EditText) view).getHint() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
