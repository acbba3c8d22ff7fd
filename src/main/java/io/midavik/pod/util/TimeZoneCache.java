/*
 * Keeps one string under the key timezones in the app's private preferences file preferences_name.
 * getSavedTimezones returns null until saveTimezones has run, and saving goes through apply, which
 * writes in the background.
 */
package io.midavik.pod.util;

import android.content.Context;
import android.content.SharedPreferences;

public class TimeZoneCache {

    public static String getSavedTimezones(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getString("timezones", null);
    }

    public static void saveTimezones(Context context, String zones) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putString("timezones", zones).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("preferences_name", Context.MODE_PRIVATE);
    }
}
