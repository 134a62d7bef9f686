/*
 * Small working replacement of Tray's AppPreferences (the Tray library is not served): the app's own key-value
 * store, backed by a SharedPreferences file of its own. It is not the default preferences file, where some keys
 * (such as "def_rem") have another type.
 */
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.ItemNotFoundException;

import java.util.Map;

public class AppPreferences {
    /**
     * This is a plain SharedPreferences file, whereas Tray keeps its items in a database behind a
     * ContentProvider, shared across processes.
     */
    private final SharedPreferences store;

    public AppPreferences(Context context) {
        store = context.getApplicationContext().getSharedPreferences("tray_app_preferences", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    /**
     * A key stored with another type makes this getter throw ClassCastException here, whereas Tray
     * stores every value as a string and parses it on read.
     */
    public int getInt(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public String getString(String key) throws ItemNotFoundException {
        if (!store.contains(key)) {
            throw new ItemNotFoundException("no item for key " + key);
        }
        return store.getString(key, null);
    }

    public boolean put(String key, boolean value) {
        return store.edit().putBoolean(key, value).commit();
    }

    public boolean put(String key, int value) {
        return store.edit().putInt(key, value).commit();
    }

    public boolean put(String key, long value) {
        return store.edit().putLong(key, value).commit();
    }

    public boolean put(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    public boolean remove(String key) {
        return store.edit().remove(key).commit();
    }

    /**
     * Every stored key with its value (for Tools.loadAll, which lists the alarm clocks stored under "***" + id).
     */
    public Map<String, ?> getAll() {
        return store.getAll();
    }
}
