/*
 * Exercises the content update cycle against a StubServer: the program's first daily check
 * downloads the offered manifest and files, and the reader's banner lets the user accept or
 * dismiss the new data version. Tests wait on a preference or a broadcast with host.runUntil, then
 * on host.waitForIdleContent, before reading rows through Repo or files through ContentService
 * URIs. Failure cases change the server's content type, manifest or archive before the program
 * starts, because the check runs at startup. Accepting over bookmarked older content asks whether
 * to keep it, and either answer rebuilds the search index once.
 */
package gov.pelraro.topical.fw;

import static gov.pelraro.topical.fw.host.ProgramHost.cdc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.models.Content;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

	/**
	 * Data version of the content shipped with the app, as stored under
	 * KEY_INSTALLED_DATA_VERSION.
	 */
	private static final long BUNDLED = 1704067200000L;
	/**
	 * Version the server's manifest offers. It is larger than BUNDLED, so the check takes it as an
	 * update.
	 */
	private static final long OFFERED = 1706745600000L;

	@Rule
	public final ProgramHost host = new ProgramHost();
	@Rule
	public final StubServer server = new StubServer(new File("stubs/server/content"));
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/** Starts the program, whose first daily check fetches the offered update. */
	private ReaderActivity startUpdated() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		SharedPreferences prefs = Common.getPrefs(reader);
		// The installed version reaching OFFERED marks the download as done. The idle wait then
		// lets the remaining content work settle.
		host.runUntil("the update", 20000, () -> OFFERED == prefs.getLong(Common.KEY_INSTALLED_DATA_VERSION, 0));
		host.waitForIdleContent();
		return reader;
	}

	/**
	 * Looks up a row by id, English and data version, or returns null if none matches, as the
	 * checks after accepting expect. The finally pairs each getHelper with one releaseHelper even
	 * if the lookup throws.
	 */
	private static Content content(Context context, String contentId, long version) {
		try {
			return new Repo(context, OpenHelperManager.getHelper(context, DatabaseHelper.class))
					.Contents.getContentById(contentId, "en", new Date(version));
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * Reads through the provider URI ContentService builds for an explicit version, rather than
	 * Common.getCurrent, so any stored version can be read.
	 */
	private static String served(Context context, String contentId, long version) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(
				ContentService.createContentUri(context, contentId, "en", version))) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			actions.add(intent.getAction());
		}
		return actions;
	}

	/** How often the index was rebuilt, as the banner does once archiving has finished. */
	private int rebuilds() {
		int rebuilds = 0;
		// serviceIntents holds every intent sent to a service. Callers compare the count before
		// and after an answer, so earlier rebuilds do not matter.
		for (Intent intent : host.serviceIntents) {
			if (ContentService.CMD_SEARCH_REBUILD == intent.getIntExtra(ContentService.EXTRA_COMMAND, 0)) {
				rebuilds++;
			}
		}
		return rebuilds;
	}

	private static String banner(ReaderActivity reader) {
		View status = reader.findViewById(R.id.maf_status);
		// The status text only counts while its container is visible; otherwise null is returned,
		// which is how tests detect a hidden banner.
		return status.getVisibility() == View.VISIBLE ? ((TextView) reader.findViewById(R.id.status)).getText().toString() : null;
	}

	@Test
	public void anUpdateWithAChangedPageAndAnArchiveIsServedAndAcceptedAsTheNewVersion() throws IOException {
		ReaderActivity reader = startUpdated();
		// getLocalCopy holds a file URI string, turned into a Path to read the downloaded bytes.
		String download = content(reader, "births.html", OFFERED).getLocalCopy();
		assertTrue(new String(Files.readAllBytes(Paths.get(URI.create(download))), "UTF-8").contains("3,667,758"));
		assertEquals("Births by state", content(reader, "births-states.html", OFFERED).getTitle());
		// The loop keeps the last ids-updated broadcast. If there is none, ids stays null and the
		// next line throws NullPointerException.
		Intent ids = null;
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if (Common.CDCContentIdsUpdatedNotification.equals(intent.getAction())) {
				ids = intent;
			}
		}
		assertTrue(ids.getStringArrayListExtra(Common.CDCUpdatedContentIdsKey).contains("births-states.html"));
		assertTrue(broadcasts().contains(Common.CDCContentUpdateFinishedNotification));
		assertTrue(host.telemetryEvents().contains("Update Content: Success"));

		// The banner offers the new version; accepting it makes it the user's and drops the old one.
		assertEquals(reader.getString(R.string.update_available), banner(reader));
		// Accepting makes OFFERED current and removes the bundled rows, so the lookup at BUNDLED
		// returns null.
		reader.findViewById(R.id.accept).performClick();
		host.waitForIdleContent();
		assertEquals(OFFERED, Common.getCurrentDataVersion(reader).getTime());
		assertNull(banner(reader));
		assertNull(content(reader, "births.html", BUNDLED));
		assertTrue(served(reader, "births.html", OFFERED).contains("3,667,758"));
		assertTrue(served(reader, "births-states.html", OFFERED).contains("<h1>Births by state</h1>"));
		// A later internal link opens the page under the new version, whose number appears as a
		// path segment of the URI.
		cdc((WebView) reader.findViewById(R.id.pageView)).internal("births.html");
		host.pump();
		assertEquals(Common.getCurrent(reader, "births.html"), reader.getCurrentUri());
		assertTrue(reader.getCurrentUri().toString().contains("/" + OFFERED + "/"));
	}

	/** Starts the program, whose first daily check fails to update, leaving the bundled version. */
	private void startFailingUpdate() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// The failure broadcast is the signal, and the installed version must still read BUNDLED
		// afterwards.
		host.runUntil("the failure", 20000, () -> broadcasts().contains(Common.CDCContentUpdateFailedNotification));
		host.waitForIdleContent();
		assertEquals(BUNDLED, Common.getPrefs(reader).getLong(Common.KEY_INSTALLED_DATA_VERSION, 0));
	}

	/** A content folder for the update service with the stand-in's manifest and the given page. */
	private File offer(String page) throws IOException {
		// Copies the stub content's manifest, writes the page with fixed markup and points the
		// server at this folder. Callers may then change files in the folder before the program
		// starts.
		File offer = folder.newFolder();
		Files.copy(Paths.get("stubs/server/content/manifest.xml"), offer.toPath().resolve("manifest.xml"));
		Files.write(offer.toPath().resolve(page), "<h1>Notes</h1>".getBytes("UTF-8"));
		server.setContent(offer);
		return offer;
	}

	@Test
	public void anAnswerThatIsNotXmlFailsTheUpdate() {
		// A text/plain answer alone fails the check, even with the usual manifest behind it.
		server.setUpdateContentType("text/plain");
		startFailingUpdate();
		assertTrue(host.telemetryEvents().contains("Update Content: Failed"));
	}

	@Test
	public void anAnswerThatIsNotWellFormedFailsTheUpdate() throws IOException {
		Path manifest = offer("births-notes.html").toPath().resolve("manifest.xml");
		String xml = new String(Files.readAllBytes(manifest), "UTF-8");
		// The added attribute holds a bare ampersand, which is not well-formed XML, so the
		// manifest cannot be parsed.
		Files.write(manifest, xml.replace("</manifest>", "<content contentId=\"notes.html\" title=\"Notes & more\" /></manifest>").getBytes("UTF-8"));
		startFailingUpdate();
	}

	@Test
	public void anArchiveThatDoesNotUnzipFailsTheUpdate() throws IOException {
		File offer = offer("births-notes.html");
		byte[] zip = Files.readAllBytes(Paths.get("stubs/server/content/births-update.zip"));
		// Only the first half of the zip's bytes is written, so the archive is cut short and
		// cannot be unzipped.
		Files.write(offer.toPath().resolve("births-update.zip"), Arrays.copyOf(zip, zip.length / 2));
		startFailingUpdate();
	}

	@Test
	public void aFileNameWithoutADotIsDownloaded() throws IOException {
		// A page whose id has no dot is still downloaded and stored with exactly the bytes
		// written.
		offer("births-notes");
		ReaderActivity reader = startUpdated();
		String download = content(reader, "births-notes", OFFERED).getLocalCopy();
		assertEquals("<h1>Notes</h1>", new String(Files.readAllBytes(Paths.get(URI.create(download))), "UTF-8"));
	}

	@Test
	public void anUnchangedVersionOnlyRecordsTheCheckTime() {
		ReaderActivity reader = startUpdated();
		SharedPreferences prefs = Common.getPrefs(reader);
		// Setting the check time to 1 makes any time recorded later larger, which the wait below
		// looks for. Finished broadcasts are counted first.
		prefs.edit().putLong(Common.KEY_LAST_UPDATE_LOCAL_TIME, 1).commit();
		int finished = java.util.Collections.frequency(broadcasts(), Common.CDCContentUpdateFinishedNotification);

		// The refresh item starts a user-requested check. With OFFERED already installed, it only
		// records the time and sends no further finished broadcast.
		shadowOf(reader).clickMenuItem(R.id.menu_refresh);
		host.runUntil("the check", 20000, () -> 1 < prefs.getLong(Common.KEY_LAST_UPDATE_LOCAL_TIME, 0));
		host.waitForIdleContent();
		assertEquals(OFFERED, prefs.getLong(Common.KEY_INSTALLED_DATA_VERSION, 0));
		assertEquals(finished, java.util.Collections.frequency(broadcasts(), Common.CDCContentUpdateFinishedNotification));
		assertTrue(host.telemetryEvents().contains("Update Content: User Request"));
	}

	@Test
	public void dismissingTheOfferHidesItForThatVersion() {
		ReaderActivity reader = startUpdated();
		// Dismissing hides the banner and stores OFFERED as the dismissed version, while BUNDLED
		// stays current.
		reader.findViewById(R.id.cancel).performClick();
		assertNull(banner(reader));
		assertEquals(OFFERED, Common.getPrefs(reader).getLong(Common.KEY_DISMISSED_DATA_VERSION, 0));
		assertEquals(BUNDLED, Common.getCurrentDataVersion(reader).getTime());
	}

	/** Bookmarks the home page of the bundled version, then accepts the update. */
	private AlertDialog acceptWithDecorations() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// The bookmark is made while the bundled version is current, so accepting later finds
		// decorated older content and asks about it.
		reader.findViewById(R.id.bookmark_btn).performClick();
		SharedPreferences prefs = Common.getPrefs(reader);
		host.runUntil("the update", 20000, () -> OFFERED == prefs.getLong(Common.KEY_INSTALLED_DATA_VERSION, 0));
		host.waitForIdleContent();
		// Cleared so the wait only sees a dialog raised by accepting.
		ShadowAlertDialog.reset();
		reader.findViewById(R.id.accept).performClick();
		host.runUntil("the archive question", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void olderContentWithDecorationsIsKeptWhenTheUserSaysSo() {
		AlertDialog question = acceptWithDecorations();
		// Counted after the question appears, so only a rebuild that follows the answer raises the
		// count.
		int rebuilds = rebuilds();
		// The positive answer keeps the bundled row.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		host.waitForIdleContent();
		assertEquals(rebuilds + 1, rebuilds());
		assertNotNull(content(host.app, "births.html", BUNDLED));
	}

	@Test
	public void olderContentIsDeletedWhenTheUserSaysSo() {
		AlertDialog question = acceptWithDecorations();
		int rebuilds = rebuilds();
		// The negative answer deletes the bundled row, yet still rebuilds the index once.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.pump();
		host.waitForIdleContent();
		assertEquals(rebuilds + 1, rebuilds());
		assertNull(content(host.app, "births.html", BUNDLED));
	}
}
