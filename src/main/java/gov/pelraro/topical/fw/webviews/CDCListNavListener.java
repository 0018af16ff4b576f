/*
 * Receives list nav events; CDCListNav calls only the last two, for outside taps and link clicks.
 */
package gov.pelraro.topical.fw.webviews;

public interface CDCListNavListener {

	abstract void cdclnEnableListNavButton();
	abstract void cdclnDisableListNavButton();
	abstract void cdclnDeselectListNavButton();
	abstract void cdclnClickedOutsideOfListNav();
	abstract void cdclnClickedListNavLink(String relativeContentId);
	
}
