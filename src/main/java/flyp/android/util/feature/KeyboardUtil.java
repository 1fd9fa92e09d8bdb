package flyp.android.util.feature;

import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardUtil {

    public static void openKeyboard(View field) {
        field.requestFocus();
        inputMethodManager(field.getContext()).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Hides the keyboard from the window's focused view, if it has one. */
    public static void closeKeyboard(Window window) {
        View focused = window.getCurrentFocus();
        if (focused != null) {
            inputMethodManager(focused.getContext()).hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    private static InputMethodManager inputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
