package com.lanrito.androidwebviewselection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView with text selection driven by the page's selection script. A long press asks the page
 * for the selection at the touched point; the page reports back through the "TextSelection"
 * object, and the selection is shown as an action mode built by popupListener.
 */
public class BTWebView extends WebView implements TextSelectionJavascriptInterfaceListener {

	private static final String TAG = "BTWebView";

	/** Builds the action mode shown while a selection is active. */
	protected ActionMode.Callback popupListener = null;

	/** The page's description of the selected range, handed back when decorating it. */
	protected String selectedRange = null;

	/** The selected text. */
	protected String selectedText = null;

	/** The zoom level reported by the page's client. */
	float mCurrentScale = 1.0f;

	/** The page's flags for the current selection, such as canHighlight. */
	private JSONObject actionInfo = null;

	/**
	 * Non-null only while the action mode started here is showing. A second start only refreshes
	 * it, so there is never more than one.
	 */
	private ActionMode mActionMode = null;

	/**
	 * The point where the last touch went down, in view pixels. The long-click callback carries no
	 * position, so onTouchEvent records it for requestSelection.
	 */
	private float lastTouchX;
	private float lastTouchY;

	public BTWebView(Context context) {
		super(context);
		setup();
	}

	public BTWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public BTWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void setup() {
		// The selection script and every javascript: call below need JavaScript enabled.
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(createWebViewClient());
		// The page script calls this object by the name "TextSelection", so the two must match.
		addJavascriptInterface(new TextSelectionJavascriptInterface(this), "TextSelection");
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				requestSelection();
				// Returning true consumes the long press, so the webview's own long-press handling
				// does not also run.
				return true;
			}
		});
	}

	/** The client the view is set up with; subclasses hand their own. */
	protected BTWebViewClient createWebViewClient() {
		return new BTWebViewClient(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down point is kept, because a long press is reported where the finger went
		// down.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastTouchX = event.getX();
			lastTouchY = event.getY();
		}
		// The event still goes to the webview, so scrolling and long-press detection keep working.
		return super.onTouchEvent(event);
	}

	/** Asks the page to select the text at the last touched point, in page coordinates. */
	protected void requestSelection() {
		// Locale.US keeps a dot as the decimal mark. A locale that uses a comma would write
		// "selectionAt(12,500000, 30,000000)", which the script reads as four arguments. At scale
		// 2.0, a touch at (200, 100) is sent as (100.000000, 50.000000).
		loadUrl(String.format(Locale.US, "javascript: selectionAt(%f, %f);",
				lastTouchX / mCurrentScale, lastTouchY / mCurrentScale));
	}

	/** The page's flags for the current selection, or null before any selection. */
	public JSONObject getActionInfo() {
		return actionInfo;
	}

	/**
	 * Starts the action mode once, and later calls, such as each selection change, only invalidate
	 * it. A context that is neither Sherlock activity type gets no mode, and mActionMode stays
	 * null.
	 */
	public void startSelectionMode() {
		if (mActionMode == null) {
			Context ctx = getContext();
			if (ctx instanceof SherlockFragmentActivity) {
				mActionMode = ((SherlockFragmentActivity) ctx).startActionMode(popupListener);
			} else if (ctx instanceof SherlockActivity) {
				mActionMode = ((SherlockActivity) ctx).startActionMode(popupListener);
			}
		} else {
			mActionMode.invalidate();
		}
	}

	public void endSelectionMode() {
		ActionMode mode = mActionMode;
		// Cleared first: finishing the mode calls back into this method.
		mActionMode = null;
		// When this is re-entered from finish(), mode is null, so clearSelection is sent only
		// once.
		if (mode != null) {
			mode.finish();
			loadUrl("javascript: clearSelection();");
		}
	}

	@Override
	public void tsjiStartSelectionMode() {
		startSelectionMode();
	}

	/**
	 * The selection object carries the selected range and text and the page's action flags.
	 */
	@Override
	public void tsjiSelectionChanged(String handleLeft, String handleRight, String handleRect,
			boolean animated, JSONObject selection) {
		actionInfo = selection;
		// A missing key leaves the field null.
		selectedRange = selection.optString("range", null);
		selectedText = selection.optString("text", null);
		// Every change starts or refreshes the mode, so its menu reflects the new actionInfo.
		startSelectionMode();
	}

	@Override
	public void tsjiEndSelectionMode() {
		endSelectionMode();
	}

	@Override
	public void tsjiJSError(String error) {
		Log.e(TAG, "Page script error: " + error);
	}

	@Override
	public void tsjiSetContentWidth(float contentWidth) {
		Log.i(TAG, "Content width: " + contentWidth);
	}

	/**
	 * The page-facing "TextSelection" object. Calls arrive on the page's script thread and are
	 * handed to the listener on the thread that built this object.
	 */
	private static class TextSelectionJavascriptInterface {
		/**
		 * The handler is built during the view's setup, so it posts to the UI thread. The listener
		 * touches views and must not run on the script thread.
		 */
		private final Handler handler = new Handler();
		private final TextSelectionJavascriptInterfaceListener listener;

		TextSelectionJavascriptInterface(TextSelectionJavascriptInterfaceListener listener) {
			this.listener = listener;
		}

		@JavascriptInterface
		public void startSelectionMode() {
			handler.post(new Runnable() {
				public void run() { listener.tsjiStartSelectionMode(); }
			});
		}

		@JavascriptInterface
		public void selectionChanged(final String handleLeft, final String handleRight,
				final String handleRect, final boolean animated, String selection) {
			final JSONObject selectionObject;
			try {
				// The JSON is parsed on the script thread. Malformed input is reported through
				// jsError, the listener is not called, and the current selection state is left as
				// it was.
				selectionObject = new JSONObject(selection);
			} catch (JSONException e) {
				jsError("Invalid selection: " + selection);
				return;
			}
			handler.post(new Runnable() {
				public void run() {
					listener.tsjiSelectionChanged(handleLeft, handleRight, handleRect, animated,
							selectionObject);
				}
			});
		}

		@JavascriptInterface
		public void endSelectionMode() {
			handler.post(new Runnable() {
				public void run() { listener.tsjiEndSelectionMode(); }
			});
		}

		@JavascriptInterface
		public void jsError(final String error) {
			handler.post(new Runnable() {
				public void run() { listener.tsjiJSError(error); }
			});
		}

		@JavascriptInterface
		public void setContentWidth(final float contentWidth) {
			handler.post(new Runnable() {
				public void run() { listener.tsjiSetContentWidth(contentWidth); }
			});
		}
	}
}
