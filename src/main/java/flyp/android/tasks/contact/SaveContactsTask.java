/*
 * Stores a persona's contacts off the UI thread. It skips any contact whose number equals the
 * persona's own number string exactly. Contacts without a persona id get the given one, and each
 * remaining contact is written through the DAO. The listener gets the number written.
 */
package flyp.android.tasks.contact;

import android.os.AsyncTask;

import flyp.android.pojo.contact.Contact;
import flyp.android.storage.ContactDAO;

import java.util.List;

/**
 * Stores a persona's contacts, leaving out any entry for the persona's own number.
 */
public class SaveContactsTask extends AsyncTask<Void, Void, Integer> {

    private String personaId;
    private String personaNumber;
    private ContactDAO contactDAO;
    private List<Contact> contacts;
    private SaveContactsListener listener;

    public SaveContactsTask(String personaId, String personaNumber, ContactDAO contactDAO,
                            List<Contact> contacts, SaveContactsListener listener) {
        this.personaId = personaId;
        this.personaNumber = personaNumber;
        this.contactDAO = contactDAO;
        this.contacts = contacts;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int numSaved = 0;
        for (Contact contact : contacts) {
            // The match is an exact string compare, so the same number in another format is still
            // stored. A contact with no number is always stored.
            if (contact.getNumber() != null && contact.getNumber().equals(personaNumber)) continue;
            // A persona id already on the contact is kept, not overwritten.
            if (contact.getPersonaId() == null) contact.setPersonaId(personaId);
            contactDAO.update(contact);
            numSaved++;
        }
        // Skipped entries are not counted.
        return numSaved;
    }

    @Override
    protected void onPostExecute(Integer numSaved) {
        listener.onContactsSaved(numSaved);
    }

    public interface SaveContactsListener {
        void onContactsSaved(int numSaved);
    }
}
