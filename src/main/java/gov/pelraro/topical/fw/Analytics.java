/*
 * Sends app usage events through one shared Telemetry instance that is created on first use.
 * getTelemetry builds that instance, or builds a new one when the current instance reports a null
 * context, and configures it from string resources for the app id, service root URL and report
 * suite. Each public static method picks a prefix and a suffix string resource and calls
 * sendEvent. The methods that report on a Content item go through sendContentEvent, which adds the
 * item's title and its source URL and content id as name/value pairs.
 */
package gov.pelraro.topical.fw;

import android.content.Context;
import android.net.Uri;

import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.utilities.telemetry.Telemetry;

public class Analytics {

	/**
	 * Shared by every static method here; getTelemetry replaces it whenever it is null or its
	 * getContext() returns null.
	 */
	private static Telemetry telemetry = null; 
	
    private Telemetry analyticsService = null;

    /**
     * The Context must be non-null when a new instance is built, because its string resources are
     * read. Later calls with a different Context reuse the existing instance unchanged.
     */
    public static Telemetry getTelemetry(Context c) {
    	
    	if (telemetry == null || telemetry.getContext() == null) {
    		
    		telemetry = new Telemetry(c);
    	
    		// The same app id string is used as both the partner domain and the app name.
    		String appId = c.getString(R.string.appId);
    		telemetry.setPartnerDomain(appId);
    		telemetry.setAppName(appId);
    	
    		// The root URL and report suite are set only when the instance is built, so changing
    		// these resources takes effect only when a new instance is created.
    		String root = c.getString(R.string.analyticsServiceUrl);
    		telemetry.setRoot(Uri.parse(root));
    		String reportSuite = c.getString(R.string.analyticsReportingSuite); 
    		telemetry.setReportSuite(reportSuite);
    	}
    	return telemetry;
    }
	
	public static void contentUpdateFailed(Context c) {		
		// This is the argument pattern used throughout: prefix resource id, suffix resource id, a
		// null third argument, an optional name, and a String array of alternating
		// variable-name/value entries. Here there is no name and there are no variables.
		getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_update_content, R.string.telemetry_event_suffix_failed, null, null, new String[] {});
	}

	public static void contentUpdateSuccess(Context c) {
		getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_update_content, R.string.telemetry_event_suffix_success, null, null, new String[] {});
	}	
	
	public static void contentUpdateRequested(Context c) {
		getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_update_content, R.string.telemetry_event_suffix_user_request, null, null, new String[] {});
	}

	public static void twitterShare(Context c, String contentId, String name, String link) {
		// The array holds two pairs: the source-URL variable name paired with link, then the
		// content-id variable name paired with contentId. facebookShare and emailShare repeat this
		// and differ only in the suffix.
		getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_share, R.string.telemetry_event_suffix_twitter, null, name, new String[] { 
			c.getString(R.string.telemetry_var_content_source_url), link, 
			c.getString(R.string.telemetry_var_content_id), contentId});
	}
	
	public static void facebookShare(Context c, String contentId, String name, String link) {
		getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_share, R.string.telemetry_event_suffix_facebook, null, name, new String[] {
				c.getString(R.string.telemetry_var_content_source_url), link,
				c.getString(R.string.telemetry_var_content_id), contentId });
	}
	
	public static void emailShare(Context c, String contentId, String name, String link) {
		getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_share, R.string.telemetry_event_suffix_email, null, name, new String[] {
				c.getString(R.string.telemetry_var_content_source_url), link,
				c.getString(R.string.telemetry_var_content_id), contentId });
	}
	
	/**
	 * content must be non-null, since its title, website URL and content id are read. eventCat and
	 * eventString are string resource ids passed straight through as the prefix and suffix.
	 */
	private static void sendContentEvent(Context c, Content content, int eventCat, int eventString) {
	    getTelemetry(c).sendEvent(
	        eventCat, 
	        eventString,
	        null, 
	        content.getTitle(),
	        new String[] {
	           c.getString(R.string.telemetry_var_content_source_url),
	           content.getWebSiteUrl(),
	           c.getString(R.string.telemetry_var_content_id),
	           content.getContentId()
	           }
            );
	}
	
	public static void bookmarkCreated(Context c, Content content) {
	    sendContentEvent(c, content, R.string.telemetry_event_prefix_bookmark, R.string.telemetry_event_suffix_created);
	}
	
	public static void bookmarkAccessed(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_bookmark, R.string.telemetry_event_suffix_browse);
    }
	
	public static void bookmarkDeleted(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_bookmark, R.string.telemetry_event_suffix_delete);
    }
	
	public static void highlightCreated(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_highlight, R.string.telemetry_event_suffix_created);
    }
	
	public static void highlightAccessed(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_highlight, R.string.telemetry_event_suffix_browse);
    }
	
	public static void highlightDeleted(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_highlight, R.string.telemetry_event_suffix_delete);
    }
	
	public static void noteCreated(Context c, Content content) {
        // Uses the annotation_created prefix, while noteAccessed and noteDeleted use the plain
        // annotation prefix.
        sendContentEvent(c, content, R.string.telemetry_event_prefix_annotation_created, R.string.telemetry_event_suffix_created);
    }
	
	public static void noteAccessed(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_annotation, R.string.telemetry_event_suffix_browse);
    }
	
	public static void noteDeleted(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_annotation, R.string.telemetry_event_suffix_delete);
    }
	
	public static void swipeNavigation(Context c, Content content) {
	    sendContentEvent(c, content, R.string.telemetry_event_prefix_nav, R.string.telemetry_event_suffix_swipe);
	}

    public static void viewNavigation(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_nav, R.string.telemetry_event_suffix_view_nav);
    }
    
    public static void listNavigation(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_nav, R.string.telemetry_event_suffix_menu);
    }
    
    public static void mediaComponent(Context c, String mediaTitle) {
        // Reported under the navigation prefix, with the media title as the name and an empty
        // variable array.
        getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_nav, R.string.telemetry_event_suffix_media_viewer, null, mediaTitle, 
            new String[] { });
    }
    
    public static void contentView(Context c, Content content) {
        sendContentEvent(c, content, R.string.telemetry_event_prefix_content, R.string.telemetry_event_suffix_browse);
    }
    
    public static void textSizer(Context c, String textSize) {
        // textSize is passed as a String in the suffix position instead of a resource id, so
        // sendEvent must have an overload that accepts a String there.
        getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_text_sizer, textSize, null, null, 
                new String[] { });
    }
    
    public static void appLaunch(Context c) {
        // The app id is sent as the event name.
        getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_app, R.string.telemetry_event_suffix_launch , null, c.getString(R.string.appId), 
                new String[] { });
    }
    
    /**
     * Builds the same variables as twitterShare, but reads them from sharedContent. The caller
     * supplies the suffix as the resource id serviceName, so one method covers any share service.
     */
    public static void share(Context c, int serviceName, String serviceString, Content sharedContent) {
        String link = sharedContent.getWebSiteUrl();
        String contentId = sharedContent.getContentId();
        String name = sharedContent.getTitle();
        getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_share, serviceName, null, name, new String[] {
                c.getString(R.string.telemetry_var_content_source_url), link,
                c.getString(R.string.telemetry_var_content_id), contentId });
    }
    
    public static void searchPerformed(Context c, String term) {
        // The raw search term fills the suffix position, and the app id is the name.
        getTelemetry(c).sendEvent(R.string.telemetry_event_prefix_search, term, null, c.getString(R.string.appId), 
            new String[] { });
    }
}
