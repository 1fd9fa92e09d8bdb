/*
 * Requests the communications between one persona and one contact from the backend, passing this
 * routine as the callback that receives the string reply. When the reply arrives, it is parsed
 * into a list of communications. Each one is saved through the comm DAO, then the whole list goes
 * to the listener. run() starts the request, and the ids given to the constructor fix which feed
 * is fetched.
 */
package flyp.android.volley.routines.comm;

import flyp.android.pojo.comm.Communication;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.List;

/**
 * Fetches the conversation with one contact, stores it and hands it to the listener.
 */
public class LoadContactFeedRoutine extends StringRoutine {

    private CommDAO commContactDAO;
    private VolleyBackend backend;
    private String personaId;
    private String contactId;
    private LoadContactFeedRoutineListener listener;

    public interface LoadContactFeedRoutineListener extends RoutineListener {
        void onContactFeedLoaded(int status, List<Communication> comList);
    }

    public LoadContactFeedRoutine(PersonaDAO personaDAO, ContactDAO contactDAO, CommDAO commContactDAO,
                                  VolleyBackend backend, String personaId, String contactId,
                                  LoadContactFeedRoutineListener listener) {
        super(listener);
        this.commContactDAO = commContactDAO;
        this.backend = backend;
        this.personaId = personaId;
        this.contactId = contactId;
        this.listener = listener;
    }

    public void run() {
        backend.getContactFeed(this, personaId, contactId);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        List<Communication> comms = JsonParser.getCommunications(response);
        // Saving comes before the listener call, so a listener that reads storage already finds
        // these communications; an empty list saves nothing.
        for (Communication comm : comms) commContactDAO.save(comm);
        // This handler has no failure branch: the listener always receives status 1 with the
        // parsed list, including an empty one.
        listener.onContactFeedLoaded(1, comms);
    }
}
