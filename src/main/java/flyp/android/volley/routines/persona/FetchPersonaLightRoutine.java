/*
 * Requests a single persona by id from the backend, with this routine as the callback. A parsed
 * reply gets its extras from the plan DAO and file util, and the object that method returns is
 * written with personaDAO.update. The listener is called in every case with whatever was parsed,
 * so it receives null when the reply can't be read, and nothing is written.
 */
package flyp.android.volley.routines.persona;

import flyp.android.pojo.persona.Persona;
import flyp.android.storage.PersonaDAO;
import flyp.android.storage.PlanDAO;
import flyp.android.util.file.FileUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

/**
 * Refreshes one persona from the server and stores it; the listener gets null when the answer
 * can't be read.
 */
public class FetchPersonaLightRoutine extends StringRoutine {

    private VolleyBackend backend;
    private String personaId;
    private PersonaDAO personaDAO;
    private PlanDAO planDAO;
    private FileUtil fileUtil;
    private FetchPersonaListener listener;

    public interface FetchPersonaListener extends RoutineListener {
        void onPersonaFetched(Persona persona);
    }

    public FetchPersonaLightRoutine(VolleyBackend backend, String personaId, PersonaDAO personaDAO, PlanDAO planDAO,
                                    FileUtil fileUtil, FetchPersonaListener listener) {
        super(listener);
        this.backend = backend;
        this.personaId = personaId;
        this.personaDAO = personaDAO;
        this.planDAO = planDAO;
        this.fileUtil = fileUtil;
        this.listener = listener;
    }

    public void run() {
        backend.fetchPersonaLight(this, personaId);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        Persona persona = JsonParser.getObject(response, Persona.class);
        // Only a null parse skips the update; unlike in CreatePersonaRoutine, the id is not
        // checked before storing.
        if (persona != null) personaDAO.update(JsonParser.addPersonaExtras(persona, planDAO, fileUtil));
        // Called after any update, so a listener that reads storage sees the refreshed persona.
        listener.onPersonaFetched(persona);
    }
}
