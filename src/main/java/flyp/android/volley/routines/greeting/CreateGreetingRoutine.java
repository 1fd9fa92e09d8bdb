/*
 * Sends a greeting for one persona and slot to the backend, with this routine as the callback. The
 * reply goes through GreetingRoutines.store. That method parses it as a Greeting, writes it into
 * the slot through the greeting DAO, reloads the persona's greetings from the DAO into the
 * Greetings model, and returns 1. If the reply can't be parsed, it returns -1. That value is what
 * the listener receives.
 */
package flyp.android.volley.routines.greeting;

import android.content.Context;

import flyp.android.models.Greetings;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.storage.GreetingDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

/**
 * Saves a quick reply (a greeting slot) on the server, then on the device.
 */
public class CreateGreetingRoutine extends StringRoutine {

    private CreateGreetingListener listener;
    private VolleyBackend backend;
    private Greetings greetings;
    private GreetingDAO greetingDAO;
    private String personaId;
    /**
     * Kept as a string because the backend call takes it that way; the response handler parses it
     * to an int for storage.
     */
    private String slot;
    private Greeting greeting;

    public interface CreateGreetingListener extends RoutineListener {
        void onGreetingCreated(int response);
    }

    public CreateGreetingRoutine(Context ctx, CreateGreetingListener listener, VolleyBackend backend, Greetings greetings,
                                 GreetingDAO greetingDAO, String personaId, String slot, Greeting greeting) {
        super(listener);
        this.listener = listener;
        this.backend = backend;
        this.greetings = greetings;
        this.greetingDAO = greetingDAO;
        this.personaId = personaId;
        this.slot = slot;
        this.greeting = greeting;
    }

    public void run() {
        backend.createGreeting(this, personaId, slot, greeting);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        // slot must be a decimal integer string. For example, "2" is sent as "2" and stored as
        // slot 2; any other text makes Integer.parseInt throw NumberFormatException here.
        listener.onGreetingCreated(GreetingRoutines.store(response, personaId, Integer.parseInt(slot), greetingDAO, greetings));
    }
}
