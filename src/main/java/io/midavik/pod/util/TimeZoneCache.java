package io.midavik.pod.util;

import android.content.Context;
import android.content.SharedPreferences;

public class TimeZoneCache {

    /**
     * Returns null when nothing has been saved.
     */
    public static String getSavedTimezones(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String serialized = preferences.getString("timezones", null);
        return serialized;
    }

    public static void saveTimezones(Context context, String zones) {
        SharedPreferences preferences = getPreferences(context);
        // apply() writes to disk in the background, but reads right after already see the new
        // value.
        preferences.edit().putString("timezones", zones).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences preferences = context.getSharedPreferences("preferences_name", 0);
        return preferences;
    }
}
