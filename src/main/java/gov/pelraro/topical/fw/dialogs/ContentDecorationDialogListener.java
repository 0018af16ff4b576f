/*
 * Callbacks from ContentDecorationDialog for a tapped decoration and for one whose deletion the
 * user confirmed.
 */
package gov.pelraro.topical.fw.dialogs;

import gov.pelraro.topical.fw.models.ContentDecoration;

public interface ContentDecorationDialogListener {
	public void contentDecorationSelected(ContentDecoration contentDecoration);
	public void contentDecorationDeleted(ContentDecoration contentDecoration);
}
