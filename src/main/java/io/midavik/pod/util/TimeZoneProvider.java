/*
 * Holds the user's zone in static state and pushes it onto the shared DateUtils formatters.
 * setZone keeps a zone name only if it matches an available id and that zone's current offset in
 * hours equals the given offset; otherwise it uses the device default zone. getZone falls back to
 * the default if setZone has never run.
 */
package io.midavik.pod.util;

import android.text.TextUtils;

import java.util.TimeZone;

public class TimeZoneProvider {
    private static String zoneId = null;
    private static TimeZone zone = null;

    public static String getZoneId() {
        return zoneId;
    }

    public static void setZone(final String id, final String offset) {
        // Cleared first, so a failed lookup drops any earlier choice instead of keeping it.
        zoneId = null;

        if (offset != null && !offset.equals("null") && offset.trim().length() > 0) {
            try {
                String zoneName = "";
                if (id != null) {
                    zoneName = id.trim();
                }

                // Spaces become underscores and matching ignores case, so asia/kolkata with offset
                // 5.5 resolves to Asia/Kolkata. The offset must equal the zone's current offset
                // exactly, so during a daylight-saving shift a name given with its standard offset
                // does not match.
                zoneName = zoneName.replaceAll(" ", "_");

                float pureOffset = Float.parseFloat(offset.trim());
                String[] availableIds = TimeZone.getAvailableIDs();
                if (availableIds != null && availableIds.length > 0) {
                    for (String availableId : availableIds) {
                        if (!availableId.equalsIgnoreCase(zoneName)) {
                            continue;
                        }
                        if (pureOffset == DateUtils.getOffsetHours(availableId)) {
                            zoneId = availableId;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // An unparsable offset lands here with zoneId still null, so the default zone is
                // applied.
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(zoneId)) {
            zone = TimeZone.getDefault();
        } else {
            zone = TimeZone.getTimeZone(zoneId);
        }
        applyZone(zone);
    }

    private static void applyZone(final TimeZone zone) {
        DateUtils.fileNameFormat.setTimeZone(zone);
        DateUtils.utcDateFormat.setTimeZone(zone);
        DateUtils.zoneLongDateFormat.setTimeZone(zone);
        DateUtils.minuteFormat.setTimeZone(zone);
        DateUtils.shortMinuteFormat.setTimeZone(zone);
        DateUtils.monthNameFormat.setTimeZone(zone);
        DateUtils.dateFormat.setTimeZone(zone);
    }

    public static TimeZone getZone() {
        if (zone == null) {
            zone = TimeZone.getDefault();
        }
        return zone;
    }
}
