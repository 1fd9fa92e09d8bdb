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
    public void setGreetings(String personaId, List<Greeting> list) {
        greetings.put(personaId, list);
    }
}
