/*
 * Stores communications as JSON rows with persona, contact and update-time keys, and reads them
 * back newest first by that time. Each subclass only names its table, and that table's primary key
 * decides what a save replaces. In comm_global the key is contact_id, so the last comm saved for a
 * contact overwrites the earlier one; in comm_contact the key is the comm id. loadModel joins a
 * read with ContactDAO to fill GlobalFeed.
 */
package flyp.android.storage;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import flyp.android.FlypApp;
import flyp.android.models.GlobalFeed;
import flyp.android.pojo.comm.Communication;
import flyp.android.util.text.DateTimeUtil;

import java.util.Date;
import java.util.List;

/**
 * CommDAO - a table of communications, newest first; CommGlobalDAO and CommContactDAO name theirs.
 */
public abstract class CommDAO {

    protected final String table;
    protected FlypDatabase db;

    protected CommDAO(String table) {
        this.table = table;
        db = FlypDatabase.getInstance(FlypApp.getAppContext());
    }

    public void save(Communication comm) {
        Date updated = DateTimeUtil.getInstance().parse(comm.getUpdatedAt());
        ContentValues values = new ContentValues();
        values.put("id", comm.getId());
        values.put("persona_id", comm.getPersonaId());
        values.put("contact_id", comm.getContactId());
        // When parse gives null, the comm is stored with time 0, so it sorts last in every
        // newest-first read.
        values.put("updated_ms", updated == null ? 0 : updated.getTime());
        values.put("json", FlypDatabase.GSON.toJson(comm));
        db.replace(table, values);
    }

    /** The comms of one persona, or of all when personaId is null. */
    public List<Communication> getComms(String personaId) {
        if (personaId == null) return db.query(Communication.class, "SELECT json FROM " + table + " ORDER BY updated_ms DESC");
        return db.query(Communication.class, "SELECT json FROM " + table + " WHERE persona_id = ? ORDER BY updated_ms DESC", personaId);
    }

    public List<Communication> getCommsForContact(String contactId) {
        return db.query(Communication.class, "SELECT json FROM " + table + " WHERE contact_id = ? ORDER BY updated_ms DESC", contactId);
    }

    public int getCount(String personaId) {
        // queryNumEntries returns a long, and the cast to int expects the count to fit.
        if (personaId == null) return (int) DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
        return (int) DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table, "persona_id = ?", new String[]{personaId});
    }

    /** The updatedAt of the newest comm of the persona (of all when null), or null when there is none. */
    public String fetchMostRecentUpdatedAt(String personaId) {
        List<Communication> newest = personaId == null
                ? db.query(Communication.class, "SELECT json FROM " + table + " ORDER BY updated_ms DESC LIMIT 1")
                : db.query(Communication.class, "SELECT json FROM " + table + " WHERE persona_id = ? ORDER BY updated_ms DESC LIMIT 1", personaId);
        // The stored updatedAt string is returned, while the ordering uses updated_ms, the parsed
        // time.
        return newest.isEmpty() ? null : newest.get(0).getUpdatedAt();
    }

    public void deleteAllForPersonaId(String personaId) {
        // Deletes rows of this DAO's table only; the other comm table keeps its rows.
        db.delete(table, "persona_id = ?", personaId);
    }

    public void deleteAllForContactId(String contactId) {
        db.delete(table, "contact_id = ?", contactId);
    }

    /** Fills the GlobalFeed model with the persona's comms (all when null) whose contact is stored. */
    public void loadModel(String personaId, ContactDAO contactDAO) {
        GlobalFeed feed = GlobalFeed.getInstance();
        // Cleared first, so the feed ends up holding only this read. Comms whose contact lookup
        // gives null are skipped, with one lookup per comm.
        feed.clear();
        for (Communication comm : getComms(personaId)) {
            if (contactDAO.getContactforId(comm.getContactId()) != null) feed.add(comm);
        }
    }
}
