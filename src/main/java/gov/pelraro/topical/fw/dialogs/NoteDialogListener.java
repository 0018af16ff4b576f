/*
 * Callbacks for note dialog outcomes. NoteDialog calls noteDeleted after removing the decoration
 * from the database.
 */
package gov.pelraro.topical.fw.dialogs;

import gov.pelraro.topical.fw.models.ContentDecoration;

public interface NoteDialogListener {
	public void noteSaved(ContentDecoration contentDecoration);
        public void noteDeleted(ContentDecoration contentDecoration);
}
