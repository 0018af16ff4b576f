/*
 * Callbacks that CDCJavascriptInterface posts through its Handler, one for each page event it
 * relays; cdcjiUpdatedLatestDom fires only after the database update returns non-null content, and
 * the others are called with the page's arguments unchanged.
 */
package gov.pelraro.topical.fw.webviews;

import gov.pelraro.topical.fw.models.Content;

public interface CDCJavascriptInterfaceListener {

	abstract void cdcjiFinishedLoading();
	abstract void cdcjiInternal(String contentId);
	abstract void cdcjiLoadInternal(String dt_id);
	abstract void cdcjiAnalytics(String title);
	abstract void cdcjiTable(String encodedTable, String title);
	abstract void cdcjiUpdatedLatestDom(Content content);
	abstract void cdcjiAnnotation(String content);
	abstract void cdcjiImage(String encodedImage, String title);
	abstract void cdcjiTermSelected(int index, int count);
	abstract void cdcjiHideListNav();
	abstract void cdcjiPageRatingSelected(String ratingValue, String ratedContentId);
	abstract void cdcjiDropLoadingScreen();

}
