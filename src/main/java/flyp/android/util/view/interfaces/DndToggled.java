package flyp.android.util.view.interfaces;

/**
 * Told when a number's do-not-disturb status has changed.
 */
public interface DndToggled {
    void onDndToggled();
}
