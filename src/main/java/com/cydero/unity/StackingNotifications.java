/*
 * Stores each posted title and text as an object in one JSON array, saved as a string in private
 * SharedPreferences so the list survives restarts. Both public methods lock the class, so an
 * append reads, extends and writes the array without losing another thread's entry in between.
 */
package com.cydero.unity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every posted notification across restarts, oldest first, for the stacked summary.
 */
public class StackingNotifications {
    private static final String TAG = "StackingNotifications";
    private static final String PREFS_NAME = "CyderoStackingNotifications";
    private static final String CACHED_NOTIFICATIONS_KEY = "CachedNotifications";

    public static synchronized void cacheNotification(Context context, String title, String text) {
        JSONArray cached = getCachedNotifications(context);
        try {
            cached.put(new JSONObject().put("title", title).put("message", text));
        } catch (JSONException e) {
            Log.e(TAG, "Error caching notification: " + e.getMessage());
        }
        getPrefs(context).edit().putString(CACHED_NOTIFICATIONS_KEY, cached.toString()).apply();
    }

    public static synchronized JSONArray getCachedNotifications(Context context) {
        try {
            // The default gives an empty array before anything is cached. A stored string that
            // does not parse also reads as empty, and the next cacheNotification then overwrites
            // it with only the new entry.
            return new JSONArray(getPrefs(context).getString(CACHED_NOTIFICATIONS_KEY, "[]"));
        } catch (JSONException e) {
            Log.e(TAG, "Error reading cached notifications: " + e.getMessage());
            return new JSONArray();
        }
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
