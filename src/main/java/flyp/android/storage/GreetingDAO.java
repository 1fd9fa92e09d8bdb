package flyp.android.storage;

import android.content.ContentValues;

import flyp.android.FlypApp;
import flyp.android.pojo.greeting.Greeting;

import java.util.List;

/**
 * GreetingDAO - each persona's greetings by slot: 0 the voicemail greeting, 1 and up quick replies.
 */
public class GreetingDAO {

    private static final String TABLE = "greeting";

    private FlypDatabase db;

    public GreetingDAO() {
        db = FlypDatabase.getInstance(FlypApp.getAppContext());
    }

    public void update(String personaId, int slot, Greeting greeting) {
        ContentValues values = new ContentValues();
        values.put("persona_id", personaId);
        values.put("slot", slot);
        values.put("json", FlypDatabase.GSON.toJson(greeting));
        db.replace(TABLE, values);
    }

    /** Replaces the persona's greetings with the list given, its positions being the slots. */
    public void saveAll(String personaId, List<Greeting> greetings) {
        deleteAllForPersona(personaId);
        for (int i = 0; i < greetings.size(); i++) {
            update(personaId, i, greetings.get(i));
        }
    }

    public List<Greeting> getGreetings(String personaId) {
        return db.query(Greeting.class, "SELECT json FROM greeting WHERE persona_id = ? ORDER BY slot", personaId);
    }

    public void deleteAllForPersona(String personaId) {
        db.delete(TABLE, "persona_id = ?", personaId);
    }
}
