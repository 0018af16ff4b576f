/*
 * Host-activity callback receiving a chosen search result's URI and query.
 */
package gov.pelraro.topical.fw;

import android.net.Uri;

public interface SearchListener {
	public void searchLinkClicked(Uri contentURI, String query);
}
