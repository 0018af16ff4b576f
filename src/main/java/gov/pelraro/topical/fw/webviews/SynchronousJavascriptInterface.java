package gov.pelraro.topical.fw.webviews;

import android.webkit.JavascriptInterface;

/**
 * Page-facing object of a TopicalWebView for calls that answer at once.
 */
public class SynchronousJavascriptInterface {

	/** Name under which the object is registered with the webview. */
	private final String interfaceName = "SynchronousJS";

	/**
	 * Only annotated methods are callable from the page. This one returns the registration name.
	 */
	@JavascriptInterface public String getInterfaceName() { return this.interfaceName; }
}
