/*
 * Every page change goes through openContent: it looks the uri up in the Repo, loads the content
 * into the webview, and then records it through showContent as currentContent, currentUri and the
 * last viewed preference. The webview, the two navigation panes, the search fragment and the
 * decoration and font size dialogs report back through the listener methods. Most of those turn a
 * relative id into a uri against currentUri and open it. The list and view panes are added to and
 * removed from readerFrame, and showing one hides the other. The database helper and the update
 * receiver are set up in onCreate and released in onDestroy.
 */
package gov.pelraro.topical.fw;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.dialogs.ContentDecorationDialog;
import gov.pelraro.topical.fw.dialogs.ContentDecorationDialogListener;
import gov.pelraro.topical.fw.dialogs.FontSizeDialog;
import gov.pelraro.topical.fw.dialogs.FontSizeDialogListener;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.ContentDecoration;
import gov.pelraro.topical.fw.models.SettingsPreference;
import gov.pelraro.topical.fw.social.FacebookShareUtil;
import gov.pelraro.topical.fw.social.TweetActivity;
import gov.pelraro.topical.fw.webviews.CDCListNav;
import gov.pelraro.topical.fw.webviews.CDCListNavListener;
import gov.pelraro.topical.fw.webviews.CDCViewNav;
import gov.pelraro.topical.fw.webviews.CDCViewNavListener;
import gov.pelraro.topical.fw.webviews.TopicalWebView;
import gov.pelraro.topical.fw.webviews.TopicalWebViewEventListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The main screen: shows one content page at a time in a TopicalWebView and follows its links.
 * It opens the content named by the initial_content_uri extra, else the last viewed page, else
 * the home page. The action bar carries the bookmark, list navigation and navigation map buttons;
 * search, the decoration lists, sharing, the text size, the content update and the about page are
 * in the overflow, and a status banner above the page reports content updates. The content is
 * checked for updates once a day, when the reader opens.
 */
public class ReaderActivity extends SherlockFragmentActivity implements TopicalWebViewEventListener,
		CDCListNavListener, CDCViewNavListener, SearchListener, ContentDecorationDialogListener,
		FontSizeDialogListener {

	/** Request code of the Facebook sign-in. */
	public static final int FACEBOOK_REQUEST = 64206;

	/** A horizontal fling longer than this, in pixels, turns the page. */
	private static final int SWIPE_MIN_DISTANCE = 100;

	private TopicalWebView webView;
	private FrameLayout readerFrame;
	private View searchPane;
	private View searchBar;
	private TextView searchCount;
	/**
	 * Set by onCreateOptionsMenu; the selected and enabled states of the title buttons are driven
	 * through it.
	 */
	private Menu actionBarMenu;
	private CDCListNav listNav;
	private CDCViewNav viewNav;
	private DatabaseHelper mHelper;
	private Repo repo;
	/**
	 * Uri of the page shown, set only by showContent; it stays null until a uri resolves to stored
	 * content.
	 */
	private Uri currentUri;
	private Content currentContent;
	/**
	 * Last query sent to the results pane; it outlives the pane so it can be saved and restored
	 * with the instance state.
	 */
	private String searchQuery;
	/**
	 * Written only by cdcInternalWebViewSetSelectionMode and read by the fling detector.
	 */
	private boolean selecting;
	private FacebookShareUtil facebook;
	/**
	 * The most recent decoration dialog, kept so that choosing an entry can dismiss it.
	 */
	private ContentDecorationDialog decorationList;

	/** Reports a failed content update and shows the page again when an update changed it. */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A failed update only reports to analytics; the other registered action is the
			// updated-ids broadcast.
			if (Common.CDCContentUpdateFailedNotification.equals(intent.getAction())) {
				Analytics.contentUpdateFailed(ReaderActivity.this);
			} else {
				List<String> ids = intent.getStringArrayListExtra(Common.CDCUpdatedContentIdsKey);
				// The page reloads only when its own id is among the updated ones, e.g. ids [a, b]
				// with current content b reopens currentUri. A missing list, or no page shown yet,
				// does nothing.
				if (currentContent != null && ids != null && ids.contains(currentContent.getContentId())) {
					openContent(currentUri);
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader);

		// The helper from the ORM's manager is reference counted; releaseHelper in onDestroy
		// balances this call.
		mHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		repo = new Repo(this, mHelper);
		webView = (TopicalWebView) findViewById(R.id.pageView);
		// The repo and listener must be in place before openContent below loads the first page.
		webView.setRepo(repo);
		webView.setInternalWebViewListener(this);
		readerFrame = (FrameLayout) findViewById(R.id.readerFrame);
		searchPane = findViewById(R.id.searchPane);
		searchBar = findViewById(R.id.searchBar);
		searchCount = (TextView) findViewById(R.id.searchCount);
		findViewById(R.id.searchPrevious).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.findGo(-1);
			}
		});
		findViewById(R.id.searchNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.findGo(1);
			}
		});
		// Starts the counter at zero matches with both arrows disabled, before any term is set.
		noSearchTermSelected(webView);

		final GestureDetector swipeDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
						float dx = end.getX() - start.getX();
						// A fling turns the page only when it is more horizontal than vertical and
						// covers over SWIPE_MIN_DISTANCE. For example, dx -150 with velocity x
						// -900 and y 200 gives swipe(1), while dx -80 is ignored.
						if (!selecting && Math.abs(velocityY) < Math.abs(velocityX) && SWIPE_MIN_DISTANCE < Math.abs(dx)) {
							// A fling to the left brings the next page.
							swipe(dx < 0 ? 1 : -1);
							return true;
						}
						return false;
					}
				});
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				swipeDetector.onTouchEvent(event);
				// The detector only watches: returning false leaves every touch to the webview as
				// well, so scrolling and link taps still work.
				return false;
			}
		});

		facebook = new FacebookShareUtil(this, FACEBOOK_REQUEST, savedInstanceState);
		IntentFilter updates = new IntentFilter(Common.CDCContentIdsUpdatedNotification);
		updates.addAction(Common.CDCContentUpdateFailedNotification);
		// One receiver takes both the updated-ids and the failed-update actions.
		registerReceiver(updateReceiver, updates);
		// The first page comes from the intent, the stored last page or home, in that order.
		openContent(initialUri());

		long lastUpdate = Common.getPrefs(this).getLong(Common.KEY_LAST_UPDATE_LOCAL_TIME, 0);
		// Checks only on a fresh start, not on recreation, and only when more than
		// UPDATE_FREQUENCY milliseconds have passed since the stored time. With no stored time,
		// the default 0 makes the gap as large as the current clock.
		if (savedInstanceState == null && Common.UPDATE_FREQUENCY < System.currentTimeMillis() - lastUpdate) {
			ContentService.updateContent(this, false);
		}

		if (savedInstanceState != null) {
			// The two panes are exclusive, so at most one flag is true and the list pane is tried
			// first.
			if (savedInstanceState.getBoolean(Common.ReaderSavedListNavVisible)) {
				showListNav(true);
			} else if (savedInstanceState.getBoolean(Common.ReaderSavedViewNavVisible)) {
				showViewNav(true);
			}
			searchQuery = savedInstanceState.getString(Common.ReaderSavedSearchQuery);
			// An open results pane wins. Otherwise a saved query means the page came from the
			// results, so its term and the find bar come back.
			if (savedInstanceState.getBoolean(Common.ReaderSavedSearchActive)) {
				// The search fragment itself is restored by the fragment manager.
				searchPane.setVisibility(View.VISIBLE);
			} else if (searchQuery != null) {
				webView.setSearchTerm(searchQuery);
				searchBar.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		facebook.onStart();
	}

	@Override
	protected void onStop() {
		facebook.onStop();
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the sign-in request code is forwarded to the sharing helper.
		if (requestCode == FACEBOOK_REQUEST) {
			facebook.authorizeCallback(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebook.onSaveInstanceState(outState);
		outState.putBoolean(Common.ReaderSavedListNavVisible, isListNavShown());
		outState.putBoolean(Common.ReaderSavedViewNavVisible, isViewNavShown());
		outState.putString(Common.ReaderSavedSearchQuery, searchQuery);
		// The results pane counts as active only while visible; the fragment itself is saved by
		// the fragment manager.
		outState.putBoolean(Common.ReaderSavedSearchActive, searchPane.getVisibility() == View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(updateReceiver);
		// Pairs with getHelper in onCreate; repo is dropped with it, so no repo call may follow.
		OpenHelperManager.releaseHelper();
		repo = null;
		super.onDestroy();
	}

	private Uri initialUri() {
		String uri = getIntent().getStringExtra(Common.KEY_INITIAL_CONTENT_URI);
		if (uri == null) {
			uri = Common.getPrefs(this).getString(Common.KEY_LAST_VIEWED_CONTENT_URI, null);
		}
		// The stored value is the string written by showContent, parsed back into a Uri.
		return uri == null ? Common.getHomeUri(this) : Uri.parse(uri);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.reader_menu, menu);
		actionBarMenu = menu;
		int[] ids = { R.id.bookmark_btn, R.id.list_nav_btn, R.id.view_nav_btn };
		int[] drawables = { R.drawable.action_bookmark_button, R.drawable.action_listnav_button,
				R.drawable.action_viewnav_button };
		// The bookmark, list and view buttons get title views whose clicks reach handleOption,
		// like overflow items do.
		Common.titleActions(this, menu, ids, drawables, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleOption(v.getId());
			}
		});
		Common.injectMoreDrawableByAction(this, R.id.bookmark_btn);
		// Button states are set here because the menu can be created after showContent and the
		// pane restore have run.
		showBookmarkState();
		Common.titledSetSelected(menu, R.id.list_nav_btn, isListNavShown());
		Common.titledSetSelected(menu, R.id.view_nav_btn, isViewNavShown());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids that handleOption does not know fall through to the superclass.
		return handleOption(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	/**
	 * Shared by menu selection and the title view clicks; it returns false only for an unknown id.
	 */
	protected boolean handleOption(int itemId) {
		if (itemId == R.id.bookmark_btn) {
			toggleBookmark();
		} else if (itemId == R.id.list_nav_btn) {
			showListNav(!isListNavShown());
		} else if (itemId == R.id.view_nav_btn) {
			showViewNav(!isViewNavShown());
		} else if (itemId == R.id.menu_search) {
			askForSearch();
		} else if (itemId == R.id.menu_bookmarks) {
			// The codes B, H and N match the decoration types tested in contentDecorationSelected
			// and contentDecorationDeleted.
			showDecorations("B");
		} else if (itemId == R.id.menu_highlights) {
			showDecorations("H");
		} else if (itemId == R.id.menu_notes) {
			showDecorations("N");
		} else if (itemId == R.id.menu_share_twitter) {
			Intent intent = new Intent(this, TweetActivity.class);
			intent.putExtra("Content", currentContent);
			startActivity(intent);
		} else if (itemId == R.id.menu_share_facebook) {
			// The share entries read currentContent, so they expect a page to be shown.
			facebook.publishLink(this, currentContent.getTitle(), shareUrl(),
					currentContent.getContentId());
		} else if (itemId == R.id.menu_share_email) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, currentContent.getTitle());
			intent.putExtra(Intent.EXTRA_TEXT, shareUrl());
			startActivity(intent);
			Analytics.emailShare(this, currentContent.getContentId(), currentContent.getTitle(), shareUrl());
		} else if (itemId == R.id.menu_font_size) {
			SettingsPreference fontSize = repo.SettingsPreferences.getPreferredFontSizeSettingsPreference();
			// The dialog opens on the stored size; fontSizeSelected saves the new choice.
			new FontSizeDialog(this, fontSize.getValue(), this).show();
		} else if (itemId == R.id.menu_refresh) {
			Analytics.contentUpdateRequested(this);
			ContentService.updateContent(this, true);
		} else if (itemId == R.id.menu_about) {
			Intent intent = new Intent(this, SinglePageActivity.class);
			intent.putExtra("pageFilename", Common.getHelpUri(this, R.string.help_about_app));
			// The about page is titled with the menu item's own text, so the two match.
			intent.putExtra("pageTitle", actionBarMenu.findItem(R.id.menu_about).getTitle().toString());
			startActivity(intent);
		} else {
			return false;
		}
		return true;
	}

	private void showDecorations(String type) {
		decorationList = new ContentDecorationDialog(this, type, this);
		decorationList.show();
	}

	/** The page's public address, else its site address, as the tweet screen shares it. */
	private String shareUrl() {
		String url = currentContent.getWebSiteUrl();
		return url == null ? currentContent.getSiteUrl() : url;
	}

	/**
	 * Loads the content at uri into the page and makes it the current one. A search term is kept
	 * only for the page opened from the search results.
	 */
	public void openContent(Uri uri) {
		// An unknown uri changes nothing: the page, title, search term and current content all
		// stay as they were.
		Content content = repo.Contents.getContentByUri(uri);
		if (content != null) {
			// Clearing the term here is how other pages lose it; searchLinkClicked sets it again
			// after this call returns.
			webView.setSearchTerm(null);
			searchBar.setVisibility(View.GONE);
			webView.setNeedsLastViewUpdated(true);
			webView.loadInternalPage(content);
			showContent(content);
			Analytics.contentView(this, content);
		}
	}

	/** Titles the screen with the content and remembers it as the last viewed page. */
	private void showContent(Content content) {
		currentContent = content;
		currentUri = ContentService.createContentUri(this, content);
		String title = content.getTitle();
		setTitle(title == null ? getString(R.string.app_name) : title);
		// commit writes synchronously, so the stored last page is on disk before this returns.
		Common.getPrefs(this).edit()
				.putString(Common.KEY_LAST_VIEWED_CONTENT_URI, currentUri.toString())
				.commit();
		showBookmarkState();
	}

	public Uri getCurrentUri() {
		return currentUri;
	}

	private void showBookmarkState() {
		// Skipped until a page is shown, e.g. when the menu is built before any content resolved.
		if (currentContent != null) {
			Common.titledSetSelected(actionBarMenu, R.id.bookmark_btn,
					repo.ContentDecorations.getBookmarkForContent(currentContent) != null);
		}
	}

	private void toggleBookmark() {
		// Decides from the stored bookmark, not from the button state, so a press always matches
		// the database.
		if (repo.ContentDecorations.getBookmarkForContent(currentContent) == null) {
			repo.ContentDecorations.createBookmarkForContent(currentContent);
			Analytics.bookmarkCreated(this, currentContent);
		} else {
			repo.ContentDecorations.deleteBookmarkForContent(this, currentContent);
			Analytics.bookmarkDeleted(this, currentContent);
		}
		showBookmarkState();
	}

	/** Moves to the previous (-1) or next (1) peer page, if there is one. */
	private void swipe(int delta) {
		List<Content> peers = new ArrayList<Content>();
		// The swipe set is drained into a list and closed before any page opens; a failure to
		// close is rethrown unchecked.
		CloseableIterator<Content> set = repo.Contents.getSwipeNavigationSetForContent(currentContent, null);
		if (set != null) {
			try {
				while (set.hasNext()) {
					peers.add(set.next());
				}
			} finally {
				try {
					set.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}
		for (int i = 0; i < peers.size(); i++) {
			// Peers are matched by id. With the current page at index 2 of 5, delta 1 opens index
			// 3; at index 4 a forward swipe does nothing. A page missing from the set never turns.
			if (peers.get(i).getId() == currentContent.getId()) {
				int target = i + delta;
				if (0 <= target && target < peers.size()) {
					Content next = peers.get(target);
					openContent(ContentService.createContentUri(this, next));
					Analytics.swipeNavigation(this, next);
				}
				return;
			}
		}
	}

	private boolean isListNavShown() {
		// The list pane counts as shown while attached to a parent, and the view pane by its own
		// visible flag.
		return listNav != null && listNav.getParent() != null;
	}

	private boolean isViewNavShown() {
		return viewNav != null && viewNav.isVisible();
	}

	private void showListNav(boolean show) {
		if (show) {
			// Hiding the view pane first keeps at most one overlay in readerFrame.
			showViewNav(false);
			if (listNav == null) {
				listNav = new CDCListNav(this, repo, this);
			}
			// The pane is built once and re-added on later shows, with initNav run on each add.
			if (listNav.getParent() == null) {
				readerFrame.addView(listNav);
				listNav.initNav();
			}
		} else if (isListNavShown()) {
			listNav.reset();
			readerFrame.removeView(listNav);
		}
		// The button follows show even when the pane state did not change.
		Common.titledSetSelected(actionBarMenu, R.id.list_nav_btn, show);
	}

	private void showViewNav(boolean show) {
		if (show) {
			showListNav(false);
			if (viewNav == null) {
				viewNav = new CDCViewNav(this, repo, this);
			}
			// Same flow as showListNav, but tracked by the pane's visible flag, set before initNav
			// and cleared after removal.
			if (!viewNav.isVisible()) {
				readerFrame.addView(viewNav);
				viewNav.setVisible(true);
				viewNav.initNav();
			}
		} else if (isViewNavShown()) {
			viewNav.reset();
			readerFrame.removeView(viewNav);
			viewNav.setVisible(false);
		}
		Common.titledSetSelected(actionBarMenu, R.id.view_nav_btn, show);
	}

	private void askForSearch() {
		final EditText query = new EditText(this);
		new AlertDialog.Builder(this)
				.setTitle(actionBarMenu.findItem(R.id.menu_search).getTitle())
				.setView(query)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Any text is accepted, an empty one included.
						search(query.getText().toString());
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	/** Lists the pages holding the query over the page. */
	public void search(String query) {
		Analytics.searchPerformed(this, query);
		searchQuery = query;
		SearchFragment results = new SearchFragment();
		Bundle args = new Bundle();
		args.putString(SearchFragment.ARG_QUERY, query);
		results.setArguments(args);
		// replace swaps out an earlier results fragment instead of stacking a second one.
		getSupportFragmentManager().beginTransaction().replace(R.id.searchPane, results).commit();
		searchPane.setVisibility(View.VISIBLE);
	}

	@Override
	public void searchLinkClicked(Uri contentURI, String query) {
		Fragment results = getSupportFragmentManager().findFragmentById(R.id.searchPane);
		// The results fragment is removed before openContent, so the pane closes even if the uri
		// is unknown.
		getSupportFragmentManager().beginTransaction().remove(results).commit();
		searchPane.setVisibility(View.GONE);
		openContent(contentURI);
		// Must follow openContent, which clears the term.
		webView.setSearchTerm(query);
		searchBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void searchTermSelected(TopicalWebView cdcWebView, int current, int total) {
		// The webview's index is zero based and shown one based: index 0 of 3 reads "1 of 3".
		searchCount.setText(String.format(Locale.US, "%d of %d", current + 1, total));
		findViewById(R.id.searchPrevious).setEnabled(true);
		findViewById(R.id.searchNext).setEnabled(true);
	}

	@Override
	public void noSearchTermSelected(TopicalWebView cdcWebView) {
		searchCount.setText(String.format(Locale.US, "%d of %d", 0, cdcWebView.getFindTermCount()));
		// findGo needs at least one match.
		findViewById(R.id.searchPrevious).setEnabled(false);
		findViewById(R.id.searchNext).setEnabled(false);
	}

	@Override
	public void cdcInternalWebViewInternalLinkClicked(String contentId) {
		// Page link ids are relative to the page shown.
		openContent(ContentService.createRelativePath(currentUri, contentId));
	}

	@Override
	public void contentChanged(Content content) {
		// The webview has moved to this content itself, so it is only recorded and titled, not
		// loaded again.
		showContent(content);
	}

	@Override
	public void cdclnClickedListNavLink(String relativeContentId) {
		// The pane closes first; the analytics call reads currentContent after openContent, so it
		// reports the page just opened.
		showListNav(false);
		openContent(ContentService.createRelativePath(currentUri, relativeContentId));
		Analytics.listNavigation(this, currentContent);
	}

	@Override
	public void cdclnClickedOutsideOfListNav() {
		showListNav(false);
	}

	@Override
	public void cdclnEnableListNavButton() {
		// The panes enable or disable their own buttons through these callbacks, as the pane's
		// content allows.
		Common.titledSetEnabled(actionBarMenu, R.id.list_nav_btn, true);
	}

	@Override
	public void cdclnDisableListNavButton() {
		Common.titledSetEnabled(actionBarMenu, R.id.list_nav_btn, false);
	}

	@Override
	public void cdclnDeselectListNavButton() {
		Common.titledSetSelected(actionBarMenu, R.id.list_nav_btn, false);
	}

	@Override
	public void cdcvnClickedViewNavLink(String relUrl) {
		showViewNav(false);
		openContent(ContentService.createRelativePath(currentUri, relUrl));
		// Like the list pane, this reports the newly opened page.
		Analytics.viewNavigation(this, currentContent);
	}

	@Override
	public void cdcvnEnableViewNavButton() {
		Common.titledSetEnabled(actionBarMenu, R.id.view_nav_btn, true);
	}

	@Override
	public void cdcvnDisableViewNavButton() {
		Common.titledSetEnabled(actionBarMenu, R.id.view_nav_btn, false);
	}

	@Override
	public void cdcvnDeselectViewNavButton() {
		Common.titledSetSelected(actionBarMenu, R.id.view_nav_btn, false);
	}

	/**
	 * Closes the list and opens the decoration's page; a highlight or note is scrolled to once
	 * the page can take it.
	 */
	@Override
	public void contentDecorationSelected(ContentDecoration decoration) {
		decorationList.dismiss();
		Content content = decoration.getContent();
		// Reloads the decoration's content from the database before its uri is built.
		repo.Contents.refresh(content);
		openContent(ContentService.createContentUri(this, content));
		String type = decoration.getDecorationType();
		if ("B".equalsIgnoreCase(type)) {
			Analytics.bookmarkAccessed(this, content);
		} else {
			// Bookmarks only open the page; highlights and notes also hand the decoration to the
			// webview.
			webView.setSourceDecoration(decoration);
			if ("H".equalsIgnoreCase(type)) {
				Analytics.highlightAccessed(this, content);
			} else {
				Analytics.noteAccessed(this, content);
			}
		}
	}

	@Override
	public void contentDecorationDeleted(ContentDecoration decoration) {
		Content content = decoration.getContent();
		String type = decoration.getDecorationType();
		// Compared by id, not by reference, since the dialog supplies its own content object.
		boolean shown = currentContent != null && currentContent.getId() == content.getId();
		if ("B".equalsIgnoreCase(type)) {
			if (shown) {
				// The dialog deletes the bookmark after this call.
				Common.titledSetSelected(actionBarMenu, R.id.bookmark_btn, false);
			}
			Analytics.bookmarkDeleted(this, content);
		} else {
			if (shown) {
				// Only the page shown holds the decoration's marks; other pages get nothing to
				// remove.
				webView.removeDecoration(decoration);
			}
			if ("H".equalsIgnoreCase(type)) {
				Analytics.highlightDeleted(this, content);
			} else {
				Analytics.noteDeleted(this, content);
			}
		}
	}

	/** The dialog has already shown the new size; it is stored and sent to the page. */
	@Override
	public void fontSizeSelected(String fontSize) {
		SettingsPreference preferred = repo.SettingsPreferences.getPreferredFontSizeSettingsPreference();
		preferred.setValue(fontSize);
		repo.SettingsPreferences.save(preferred);
		// setFontSize yields script text, which is run on the page as a javascript: url.
		webView.loadUrl("javascript: " + webView.setFontSize(fontSize));
		Analytics.textSizer(this, fontSize);
	}

	@Override
	public void cdcInternalWebViewExternalLinkClicked(String url) {
		Intent intent = new Intent(this, BrowserActivity.class);
		// Outside links open in the in-app browser screen, starting at that url.
		intent.putExtra("startingUrl", url);
		startActivity(intent);
	}

	@Override
	public void cdcInternalWebViewMediaClicked(String encodedContent, String title) {
		Analytics.mediaComponent(this, title);
		Intent intent = new Intent(this, MediaViewerActivity.class);
		// The encoded content is passed on whole under the key MediaViewerActivity reads.
		intent.putExtra(Common.EXTRA_ENCODED_CONTENT, encodedContent);
		startActivity(intent);
	}

	/** Not raised: TopicalWebView keeps the page's analytics calls to itself. */
	@Override
	public void cdcInternalWebViewAnalyticsClicked(String title) {
	}

	/** The note is on the page shown. */
	@Override
	public void cdcInternalWebViewAnnotationClicked(String annotation) {
		Analytics.noteAccessed(this, currentContent);
	}

	@Override
	public void cdcInternalWebViewHighlightCreated(Content content) {
		Analytics.highlightCreated(this, content);
	}

	/** While text is selected, a drag selects and does not turn the page. */
	@Override
	public void cdcInternalWebViewSetSelectionMode(boolean active) {
		// The fling detector reads this before turning a page.
		selecting = active;
	}

	@Override
	public void cdcInternalWebViewFireAccessibility(String tagId) {
		// Not expected from this screen's page: any call throws.
		throw new UnsupportedOperationException();
	}

	/** The link itself arrives next, as an external link. */
	@Override
	public void cdcInternalWebViewLinkTouched() {
	}

	@Override
	public void cdcInternalWebViewNoteCreated(Content updatedContent) {
		Analytics.noteCreated(this, updatedContent);
	}

	@Override
	public void cdcInternalWebViewNoteDeleted(Content updatedContent) {
		Analytics.noteDeleted(this, updatedContent);
	}

	/** The page stores and submits the rating itself. */
	@Override
	public void cdcInternalWebViewContentRated(String rating, Content ratedContent) {
	}
}
