package flyp.android.volley.routines;

import flyp.android.volley.backend.Call;

/**
 * Base of the routines: holds the listener that hears of failed calls.
 */
public abstract class Routine {

    public interface RoutineListener {
        void connectionError(Call call, String message);
    }

    protected RoutineListener routineListener;

    protected Routine(RoutineListener listener) {
        this.routineListener = listener;
    }

    /** Passes a failed call on to the listener. */
    public void onErrorResponse(Call call, String footer) {
        if (routineListener != null) routineListener.connectionError(call, footer);
    }
}
