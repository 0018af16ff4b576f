/*
 * Shows one stored Content page in a TopicalWebView; the page is named by a Uri in the
 * "pageFilename" extra and the title comes from an optional "pageTitle" extra. As the web view's
 * event listener it sends internal links to ReaderActivity with a path resolved against this page,
 * external links to a system ACTION_VIEW intent, and media HTML to MediaViewerActivity; the other
 * callbacks do nothing. The database helper got in onCreate backs a Repo shared with the web view
 * and is released in onDestroy. onStart runs after onCreate has built the repo and looks up and
 * loads the page each time.
 */
package gov.pelraro.topical.fw;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.webviews.TopicalWebView;
import gov.pelraro.topical.fw.webviews.TopicalWebViewEventListener;

public class SinglePageActivity extends SherlockActivity implements TopicalWebViewEventListener {

    private final static String TAG = "SinglePageActivity";

    /**
     * Stays null without extras; used both to find the page and as the base for relative internal
     * links.
     */
    private Uri pageFilename = null;
    private TopicalWebView webView;
    private DatabaseHelper mHelper;
    private Repo repo;

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.cdcpage);

    	Bundle extras = getIntent().getExtras();
    	if (extras != null) {
    		pageFilename = (Uri) extras.getParcelable("pageFilename");
    	}

    	// The app name is the fallback; the extra replaces it only when present and non-null.
    	String pageTitle = getString(R.string.app_name);
    	if (extras != null) {
    		if (extras.getString("pageTitle") != null) {
    			pageTitle = extras.getString("pageTitle");
    		}
    	}
    	webView = (TopicalWebView) findViewById(R.id.pageView);
    	webView.setInternalWebViewListener(this);
    	webView.setIsPage(true);
    	mHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
    	repo = new Repo(this, mHelper);
    	// The web view gets this same Repo, so it must not outlive onDestroy, where the repo is
    	// dropped.
    	webView.setRepo(repo);
    	setTitle(pageTitle);
    	getSupportActionBar().setHomeButtonEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    
    @Override
    protected void onDestroy() {
    	OpenHelperManager.releaseHelper();
    	repo = null;
    	super.onDestroy();
    }

    @Override
    public void onStart() {
    	super.onStart();
    	// Runs on every start, so returning to the activity reloads the page from the database.
    	Content page = repo.Contents.getContentByUri(pageFilename);
    	webView.loadInternalPage(page);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = false;

    	switch (item.getItemId()) {

    	// this handles the case where the user presses the 'home' button in the action bar
    	case android.R.id.home:
    		// Home just finishes this activity, returning to whatever activity lies beneath it.
    		finish();
    		ret = true;
    		break;

    	default:
    		ret = super.onOptionsItemSelected(item);
    	}

    	return ret;

    }

    /**
     * Returns this activity, which acts as the web view's listener.
     */
    public TopicalWebViewEventListener getListener() {
    	return this;
    }

    @Override
    public void cdcInternalWebViewInternalLinkClicked(String contentId) {
    	Log.i(TAG, "Got content id in internal link " + contentId);
    	Intent intent = new Intent(this, ReaderActivity.class);
    	// The clicked content id is resolved against the current page's URI and passed as a string
    	// under KEY_INITIAL_CONTENT_URI.
    	intent.putExtra(Common.KEY_INITIAL_CONTENT_URI, ContentService.createRelativePath(pageFilename, contentId).toString());
    	startActivity(intent);
    }

    @Override
    public void cdcInternalWebViewExternalLinkClicked(String url) {
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	// The URL is handed unchanged to whichever app handles ACTION_VIEW for it.
    	intent.setData(Uri.parse(url));
    	startActivity(intent);
    }

    @Override
    public void cdcInternalWebViewLinkTouched() {

    }

    @Override
    public void cdcInternalWebViewMediaClicked(String html, String uri) {
    	Log.i(TAG, "got media html " + html);
    	Intent intent = new Intent(this, MediaViewerActivity.class);
    	// Only the media HTML is forwarded, under EXTRA_ENCODED_CONTENT.
    	intent.putExtra(Common.EXTRA_ENCODED_CONTENT, html);
    	startActivity(intent);
    }


	@Override
	public void cdcInternalWebViewAnnotationClicked(String annotationHtml) {
		
	}

	@Override
	public void cdcInternalWebViewAnalyticsClicked(String url) {
		
	}

	@Override
	public void contentChanged(Content newContent) {
		
	}

	@Override
	public void cdcInternalWebViewHighlightCreated(Content content) {
		
	}

	@Override
	public void cdcInternalWebViewNoteCreated(Content content) {
		
	}


	@Override
	public void cdcInternalWebViewNoteDeleted(Content content) {
		
	}

	@Override
	public void cdcInternalWebViewFireAccessibility(String contentText) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	public void searchTermSelected(TopicalWebView wv, int selectedIndex, int hitCount) {}

	@Override
	public void noSearchTermSelected(TopicalWebView wv) {}

	@Override
	public void cdcInternalWebViewContentRated(String rating, Content content) {
		
	}
	

	@Override
	public void cdcInternalWebViewSetSelectionMode(boolean isInSelectionMode) {
		
	}





}
