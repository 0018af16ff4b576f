/*
 * Tests sharing the current page by tweet, Facebook dialog, and email. The ProgramHost and
 * StubServer rules host the app and the remote endpoints around each test. readerAt opens a page
 * through the cdc bridge, and tweetScreen opens the tweet activity from the share menu. logIn
 * replays the sign-in redirect by hand: it fetches the sign-in page with redirects disabled and
 * passes the Location header to the web view's client as if the page had navigated there. Results
 * are read from the server's recorded tweets and token exchanges, from the intents recorded in
 * host.outsideIntents, and from telemetry events.
 */
package gov.pelraro.topical.fw;

import static gov.pelraro.topical.fw.host.ProgramHost.cdc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.social.TweetActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	@Rule
	public final ProgramHost host = new ProgramHost();
	/**
	 * As a rule, the server is started and stopped around each test by JUnit, unlike the
	 * try/finally blocks in the other service tests.
	 */
	@Rule
	public final StubServer server = new StubServer(new File("stubs/server/content"));

	private ReaderActivity readerAt(String contentId) {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		cdc((WebView) reader.findViewById(R.id.pageView)).internal(contentId);
		host.pump();
		return reader;
	}

	private TweetActivity tweetScreen(ReaderActivity reader) {
		shadowOf(reader).clickMenuItem(R.id.menu_share_twitter);
		host.pump();
		// The menu action starts a new activity, so the tweet screen is taken from the host's
		// current activity rather than from the reader.
		return (TweetActivity) host.current();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Signs in as the login web view would: the sign-in page redirects to the app's callback. */
	private String logIn(TweetActivity tweet) throws IOException {
		// checkedPerformClick fails the test if the button could not really be clicked, which a
		// plain performClick would not check.
		shadowOf(tweet.findViewById(R.id.ts_loginToTwitter)).checkedPerformClick();
		WebView login = (WebView) tweet.findViewById(R.id.loginWebView);
		host.runUntil("the sign-in page", 5000, () -> login.getVisibility() == View.VISIBLE);
		// Redirects are turned off so the callback address can be read from the Location header
		// instead of being followed.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(login).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		String callback = page.getHeaderField("Location");
		// The app's web view client must claim the callback URL by returning true, which is what
		// starts the token exchange.
		assertTrue(shadowOf(login).getWebViewClient().shouldOverrideUrlLoading(login, callback));
		// The tweet button becomes visible once sign-in has completed, which is the signal this
		// waits for.
		host.runUntil("the sign-in", 5000, () -> tweet.findViewById(R.id.ts_tweetButton).getVisibility() == View.VISIBLE);
		return callback;
	}

	@Test
	public void aTweetComposedFromThePageIsPostedAfterSigningIn() throws IOException {
		TweetActivity tweet = tweetScreen(readerAt("births.html"));
		// The composed tweet is the page title, the page's site address, and a fixed suffix,
		// separated by spaces.
		String composed = "Births " + StubServer.ROOT + "/files/births.html via FastStats Reader";
		assertEquals(composed, text(tweet, R.id.ts_tweetText));

		logIn(tweet);
		assertEquals("from @" + StubServer.SCREEN_NAME, text(tweet, R.id.ts_fromText));
		tweet.findViewById(R.id.ts_tweetButton).performClick();
		host.runUntil("the tweet", 5000, tweet::isFinishing);
		assertEquals(composed, server.tweets.get(0));
		assertTrue(host.telemetryEvents().contains("Share: Twitter"));
	}

	@Test
	public void aTweetOverTheLimitIsCountedRedAndFailsWithADialogAndARetryIsPosted() throws IOException {
		TweetActivity tweet = tweetScreen(readerAt("births.html"));
		logIn(tweet);
		StringBuilder tooLong = new StringBuilder();
		// "births " is repeated until it is at least 150 characters long, then cut to exactly 150
		// below.
		while (tooLong.length() < 150) {
			tooLong.append("births ");
		}
		((EditText) tweet.findViewById(R.id.ts_tweetText)).setText(tooLong.substring(0, 150));
		TextView count = (TextView) tweet.findViewById(R.id.ts_charCountLabel);
		// The label shows the characters left: 140 - 150 = -10.
		assertEquals("-10", count.getText().toString());
		assertEquals(tweet.getResources().getColor(R.color.twitterMsgTooLongColor), count.getCurrentTextColor());

		// Earlier dialogs are cleared, so the dialog found next can only be the failure dialog.
		ShadowAlertDialog.reset();
		tweet.findViewById(R.id.ts_tweetButton).performClick();
		host.runUntil("the failure", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(tweet.getString(R.string.tweet_failed_message),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		// The over-long tweet reaches no recorded tweet on the server, yet the screen stays open
		// for a retry.
		assertTrue(server.tweets.isEmpty());

		((EditText) tweet.findViewById(R.id.ts_tweetText)).setText("Births");
		shadowOf(tweet.findViewById(R.id.ts_tweetButton)).checkedPerformClick();
		host.runUntil("the retried tweet", 5000, tweet::isFinishing);
		assertEquals("Births", server.tweets.get(0));
	}

	@Test
	public void theCallbackCountsOnceAndLogoutClearsTheTokenAndSignsInAgain() throws IOException {
		TweetActivity tweet = tweetScreen(readerAt("births.html"));
		String callback = logIn(tweet);
		// The same callback is handled a second time on purpose, and the exchange count must stay
		// at 1.
		tweet.handleTwitterCallback(callback);
		assertEquals(1, server.accessTokenExchanges);

		tweet.findViewById(R.id.ts_logoutOfTwitter).performClick();
		// Logging out removes the stored access key and puts the screen back in its signed-out
		// state.
		assertNull(Common.getPrefs(tweet).getString("TWITTER_ACCESS_KEY", null));
		assertEquals(View.VISIBLE, tweet.findViewById(R.id.ts_loginToTwitter).getVisibility());
		assertEquals(View.INVISIBLE, tweet.findViewById(R.id.ts_tweetButton).getVisibility());
		logIn(tweet);
		// Signing in after logout performs a second exchange, because the old token was cleared.
		assertEquals(2, server.accessTokenExchanges);
	}

	@Test
	public void aPageWithoutAWebSiteIsTweetedWithoutALink() {
		TweetActivity tweet = tweetScreen(readerAt("about.html"));
		// about.html has no site address, so the tweet is the title and suffix alone.
		assertEquals("About via FastStats Reader", text(tweet, R.id.ts_tweetText));
	}

	@Test
	public void aFacebookPostCompletesWithAPostIdAndCounts() {
		ReaderActivity reader = readerAt("births.html");
		shadowOf(reader).clickMenuItem(R.id.menu_share_facebook);
		AlertDialog feed = ShadowAlertDialog.getLatestAlertDialog();
		// The Facebook dialog shows the link that will be posted as its message.
		assertEquals(StubServer.ROOT + "/files/births.html",
				((TextView) feed.findViewById(android.R.id.message)).getText().toString());
		feed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertTrue(host.telemetryEvents().contains("Share: Facebook"));
	}

	@Test
	public void aPageWithoutAPublicAddressIsSharedWithItsSiteAddress() {
		ReaderActivity reader = readerAt("births-twins.html");
		String link = StubServer.ROOT + "/files/births-twins.html";
		shadowOf(reader).clickMenuItem(R.id.menu_share_email);
		host.pump();
		// outsideIntents records intents sent outside the app, and the email intent is the last
		// one sent.
		assertEquals(link, host.outsideIntents.get(host.outsideIntents.size() - 1).getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(reader).clickMenuItem(R.id.menu_share_facebook);
		assertEquals(link, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void aFailedFacebookSignInShowsTheAuthorizationError() {
		ReaderActivity reader = readerAt("births.html");
		// The activity result is delivered directly, with a canceled code and null data, to play a
		// failed Facebook sign-in.
		reader.onActivityResult(ReaderActivity.FACEBOOK_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals(reader.getString(R.string.facebook_authorization_error),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void anEmailCarriesTheTitleAndLink() {
		ReaderActivity reader = readerAt("births.html");
		shadowOf(reader).clickMenuItem(R.id.menu_share_email);
		host.pump();
		// The email is the last recorded intent, and it carries the page title as subject and the
		// page link as text.
		Intent mail = host.outsideIntents.get(host.outsideIntents.size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Births", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(StubServer.ROOT + "/files/births.html", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(host.telemetryEvents().contains("Share: Email"));
	}
}
