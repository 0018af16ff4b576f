/*
 * A WebView that previews one encoded table or image. loadContent stores the encoded string and
 * loads the media preview help page. When that page's script calls finishedLoading through the CDC
 * JavaScript interface, the stored string is passed to the page's viewTableOrImage function and
 * the loading overlay is removed. setup, which every constructor calls, installs the client,
 * enables JavaScript, registers this view as the interface's listener and adds a full-size loading
 * screen as a child. Only the finished-loading and drop-loading-screen callbacks do anything; the
 * rest are empty.
 */
package gov.pelraro.topical.fw.webviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.models.Content;

import java.util.List;

public class CDCMediaWebView extends WebView implements CDCJavascriptInterfaceListener{
	
	private final static String TAG = "MediaWebView"; 
	/**
	 * Set by loadContent and read by cdcjiFinishedLoading, where it is formatted as is into the
	 * JavaScript call.
	 */
	private String encodedContent;
	private CDCJavascriptInterface cdcJSInterface = null;
	private RelativeLayout loadingScreen; 


	public CDCMediaWebView(Context context) {
		super(context);
		this.setup(context);
	}

	public CDCMediaWebView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.setup(context);
	}
	
	public CDCMediaWebView(Context context, AttributeSet attrs, int defStyle){
		super (context, attrs, defStyle);
		this.setup(context);
	}
	
	/**
	 * The string is stored before the page load starts because the page's finishedLoading callback
	 * reads encodedContent to fill the preview.
	 */
	public void loadContent(String encodedContent){
		//store the encoded content	
		this.encodedContent = encodedContent;
		Uri filePath = Common.getHelpUri(getContext(), R.string.media_preview_page);	    			 
		this.loadUrl(filePath.toString());
	}
	 	
	@SuppressLint("SetJavaScriptEnabled") 
	public void setup(Context context){  
		        
		//provide the custom client object and enable JS.
        this.setWebViewClient(new MediaWebViewClient());
        this.getSettings().setJavaScriptEnabled(true);
        
        //instance the JS interface and drop it in. 
        cdcJSInterface = new CDCJavascriptInterface(context, this);
        // The interface is registered under the name getInterfaceName returns, so page scripts
        // reach it as CDC, for example CDC.finishedLoading().
        this.addJavascriptInterface(this.cdcJSInterface, cdcJSInterface.getInterfaceName());
        
       
        //add the loading screen
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with no parent, so the MATCH_PARENT params are set explicitly
		// before it is added to cover the whole view.
		loadingScreen = (RelativeLayout) inflater.inflate(R.layout.webview_loading_screen, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		loadingScreen.setLayoutParams(params);
		
		this.addView(loadingScreen);
		
	}

	/**
	 * With encodedContent "abc", this loads javascript:(function(){viewTableOrImage('abc');})(),
	 * which runs the call in the current page rather than navigating, and then removes the
	 * overlay.
	 */
	@Override
	public void cdcjiFinishedLoading() {

    	//kick off a javascript event to handle loading/displaying
    	//the encoded content in question
    	String evalString = String.format("viewTableOrImage('%s');", encodedContent);
    	this.loadUrl(String.format("javascript:(function(){%s})()", evalString));  
    	this.dropLoadingScreen();
	}

	@Override public void cdcjiInternal(String contentId) { }
	@Override public void cdcjiLoadInternal(String dt_id) { }
	@Override public void cdcjiAnalytics(String title) { }
	@Override public void cdcjiTable(String encodedTable, String title) { }
	@Override public void cdcjiUpdatedLatestDom(Content content) { }
	@Override public void cdcjiAnnotation(String content) { }
	@Override public void cdcjiImage(String encodedImage, String title) { }
	@Override public void cdcjiTermSelected(int current, int total) { }
	@Override public void cdcjiHideListNav() { }
	@Override public void cdcjiPageRatingSelected(String rating, String contentId) { }
	/**
	 * Lets the page remove the overlay itself through dropLoadingScreen, before or apart from
	 * finishedLoading.
	 */
	@Override public void cdcjiDropLoadingScreen() { this.dropLoadingScreen(); }
	     
	/**
	 * Removes the overlay child view that setup added.
	 */
	public void dropLoadingScreen(){ this.removeView(loadingScreen); }
    
	
    private class MediaWebViewClient extends WebViewClient {
   	
        public MediaWebViewClient(){
        }

        @Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon){
    		Log.w(TAG, "onPageStarted: "+ url);
    	}
    	
    	/**
    	 * Returning true cancels the load, so http and https links never open in this view; every
    	 * other URL returns false and loads here.
    	 */
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView webView, String url){

    		boolean rval = false;
    		Uri u = Uri.parse(url);
    		
    		Log.w(TAG, "URI Scheme = " + u.getScheme());
    		
    		// The comparison ignores case, so schemes such as HTTP or Https are caught as well.
    		if(u.getScheme().equalsIgnoreCase("http") || u.getScheme().equalsIgnoreCase("https")){

    			return true; 
    		}      		  		    		
    		
    		// A path whose last segment is previewPage.htm keeps the result false, the same as any
    		// other URL that is not http or https.
    		List<String> pathSegments = u.getPathSegments();
    		
    		//if the preview page was requested, return false;
    		//that way the internal page is still intact
    		if((!pathSegments.isEmpty()) &&
    			( "previewPage.htm".equalsIgnoreCase(
    				pathSegments.get(pathSegments.size()-1)))){
	    		rval = false;
	    	}
	
    		return rval;
    	}
    	
    	/**
    	 * Left empty; the content is injected when the page script calls finishedLoading, not when
    	 * the page load ends.
    	 */
    	@Override
    	public void onPageFinished(WebView view, String url){

    	}
   	}	
}
