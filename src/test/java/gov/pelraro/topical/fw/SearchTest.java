/*
 * Tests in-app search through a ReaderActivity started by the ProgramHost rule under Robolectric.
 * Queries are run on the reader, and hits are read from the list inside the search pane. Events
 * the page would raise are played by calling the cdc(page) bridge directly, and what the app sends
 * back to the page is read with loaded(page). Besides hit lists, the tests cover stepping through
 * matches, how many index files stay open, dropping and re-adding a page through ContentService,
 * and keeping results when the activity is recreated.
 */
package gov.pelraro.topical.fw;

import static gov.pelraro.topical.fw.host.ProgramHost.cdc;
import static gov.pelraro.topical.fw.host.ProgramHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.webviews.TopicalWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	/**
	 * Every test here searches right after this and expects hits for indexed words, so it waits
	 * for content work to go idle before handing the reader over.
	 */
	private ReaderActivity startIndexed() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		host.waitForIdleContent();
		return reader;
	}

	/**
	 * The hit list is looked up inside the search pane rather than from the activity, so another
	 * android.R.id.list elsewhere in the layout cannot be picked up by mistake.
	 */
	private static ListView results(ReaderActivity reader) {
		return (ListView) reader.findViewById(R.id.searchPane).findViewById(android.R.id.list);
	}

	@Test
	public void aHitOpensItsPageWithTheTermAndStepsThroughTheMatches() {
		ReaderActivity reader = startIndexed();
		reader.search("twin");
		host.pump();
		ListView list = results(reader);
		// "twin" matches a single page, so exactly one hit is expected, and the adapter items are
		// Content rows whose title is checked.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Twin births", ((Content) list.getAdapter().getItem(0)).getTitle());
		assertTrue(host.telemetryEvents().contains("Search: twin"));

		// The view argument is null and position and id are 0, so the click handler must work from
		// the position alone.
		list.performItemClick(null, 0, 0);
		host.pump();
		assertEquals("Twin births", reader.getTitle().toString());
		assertEquals(View.GONE, reader.findViewById(R.id.searchPane).getVisibility());
		TopicalWebView page = (TopicalWebView) reader.findViewById(R.id.pageView);
		// searchTerm('twin') is only expected in the page's loaded script after the page reports
		// that it finished loading.
		cdc(page).finishedLoading();
		host.pump();
		assertTrue(loaded(page).contains("searchTerm('twin');"));

		// The page reports match index 0 of 2 total, and the label shows it one-based as "1 of 2".
		// Next from index 0 asks for index 1, and previous from index 0 wraps to 2 - 1 = 1, so
		// both clicks load the same call.
		cdc(page).termSelected(0, 2);
		host.pump();
		assertEquals("1 of 2", ((TextView) reader.findViewById(R.id.searchCount)).getText().toString());
		reader.findViewById(R.id.searchNext).performClick();
		assertEquals("javascript: selectSearchTerm(1,2);", loaded(page));
		// From the first match, previous wraps round to the last.
		reader.findViewById(R.id.searchPrevious).performClick();
		assertEquals("javascript: selectSearchTerm(1,2);", loaded(page));
	}

	@Test
	public void aQueryWithoutHitsAndAnEmptyQueryListNothingAndNoMatchDisablesStepping() {
		ReaderActivity reader = startIndexed();
		reader.search("zebra");
		host.pump();
		assertEquals(0, results(reader).getAdapter().getCount());
		reader.search("");
		host.pump();
		assertEquals(0, results(reader).getAdapter().getCount());

		TopicalWebView page = (TopicalWebView) reader.findViewById(R.id.pageView);
		// An index of -1 with a total of 0 is how the page reports that no match was found, and
		// stepping forward must then be disabled.
		cdc(page).termSelected(-1, 0);
		host.pump();
		assertFalse(reader.findViewById(R.id.searchNext).isEnabled());
	}

	/** How many files of the search index this process holds open. */
	private static long openIndexFiles(ReaderActivity reader) throws IOException {
		// The canonical path is used because the descriptor links under /proc hold fully resolved
		// paths, so a prefix test against an unresolved or relative directory name would never
		// match.
		String index = new File(Common.getSearchIndexDirectory(reader)).getCanonicalPath();
		// /proc/self/fd holds one symbolic link per descriptor this process has open, so this
		// count works only on a system that provides /proc.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().startsWith(index);
				} catch (IOException e) {
					// A descriptor that closes between listing and reading its link cannot be
					// resolved, and it is counted as not open.
					return false;
				}
			}).count();
		}
	}

	@Test
	public void aSearchLeavesNoIndexFileOpen() throws IOException {
		ReaderActivity reader = startIndexed();
		reader.search("births");
		host.pump();
		assertTrue(0 < results(reader).getAdapter().getCount());
		// The check runs after a search that returned at least one hit, so the index was really
		// read before any leftover open files are counted.
		assertEquals(0, openIndexFiles(reader));
	}

	/**
	 * Each call builds a new Repo and reads the row again, so isIndexed reflects what the service
	 * last wrote rather than a cached object.
	 */
	private static Content twins(ReaderActivity reader) {
		try {
			return new Repo(reader, OpenHelperManager.getHelper(reader, DatabaseHelper.class))
					.Contents.getContentByUri(Common.getCurrent(reader, "births-twins.html"));
		} finally {
			// getHelper and releaseHelper are paired in ORMLite's reference count, so the helper
			// is released in finally even when the lookup throws.
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void aPageCanBeDroppedFromTheIndexAndAddedAgainOnItsOwn() {
		ReaderActivity reader = startIndexed();
		// Each change is the first command of a new service instance.
		ContentService.deleteContentFromIndex(reader, twins(reader));
		host.waitForIdleContent();
		// Waiting for idle content before re-reading the row lets the delete finish before its
		// flag is checked.
		assertFalse(twins(reader).isIndexed());
		ContentService.addContentToIndex(reader, twins(reader));
		host.waitForIdleContent();
		assertTrue(twins(reader).isIndexed());
		reader.search("twin");
		host.pump();
		assertEquals(1, results(reader).getAdapter().getCount());
	}

	@Test
	public void theSearchSurvivesRecreation() {
		ReaderActivity reader = startIndexed();
		reader.search("births");
		host.pump();
		int hits = results(reader).getAdapter().getCount();
		assertTrue(0 < hits);

		// The query is not run again after recreation, so the visible pane and an equal hit count
		// show that the search state was carried into the new instance.
		ReaderActivity recreated = host.recreate(reader);
		host.pump();
		assertEquals(View.VISIBLE, recreated.findViewById(R.id.searchPane).getVisibility());
		assertEquals(hits, results(recreated).getAdapter().getCount());
	}
}
