/*
 * Walks a list of (persona id, contact id) pairs, requesting one contact at a time from the
 * backend and storing each usable answer through the contact DAO. The next field is a cursor over
 * the list. The success handler and the error handler both call run() again, so every answer, good
 * or bad, starts the next request. Once the cursor passes the end, the listener is told everything
 * was retrieved; with an empty list that happens on the first run().
 */
package flyp.android.volley.routines.contact;

import flyp.android.pojo.Duo;
import flyp.android.pojo.contact.Contact;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.List;

/**
 * Fetches, one after another, the contacts that messages name but the device lacks, and stores
 * them. A contact that can't be had is skipped, so the listener always hears the end.
 */
public class GetInvisibleContactsRoutine extends StringRoutine {

    private VolleyBackend backend;
    private List<Duo<String, String>> invisibleContacts;
    private ContactDAO contactDAO;
    private GetInvisibleContactsListener listener;
    /**
     * Incremented before the request goes out, so when a callback re-enters run() it moves on to
     * the following pair instead of repeating this one.
     */
    private int next = 0;

    public interface GetInvisibleContactsListener extends RoutineListener {
        void onAllInvisibleContactsRetrieved();
    }

    /** Each pair is (personaId, contactId). */
    public GetInvisibleContactsRoutine(GetInvisibleContactsListener listener, VolleyBackend backend,
                                       List<Duo<String, String>> invisibleContacts, PersonaDAO personaDAO,
                                       ContactDAO contactDAO) {
        super(listener);
        this.backend = backend;
        this.invisibleContacts = invisibleContacts;
        this.contactDAO = contactDAO;
        this.listener = listener;
    }

    public void run() {
        if (next < invisibleContacts.size()) {
            Duo<String, String> ids = invisibleContacts.get(next++);
            // val1 is the persona id and val2 the contact id, the order given in the constructor's
            // note.
            backend.getContact(this, ids.val1, ids.val2);
        } else listener.onAllInvisibleContactsRetrieved();
    }

    @Override
    public void onStringResponse(Call call, String response) {
        Contact contact = JsonParser.getObject(response, Contact.class);
        // An answer with no contact or no id is skipped rather than stored, and the chain still
        // continues.
        if (contact != null && contact.getId() != null) contactDAO.update(contact);
        run();
    }

    @Override
    public void onErrorResponse(Call call, String footer) {
        super.onErrorResponse(call, footer);
        // Continuing after the superclass's handling stops one failure from ending the walk. For
        // three pairs where the second fails, the third is still requested and the listener still
        // hears the end.
        run();
    }
}
