/*
 * Two callbacks without arguments that report internal or external link clicks.
 */
package gov.pelraro.topical.fw.webviews;

public interface CDCMediaViewEventListener {

	abstract void internalLinkClicked();
	abstract void externalLinkClicked();
	
	
}
