/*
 * Sends a number and a system plan id to the backend to create a persona, with this routine as the
 * callback. A reply without a persona or an id goes to createPersonaError along with the call.
 * Otherwise the persona gets its extras from the plan DAO and file util and is created in storage.
 * Its greetings are saved when the reply includes them. The shared Greetings instance is then
 * reloaded for that id from the greeting DAO, and last the listener receives the persona.
 */
package flyp.android.volley.routines.persona;

import android.content.Context;

import flyp.android.models.Greetings;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

/**
 * Asks the server for a new persona on a plan (an empty number lets the server pick one) and stores
 * it with its greetings.
 */
public class CreatePersonaRoutine extends StringRoutine {

    private String number;
    private String systemPlanId;
    private VolleyBackend backend;
    private PersonaDAO personaDAO;
    private GreetingDAO greetingDAO;
    private PlanDAO planDAO;
    private FileUtil fileUtil;
    private CreatePersonaListener listener;

    public interface CreatePersonaListener extends RoutineListener {
        void createPersonaError(Call call);

        void personaCreated(Persona persona);
    }

    public CreatePersonaRoutine(String number, String systemPlanId, Context ctx, VolleyBackend backend,
                                PersonaDAO personaDAO, GreetingDAO greetingDAO, PlanDAO planDAO, FileUtil fileUtil,
                                CreatePersonaListener listener) {
        super(listener);
        this.number = number;
        this.systemPlanId = systemPlanId;
        this.backend = backend;
        this.personaDAO = personaDAO;
        this.greetingDAO = greetingDAO;
        this.planDAO = planDAO;
        this.fileUtil = fileUtil;
        this.listener = listener;
    }

    public void run() {
        backend.createPersona(this, number, systemPlanId);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        Persona persona = JsonParser.getObject(response, Persona.class);
        if (persona == null || persona.getId() == null) {
            listener.createPersonaError(call);
            return;
        }
        // The extras are added before personaDAO.create, so they are on the object when it is
        // stored.
        JsonParser.addPersonaExtras(persona, planDAO, fileUtil);
        personaDAO.create(persona);
        // A reply with no greetings skips saveAll, but the reload below still runs.
        if (persona.getGreetings() != null) greetingDAO.saveAll(persona.getId(), persona.getGreetings());
        // The cache is filled from the DAO, not from the reply, so it matches storage. With no
        // greetings in the reply, it gets whatever the DAO already holds for the id.
        Greetings.getInstance().setGreetings(persona.getId(), greetingDAO.getGreetings(persona.getId()));
        listener.personaCreated(persona);
    }
}
