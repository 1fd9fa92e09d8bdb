/*
 * Runs sign-up as two backend calls that share this object as their callback. run sends the
 * client's validation code, the PIN and the number stored under "MDN". The CREATE_USER reply sets
 * the user id and token on the client, saves it and requests the personas. The second reply is
 * parsed into personas, which SavePersonasTask stores on a pool thread before onPersonasSaved
 * tells the listener. A parse failure at either stage reports connectionError with an empty
 * message and ends the chain.
 */
package flyp.android.volley.routines.startup;

import android.content.Context;
import android.os.AsyncTask;

import flyp.android.pojo.Client;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.ClientDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PreferenceManager;
import flyp.android.tasks.persona.SavePersonasTask;
import flyp.android.util.text.MDNUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the user in with the PIN the text message carried, then fetches and saves the user's
 * personas before telling the listener.
 */
public class CreateUserRoutine extends StringRoutine implements SavePersonasTask.SavePersonasListener {

    private VolleyBackend backend;
    private PersonaDAO personaDAO;
    private ContactDAO contactDAO;
    private GreetingDAO greetingDAO;
    private PreferenceManager prefs;
    private String pin;
    private Client client;
    private CreateUserListener listener;

    public interface CreateUserListener extends RoutineListener {
        void userCreated();
    }

    public CreateUserRoutine(Context ctx, CreateUserListener listener, VolleyBackend backend, PersonaDAO personaDAO,
                             ContactDAO contactDAO, GreetingDAO greetingDAO, PreferenceManager prefs, String pin,
                             Client client, MDNUtil mdnUtil) {
        super(listener);
        this.listener = listener;
        this.backend = backend;
        this.personaDAO = personaDAO;
        this.contactDAO = contactDAO;
        this.greetingDAO = greetingDAO;
        this.prefs = prefs;
        this.pin = pin;
        this.client = client;
    }

    public void run() {
        backend.createUser(this, client.getValidationCode(), pin, prefs.getString("MDN"));
    }

    @Override
    public void onStringResponse(Call call, String response) {
        // One callback serves both stages: the call value picks the stage, and any call other than
        // CREATE_USER is taken as the personas reply.
        if (call == Call.CREATE_USER) {
            try {
                JSONObject user = new JSONObject(response);
                // getString throws JSONException when a key is missing. If only authToken is
                // missing, the user id has already been set on the in-memory client, but it is not
                // saved.
                client.setUserId(user.getString("userId"));
                client.setAuthToken(user.getString("authToken"));
            } catch (JSONException e) {
                listener.connectionError(call, "");
                return;
            }
            // The client is saved with its id and token before the personas request is sent.
            new ClientDAO().updateClient(client);
            backend.fetchPersonas(this);
        } else {
            List<Persona> personas = JsonParser.getPersonas(response);
            // Only null counts as failure. THREAD_POOL_EXECUTOR runs the save in parallel with
            // other AsyncTasks instead of in the default serial queue.
            if (personas == null) listener.connectionError(call, "");
            else new SavePersonasTask(personaDAO, greetingDAO, contactDAO, personas, this)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPersonasSaved(int result) {
        // Called by SavePersonasTask when it finishes, this is the last step of the chain.
        listener.userCreated();
    }
}
