/*
 * Wraps InputMethodManager calls that show and hide the soft keyboard, plus a blank-string check.
 */
package io.midavik.pod.util;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtil {

    /**
     * Flips the keyboard between shown and hidden; SHOW_FORCED keeps a shown keyboard up until it
     * is hidden explicitly.
     */
    public static void toggleKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager)
                activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Hides through the field's window token; a null field is ignored.
     */
    public static void hideKeyboard(EditText editText) {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Blank means null, the literal text null in any case, or whitespace only.
     */
    public static boolean isBlank(String value) {
        return value == null || "null".equalsIgnoreCase(value) || value.trim().length() == 0;
    }
}
