package flyp.android.util.text;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.EditText;

/**
 * Styles views in the persona's colour.
 */
public class StyleUtil {
    private static StyleUtil instance;
    private final Resources resources;

    private StyleUtil(Resources resources) {
        this.resources = resources;
    }

    public static StyleUtil getInstance(Resources resources) {
        if (instance == null) instance = new StyleUtil(resources);
        return instance;
    }

    /**
     * Gives the text cursor the colour, 2dp wide (Android 10 and later; earlier keeps the theme's).
     */
    public void setCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        cursor.setSize((int) (2 * resources.getDisplayMetrics().density), 0);
        editText.setTextCursorDrawable(cursor);
    }
}
