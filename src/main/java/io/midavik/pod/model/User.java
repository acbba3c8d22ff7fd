/*
 * Stores login credentials in a private SharedPreferences file named after the class. Per-pod
 * last-sync times go in a separate "LastSync" file. The Context constructor loads username and
 * password, defaulting each to an empty string, and save writes both back. Last-sync values are
 * longs keyed by "last_sync_" followed by the pod's trackingId, with 0 meaning none recorded.
 */
package io.midavik.pod.model;

import android.content.Context;
import android.content.SharedPreferences;

public class User {
    private static final String PREFS_NAME = User.class.getSimpleName();
    public String username;
    public String password;

    public User(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public User(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.username = prefs.getString("username", "");
        this.password = prefs.getString("password", "");
    }

    public static long getLastSync(Context context, Pod pod) {
        // A null context returns 0, the same as a pod that has never synced; pod must be non-null
        // because its trackingId is read.
        if(null != context) {
            final SharedPreferences prefs = context.getSharedPreferences("LastSync", Context.MODE_PRIVATE);
            return prefs.getLong("last_sync_" + pod.trackingId, 0);
        } else {
            return 0;
        }
    }

    public static void setLastSync(Context context, Pod pod, long timestamp) {
        // Here the pod is guarded rather than the context, and a null pod is ignored silently.
        if(null != pod) {
            final SharedPreferences prefs = context.getSharedPreferences("LastSync", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_sync_" + pod.trackingId, timestamp);
            editor.commit();
        }
    }

    public static void clear(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in the credentials file only; the LastSync file is left untouched.
        editor.clear();
        editor.commit();
    }

    public void save(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.commit();
    }

    @Override
    public String toString() {
        // The password is masked so logging a User never prints it.
        return "User{" +
                "username='" + username + '\'' +
                ", password=[redacted]" +
                '}';
    }
}
