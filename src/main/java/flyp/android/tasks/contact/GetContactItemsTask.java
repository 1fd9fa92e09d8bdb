/*
 * Builds the contact list for one persona, or for all personas when the id is null, off the UI
 * thread. Hidden contacts are dropped. Only the first contact of each non-null group id is kept,
 * and contacts without a group are never merged. A nameless contact is given its number, formatted
 * with its persona's country code, as its name. The result is sorted by name, ignoring case.
 */
package flyp.android.tasks.contact;

import android.os.AsyncTask;

import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.PersonaDAO;
import flyp.android.util.text.MDNUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the visible contacts of a persona (of all when null), one per group, by name. A contact
 * without a name is shown by its number.
 */
public class GetContactItemsTask extends AsyncTask<Void, Void, List<Contact>> {

    private String personaId;
    private PersonaDAO personaDAO;
    private ContactDAO contactDAO;
    private MDNUtil mdnUtil;
    private GetContactItemsListener listener;

    public GetContactItemsTask(String personaId, PersonaDAO personaDAO, ContactDAO contactDAO,
                               MDNUtil mdnUtil, GetContactItemsListener listener) {
        this.personaId = personaId;
        this.personaDAO = personaDAO;
        this.contactDAO = contactDAO;
        this.mdnUtil = mdnUtil;
        this.listener = listener;
    }

    @Override
    protected List<Contact> doInBackground(Void... voids) {
        List<Contact> items = new ArrayList<>();
        // Group ids already taken. Contacts X and Y in group g1 and Z with no group give X and Z.
        List<String> groups = new ArrayList<>();
        for (Contact c : contactDAO.getContacts(personaId)) {
            // The null check means contacts without a group are always kept, even though null is
            // added to groups.
            if (!c.isVisible() || (c.getGroupId() != null && groups.contains(c.getGroupId()))) continue;
            groups.add(c.getGroupId());
            if (c.getName() == null || c.getName().isEmpty()) {
                Persona p = personaDAO.getPersonaforId(c.getPersonaId());
                // This sets the name on the contact object itself, so the number shows as its name
                // in the returned list. When the persona is not stored, the country code passed is
                // null.
                c.setName(mdnUtil.formatInternational(c.getNumber(), p == null ? null : p.getCountryCode()));
            }
            items.add(c);
        }
        Collections.sort(items, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                // String.valueOf turns a null name into the text "null", so the comparison cannot
                // throw.
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            }
        });
        return items;
    }

    @Override
    protected void onPostExecute(List<Contact> items) {
        listener.onContactItemsLoaded(items);
    }

    public interface GetContactItemsListener {
        void onContactItemsLoaded(List<Contact> contactItems);
    }
}
