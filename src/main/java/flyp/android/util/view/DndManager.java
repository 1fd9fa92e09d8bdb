package flyp.android.util.view;

import flyp.android.util.view.interfaces.DndToggled;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tells every registered listener that a do-not-disturb status changed. Listeners are keyed by
 * tag, so registering again under the same tag replaces the earlier one.
 */
public class DndManager {
    private static DndManager instance;
    private final Map<String, DndToggled> listeners = new LinkedHashMap<>();

    public static DndManager getInstance() {
        if (instance == null) {
            instance = new DndManager();
        }
        return instance;
    }

    public void addListener(String tag, DndToggled listener) {
        listeners.put(tag, listener);
    }

    public void notifyListeners() {
        // a copy, as a listener may register another while being told
        for (DndToggled listener : new ArrayList<>(listeners.values())) {
            listener.onDndToggled();
        }
    }
}
