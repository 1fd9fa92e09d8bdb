package flyp.android.volley.routines.startup;

import flyp.android.volley.routines.Routine.RoutineListener;

/**
 * Holds the listener that routes an existing user; splash.ExistingUserInteractor does the work now.
 */
public final class ExistingUserRoutine {

    public interface ExistingUserListener extends RoutineListener {
        void startMain();

        void startSelectNumber();

        void startSystemPlans();

        void startStripePurchase(String personaId);
    }

    private ExistingUserRoutine() {
    }
}
