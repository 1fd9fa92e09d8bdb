/*
 * Uploads a WAV file along with its Greeting object for slot 0 of one persona, with this routine
 * as the callback. The server's reply goes through GreetingRoutines.store. That method saves the
 * returned greeting to slot 0, refreshes the persona's greetings in the Greetings model, and
 * returns 1, or -1 if the reply can't be parsed. If building the upload throws an IOException, the
 * listener gets -1 at once from run().
 */
package flyp.android.volley.routines.greeting;

import flyp.android.models.Greetings;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.storage.GreetingDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.io.File;
import java.io.IOException;

/**
 * Uploads a recorded voicemail greeting (slot 0) and stores the greeting the server answers with.
 */
public class UploadGreetingRoutine extends StringRoutine {

    private UploadGreetingListener listener;
    private VolleyBackend backend;
    private String personaId;
    private GreetingDAO greetingDAO;
    private Greeting greeting;
    private Greetings greetings;
    /**
     * The recorded audio that is sent with the greeting.
     */
    private File wav;

    public interface UploadGreetingListener extends RoutineListener {
        void onGreetingUploaded(int result);
    }

    public UploadGreetingRoutine(UploadGreetingListener listener, VolleyBackend backend, String personaId,
                                 GreetingDAO greetingDAO, Greeting greeting, Greetings greetings, File wav) {
        super(listener);
        this.listener = listener;
        this.backend = backend;
        this.personaId = personaId;
        this.greetingDAO = greetingDAO;
        this.greeting = greeting;
        this.greetings = greetings;
        this.wav = wav;
    }

    public void run() {
        try {
            // The slot string "0" must match the slot 0 passed to store in the response handler.
            backend.uploadGreeting(this, personaId, "0", greeting, wav);
        } catch (IOException e) {
            // An IOException from preparing the upload is reported with the same -1 code as an
            // unreadable reply.
            listener.onGreetingUploaded(-1);
        }
    }

    @Override
    public void onStringResponse(Call call, String response) {
        listener.onGreetingUploaded(GreetingRoutines.store(response, personaId, 0, greetingDAO, greetings));
    }
}
