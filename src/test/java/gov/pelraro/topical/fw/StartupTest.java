/*
 * Two Robolectric tests start StartupActivity through ProgramHost, without the StubServer rule.
 * The first waits for the bundled content to be loaded, recorded in preferences and shown at the
 * home page in the reader. It then waits for the background content work to reach idle with the
 * pages indexed. The second sends the failure notification itself and checks that cancelling the
 * resulting dialog finishes the splash.
 */
package gov.pelraro.topical.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.host.ProgramHost;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	@Test
	public void startUpLoadsTheBundledContentIndexesItAndOpensTheReaderAtHome() {
		StartupActivity splash = host.start();
		assertNotNull(((ImageView) splash.findViewById(R.id.splash)).getDrawable());
		// The initial alert toast is expected as soon as setup returns, before any pumping.
		assertEquals(splash.getString(R.string.initial_alert), ShadowToast.getTextOfLatestToast());

		host.runUntil("the reader", 20000, () -> host.current() instanceof ReaderActivity);
		assertTrue(splash.isFinishing());
		ReaderActivity reader = (ReaderActivity) host.current();
		SharedPreferences prefs = Common.getPrefs(reader);
		// Installed and current versions must both equal the same value once the first load is
		// done.
		assertEquals(1704067200000L, prefs.getLong(Common.KEY_INSTALLED_DATA_VERSION, 0));
		assertEquals(1704067200000L, prefs.getLong(Common.KEY_CURRENT_DATA_VERSION, 0));
		assertEquals("en", prefs.getString(Common.KEY_CURRENT_LANGUAGE, null));
		assertEquals(Common.getHomeUri(reader), reader.getCurrentUri());
		assertEquals("FastStats", reader.getTitle().toString());
		WebView page = (WebView) reader.findViewById(R.id.pageView);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/home.html"));

		// The six bundled pages of type P end up in the search index.
		host.runUntil("the index", 20000, () -> ContentService.STATE_IDLE == prefs.getInt(Common.KEY_CONTENT_STATE, 0)
				&& 6 == indexedDocuments(reader));
	}

	@Test
	public void aFailedContentLoadShowsTheFailureDialogWhoseCancelClosesTheSplash() {
		StartupActivity splash = host.start();
		// Sending the notification by hand makes the splash react as it would to a failed load,
		// without one happening. pump runs the main looper so the splash's receiver can show the
		// dialog.
		splash.sendBroadcast(new Intent(Common.CDCContentUpdateFailedNotification));
		host.pump();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.update_failed_message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// The test cancels the dialog rather than pressing a button. The pump that follows lets
		// the finish run and lets the host destroy the finished activity.
		dialog.cancel();
		host.pump();
		assertTrue(splash.isFinishing());
	}

	/**
	 * Opens the on-disk Lucene index on every call and closes it in finally. An IOException, for
	 * example when no index has been written yet, gives -1, so runUntil keeps waiting instead of
	 * failing.
	 */
	private static int indexedDocuments(ReaderActivity reader) {
		try {
			IndexReader index = IndexReader.open(FSDirectory.open(new File(Common.getSearchIndexDirectory(reader))));
			try {
				return index.numDocs();
			} finally {
				index.close();
			}
		} catch (IOException e) {
			return -1;
		}
	}
}
