/*
 * Stores each contact as JSON keyed by its id, with persona, number and group columns for lookups,
 * and returns contacts decoded from that JSON.
 */
package flyp.android.storage;

import android.content.ContentValues;

import flyp.android.FlypApp;
import flyp.android.pojo.contact.Contact;

import java.util.List;

/**
 * ContactDAO - the contacts of every persona, one row per number.
 */
public class ContactDAO {

    private static final String TABLE = "contact";

    private FlypDatabase db;

    public ContactDAO() {
        db = FlypDatabase.getInstance(FlypApp.getAppContext());
    }

    /** Inserts the contact, or replaces the one with its id. */
    public void update(Contact contact) {
        ContentValues values = new ContentValues();
        values.put("id", contact.getId());
        values.put("persona_id", contact.getPersonaId());
        values.put("number", contact.getNumber());
        values.put("group_id", contact.getGroupId());
        values.put("json", FlypDatabase.GSON.toJson(contact));
        // id is the primary key, so saving a contact whose id is already stored replaces that
        // whole row.
        db.replace(TABLE, values);
    }

    public Contact getContactforId(String id) {
        if (id == null) return null;
        return db.queryOne(Contact.class, "SELECT json FROM contact WHERE id = ?", id);
    }

    public Contact getContactForNumber(String personaId, String number) {
        if (personaId == null || number == null) return null;
        // Both keys are required; if several rows match, queryOne returns the first one SQLite
        // yields.
        return db.queryOne(Contact.class, "SELECT json FROM contact WHERE persona_id = ? AND number = ?", personaId, number);
    }

    public List<Contact> getContactsForGid(String groupId) {
        return db.query(Contact.class, "SELECT json FROM contact WHERE group_id = ?", groupId);
    }

    /** All contacts of a persona, or of every persona when personaId is null. */
    public List<Contact> getContacts(String personaId) {
        // There is no ORDER BY, so the list comes back in whatever order SQLite returns the rows.
        if (personaId == null) return db.query(Contact.class, "SELECT json FROM contact");
        return db.query(Contact.class, "SELECT json FROM contact WHERE persona_id = ?", personaId);
    }

    public void deleteAllForPersona(String personaId) {
        // Only contact rows go here; the persona's comms and greetings live in other tables and
        // are not touched.
        db.delete(TABLE, "persona_id = ?", personaId);
    }
}
