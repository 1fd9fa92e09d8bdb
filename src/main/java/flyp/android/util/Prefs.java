/*
 * Reads and writes a few typed app settings in one private SharedPreferences file. The Country
 * setting is stored as a JSON string through Gson. Every setter uses apply, so the change is
 * visible at once but written to disk later.
 */
package flyp.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import flyp.android.pojo.Country;

/**
 * Typed settings of the app, kept in their own SharedPreferences file.
 */
public class Prefs {
    private static final String VALIDATION_TIME = "validationTime";
    private static final String FCM_TOKEN_SENT = "fcmTokenSent";
    private static final String CURRENT_COUNTRY = "currentCountry";

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        // The file name fixes where the values live, so changing it leaves earlier values behind
        // in the old file.
        sp = ctx.getSharedPreferences("flyp_prefs", Context.MODE_PRIVATE);
    }

    /**
     * When the last validation code was requested, in millis; 0 when never.
     */
    public long getValidationTime() {
        return sp.getLong(VALIDATION_TIME, 0);
    }

    public void setValidationTime(long millis) {
        // apply updates memory immediately and writes to disk in the background, without reporting
        // failure.
        sp.edit().putLong(VALIDATION_TIME, millis).apply();
    }

    public boolean getFcmTokenSent() {
        return sp.getBoolean(FCM_TOKEN_SENT, false);
    }

    public void setFcmTokenSent(boolean sent) {
        sp.edit().putBoolean(FCM_TOKEN_SENT, sent).apply();
    }

    public Country getCurrentCountry() {
        // An absent key yields a null string, for which Gson returns null, so callers must handle
        // a null Country.
        return new Gson().fromJson(sp.getString(CURRENT_COUNTRY, null), Country.class);
    }

    public void setCurrentCountry(Country country) {
        // A null country is stored as the JSON text "null", which later reads back as null.
        sp.edit().putString(CURRENT_COUNTRY, new Gson().toJson(country)).apply();
    }
}
