package flyp.android.models;

import flyp.android.pojo.greeting.Greeting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each persona's greetings by slot: 0 is the voicemail greeting, 1 and up the quick replies.
 */
public class Greetings {
    private static Greetings instance;

    private final Map<String, List<Greeting>> greetings = new HashMap<>();

    public static synchronized Greetings getInstance() {
        if (instance == null) {
            instance = new Greetings();
        }
        return instance;
    }

    private Greetings() {
    }

    /**
     * Null when none are held for the persona.
     */
    public List<Greeting> getGreetings(String personaId) {
        return greetings.get(personaId);
    }
    public Greeting getGreeting(String personaId, int index) {
        return greetings.get(personaId).get(index);
    }
    /**
     * The persona's list is updated in place, so screens that hold it show the new greetings.
     */
    public void setGreetings(String personaId, List<Greeting> list) {
        List<Greeting> held = greetings.get(personaId);
        if (held == null) {
            greetings.put(personaId, list);
        } else {
            held.clear();
            held.addAll(list);
        }
    }
}
