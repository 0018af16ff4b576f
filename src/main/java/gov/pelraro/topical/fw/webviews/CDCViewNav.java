package gov.pelraro.topical.fw.webviews;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.Content;

/**
 * Webview showing the navigation map page; link clicks go to a CDCViewNavListener.
 */
public class CDCViewNav extends TopicalWebView{
	
	private final static String TAG = "ViewNav";
	private boolean visible = false;
	@SuppressWarnings("unused")
	private CDCViewNavListener vnListener=null;
		
	
	public CDCViewNav(Context context) {
		super(context);
	}	
	
	public CDCViewNav(Context context, Repo repo) {
		super(context, repo);
	}
	
	public CDCViewNav(Context context, Repo repo, CDCViewNavListener vnListener) {
		super(context, repo);
		this.vnListener = vnListener;
	}
	
	/**
	 * Display the current navigation items presented
	 * @return boolean indicating success or failure at assertion
	 */
	public boolean initNav(){
		
		boolean returnValue = false;
		// Vertical scrolling is also pinned in onOverScrolled, so the map does not scroll
		// vertically.
		setVerticalScrollBarEnabled(false);
		
		//drop the loading screen right away
		dropLoadingScreen();
  
		Uri filePath = Common.getHelpUri(getContext(), R.string.navMapContentId);	    			 
		// Returns false, leaving nothing loaded, when the map page is not found.
		Content page = repo.Contents.getContentByUri(filePath);
	
		if(page !=null){
			//finally, load the internal page representing the view nav
			this.loadInternalPage(page);
			returnValue = true;
		}
		
		return returnValue;
	}
	
	@Override protected String handleArchiveMessage(Content content){
		// An empty string means no archive message is shown for the view nav.
		return "";
	}
	
	@Override
	public void cdcjiInternal(String relUrl){		
		Log.i(TAG, "in internal clicked view nav");
		if(vnListener != null) this.vnListener.cdcvnClickedViewNavLink(relUrl);
	}
	
	public void removeWithAnimation(){ 

	}
	
	public void reset(){
		String evalString = "javascript: resetNavMap();";
		this.loadUrl(evalString);
	}
	
	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean cClampedX, boolean cClampedY) { 
		
		//explicitly pass the value zero to superclass. 
		super.onOverScrolled(scrollX, 0, cClampedX, cClampedY);
	}
	
	//pass it up the chain
	@Override public void cdcjiFinishedLoading(){ super.cdcjiFinishedLoading(); }
	//pass it up the chain
	@Override public void loadInternalPage(Content page){ super.loadInternalPage(page); }
	
	/**
	 * @return whether or not the component is "visible" i.e. on or off the screen.
	 */
	public boolean isVisible() { return this.visible; }
	/**
	 * Tracks only whether the nav is on screen; it does not change view visibility.
	 */
	public void setVisible(boolean mvisible){ this.visible = mvisible; }
    
	public void setListener(CDCViewNavListener vnListener){
		//set it
		this.vnListener = vnListener;
	}
}
