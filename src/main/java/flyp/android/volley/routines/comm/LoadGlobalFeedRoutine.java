/*
 * Pulls the newest communications for one persona, or for all personas when none is given, stores
 * them and refreshes the in-memory model. The steps chain through callbacks in a fixed order. run
 * starts GetMostRecentComm, and onMostRecent then requests the matching feed. onStringResponse
 * hands the parsed response to SaveGlobalFeedTask. onGlobalFeedSaved either fetches hidden
 * contacts or finishes at once. end reloads the model and notifies the listener.
 */
package flyp.android.volley.routines.comm;

import android.os.AsyncTask;

import flyp.android.logging.Log;
import flyp.android.pojo.Duo;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.tasks.comm.GetMostRecentComm;
import flyp.android.tasks.comm.SaveGlobalFeedTask;
import flyp.android.util.text.DateTimeUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;
import flyp.android.volley.routines.contact.GetInvisibleContactsRoutine;

import java.util.List;

public class LoadGlobalFeedRoutine extends StringRoutine implements
        SaveGlobalFeedTask.SaveGlobalFeedListener, GetInvisibleContactsRoutine.GetInvisibleContactsListener,
        GetMostRecentComm.GetMostRecentCommListener {

    private static final String TAG = "LoadFeedRoutine";

    private VolleyBackend backend;
    private CommDAO commDAO;
    private ContactDAO contactDAO;
    private PersonaDAO personaDAO;
    private Persona persona;

    private LoadFeedListener listener;

    private Log log;
    private DateTimeUtil dateTimeUtil;

    public interface LoadFeedListener extends RoutineListener {
        public void onGlobalFeedLoaded();
    }

    public LoadGlobalFeedRoutine(VolleyBackend backend, Persona persona, PersonaDAO personaDAO,
                                 CommDAO commDAO, ContactDAO contactDAO, LoadFeedListener listener){

        super(listener);

        this.backend = backend;
        this.persona = persona;
        this.personaDAO = personaDAO;
        this.commDAO = commDAO;
        this.contactDAO = contactDAO;
        this.listener = listener;

        dateTimeUtil = DateTimeUtil.getInstance();
        log = Log.getInstance();
    }

    public void run(){

        log.d(TAG, "running");

        // A null persona leaves personaId null; every later step also reads a null persona as the
        // global feed.
        String personaId = null;
        if (persona != null) personaId = persona.getId();

        new GetMostRecentComm(commDAO, personaId, dateTimeUtil, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onMostRecent(int totalCount, long mostRecentTimestamp) {
        // The locally found newest timestamp goes with the request, and both feeds use the same
        // fixed flag and count; totalCount is not used.
        if (persona==null) backend.getGlobalFeed(this, mostRecentTimestamp, true, 40);
        else backend.getPersonaFeed(
                this, persona.getId(), mostRecentTimestamp, true, 40);

    }

    @Override
    public void onStringResponse(Call call, String response) {

        // Both feed calls share one save path, and responses to any other call fall through and do
        // nothing.
        switch (call){
            case GET_GLOBAL_FEED:
            case GET_PERSONA_FEED: {
                new SaveGlobalFeedTask(contactDAO, personaDAO, commDAO,
                        JsonParser.getCommunications(response), this)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    /**
     * Errors are ignored, so after a failed request end() is never reached and the listener hears
     * nothing.
     */
    @Override
    public void connectionError(Call call, String message) {
    }

    @Override
    public void onGlobalFeedSaved(int numSaved, List<Duo<String, String>> invisibleContacts) {
        // When saved communications refer to contacts that are not yet visible, those contacts are
        // fetched first, and end() then runs from onAllInvisibleContactsRetrieved instead.
        if (invisibleContacts.size()>0) {
            new GetInvisibleContactsRoutine(this, backend, invisibleContacts, personaDAO, contactDAO)
                    .run();
        } else end();
    }

    @Override
    public void onAllInvisibleContactsRetrieved() {
        end();
    }

    private void end(){

        // The model is reloaded only after saving and any contact fetch are done, so the listener
        // sees the new data.
        commDAO.loadModel((persona==null)?null:persona.getId(), contactDAO);

        if (listener!=null) listener.onGlobalFeedLoaded();

    }

}
