/*
 * Wraps android.util.Log in one shared instance. Every method passes its message through
 * String.valueOf, so a null message logs as "null". The one-argument e method uses the fixed tag.
 */
package flyp.android.logging;

/**
 * The app's logger: one shared instance writing to the platform log.
 */
public class Log {
    private static final String TAG = "Flyp";
    private static final Log instance = new Log();

    public static Log getInstance() {
        return instance;
    }

    public void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public void d(String tag, String msg, Throwable t) {
        android.util.Log.d(tag, String.valueOf(msg), t);
    }

    /**
     * The throwable's toString becomes the message and its stack trace is logged after it.
     */
    public void e(Throwable t) {
        android.util.Log.e(TAG, String.valueOf(t), t);
    }

    public void e(String tag, Throwable t) {
        android.util.Log.e(tag, String.valueOf(t), t);
    }

    public void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
    }
}
