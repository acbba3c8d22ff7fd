/*
 * Keeps a temperature unit string and persists it under the key "format" in a private
 * SharedPreferences file named after the class. The Context constructor loads it, defaulting to
 * "C". setFormat writes only when the new value differs, ignoring case, and returns whether it
 * wrote.
 */
package io.midavik.pod.model;

import android.content.Context;
import android.content.SharedPreferences;

public class TemperatureFormat {
    private static final String PREFS_NAME = TemperatureFormat.class.getSimpleName();
    public String format = "";

    public TemperatureFormat(String format) {
        this.format = format;
    }

    public TemperatureFormat(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.format = prefs.getString("format", "C");
    }

    public void save(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("format", format);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public boolean setFormat(Context context, String format) {
        // For example, with "C" stored, setFormat(ctx, "c") neither changes nor saves anything and
        // returns false.
        boolean save = !this.format.equalsIgnoreCase(format);
        if(save) {
            this.format = format;
            save(context);
        }
        return save;
    }

    @Override
    public String toString() {
        return "TemperatureFormat{" +
                "format='" + format + '\'' +
                '}';
    }
}
