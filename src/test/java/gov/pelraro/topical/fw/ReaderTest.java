/*
 * Checks the reader's main page: the setup script sent once a page finishes loading, internal
 * links and the page remembered for the next start, links from a single page, and content missing
 * from the database. Its page, cdc and loaded helpers fetch the pageView, the JavaScript interface
 * registered as CDC, and Robolectric's last loaded URL.
 */
package gov.pelraro.topical.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.webviews.CDCJavascriptInterface;
import gov.pelraro.topical.fw.webviews.TopicalWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	private static TopicalWebView page(ReaderActivity reader) {
		return (TopicalWebView) reader.findViewById(R.id.pageView);
	}

	private static CDCJavascriptInterface cdc(TopicalWebView page) {
		return (CDCJavascriptInterface) shadowOf(page).getJavascriptInterface("CDC");
	}

	private static String loaded(TopicalWebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void aLoadedPageGetsItsSetupScriptAndDropsTheLoadingScreen() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		TopicalWebView page = page(reader);
		// Before loading ends the page holds one child view, which goes once dropLoadingScreen is
		// called.
		assertEquals(1, page.getChildCount());

		cdc(page).finishedLoading();
		host.pump();
		String setup = loaded(page);
		// The setup calls run inside try, and dropLoadingScreen is in finally, so the screen is
		// dropped even if a setup call throws. Font size 3 and the home id come first.
		assertTrue(setup, setup.startsWith("javascript: try{fontSizes(3);injectId('home');updateLastViewed('"));
		assertTrue(setup, setup.contains("setBackgroundColor('21,101,192,1.0', "));
		assertTrue(setup, setup.contains("addRatingsHtml();doesPageRatingExist(false,"));
		assertTrue(setup, setup.endsWith("finally{window.CDC.dropLoadingScreen();}"));

		// Dropping the screen also marks the page ready for further scripts.
		cdc(page).dropLoadingScreen();
		host.pump();
		assertEquals(0, page.getChildCount());
		assertTrue(page.isReadyForJS());
		assertTrue(host.telemetryEvents().contains("Content: Browse"));
	}

	@Test
	public void anInternalLinkOpensItsPageWhichTheNextStartReopens() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		cdc(page(reader)).internal("births-rates.html");
		host.pump();
		assertEquals("Birth rates", reader.getTitle().toString());
		assertTrue(loaded(page(reader)).endsWith("/births-rates.html"));
		Uri rates = Common.getCurrent(reader, "births-rates.html");
		// The last viewed URI is stored as the current-version URI string. The next reader reads
		// it back and reopens that page with its title.
		assertEquals(rates.toString(), Common.getPrefs(reader).getString(Common.KEY_LAST_VIEWED_CONTENT_URI, null));

		ReaderActivity next = host.startAndWaitFor(ReaderActivity.class);
		assertTrue(next != reader);
		assertEquals(rates, next.getCurrentUri());
		assertEquals("Birth rates", next.getTitle().toString());
	}

	@Test
	public void aLinkOnASinglePageOpensTheReaderAtThatPage() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// SinglePageActivity takes its page in the pageFilename extra. A link there starts a new
		// reader, so the wait polls until the current activity changes.
		Intent about = new Intent(reader, SinglePageActivity.class)
				.putExtra("pageFilename", Common.getHelpUri(reader, R.string.help_about_app));
		SinglePageActivity single = host.launch(SinglePageActivity.class, about);
		cdc((TopicalWebView) single.findViewById(R.id.pageView)).internal("births.html");
		host.runUntil("a second reader", 5000, () -> host.current() != single);

		ReaderActivity opened = (ReaderActivity) host.current();
		assertEquals(Common.getCurrent(reader, "births.html"), opened.getCurrentUri());
		assertEquals("Births", opened.getTitle().toString());
	}

	@Test
	public void aLinkToContentMissingFromTheDatabaseOpensItsBundledFileUntitled() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// With no database row, the page loads from the bundled asset folder, the title falls back
		// to the app name and the current URI is built relative to the home URI.
		cdc(page(reader)).internal("missing.html");
		host.pump();

		assertEquals("file:///android_asset/data/content/missing.html", loaded(page(reader)));
		assertEquals(reader.getString(R.string.app_name), reader.getTitle().toString());
		assertEquals(ContentService.createRelativePath(Common.getHomeUri(reader), "missing.html"),
				reader.getCurrentUri());
	}
}
