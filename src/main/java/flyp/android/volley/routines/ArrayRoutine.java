package flyp.android.volley.routines;

import flyp.android.volley.backend.JsonArrayHandler;

/**
 * A routine whose calls answer with a JSON array.
 */
public abstract class ArrayRoutine extends Routine implements JsonArrayHandler.JsonArrayListener {

    public ArrayRoutine(RoutineListener listener) {
        super(listener);
    }
}
