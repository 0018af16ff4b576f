package gov.pelraro.topical.fw.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Gives getHandler a WebView's answer on a device: the UI thread's handler while the view is
 * attached to a window, null before. Robolectric's WebView has no engine to ask and gives null.
 */
@Implements(WebView.class)
public class ShadowAttachedWebView extends ShadowWebView {

	@RealObject
	private WebView webView;

	@Implementation
	protected Handler getHandler() {
		// Each call gives a new Handler on the main looper, so handlers got from two calls are
		// never the same object.
		return webView.isAttachedToWindow() ? new Handler(Looper.getMainLooper()) : null;
	}
}
