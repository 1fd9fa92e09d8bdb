package flyp.android.volley.routines;

import flyp.android.volley.backend.StringHandler;

/**
 * A routine whose calls answer with text.
 */
public abstract class StringRoutine extends Routine implements StringHandler.StringListener {

    public StringRoutine(RoutineListener listener) {
        super(listener);
    }
}
