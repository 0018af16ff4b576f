/*
 * An in-app browser screen. onCreate sets up a WebView with JavaScript and zoom enabled and reads
 * a "startingUrl" extra, which onStart then loads once; when the activity is restored, the
 * WebView's saved history is restored instead. Action bar views and menu items both go through
 * handleOption for back, forward, reload, open-elsewhere and home. ExternalWebViewClient turns the
 * progress spinner on and off, refreshes the back/forward button states when a page finishes, and
 * screens link clicks. A link that is not http(s) is offered to other apps straight away. An
 * http(s) link loads normally while a background HEAD request checks whether the target is HTML;
 * if it is not, the user is prompted to open it in another app.
 */
package gov.pelraro.topical.fw;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

@SuppressLint("SetJavaScriptEnabled") 
public class BrowserActivity extends SherlockActivity { 
    
    private static final String TAG = "BrowserActivity";
	
	protected RelativeLayout loadingScreen;
	private WebView webView;
    private String startingUrl;
	/**
	 * Set only when a fresh launch carries a startingUrl. onStart clears it, so the URL loads once
	 * and is not reloaded each time the activity returns to the foreground.
	 */
	private boolean reloadOnStart;
	private Menu actionBarMenu;
    /**
     * The activity itself, kept so that listeners in anonymous and inner classes can build
     * dialogs.
     */
    private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android requires window features to be
        // requested before any content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.external_browser);
        
		mContext = this;

		webView = (WebView)findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Guarded because enableDefaultZoom calls APIs from this API level onward.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1){ 
			enableDefaultZoom();
		}
		webSettings.setUseWideViewPort(true);
		ExternalWebViewClient client = new ExternalWebViewClient ();
		webView.setWebViewClient(client);
		WebChromeClient chromeClient = new WebChromeClient();
		webView.setWebChromeClient(chromeClient);

		if(Common.isTablet(this)) {
			setTitle(R.string.tabletAppTitle);
		} else {
			setTitle(R.string.handsetAppTitle);
		}
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// if restored
		if (savedInstanceState != null) {
			// On restore, the WebView's back/forward history is reloaded and reloadOnStart stays
			// false, so startingUrl is not loaded over the restored page.
			webView.restoreState(savedInstanceState);
		} else if (extras != null && extras.getString("startingUrl") != null) {
			// Only a non-null "startingUrl" extra arms the one-time load in onStart.
			startingUrl = extras.getString("startingUrl");
			reloadOnStart = true;
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	private void enableDefaultZoom() {
		// FAR zoom density together with overview mode makes pages open zoomed out to fit the
		// screen width.
		webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webView.getSettings().setLoadWithOverviewMode(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (reloadOnStart) {
			reloadOnStart = false;
			// reloadOnStart is cleared before the load, so a later onStart in the same instance
			// does nothing.
			webView.loadUrl(startingUrl);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's history so that onCreate can restore it after the activity is
		// recreated.
		webView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater mMenuInflater = getSupportMenuInflater();
		mMenuInflater.inflate(R.menu.external_webview_menu, menu);
		actionBarMenu = menu;

		// The ids and drawables are paired by position: the i-th id gets the i-th drawable. Both
		// arrays must keep the same length and order.
		int viewActionIds[] = {R.id.bookmark_btn, R.id.ewv_back_btn, R.id.ewv_forward_btn, R.id.list_nav_btn, R.id.view_nav_btn, R.id.ewv_reload_btn, R.id.ewv_chrome_btn};
		int viewActionIdDrawables[] = {R.drawable.action_bookmark_button, R.drawable.action_external_back, R.drawable.action_external_forward, R.drawable.action_listnav_button, R.drawable.action_viewnav_button, R.drawable.action_external_reload, R.drawable.action_external_open_in_chrome};
		
	    Common.titleActions(this, menu, viewActionIds, viewActionIdDrawables, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleOption(v.getId());
			    // Invalidating the menu triggers onPrepareOptionsMenu and then checkButtons, so
			    // the back and forward states reflect the navigation that just happened.
			    supportInvalidateOptionsMenu();
			}
		});
		Common.injectMoreDrawableByAction(this, R.id.ewv_back_btn);
		// On tablets, reload and open-in-browser stay visible in the action bar; on handsets they
		// move to the overflow menu.
		if(Common.isTablet(this)) {
			actionBarMenu.findItem(R.id.ewv_reload_btn).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			actionBarMenu.findItem(R.id.ewv_chrome_btn).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			actionBarMenu.findItem(R.id.ewv_reload_btn).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			actionBarMenu.findItem(R.id.ewv_chrome_btn).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		checkButtons();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int itemId = item.getItemId();
		handleOption(itemId);
		return true;
	}

	/**
	 * Shared by the custom action views and by standard menu selections; ids that are not listed
	 * here are ignored.
	 */
	protected void handleOption(int itemId) {
		if (itemId == R.id.ewv_back_btn) {
			webView.goBack();
		} else if (itemId == R.id.ewv_forward_btn) {
			webView.goForward();
		} else if (itemId == R.id.ewv_reload_btn) {
			webView.reload();
		} else if (itemId == R.id.ewv_chrome_btn) {
		    // Asks for confirmation first. Yes opens the WebView's URL as it is at the moment of
		    // the click, using an ACTION_VIEW intent; No only closes the dialog.
		    new AlertDialog.Builder(mContext)
			.setTitle(R.string.open_in_chrome)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl()));
				startActivity(browserIntent);
			    }
			})
			.setNegativeButton(R.string.no, null)
			.show();
		} else if (itemId == android.R.id.home) {

			finish();
		}
	}
	@Override
	public void onBackPressed() {
		// Back walks the WebView's history first and leaves the activity only when there is
		// nothing to go back to.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	private void checkButtons() {
		// actionBarMenu is null until onCreateOptionsMenu has run, and onPageFinished can call
		// this before that happens.
		if (actionBarMenu != null) {
			boolean canGoBack = webView.canGoBack();
			Common.titledSetEnabled(actionBarMenu, R.id.ewv_back_btn, canGoBack);
			// Enabled and selected are set as opposites: a button that cannot navigate is disabled
			// and marked selected.
			Common.titledSetSelected(actionBarMenu, R.id.ewv_back_btn, !canGoBack);
			boolean canGoForward = webView.canGoForward();
			Common.titledSetEnabled(actionBarMenu, R.id.ewv_forward_btn, canGoForward);
			Common.titledSetSelected(actionBarMenu, R.id.ewv_forward_btn, !canGoForward);
		}
	}

	private class ExternalWebViewClient extends WebViewClient {

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    BrowserActivity.this.setSupportProgressBarIndeterminateVisibility(true);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Returning false lets the WebView load an http(s) link itself while the header check
			// runs alongside it. Returning true stops the WebView from loading any other scheme.
			boolean hasBeenHandled=false;

			// links that are not http(s) are offered to other apps
			if (!(url.startsWith("http:") || url.startsWith("https:"))) {
				hasBeenHandled = true;
				promptUserToOpenPageInNewWindow(url);
			} else {
				// The HEAD request runs off the UI thread, and the prompt is posted back with
				// runOnUiThread because dialogs must be shown on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (interceptHeader(url)) {
							BrowserActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									promptUserToOpenPageInNewWindow(url);
								}
							});
						}
					}
				}).start();
			}
			return hasBeenHandled;
		}

		/**
		 * Sends a HEAD request and reports whether the link should be opened outside the app,
		 * i.e. whether it does not point to an HTML page.
		 * @param newUrl
		 */
		private boolean interceptHeader(String newUrl) {

			// Never reassigned, so every return of uiHandledUrl means the link stays in the
			// WebView, and every return of true means the user is prompted.
			boolean uiHandledUrl = false;

			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(newUrl).openConnection();
			} catch (MalformedURLException e) {
				// A URL that cannot be parsed is treated as external, and the user is prompted.
				return true;
			} catch (IOException e) {
			    e.printStackTrace();
				// If the connection cannot be opened, the link stays in the WebView without a
				// prompt.
				return uiHandledUrl;
			}
			
			// Connection attempt times out after 10000 ms.
			con.setConnectTimeout(10000);
			try {
				con.setRequestMethod("HEAD");
			} catch (ProtocolException e) {
				throw new RuntimeException(e);
			}
			
			try {
				con.connect();
			} catch (IOException e) {
			    e.printStackTrace();
				return uiHandledUrl;
			}

			try {
			    int reponseCode = con.getResponseCode();
                // Any status other than 200 keeps the page in the WebView; for example, a 302
                // redirect returns false and the WebView follows it.
                if (HttpURLConnection.HTTP_OK != reponseCode) {
				    return uiHandledUrl;
				}

				String contentType = con.getHeaderField("Content-Type");
				if (null == contentType) {
				    return uiHandledUrl;
				}
				// startsWith matches both "text/html" and "text/html; charset=utf-8", so the page
				// stays in the WebView. A type such as "application/pdf" falls through to true and
				// triggers the prompt.
				if (contentType.startsWith("text/html")) {
				    return uiHandledUrl;
				}
			} catch (IOException e) {
			    e.printStackTrace();
				// If reading the response fails, the link is treated as external.
				return true;
			} finally {
				// Runs on every exit from the try block, including the early returns.
				con.disconnect();
			}
			return true;
		}


		@Override
		public void onPageFinished(WebView view, String url) {
			// History has changed after a load, so the back and forward states are refreshed here.
			checkButtons();
		    BrowserActivity.this.setSupportProgressBarIndeterminateVisibility(false);
		}

		@Override
		 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Shows the WebView's error description briefly as a toast.
			Toast.makeText(BrowserActivity.this, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		}

		// Prompt if the user should leave our app
		protected void promptUserToOpenPageInNewWindow(final String url) {
			// Both buttons end this activity: Yes first hands the URL to another app through
			// ACTION_VIEW, and No just finishes.
			new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.invalid_link_title)
				.setMessage(R.string.invalid_link_message)
				.setPositiveButton(R.string.invalid_link_yes_button,
					new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			        			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    				startActivity(browserIntent);
			    				finish();
			            }
			        })
				.setNegativeButton(R.string.invalid_link_no_button,
					new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			            		finish();
			            }
			        })
			    .show();
		}
	}
}
