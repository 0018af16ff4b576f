/*
 * Drives ReaderActivity under RobolectricTestRunner through the ProgramHost rule to check
 * bookmarks end to end: the title bar button, the list dialog from the overflow menu, opening a
 * page from it, deletion after a confirmation, and an archived section for bookmarks of an older
 * data version. Steps that change the page or the list are followed by host.pump() before
 * asserting, and outcomes are read from the button's selected state, the screen title and
 * host.telemetryEvents().
 */
package gov.pelraro.topical.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;

import gov.pelraro.topical.fw.dialogs.ContentDecorationDialog;
import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.models.ContentDecoration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	/**
	 * Clicks an overflow item and takes the newest dialog as the decoration list it opened.
	 */
	private static ContentDecorationDialog openList(ReaderActivity reader, int item) {
		shadowOf(reader).clickMenuItem(item);
		return (ContentDecorationDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void theButtonBookmarksThePageWhichTheListOpensAndClosesAndDeletesAfterConfirming() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		WebView page = (WebView) reader.findViewById(R.id.pageView);
		ProgramHost.cdc(page).internal("births.html");
		host.pump();
		reader.findViewById(R.id.bookmark_btn).performClick();
		host.pump();
		// The selected button and the created event show the click reached the bookmark toggle.
		assertTrue(reader.findViewById(R.id.bookmark_btn).isSelected());
		assertTrue(host.telemetryEvents().contains("Bookmark: Created"));

		ProgramHost.cdc(page).internal("home.html");
		host.pump();
		// On a page without a bookmark the button must clear, not keep the last page's state.
		assertFalse(reader.findViewById(R.id.bookmark_btn).isSelected());

		ContentDecorationDialog dialog = openList(reader, R.id.menu_bookmarks);
		ListView list = (ListView) dialog.findViewById(android.R.id.list);
		// Exactly one row, the births bookmark, whose title is read from the row view.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Births", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.titleView)).getText().toString());
		list.performItemClick(null, 0, 0);
		host.pump();
		assertFalse(dialog.isShowing());
		// The title and the selected button show that the list click really opened the bookmarked
		// page.
		assertEquals("Births", reader.getTitle().toString());
		assertTrue(reader.findViewById(R.id.bookmark_btn).isSelected());
		assertTrue(host.telemetryEvents().contains("Bookmark: Browse"));

		// A long press through the list's own touch path asks to delete, and does not also open the page.
		dialog = openList(reader, R.id.menu_bookmarks);
		list = (ListView) dialog.findViewById(android.R.id.list);
		host.pump();
		View row = list.getChildAt(0);
		// Presses the centre of the first row; idling past the tap and long press timeouts, plus a
		// margin, lets the list's long press fire before the up event.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		host.pump();
		assertTrue(dialog.isShowing());
		// Still one browse event, the earlier one, so the long press opened no page.
		assertEquals(1, Collections.frequency(host.telemetryEvents(), "Bookmark: Browse"));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
		assertEquals(0, list.getAdapter().getCount());
		// Confirming empties the list and clears the button, since the deleted bookmark was on the
		// page shown.
		assertFalse(reader.findViewById(R.id.bookmark_btn).isSelected());
		assertTrue(host.telemetryEvents().contains("Bookmark: Delete"));
	}

	@Test
	public void aBookmarkToggledTwiceIsGone() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// Two presses on the start page create and then delete the bookmark, so the list ends
		// empty.
		reader.findViewById(R.id.bookmark_btn).performClick();
		reader.findViewById(R.id.bookmark_btn).performClick();
		assertFalse(reader.findViewById(R.id.bookmark_btn).isSelected());
		ListView list = (ListView) openList(reader, R.id.menu_bookmarks).findViewById(android.R.id.list);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void bookmarksOfAnOlderDataVersionListUnderTheArchivedHeader() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		reader.findViewById(R.id.bookmark_btn).performClick();
		// The user moves on to a newer data version; the bookmarked home page stays in the old one.
		Common.getPrefs(reader).edit().putLong(Common.KEY_CURRENT_DATA_VERSION, 1704067200000L + 1000).commit();

		ListView list = (ListView) openList(reader, R.id.menu_bookmarks).findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		// Row 0 is a header with no item, and row 1 is the old home bookmark.
		assertNull(adapter.getItem(0));
		assertEquals(reader.getString(R.string.archived),
				((TextView) adapter.getView(0, null, list).findViewById(R.id.sectionHeader)).getText().toString());
		assertEquals("home.html", ((ContentDecoration) adapter.getItem(1)).getFrontendId());

		// The header is no bookmark: a long press on it asks nothing.
		ShadowAlertDialog.reset();
		// A long press at the header's position must open no confirmation dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
