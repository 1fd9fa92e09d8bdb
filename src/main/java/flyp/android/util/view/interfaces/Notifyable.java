package flyp.android.util.view.interfaces;

/**
 * Shows a text it is handed; a null text means there is nothing to show.
 */
public interface Notifyable {
    void onNotify(String text);
}
