/*
 * Updates a list of personas on the server one request at a time. run sends the persona at index
 * next and moves the index on. Each reply is parsed, given plan and file extras, saved locally,
 * and then calls run again. Once the index passes the end of the list, the listener gets status 1.
 * A reply that does not parse stops the chain with status -1.
 */
package flyp.android.volley.routines.persona;

import android.content.Context;

import flyp.android.pojo.persona.Persona;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.List;

/**
 * Sends each changed persona (name, status...) to the server, one after another, storing what the
 * server answers.
 */
public class UpdatePersonaRoutine extends StringRoutine {

    private VolleyBackend backend;
    private PersonaDAO personaDAO;
    private List<Persona> personas;
    private PlanDAO planDAO;
    private FileUtil fileUtil;
    private PersonaListener listener;
    /**
     * Index of the next persona to send; it only grows and is never reset, so one routine object
     * works through its list once.
     */
    private int next = 0;

    public interface PersonaListener extends RoutineListener {
        void onPersonaUpdated(int status);
    }

    /** Every caller passes true for the flag. */
    public UpdatePersonaRoutine(Context ctx, VolleyBackend backend, PersonaDAO personaDAO, List<Persona> personas,
                                PlanDAO planDAO, FileUtil fileUtil, boolean flag, PersonaListener listener) {
        super(listener);
        this.backend = backend;
        this.personaDAO = personaDAO;
        this.personas = personas;
        this.planDAO = planDAO;
        this.fileUtil = fileUtil;
        this.listener = listener;
    }

    public void run() {
        // With two personas: run sends index 0 (next becomes 1), the reply calls run and sends
        // index 1 (next becomes 2), and the next reply finds 2 not below 2 and reports 1. An empty
        // list reports 1 at once, with no request.
        if (next < personas.size()) backend.updatePersona(this, personas.get(next++));
        else listener.onPersonaUpdated(1);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        Persona persona = JsonParser.getObject(response, Persona.class);
        if (persona == null) {
            listener.onPersonaUpdated(-1);
            return;
        }
        // The next request is sent only after this save, so requests never overlap.
        personaDAO.update(JsonParser.addPersonaExtras(persona, planDAO, fileUtil));
        run();
    }
}
