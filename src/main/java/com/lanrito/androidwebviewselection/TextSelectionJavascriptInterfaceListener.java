/*
 * Declares five callbacks an implementer receives: selection mode starting and ending, selection
 * changes with handle and rectangle data, errors, and content width.
 */
package com.lanrito.androidwebviewselection;

import org.json.JSONObject;

public interface TextSelectionJavascriptInterfaceListener {
    void tsjiStartSelectionMode();
    void tsjiSelectionChanged(String handleLeft, String handleRight, String handleRect, boolean animated, JSONObject selectionRect);
    void tsjiEndSelectionMode();
    void tsjiJSError(String error);
    void tsjiSetContentWidth(float contentWidth);
}
