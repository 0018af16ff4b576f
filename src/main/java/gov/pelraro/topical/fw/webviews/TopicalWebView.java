/*
 * Shows locally stored content pages in a WebView. Selected text gets an action menu for copy,
 * highlight, un-highlight and note, and each highlight or note is saved through the Repo and drawn
 * on the page by a matching javascript call. The page reports its events through the
 * CDCJavascriptInterfaceListener callbacks, and most of them are passed on to the
 * TopicalWebViewEventListener. When the page reports that it has finished loading, a batch of
 * javascript snippets is built, including font size, DOM info, content id, last viewed date,
 * archive message, pending scroll, about-page info, colors, ratings and search term. The batch is
 * sent as one javascript URL that always drops the loading overlay. Call setRepo, or use the Repo
 * constructor, before loadInternalPage, because loading reads the stored content through the repo.
 */
package gov.pelraro.topical.fw.webviews;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanrito.androidwebviewselection.BTWebView;
import com.lanrito.androidwebviewselection.BTWebViewClient;

import gov.pelraro.topical.fw.Common;
import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.contentupdate.ContentService;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.dialogs.NoteDialog;
import gov.pelraro.topical.fw.dialogs.NoteDialogListener;
import gov.pelraro.topical.fw.models.Content;
import gov.pelraro.topical.fw.models.ContentDecoration;
import gov.pelraro.topical.fw.models.SettingsPreference;
import gov.pelraro.utilities.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of BTWebView that adds the app's javascript interfaces, the selection action menu and
 * the loading overlay.
 */
public class TopicalWebView extends BTWebView 
	implements CDCJavascriptInterfaceListener, NoteDialogListener
{
	/** Tag for logging purposes */
	private static final String TAG = "InternalWebView";
	private static final boolean D = false;
	
	/** Main Event Listener */
	protected TopicalWebViewEventListener internalWebViewListener = null;
	
	/** Synchronous javascript interface */
    protected SynchronousJavascriptInterface synchronousJSInterface = null;
    
    /** Main interface for passing info to the app */
    protected CDCJavascriptInterface cdcJSInterface = null;
    
    /** Repository for interacting with data store */
    protected Repo repo = null;
    
    /** Loading screen shown over the content until it is ready */
    protected RelativeLayout loadingScreen;
    
    /** Content currently loaded into web view */
    protected Content currentContent;
    
    /** Search term */
    protected String searchTerm = null;
    
    /** Number of times the findTerm is found */
    protected int findTermCount;
    /** Index of the found term that has focus */
    protected int findTermIndex;
    
    /**
     * Decoration to scroll to once the page is ready. It is held here while readyForJS is false
     * and cleared once its scroll script has been built.
     */
    protected ContentDecoration sourceDecoration = null;
    
    /**
     * False from loadInternalPage until cdcjiDropLoadingScreen runs. setSourceDecoration checks it
     * to decide between scrolling now and deferring.
     */
    protected boolean readyForJS = false;
    
    /**
     * When true, the highlight, un-highlight and note actions are hidden from the selection menu,
     * leaving only copy.
     */
    protected boolean isPage = false;
    
    /**
     * Flag checked on finished loading. When set, the stored last viewed date is updated, and
     * updateLastViewedDate clears it again.
     */
    protected boolean needsLastViewUpdated = false;
    
    /** Wraps the collected javascript and always drops the loading screen afterwards */
    private static final String FINALLY_DROP_LOADING =
		"javascript: try{%s}catch(e){window.TextSelection.jsError(e);}finally{window.CDC.dropLoadingScreen();}";

    /**
	 * Constructor used when inflating from layout xml.
	 * 
	 * @param context - Parent activity context to pass to the webview.
	 * @param attrs - Attributes for layout xml.
	 */
	public TopicalWebView(Context context, AttributeSet attrs) {
		// Each constructor installs its own copy of the same selection callback and then calls
		// cdcSetup. A change to the menu behavior has to be made in every constructor.
		super(context, attrs);

		// Selection menu callback. Ending the action mode also ends the web view's selection mode,
		// so the listener is told that selection is off.
		popupListener = new ActionMode.Callback() {
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				endSelectionMode();
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu, menu);
		    
				// toTitle and drawables are parallel arrays: the action id at each index is paired
				// with the icon at the same index.
				int[] toTitle = new int[] { R.id.copy_action, R.id.highlight_action,
						R.id.unhighlight_action, R.id.note_action};
				int[] drawables = new int[] { R.drawable.ctxmenu_copy,
						R.drawable.ctxmenu_highlight, R.drawable.ctxmenu_unhighlight,
						R.drawable.ctxmenu_note };

				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						onItemClicked(id);
					}
				};
				// Clicks on the titled action views go through the same onItemClicked dispatch as
				// ordinary menu item clicks.
				Common.titleActions(getContext(), menu, toTitle, drawables, listener);
				
				return true;
			}
	
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				boolean isNavigation;
				// Navigation content is only recognized when a repo is set. Without one,
				// isNavigation stays false and the decoration actions depend only on isPage and
				// the page's answer.
				if((currentContent != null) && (repo != null)) {
					isNavigation = currentContent.isNavigation();
				}
				else {
					isNavigation = false;
				}

				boolean canHighlight = false;
				boolean canRemoveHighlight = false;
				// The page reports which highlight actions fit the current selection. A missing
				// key or a non-boolean value leaves that action hidden.
				JSONObject etc = getActionInfo();
				if(etc != null) {
					if(etc.has("canHighlight")) {
						try {
							canHighlight = etc.getBoolean("canHighlight");
						}
						catch(JSONException e) {
							Log.e(TAG, "Not a valid etc: " + etc);
						}
					}
					if(etc.has("canRemoveHighlight")) {
						try {
							canRemoveHighlight = etc.getBoolean("canRemoveHighlight");
						}
						catch(JSONException e) {
							Log.e(TAG, "Not a valid etc: " + etc);
						}
					}
				}

				// Copy is never hidden. Highlight and un-highlight also need the page's
				// permission, while note only needs non-navigation content and isPage being false.
				menu.findItem(R.id.highlight_action).setVisible(canHighlight && !isNavigation && !isPage);
				menu.findItem(R.id.unhighlight_action).setVisible(canRemoveHighlight && !isNavigation && !isPage);
				menu.findItem(R.id.note_action).setVisible(!isNavigation && !isPage);
				
				return true;
			}
	
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				int itemId = item.getItemId();
				return onItemClicked(itemId);
			}
			
			// Returns false for ids it does not handle, so the action mode can treat the click as
			// not consumed.
			protected boolean onItemClicked(int itemId) {
				boolean result = true;
				
				if(itemId == R.id.copy_action) {
					copy();
				}
				else if(itemId == R.id.highlight_action) {
					highlight();
				}
				else if(itemId == R.id.unhighlight_action) {
					unHighlight();
				}
				else if(itemId == R.id.note_action) {
					note();
				}
				else {
					result = false;
				}
	    		
	    		return result;
	    	}
		};

		cdcSetup(context);
	}

	/**
	 * Constructor used when inflating from layout xml with a style.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TopicalWebView(Context context, AttributeSet attrs, int defStyle) {
		// Same setup as the two-argument constructor, with a default style passed through to the
		// base view.
		super(context, attrs, defStyle);
		
		popupListener = new ActionMode.Callback() {
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				endSelectionMode();
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu, menu);
		    
				int[] toTitle = new int[] { R.id.copy_action, R.id.highlight_action,
						R.id.unhighlight_action, R.id.note_action};
				int[] drawables = new int[] { R.drawable.ctxmenu_copy,
						R.drawable.ctxmenu_highlight, R.drawable.ctxmenu_unhighlight,
						R.drawable.ctxmenu_note };

				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						onItemClicked(id);
					}
				};
				Common.titleActions(getContext(), menu, toTitle, drawables, listener);
				
				return true;
			}
	
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				boolean isNavigation;
				if((currentContent != null) && (repo != null)) {
					isNavigation = currentContent.isNavigation();
				}
				else {
					isNavigation = false;
				}

				boolean canHighlight = false;
				boolean canRemoveHighlight = false;
				JSONObject etc = getActionInfo();
				if(etc != null) {
					if(etc.has("canHighlight")) {
						try {
							canHighlight = etc.getBoolean("canHighlight");
						}
						catch(JSONException e) {
							Log.e(TAG, "Not a valid etc: " + etc);
						}
					}
					if(etc.has("canRemoveHighlight")) {
						try {
							canRemoveHighlight = etc.getBoolean("canRemoveHighlight");
						}
						catch(JSONException e) {
							Log.e(TAG, "Not a valid etc: " + etc);
						}
					}
				}

				menu.findItem(R.id.highlight_action).setVisible(canHighlight && !isNavigation && !isPage);
				menu.findItem(R.id.unhighlight_action).setVisible(canRemoveHighlight && !isNavigation && !isPage);
				menu.findItem(R.id.note_action).setVisible(!isNavigation && !isPage);
				
				return true;
			}
	
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				int itemId = item.getItemId();
				return onItemClicked(itemId);
			}
			
			protected boolean onItemClicked(int itemId) {
				boolean result = true;
				
				if(itemId == R.id.copy_action) {
					copy();
				}
				else if(itemId == R.id.highlight_action) {
					highlight();
				}
				else if(itemId == R.id.unhighlight_action) {
					unHighlight();
				}
				else if(itemId == R.id.note_action) {
					note();
				}
				else {
					result = false;
				}
	    		
	    		return result;
	    	}
		};

		cdcSetup(context);
	}
	
	/**
	 * Constructor taking in repository
	 * 
	 * @param context - Parent activity context to pass to the webview.
	 * @param repo - The repository for readn/write operations
	 */
	public TopicalWebView(Context context, Repo repo) {
		// Builds the view in code. The repo may be null here and set later through setRepo.
		super(context);
		
		popupListener = new ActionMode.Callback() {
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				endSelectionMode();
			}
			
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.context_menu, menu);
		    
				int[] toTitle = new int[] { R.id.copy_action, R.id.highlight_action,
						R.id.unhighlight_action, R.id.note_action};
				int[] drawables = new int[] { R.drawable.ctxmenu_copy,
						R.drawable.ctxmenu_highlight, R.drawable.ctxmenu_unhighlight,
						R.drawable.ctxmenu_note };

				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						int id = v.getId();
						onItemClicked(id);
					}
				};
				Common.titleActions(getContext(), menu, toTitle, drawables, listener);
				
				return true;
			}
	
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				boolean isNavigation;
				if((currentContent != null) && (TopicalWebView.this.repo != null)) {
					isNavigation = currentContent.isNavigation();
				}
				else {
					isNavigation = false;
				}

				boolean canHighlight = false;
				boolean canRemoveHighlight = false;
				JSONObject etc = getActionInfo();
				if(etc != null) {
					if(etc.has("canHighlight")) {
						try {
							canHighlight = etc.getBoolean("canHighlight");
						}
						catch(JSONException e) {
							Log.e(TAG, "Not a valid etc: " + etc);
						}
					}
					if(etc.has("canRemoveHighlight")) {
						try {
							canRemoveHighlight = etc.getBoolean("canRemoveHighlight");
						}
						catch(JSONException e) {
							Log.e(TAG, "Not a valid etc: " + etc);
						}
					}
				}

				menu.findItem(R.id.highlight_action).setVisible(canHighlight && !isNavigation && !isPage);
				menu.findItem(R.id.unhighlight_action).setVisible(canRemoveHighlight && !isNavigation && !isPage);
				menu.findItem(R.id.note_action).setVisible(!isNavigation && !isPage);
				
				return true;
			}
	
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				int itemId = item.getItemId();
				return onItemClicked(itemId);
			}
			
			protected boolean onItemClicked(int itemId) {
				boolean result = true;
				
				if(itemId == R.id.copy_action) {
					copy();
				}
				else if(itemId == R.id.highlight_action) {
					highlight();
				}
				else if(itemId == R.id.unhighlight_action) {
					unHighlight();
				}
				else if(itemId == R.id.note_action) {
					note();
				}
				else {
					result = false;
				}
	    		
	    		return result;
	    	}
		};

		// The repo is assigned before cdcSetup, although cdcSetup itself does not read it.
		this.repo = repo;
		cdcSetup(context);
	}

	/**
	 * Constructor without repository or attributes
	 * @param context - Parent activity context to pass to the webview.
	 */
	public TopicalWebView(Context context) {
		// Delegates with no repo; the cast picks the Repo overload over the AttributeSet one.
		this(context, (Repo)null);
	}
	
	/**
	 * Performs setup operations needed in all constructors
	 * 
	 * @param ctx - Application context
	 */
	protected void cdcSetup(Context ctx) {
	    // Add the javascript interface
	    synchronousJSInterface = new SynchronousJavascriptInterface();
	    // The page reaches this object under each interface's own name, so the javascript must use
	    // those names.
	    cdcJSInterface = new CDCJavascriptInterface(ctx, this);
	    addJavascriptInterface(synchronousJSInterface, 
	    		synchronousJSInterface.getInterfaceName());
	    addJavascriptInterface(cdcJSInterface, 
	    		cdcJSInterface.getInterfaceName());
	    
	    LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(
	    		Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated without a parent, so the overlay has no layout params until addView gives it
	    // default ones. That is why getLayoutParams is only read after the view is added.
	    loadingScreen = (RelativeLayout)inflater.inflate(
	    		R.layout.webview_loading_screen, null);
	    
	    // A freshly inflated view has no parent, so this adds the overlay as a child covering the
	    // content until dropLoadingScreen removes it.
	    if(loadingScreen.getParent() == null) {
	    	addView(loadingScreen);
	    }
	    // Match-parent in both directions makes the overlay cover the whole web view.
	    ViewGroup.LayoutParams params = loadingScreen.getLayoutParams();
	    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
	    params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
	    loadingScreen.setLayoutParams(params);
	    setWebChromeClient(new WebChromeClient());
	    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	@Override
	public void startSelectionMode() {
		// The listener hears about selection mode before the base view starts it, and only after
		// the base view ends it.
		if(internalWebViewListener != null) {
			internalWebViewListener.cdcInternalWebViewSetSelectionMode(true);
		}
		super.startSelectionMode();
	}

	@Override
	public void endSelectionMode() {
		// Ending selection here is also reached from onDestroyActionMode and
		// onConfigurationChanged.
		super.endSelectionMode();
		if(internalWebViewListener != null) {
			internalWebViewListener.cdcInternalWebViewSetSelectionMode(false);
		}
	}
	
	private void copy() {
		boolean success = false;
		
		Context ctx = getContext();
		
		// Use the newer clipboard API through reflection when it is available
	    try {
        	// Looks up the newer clipboard classes by name so that the code still runs on
        	// platforms without them. A missing class or method sends the copy through the legacy
        	// clipboard instead.
        	Class<?> clazz = Class.forName("android.content.ClipboardManager");
	        Class<?> clazzCD = Class.forName("android.content.ClipData");

	        Method npt = clazzCD.getMethod("newPlainText", CharSequence.class, 
	        		CharSequence.class);
	        Method spc = clazz.getMethod("setPrimaryClip", clazzCD);
	        
	        Object clipboard =
	        	ctx.getSystemService(Context.CLIPBOARD_SERVICE);
	        // newPlainText is static, so it is invoked with a null target, and it labels the clip
	        // with the given text.
	        Object clip = npt.invoke(null, "CDC Content", selectedText);

	        spc.invoke( clipboard, clip );
	        
	        //api successfully called, so we do not need to use the legacy API
	        success = true;
        }
        catch (ClassNotFoundException e2) { /* Use legacy */ }
        catch (NoSuchMethodException e2) { /* use legacy */ }
        catch (IllegalArgumentException e) {
        	throw new RuntimeException(e);
		}
		catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	    
		// Reached only when a lookup failed. Failures during the invocations themselves are
		// rethrown as RuntimeException above and never reach this path.
		if(!success) {
			//the newer API is not available, so the legacy clipboard code is used
			ClipboardManager clipboard = (ClipboardManager)
					ctx.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(selectedText);
		}
		
		Toast.makeText(ctx, ctx.getResources().getString(R.string.text_copied), 
				Toast.LENGTH_SHORT).show();
	}
	
	private void highlight() {
		Content content = currentContent;
		// The content URI is built before the null check. If content is null, nothing is saved or
		// sent.
		Uri filePath = ContentService.createContentUri(getContext(), content);
		
		if(content != null) {

			ContentDecoration highlight = new ContentDecoration();
			highlight.setContent(content);
			highlight.setContentManifestVersion(content.getManifestVersion());
			highlight.setLatestManifestVersion(content.getManifestVersion());
			highlight.setDecorationRange(this.selectedRange);
			highlight.setDecorationText(this.selectedText);
			highlight.setDecorationType("H");
			highlight.setDateAdded(new Date());
			// The first save gives the decoration its id. The frontend id is built from that id,
			// for example id 42 gives "high42", and the second save stores it so the page element
			// and the database row can be matched later.
			repo.ContentDecorations.save(highlight);
			
	       // Assign frontend id
	       highlight.setFrontendId("high" + highlight.getId());
	       // Save again so frontend id is saved to db. 
	       repo.ContentDecorations.save(highlight);

			// The page receives the frontend id, the selected range and the content URI, and draws
			// the highlight itself.
			String highlightUrl = String.format("javascript: highlightRangeAsync('%s', '%s', '%s');",
					highlight.getFrontendId(),
					this.selectedRange,
					filePath);
			loadUrl(highlightUrl);
			
			if (internalWebViewListener != null) {
				internalWebViewListener.cdcInternalWebViewHighlightCreated(content);
			}
		}
	}
	
	/**
	 * Removal is left entirely to the page, which works from its current selection. No repo row is
	 * changed here.
	 */
	private void unHighlight() {
		Content content = currentContent;
		Uri filePath = ContentService.createContentUri(getContext(), content);
		String highlightUrl = String.format("javascript: removeSelectedHighlightsAsync('%s');",
				filePath);
		loadUrl(highlightUrl);
	}
	
	private void note() {
		Content content = currentContent;
		Uri filePath = ContentService.createContentUri(getContext(), content);

		if(content != null) {
			// Saved the same way as a highlight but with type "N", so id 42 gives the frontend id
			// "note42" after the second save.
			ContentDecoration note = new ContentDecoration();
			note.setContent(content);
			note.setContentManifestVersion(content.getManifestVersion());
			note.setLatestManifestVersion(content.getManifestVersion());
			note.setDecorationRange(this.selectedRange);
			note.setDecorationText(this.selectedText);
			note.setDecorationType("N");
			note.setDateAdded(new Date());
			repo.ContentDecorations.save(note);
			
		    // Assign frontend id
	       note.setFrontendId("note" + note.getId());
	       // Save again so frontend id is saved to db. 
	       repo.ContentDecorations.save(note);
			
			String noteUrl = String.format("javascript: addAnnotationAsync('%s', '%s', '%s');",
					note.getFrontendId(),
					this.selectedRange,
					filePath);
			loadUrl(noteUrl);
			
			if (internalWebViewListener != null) {
				internalWebViewListener.cdcInternalWebViewNoteCreated(content);
			}
			
			// The dialog is opened for a newly created note and calls back into noteSaved or
			// noteDeleted on this view.
			NoteDialog noteDialog = new NoteDialog(getContext(),
					note, this, true);
			noteDialog.show();
		}
	}
	
	/**
	 * Removes a decoration 
	 */
	public void removeDecoration(ContentDecoration decoration) {
		Content content = currentContent;
		Uri filePath = ContentService.createContentUri(getContext(), content);
		String evalString = "";
		// Only types "H" and "N" are matched, ignoring case. Any other type leaves the string
		// empty.
		if (decoration.getDecorationType().equalsIgnoreCase("H")) {
			evalString = String.format("javascript:removeHighlightByIdAsync('%s','%s');",
					decoration.getFrontendId(), filePath);
		} else if (decoration.getDecorationType().equalsIgnoreCase("N")) {
			evalString = String.format("javascript:removeAnnotationByIdAsync('%s','%s');",
					decoration.getFrontendId(), filePath);
		}
		loadUrl(evalString);
	}
	
	@Override
	public void noteSaved(ContentDecoration note) {
		// Everything was taken care of in note()
	}

	@Override
	public void noteDeleted(ContentDecoration note) {
		// The note is first removed from the page by its frontend id, and then the listener is
		// told which content lost a note.
		removeDecoration(note);
		
		if (internalWebViewListener != null) {
			Content content = note.getContent();
			internalWebViewListener.cdcInternalWebViewNoteDeleted(content);
		}
	}
	
	/**
	 * Sets the repository for database reads/writes.
	 * 
	 * @param repo - the repository
	 */
	public void setRepo(Repo repo) {
		this.repo = repo;
	}
	
	/**
	 * Sets the listener for application-level functionality callbacks.
	 * 
	 * @param listener - the listener
	 */
	public void setInternalWebViewListener(TopicalWebViewEventListener listener) {
		this.internalWebViewListener = listener;
	}

	/**
	 * Loads the local copy of the specified content into the internal WebView.
	 * 
	 * @param content - Content to open in the WebView
	 */
	public void loadInternalPage(Content content) {
		// Needs a non-null repo, and the content must be stored under the URI built from it,
		// because the loaded row is read without a null check.
		this.currentContent = content;
		Uri filePath = ContentService.createContentUri(getContext(), content);
		readyForJS = false;
		// The URL that is loaded is the stored row's local copy, not a value taken from the
		// content passed in.
		Content loadedContent = repo.Contents.getContentByUri(filePath);
		String localCopy = loadedContent.getLocalCopy();
		loadUrl(localCopy);
	}
	
	public String getCurrentContentId() {
		return currentContent.getContentId();
	}
	
	public boolean isReadyForJS() {
		return readyForJS;
	}
	
	@Override
	public void cdcjiFinishedLoading() {
		// Drop the loading screen
		Handler handler = getHandler();
		// getHandler is null while the view is detached. In that case nothing is scheduled or
		// injected for this load.
		if(handler != null) {
			// Drops the overlay after 500 ms even if the injected script never runs its finally
			// block.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dropLoadingScreen();
				}
			}, 500);
		
			Content content = currentContent;
			StringBuilder fullEvalString = new StringBuilder();
			
			// The font size is applied on both branches below, as long as a repo is set and it
			// holds a preferred size.
			SettingsPreference fontSize = repo == null ? null :
					repo.SettingsPreferences.getPreferredFontSizeSettingsPreference();
			if (fontSize != null) {
				fullEvalString.append(setFontSize(fontSize.getValue()));
			}
			
			// The full batch needs both a repo and content. Otherwise only font size, colors and
			// the about-page check are sent.
			if ((repo != null) && (content != null)) {
				fullEvalString.append(handleLatestDom(content));
				fullEvalString.append(injectContentId(content));
				
				// The date shown is read from the store here, before updateLastViewedDate runs
				// below, so the page shows the previous view rather than the current one.
				fullEvalString.append(handleLastViewedDate(content));
				fullEvalString.append(handleArchiveMessage(content));
				
				// Scroll to the decoration that was requested before the page was ready
				fullEvalString.append(scrollToDecoration(this.sourceDecoration));
				// Cleared right after its script is built, so the pending scroll is applied only
				// once.
				this.sourceDecoration = null;
				
				fullEvalString.append(checkAboutPage());
				
				handleColors(fullEvalString);

				if (!content.isNavigation() && (content.getSiteUrl() != null)) {
					fullEvalString.append(setupRatings(content));
				}
				
				// Update the last viewed date only when it has been flagged as needed.
				if(this.needsLastViewUpdated) {
					// Uses currentContent and clears needsLastViewUpdated afterwards, so the date
					// is updated only once per request.
					updateLastViewedDate();
				}
				
				// Also resets the find counters to 0 and -1, ready for the page to report matches
				// through cdcjiTermSelected.
				fullEvalString.append(handleSearchTerm());

				// All snippets run in one try block. A script error is passed to
				// window.TextSelection.jsError, and the finally block drops the loading screen in
				// every case.
				String jsUrl = String.format(FINALLY_DROP_LOADING,
						fullEvalString.toString());
				this.loadUrl(jsUrl);
			}
			else {
				// Colors are written first here but after the about-page check on the other
				// branch. Each snippet is a separate statement, so the order does not change the
				// result.
				handleColors(fullEvalString);
				fullEvalString.append(checkAboutPage());
				Log.i(TAG, "temp nocid: " + fullEvalString);
				this.loadUrl(String.format(FINALLY_DROP_LOADING, 
						fullEvalString.toString()));
			}
		}
	}
	
	@Override
	public void cdcjiUpdatedLatestDom(Content content) {
		// The page hands back content with updated DOM info. It replaces currentContent so later
		// actions use it.
		this.currentContent = content;
		if(internalWebViewListener != null) {
			internalWebViewListener.contentChanged(content);
		}
	}

	@Override
	public void cdcjiInternal(String linkID) {
		if(internalWebViewListener != null) {
			internalWebViewListener.cdcInternalWebViewInternalLinkClicked(linkID);
		}
	}

	@Override
	public void cdcjiLoadInternal(String url) {
	}

	@Override
	public void cdcjiAnalytics(String screenName) {
	}

	@Override
	public void cdcjiTable(String encodedHTML, String encodedCaption) {
		if(internalWebViewListener != null) {
			internalWebViewListener.cdcInternalWebViewMediaClicked(
					encodedHTML, encodedCaption);
		}
	}

	@Override
	public void cdcjiAnnotation(String annotationId) {
		// Frontend ids are the "high"/"note" ids assigned when a decoration was saved. An unknown
		// id opens nothing and does not notify the listener.
		ContentDecoration note = repo.ContentDecorations
				.getContentDecorationByFrontendId(annotationId);
		if (note != null) {
			NoteDialog noteDialog = new NoteDialog(getContext(),
					note, this, false);
			noteDialog.show();
			if (internalWebViewListener != null) {
				internalWebViewListener.cdcInternalWebViewAnnotationClicked(annotationId);
			}
		}
	}

	@Override
	public void cdcjiImage(String encodedHTML, String encodedCaption) {
		if(internalWebViewListener != null) {
			internalWebViewListener.cdcInternalWebViewMediaClicked(
					encodedHTML, encodedCaption);
		}
	}

	@Override
	public void cdcjiHideListNav() {
	}
	
	@Override
	public void cdcjiPageRatingSelected(String rating, String contentId) {
		Context ctx = getContext();
		
		if(internalWebViewListener == null) {
			Log.i(TAG, "Unable to submit rating on page after page closes: " +
					contentId);
		}
		else {
			// Language and manifest version come from the content on screen, while the id comes
			// from the page. All three are combined to find the stored content to rate.
			String language = currentContent.getLanguage();
			long version = currentContent.getManifestVersion().getTime();
			Uri contentUri = ContentService.createContentUri(ctx,
					contentId, language, version);
			Content content = repo.Contents.getContentByUri(contentUri);
			
			if(content == null) {
				Log.i(TAG, "Unable to submit rating on deleted or archived " +
						"page: " + contentUri);
			}
			else {
				internalWebViewListener.cdcInternalWebViewContentRated(rating,
						content);
				
				// The rating is stored as not yet submitted, whether or not the device is online.
				content.setRating(rating);
				content.setRatingSubmitted(false);
				repo.Contents.save(content);
				
				// Online, the page gets the escaped site URL, the rating inserted without quotes
				// and the escaped app id, and ContentService.submitRatings is started. Offline,
				// the page only shows its offline state.
				if(Common.isOnline(ctx)) {
					String evalString = String.format(
							"javascript: ratingsOnline('%s', %s, '%s')", 
							StringUtils.escapeJavascript(content.getSiteUrl()),
							content.getRating(), 
							StringUtils.escapeJavascript(Common.getAppIdForRatings(ctx)));
					loadUrl(evalString);
					ContentService.submitRatings(getContext());
				}
				else {
					loadUrl("javascript: ratingsOffline();");
				}
			}
		}
	}

	@Override
	public void cdcjiDropLoadingScreen() {
		// Marks the page ready, so setSourceDecoration now scrolls at once instead of deferring.
		readyForJS = true;
		dropLoadingScreen();
	}
	
	protected String injectContentId(Content content) {
		String evalString = "";
		String name = content.getContentId();
		if(name != null) {
			// Drops everything from the last dot on, so "page.html" gives "page". The id is
			// expected to contain a dot, because lastIndexOf returns -1 otherwise.
			String nameStem = name.substring(0, name.lastIndexOf('.'));
			String injectCall = String
					.format("injectId('%s');", StringUtils.escapeJavascript(nameStem));
			evalString += injectCall;
		}
		return evalString;
	}
	
	/**
	 * Set the background colors and make a call to the JS method
	 * 
	 * @param out
	 */
	protected void handleColors(StringBuilder out) {
		Context ctx = getContext();

		// Produces setBackgroundColor with five quoted "r,g,b,a" strings in this fixed order:
		// three navigation levels, the selected color, then the search highlight color.
		out.append("setBackgroundColor('");
		colorToJavascriptString(ctx, R.color.level1Navigation, out);
		out.append("', '");
		colorToJavascriptString(ctx, R.color.level2Navigation, out);
		out.append("', '");
		colorToJavascriptString(ctx, R.color.level3Navigation, out);
		out.append("', '");
		colorToJavascriptString(ctx, R.color.selectedColor, out);
		out.append("', '");
		colorToJavascriptString(ctx, R.color.searchHighlighted, out);
		out.append("');");
	}

	/** Utility method to convert a color to an rgba string for JS */
	protected void colorToJavascriptString(Context ctx, int colorId, StringBuilder out) {
		// Channels are written as 0–255 integers and alpha as a fraction. An opaque red
		// (0xFFFF0000) gives "255,0,0,1.0", and alpha 128 gives about 0.502.
		int color = ctx.getResources().getColor(colorId);
		out.append(Color.red(color))
			.append(",")
			.append(Color.green(color))
			.append(",")
			.append(Color.blue(color))
			.append(",")
			.append(Color.alpha(color) / 255.0f);
	}

	/**
	 * Builds the JS call that injects the build info when the about page is shown
	 */
	protected String checkAboutPage() {
		// Takes the text after the last slash of the current URL and compares it with the
		// about-page string resource. Only an exact match injects the build info.
		String name = getUrl().substring(getUrl().lastIndexOf('/') + 1);
		String aboutAppName = getResources().getString(
				R.string.help_about_app);
		String injectCall = "";
		if (name.equals(aboutAppName)) {
			Context ctx = getContext();
			String version = StringUtils.escapeJavascript(Common.getAppVersion(ctx));
			String appTitle =
					StringUtils.escapeJavascript(getResources().getString(R.string.appTitle));
			String build = Common.getAppBuildNumber(ctx);
			injectCall = String.format("injectBuildInfo('%s', '%s', '%s');",
					appTitle, version, build);
		}

		return injectCall;
	}
	
	protected String handleSearchTerm() {
		// The counters are reset even when no search term is sent, so stale match counts from an
		// earlier page are not kept.
		findTermCount = 0;
		findTermIndex = -1;
		return ((searchTerm != null) && (currentContent != null) && 
				("P".equals(currentContent.getAssetType()))) ?
				"searchTerm('" + StringUtils.escapeJavascript(searchTerm) + "');" :
				"";
	}
	
	public int getFindTermCount() {
		return findTermCount;
	}

	public int getFindTermIndex() {
		return findTermIndex;
	}
	
	@Override
	public void cdcjiTermSelected(int index, int count) {
		// The stored values drive findGo. A count above zero with a non-negative index counts as a
		// selected match, and anything else is reported as no selection.
		findTermCount = count;
		findTermIndex = index;
		if((internalWebViewListener != null)) {
			if((count > 0) && (index >= 0)) {
				internalWebViewListener.searchTermSelected(this, index, count);
			}
			else {
				internalWebViewListener.noSearchTermSelected(this);
			}
		}
	}
	
	public void findGo(int delta) {
		// Moves by delta and wraps around. With 5 matches, index 0 and delta -1 give 4, and index
		// 4 and delta +1 give 0. After a reset (index -1), delta +1 selects match 0.
		int selected = findTermIndex + delta;
		// One wrap is added for negative steps. If the result is still negative, for example index
		// 0, delta -6 and count 5, the step is rejected.
		if(selected < 0) {
			selected += findTermCount;
			if(selected < 0) {
				throw new IllegalArgumentException();
			}
		}
		// findTermCount must be positive here, because a zero count makes this modulo throw
		// ArithmeticException.
		selected %= findTermCount;
		String goUrl = String.format(Locale.US, "javascript: " +
				"selectSearchTerm(%d,%d);", selected, findTermCount);
		
		loadUrl(goUrl);
	}
	
	protected String handleLatestDom(Content content) {
		String evalString = "";
		// Only sent when the content carries latest DOM info, and the value is placed inside
		// single quotes.
		if(content.hasLatestDom()) {
			evalString = String.format("updateDomInformation('%s');", 
					content.getLatestDom());
		}
		return evalString;
	}
	
	protected String handleArchiveMessage(Content content) {
		String archiveString = "";
		// The archive message is added whenever Common.isNew reports that the content is not new.
		if (!Common.isNew(getContext(), content)) {
			archiveString = "loadArchiveMessage();";
		}
		return archiveString;
	}
	
	/**
	 * Builds the JS call that applies the given font size
	 */
	public String setFontSize(String fontSize) {
		String evalString = "";
		if (fontSize != null) {
			// The value is inserted without quotes, so it is passed to fontSizes exactly as
			// stored.
			evalString = String.format("fontSizes(%s);", fontSize);
		}
		return evalString;
	}

	/**
	 * Builds the JS call for one of the specific scroll to actions,
	 * depending on the decoration type
	 */
	public String scrollToDecoration(ContentDecoration decoration) {
		String evalString = "";
		if (decoration != null) {

			// The type is matched ignoring case, as in removeDecoration. Highlights and notes use
			// different scroll targets, and other types produce no script.
			if (decoration.getDecorationType().equalsIgnoreCase("H")) {
				evalString = scrollToHighlight(decoration.getFrontendId());
			} else if (decoration.getDecorationType().equalsIgnoreCase("N")) {
				evalString = scrollToAnnotation(decoration.getFrontendId());
			}
		}
		return evalString;
	}

	/**
	 * Builds the call to the JS method "scrollToID(...)" for a highlight
	 * 
	 * @param highlightID
	 *            - unique ID to scroll to
	 */
	public String scrollToHighlight(String highlightID) {
		return String.format("scrollToID('scrollHighlightApp', " +
				"'%s');", highlightID);
	}

	/**
	 * Builds the call to the JS method "scrollToID(...)" for an annotation
	 * 
	 * @param annotationID
	 *            - unique ID to scroll to
	 */
	public String scrollToAnnotation(String annotationID) {
		return String.format("scrollToID('annotationApp', " +
				"'%s');", annotationID);
	}	
	
	/**
	 * Refreshes the content and builds the call to the JS method
	 * "updateLastViewed(...)" with its last viewed date.
	 */
	public String handleLastViewedDate(Content content) {
		// Refreshes from the store first, so the date reflects the saved row rather than an older
		// in-memory value. Needs a non-null repo.
		repo.Contents.refresh(content);
		String dateString = "N/A";
		if (content.getLastViewed() != null) {
			SimpleDateFormat format = new SimpleDateFormat("MMMM d, yyyy", 
					Locale.US);
			dateString = format.format(content.getLastViewed());
		}
		return String.format("updateLastViewed('%s');", 
				dateString);
	}

	/**
	 * Updates the last viewed date for the current content.
	 */
	public void updateLastViewedDate() {
		Content content = currentContent;
		if(content != null) {
			content.setLastViewed(new Date());
			repo.Contents.save(content);
		}
		// Cleared even when there is no current content, so a stale flag never carries over to the
		// next load.
		needsLastViewUpdated = false;
	}
	
	/**
	 * Drops the "Loading..." screen
	 */
	protected void dropLoadingScreen() {
		// The parent check lets both the delayed drop and the page's own drop call run without
		// removing the overlay twice.
		if(this.loadingScreen.getParent() != null) {
		   removeView(loadingScreen);
	    }
	}
	
    /** 
     * Builds the JS calls that set up the page ratings for the content.
     * 
	 * @param content - Current content
     */
	protected String setupRatings(Content content) {
		String result = "";

		// With ratings disabled, no rating script is sent.
		if(!content.isRatingsEnabled()) {
			// Should be able to just return the empty string.
		}
		else {
			Context ctx = getContext();
			boolean online = Common.isOnline(ctx);

			result = "addRatingsHtml();";

			// Example for rated content while online:
			// "addRatingsHtml();doesPageRatingExist(true,true);displayRatings(true);showAverageRatings();setAverageRating('url','id');".
			result += "doesPageRatingExist(" +
					((content.getRating() != null) ? "true" : "false") + 
					"," + (online ? "true" : "false") + ");";
			
			result += "displayRatings(true);";
	
			// Average ratings are only shown online. The site URL and app id are escaped because
			// they go inside quoted javascript strings.
			if (online) {
				result += "showAverageRatings();";
				
				String url = StringUtils.escapeJavascript(content.getSiteUrl());
				String appId = StringUtils.escapeJavascript(Common.getAppIdForRatings(ctx));
				
				result += String.format("setAverageRating('%s', '%s');",
						url, appId);
			}
			else {
				result += "hideAverageRatings();";
			}
	    }
		
		return result;
	}
	
	public void scrolledOffscreen() {
		loadUrl("javascript: scrolledOffScreen();");
	}
	
	public boolean isPage() {
		return isPage;
	}

	public void setIsPage(boolean isPage) {
		this.isPage = isPage;
	}
	
	public boolean getNeedsLastViewUpdated() {
		return needsLastViewUpdated;
	}
	
	public void setNeedsLastViewUpdated(boolean needsLastViewUpdated) {
		this.needsLastViewUpdated = needsLastViewUpdated;
	}

   /**
    * Set the search term
    * @param term
    */
	public void setSearchTerm(String term) {
		this.searchTerm = term;
	}
	
	public void setSourceDecoration(ContentDecoration decoration) {
		this.sourceDecoration = decoration;
		// Once the page is ready, the scroll runs immediately and nothing is kept. Before that,
		// the decoration waits for cdcjiFinishedLoading.
		if (isReadyForJS()) {
			loadUrl("javascript: " + scrollToDecoration(decoration));
			this.sourceDecoration = null;
		}
	}

	@Override
	protected InternalWebViewClient createWebViewClient() {
		return new InternalWebViewClient();
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Selection is ended before the configuration change is handled, so the action mode and
		// listener state are cleared first.
		endSelectionMode();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Internal webview client that hands http(s) links to the listener.
	 */
	protected class InternalWebViewClient extends BTWebViewClient {
		/**
		 * Hides the outer TAG, so log lines from this client use their own tag.
		 */
		private static final String TAG = "InternalWebViewClient";

		public InternalWebViewClient() {
			super(TopicalWebView.this);
		}

	    @Override
	    public void onLoadResource(WebView view, String url) {
	    	super.onLoadResource(view, url);
	    }

		@Override
	    public void onReceivedError (WebView view, int errorCode, 
	         String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Log.e(TAG, "Received Javascript Error(" + errorCode + "): " + 
					description + "; for url: " + failingUrl);
	    }
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    	try {
				URI uri = new URI(url);
				
				// Web links are never loaded in this view. They are passed to the listener, if one
				// is set, and reported as handled.
				if(uri.getScheme().equalsIgnoreCase("http") ||
						uri.getScheme().equalsIgnoreCase("https")) {
					if (internalWebViewListener != null) {
						internalWebViewListener.cdcInternalWebViewLinkTouched();
						internalWebViewListener.cdcInternalWebViewExternalLinkClicked(uri.toString());
					}
					// Returning true stops the WebView from loading the link, even when no
					// listener is set.
					return true;
				}
			}
			catch(URISyntaxException e) {
				// All page urls should be valid uri's.
				Log.e(TAG, "Error: " + e.getLocalizedMessage());
			}

	    	// Other schemes, and URLs that fail to parse, are handled by the base client.
	    	return super.shouldOverrideUrlLoading(view, url);
		}
	}
}
