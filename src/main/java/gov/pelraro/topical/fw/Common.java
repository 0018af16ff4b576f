package gov.pelraro.topical.fw;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.ContentDecoration;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Utilities used across the application
 *
 */
public class Common
{
	private static final String TAG = "MobileFramework";
	private static final boolean D = false;
    private static final boolean REPLACE_ALL = true;

	/**
	 * Shared preferences key for the content state.
	 */
	public static final String KEY_CONTENT_STATE = "content_state";

	/**
	 * Notification to indicate that the archive file can no longer be loaded
	 */
	public static final String CDCArchiveNotification = "cdc_archive";

	/**
	 * Notification to indicate that the distributed archive will be deleted from the local file system.
	 */
	public static final String CDCArchiveWillBeDeletedNotification = "cdc_archive_will_be_deleted_notification";

	/**
	 * Notification to indicate that the archive file has finished loading.
	 */
	public static final String CDCArchiveFinishedNotification = "cdc_archive_finished";

	/**
	 * Notification to indicate that the archive file has started loading.
	 */
	public static final String CDCArchiveStartedNotification = "cdc_archive_started";

	/**
	 * Notification to indicate that the language update has finished.
	 */
	public static final String CDCLanguageUpdateFinishedNotification = "cdc_language_update_finished_notification";

	/**
	 * Notification to indicate that the language update has started.
	 */
	public static final String CDCLanguageUpdateStartedNotification = "cdc_language_update_started_notification";

	/**
	 * Key for the error extra
	 */
	public static final String EXTRA_ERROR = "encodedContent";
	public static final String EXTRA_LINK = "gov.pelraro.topical.fw.EXTRA_LINK";

	/**
	 * Notification to indicate that content ids have been updated.
	 */
	public static final String CDCContentIdsUpdatedNotification = "cdc_content_ids_updated";
	public static final String CDCUpdatedContentIdsKey = "cdc_updated_content_ids_key";
	public static final String CDCPendingDeletionArchiveId = "cdc_pending_deletion_archive_id";


	/**
	 * Notification to indicate an error during content update, the content may not be complete.
	 */
	public static final String CDCContentUpdateFailedNotification = "cdc_content_update_failed";

	/**
	 * Notification to indicate that the content update was cancelled by the user
	 */
	public static final String CDCContentUpdateCancelledNotification = "cdc_content_update_cancelled";

	/**
	 * Notification to indicate that the content update has begun.
	 */
	public static final String CDCContentUpdateStartedNotification = "cdc_content_update_started";

	/**
	 * Notification to indicate that the content update has finished.
	 */
	public static final String CDCContentUpdateFinishedNotification = "cdc_content_update_finished";

	/**
	 * Notification to indicate that the content update has stalled.
	 */
	public static final String CDCContentUpdateStalledNotification = "cdc_content_update_stalled";

	/**
	 * Notification to indicate that the content is unavailable.
	 */
	public static final String CDCContentUnavailableNotification = "cdc_content_unavailable";


	public static final int ERR_FILE_SYSTEM                  =  16;
	public static final int ERR_FILE_SYSTEM_UNAVAILABLE      =  17;
	public static final int ERR_FILE_SYSTEM_FULL             =  18;
	public static final long UPDATE_FREQUENCY = 1000 * 60 * 60 * 24; // Daily updates


	public final static String KEY_CURRENT_DATA_VERSION = "user_data_version";
	public final static String KEY_DISMISSED_DATA_VERSION = "dismissed_data_version";
	public final static String KEY_CURRENT_LANGUAGE = "user_language";
	public final static String KEY_INSTALLED_DATA_VERSION = "installed_data_version";
	public final static String KEY_INSTALLED_DATA_LANGUAGE = "installed_data_language";
	public final static String KEY_LAST_UPDATE_LOCAL_TIME = "KEY_LAST_UPDATE_LOCAL_TIME";
	public static final String KEY_LAST_VIEWED_CONTENT_URI = "last_viewed_content_uri";
	public static final String KEY_INITIAL_CONTENT_URI = "initial_content_uri";
	public static final String KEY_APP_VER = "APP_VER";
	public static final String EXTRA_ENCODED_CONTENT = "encodedContent";
    public static final String KEY_PREFER_EXTERNAL = "prefer_external";

	public static final String ReaderSavedListNavVisible
		= "cdc_internal_content_activity_saved_list_nav_visible_key";

	public static final String ReaderSavedViewNavVisible
		= "cdc_internal_content_activity_saved_view_nav_visible_key";

	public static final String ReaderSavedSearchQuery
		= "cdc_internal_content_activity_saved_search_query_key";

	public static final String ReaderSavedSearchActive
		= "cdc_internal_content_activity_saved_search_active_key";


	/**
	 * Logic on where the app directory should be. Uses external storage when
	 * preferred, otherwise falls back to internal storage.
	 * 
	 * @param ctx
	 * @return
	 */
	public static File getDataFolder(Context ctx)
	{
		File dataFile = null;

		SharedPreferences preferences = Common.getPrefs(ctx);
        // REPLACE_ALL is true, so external storage is preferred until the preference is written
        // false.
        boolean preferExternal = preferences.getBoolean(KEY_PREFER_EXTERNAL, REPLACE_ALL);

        if (preferExternal)
		{
			// For managing files on external cards
			if (Build.VERSION_CODES.ECLAIR_MR1 < Build.VERSION.SDK_INT) {
				dataFile = Common.getExternalFolder8(ctx);
			} else {
				File external = Environment.getExternalStorageDirectory();
				dataFile = new File(new File(external, "Android"), "data");
				dataFile = new File(dataFile, ctx.getApplicationContext().getPackageName());
				dataFile = new File(dataFile, "files");
			}
		}
		
		// Reached when external storage was not chosen or getExternalFilesDir returned null. On
		// API 8 and below nothing is tried here, so the result can be null.
		if (null == dataFile && Build.VERSION_CODES.FROYO < Build.VERSION.SDK_INT) {
			dataFile = moveToInternal(ctx, dataFile, preferences, preferExternal);
		}

		return dataFile;
	}

    @TargetApi(9)
    protected static File moveToInternal(Context ctx, File dataFile,
                SharedPreferences preferences, boolean preferExternal)
    {
        // Internal storage is used if external was preferred or more than 10 MB is free
        if (preferExternal
                || (10485760L <
                ctx.getFilesDir().getFreeSpace()))
        {
            // Clears the preference so later calls go straight to internal storage instead of
            // retrying external.
            if (preferExternal)
                preferences.edit().putBoolean(KEY_PREFER_EXTERNAL, false).commit();

            dataFile = ctx.getFilesDir();
        }
        return dataFile;
    }

    @TargetApi(8)
    protected static File getExternalFolder8(Context ctx)
    {
        // May return null when external storage is not mounted. getDataFolder then falls back to
        // internal storage.
        return ctx.getExternalFilesDir(null);
    }

	public static String getContentDirectory(Context ctx)
	{
		// If getDataFolder returns null, string concatenation gives "null/content" and no
		// exception is thrown.
		return getDataFolder(ctx) + "/content";
	}

	public static String getTempDirectory(Context ctx)
	{
		return getDataFolder(ctx) + "/tmp";
	}

	/**
	 * This is the location where we store the search index
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getSearchIndexDirectory(Context ctx)
	{
		return getDataFolder(ctx) + "/idx";
	}

    public static float minScreenWidthDp (Context ctx) {
        return getDensityIndependentValue(minScreenWidthPx(ctx), ctx);
    }

	/**
	 * The smaller of the screen's width and height, in pixels.
	 */
	public static float minScreenWidthPx(Context context)
	{
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		return displayMetrics.widthPixels < displayMetrics.heightPixels
			? displayMetrics.widthPixels
			: displayMetrics.heightPixels;
	}

	/**
	 * The larger of the screen's width and height, in pixels.
	 */
    public static float maxScreenWidthPx(Context ctx)
	{
		Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
        return (displayMetrics.widthPixels < displayMetrics.heightPixels) ?
                displayMetrics.heightPixels : displayMetrics.widthPixels;
	}

	/**
	 * Is this a tablet? Used to determine if we are by default showing
	 * multi-panes.
	 */
    public static boolean isTablet (Context ctx) {
        // The threshold is on the shorter screen side in dp. For example, 1200x800 px at 240 dpi
        // gives 533 dp, which counts as a tablet.
        return 500 < minScreenWidthDp(ctx);
    }


    /**
	 * Is there INTERNET access?
	 */
	public static boolean isOnline(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is called again below, so it may change between the two calls.
		if (cm == null || cm.getActiveNetworkInfo() == null) return false;
		return cm.getActiveNetworkInfo().isConnected();
	}

    public static String getAppVersion(Context ctx) {
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // The same fallback text is returned by getAppBuildNumber, so callers cannot tell the
            // two failures apart.
            return "Cannot load Version!";
        }
    }

    public static String getAppBuildNumber(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "Cannot load Version!";
        }
    }

    public static float getDensityDependentValue(float dp, Context c) {
        Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // densityDpi / 160 is the dp-to-px scale. At 320 dpi, 10 dp gives 20 px.
        float scale = (metrics.densityDpi / 160f);
        return dp * scale;
    }

    public static float getDensityIndependentValue(float px, Context c) {
        Display display = ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The inverse of the scale above. At 240 dpi, 300 px gives 200 dp.
        float scale = (metrics.densityDpi / 160f);
        return px / scale;
    }

    /**
     * If the content is not new and has no decorations, announces that its archive will be deleted.
     *
     * @param ctx
     * @param content
     * @return true if the deletion was announced.
     */
    public static boolean checkForArchiveDeletion(Context ctx, Content content)
    {
        // New or current content is never scheduled for deletion.
        if (isNew(ctx, content)) {
            return false;
        }

        Uri archiveUri;
        // The helper must be released on every path, including the early return when decorations
        // exist, so the release is in finally.
        DatabaseHelper helper = ContentService.acquireHelper(ctx);
        try {
            Repo repo = new Repo(ctx, helper);
            List<ContentDecoration> decorations = repo.ContentDecorations.getContentDecorationsByContent(content);
            if (decorations.size() > 0) {
                return false;
            }
            // The URI is built before the helper is released. The broadcast is sent afterwards,
            // outside the lock.
            archiveUri = ContentService.createContentUri(ctx, content);
        } finally {
            ContentService.releaseHelper();
        }

        Intent deleteArchiveIntent = new Intent(CDCArchiveWillBeDeletedNotification);
        deleteArchiveIntent.putExtra(CDCPendingDeletionArchiveId, archiveUri);
        ctx.sendBroadcast(deleteArchiveIntent);
        return true;
    }

    /**
	 * Content with a manifest date prior to the current data version is immutable. Ensure that we don't try to 
	 * update it.
	 * 
	 * @param ctx
	 * @param content
	 * @return
	 */
    public static boolean isNew(Context ctx, Content content)
	{
		boolean result = true;
		Date contentDate = content.getManifestVersion();
		if (null != contentDate)
		{
			Date now = getCurrentDataVersion(ctx);

			if (null != now)
			{
				// Content counts as new when its manifest date is the same as or later than the
				// current data version. With no manifest date or no current version, it is treated
				// as new.
				result = now.compareTo(contentDate) <= 0;
			}
		}
		return result;

	}

	/**
	 * Content with a manifest date in the future is mutable. Ensure that we can update or delete it.
	 * 
	 * @param ctx
	 * @param content
	 * @return
	 */
	public static boolean isFuture(Context ctx, Content content)
	{
		boolean result = false;
		Date contentDate = content.getManifestVersion();
		if (null != contentDate)
		{
			Date now = getCurrentDataVersion(ctx);

			// The current data version is null when the stored value is 0 or absent. See
			// getCurrentDataVersion.
			if (null == now)
			{
				//There is no current data version, so this is in the future
				result = true;
			}
			else
			{
				// Strictly later than the current version. Equal dates are current, not future.
				result = now.compareTo(contentDate) < 0;	
			}
		}
		return result;
	}
	
	/**
	 * Is this searchable? Content of the current data version is searchable.
	 * Older content is searchable only if it has decorations. Content from the
	 * future is not indexed.
	 */
    public static boolean isSearchable (Context ctx, Content content) {
		boolean result = false;
		Date contentDate = content.getManifestVersion();
		if (null != contentDate)
		{
			Date now = getCurrentDataVersion(ctx);

			if (null == now)
			{
				// There is no current data version
				result = true;
				Log.e(TAG, "Unspecified data version");
			}
			else
            {
                // A negative diff means the content is newer than the current version. Zero means
                // it is the current version. Positive means it is older.
                int diff = now.compareTo(contentDate);
				if (diff < 0)
				{
					Log.w(TAG, "We should not index undisplayed content: " + content);
				}
				else if (0 == diff)
				{
                    result = true;
				}
				else
                {
                    // Older content stays searchable only while it has decorations.
                    boolean empty;
                    DatabaseHelper helper = ContentService.acquireHelper(ctx);
                    try {
                        Repo repo = new Repo(ctx, helper);
                        List<ContentDecoration> viewedContent = repo.ContentDecorations.getContentDecorationsByContent(content);
                        empty = viewedContent.isEmpty();
                    } finally {
                        ContentService.releaseHelper();
                    }

                    result = !empty;
				}
			}
		}
		return result;
	}
	
	public static Uri getHomeUri(Context ctx)
	{
		Uri result = null;
		String language = getCurrentLanguage(ctx);
		if (null != language)
		{
			Date date = getCurrentDataVersion(ctx);
			if (null != date)
			{
				// Returns null unless both language and data version are known.
				result = getHomeUri(ctx, language, date);
			}
		}

		return result;
	}

	/**
	 * The home URL.
	 */
	public static Uri getHomeUri(Context ctx, String language, Date date)
	{
		String homeHtmlId = ctx.getString(R.string.homeScreenContentId);
		long dateLong = date.getTime();
		return ContentService.createContentUri(ctx, homeHtmlId, language, dateLong);
	}

	/**
	 * The URL for a help resource. Looks up the name from the resources.
	 */
	public static Uri getHelpUri(Context ctx, int contentHtmlIdResource)
	{
		String htmlId = ctx.getString(contentHtmlIdResource);
		return getCurrent(ctx, htmlId);
	}

	/**
	 * The URL of a page in the current language and data version.
	 */
	public static Uri getCurrent(Context ctx, String htmlId)
	{
		String language = getCurrentLanguage(ctx);
		Date date = getCurrentDataVersion(ctx);
		// Throws NullPointerException when no data version is stored. getHomeUri(Context) checks
		// for null first.
		return ContentService.createContentUri(ctx, htmlId, language, date.getTime());
	}

    public static SharedPreferences getPrefs(Context ctx)
    {
		// Preferences named after the application package, shared by all activities.
        return ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    }

    public static Date getCurrentDataVersion(Context ctx) {
        SharedPreferences preferences = getPrefs(ctx);
        long millis = preferences.getLong(Common.KEY_CURRENT_DATA_VERSION, 0);

        // 0 marks an unset version, so a stored epoch time of exactly 0 also reads as null.
        return 0 == millis ? null : new Date(millis);
    }

    public static String getCurrentLanguage(Context ctx) {
        SharedPreferences preferences = getPrefs(ctx);
        String systemDefault = Locale.getDefault().getLanguage();
        // Falls back to the device locale's language code, for example "en", when no language has
        // been saved.
        return preferences.getString(Common.KEY_CURRENT_LANGUAGE, systemDefault);
    }

    @TargetApi(9)
    public static void enableStrictMode() {
    	StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .build());
		// penaltyDeath kills the process on any VM policy violation, while thread violations are
		// only logged.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectAll()
        .penaltyLog()
        .penaltyDeath()
        .build());
	}

    public static String getAppIdForRatings (Context ctx) {
        Resources res = ctx.getResources();
        String ratingsPrefix = res.getString(R.string.ratings_app_prefix);
        String appId = res.getString(R.string.appId);
        return ratingsPrefix + appId;
    }

    /**
     * Tweaks the action bar buttons to add the titles.
     * @param context The activity context.
     * @param intArray The ids
     * @param drawableArray The drawable array
     * @param clicker The action to apply on click
     */
    public static void titleActions (Context context, Menu menu, int[] intArray, int[] drawableArray, View.OnClickListener clicker) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // drawableArray is indexed in parallel with intArray and must be at least as long.
        for (int i = 0; i < intArray.length; ++i) {
            int item = intArray[i];
            MenuItem buttonItem = menu.findItem(item);
            if (null != buttonItem) {

                // Inflating with a null parent ignores the root layout params, so they are set
                // explicitly below.
                Button button = (Button)inflater.inflate(R.layout.action_titled, null);
                button.setCompoundDrawablesWithIntrinsicBounds(0, drawableArray[i], 0, 0);
                button.setContentDescription(buttonItem.getTitle());

                button.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT));
                // Gives the button the menu item's id so the shared listener can tell the buttons
                // apart.
                button.setId(item);
                button.setOnClickListener(clicker);
                button.setEnabled(true);
                buttonItem.setEnabled(true);
                button.setText(buttonItem.getTitleCondensed());
                buttonItem.setActionView(button);
            }
        }
    }

    public static void titledSetEnabled(Menu actionBarMenu, int resid, boolean enabled) {
        // 0 is taken to mean no item.
        if (0 == resid) return;
        if (null == actionBarMenu) return;

        MenuItem item = actionBarMenu.findItem(resid);
        if (null == item) return;

        View view = item.getActionView();
        if (null != view) {
            view.setEnabled(enabled);
        }
        item.setEnabled(enabled);
    }

    public static void titledSetSelected(Menu actionBarMenu, int resid, boolean selected) {
        if (0 == resid) return;
        if (null == actionBarMenu) return;

        MenuItem item = actionBarMenu.findItem(resid);
        if (null == item) return;

        View view = item.getActionView();
        if (null != view) {
            view.setSelected(selected);
        }
    }

    /**
     * Replaces the overflow button with [text] More. See description of MenuItem#setShowAsAction.

     * @return true id the replacement was made.
     */
    public static boolean injectMoreDrawableFromCustomView (Activity context, View vw) {

        // Find the replace-able button

        ViewParent parent = vw.getParent();
        if (!(parent instanceof ViewGroup)) {
            Log.i(TAG, "Unable to replace action overflow view");
            return false;
        }

        // ttl counts only ancestors whose class name looks like an action bar. Other ancestors are
        // climbed without limit until a non-ViewGroup parent stops the loop.
        int ttl = 0;
        // Having found one of the customized menu items,
        // we will keep going up the ViewGroup hierarchy a few levels
        // since there may be other menu buttons like share.

        while (ttl < 2) {
            ViewGroup possibleRoot = (ViewGroup)parent;
            // Each level is searched in full, so a match in a sibling branch, such as a share
            // button's neighbor, is also found.
            if (injectMoreDrawable(context, possibleRoot)) {
                return true;
            }
            parent = possibleRoot.getParent();
            if (!(parent instanceof ViewGroup)) {
                Log.i(TAG, "Unable to replace action overflow view");
                return false;
            }

            Class<?> pclass = parent.getClass();
            String pclassName = pclass.getName();
            if (pclassName.contains("ActionBar")
                    || pclassName.contains(".internal.")) {
                ++ttl;

            }
        }

        Log.i(TAG, "Unable to replace action overflow view");
        return false;
    }

    /**
     * Replaces the overflow button with [text] More
     * See description of MenuItem#setShowAsAction.
    */
    public static boolean injectMoreDrawableByAction (Activity context, int... reslist) {

        // Find a replace-able button

        ViewGroup menuRoot = null;
        // The first id whose view has a ViewGroup parent decides the root. Later ids are ignored.
        for (int res : reslist) {
            View vw = context.findViewById(res);
            if (null != vw) {
                if (vw.getParent() instanceof ViewGroup) {
                    menuRoot = (ViewGroup) vw.getParent();
                    break;
                }
            }
        }

        if (null == menuRoot) {
            Log.i(TAG, "Unable to replace action overflow view");
            return false;
        }

        return injectMoreDrawable(context, menuRoot);
    }
    protected static boolean injectMoreDrawable (Activity context, ViewGroup menuRoot) {

        // Make the replacement. The image is not exposed by the literal image, but might be
        // indirected through custom views.

        Resources res = context.getResources();

        // The cast assumes moreoverflow is a bitmap resource. Other drawable types throw
        // ClassCastException.
        BitmapDrawable originalDrawable = (BitmapDrawable) res.getDrawable(R.drawable.moreoverflow);

        // The bitmap is compared as well, because other views may wrap the same bitmap in a
        // different drawable instance.
        Bitmap overflowBitmap = originalDrawable.getBitmap();

        TextActionDrawable replacementDrawable
                = new TextActionDrawable(originalDrawable, res.getString(R.string.more));
        replacementDrawable.setPadding(res.getDimensionPixelOffset(R.dimen.action_padding));
        replacementDrawable.setTextSize(res.getDimensionPixelSize(R.dimen.action_text));

        String[] contentDescriptions = getOverflowDescriptions(res);

        return replaceOverflowImage(context, menuRoot, contentDescriptions, originalDrawable, overflowBitmap, replacementDrawable);
    }

    protected static String[] getOverflowDescriptions(Resources res) {
        // If an overflow button exists, we will replace its image
        // Find the key that we should search for
        String absDescription = res.getString(R.string.abs__action_menu_overflow_description);
        int nativeDescriptionRes = 0;

        // The platform overflow description exists only with the native action bar from API 11.
        if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
            nativeDescriptionRes = findNativeDescription(res);
        }

        String[] result;
        if (0 == nativeDescriptionRes) {
            result = new String[] {absDescription};
        } else {
            // It is not known what local descriptions may exists, so we include them all.
            String nativeDescription = res.getString(nativeDescriptionRes);
            // When both descriptions match, only one is kept to avoid a duplicate search key.
            if (absDescription.equals(nativeDescription)) {
                result = new String[] {absDescription};
            } else {
                result = new String[] {nativeDescription, absDescription};
            }
        }
        return result;
    }

    private static int findNativeDescription(Resources res) {
        Resources systemResources = Resources.getSystem();
        // Returns 0 when the system has no such string, which is handled as absent.
        return systemResources.getIdentifier("action_menu_overflow_description", "string", "android");
    }

    /**
     * This method is a bit of a guessing game because there is no clean pathway. Most
     * implementations use the same drawable. So try to find it.
     *
     * @param vw              The view to search through
     * @param contentDescriptions The description to find
     * @param original        The overflow drawable
     * @param originalBitmap  The bitmap of the overflow drawable
     * @param replacement     The replacement drawable
     * @return true if the drawable was replaced.
     */
    private static boolean replaceOverflowImage (Activity context, View vw, String[] contentDescriptions, BitmapDrawable original, Bitmap originalBitmap, Drawable replacement) {

        boolean result = false;
        if (vw instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)vw;
            // All children are visited with no early exit, so every matching image in the tree is
            // replaced, not just the first.
            for (int i = vg.getChildCount()-1; 0 <= i; --i) {
                View child = vg.getChildAt(i);
                if (replaceOverflowImage(context, child, contentDescriptions, original, originalBitmap, replacement)) {
                    result = true;
                }
            }
        } else if (vw instanceof ImageView) {
            ImageView img = (ImageView)vw;
            Drawable dr = img.getDrawable();
            // Matching by drawable or bitmap comes first. The content description is only a
            // fallback for images whose drawable did not match.
            if (original.equals(dr)) {
                img.setImageDrawable(replacement);
                result = true;
            } else if (dr instanceof BitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable)dr;
                Bitmap bmp = bd.getBitmap();
                if (originalBitmap.equals(bmp)) {
                    img.setImageDrawable(replacement);
                    result = true;
                }
            }

            if (!result) {
                for (String s : contentDescriptions) {
                    CharSequence contentDescription = img.getContentDescription();
                    // The description is compared exactly, including case, against each candidate
                    // in order.
                    if (null != contentDescription && s.equals(contentDescription.toString())) {
                        img.setImageDrawable(replacement);
                        return true;
                    }
                }
            }
        }
        return result;
    }

}
