/*
 * Tests text selection and the actions built on it: copying, highlighting, and notes on a page
 * shown in the reader. select() plays the page's TextSelection script by calling it reflectively
 * with a JSON description of the selection, so every action can be driven without a real WebView.
 * Stored decorations are read back through a fresh Repo and matched against the scripts the app
 * loads into the page, such as highlightRangeAsync or removeAnnotationByIdAsync. Other tests check
 * the highlight and note lists opened from the menu, the confirm dialogs before deletion, and
 * which actions are offered on the list navigation and on a single-page activity.
 */
package gov.pelraro.topical.fw;

import static gov.pelraro.topical.fw.host.ProgramHost.cdc;
import static gov.pelraro.topical.fw.host.ProgramHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.dialogs.ContentDecorationDialog;
import gov.pelraro.topical.fw.dialogs.NoteDialog;
import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.models.ContentDecoration;
import gov.pelraro.topical.fw.webviews.CDCListNav;
import gov.pelraro.topical.fw.webviews.TopicalWebView;

import java.lang.reflect.Method;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	/** Plays the page's selection script reporting a selection. */
	private void select(WebView page, String range, String text, boolean canHighlight, boolean canRemoveHighlight) throws Exception {
		// Robolectric's WebView shadow keeps the objects added with addJavascriptInterface, so
		// this returns the same object the page script would call under the name "TextSelection".
		Object selection = shadowOf(page).getJavascriptInterface("TextSelection");
		Method changed = selection.getClass().getMethod("selectionChanged", String.class, String.class, String.class, boolean.class, String.class);
		// The interface class need not be public, so the method is made accessible before it is
		// invoked reflectively.
		changed.setAccessible(true);
		// Only the fifth argument carries data. The JSON is built with %s and no escaping, so the
		// range and text passed in must not contain quotes or backslashes.
		changed.invoke(selection, "", "", "", false, String.format("{\"range\":\"%s\",\"text\":\"%s\",\"canHighlight\":%b,\"canRemoveHighlight\":%b}",
				range, text, canHighlight, canRemoveHighlight));
		host.pump();
	}

	private static boolean offered(Activity activity, int id) {
		// Action views are searched from the decor view because selection actions can sit outside
		// the activity's content view. isShown also requires every ancestor to be visible, so a
		// hidden action bar counts as not offered.
		View action = activity.getWindow().getDecorView().findViewById(id);
		return action != null && action.isShown();
	}

	private void click(Activity activity, int id) {
		activity.getWindow().getDecorView().findViewById(id).performClick();
		host.pump();
	}

	private TopicalWebView openBirths(ReaderActivity reader) {
		TopicalWebView page = (TopicalWebView) reader.findViewById(R.id.pageView);
		// Navigating through the page bridge makes births.html the current content, so decorations
		// created afterwards belong to it.
		cdc(page).internal("births.html");
		host.pump();
		return page;
	}

	/**
	 * Returns null when no decoration has that frontend id, which is how the tests prove a
	 * deletion.
	 */
	private static ContentDecoration decoration(Context context, String frontendId) {
		try {
			return new Repo(context, OpenHelperManager.getHelper(context, DatabaseHelper.class))
					.ContentDecorations.getContentDecorationByFrontendId(frontendId);
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * The page URI is rebuilt the same way the app passes it to page scripts, so whole javascript:
	 * strings can be compared exactly.
	 */
	private static String births(Context context) {
		return Common.getCurrent(context, "births.html").toString();
	}

	private void confirm() {
		// Deletions here go through a confirm dialog, and only its positive button carries on with
		// the deletion.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	@Test
	public void aLongPressSelectionIsCopied() throws Exception {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		TopicalWebView page = (TopicalWebView) reader.findViewById(R.id.pageView);
		// The long press itself only asks the page which text sits under the touch, so the
		// selection appears only after select() plays the page's answer.
		shadowOf(page).getOnLongClickListener().onLongClick(page);
		assertTrue(loaded(page).startsWith("javascript: selectionAt("));
		select(page, "0:1-0:9", "FastStats", true, false);
		click(reader, R.id.copy_action);

		ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("FastStats", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(reader.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void highlightsAreMarkedRemovedByThePageListedAndScrolledTo() throws Exception {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		TopicalWebView page = openBirths(reader);
		// canHighlight true and canRemoveHighlight false is the combination under which
		// highlight_action is offered.
		select(page, "r1", "3,596,017", true, false);
		click(reader, R.id.highlight_action);
		// Frontend ids are numbered in creation order, so the first highlight is high1 and the
		// second is high2, and type "H" marks a highlight.
		ContentDecoration first = decoration(reader, "high1");
		assertEquals("H", first.getDecorationType());
		assertEquals("r1", first.getDecorationRange());
		// The app creates the row first and then asks the page to draw it under the same id,
		// passing the page URI as the last argument.
		assertEquals("javascript: highlightRangeAsync('high1', 'r1', '" + births(reader) + "');", loaded(page));
		assertTrue(host.telemetryEvents().contains("Highlight: Created"));
		select(page, "r2", "birth rates", true, false);
		click(reader, R.id.highlight_action);

		// The page removes the highlights under the selection by their frontend ids.
		select(page, "r1", "3,596,017", false, true);
		// Unhighlighting does not name ids itself. It asks the page to remove what lies under the
		// selection, and only the ids the page reports back through removeHighlights are deleted
		// from the database.
		click(reader, R.id.unhighlight_action);
		assertEquals("javascript: removeSelectedHighlightsAsync('" + births(reader) + "');", loaded(page));
		cdc(page).removeHighlights("[\"high1\"]");
		assertNull(decoration(reader, "high1"));
		assertEquals("r2", decoration(reader, "high2").getDecorationRange());

		// The reader moves to home.html first, so opening a listed highlight has to navigate back
		// to Births.
		cdc(page).internal("home.html");
		host.pump();
		shadowOf(reader).clickMenuItem(R.id.menu_highlights);
		ListView list = (ListView) ((ContentDecorationDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.list);
		// Only high2 is left after high1 was removed, so the list holds one row.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		host.pump();
		assertEquals("Births", reader.getTitle().toString());
		cdc(page).finishedLoading();
		host.pump();
		// The scroll to the highlight is sent only after the page reports it has finished loading.
		assertTrue(loaded(page).contains("scrollToID('scrollHighlightApp', 'high2');"));
		assertTrue(host.telemetryEvents().contains("Highlight: Browse"));

		// Long-pressing a row in the highlight list offers deletion, which takes effect only after
		// confirm().
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		assertEquals("javascript:removeHighlightByIdAsync('high2','" + births(reader) + "');", loaded(page));
		assertNull(decoration(reader, "high2"));
		assertTrue(host.telemetryEvents().contains("Highlight: Delete"));
	}

	@Test
	public void aNoteIsSavedOnlyWithTextReopenedFromThePageListedAndDeleted() throws Exception {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		TopicalWebView page = openBirths(reader);
		select(page, "r1", "3,596,017", false, false);
		click(reader, R.id.note_action);
		// The page is asked to mark note1 before the note dialog opens, so the note exists on the
		// page while its text is still being written.
		assertEquals("javascript: addAnnotationAsync('note1', 'r1', '" + births(reader) + "');", loaded(page));
		NoteDialog dialog = (NoteDialog) ShadowDialog.getLatestDialog();
		View save = dialog.findViewById(R.id.saveButton);
		// Save starts disabled and is enabled by entering text, so an empty note cannot be saved.
		assertFalse(save.isEnabled());
		((EditText) dialog.findViewById(R.id.noteText)).setText("Check the 2023 count");
		assertTrue(save.isEnabled());
		save.performClick();
		host.pump();
		assertEquals("Check the 2023 count", decoration(reader, "note1").getAnnotation());
		assertTrue(host.telemetryEvents().contains("Note Created: Created"));

		// The page reporting a tap on note1 reopens the dialog filled with the stored text.
		cdc(page).annotation("note1");
		host.pump();
		NoteDialog reopened = (NoteDialog) ShadowDialog.getLatestDialog();
		assertEquals("Check the 2023 count", ((EditText) reopened.findViewById(R.id.noteText)).getText().toString());
		assertTrue(host.telemetryEvents().contains("Note: Browse"));
		reopened.dismiss();

		shadowOf(reader).clickMenuItem(R.id.menu_notes);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		// The notes list shows the note's text in the row's subtitle, and the row is built
		// directly through the adapter.
		assertEquals("Check the 2023 count", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.subtitleView)).getText().toString());
		ShadowDialog.getLatestDialog().dismiss();

		cdc(page).annotation("note1");
		host.pump();
		// Delete from the note dialog takes effect only after confirm(), and then removes both the
		// row and its mark on the page.
		ShadowDialog.getLatestDialog().findViewById(R.id.deleteButton).performClick();
		confirm();
		assertNull(decoration(reader, "note1"));
		assertEquals("javascript:removeAnnotationByIdAsync('note1','" + births(reader) + "');", loaded(page));
		assertTrue(host.telemetryEvents().contains("Note: Delete"));
	}

	@Test
	public void aNewNoteClosedUnsavedIsDeleted() throws Exception {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		TopicalWebView page = openBirths(reader);
		select(page, "r1", "3,596,017", false, false);
		click(reader, R.id.note_action);
		// note_action already asked the page to add note1, so cancelling the dialog unsaved must
		// also remove the mark from the page, not only the row.
		ShadowDialog.getLatestDialog().cancel();
		host.pump();
		assertNull(decoration(reader, "note1"));
		assertEquals("javascript:removeAnnotationByIdAsync('note1','" + births(reader) + "');", loaded(page));
	}

	@Test
	public void highlightingIsOfferedAsThePageSaysAndNeverOnNavigationOrASinglePage() throws Exception {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		TopicalWebView page = openBirths(reader);
		// With both flags false, neither highlight action appears, while the note action is still
		// offered.
		select(page, "r1", "3,596,017", false, false);
		assertFalse(offered(reader, R.id.highlight_action));
		assertFalse(offered(reader, R.id.unhighlight_action));
		assertTrue(offered(reader, R.id.note_action));
		select(page, "r1", "3,596,017", true, true);
		assertTrue(offered(reader, R.id.highlight_action));
		assertTrue(offered(reader, R.id.unhighlight_action));
		click(reader, R.id.copy_action);
		page.endSelectionMode();
		host.pump();

		// The list navigation is added as the last child of readerFrame, which is how it is found
		// here.
		reader.findViewById(R.id.list_nav_btn).performClick();
		ViewGroup frame = (ViewGroup) reader.findViewById(R.id.readerFrame);
		CDCListNav list = (CDCListNav) frame.getChildAt(frame.getChildCount() - 1);
		// On the list navigation, highlight and note stay hidden even when the reported flags
		// allow them.
		select(list, "r1", "Births", true, true);
		assertFalse(offered(reader, R.id.highlight_action));
		assertFalse(offered(reader, R.id.note_action));
		list.endSelectionMode();
		host.pump();

		// A single-page activity showing the help page offers copy only, whatever the flags say.
		SinglePageActivity about = host.launch(SinglePageActivity.class, new Intent(reader, SinglePageActivity.class)
				.putExtra("pageFilename", Common.getHelpUri(reader, R.string.help_about_app)));
		select((WebView) about.findViewById(R.id.pageView), "r1", "About", true, true);
		assertTrue(offered(about, R.id.copy_action));
		assertFalse(offered(about, R.id.highlight_action));
		assertFalse(offered(about, R.id.unhighlight_action));
		assertFalse(offered(about, R.id.note_action));
	}
}
