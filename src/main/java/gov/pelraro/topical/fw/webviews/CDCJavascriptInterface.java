package gov.pelraro.topical.fw.webviews;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.ContentDecoration;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * JavaScriptInterface for communication from within a TopicalWebView webview.
 * 
 * Events are forwarded on the UI thread to the CDCJavascriptInterfaceListener
 * passed to the constructor.
 *
 */
public class CDCJavascriptInterface {
	
	
    /**
     * Name under which the object is registered with the webview; page scripts reach it through
     * this name.
     */
    private final String interfaceName = "CDC";
    private static final String TAG = "CDCJavascriptInterface";
    //"on/off" switch for diagnostics
    private static final boolean D = false; 
    Context mContext;
    private Handler mHandler;
	private CDCJavascriptInterfaceListener listener;

    /** Instantiate the interface and set the context */
    public CDCJavascriptInterface(Context c) {
		mContext = c;
		// The Handler binds to the looper of the constructing thread, so this object must be
		// created on the UI thread for posted events to run there.
		mHandler = new Handler();
   	}
    
    public CDCJavascriptInterface(Context c, CDCJavascriptInterfaceListener l){
    	this(c);
    	this.listener = l;
    }
    
	@JavascriptInterface public String getInterfaceName(){ return this.interfaceName; }
    
    
    /**
     * Called from the webview's JavaScript thread, so the listener call is posted to the UI thread
     * rather than run here.
     */
    @JavascriptInterface public void finishedLoading() { 
    	if(listener != null){
    		mHandler.post(new MyRunnable(listener) {
				protected void exec() { listener.cdcjiFinishedLoading(); }
			});
    	} 
    }
    
    //dispatch blank spot clicked
    @JavascriptInterface
    public void ignoreTap(){
    	//NOTHING
    }



    
    /**
     * Handles internal links within the content
     * @param contentId
     */
    @JavascriptInterface
    public void internal(final String contentId){
    	
    	//access the listener asynchronously
    	if(listener != null){
    		mHandler.post(new MyRunnable(listener) {
				protected void exec() { listener.cdcjiInternal(contentId); }
			});
    	}
    }
    
    @JavascriptInterface
    public void internalLink(final String contentId){
    	if(listener != null){
    		mHandler.post(new MyRunnable(listener) {
				protected void exec() {
					listener.cdcjiInternal(contentId);
				}
			});
    	}
    }
    
    @JavascriptInterface
    public void loadInternal(String dt_id){
    	
    	if(listener != null){
    		mHandler.post(new MyRunnable(listener) {
				protected void exec() { listener.cdcjiLoadInternal(dt_id); }
			});
    	}
    }
    
    @JavascriptInterface
    public void analytics(final String title){
    	//if there's a listener
    	if(listener != null){
    		mHandler.post(new MyRunnable(listener){
    			protected void exec() { listener.cdcjiAnalytics(title); }
    		});
    	}
    }
    
    /**
     * Serves as a callback used when a table is clicked inside of a webview.
     * This method accepts an encoded String (the table html has been manipulated to be encoded)
     * and a String representing the title of the table.
     * the CDCJavascriptInterfaceListener is notified of this event and is passed the encoded table and its title
     */
    @JavascriptInterface
    public void table(String etext, String title) {
    	
   		//if there's a listener
   		if(listener != null){
    		mHandler.post(new MyRunnable(listener){
    			protected void exec() { listener.cdcjiTable(etext, title); }
    		});
    	}
    }       
    
    @JavascriptInterface
    public void annotation(final String content) { 
    	if(listener != null){
    		mHandler.post(new MyRunnable(listener) {
				protected void exec() { listener.cdcjiAnnotation(content); }
			});
    	}
    }
    
    @JavascriptInterface	
    public void image(String content, String title){
   		
    	if(listener != null){
    		mHandler.post(new MyRunnable(listener) {
				@Override
				protected void exec() { listener.cdcjiImage(content, title);}
			});    		
    	}
    	
    }
 
    
    @JavascriptInterface
    public void hideListNav(){
    	if(listener!=null){
    		mHandler.post(new MyRunnable(listener) {
				@Override
				protected void exec() { listener.cdcjiHideListNav(); }
			});
    	}
    }
    
    //passes back the _latest dom
    @JavascriptInterface
    public void updateLatestDom(String dom, String uriString){
    	
    	// Strips any fragment so the lookup uses the file path only; a '#' at index 0 is kept,
    	// since only frag>0 is cut.
    	int frag = uriString.indexOf('#');
    	String filePathString = frag>0? uriString.substring(0, frag):uriString;
    	Uri uri = Uri.parse(filePathString);

    	final Content content; 
    	// Every getHelper must be balanced by releaseHelper, which the finally block does even
    	// when the update throws.
    	DatabaseHelper helper = OpenHelperManager.getHelper(this.mContext, DatabaseHelper.class);
    	try{
    		Repo repo = new Repo(mContext, helper);
    		// Runs on the JavaScript thread; only the listener notification is moved to the UI
    		// thread.
    		content = repo.Contents.updateLatestDomAndDecorations(this.mContext, dom, uri);
    		
    		//if there's a listener, enqueue the event to be performed on the UI thread. 
    		if(listener != null && content != null){
    			mHandler.post(new MyRunnable(listener){
    				protected void exec() { listener.cdcjiUpdatedLatestDom(content); }
    			});
    		}
    		
    	}catch(SQLException e){
    		Log.e(TAG, "Unable to update DOM!", e);
    	}finally{
    		OpenHelperManager.releaseHelper();
    	}
    }
    
    /**
     * Removes the highlights with the given frontend ids from the database.
     */
    @JavascriptInterface
    public void removeHighlights (String dt_highlightIds){
    	
    	DatabaseHelper helper = 
    		   	OpenHelperManager.getHelper(this.mContext, DatabaseHelper.class);
    	    	
    	JSONArray highlights; 
    	
    	try{
    		    		
    		Repo repo =  new Repo(this.mContext, helper);
    		
    		Log.i(TAG, "high: "+ dt_highlightIds);
    		
    		//convert to a JSONArray, then iterate through it,
    		//removing each highlight by its frontend id in the array
    		highlights = new JSONArray(dt_highlightIds);

    		for(int hlIndex=0; hlIndex < highlights.length(); hlIndex++){
    			//get the highlight by frontend id
    			ContentDecoration cd = 
    				repo.ContentDecorations.getContentDecorationByFrontendId(highlights.getString(hlIndex));
    			
    			//if one was found, delete it from the backend
    			if(cd!=null){
    				repo.ContentDecorations.delete(this.mContext, cd);
    				Log.i(TAG, "high: removing "+ highlights.getString(hlIndex));
    			}
    		} 
    		
    	}catch(JSONException e){
    		e.printStackTrace();
    	}finally{
    		OpenHelperManager.releaseHelper();
    	}
    }

    
    ////////////////////////////////////////////////////////////////////
    //SCREEN DIMENSIONS - these have to return a VALUE so we have a sync
    //problem that is resolved by creating a new runnable and 
    //blocking while it executes
    /////////////////////////////////////////////////////////////////////
    @JavascriptInterface
    public int getScreenWidth(){
    	return getScreenDimen(false);
    }
    
    @JavascriptInterface
    public int getScreenHeight(){
    	return getScreenDimen(true);
    }
    
    /**
     * Must not be called on the UI thread: the latch waits for a runnable on that same thread,
     * which would never run.
     */
    private int getScreenDimen(final boolean height){
    	final int[] rval = new int[1];
    	final CountDownLatch latch = new CountDownLatch(1);
    
    	mHandler.post(new Runnable() {
			public void run() {
		    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		    	Display display = wm.getDefaultDisplay();
		    	DisplayMetrics metrics = new DisplayMetrics();
		    	display.getMetrics(metrics);
		    	int mw = height ? metrics.heightPixels : metrics.widthPixels;
		    	// Pixels are converted to density-independent units and rounded up, e.g. 1080 px
		    	// at density 3.0 gives 360.
		    	int density = (int) Math.ceil(Common.getDensityIndependentValue(mw, mContext));
		    	rval[0] = density;
		    	latch.countDown();
			}
		});
    	try {
    		latch.await();
        } catch (InterruptedException e) {
			// On interrupt the value may not be set yet, so 0 is returned.
			Log.w(TAG, "Interrupted while finding screen dimension");
		}
        
        return rval[0]; 
    }
    

    
    @JavascriptInterface
    public boolean isTablet(){
    
    	final boolean[] tablet = new boolean[1];
    	final CountDownLatch latch = new CountDownLatch(1);
    	
    	// Same blocking pattern as getScreenDimen; returns false if interrupted before the
    	// runnable ran.
    	mHandler.post(new Runnable() {
			public void run() {
				tablet[0] = Common.isTablet(mContext);
				latch.countDown();
			}
		});
    	
    	try {
    		latch.await();
        } catch (InterruptedException e) {
			Log.w(TAG, "Interrupted while determining if is tablet");
		}
    	
    	return tablet[0];
    
    }
    
    @JavascriptInterface
    public void pageRatingSelected(String value, String ratedContent) {
        
    	if(listener!=null){
    		mHandler.post(new MyRunnable(listener){
       			protected void exec() {
       				listener.cdcjiPageRatingSelected(value, ratedContent);
       			}
       		});	
    	}

    }
    
    @JavascriptInterface 
    public void dropLoadingScreen(){
  
    	if(listener != null){
			mHandler.post(new MyRunnable(this.listener){
				protected void exec() { listener.cdcjiDropLoadingScreen(); }
			});
		}

    }
    
    //reports the selected search term index and the total count
    @JavascriptInterface
    public void termSelected(final int index, final int count) {
          if(listener!=null){
        	 mHandler.post(new MyRunnable(this.listener){
        		protected void exec() {
        			listener.cdcjiTermSelected(index, count);
        		}
        	 });
          }
    }
    
	/**
	 * Holds its own listener reference and skips exec when that reference is null.
	 */
	private static abstract class MyRunnable implements Runnable {
		protected CDCJavascriptInterfaceListener listener;
		
		public MyRunnable(CDCJavascriptInterfaceListener listener) { this.listener = listener;}
		
		public void run() {
			if(listener != null) exec();
		}
		protected abstract void exec();
	}
}
