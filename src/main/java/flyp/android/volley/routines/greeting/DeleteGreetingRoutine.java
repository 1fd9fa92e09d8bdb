/*
 * Asks the backend to delete the greeting in slot 0 for one persona, with this routine as the
 * callback. The reply, the greeting now in that slot, goes through GreetingRoutines.store. That
 * method writes it to slot 0 through the DAO and reloads the persona's entry in the Greetings
 * model. The listener receives store's result: 1 on success, -1 when the reply can't be parsed.
 */
package flyp.android.volley.routines.greeting;

import android.content.Context;

import flyp.android.models.Greetings;
import flyp.android.storage.GreetingDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

/**
 * Deletes the custom voicemail greeting (slot 0); the server answers with the greeting that
 * takes its place, which is stored.
 */
public class DeleteGreetingRoutine extends StringRoutine {

    private DeleteGreetingListener listener;
    private VolleyBackend backend;
    private GreetingDAO greetingDAO;
    private Greetings greetings;
    private String personaId;

    public interface DeleteGreetingListener extends RoutineListener {
        void onGreetingDeleted(int result);
    }

    public DeleteGreetingRoutine(Context ctx, DeleteGreetingListener listener, VolleyBackend backend,
                                 GreetingDAO greetingDAO, Greetings greetings, String personaId) {
        super(listener);
        this.listener = listener;
        this.backend = backend;
        this.greetingDAO = greetingDAO;
        this.greetings = greetings;
        this.personaId = personaId;
    }

    public void run() {
        // The slot "0" sent here must match the 0 passed to store below, so the greeting the
        // server returns replaces the one that was deleted.
        backend.deleteGreeting(this, personaId, "0");
    }

    @Override
    public void onStringResponse(Call call, String response) {
        // Nothing is stored when the reply can't be parsed, and the listener gets -1.
        listener.onGreetingDeleted(GreetingRoutines.store(response, personaId, 0, greetingDAO, greetings));
    }
}
