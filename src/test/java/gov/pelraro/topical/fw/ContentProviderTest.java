/*
 * Reads bundled content back through the app's ContentResolver. It checks a page body, the row the
 * same URI returns when queried, a file served under another name, and the null and broadcast for
 * a missing file. URIs come from Common.getCurrent, so they point at the current data version.
 */
package gov.pelraro.topical.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.models.Content;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	/**
	 * Returns the whole stream as one string, because the \A delimiter only matches at the start
	 * of input. An empty file makes next throw NoSuchElementException.
	 */
	private static String read(ContentResolver resolver, String contentId, ReaderActivity reader) throws IOException {
		try (InputStream in = resolver.openInputStream(Common.getCurrent(reader, contentId))) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	@Test
	public void theProviderServesABundledPageItsRowAndAReplacedName() throws IOException {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		ContentResolver resolver = reader.getContentResolver();

		assertTrue(read(resolver, "births.html", reader).contains("<h1>Births</h1>"));
		// Querying the page's URI instead of opening it returns its content row, with title and
		// manifest version columns.
		try (Cursor row = resolver.query(Common.getCurrent(reader, "births.html"), null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals("Births", row.getString(row.getColumnIndexOrThrow(Content.TITLE)));
			assertEquals(1704067200000L, row.getLong(row.getColumnIndexOrThrow(Content.MANIFEST_VERSION)));
		}
		// platform.css is served from platform-android.css
		assertEquals("body { font-family: sans-serif; }\n", read(resolver, "platform.css", reader));
	}

	@Test
	public void aUriForAMissingFileIsRefusedAndAnnouncedAsUnavailable() throws IOException {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// The daily update check, failing here, broadcasts too.
		host.waitForIdleContent();
		// The idle wait keeps the failing check's broadcast from arriving after this one, so the
		// last broadcast belongs to the missing file. Opening it gives null rather than throwing.
		assertNull(reader.getContentResolver().openInputStream(Common.getCurrent(reader, "missing.html")));
		List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Common.CDCContentUnavailableNotification, last.getAction());
		// The error code travels in EXTRA_ERROR, and 0 is what reads back if the extra is absent.
		assertEquals(Common.ERR_FILE_SYSTEM, last.getIntExtra(Common.EXTRA_ERROR, 0));
	}
}
