/*
 * Turns a set of removed contacts back into plain number entries and tells the backend to drop
 * them from a group. run resets each deleted contact in storage, then either sends one
 * deleteContacts request or reports at once when there were no ids. The listener always receives
 * the contacts list passed to the constructor, either directly or after the backend replies.
 */
package flyp.android.volley.routines.contact;

import flyp.android.logging.Log;
import flyp.android.pojo.contact.Contact;
import flyp.android.storage.ContactDAO;
import flyp.android.util.text.MDNUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.ArrayList;
import java.util.List;

public class DeleteContactsRoutine extends StringRoutine {

    private static final String TAG = "DeleteContactsRoutine";


    private VolleyBackend backend;
    private ContactDAO contactDAO;
    private MDNUtil mdnUtil;
    private String personaId;
    private String countryCode;

    private List<Contact> contacts;
    private List<Contact> contactsDeleted;

    private DeleteContactsListener listener;

    private Log log;

    public interface DeleteContactsListener extends RoutineListener {
        public void onContactsDeleted(List<Contact> contactsSavedOnDevice);
    }

    public DeleteContactsRoutine(VolleyBackend backend, List<Contact> contacts, List<Contact> contactsDeleted,
                                 ContactDAO contactDAO, String personaId, String countryCode,
                                 MDNUtil mdnUtil, DeleteContactsListener listener){

        super(listener);

        this.backend = backend;
        this.contacts = contacts;
        this.contactsDeleted = contactsDeleted;
        this.contactDAO = contactDAO;
        this.personaId = personaId;
        this.countryCode = countryCode;
        this.mdnUtil = mdnUtil;

        this.listener = listener;

        log = Log.getInstance();
    }

    public void run(){

        List<String> contactIdsDeleted = new ArrayList<>();

        for (Contact contactDeleted : contactsDeleted) {

            String contactIdDeleted = contactDeleted.getId();
            // A contact with no id is skipped entirely: it is neither reset locally nor sent to
            // the backend.
            if (contactIdDeleted == null) continue;

            contactIdsDeleted.add(contactIdDeleted);
            // The stored record is reloaded by id, reset to a hidden, ungrouped, unblocked entry
            // named after the international form of its number, and written back.
            Contact contact = contactDAO.getContactforId(contactIdDeleted);
            contact.setName(mdnUtil.formatInternational(contact.getNumber(), countryCode));
            contact.setVisible(false);
            contact.setGroupId(null);
            contact.setBlocked(false);
            contactDAO.update(contact);

        }

        if (contactIdsDeleted.size()>0) {

            String contactId = null;
            String groupId = null;

            // The first remaining contact is marked visible on the in-memory object only, and its
            // stored group id goes with the request. If the list is empty, both contactId and
            // groupId are sent as null.
            if (contacts.size()>0) {
                Contact contact0 = contacts.get(0);
                contactId = contact0.getId();

                contact0.setVisible(true);

                if (contactId != null) {
                    groupId = contactDAO.getContactforId(contactId).getGroupId();
                }
            }

            backend.deleteContacts(this, personaId, groupId, contactIdsDeleted, contactId);

        }else{
            // With nothing to delete, no request is made and the listener gets the list at once.
            listener.onContactsDeleted(contacts);
        }

    }

    /**
     * Any string response is treated as success, whatever the call type.
     */
    @Override
    public void onStringResponse(Call call, String response) {
        listener.onContactsDeleted(contacts);
    }

}
