/*
 * Each getInstance call wraps a new object around the same named SharedPreferences file, so all
 * instances see the same values. Missing keys read as "" or false. Writes use apply, which saves
 * in the background but shows the new value to later reads at once.
 */
package ch.joins.workaround.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one private SharedPreferences file.
 */
public class Preference {

    private final SharedPreferences mPref;

    private Preference(Context context) {
        mPref = context.getApplicationContext().getSharedPreferences("WorkaroundPref", Context.MODE_PRIVATE);
    }

    public static Preference getInstance(Context context) {
        return new Preference(context);
    }

    public String getString(String key) {
        return mPref.getString(key, "");
    }

    public void putString(String key, String value) {
        mPref.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key) {
        return mPref.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        mPref.edit().putBoolean(key, value).apply();
    }
}
