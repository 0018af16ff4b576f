/*
 * Offers five image buttons for choosing a font size and marks the current size with a selected
 * drawable. A tap reports the button's tag string to the listener, marks that button and closes
 * the dialog. The current size is a decimal string, and size n maps to the button at index n-1.
 */
package gov.pelraro.topical.fw.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import gov.pelraro.topical.fw.R;

public class FontSizeDialog extends Dialog {

	/**
	 * The three arrays are parallel: index i gives a button id, its normal drawable and its
	 * selected drawable.
	 */
	private static final int[] fontSizeButtons = new int[] {
		R.id.fontSize1,
		R.id.fontSize2,
		R.id.fontSize3,
		R.id.fontSize4,
		R.id.fontSize5
	};
	
	private static final int[] fontSizeDrawables = new int[] {
		R.drawable.font_size_1,
		R.drawable.font_size_2,
		R.drawable.font_size_3,
		R.drawable.font_size_4,
		R.drawable.font_size_5
	};
	
	private static final int[] fontSizeSelectedDrawables = new int[] {
		R.drawable.font_size_1_selected,
		R.drawable.font_size_2_selected,
		R.drawable.font_size_3_selected,
		R.drawable.font_size_4_selected,
		R.drawable.font_size_5_selected
	};
	
	/**
	 * Must parse as an integer, or updateButtons throws NumberFormatException. A value outside 1
	 * to 5, such as "7", leaves every button unselected.
	 */
	private String mCurrentFontSize;
	private FontSizeDialogListener mListener = null;
	private Context mCtx;
	
	public FontSizeDialog(Context context, String currentFontSize, FontSizeDialogListener listener) {
		super(context);
		
		mListener = listener;
		mCurrentFontSize = currentFontSize;
		mCtx = context;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.font_size_selection);
		
		// Set onclick handlers
		for (int id : fontSizeButtons) {
			// The same listener serves all five buttons. The tapped view tells them apart.
			findViewById(id).setOnClickListener(mOnClickListener);
		}
		
		updateButtons();
	}
	
	/**
	 * Field initialisers run during construction, so this listener already exists when onCreate
	 * attaches it.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setFontSize(v);
		}
	};
	
	public void setFontSize(View v) {
		// The button's tag, set in the layout, is the size string. A button without a tag is
		// ignored and the dialog stays open.
		String selectedFontSize = (String) v.getTag();
		
		if (selectedFontSize != null) {
			// Notify listener that font size has changed
			if (mListener != null)
				mListener.fontSizeSelected(selectedFontSize);
			
			mCurrentFontSize = selectedFontSize;
			updateButtons();
			dismiss();
		}
	}
	
	private void updateButtons() {
		// Example: "3" gives index 2, so the third button gets its selected drawable and the
		// others get their normal ones.
		int selected = Integer.parseInt(mCurrentFontSize) - 1;
		
		for (int i = 0; i < fontSizeButtons.length; i++) {
			int buttonID = fontSizeButtons[i];
			ImageButton btn = (ImageButton) findViewById(buttonID);
			int resID = (selected == i) ? fontSizeSelectedDrawables[i] : fontSizeDrawables[i];
			btn.setImageDrawable(mCtx.getResources().getDrawable(resID));
		}
	}
}
