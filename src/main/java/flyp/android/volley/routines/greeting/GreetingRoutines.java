package flyp.android.volley.routines.greeting;

import flyp.android.models.Greetings;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.storage.GreetingDAO;
import flyp.android.volley.backend.JsonParser;

/**
 * What the greeting routines share: storing the greeting the server answers with.
 */
class GreetingRoutines {

    /** Stores the answer in the slot and refreshes the persona's cached greetings; 1, or -1 when unreadable. */
    static int store(String response, String personaId, int slot, GreetingDAO greetingDAO, Greetings greetings) {
        Greeting greeting = JsonParser.getObject(response, Greeting.class);
        if (greeting == null) return -1;
        greetingDAO.update(personaId, slot, greeting);
        greetings.setGreetings(personaId, greetingDAO.getGreetings(personaId));
        return 1;
    }
}
