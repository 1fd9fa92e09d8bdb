/*
 * Stores each persona as JSON keyed by id, with its number beside it. Personas are read back by
 * id, by number, or all together sorted by PersonaUtil.
 */
package flyp.android.storage;

import android.content.ContentValues;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import flyp.android.FlypApp;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.persona.PersonaUtil;

import java.util.List;

/**
 * PersonaDAO - the user's numbers.
 */
public class PersonaDAO {

    private static final String TABLE = "persona";

    // a persona's greetings and contacts are kept in their own tables
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // Skips only Persona's own greetings and contacts fields, so fields with the same
            // names in other classes are still written.
            return f.getDeclaringClass() == Persona.class && (f.getName().equals("greetings") || f.getName().equals("contacts"));
        }

        @Override
        public boolean shouldSkipClass(Class<?> c) {
            return false;
        }
    }).create();

    private FlypDatabase db;

    public PersonaDAO() {
        db = FlypDatabase.getInstance(FlypApp.getAppContext());
    }

    public void create(Persona persona) {
        ContentValues values = new ContentValues();
        values.put("id", persona.getId());
        values.put("number", persona.getNumber());
        values.put("json", GSON.toJson(persona));
        // Written with this class's Gson, while reads go through FlypDatabase's plain one. The
        // skipped fields are absent from the JSON, so loaded personas carry no greetings or
        // contacts from this table.
        db.replace(TABLE, values);
    }

    public void update(Persona persona) {
        // update and create are the same upsert: the id key makes replace overwrite an existing
        // row.
        create(persona);
    }

    public void delete(String personaId) {
        // Deletes the persona row only, not its contacts or greetings.
        db.delete(TABLE, "id = ?", personaId);
    }

    /** A new, mutable list, oldest persona first. */
    public List<Persona> getAllPersonas() {
        return PersonaUtil.sortPersonas(db.query(Persona.class, "SELECT json FROM persona"));
    }

    public Persona getPersonaforId(String id) {
        if (id == null) return null;
        return db.queryOne(Persona.class, "SELECT json FROM persona WHERE id = ?", id);
    }

    public Persona getPersonaforNumber(String number) {
        if (number == null) return null;
        // number is not a key, so if two rows share it, the first one SQLite yields is returned.
        return db.queryOne(Persona.class, "SELECT json FROM persona WHERE number = ?", number);
    }

    /** The first persona still on trial, or null. */
    public Persona getTrialPersona() {
        for (Persona p : getAllPersonas()) {
            if (p.isTrial()) return p;
        }
        return null;
    }
}
