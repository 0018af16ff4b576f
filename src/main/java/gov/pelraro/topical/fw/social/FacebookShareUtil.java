/*
 * Wraps the Facebook SDK's active Session so that link shares can be queued and then published
 * through a feed dialog once the session holds the publish permission. publishLink stores each
 * share as a Bundle and then either requests write permission or drains the queue. StatusCallback
 * resumes draining when the session reports OPENED or OPENED_TOKEN_UPDATED, so queued shares
 * survive the asynchronous login. The hosting activity forwards onStart, onStop,
 * onSaveInstanceState and onActivityResult (through authorizeCallback) so the callback and the
 * session state stay attached across its lifecycle.
 */
package gov.pelraro.topical.fw.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import gov.pelraro.topical.fw.Analytics;
import gov.pelraro.topical.fw.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FacebookShareUtil {

	private static final String TAG = "FacebookShareUtil";
	/**
	 * One callback instance is passed to every open request, so each session transition reaches
	 * the same queue-draining logic.
	 */
	Session.StatusCallback statusCallback;
	private int requestCode;
	/**
	 * FIFO queue of pending shares, each with "link", "name" and "content_id" keys.
	 * processRequests removes entries from the front, and StatusCallback clears it once the
	 * activity has been collected.
	 */
	private ArrayList<Bundle> requests = new ArrayList<Bundle>();
	
	
	/**
	 * Permission name that is both requested and checked against session.getPermissions() before
	 * posting.
	 */
	private static final String REQUEST_WRITE = "publish_stream";
	
	public FacebookShareUtil(Activity activity, int requestCode, Bundle savedInstanceState) {
		this.requestCode = requestCode;
		this.statusCallback = new StatusCallback(activity, this);
		
    	// If no active session exists, one is restored from saved state or created fresh, then
    	// made active. A session in CREATED_TOKEN_LOADED already has a cached token, so it is
    	// opened for read at once. The callback is added in every branch so status changes reach
    	// this instance.
    	Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(activity);
            }
            Session.setActiveSession(session);
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity)
                .setCallback(statusCallback));
            }
        }
        session.addCallback(statusCallback);
	}
	
	/**
	 * The caller needs to provide the activity to connect the UI.
	 */
	public void authorize(Activity currentActivity){
    	Session session = Session.getActiveSession();
    	
        // A session that is neither opened nor closed can be opened in place. A closed session
        // cannot be reopened, so openActiveSession builds a new active session instead.
        if (!session.isOpened() && !session.isClosed()) {
        	Session.OpenRequest openRequest = new Session.OpenRequest(currentActivity).setCallback(statusCallback);
            session.openForRead(openRequest);
        } else {
            Session.openActiveSession(currentActivity, true, statusCallback);
        }
	}
	
	public void requestWrite(Activity currentActivity) {
		if (!isWriteAuthorized()) {
			Session session = Session.getActiveSession();
			List<String> permissions = Arrays.asList(REQUEST_WRITE);
			
			// An open session gains publish permission incrementally. Otherwise the session is
			// opened directly with publish permission, which also performs the login.
			if (session.isOpened()) {
	            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(currentActivity, permissions);
	            session.requestNewPublishPermissions(newPermissionsRequest);
	        } else {
	        	// Start a new session with this write request.
	        	Session.OpenRequest openRequest = new Session.OpenRequest(currentActivity);
	        	openRequest.setPermissions(permissions);	        	
	        	session.openForPublish(openRequest);
	        }
		}
	}
		
	public void logout() {
		Session session = Session.getActiveSession();
		if(!session.isClosed())
			session.closeAndClearTokenInformation();
	}
	
	public boolean authorizeCallback(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		// Hands the login activity's result to the session, which then fires statusCallback;
		// returns whether the session handled it.
		return Session.getActiveSession().onActivityResult(currentActivity, requestCode, resultCode, data);
	}
	
	public void onStart() {
		// Paired with onStop so status changes arrive only while the hosting activity is started.
		Session.getActiveSession().addCallback(statusCallback);
	}

	public void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
	    // The saved state lets the constructor's restoreSession rebuild this session after the
	    // activity is recreated.
	    Session.saveSession(session, outState);
	}
	
	public boolean isSessionValid(){
		Session session = Session.getActiveSession();
		SessionState state = session.getState();
		return state.isOpened();
	}
	
	public boolean isWriteAuthorized(){
		Session session = Session.getActiveSession();
		SessionState state = session.getState();
		// A session that is not open returns false before its permissions are read.
		boolean authorized = state.isOpened();
		if(!authorized)
			return false;
		return session.getPermissions().contains(REQUEST_WRITE);
	}
	
	/**
	 * Posts information to Facebook - either immediately or after gaining needed authorization.
	 */
	public void publishLink(Activity activity, String name, String link, String contentId) {
		// Store the request since the authorization process is asynchronous
		Bundle params = new Bundle();
        params.putString("link", link);
        params.putString("name", name);
        params.putString("content_id", contentId);
        // The share is queued before the permission check so it can still be sent after an
        // asynchronous login completes through StatusCallback.
        requests.add(params);
        
        // Check if we have permission to send
        if(!isWriteAuthorized()){
        	// If we aren't logged in, this will prompt for login
        	requestWrite(activity);
        }
        else{
        	// Otherwise we can send the request
        	processRequests(activity);
        }
	}
	
	/**
	 * Sends Facebook requests if authorized
	 */
	protected void processRequests(Activity activity) {
		
		// Nothing to do if no requests are queued
		if(requests.isEmpty())
			return;

		// If we aren't logged in, this will prompt for login
        if(!isWriteAuthorized()){
        	requestWrite(activity);
        }
        
        // Pull out the request
        Bundle params = requests.remove(0);
		final String link = params.getString("link");
		final String name = params.getString("name");
		final String contentId = params.getString("content_id");
		Session session = Session.getActiveSession();
		
		// This is the callback for the Facebook dialog.
		// It sends anything left over on success
		WebDialog.OnCompleteListener onCompleteListener = new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values,
                FacebookException error) {
                if (name != null && link != null) {
                    // On error an alert is shown and no recursive call is made, so any remaining
                    // shares stay queued until the next OPENED callback or publishLink call.
                    if (error == null) {
                        // When the story is posted, record the share
                        if (values != null && values.containsKey("post_id")) {
                    	   Analytics.facebookShare(activity, contentId, name, link);
                        }
                        processRequests(activity);
                    } 
                    else {
                        // An error occurred, so show an alert.
                        new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.facebook_posting_error))
                            .setTitle(activity.getString(R.string.error))
                            .setNegativeButton(activity.getString(R.string.ok), null)
                            .show();
                    }
                }
            }
		};
		
		// Show the dialog that allows the user to actually click on publish
		WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(activity, session).setLink(link).setName(name).setOnCompleteListener(onCompleteListener);
		builder.build().show();       
	}
	
	/**
	 * Static, with weak references, so a session that outlives the activity or this helper does
	 * not keep either alive.
	 */
	private static final class StatusCallback implements Session.StatusCallback {
		private WeakReference<Activity> activityRef;
		private WeakReference<FacebookShareUtil> outer;
		
		public StatusCallback(Activity activity, FacebookShareUtil outer) {
			activityRef = new WeakReference<Activity>(activity);
			this.outer = new WeakReference<FacebookShareUtil>(outer);
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			    // A failed login logs any exception and alerts only if the activity still exists.
			    if (SessionState.CLOSED_LOGIN_FAILED == state) {
			    	Activity a = activityRef.get();
			    	if (exception != null)
			    		Log.w(TAG,"Error while interacting with Facebook", exception);
			    	
			    	if (a != null) {
			    		new AlertDialog.Builder(a).setMessage(
			            	a.getString(R.string.facebook_authorization_error))
			                .setTitle(a.getString(R.string.error))
			                .setNegativeButton(a.getString(R.string.ok), null)
			                .show();
				    }			    	
			    } else if (SessionState.OPENED == state || SessionState.OPENED_TOKEN_UPDATED == state) {
			    	// If we're successful, do any requests that we're waiting on
			    	Activity a = activityRef.get();
			    	FacebookShareUtil util = outer.get();
			    	// Without a live activity no dialog can be shown, so the pending shares are
			    	// dropped rather than held.
			    	if(a!=null && util!=null)
			    		util.processRequests(a);
			    	else if(util!=null) {
			    		// Activity got GC'd - clear queue
			    		util.requests.clear();
			    	}
			    }
		}
	}
	
}
