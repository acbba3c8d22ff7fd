/*
 * Decides from the user's stored time-zone string whether a report request may carry an offset.
 */
package io.midavik.pod.util;

/**
 * What the cloud can do for the user's settings.
 */
public class ServerFeatures {

    // Reports take an ?offset= only when the user chose a real zone (not empty or "null").
    public static boolean supportsTimeZone(String timeZone) {
        return !KeyboardUtil.isBlank(timeZone);
    }
}
