package flyp.android.storage;

import android.content.SharedPreferences;

import flyp.android.FlypApp;

/**
 * The app's keyed settings (chosen plan, number, e-mail, colours, prices...) in the default
 * SharedPreferences.
 */
public class PreferenceManager {
    private static final PreferenceManager instance = new PreferenceManager();

    public static PreferenceManager getInstance() {
        return instance;
    }

    // the running app's preferences, looked up on each use
    private SharedPreferences sp() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(FlypApp.getAppContext());
    }

    public String getString(String key) {
        return sp().getString(key, null);
    }

    public String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    /**
     * A null value removes the key.
     */
    public void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }
}
