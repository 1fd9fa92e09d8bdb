package flyp.android.util.feature;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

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

    /** Hides the keyboard from the given field, and keeps it hidden when the window is shown again. */
    public static void closeAndHide(Activity activity, Window window, EditText field) {
        inputMethodManager(activity).hideSoftInputFromWindow(field.getWindowToken(), 0);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private static InputMethodManager inputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
