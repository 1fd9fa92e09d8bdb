/*
 * run sends the delete request with this routine as the listener. When the server answers,
 * onStringResponse removes the contact's rows from both CommDAOs and then tells the listener. A
 * failure goes through Routine.onErrorResponse to the same listener, treated as a RoutineListener,
 * and leaves local rows untouched.
 */
package flyp.android.volley.routines.comm;

import flyp.android.storage.CommDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

/**
 * Deletes the conversation with a contact on the server, then from both local comm tables.
 */
public class DeleteConversationRoutine extends StringRoutine {

    private VolleyBackend backend;
    private String personaId;
    private String contactId;
    private CommDAO commContactDAO;
    private CommDAO commGlobalDAO;
    private DeleteConversationListener listener;

    public interface DeleteConversationListener extends RoutineListener {
        void onConversationDeleted(int status);
    }

    public DeleteConversationRoutine(VolleyBackend backend, String personaId, String contactId, CommDAO commContactDAO,
                                     CommDAO commGlobalDAO, DeleteConversationListener listener) {
        super(listener);
        this.backend = backend;
        this.personaId = personaId;
        this.contactId = contactId;
        this.commContactDAO = commContactDAO;
        this.commGlobalDAO = commGlobalDAO;
        this.listener = listener;
    }

    public void run() {
        backend.deleteConversation(this, personaId, contactId);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        // Local rows are removed only after an answer arrives. The body is not read, so any answer
        // delivered here counts as success.
        commContactDAO.deleteAllForContactId(contactId);
        commGlobalDAO.deleteAllForContactId(contactId);
        // Reports status 1 every time, once both tables are cleared.
        listener.onConversationDeleted(1);
    }
}
