/*
 * Opens the app's SQLite file through SQLiteOpenHelper, creates its tables on first use and gives
 * the DAOs shared helpers. replace does upserts, delete removes rows, and query and queryOne
 * decode the json column of each row with one shared Gson. Every DAO gets the same instance from
 * getInstance, which is tied to the application context.
 */
package flyp.android.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * FlypDatabase - the app's one SQLite db, one table per DAO. Pojos are kept whole as JSON beside
 * the key columns that queries use.
 */
public class FlypDatabase extends SQLiteOpenHelper {

    private static final String NAME = "flyp.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open.
     */
    private static final int VERSION = 1;

    /**
     * onCreate runs these in this order. The composite keys here (greeting, mms_cache) are what
     * replace overwrites on.
     */
    private static final String[] TABLES = {
            "CREATE TABLE client (row_id INTEGER PRIMARY KEY, user_id TEXT, auth_token TEXT, validation_token TEXT,"
                    + " ip_country_code TEXT, number_country_code TEXT, country TEXT, min_version TEXT)",
            "CREATE TABLE persona (id TEXT PRIMARY KEY, number TEXT, json TEXT)",
            "CREATE TABLE contact (id TEXT PRIMARY KEY, persona_id TEXT, number TEXT, group_id TEXT, json TEXT)",
            "CREATE TABLE greeting (persona_id TEXT, slot INTEGER, json TEXT, PRIMARY KEY (persona_id, slot))",
            "CREATE TABLE plan (id TEXT PRIMARY KEY, json TEXT)",
            // the conversation list: one row, the newest comm, per contact
            "CREATE TABLE comm_global (id TEXT, persona_id TEXT, contact_id TEXT PRIMARY KEY, updated_ms INTEGER, json TEXT)",
            "CREATE TABLE comm_contact (id TEXT PRIMARY KEY, persona_id TEXT, contact_id TEXT, updated_ms INTEGER, json TEXT)",
            "CREATE TABLE mms_cache (thread_id TEXT, comm_record_id TEXT, num_part TEXT, type TEXT, path TEXT, content TEXT,"
                    + " cached_ms INTEGER, PRIMARY KEY (thread_id, comm_record_id, num_part))"
    };

    private static FlypDatabase instance;

    /**
     * Package-visible, so the DAOs encode rows with the same Gson that query decodes them with.
     */
    static final Gson GSON = new Gson();

    private final Context context;

    private FlypDatabase(Context ctx) {
        super(ctx, NAME, null, VERSION);
        context = ctx;
    }

    public static synchronized FlypDatabase getInstance(Context ctx) {
        // a new Application (a new process, or a new test) opens its own db
        if (instance == null || instance.context != ctx.getApplicationContext()) {
            instance = new FlypDatabase(ctx.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops every table and re-creates them, so an upgrade discards all stored data, the
        // client row included.
        for (String table : new String[]{"client", "persona", "contact", "greeting", "plan", "comm_global", "comm_contact", "mms_cache"}) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** Inserts or replaces one row. */
    void replace(String table, ContentValues values) {
        // With CONFLICT_REPLACE, a row that clashes on the primary key is deleted and the new one
        // inserted, so columns left out of values are not kept from the old row.
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    int delete(String table, String where, String... args) {
        return getWritableDatabase().delete(table, where, args);
    }

    /** Reads the json column of the rows matched, as objects of the given class. */
    <T> List<T> query(Class<T> type, String sql, String... args) {
        List<T> list = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            // Throws if the SQL selects no json column; each row's text is decoded into the given
            // class.
            int col = c.getColumnIndexOrThrow("json");
            while (c.moveToNext()) {
                list.add(GSON.fromJson(c.getString(col), type));
            }
        } finally {
            c.close();
        }
        return list;
    }

    <T> T queryOne(Class<T> type, String sql, String... args) {
        List<T> list = query(type, sql, args);
        // Reads all matching rows and keeps the first, or gives null when none match.
        return list.isEmpty() ? null : list.get(0);
    }
}
