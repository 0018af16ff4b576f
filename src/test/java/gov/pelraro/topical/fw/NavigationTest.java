/*
 * Checks the reader's three ways of moving between pages: the list navigation overlay, the
 * navigation map, and swipes between peer pages. Overlays are views added to readerFrame and found
 * by type with child, so a removed overlay shows as a null lookup. Picks are made through the
 * object cdc returns for the overlay. Swipes dispatch a down, move and up sequence, and each
 * action is followed by a pump so the page and title settle.
 */
package gov.pelraro.topical.fw;

import static gov.pelraro.topical.fw.host.ProgramHost.cdc;
import static gov.pelraro.topical.fw.host.ProgramHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.webviews.CDCListNav;
import gov.pelraro.topical.fw.webviews.CDCViewNav;
import gov.pelraro.topical.fw.webviews.TopicalWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	/**
	 * Returns the first direct child of readerFrame of the given type, or null if there is none.
	 */
	private static <T extends View> T child(ReaderActivity reader, Class<T> cls) {
		ViewGroup frame = (ViewGroup) reader.findViewById(R.id.readerFrame);
		for (int i = 0; i < frame.getChildCount(); i++) {
			if (cls.isInstance(frame.getChildAt(i))) {
				return cls.cast(frame.getChildAt(i));
			}
		}
		return null;
	}

	@Test
	public void theListNavigationOpensAPickedPageAndHidesOnThePagesRequest() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		// The list button adds the overlay, loads listnav.html in it and marks itself selected.
		reader.findViewById(R.id.list_nav_btn).performClick();
		CDCListNav list = child(reader, CDCListNav.class);
		assertTrue(loaded(list).endsWith("/listnav.html"));
		assertTrue(reader.findViewById(R.id.list_nav_btn).isSelected());

		// Picking a page loads it, removes the overlay and logs a menu navigation event.
		cdc(list).internal("births-weight.html");
		host.pump();
		assertEquals("Birth weight", reader.getTitle().toString());
		assertNull(child(reader, CDCListNav.class));
		assertTrue(host.telemetryEvents().contains("Nav: Menu"));

		reader.findViewById(R.id.list_nav_btn).performClick();
		// The overlay can also be hidden on request, leaving the current page and title as they
		// were.
		cdc(child(reader, CDCListNav.class)).hideListNav();
		host.pump();
		assertNull(child(reader, CDCListNav.class));
		assertEquals("Birth weight", reader.getTitle().toString());
	}

	@Test
	public void theNavigationMapOpensAPickedPage() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		shadowOf(reader).clickMenuItem(R.id.view_nav_btn);
		CDCViewNav map = child(reader, CDCViewNav.class);
		assertTrue(loaded(map).endsWith("/navmap.html"));

		cdc(map).internal("births.html");
		host.pump();
		assertEquals("Births", reader.getTitle().toString());
		assertNull(child(reader, CDCViewNav.class));
		assertTrue(host.telemetryEvents().contains("Nav: View Nav"));
	}

	/**
	 * Sends a three-event gesture at y 200 over 20 ms, with the move halfway. From 300 to 20 is
	 * leftward and opens the next peer; from 20 to 300 opens the previous one.
	 */
	private void fling(TopicalWebView page, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 200, 0));
		host.pump();
	}

	@Test
	public void swipingMovesBetweenPeerPagesAndStopsAtTheEnds() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		TopicalWebView page = (TopicalWebView) reader.findViewById(R.id.pageView);
		// The home page has no peers.
		fling(page, 300, 20);
		assertEquals("FastStats", reader.getTitle().toString());

		cdc(page).internal("births-rates.html");
		host.pump();
		// Birth rates has no previous peer, so a rightward swipe leaves it in place.
		fling(page, 20, 300);
		assertEquals("Birth rates", reader.getTitle().toString());
		fling(page, 300, 20);
		assertEquals("Birth weight", reader.getTitle().toString());
		assertTrue(host.telemetryEvents().contains("Nav: Swipe"));
		fling(page, 300, 20);
		assertEquals("Twin births", reader.getTitle().toString());
		// Twin births has no next peer, so another leftward swipe stays on it.
		fling(page, 300, 20);
		assertEquals("Twin births", reader.getTitle().toString());
		fling(page, 20, 300);
		assertEquals("Birth weight", reader.getTitle().toString());
	}
}
