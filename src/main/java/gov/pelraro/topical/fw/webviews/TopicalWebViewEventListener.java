package gov.pelraro.topical.fw.webviews;

import gov.pelraro.topical.fw.models.Content;

/**
 * Interface that implements callback methods for processing important events
 * within the context of a TopicalWebView and all related classes
 * 
 * @see CDCListNavListener
 * @see CDCViewNavListener
 * @see CDCJavascriptInterfaceListener
 */
public interface TopicalWebViewEventListener {
	
	/** to be invoked when a javascript event has occurred in the webview */
	abstract void cdcInternalWebViewInternalLinkClicked(String relUrl);
	/**
	 * Events a TopicalWebView reports to its host; content changes carry the updated Content.
	 */
	abstract void cdcInternalWebViewExternalLinkClicked(String url);
	abstract void cdcInternalWebViewAnalyticsClicked(String title);
	abstract void cdcInternalWebViewMediaClicked(String encodedContent, String title);
	abstract void cdcInternalWebViewAnnotationClicked(String annotation);
	abstract void cdcInternalWebViewHighlightCreated (Content content);
	abstract void cdcInternalWebViewSetSelectionMode (boolean active);
	abstract void cdcInternalWebViewFireAccessibility(String tagId);
	abstract void cdcInternalWebViewLinkTouched();
	abstract void cdcInternalWebViewNoteCreated(Content updatedContent);
	abstract void cdcInternalWebViewNoteDeleted(Content updatedContent);
	
	/** to be invoked when content changes */
	abstract void contentChanged(Content content);
	abstract void cdcInternalWebViewContentRated(String rating, Content ratedContent);
	
	/** to be invoked on searches */
	abstract void searchTermSelected(TopicalWebView cdcWebView, int current, int total);
	/**
	 * Called when no search term is selected in the given webview.
	 */
	abstract void noSearchTermSelected(TopicalWebView cdcWebView);
	
}
