package gov.pelraro.topical.fw;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.webviews.TopicalWebView;
import gov.pelraro.topical.fw.webviews.TopicalWebViewEventListener;

/**
 * The main screen: shows one content page at a time in a TopicalWebView and follows its links.
 * It opens the content named by the initial_content_uri extra, else the last viewed page, else
 * the home page.
 */
public class ReaderActivity extends SherlockFragmentActivity implements TopicalWebViewEventListener {

	private TopicalWebView webView;
	private DatabaseHelper mHelper;
	private Repo repo;
	private Uri currentUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reader);

		mHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		repo = new Repo(this, mHelper);
		webView = (TopicalWebView) findViewById(R.id.pageView);
		webView.setRepo(repo);
		webView.setInternalWebViewListener(this);

		openContent(initialUri());
	}

	@Override
	protected void onDestroy() {
		OpenHelperManager.releaseHelper();
		repo = null;
		super.onDestroy();
	}

	private Uri initialUri() {
		String uri = getIntent().getStringExtra(Common.KEY_INITIAL_CONTENT_URI);
		if (uri == null) {
			uri = Common.getPrefs(this).getString(Common.KEY_LAST_VIEWED_CONTENT_URI, null);
		}
		return uri == null ? Common.getHomeUri(this) : Uri.parse(uri);
	}

	/**
	 * Loads the content at uri into the page and makes it the current one.
	 */
	public void openContent(Uri uri) {
		Content content = repo.Contents.getContentByUri(uri);
		if (content != null) {
			webView.setNeedsLastViewUpdated(true);
			webView.loadInternalPage(content);
			showContent(content);
			Analytics.contentView(this, content);
		}
	}

	/** Titles the screen with the content and remembers it as the last viewed page. */
	private void showContent(Content content) {
		currentUri = ContentService.createContentUri(this, content);
		String title = content.getTitle();
		setTitle(title == null ? getString(R.string.app_name) : title);
		Common.getPrefs(this).edit()
				.putString(Common.KEY_LAST_VIEWED_CONTENT_URI, currentUri.toString())
				.commit();
	}

	public Uri getCurrentUri() {
		return currentUri;
	}

	@Override
	public void cdcInternalWebViewInternalLinkClicked(String contentId) {
		openContent(ContentService.createRelativePath(currentUri, contentId));
	}

	@Override
	public void contentChanged(Content content) {
		showContent(content);
	}

	@Override
	public void cdcInternalWebViewExternalLinkClicked(String url) {
		Intent intent = new Intent(this, BrowserActivity.class);
		intent.putExtra("startingUrl", url);
		startActivity(intent);
	}

	@Override
	public void cdcInternalWebViewMediaClicked(String encodedContent, String title) {
		Analytics.mediaComponent(this, title);
		Intent intent = new Intent(this, MediaViewerActivity.class);
		intent.putExtra(Common.EXTRA_ENCODED_CONTENT, encodedContent);
		startActivity(intent);
	}

	@Override
	public void cdcInternalWebViewAnalyticsClicked(String title) {
	}

	@Override
	public void cdcInternalWebViewAnnotationClicked(String annotation) {
	}

	@Override
	public void cdcInternalWebViewHighlightCreated(Content content) {
	}

	@Override
	public void cdcInternalWebViewSetSelectionMode(boolean active) {
	}

	@Override
	public void cdcInternalWebViewFireAccessibility(String tagId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cdcInternalWebViewLinkTouched() {
	}

	@Override
	public void cdcInternalWebViewNoteCreated(Content updatedContent) {
	}

	@Override
	public void cdcInternalWebViewNoteDeleted(Content updatedContent) {
	}

	@Override
	public void cdcInternalWebViewContentRated(String rating, Content ratedContent) {
	}

	@Override
	public void searchTermSelected(TopicalWebView cdcWebView, int current, int total) {
	}

	@Override
	public void noSearchTermSelected(TopicalWebView cdcWebView) {
	}
}
