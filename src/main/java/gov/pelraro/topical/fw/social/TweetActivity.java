package gov.pelraro.topical.fw.social;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.twitter.Validator;

import gov.pelraro.topical.fw.Analytics;
import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.models.Content;

import java.util.concurrent.Semaphore;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Facilitates composing and sending tweets. 
 *
 */
public class TweetActivity extends SherlockActivity {
    
	private static final String TAG = "TweetActivity";
	private Twitter mTwitter = null;
	private RequestToken mRequestToken = null;
	private String callbackUrl;
	private WebView mLoginWebview = null;
	
	// Ensures that only one login or tweet is in progress at a time.
	Semaphore loginLock = new Semaphore(1);
	private ProgressBar tweetProgressBar;
	private ImageView tweetSuccessImage;

	private Content content;
	EditText tweetText;
	Validator validator;
	private TextView charCountView;
	private String consumerKey;
	private String consumerSecret;
	
	private String contentId;
	private String contentTitle; 
	private String wwwSiteUrl;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        
        this.validator = new Validator();
        
        this.resetSecrets();
        
        this.setContentView(R.layout.twitter_screen);
        // Both consumer key and secret are read before getTwitter is called below, so the client
        // is built with them.
        this.setTitle(this.getTitle() + " - Tweet Content");
        
        this.mTwitter = this.getTwitter();
        this.tweetProgressBar = (ProgressBar) this.findViewById(R.id.ts_tweetProgress);
        this.tweetSuccessImage = (ImageView) this.findViewById(R.id.ts_tweetSuccessImage);
        this.charCountView = (TextView) this.findViewById(R.id.ts_charCountLabel);
       
        // Handle passed-in content
        Bundle b = getIntent().getExtras();
        if ( b != null ) {
            this.content = (Content) b.getSerializable("Content");
        }
        
        this.tweetText = (EditText) this.findViewById(R.id.ts_tweetText);
        this.tweetText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				
				// Update character count
				int count = 140 - validator.getTweetLength(s.toString());
				TweetActivity.this.charCountView.setText(count + "");
				
				// Update color
				boolean isValid = validator.isValidTweet(s.toString());
				int color = isValid ? R.color.twitterLabelFontColor : R.color.twitterMsgTooLongColor;
				charCountView.setTextColor(TweetActivity.this.getResources().getColor(color));

			}
        });
        
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setupWebView();
        
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
        
        this.resetSecrets();
        
        // Consumer credentials are published as system properties while the activity is in the
        // foreground and cleared in onPause.
        System.setProperty("twitter4j.oauth.consumerKey", consumerKey);
        System.setProperty("twitter4j.oauth.consumerSecret", consumerSecret);
        
        this.setupTwitter();
	}
        
	/**
	 * Use the secrets defined in strings.xml file
	 */
	private void resetSecrets() {
        this.consumerKey = getString(R.string.twitterConsumerKey);
        this.consumerSecret = getString(R.string.twitterConsumerSecret);		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// Back first closes an open login web view and recreates its client; a second back leaves
		// the activity.
		if(this.mLoginWebview.getVisibility() == View.VISIBLE) {
			this.mLoginWebview.setVisibility(View.GONE);
			this.setupWebView(); // Reset this
			return;
		}
		
		super.onBackPressed();
	}

	/* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		
        System.clearProperty("twitter4j.oauth.consumerKey");
        System.clearProperty("twitter4j.oauth.consumerSecret");
	}

	
	public void setupWebView() {
		this.mLoginWebview = (WebView) this.findViewById(R.id.loginWebView);
		
		// Setup the webview to intercept the callback instead of an actual screen
		this.mLoginWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, final String url) {

			    // The OAuth redirect to the custom scheme is handled off the UI thread because
			    // exchanging the token is a network call. All other URLs load inside this web
			    // view.
			    if(url != null && url.startsWith("cdcmobile://twitter")) {
			    	
			    	new Thread(new Runnable() {
						
						@Override
						public void run() {
							TweetActivity.this.handleTwitterCallback(url);
						}
					}).start();
			    }
			    else
			    	webView.loadUrl(url);

			    // Always true, so no URL is passed to an external browser.
			    return true;
			}
		});
	}
	
	public void setupButtons() {
		boolean loggedIn = isLoggedIn();
		if(loggedIn) {
			findViewById(R.id.ts_loginToTwitter).setVisibility(View.INVISIBLE);
			findViewById(R.id.ts_tweetButton).setVisibility(View.VISIBLE);
			findViewById(R.id.ts_switchUser).setVisibility(View.VISIBLE);
			findViewById(R.id.ts_logoutOfTwitter).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.ts_tweetButton).setVisibility(View.INVISIBLE);
			findViewById(R.id.ts_switchUser).setVisibility(View.INVISIBLE);
			findViewById(R.id.ts_logoutOfTwitter).setVisibility(View.INVISIBLE);
			findViewById(R.id.ts_loginToTwitter).setVisibility(View.VISIBLE);
		} 
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * This method is called when intercepting a callback from the login web view.
	 */
	public void handleTwitterCallback(String url) {
		// Ensure that we only have one login process in progress at a time
		try {
			// Waits for any in-progress request-token fetch or tweet before exchanging the
			// verifier.
			loginLock.acquire();
		} catch (InterruptedException e1) {	
			e1.printStackTrace();
			return;
		}
		
		try {
			// Ensure that we don't process the same callback twice
			if(this.callbackUrl==null)
				this.callbackUrl = url;
			else {
				// The same redirect can arrive more than once; only the first is exchanged. The
				// stored URL is reset only by clearRequestToken.
				if(this.callbackUrl.equals(url)) {
					Log.v(TAG, "Multiple callback urls received; ignoring...");
					return;
				}
			}
			
			Uri uri = Uri.parse(url);
		   	if (uri != null && "cdcmobile".equals(uri.getScheme()) 
		   			&& "twitter".equals(uri.getHost())) {
		   		
		   		// Extract the login information
		   		String oauthToken = uri.getQueryParameter("oauth_token");
		   		String oauthVerifier = uri.getQueryParameter("oauth_verifier");
		   		
		   		// If both are present, we have the auth information so we should be good to go
		   		if (oauthToken != null && oauthVerifier != null) {
		   			try {
		   				
		   				// Get an access token
		   				AccessToken accessToken = this.mTwitter.getOAuthAccessToken(this.mRequestToken, oauthVerifier);
		   				this.mTwitter.setOAuthAccessToken(accessToken);
		   			
		   				// Store our token into our preferences
		   				SharedPreferences prefs = Common.getPrefs(this);
				    	// The user counts as logged in once the key and secret are present; see
				    	// isLoggedIn.
				    	prefs.edit().putString("TWITTER_ACCESS_KEY", accessToken.getToken())
				    		.putString("TWITTER_ACCESS_SECRET", accessToken.getTokenSecret())
				    		.putString("TWITTER_USERNAME", this.mTwitter.getScreenName())
				    		.commit();
		   			
		   			} catch (TwitterException e) {
		   				Log.e(TAG, "Tw: error saving prefs " + e.getLocalizedMessage());
		   				this.clearRequestToken();
		   			}
		   		}
		   		else {
		   			this.clearRequestToken();
		   		}
		   	} 
		   	else {
		   		this.clearRequestToken();
		   	}
		   	
		   	// Runs on every outcome, success or failure, so the login view is always closed and
		   	// the buttons refreshed.
		   	this.runOnUiThread(new Runnable() {
		
				@Override
				public void run() {
					TweetActivity.this.hideLoginScreen();
				}
			});
		} finally {
			loginLock.release();
		}
	}

	/**
	 * Starts a new client without an access token, so the next login asks for a fresh request
	 * token.
	 */
	protected void clearRequestToken() {
		this.mRequestToken = null;
		this.mTwitter = this.getTwitter();
		this.callbackUrl = null;
	}
	
	/**
	 * Initializes the Twitter library.
	 */
	public void setupTwitter() {
		
		// Reset logo image
		this.tweetSuccessImage.setImageBitmap(null);
		this.tweetSuccessImage.setVisibility(View.INVISIBLE);
		this.tweetProgressBar.setVisibility(View.INVISIBLE);
		
		// Decide which buttons to show
		this.setupButtons();

		// Handle logged-in status
		this.setupTweetText();
		this.setupFromText();
	
	}
	
	public void setupTweetText() {
		// Handle tweet text
		if(this.content == null)
			this.tweetText.setText("");
		else {
			String appName = this.getString(R.string.full_app_name);
			// An empty full name falls back to the short app name.
			if("".equals(appName))
				appName = this.getString(R.string.app_name);
				
			this.contentId = this.content.getContentId();
			this.contentTitle = this.content.getTitle();
			// A null or empty title falls back to the app name; a missing web URL falls back to
			// the site URL and then to "", which selects the format without a link.
			if(this.contentTitle == null || this.contentTitle.length() == 0)
				this.contentTitle = appName;
			
			this.wwwSiteUrl = this.content.getWebSiteUrl(); 
			if(this.wwwSiteUrl == null) {
				this.wwwSiteUrl = this.content.getSiteUrl();
				if(this.wwwSiteUrl == null)
						this.wwwSiteUrl = "";	
			}
			
			// If we have a site URL, use the first format, otherwise
			// use the second
			int tweetId = "".equals(this.wwwSiteUrl) ? R.string.share_format_no_link : R.string.share_format_text;
			// Both formats receive the same three arguments in the same order: title, URL, app
			// name.
			String tweet = this.getString(tweetId, this.contentTitle, this.wwwSiteUrl, appName);			
			this.tweetText.setText(tweet);
		}
		
		// Allow user to click and edit the text
		this.tweetText.setSelection(this.tweetText.getText().length());
	}
	
	public void setupFromText() {
		
		// Get the username and show it
		String username = Common.getPrefs(this).getString("TWITTER_USERNAME", null);
		TextView fromText = (TextView)this.findViewById(R.id.ts_fromText);
		if (username == null) {
			fromText.setText("");
		} else {
			fromText.setText("from @" + username);
		}
	}
		
	/**
	 * Returns true if you have a valid twitter access key and access secret
	 */
	public boolean isLoggedIn() {
		SharedPreferences prefs = Common.getPrefs(this);
    	String key = prefs.getString("TWITTER_ACCESS_KEY", null);
    	String secret = prefs.getString("TWITTER_ACCESS_SECRET", null);
    	return key != null && secret != null;
		
	}
	
	/**
	 * Called when the login button is pushed to get user to login to their
	 * Twitter account.
	 */
	public void loginToTwitter(final View v) {
		
		// Disable the button and start spinning.
		v.setEnabled(false);
		setSupportProgressBarIndeterminateVisibility(true);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					loginLock.acquire();
				} catch (InterruptedException e) {
					cleanUp(v, e);
					return;
				}
				
				try {
					// Reuses an earlier request token if one exists; only clearRequestToken forces
					// a new one.
					if(mRequestToken==null)
						mRequestToken = mTwitter.getOAuthRequestToken("cdcmobile://twitter");
					
					runOnUiThread(new Runnable() {
		
						@Override
						public void run() {
							setSupportProgressBarIndeterminateVisibility(false);
							v.setEnabled(true);
							showLoginScreen();
						}
						
					});	
				} catch (TwitterException e) {
					cleanUp(v, e);
				}
				finally {
					loginLock.release();
				} 				
			}
			
			/**
			 * Clean up from an error
			 */
			protected void cleanUp(View v, Throwable e) {
				e.printStackTrace();
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {	
						Toast.makeText(TweetActivity.this, TweetActivity.this.getString(R.string.error), Toast.LENGTH_SHORT).show();
						setSupportProgressBarIndeterminateVisibility(false);
						v.setEnabled(true);
					}

				});
			}
		}).start();
	}

	/**
	 * Requires mRequestToken to be set; it is called only after the token fetch succeeds.
	 */
	void showLoginScreen() {
		this.mLoginWebview.loadUrl(this.mRequestToken.getAuthenticationURL());
		this.mLoginWebview.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called when the logout button is pushed.
	 */
	public void logoutOfTwitter(View v){

		// Remove preferences
		SharedPreferences prefs = Common.getPrefs(this);
    	prefs.edit().remove("TWITTER_ACCESS_KEY")
    		.remove("TWITTER_ACCESS_SECRET")
    		.remove("TWITTER_USERNAME")
    		.commit();

		this.clearRequestToken();
		
    	this.setupButtons();
		this.setupFromText();
	}

	void hideLoginScreen() {
		this.mLoginWebview.clearHistory();
		this.mLoginWebview.clearCache(true);
		// Removes the web view's login cookies so that the next login or switch of user asks for
		// credentials again.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		this.mLoginWebview.setVisibility(View.GONE);	

		// Refresh the UI
		this.setupButtons();
		this.setupFromText();
	}

	/**
	 * Called when the switch user button is pushed.
	 */
	public void switchUser(View v) {
    	// Logout clears the saved credentials and the request token before login, so a new request
    	// token is fetched.
    	this.logoutOfTwitter(v);
    	this.loginToTwitter(v);
	}
	
	/**
	 * Called when the tweet button is pushed.
	 */
	public void tweetContent(final View v) {
		// If we aren't logged in, we can't send a tweet. 
		if(!this.isLoggedIn()) {
			this.loginToTwitter(v);
			return;
		}
		
		this.tweetProgressBar.setVisibility(View.VISIBLE);
		this.setSupportProgressBarIndeterminateVisibility(true);
		v.setEnabled(false);
		
		// Pull the tweet text from the UI here, on the UI thread
		EditText editText = (EditText)findViewById(R.id.ts_tweetText);
		final String tweet = editText.getText().toString();
		
		new Thread(null, new Runnable() {
			
			private void onFinished(final boolean success) {
				runOnUiThread(new Runnable() {
			
					@Override
					public void run() {
						v.setEnabled(true);
						TweetActivity.this.setSupportProgressBarIndeterminateVisibility(false);
						TweetActivity.this.tweetProgressBar.setVisibility(View.INVISIBLE);
						TweetActivity.this.tweetFinished(success);
					}
				});
			}
			
			
			
			@Override
			public void run() {
				try {
					loginLock.acquire();
				} catch (InterruptedException e) {
					// Leaves the progress indicators visible, because onFinished is not called on
					// this path.
					v.setEnabled(true);
					e.printStackTrace();
					return;
				}
				
				try {

					// Get the token from the access credentials
					SharedPreferences prefs = Common.getPrefs(TweetActivity.this);
					String token = prefs.getString("TWITTER_ACCESS_KEY", null);
					String secret = prefs.getString("TWITTER_ACCESS_SECRET", null);
					
					// Builds its own client from the saved access token rather than using
					// mTwitter, so it works even after a restart without a fresh login.
					TwitterFactory factory = new TwitterFactory();
					Twitter twitter = factory.getInstance();
					twitter.setOAuthConsumer(consumerKey, consumerSecret);
					AccessToken accesstoken = new AccessToken(token, secret);
					twitter.setOAuthAccessToken(accesstoken);
					
					Status status = twitter.updateStatus(tweet);
					
					// Treat a zero status id as a failed tweet
					if(status.getId() == 0)
						throw new Exception();
					
					this.onFinished(true);
				} catch (Exception e) {
					e.printStackTrace();
					this.onFinished(false);
				} finally {
					loginLock.release();
				}
			}
		}, "TweetContent").start();
	}
	

	   /**
	    * Finishes Tweet Activity after successful tweet. 
	    * @param success
	    */
	   void tweetFinished(boolean success)
	   {
		   // Hide the progress bar after posting a Tweet
		   this.tweetProgressBar.setVisibility(View.INVISIBLE);

		   if(success)
		   {
			   // Someone tweeted successfully
			   this.tweetSuccessImage.setImageResource(R.drawable.twitter_success);
			   this.tweetSuccessImage.setContentDescription(this.getString(R.string.tweet_success));
			   this.tweetSuccessImage.setVisibility(View.VISIBLE);
			   Analytics.twitterShare(TweetActivity.this, contentId, contentTitle, wwwSiteUrl);
			   
			   // Close this activity
			   this.finish();
		   }
		   else
		   {
			   this.tweetSuccessImage.setImageResource(R.drawable.twitter_failure);
			   this.tweetSuccessImage.setContentDescription(this.getString(R.string.tweet_failed_message));
			   this.tweetSuccessImage.setVisibility(View.VISIBLE);
			   
			   // Something went wrong attempting to post a Tweet
			   new AlertDialog.Builder(this)
			      .setMessage(getResources().getString(R.string.tweet_failed_message))
			      .setTitle(getResources().getString(R.string.tweet_failed_title))
			      .setNegativeButton("OK", null).show();
		   }
	   }
	

	/**
	 * Gets an instance of Twitter, configured by this class.
	 */
	public Twitter getTwitter() {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(this.consumerKey, this.consumerSecret);
		return twitter;
	}
	
}
