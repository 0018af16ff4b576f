/*
 * Tests the reader's network services: page ratings, telemetry delivery and its on-disk journal,
 * and the content DownloadManager. A StubServer serving files from stubs/server/content receives
 * ratings, telemetry URIs, and downloads, and the tests that need it start and stop it in
 * try/finally. Connectivity is switched by replacing the active network in the Robolectric shadow
 * and sending a sticky connectivity broadcast. The telemetry tests control when a service instance
 * runs and when it stops, so events journaled while the server is down can be seen replayed by a
 * later instance.
 */
package gov.pelraro.topical.fw;

import static gov.pelraro.topical.fw.host.ProgramHost.cdc;
import static gov.pelraro.topical.fw.host.ProgramHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.contentupdate.DownloadManager;
import gov.pelraro.topical.fw.contentupdate.DownloadManagerListener;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.ContentDownloadData;
import gov.pelraro.utilities.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	/**
	 * The server is created once per test instance, but only tests that call start() have it
	 * listening.
	 */
	private final StubServer server = new StubServer(new File("stubs/server/content"));

	/**
	 * Each call opens a fresh Repo and reads the row again, so the rating fields seen here are the
	 * stored values.
	 */
	private static Content births(Context context) {
		try {
			return new Repo(context, OpenHelperManager.getHelper(context, DatabaseHelper.class))
					.Contents.getContentByUri(Common.getCurrent(context, "births.html"));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	private ReaderActivity readerAtBirths() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// The reader waits for content to go idle before navigating, so births.html has its
		// database row when it is rated.
		host.waitForIdleContent();
		cdc((WebView) reader.findViewById(R.id.pageView)).internal("births.html");
		host.pump();
		return reader;
	}

	private static void setNetwork(Context context, boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the offline state is produced, and a connected Wi-Fi
		// network restores it.
		shadowOf(cm).setActiveNetworkInfo(connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
		// The broadcast is sticky so that receivers registered later still see the last
		// connectivity change.
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void aPageRatingReachesTheRatingsServiceAndIsMarkedSubmitted() throws IOException {
		server.start();
		try {
			ReaderActivity reader = readerAtBirths();
			WebView page = (WebView) reader.findViewById(R.id.pageView);
			cdc(page).pageRatingSelected("4", "births.html");
			host.pump();
			// The page URL is passed through escapeJavascript before being put inside single
			// quotes, and the rating goes in as the number 4.
			assertEquals("javascript: ratingsOnline('" + StringUtils.escapeJavascript(StubServer.ROOT + "/files/births.html")
					+ "', 4, 'android-faststats')", loaded(page));
			// Submission runs in the background, so the test polls the stored row until it is
			// marked submitted before reading what the server received.
			host.runUntil("the rating", 10000, () -> births(reader).isRatingSubmitted());
			assertEquals("4", server.ratings.get(0).get("feedbackvalue"));
			assertEquals(StubServer.ROOT + "/files/births.html", server.ratings.get(0).get("url"));
			assertEquals("android-faststats", server.ratings.get(0).get("applicationid"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aRatingMadeOfflineStaysPending() {
		ReaderActivity reader = readerAtBirths();
		setNetwork(reader, false);
		WebView page = (WebView) reader.findViewById(R.id.pageView);
		cdc(page).pageRatingSelected("2", "births.html");
		host.pump();
		// With no network, the page is told the rating is offline, and the value "2" is stored
		// with its submitted flag left false, waiting to be sent later.
		assertEquals("javascript: ratingsOffline();", loaded(page));
		Content births = births(reader);
		assertEquals("2", births.getRating());
		assertFalse(births.isRatingSubmitted());
	}

	/** The first telemetry message with the event that the stand-in received, or null. */
	private Uri received(String event) {
		// The server's list is copied before iterating, because server threads may append to it
		// while the loop runs.
		for (String uri : new ArrayList<String>(server.telemetry)) {
			// An event matches only if the whole "events" query parameter equals it.
			if (event.equals(Uri.parse(uri).getQueryParameter("events"))) {
				return Uri.parse(uri);
			}
		}
		return null;
	}

	@Test
	public void anEventReachesTheTelemetryService() throws IOException {
		server.start();
		try {
			host.startAndWaitFor(ReaderActivity.class);
			host.runUntil("the launch event", 10000, () -> received("App: Launch") != null);
		} finally {
			server.stop();
		}
	}

	@Test
	public void anEventThatCouldNotBeSentIsJournaledAndReplayedWhenTheNetworkReturns() throws IOException {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// The server is not running yet, so the launch event cannot be sent and the test waits for
		// the journal file to appear instead.
		host.runUntil("the journal", 10000, () -> reader.getFileStreamPath(reader.getString(R.string.telemetry_backup_file)).exists());
		server.start();
		try {
			setNetwork(reader, false);
			host.pump();
			// Dropping and then restoring the network sends the connectivity change that starts
			// the replay.
			setNetwork(reader, true);
			host.runUntil("the replay", 10000, () -> received("App: Launch") != null);
			// The replayed launch record carries the status value "Offline" under the status
			// parameter name, which shows it came from the journal.
			assertEquals("Offline", received("App: Launch").getQueryParameter(reader.getString(R.string.telemetry_var_status)));
		} finally {
			server.stop();
		}
	}

	/** Lets the telemetry service idle until it stops itself, closing its journal. */
	private void stopTelemetryOnIdle() {
		host.runUntil("the telemetry service to stop", 10000, () -> {
			// Each poll advances the main looper by one second, so the service's idle timeout can
			// run out without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The service counts as stopped once no live thread's name starts with
			// background-service-telemetry.
			return Thread.getAllStackTraces().keySet().stream()
					.noneMatch(thread -> thread.getName().startsWith("background-service-telemetry"));
		});
	}

	@Test
	public void eventsJournaledByTwoServiceInstancesAreBothReplayedByALaterOne() throws IOException {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		host.waitForIdleContent();
		// The first instance journals the launch event while the server is down and is then
		// stopped.
		stopTelemetryOnIdle();
		reader.search("twins");
		host.pump();
		// The "twins" search starts a second instance that journals its own event and is also
		// stopped.
		stopTelemetryOnIdle();
		server.start();
		try {
			// This search starts a third instance, which must replay both earlier events.
			reader.search("births");
			host.runUntil("the replay", 10000, () -> received("App: Launch") != null && received("Search: twins") != null);
		} finally {
			server.stop();
		}
	}

	@Test
	public void anEventJournaledAfterTheJournalIsCleanedIsReplayed() throws IOException {
		// A journal over its size limit, holding no record worth keeping, is cleaned before the
		// launch event is journaled.
		File journal = host.app.getFileStreamPath(host.app.getString(R.string.telemetry_backup_file));
		// The parent directory is created because the app's files directory may not exist before
		// the app first runs.
		journal.getParentFile().mkdirs();
		// The file gets the header lines as written, then one record of 300,000 'x' characters,
		// which puts it over the size limit.
		Files.write(journal.toPath(), ("TelemetryService\nver-1.0\n\n" + String.join("", Collections.nCopies(300000, "x")) + "\n").getBytes("UTF-8"));
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		host.waitForIdleContent();
		stopTelemetryOnIdle();
		server.start();
		try {
			reader.search("births");
			host.runUntil("the replay", 10000, () -> received("App: Launch") != null);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aDownloadIsStoredInTheTempFolderAndANameLeavingItIsRefused() throws IOException {
		server.start();
		try {
			ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
			// Download callbacks may arrive on other threads, so the list is synchronized.
			final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
			DownloadManager downloads = new DownloadManager(reader, new DownloadManagerListener() {
				public void downloadCanceled() {
					calls.add("canceled");
				}

				public void downloadFinished(ContentDownloadData data) {
					calls.add("finished " + data.getFilename());
				}

				public void downloadFailed(ContentDownloadData data) {
					calls.add("failed " + data.getFilename());
				}

				public void downloadStalled() {
					calls.add("stalled");
				}
			});
			ContentDownloadData page = new ContentDownloadData();
			page.setDownloadUrl(StubServer.ROOT + "/files/births.html");
			page.setFilename("births.html");
			downloads.downloadFile(page);
			host.runUntil("the download", 10000, () -> calls.contains("finished births.html"));
			File stored = new File(Common.getTempDirectory(reader), "births.html");
			// The stored file is checked for text from births.html, which shows the downloaded
			// body was written under the temp directory.
			assertTrue(new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains("3,667,758"));

			ContentDownloadData outside = new ContentDownloadData();
			outside.setDownloadUrl(StubServer.ROOT + "/files/births.html");
			outside.setFilename("../outside.html");
			downloads.downloadFile(outside);
			// A refused name still ends with a finished callback, so the wait is for that call,
			// and the failure is expected just before it.
			host.runUntil("the refusal", 10000, () -> calls.contains("finished ../outside.html"));
			assertEquals("failed ../outside.html", calls.get(calls.size() - 2));
			// The name would resolve outside the temp directory, and no file may be created at
			// that path.
			assertFalse(new File(Common.getTempDirectory(reader), "../outside.html").exists());
		} finally {
			server.stop();
		}
	}
}
