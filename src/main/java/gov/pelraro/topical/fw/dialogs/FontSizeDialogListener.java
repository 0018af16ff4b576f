/*
 * Callback that receives the tag string of the font size button the user tapped.
 */
package gov.pelraro.topical.fw.dialogs;

public interface FontSizeDialogListener {
	public void fontSizeSelected(String fontSize);
}
