package flyp.android.volley.routines.startup;

import flyp.android.volley.routines.Routine.RoutineListener;

/**
 * Holds the listener of the start-up checks; the Kotlin splash (splash.*) runs those checks now.
 */
public final class StartupRoutine {

    public interface StartupListener extends RoutineListener {
        void startupFinished(boolean isNew);

        void upgradeRequired();
    }

    private StartupRoutine() {
    }
}
