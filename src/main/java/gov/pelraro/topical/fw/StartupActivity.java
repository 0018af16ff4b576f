/*
 * Splash screen that moves on to ReaderActivity once the stored content state allows it. The state
 * is an int in shared preferences under KEY_CONTENT_STATE; this activity listens for changes to
 * it, and when the state counts as having content, pushInternalContentIntent starts the reader and
 * finishes, with isPushed making that happen at most once. A broadcast receiver for the
 * update-failed notification shows a dialog whose cancellation finishes the activity. The helper,
 * the receiver and the preference listener are taken in onCreate and released in onDestroy. The
 * splash bitmap is decoded subsampled to the screen width.
 */
package gov.pelraro.topical.fw;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;
import android.widget.Toast;

import gov.pelraro.topical.fw.contentupdate.ContentService;

public class StartupActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Called once from the static initializer when the class loads.
	 */
	protected static void enableStrictModeIfDebugging() {}

	static {
		enableStrictModeIfDebugging();
	}

	private final static boolean D = false;

	private SharedPreferences preferences;
	/**
	 * Width in pixels the splash was last decoded for; it only ever grows.
	 */
	private int currentClipSize;
	/**
	 * Makes the first onResume decode the splash; later resumes keep the image.
	 */
	private boolean loaded = false;
	/**
	 * Set once the reader has been started, so neither the busy check nor a preference change can
	 * start it twice.
	 */
	private boolean isPushed = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContentService.acquireHelper(this);

		setContentView(R.layout.splash);
		preferences = Common.getPrefs(this);
		errorReceiver = new ContentErrorDisplayer();
		registerReceiver(errorReceiver,
				new IntentFilter(Common.CDCContentUpdateFailedNotification));

		preferences.registerOnSharedPreferenceChangeListener(this);

		// Runs only on first creation, not when the activity is rebuilt from saved state. The busy
		// check reads the state before ContentService.initialize can change it.
		if (savedInstanceState == null) {
			Analytics.appLaunch(this);
			// While the content is indexed or updated the reader is opened immediately without waiting.
			if (isBusy()) {
				pushInternalContentIntent();
			}
			ContentService.initialize(this);
		}
	}
	

	private boolean isReady() {
		// A missing state counts as STATE_EMPTY, which ContentService.hasContent decides on.
		int state = preferences.getInt(Common.KEY_CONTENT_STATE, ContentService.STATE_EMPTY);
		return ContentService.hasContent(state);
	}
	
	private boolean isBusy() {
		int state = preferences.getInt(Common.KEY_CONTENT_STATE, ContentService.STATE_EMPTY);
		return ContentService.STATE_INDEXING == state || ContentService.STATE_UPDATING == state;
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if (key.equals(Common.KEY_CONTENT_STATE)) {
			// Starting the reader and finishing must happen on the UI thread, so the check is
			// posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isReady() && !isPushed) {
						pushInternalContentIntent();
					}

				}
			});
		}
	}
	BroadcastReceiver errorReceiver = null;



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		if (!loaded) {
			loaded = true;
			currentClipSize = (int) Common.maxScreenWidthPx(this);
			loadSplashImage();
		}
		
		// The firstRun flag lives in a separate "prefs" file and is cleared before the message is
		// shown, so it appears only on the first resume after install.
		SharedPreferences settings = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		boolean firstRun = settings.getBoolean("firstRun", true);
		if (firstRun) {
			settings.edit().putBoolean("firstRun", false).commit();
			showInitMessage();		
		}

	}
	

	protected void loadSplashImage() {
		ImageView splashView = (ImageView) findViewById(R.id.splash);
		Bitmap splashBitmap = loadResourceToClip(getResources(), R.drawable.splash, currentClipSize, currentClipSize, Common.isTablet(this));
		splashView.setImageBitmap(splashBitmap);
	}
	
	protected void showInitMessage() {
		final Toast toast = Toast.makeText(getBaseContext(), R.string.initial_alert, Toast.LENGTH_SHORT);
	    toast.show();
	    // Re-shows the short toast about every second for six seconds, keeping the message on
	    // screen much longer than one LENGTH_SHORT.
	    new CountDownTimer(6000, 1000) {
	        public void onTick(long millisUntilFinished) {toast.show();}
	        public void onFinish() {toast.show();}
	    }.start();		
	}

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		int newClipSize = (int) Common.maxScreenWidthPx(this);
		// Decodes again only when the screen got wider; for example, rotating from 1280 to 800
		// keeps the image, and from 800 to 1280 decodes it again.
		if( currentClipSize < newClipSize) {
			currentClipSize = newClipSize;
			loadSplashImage();
		}
	}

	@Override
	public void onDestroy() {
		if (errorReceiver != null) {
			unregisterReceiver(errorReceiver);
			errorReceiver = null;
		}
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		ContentService.releaseHelper();
		super.onDestroy();
	}

	public void pushInternalContentIntent() {
		if (!isPushed) {
            Intent intent = new Intent(this, ReaderActivity.class);
            startActivity(intent);
            isPushed = true;
            finish();
		}
	}

	/**
	 * Picks the largest whole factor that keeps both decoded sides at least w by h. For example,
	 * 1000x600 into 480x480 gives floor(2.08)=2 and floor(1.25)=1; the minimum of 1 keeps the
	 * height at or above 480.
	 */
	public static void sampleSizeForClip(int w, int h, BitmapFactory.Options options) {
		int inSampleSizeW = 1;
		int inSampleSizeH = 1;
		if (w < options.outWidth) {
			float ratio = (float) options.outWidth / w;
			inSampleSizeW = (int)Math.floor(ratio);
		}
		if (h < options.outHeight) {
			float ratio = (float) options.outHeight / h;
			inSampleSizeH = (int)Math.floor(ratio);
		}
		options.inSampleSize = java.lang.Math.min(inSampleSizeW, inSampleSizeH);
		// Clamps the factor to at least 1, since a factor below 1 does not enlarge the bitmap.
		options.inSampleSize = java.lang.Math.max(1, options.inSampleSize);
	}
	@SuppressLint("NewApi")
	public static Bitmap loadResourceToClip(Resources res, int id, int minDisplayedWidth, int minDisplayedHeight, boolean preferQuality) {
		    final BitmapFactory.Options options = new BitmapFactory.Options();
		    
		    // This first pass fills only outWidth and outHeight without allocating pixels, and
		    // sampleSizeForClip needs those values.
		    options.inJustDecodeBounds = true;
		    BitmapFactory.decodeResource(res, id, options);
		    
		    sampleSizeForClip(minDisplayedWidth, minDisplayedHeight, options);
		    
		    options.inJustDecodeBounds = false;	    
		    // Turning off density scaling leaves inSampleSize as the only size reduction.
		    options.inScaled = false;
		    options.inDither = true;
		    
		    // inPreferQualityOverSpeed exists only from API 10 onward, so it is set only there.
		    if (Build.VERSION_CODES.GINGERBREAD_MR1 <= Build.VERSION.SDK_INT) {
		    	options.inPreferQualityOverSpeed = preferQuality;
		    }
		   
		    return BitmapFactory.decodeResource(res,id,options);
	}

	private final class ContentErrorDisplayer extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Back or an outside touch cancels the dialog, which closes the splash.
			new AlertDialog.Builder(StartupActivity.this)
				.setMessage(R.string.update_failed_message)
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						StartupActivity.this.finish();
					}
				})
				.show();
		}
	}
}
