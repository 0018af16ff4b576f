/*
 * A TopicalWebView that shows the list navigation page, looked up by the help URI for
 * listNavContentId, and turns the page's link and outside-tap events into CDCListNavListener
 * calls. initNav finds the page through the inherited repo and loads it, and reset runs the page's
 * resetListNav script. Link taps reach cdcjiInternal and outside taps reach cdcjiHideListNav; both
 * pass the event on only when a listener has been set.
 */
package gov.pelraro.topical.fw.webviews;

import android.content.Context;
import android.net.Uri;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.Content;

import java.util.Map;

public class CDCListNav extends TopicalWebView {
	
	private final static boolean D=false;
	private final static String TAG="ListNav";
	/**
	 * Null unless given to the three-argument constructor or to setListener; while null, link and
	 * outside-tap events are dropped.
	 */
	@SuppressWarnings("unused")
	private CDCListNavListener lvListener=null;
		
	public CDCListNav(Context context) {
		super(context);
	}
	
	public CDCListNav(Context context, Repo repo) {
		super(context, repo);
	}
	public CDCListNav(Context context, Repo repo, CDCListNavListener lvListener) {
		super(context, repo);
		this.lvListener = lvListener;
	}

	/**
	 * Return the map with updated state - displayed
	 * when the content is loaded and displayed. 
	 */
	public boolean initNav(){
		
		boolean returnValue = true;
		Uri filePath = Common.getHelpUri(getContext(), R.string.listNavContentId);	    			 
		Content page = repo.Contents.getContentByUri(filePath);
		
		//if the page is here, show it, else, report failure
		dropLoadingScreen();
		// dropLoadingScreen has already run, so the loading screen is gone whether or not the page
		// was found; a missing page only makes the result false.
		if(page ==null){
			returnValue = false;
		}else{
			this.loadInternalPage(page);
		}			
		
		return returnValue;
	}

	/**
	 * Overrides the inherited handling: a link tap in the list nav only forwards the content id to
	 * the listener, and nothing else happens here.
	 */
	@Override
	public void cdcjiInternal(String contentId) {
		
		//let the listener know about the click
		if(lvListener != null) lvListener.cdclnClickedListNavLink(contentId);
	}
	
	public void removeWithAnimation(){ 
   	}
	
	public void reset(){
		// A javascript: URL runs resetListNav inside the loaded page instead of navigating away
		// from it.
		String evalString = "javascript: resetListNav();";
		this.loadUrl(evalString);
	}
	
	/**
	 * Always returns an empty string, whatever content is passed.
	 */
	@Override protected String handleArchiveMessage(Content content){
		return "";
	}
	
	//pass it up the chain
	@Override
	public void cdcjiDropLoadingScreen() {
		super.cdcjiDropLoadingScreen();
	}
	
	@Override public void loadInternalPage(Content page){ super.loadInternalPage(page); }
    
	public void setListener(CDCListNavListener l){
		//set it
		this.lvListener = l;
	}
	
	public void cdcjiFinishedLoading(){
		super.cdcjiFinishedLoading();
	}

	/**
	 * The page reports a tap outside the nav through hideListNav, and it reaches the listener as
	 * cdclnClickedOutsideOfListNav.
	 */
	@Override
	public void cdcjiHideListNav(){ 
		if(this.lvListener != null) lvListener.cdclnClickedOutsideOfListNav();
	}
	
	@Override public void addJavascriptInterface(Object cdcJavascriptInterface, String string) { 
		super.addJavascriptInterface(cdcJavascriptInterface, string); }
	@Override public void loadUrl (String url){ super.loadUrl(url); }
	@Override public void loadData(String data, String mimeType, String encoding){ super.loadData(data, mimeType, encoding); }
	@Override public void loadDataWithBaseURL (String baseUrl, String data, 
			String mimeType, String encoding, String historyUrl){ 
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl); }
	@Override public void loadUrl(String url, Map<String, String> additionalHttpHeaders){ 
		super.loadUrl(url, additionalHttpHeaders); }
	@Override public void postUrl(String url, byte[] postData){ super.postUrl(url, postData); }
	
}
