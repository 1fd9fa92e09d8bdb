/*
 * Deletes a contact together with every member of its group, if it has one. run resets each
 * affected record locally to a hidden, ungrouped, unblocked entry named by its formatted number.
 * It then sends all their ids in a single deleteContacts request. onStringResponse reports
 * completion to the listener.
 */
package flyp.android.volley.routines.contact;

import flyp.android.pojo.contact.Contact;
import flyp.android.storage.ContactDAO;
import flyp.android.util.text.MDNUtil;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.StringRoutine;

import java.util.ArrayList;
import java.util.List;

public class DeleteEntireContactRoutine extends StringRoutine {

    private static final String TAG = "DeleteContactRoutine";

    private VolleyBackend backend;
    private ContactDAO contactDAO;
    private MDNUtil mdnUtil;
    private String contactId;
    private String countryCode;
    private String groupId;

    private DeleteContactListener listener;

    public interface DeleteContactListener extends RoutineListener {
        public void onContactDeleted();
    }

    public DeleteEntireContactRoutine(VolleyBackend backend, ContactDAO contactDAO,
                                      String contactId, String countryCode,
                                      MDNUtil mdnUtil, DeleteContactListener listener){

        super(listener);

        this.backend = backend;
        this.contactDAO = contactDAO;
        this.contactId = contactId;
        this.countryCode = countryCode;
        this.mdnUtil = mdnUtil;
        this.listener = listener;
    }

    public void run(){

        List<String> contactIds = new ArrayList<>();

        Contact contact = contactDAO.getContactforId(contactId);
        groupId = contact.getGroupId();
        // An ungrouped contact is reset on its own. A grouped one brings in every contact stored
        // under that group id, so they are reset and deleted together.
        if (groupId==null){
            contactIds.add(contactId);
            contact.setName(mdnUtil.formatInternational(contact.getNumber(), countryCode));
            contact.setVisible(false);
            contact.setGroupId(null);
            contact.setBlocked(false);
            contactDAO.update(contact);
        }else{
            List<Contact> contacts = contactDAO.getContactsForGid(groupId);
            // Ids are gathered in a first pass, before the second pass clears each contact's group
            // id.
            for (Contact _contact : contacts) {
                contactIds.add(_contact.getId());
            }
            for (Contact _contact : contacts) {
                _contact.setName(mdnUtil.formatInternational(_contact.getNumber(), countryCode));
                _contact.setVisible(false);
                _contact.setGroupId(null);
                _contact.setBlocked(false);
                contactDAO.update(_contact);
            }
        }

        // Persona and group ids come from the contact loaded at the start. In the ungrouped branch
        // its group id was just set to null, so null is sent.
        backend.deleteContacts(this, contact.getPersonaId(), contact.getGroupId(), contactIds, null);
    }

    @Override
    public void onStringResponse(Call call, String response) {
        // Any response counts as completion; the call type is not checked.
        listener.onContactDeleted();
    }

}
