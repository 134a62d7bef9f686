/*
 * Stores and reads lists as one JSON array string per key in the default SharedPreferences,
 * converting each element with a single Gson instance. Writing replaces the whole list under the
 * key, and reading rebuilds every element as the requested class, so the caller supplies the class
 * the list was stored with.
 */
package com.prilaNix.calendar_alarm_clock.Processing;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Lists of objects kept in the default SharedPreferences, each list as one JSON array under its
 * key. The order of the list is kept.
 */
public class TinyDB {

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public TinyDB(Context appContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /**
     * The stored list with each element read as cls; an absent key gives an empty list.
     */
    public ArrayList<Object> getListObject(String key, Class<?> cls) {
        ArrayList<Object> objects = new ArrayList<>();
        String json = preferences.getString(key, null);
        if (json == null) return objects;
        // The stored string must be a JSON array; each element is converted separately, so the
        // result keeps the stored order.
        JsonArray array = JsonParser.parseString(json).getAsJsonArray();
        for (JsonElement element : array) {
            objects.add(gson.fromJson(element, cls));
        }
        return objects;
    }

    public void putListObject(String key, ArrayList<Object> objects) {
        JsonArray array = new JsonArray();
        for (Object object : objects) {
            // Each object is serialized by its own runtime class, so a mixed list is stored with
            // each element's own fields.
            array.add(gson.toJsonTree(object));
        }
        // apply writes to disk in the background, but a read through these preferences right
        // afterwards already sees the new value.
        preferences.edit().putString(key, array.toString()).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
