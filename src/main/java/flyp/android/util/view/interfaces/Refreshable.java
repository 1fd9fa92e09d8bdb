package flyp.android.util.view.interfaces;

/**
 * Redraws itself when the selected number or the numbers' data have changed.
 */
public interface Refreshable {
    void onRefreshView();
}
