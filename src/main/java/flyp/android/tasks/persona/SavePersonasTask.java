/*
 * Stores fetched personas off the UI thread. Each persona is saved together with its greetings
 * and, when present, its contact list, which replaces the contacts stored for that persona. After
 * each persona, the shared Greetings model is refreshed from the greeting table. The listener
 * always receives 1.
 */
package flyp.android.tasks.persona;

import android.os.AsyncTask;

import flyp.android.models.Greetings;
import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.persona.Persona;
import flyp.android.storage.ContactDAO;
import flyp.android.storage.GreetingDAO;
import flyp.android.storage.PersonaDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores personas with the greetings and contacts they carry. A persona listed twice is stored
 * from its first entry.
 */
public class SavePersonasTask extends AsyncTask<Void, Void, Integer> {

    private static final int SUCCESS = 1;

    private PersonaDAO personaDAO;
    private GreetingDAO greetingDAO;
    private ContactDAO contactDAO;
    private List<Persona> personas;
    private SavePersonasListener listener;

    public SavePersonasTask(PersonaDAO personaDAO, GreetingDAO greetingDAO, ContactDAO contactDAO,
                            List<Persona> personas, SavePersonasListener listener) {
        this.personaDAO = personaDAO;
        this.greetingDAO = greetingDAO;
        this.contactDAO = contactDAO;
        this.personas = personas;
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Ids already handled. With entries P1, P2 and then P1 again, the third is ignored.
        List<String> saved = new ArrayList<>();
        for (Persona persona : personas) {
            String id = persona.getId();
            if (saved.contains(id)) continue;
            saved.add(id);
            personaDAO.update(persona);
            if (persona.getGreetings() != null) {
                // A null greetings list leaves the stored greetings untouched.
                greetingDAO.saveAll(id, persona.getGreetings());
            }
            if (persona.getContacts() != null) {
                // A non-null contact list replaces the stored one wholesale, so an empty list
                // clears the persona's contacts. A null list keeps them.
                contactDAO.deleteAllForPersona(id);
                for (Contact contact : persona.getContacts()) {
                    if (contact.getPersonaId() == null) contact.setPersonaId(id);
                    contactDAO.update(contact);
                }
            }
            // The shared model is reloaded from the table, not from the payload, so it matches
            // what is stored even when the persona carried no greetings.
            Greetings.getInstance().setGreetings(id, greetingDAO.getGreetings(id));
        }
        // Always 1: DAO failures are not turned into a result code here.
        return SUCCESS;
    }

    @Override
    protected void onPostExecute(Integer result) {
        listener.onPersonasSaved(result);
    }

    public interface SavePersonasListener {
        void onPersonasSaved(int result);
    }
}
