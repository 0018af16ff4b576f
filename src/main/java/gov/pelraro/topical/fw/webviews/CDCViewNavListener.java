/*
 * Receives view nav events; CDCViewNav passes each link tap's relative URL to
 * cdcvnClickedViewNavLink.
 */
package gov.pelraro.topical.fw.webviews;

public interface CDCViewNavListener {

	abstract void cdcvnEnableViewNavButton();
	abstract void cdcvnDisableViewNavButton();
	abstract void cdcvnDeselectViewNavButton();
	abstract void cdcvnClickedViewNavLink(String relUrl);
	
}
