/*
 * Drives the app one screen at a time. run starts it through the host rule, then keeps pumping
 * until the newest running activity differs from the last one seen, and reports each new one. It
 * stops once that activity is the reader. report gets the page URL from the first WebView found in
 * the window's view tree, then draws the decor view into a bitmap and writes it out as a PNG.
 */
package gov.pelraro.topical.fw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import gov.pelraro.topical.fw.host.ProgramHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.StubServer;

/**
 * The start command (see README): with the server stand-ins of stubs/ up, runs the program from
 * StartupActivity with Robolectric as its host until the reader shows, printing each screen reached and saving a PNG of it under target/.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

	@Rule
	public final ProgramHost host = new ProgramHost();
	@Rule
	public final StubServer server = new StubServer(new File("stubs/server/content"));

	private Activity shown;
	/**
	 * Counts the screens reported so far. It numbers both the printed line and the PNG name, so
	 * the first screen is 1.
	 */
	private int screens;

	@Test
	public void run() throws IOException {
		host.start();
		while (!(shown instanceof ReaderActivity)) {
			// Each screen gets up to 60 seconds. If no new activity appears in that time, runUntil
			// throws AssertionError, which ends the run.
			host.runUntil("the next screen", 60000, () -> host.current() != shown);
			shown = host.current();
			report(shown);
		}
	}

	private void report(Activity activity) throws IOException {
		WebView webView = findWebView(activity.getWindow().getDecorView());
		System.out.println("Screen " + (++screens) + ": " + activity.getClass().getSimpleName()
				+ " | title: " + activity.getTitle()
				+ " | page: " + (webView == null ? "-" : shadowOf(webView).getLastLoadedUrl()));

		View root = activity.getWindow().getDecorView();
		// Uses the decor view's laid-out size, which must be nonzero or createBitmap throws. The
		// NATIVE graphics mode on the class is what makes draw paint real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws FileNotFoundException.
		File png = new File("target/screen-" + screens + "-" + activity.getClass().getSimpleName() + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  saved " + png.getAbsolutePath());
	}

	/**
	 * Searches depth-first in child order and returns the first WebView found, or null when there
	 * is none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
