/*
 * Saves the client's ids, tokens and country fields into the single row of the client table and
 * reads them back. That row is always at row_id 1, so each save overwrites the last one, and a
 * load fills a Client in place.
 */
package flyp.android.storage;

import android.content.ContentValues;
import android.database.Cursor;

import flyp.android.FlypApp;
import flyp.android.pojo.Client;

/**
 * ClientDAO - keeps the client's ids, tokens and country codes in a one-row table.
 */
public class ClientDAO {

    private static final String TABLE = "client";

    private FlypDatabase db;

    public ClientDAO() {
        db = FlypDatabase.getInstance(FlypApp.getAppContext());
    }

    public void updateClient(Client client) {
        ContentValues values = new ContentValues();
        // A fixed key makes the replace below overwrite the one row instead of adding another.
        values.put("row_id", 1);
        values.put("user_id", client.getUserId());
        values.put("auth_token", client.getAuthToken());
        values.put("validation_token", client.getValidationCode());
        values.put("ip_country_code", client.getIpCountryCode());
        values.put("number_country_code", client.getNumberCountryCode());
        values.put("country", client.getCountry());
        values.put("min_version", client.getMinVersion());
        db.replace(TABLE, values);
        // Set after the write, so the Client records that it is now stored as row 1.
        client.setRowID(1);
    }

    /** Fills the client with the saved row, if there is one. */
    public void loadClient(Client client) {
        Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM client WHERE row_id = 1", null);
        try {
            // With no saved row the client is left as it was, and the finally still closes the
            // cursor.
            if (!c.moveToFirst()) return;
            client.setRowID(1);
            // Columns are looked up by name, so their order in the table doesn't matter.
            client.setUserId(c.getString(c.getColumnIndexOrThrow("user_id")));
            client.setAuthToken(c.getString(c.getColumnIndexOrThrow("auth_token")));
            client.setValidationCode(c.getString(c.getColumnIndexOrThrow("validation_token")));
            client.setIpCountryCode(c.getString(c.getColumnIndexOrThrow("ip_country_code")));
            client.setNumberCountryCode(c.getString(c.getColumnIndexOrThrow("number_country_code")));
            client.setCountry(c.getString(c.getColumnIndexOrThrow("country")));
            client.setMinVersion(c.getString(c.getColumnIndexOrThrow("min_version")));
        } finally {
            c.close();
        }
    }
}
