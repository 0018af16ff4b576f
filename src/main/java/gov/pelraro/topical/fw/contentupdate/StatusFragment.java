/*
 * Shows a banner with the content update state kept in shared preferences, with accept and cancel
 * buttons when a newer or differently-languaged data set is installed and has not been dismissed.
 * resetView reads the state and version keys and decides the text, the button visibility and
 * whether the banner is shown; it runs again whenever one of three watched preference keys
 * changes. Accepting records the installed version and language as current, saves the device
 * language as the language setting and starts archiving; cancelling records the version as
 * dismissed. A local broadcast receiver either rebuilds the index after archiving or asks the user
 * whether to keep or delete the old content.
 */
package gov.pelraro.topical.fw.contentupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.SettingsPreference;
import gov.pelraro.utilities.ObjUtils;

import java.util.Locale;

public class StatusFragment extends SherlockFragment implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
    private static final boolean D = false;
    
    private SharedPreferences prefs;
    
	private View layout;
	private TextView text;
	private ImageButton cancelButton, acceptButton;		
	  
	/**
	 * Handles the two actions registered in onAttach. The finished notification triggers an index
	 * rebuild. Any other action, which is the archive notification, shows a dialog whose buttons
	 * pass HOW_KEEP or HOW_DELETE along with the version and language from the intent extras; a
	 * missing version extra arrives as 0.
	 */
	private BroadcastReceiver archiveReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final long version = intent.getLongExtra(ContentService.EXTRA_TO_VERSION, 0L);
            final String language = intent.getStringExtra(ContentService.EXTRA_TO_LANGUAGE);
            if (Common.CDCArchiveFinishedNotification.equals(intent.getAction())) {
                ContentService.rebuildIndex(context);
            } else {
                new AlertDialog.Builder(StatusFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.allow_archiving_title)
                        .setMessage(R.string.allow_archiving_message)
                        .setPositiveButton(R.string.archive_button_yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ContentService.archive(StatusFragment.this.getActivity(), ContentService.HOW_KEEP, version, language);
                                    }
                                }).setNegativeButton(R.string.archive_button_no,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ContentService.archive(StatusFragment.this.getActivity(), ContentService.HOW_DELETE, version, language);
                                    }
                                }).show();
            }
        }
	};

    private Animation inAnim, outAnim;
    private boolean isAnimating;
    /**
     * Whether the banner was last shown or hidden; resetView uses it to animate only when the
     * banner changes between shown and hidden.
     */
    private boolean isDisplayed;
    private int state;

    /**
     * Makes the banner visible when the slide-in starts and sets it to GONE when the slide-out
     * ends, so both animations play on a visible view.
     */
    private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            if (inAnim == animation)
                layout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (outAnim == animation)
                layout.setVisibility(View.GONE);
        }
    };

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = Common.getPrefs(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);
        // prefs is first set here, so this is the first resetView that gets past its null check;
        // the call from onCreateView runs earlier and returns without effect.
        resetView();
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        IntentFilter filter = new IntentFilter(Common.CDCArchiveNotification);
        filter.addAction(Common.CDCArchiveFinishedNotification);
        // Registered on attach and unregistered in onDetach, so the receiver lives exactly as long
        // as the fragment is attached. Only the app's own ContentService reaches it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(archiveReceiver, filter);
    }
    
    @Override
    public void onDetach() {
        // Uses getActivity before super.onDetach, while the fragment still holds its activity.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(archiveReceiver);
        super.onDetach();
    }
    
    @Override
	public void onConfigurationChanged(Configuration newConfig){
		if(layout != null)
		{	
			// rebuild the status view inside its existing parent
			LayoutInflater vi = LayoutInflater.from(getActivity());
			// removeAllViews drops the old banner and anything else in that parent. The freshly
			// inflated layout takes its place, and resetView re-applies text and buttons to the
			// new views.
			ViewGroup vg = (ViewGroup) layout.getParent();
			vg.removeAllViews();
			initUI(vi, vg);	
			vg.addView(layout);
			
			this.resetView();
		}
		
		super.onConfigurationChanged(newConfig);	
	}    

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
		
		initUI(inflater, vg);
		this.resetView();
		
		return layout;
	}

    private void initUI(LayoutInflater inflater, ViewGroup vg) {
        // vg only supplies the layout parameters; the caller adds the maf_status view to it.
        layout = inflater.inflate(R.layout.status, vg, false).findViewById(R.id.maf_status);
        text = (TextView) layout.findViewById(R.id.status);
        acceptButton = (ImageButton) layout.findViewById(R.id.accept);
        cancelButton = (ImageButton) layout.findViewById(R.id.cancel);
        acceptButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        acceptButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View button) {
        if (acceptButton == button) {
            // this also starts the archiving
            final long version = prefs.getLong(Common.KEY_INSTALLED_DATA_VERSION, 0L);
            final String language = prefs.getString(Common.KEY_INSTALLED_DATA_LANGUAGE, null);
            // Nothing is stored or started unless an installed version above 0 is stored, but the
            // banner is still hidden below.
            if(0L < version) {
                final FragmentActivity ctx = getActivity();
                final DatabaseHelper helper = ContentService.acquireHelper(ctx);
                try {
                    
                    final Repo repo = new Repo(ctx, helper);
                    
                    // The device locale's language becomes the saved language setting; the helper
                    // acquired above is released in finally even if saving fails.
                    final String prefLang = Locale.getDefault().getLanguage();
                    final SettingsPreference prefLangPref = repo.SettingsPreferences.getLanguagePreference();
                    prefLangPref.setValue(prefLang);
                    repo.SettingsPreferences.save(prefLangPref);
                    
                } finally {
                    ContentService.releaseHelper();
                }
                
                // Copying the installed version into the current key makes the version comparison
                // in resetView stop reporting an update. commit writes synchronously, so this
                // happens before archiving starts.
                prefs.edit()
                        .putLong(Common.KEY_CURRENT_DATA_VERSION, version)
                        .putString(Common.KEY_CURRENT_LANGUAGE, language)
                        .commit();
                ContentService.archive(ctx, ContentService.HOW_ASK, version, language);
            }
        } else if (cancelButton == button) {
            final long version = prefs.getLong(Common.KEY_INSTALLED_DATA_VERSION, 0L);
            // Storing the installed version as dismissed keeps the banner hidden for it. With
            // installed 5 and dismissed 5 the test 5 < 5 fails; a later installed 6 makes the
            // update appropriate again.
            prefs.edit()
                    .putLong(Common.KEY_DISMISSED_DATA_VERSION, version)
                    .commit();
        }
        // Both buttons hide the banner here directly, because the keys written above are not among
        // those onSharedPreferenceChanged watches.
        animateOut();
        isDisplayed = false;
    }
    
	private void resetView(){
		// Has no effect until onCreateView has built the views and onActivityCreated has loaded
		// prefs, or while no activity is attached.
		if (null != prefs && null != text) {
            final SherlockFragmentActivity activity = getSherlockActivity();
            if (null != activity) {
                // When no state is stored, STATE_IDLE is used, which shows the banner only if an update
                // is appropriate.
                state = prefs.getInt(Common.KEY_CONTENT_STATE, ContentService.STATE_IDLE);
                
                // get prefs
                final long installedVersion = prefs.getLong(Common.KEY_INSTALLED_DATA_VERSION, 0L);
                final long dismissedVersion = prefs.getLong(Common.KEY_DISMISSED_DATA_VERSION, 0L);
                final long userVersion = prefs.getLong(Common.KEY_CURRENT_DATA_VERSION, 0L);
                final String installedLanguage =  prefs.getString(Common.KEY_INSTALLED_DATA_LANGUAGE, null);
                final String userLanguage =  prefs.getString(Common.KEY_CURRENT_LANGUAGE, null);

                // test state
                final boolean isUpdateAvailable =
                        userVersion < installedVersion || !ObjUtils.eq(installedLanguage, userLanguage);
                // Example: installed 7 and current 6 make an update available, since 6 < 7,
                // whatever the languages. Equal versions make it available only when ObjUtils.eq
                // rejects the two languages. To be appropriate, the dismissed version must also be
                // below the installed one.
                final boolean isUpdateAppropriate = isUpdateAvailable && dismissedVersion < installedVersion;

                // display something
                boolean showCancel = false;
                boolean showAccept = false;

                // Only STATE_IDLE and STATE_INDEXING can offer the buttons, and only when the
                // update is appropriate. The other states set text alone, and an unknown state
                // leaves the previous text.
                switch (state) {
                    case ContentService.STATE_EMPTY:
                        text.setText(R.string.update_failed_message);
                        break;

                    case ContentService.STATE_INITIAL:
                        text.setText(R.string.updating_running);
                        break;

                    case ContentService.STATE_IDLE:
                        if (isUpdateAppropriate) {
                            text.setText(R.string.update_available);
                            showAccept = true;
                            showCancel = true;
                        }
                        break;

                    case ContentService.STATE_INDEXING:
                        if (isUpdateAppropriate) {
                            text.setText(R.string.update_available);
                            showAccept = true;
                            showCancel = true;
                        } else {
                            text.setText(R.string.updating_indexing);
                        }
                        break;

                    case ContentService.STATE_UPDATING:
                        text.setText(R.string.updating_content_message);
                        break;

                    default:
                        break;
                }
                
                cancelButton.setVisibility(showCancel ? View.VISIBLE : View.INVISIBLE);
                acceptButton.setVisibility(showAccept ? View.VISIBLE : View.INVISIBLE);
                // Visibility follows isAskingQuestion alone, so the banner is shown only while
                // buttons are offered. isDisplayed limits the animations to changes between shown
                // and hidden.
                final boolean isAskingQuestion = showCancel || showAccept;
                if (!isDisplayed) {
                    if (isAskingQuestion){
                        isDisplayed = true;
                        animateIn();
                    } else {
                        layout.setVisibility(View.GONE);
                    }
                } else if (!isAskingQuestion){
                    animateOut();
                    isDisplayed = false;
                }
            }
        }
	}

    /**
     * When isAnimating is false the banner is shown at once. Otherwise the slide-in animation is
     * loaded once and cached in inAnim, and the listener makes the view visible as it starts.
     */
    private void animateIn() {
        if (!isAnimating) {
            layout.setVisibility(View.VISIBLE);
        } else {
            if (null == inAnim) {
                inAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
                inAnim.setAnimationListener(animationListener);
            }
            layout.startAnimation(inAnim);
        }
    }

    /**
     * Mirrors animateIn: it hides the banner at once, or plays the cached slide-out, after which
     * the listener sets the view to GONE.
     */
    private void animateOut() {
        if (!isAnimating) {
            layout.setVisibility(View.GONE);
        } else {
            if (null == outAnim) {
                outAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
                outAnim.setAnimationListener(animationListener);
            }
            layout.startAnimation(outAnim);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the content state and the installed version and language keys trigger a refresh.
        // resetView is posted through runOnUiThread so it touches views on the UI thread, and it
        // is skipped when the fragment has no activity.
        if(Common.KEY_CONTENT_STATE.equals(key)
                || Common.KEY_INSTALLED_DATA_LANGUAGE.equals(key)
                || Common.KEY_INSTALLED_DATA_VERSION.equals(key)) {
            
            final FragmentActivity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        resetView();
                    }
                });
            }
        }
    }
}
