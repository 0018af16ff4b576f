/*
 * Edits the annotation text of one content decoration. When isNew is true, the decoration is
 * provisional: closing the dialog without saving deletes it from the database and calls
 * noteDeleted. Saving stores the text and clears isNew before dismissing, so onDismiss keeps the
 * record. The Delete button asks for confirmation, deletes the record, clears the flag and
 * dismisses. Save stays disabled while the text is empty, and the keyboard's Send action triggers
 * the same save.
 */
package gov.pelraro.topical.fw.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import gov.pelraro.topical.fw.R;
import gov.pelraro.topical.fw.dal.DatabaseHelper;
import gov.pelraro.topical.fw.dal.Repo;
import gov.pelraro.topical.fw.models.ContentDecoration;

public class NoteDialog extends Dialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	private Context 			mCtx = null;
	private EditText 			mNoteText = null;
	private Button 			mSaveButton = null;
	private Button 			mDeleteButton = null;
	private NoteDialogListener	mListener = null;
	private ContentDecoration 	mContentDecoration = null;
	private Repo               mRepo=null;
    /**
     * True while the decoration is provisional. Save, the confirmed delete and the first automatic
     * delete each clear it.
     */
    private boolean isNew;
	
	public NoteDialog(Context context) {
		super(context);
		mCtx = context;
	}
	
	public NoteDialog(Context context, ContentDecoration contentDecoration, NoteDialogListener listener, boolean isNew) {
		this(context);
		mContentDecoration = contentDecoration;
		mListener = listener;
                this.isNew = isNew;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		this.setContentView(R.layout.dialog_note);

		DatabaseHelper helper = OpenHelperManager.getHelper(mCtx, DatabaseHelper.class);
		mRepo = new Repo(getContext(), helper);
		
		this.setTitle(mCtx.getResources().getString(R.string.note));
		this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ctxmenu_note);
		
		mNoteText = (EditText) findViewById(R.id.noteText);
		mSaveButton = (Button) findViewById(R.id.saveButton);
		// The text watcher is added after the existing annotation is filled in, so Save stays
		// disabled until the user changes the text.
		mSaveButton.setEnabled(false);
		mDeleteButton =(Button)findViewById(R.id.deleteButton);
		if (mContentDecoration != null) {
			mNoteText.setText(mContentDecoration.getAnnotation());
			// Places the cursor after the prefilled annotation.
			mNoteText.setSelection(mNoteText.getText().length());
		}
                // The dialog listens to its own cancel and dismiss events to discard a provisional
                // decoration.
                setOnCancelListener(this);
                setOnDismissListener(this);
		
		// Handle change events to enable/disable save button
		mNoteText.addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		    
		    @Override
		    public void afterTextChanged(Editable s) {
		        boolean isEmpty = s.length() == 0;
		        mSaveButton.setEnabled(!isEmpty);
		    } 
		});
		
		mNoteText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean retVal = false;
				// Send saves only while Save is enabled, meaning the text is non-empty. Otherwise
				// it returns false and leaves the action to default handling.
				if (actionId == EditorInfo.IME_ACTION_SEND && mSaveButton.isEnabled()) {
					doSave();
					retVal = true;
				}
				return retVal;
			}
		});
		
		mSaveButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSave();
			}
		});
        
		mDeleteButton.setOnClickListener(new android.view.View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mCtx)
               	 .setIcon(android.R.drawable.ic_dialog_alert)
               	 .setTitle(R.string.confirm_delete_title)
               	 .setMessage(R.string.confirm_delete_note_message)
               	 .setNegativeButton(R.string.no, null)
               	 .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                    	//delete routine
                    	delete();
                      	// The flag is cleared before dismiss so that onDismiss does not delete the
                      	// record a second time.
                      	isNew=false;
                      	dismiss();
                    	       
                    }

                })
                .show();	
			}
		});
		
	}

        @Override
        public void onStart(){
            super.onStart();

    		// Asks for the soft keyboard to be visible each time the dialog starts.
    		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        
        /**
         * Deletes from the database first and then notifies the listener, if one is set.
         */
        protected void delete(){
        	mRepo.ContentDecorations.delete(getContext(), mContentDecoration);
        	if (mListener !=null) {
				mListener.noteDeleted(mContentDecoration);
                        }
        }

        /**
         * Runs after every dismissal, including after save and after a confirmed delete. The isNew
         * flag decides whether the record is discarded.
         */
        public void onDismiss(DialogInterface dialog) {
                if (isNew) {
                    delete();
                        isNew=false;
                        
                }
        }

        public void onCancel(DialogInterface dialog) {
            if (isNew) {
                delete();
                    // A cancel is followed by a dismiss, so clearing the flag keeps onDismiss from
                    // deleting a second time.
                    isNew=false;
            }
        }
        
        protected void doSave() {
                // The text is stored as typed. The Save button and the Send action both require it
                // to be non-empty.
                mContentDecoration.setAnnotation(mNoteText.getText().toString());
                mRepo.ContentDecorations.save(mContentDecoration);
                // Clearing the flag before dismiss keeps onDismiss from deleting the record that
                // was just saved.
                isNew=false;
                dismiss();
        }
}
