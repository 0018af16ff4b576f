/*
 * Covers the reader's options menu: the font size dialog, which stores the picked size and sends
 * it to the page, and the About page shown in SinglePageActivity. The five size buttons are read
 * back by the drawable resource each was created from, so the stored size shows as its _selected
 * drawable and the others as plain ones. Settings are read and written through Repo, and each
 * getHelper is released in finally.
 */
package gov.pelraro.topical.fw;

import static gov.pelraro.topical.fw.host.ProgramHost.cdc;
import static gov.pelraro.topical.fw.host.ProgramHost.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ImageButton;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.host.ProgramHost;
import gov.pelraro.topical.fw.models.SettingsPreference;
import gov.pelraro.topical.fw.webviews.TopicalWebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReaderMenuTest {

	@Rule
	public final ProgramHost host = new ProgramHost();

	/**
	 * Buttons in size order, so index i is size i + 1.
	 */
	private static final int[] BUTTONS = { R.id.fontSize1, R.id.fontSize2, R.id.fontSize3, R.id.fontSize4, R.id.fontSize5 };

	/** The drawable each size button shows, by resource id. */
	private static int[] shownSizes(Dialog dialog) {
		int[] shown = new int[BUTTONS.length];
		for (int i = 0; i < BUTTONS.length; i++) {
			// getCreatedFromResId gives the drawable's resource id, which can be compared with
			// R.drawable values.
			shown[i] = shadowOf(((ImageButton) dialog.findViewById(BUTTONS[i])).getDrawable()).getCreatedFromResId();
		}
		return shown;
	}

	private static SettingsPreference storedFontSize(ReaderActivity reader) {
		try {
			return new Repo(reader, OpenHelperManager.getHelper(reader, DatabaseHelper.class))
					.SettingsPreferences.getPreferredFontSizeSettingsPreference();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	@Test
	public void thePickedFontSizeIsStoredAndSentToThePage() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		shadowOf(reader).clickMenuItem(R.id.menu_font_size);
		Dialog dialog = ShadowDialog.getLatestDialog();
		int[] shown = shownSizes(dialog);
		// On a fresh start size 3 is selected, so index 2 shows the selected drawable and index 4
		// the plain one.
		assertEquals(R.drawable.font_size_3_selected, shown[2]);
		assertEquals(R.drawable.font_size_5, shown[4]);

		// Picking size 5 stores "5" as a string, loads fontSizes(5) into the page and logs a Text
		// Sizer event.
		dialog.findViewById(R.id.fontSize5).performClick();
		host.pump();
		assertEquals("5", storedFontSize(reader).getValue());
		assertEquals("javascript: fontSizes(5);", loaded((TopicalWebView) reader.findViewById(R.id.pageView)));
		assertTrue(host.telemetryEvents().contains("Text Sizer: 5"));
	}

	@Test
	public void aStoredFontSizeOutsideOneToFiveSelectsNoButton() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		try {
			Repo repo = new Repo(reader, OpenHelperManager.getHelper(reader, DatabaseHelper.class));
			SettingsPreference size = repo.SettingsPreferences.getPreferredFontSizeSettingsPreference();
			// A stored 7 matches no button, so every button keeps its plain drawable.
			size.setValue("7");
			repo.SettingsPreferences.save(size);
		} finally {
			OpenHelperManager.releaseHelper();
		}
		shadowOf(reader).clickMenuItem(R.id.menu_font_size);
		int[] shown = shownSizes(ShadowDialog.getLatestDialog());
		int[] plain = { R.drawable.font_size_1, R.drawable.font_size_2, R.drawable.font_size_3,
				R.drawable.font_size_4, R.drawable.font_size_5 };
		for (int i = 0; i < plain.length; i++) {
			assertEquals(plain[i], shown[i]);
		}
	}

	@Test
	public void theAboutPageShowsTheBuildInfoAndItsHomeButtonClosesIt() {
		ReaderActivity reader = host.startAndWaitFor(ReaderActivity.class);
		shadowOf(reader).clickMenuItem(R.id.menu_about);
		host.pump();
		SinglePageActivity about = (SinglePageActivity) host.current();
		assertEquals("About", about.getTitle().toString());
		TopicalWebView page = (TopicalWebView) about.findViewById(R.id.pageView);
		assertTrue(loaded(page).endsWith("/about.html"));

		// Only after loading finishes does the page receive the injectBuildInfo script with the
		// app name and build values.
		cdc(page).finishedLoading();
		host.pump();
		assertTrue(loaded(page), loaded(page).contains("injectBuildInfo('FastStats', '1.0', '1');"));

		// The action bar's home item finishes the activity.
		shadowOf(about).clickMenuItem(android.R.id.home);
		assertTrue(about.isFinishing());
	}
}
