/*
 * Saves a batch of feed comms off the UI thread. A comm whose persona is not stored is skipped and
 * not counted. While saving, the task collects each referenced contact id that has no stored
 * contact, paired with the persona of the first comm naming it. The saved count and those pairs go
 * to the listener, which may be null.
 */
package flyp.android.tasks.comm;

import android.os.AsyncTask;

import flyp.android.pojo.Duo;
import flyp.android.pojo.comm.Communication;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves the feed's comms of stored personas, and lists (personaId, contactId) of those whose
 * contact is not stored yet.
 */
public class SaveGlobalFeedTask extends AsyncTask<Void, Void, Integer> {

    private ContactDAO contactDAO;
    private PersonaDAO personaDAO;
    private CommDAO commDAO;
    private List<Communication> comms;
    private SaveGlobalFeedListener listener;
    /**
     * Filled in doInBackground and read in onPostExecute, since the task's result carries only the
     * count.
     */
    private List<Duo<String, String>> invisibleContacts = new ArrayList<>();

    public SaveGlobalFeedTask(ContactDAO contactDAO, PersonaDAO personaDAO, CommDAO commDAO,
                              List<Communication> comms, SaveGlobalFeedListener listener) {
        this.contactDAO = contactDAO;
        this.personaDAO = personaDAO;
        this.commDAO = commDAO;
        this.comms = comms;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int numSaved = 0;
        // Contact ids already placed in invisibleContacts. For example, comms naming unknown
        // contact A twice and known contact B once yield one pair, for A.
        List<String> listed = new ArrayList<>();
        for (Communication comm : comms) {
            if (personaDAO.getPersonaforId(comm.getPersonaId()) == null) continue;
            commDAO.save(comm);
            numSaved++;
            String contactId = comm.getContactId();
            // The cheap list check runs before the DAO lookup, so each unknown contact is queried
            // only once. Comms without a contact id are saved but never listed.
            if (contactId != null && !listed.contains(contactId) && contactDAO.getContactforId(contactId) == null) {
                listed.add(contactId);
                invisibleContacts.add(new Duo<>(comm.getPersonaId(), contactId));
            }
        }
        return numSaved;
    }

    @Override
    protected void onPostExecute(Integer numSaved) {
        // A null listener is allowed: the comms are still saved.
        if (listener != null) listener.onGlobalFeedSaved(numSaved, invisibleContacts);
    }

    /** Implement either form; the task calls the two-argument one. */
    public interface SaveGlobalFeedListener {
        /**
         * The default forwards to the no-argument form, so a listener that overrides only that one
         * is still notified.
         */
        default void onGlobalFeedSaved(int numSaved, List<Duo<String, String>> invisibleContacts) {
            onGlobalFeedSaved();
        }

        default void onGlobalFeedSaved() {
        }
    }
}
