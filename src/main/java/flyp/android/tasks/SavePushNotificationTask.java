/*
 * Saves a push notification off the UI thread and reports the outcome to a listener on the UI
 * thread. doInBackground gives result 0 and writes nothing when the contact's persona is not
 * stored. Otherwise it stores the contact if it is not yet known. It then writes the record into
 * both comm tables and flags the global feed for a resync, returning 1. onPostExecute hands that
 * result and the notification to the listener.
 */
package flyp.android.tasks;

import android.os.AsyncTask;

import flyp.android.models.GlobalFeed;
import flyp.android.pojo.PushNotification;
import flyp.android.pojo.comm.Communication;
import flyp.android.pojo.contact.Contact;
import flyp.android.storage.CommDAO;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.util.text.DateTimeUtil;

/**
 * Stores what a push brings for a stored persona: its contact when not yet known, and its record
 * in the conversation list and in the contact's conversation, which marks the list for fetching
 * again. 1 when stored, 0 otherwise.
 */
public class SavePushNotificationTask extends AsyncTask<Void, Void, Integer> {

    private PushNotification notification;
    private PersonaDAO personaDAO;
    private ContactDAO contactDAO;
    /**
     * Two CommDAO instances are kept: one for the conversation list, one for the per-contact
     * conversation.
     */
    private CommDAO commGlobalDAO;
    private CommDAO commContactDAO;
    private SavePushListener listener;

    public SavePushNotificationTask(PushNotification notification, PersonaDAO personaDAO, ContactDAO contactDAO,
                                    CommDAO commGlobalDAO, CommDAO commContactDAO, DateTimeUtil dateTimeUtil,
                                    SavePushListener listener) {
        this.notification = notification;
        this.personaDAO = personaDAO;
        this.contactDAO = contactDAO;
        this.commGlobalDAO = commGlobalDAO;
        this.commContactDAO = commContactDAO;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        Contact contact = notification.getContact();
        // The persona check comes first, so a push for an unknown persona leaves every table
        // untouched.
        if (personaDAO.getPersonaforId(contact.getPersonaId()) == null) return 0;
        // The contact is written only when absent, so an already stored contact is not replaced by
        // the push's copy.
        if (contactDAO.getContactforId(contact.getId()) == null) contactDAO.update(contact);
        Communication record = notification.getRecord();
        // A push without a record still returns 1: only its contact may have been stored.
        if (record != null) {
            commContactDAO.save(record);
            commGlobalDAO.save(record);
            // The resync flag is raised only after both saves, so the list is refetched only when
            // a record changed.
            GlobalFeed.getInstance().toggleResync(true);
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        listener.onPushSaved(result, notification);
    }

    public interface SavePushListener {
        void onPushSaved(int result, PushNotification notification);
    }
}
