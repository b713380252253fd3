package com.ws.wh;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user's token, number and uuid in a private preferences file. Only one
 * instance exists per process, created from the first context passed in.
 */
public class Account {
    private static final String APP_PREFERENCE_KEY = "com.ws.wh.token";
    private static final String APP_TOKEN_KEY = "token";
    private static final String APP_NUM_KEY = "num";
    private static final String APP_UUID = "uuid";
    private static Account ourInstance = null;
    /**
     * Static copy of the token so callers without a context can read it. It is null until
     * getAccessToken or setUserPreference runs, and again after clearUserPreference.
     */
    private static String accessToken = null;
    private final SharedPreferences sharedPreferences;

    public static Account getInstance(Context context) {
        if (ourInstance==null)
            ourInstance = new Account(context.getSharedPreferences(APP_TOKEN_KEY, Context.MODE_PRIVATE));
        return ourInstance;
    }

    private Account(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    @Nullable
    public String getAccessToken() {
        // Reloads the cache from storage on every call. Returns null when nothing has been saved.
        accessToken = sharedPreferences.getString(APP_PREFERENCE_KEY +APP_TOKEN_KEY, null);
        return accessToken;
    }

    @Nullable
    public String getNumber() {
        return sharedPreferences.getString(APP_PREFERENCE_KEY +APP_NUM_KEY, null);
    }

    public static String getCachedAccessToken() {
        return accessToken;
    }

    /**
     * Throws if token, num or uuid is missing. The cache is set first, but nothing is stored
     * unless all three are present, because apply runs last.
     */
    void setUserPreference(JSONObject payload) throws JSONException {
        accessToken = payload.getString(APP_TOKEN_KEY);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(APP_PREFERENCE_KEY +APP_TOKEN_KEY, payload.getString(APP_TOKEN_KEY));
        editor.putString(APP_PREFERENCE_KEY +APP_NUM_KEY, payload.getString(APP_NUM_KEY));
        editor.putString(APP_PREFERENCE_KEY +APP_UUID, payload.getString(APP_UUID));
        editor.apply();
    }

    public void clearUserPreference() {
        accessToken = null;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The uuid entry is kept.
        editor.remove(APP_PREFERENCE_KEY +APP_TOKEN_KEY);
        editor.remove(APP_PREFERENCE_KEY +APP_NUM_KEY);
        editor.apply();
    }
}
