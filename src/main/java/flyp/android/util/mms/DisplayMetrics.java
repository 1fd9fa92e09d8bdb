package flyp.android.util.mms;

/**
 * The screen's metrics, filled in by the conversation screen, for sizing pictures.
 */
public class DisplayMetrics extends android.util.DisplayMetrics {
    private static final DisplayMetrics instance = new DisplayMetrics();

    public static DisplayMetrics getInstance() {
        return instance;
    }

    private DisplayMetrics() {
        setToDefaults();
    }
}
