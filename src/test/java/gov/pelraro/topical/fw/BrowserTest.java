/*
 * Drives the in-app browser and media viewer under Robolectric, against a StubServer serving
 * stubs/server/content. Each browser test opens the browser the way a link would: the reader
 * page's WebViewClient overrides an http URL, then the host is pumped so the started
 * BrowserActivity becomes current. Robolectric's WebView only records what it is asked to load. So
 * finished replays the engine's two steps in order, pushing history and then calling
 * onPageFinished, which lets the back and forward buttons be checked against a known history.
 */
package gov.pelraro.topical.fw;

import static gov.pelraro.topical.fw.host.ProgramHost.cdc;
import static gov.pelraro.topical.fw.host.ProgramHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.webviews.CDCMediaWebView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * An http page on the stub server. The reader's client overrides it and opens it in
	 * BrowserActivity, as openBrowser asserts.
	 */
	private static final String PAGE = StubServer.ROOT + "/files/births.html";
	/**
	 * A zip on the same server. It shows that a non-HTML link is offered to another app after a
	 * HEAD request.
	 */
	private static final String ARCHIVE = StubServer.ROOT + "/files/births-update.zip";

	@Rule
	public final ProgramHost host = new ProgramHost();
	@Rule
	public final StubServer server = new StubServer(new File("stubs/server/content"));

	/**
	 * Opens the reader and hands PAGE to its page's client, which must report that it handled the
	 * URL. It then pumps so the activity that started is current. Callers rely on that activity
	 * being a BrowserActivity for the cast.
	 */
	private BrowserActivity openBrowser() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		WebView page = (WebView) reader.findViewById(R.id.pageView);
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, PAGE));
		host.pump();
		return (BrowserActivity) host.current();
	}

	/** What the engine does once it has loaded a page: history, then the client's callback. */
	private static void finished(WebView web, String url) {
		// History is pushed before the callback, so anything the callback reads from the WebView's
		// history already includes url.
		shadowOf(web).pushEntryToHistory(url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
	}

	@Test
	public void anExternalLinkOpensInTheBrowserWithBackAndForwardAsTheHistoryAllows() {
		BrowserActivity browser = openBrowser();
		WebView web = (WebView) browser.findViewById(R.id.webView);
		assertEquals(PAGE, loaded(web));
		// With PAGE as the only history entry, neither button is enabled.
		finished(web, PAGE);
		assertFalse(browser.findViewById(R.id.ewv_back_btn).isEnabled());
		assertFalse(browser.findViewById(R.id.ewv_forward_btn).isEnabled());

		// loadUrl only records the URL here, so finished is given whatever loaded reports, adding
		// a second history entry.
		web.loadUrl(StubServer.ROOT + "/files/home.html");
		finished(web, loaded(web));
		assertTrue(browser.findViewById(R.id.ewv_back_btn).isEnabled());
		// After going back, the callback is replayed without pushing history, so the position sits
		// on the first of two entries. Forward enables and back disables.
		browser.findViewById(R.id.ewv_back_btn).performClick();
		host.pump();
		shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
		assertTrue(browser.findViewById(R.id.ewv_forward_btn).isEnabled());
		assertFalse(browser.findViewById(R.id.ewv_back_btn).isEnabled());
	}

	@Test
	public void linksThatAreNotHttpOrNotHtmlAreOfferedElsewhereAndHtmlStays() throws InterruptedException {
		BrowserActivity browser = openBrowser();
		WebView web = (WebView) browser.findViewById(R.id.webView);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// The mailto link is overridden and raises a prompt. Its negative button finishes the
		// browser, so a fresh browser is opened for the next case.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:births@example.org"));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.pump();
		assertTrue(browser.isFinishing());

		browser = openBrowser();
		web = (WebView) browser.findViewById(R.id.webView);
		client = shadowOf(web).getWebViewClient();
		// Cleared so the wait below only sees a dialog raised by this link.
		ShadowAlertDialog.reset();
		// The zip is not overridden at once. Its prompt comes later, after the HEAD request the
		// server records, hence the polled wait.
		assertFalse(client.shouldOverrideUrlLoading(web, ARCHIVE));
		host.runUntil("the prompt", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Accepting sends an ACTION_VIEW intent for the archive URL out of the program, which the
		// host keeps as its last outside intent.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		Intent elsewhere = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_VIEW, elsewhere.getAction());
		assertEquals(ARCHIVE, elsewhere.getDataString());
		assertTrue(server.fileRequests.contains("HEAD /files/births-update.zip"));

		browser = openBrowser();
		web = (WebView) browser.findViewById(R.id.webView);
		ShadowAlertDialog.reset();
		// An HTML answer to the HEAD request keeps the page in the browser. Once the request is
		// seen, a short sleep and a pump give any prompt time to appear, and none must.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE));
		host.runUntil("the HEAD request", 5000, () -> server.fileRequests.contains("HEAD /files/births.html"));
		Thread.sleep(200);
		host.pump();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(browser.isFinishing());
	}

	@Test
	public void aTableOpensInTheMediaViewerWhichRefusesWebLinks() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// A table sent from the reader page opens MediaViewerActivity, whose first content child
		// is a CDCMediaWebView that first loads the media preview help page.
		cdc((WebView) reader.findViewById(R.id.pageView)).table("%3Ctable%3E%3C%2Ftable%3E", "Birth rates");
		host.pump();
		MediaViewerActivity viewer = (MediaViewerActivity) host.current();
		assertTrue(host.telemetryEvents().contains("Nav: Media Viewer"));
		CDCMediaWebView media = (CDCMediaWebView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Common.getHelpUri(viewer, R.string.media_preview_page).toString(), loaded(media));

		// Once that page reports it has finished, the viewer calls viewTableOrImage with the table
		// argument passed through unchanged.
		cdc(media).finishedLoading();
		host.pump();
		assertEquals("javascript:(function(){viewTableOrImage('%3Ctable%3E%3C%2Ftable%3E');})()", loaded(media));
		WebViewClient client = shadowOf(media).getWebViewClient();
		// The viewer overrides the outside page link, so it is not loaded, but lets its own
		// preview page load.
		assertTrue(client.shouldOverrideUrlLoading(media, PAGE));
		assertFalse(client.shouldOverrideUrlLoading(media, Common.getHelpUri(viewer, R.string.media_preview_page).toString()));
	}
}
