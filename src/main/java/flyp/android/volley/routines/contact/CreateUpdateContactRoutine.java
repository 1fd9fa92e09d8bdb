/*
 * Posts a persona's contact list, with a country code, to the backend and expects a JSON array
 * back. The parsed contacts are kept in a field and written to storage by a SaveContactsTask,
 * which calls this routine back when it finishes. Only then does the listener get status 1, plus
 * the group id and id of the first contact in the answer. An empty answer goes straight to
 * onCreateUpdateContactError and starts no task.
 */
package flyp.android.volley.routines.contact;

import android.os.AsyncTask;

import flyp.android.pojo.contact.Contact;
import flyp.android.storage.ContactDAO;
import flyp.android.tasks.contact.SaveContactsTask;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.JsonParser;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.ArrayRoutine;

import java.util.List;

import org.json.JSONArray;

/**
 * Sends one contact's numbers (a group) to the server and stores the contacts it answers with.
 * The listener gets the group id and id of the first of them.
 */
public class CreateUpdateContactRoutine extends ArrayRoutine implements SaveContactsTask.SaveContactsListener {

    private VolleyBackend backend;
    private List<Contact> contacts;
    private ContactDAO contactDAO;
    private String personaId;
    private String personaNumber;
    private String countryCode;
    private CreateContactListener listener;
    /**
     * Set in onJsonArrayResponse and read in onContactsSaved, so it has to hold the server's
     * contacts for as long as the save task runs.
     */
    private List<Contact> saved;

    public interface CreateContactListener extends RoutineListener {
        void onContactCreatedUpdated(int status, String groupId, String contactId);

        void onCreateUpdateContactError();
    }

    public CreateUpdateContactRoutine(VolleyBackend backend, List<Contact> contacts, ContactDAO contactDAO,
                                      String personaId, String personaNumber, String countryCode,
                                      CreateContactListener listener) {
        super(listener);
        this.backend = backend;
        this.contacts = contacts;
        this.contactDAO = contactDAO;
        this.personaId = personaId;
        this.personaNumber = personaNumber;
        this.countryCode = countryCode;
        this.listener = listener;
    }

    public void run() {
        backend.createUpdateContacts(this, personaId, countryCode, contacts);
    }

    @Override
    public void onJsonArrayResponse(Call call, JSONArray response) {
        saved = JsonParser.getContacts(response);
        // Checking for an empty list first keeps onContactsSaved from reading element 0 of an
        // empty list. THREAD_POOL_EXECUTOR lets the save run alongside other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        if (saved.isEmpty()) listener.onCreateUpdateContactError();
        else new SaveContactsTask(personaId, personaNumber, contactDAO, saved, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onContactsSaved(int numSaved) {
        // numSaved is not consulted. The ids come from the first parsed contact, so for an answer
        // [A, B] the listener receives A's group id and A's id.
        listener.onContactCreatedUpdated(1, saved.get(0).getGroupId(), saved.get(0).getId());
    }
}
