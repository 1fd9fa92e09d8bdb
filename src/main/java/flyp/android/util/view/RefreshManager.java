package flyp.android.util.view;

import flyp.android.util.view.interfaces.Refreshable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells every registered screen part to redraw, e.g. after another number is chosen. Listeners
 * are keyed by tag, so registering again under the same tag replaces the earlier one.
 */
public class RefreshManager {
    private static RefreshManager instance;
    private final Map<String, Refreshable> listeners = new LinkedHashMap<>();

    public static RefreshManager getInstance() {
        if (instance == null) {
            instance = new RefreshManager();
        }
        return instance;
    }

    public void addListener(String tag, Refreshable listener) {
        listeners.put(tag, listener);
    }

    /** Removes the listener, if it is still the one registered under the tag. */
    public void removeListener(String tag, Refreshable listener) {
        if (listeners.get(tag) == listener) listeners.remove(tag);
    }

    public void notifyListeners() {
        // a copy, as a listener may register another while being told
        for (Refreshable listener : new ArrayList<>(listeners.values())) {
            listener.onRefreshView();
        }
    }
}
