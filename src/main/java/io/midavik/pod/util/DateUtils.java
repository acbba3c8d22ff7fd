/*
 * Static helpers that turn pod data into display text and back. Threshold values from the PodData
 * singleton are held in hundredths and go through formatValue, which swaps the 32767 marker for a
 * no-values string. Pod timestamps are int seconds counted from Jan 1, 2000; secondsToDate turns
 * them into Dates, and one of the shared SimpleDateFormat fields prints them. Those formatters are
 * static, and TimeZoneProvider.setZone rewrites their zones, so what they print depends on the
 * last zone applied. Byte helpers read little-endian counters and pack a 20-byte settings payload.
 */
package io.midavik.pod.util;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.MidavikApplication;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.PodData;
import io.midavik.pod.ui.bluetooth.NearbyPodsAdapter;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DateUtils {
    /**
     * Shared formatters used by every caller. TimeZoneProvider.applyZone changes their zones, and
     * formatDateOnly forces dateFormat to UTC, so output follows whichever zone was set last.
     */
    public static final SimpleDateFormat fileNameFormat = new SimpleDateFormat("yy-dd-MM_HHmmss");
    public static final SimpleDateFormat utcDateFormat = new SimpleDateFormat("MM/dd/yy, HH:mm:ss 'UTC'ZZZZZ");
    public static final SimpleDateFormat zoneDateFormat = new SimpleDateFormat("MM/dd/yy, HH:mm:ss z");
    public static final SimpleDateFormat zoneLongDateFormat = new SimpleDateFormat("MM/dd/yy, HH:mm:ss zzz");
    public static final SimpleDateFormat minuteFormat = new SimpleDateFormat("MM/dd/yy, HH:mm");
    public static final SimpleDateFormat shortMinuteFormat = new SimpleDateFormat("MM/dd, HH:mm");
    public static final SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMMM dd, HH:mm");
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    private final static TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * The threshold divided by 100 is checked for the no-value marker and shown, so 4550 is
     * formatted as 45.5 followed by "%", and 32767 as the no-values text.
     */
    public static String formatPrimaryPercent(Context context) {
        return formatValue(context, PodData.getInstance().getMinimumHumidThreshold() / (float) 100, PodData.getInstance().getMinimumHumidThreshold() / (float) 100, "%", 1);
    }

    /**
     * Same as formatPrimaryPercent, but for the maximum humidity threshold.
     */
    public static String formatSecondaryPercent(Context context) {
        return formatValue(context, PodData.getInstance().getMaximumHumidThreshold() / (float) 100, PodData.getInstance().getMaximumHumidThreshold() / (float) 100, "%", 1);
    }

    /**
     * Turns the threshold from hundredths into degrees, then into the login's display unit.
     */
    private static float getDisplayMaxTempThreshold(Login login) {
        return login.toDisplayTemperature(PodData.getInstance().getMaximumTempThreshold() / (float) 100);
    }

    private static float getDisplayMinTempThreshold(Login login) {
        return login.toDisplayTemperature(PodData.getInstance().getMinimumTempThreshold() / (float) 100);
    }

    /**
     * The raw hundredths value is checked for the marker while the converted value is printed, so
     * a stored 32767 shows the no-values text in any unit.
     */
    public static String formatSecondaryFromModel(Login login, Context context) {
        return formatValue(context, PodData.getInstance().getMaximumTempThreshold() / (float) 100, getDisplayMaxTempThreshold(login), login.getTempSymbol(context), 1);
    }

    public static String formatFromModel(Login login, Context context) {
        return formatValue(context, PodData.getInstance().getMinimumTempThreshold() / (float) 100, getDisplayMinTempThreshold(login), login.getTempSymbol(context), 1);
    }

    public static float getOffsetHours(String zoneId) {
        return getOffsetHours(TimeZone.getTimeZone(zoneId));
    }

    /**
     * Uses the offset at the current instant, so daylight saving counts. Milliseconds divided by
     * 3600000 give fractional hours, so a +5:30 zone returns 5.5.
     */
    public static float getOffsetHours(TimeZone zone) {
        Calendar cal = Calendar.getInstance(zone);
        TimeZone tz = cal.getTimeZone();
        return tz.getOffset(cal.getTimeInMillis()) / (float) (1000 * 60 * 60);
    }

    public static float getDefaultOffsetHours() {
        return getOffsetHours(TimeZone.getDefault());
    }

    // The user's zone offset in hours, sent with report downloads as ?offset=.
    public static float getTimeZoneOffset() {
        return getOffsetHours(TimeZoneProvider.getZone());
    }

    public static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Seconds since the Unix epoch of the reference date Sep 10, 2001, 00:00 UTC.
     */
    public static int getReferenceEpochSeconds() {
        // Setting each field on a UTC calendar and clearing milliseconds fixes the result at
        // 1000080000, whatever the device zone.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.YEAR, 2001);
        cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 10);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        return (int) (cal.getTimeInMillis() / 1000);
    }

    /**
     * Reads 1, 2 or 4 bytes as a little-endian value, e.g. {0x34, 0x12} gives 0x1234
     * (4660). Null input or a length other than 1, 2 or 4 gives 0.
     */
    public static int bytesToInt(byte[] bytes) {
        // ByteBuffer reads big-endian, so the input is copied reversed into the tail of a zeroed
        // four-byte array. Shorter inputs leave the high bytes zero, so one or two bytes never
        // give a negative result.
        byte[] fullBytes = new byte[]{0, 0, 0, 0};
        if (bytes != null) {
            if (bytes.length == 2) {
                fullBytes[3] = bytes[0];
                fullBytes[2] = bytes[1];
            } else if (bytes.length == 1) {
                fullBytes[3] = bytes[0];
            } else if (bytes.length == 4) {
                fullBytes[3] = bytes[0];
                fullBytes[2] = bytes[1];
                fullBytes[1] = bytes[2];
                fullBytes[0] = bytes[3];
            }
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(fullBytes);
        return byteBuffer.getInt();
    }

    public static String formatUtc(long ms) {
        // Prints in the zone currently set on utcDateFormat, which applyZone replaces with the
        // user's zone.
        return utcDateFormat.format(new Date(ms)).replaceAll("'", "");
    }

    /**
     * Only rawValue decides the no-value case, compared exactly with 327.67F, which is what 32767
     * divided by 100f yields. displayValue is what gets printed, so callers can pass a
     * unit-converted number. decimals must be 1 or 2, which picks one of the NearbyPodsAdapter
     * formats; any other count throws.
     */
    public static String formatValue(Context context, float rawValue, float displayValue, String symbol, int decimals) {
        String result;
        if (rawValue == 327.67F) {
            result = context.getString(R.string.No_Values___);
        } else {
            DecimalFormat df;
            if (decimals == 1) {
                df = NearbyPodsAdapter.oneDecimalFormat;
            } else if (decimals == 2) {
                df = NearbyPodsAdapter.twoDecimalFormat;
            } else {
                throw new RuntimeException("Unsupported number of decimal places: " + decimals);
            }
            result = df.format(displayValue) + symbol;
        }
        return result;
    }

    public static Date secondsToDate(int seconds) {
        return secondsToUtcDate(seconds);
    }

    // Seconds are counted from Jan 1, 2000, 00:00 in the given zone.
    public static Date secondsToDate(int seconds, TimeZone zone) {
        // Fields are set one by one on a calendar in the target zone, so the base is midnight of
        // Jan 1, 2000 in that zone. Adding 86400 gives Jan 2, 2000 00:00 there, and a negative
        // count moves before 2000.
        Calendar cal = Calendar.getInstance(zone);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.YEAR, 2000);
        cal.add(Calendar.SECOND, seconds);
        return cal.getTime();
    }

    public static void showNoValues(Context context, TextView label) {
        if (context != null && label != null) {
            String noValues = context.getString(R.string.No_Values___);
            label.setText(noValues);
        }
    }

    /**
     * The text goes through Html.fromHtml, so symbol may carry markup; label must not be null.
     */
    public static void setFormattedValue(TextView label, Context context, float rawValue, float displayValue, String symbol, int decimals) {
        String result = formatValue(context, rawValue, displayValue, symbol, decimals);
        label.setText(Html.fromHtml(result));
    }

    public static Date secondsToUtcDate(int seconds) {
        return secondsToDate(seconds, utcZone);
    }

    /**
     * Treats the literal text null, in any case, as missing, as well as a real null.
     */
    public static boolean isNullString(String value) {
        return value == null || "null".equalsIgnoreCase(value);
    }

    /**
     * The device type goes into the first zero slot of the temperature list, or over the last slot
     * if no slot is zero. The list from PodData is changed in place and must not be empty. The
     * payload is the humidity values followed by the temperature values, each cut to a big-endian
     * short. Together the lists may hold at most ten values; fewer leave zero bytes at the end.
     */
    public static byte[] buildSettingsBytes(Context context) {
        boolean stored = false;
        int deviceType = MidavikApplication.getDeviceType(context);
        List<Integer> temperatureSeconds = PodData.getInstance().getOwnerIdB();
        List<Integer> humiditySeconds = PodData.getInstance().getOwnerIdA();
        for (int i = 0; i < temperatureSeconds.size(); i++) {
            int seconds = temperatureSeconds.get(i);
            if (seconds == 0) {
                temperatureSeconds.set(i, deviceType);
                stored = true;
                break;
            }
        }
        if (!stored) {
            temperatureSeconds.set(temperatureSeconds.size() - 1, deviceType);
        }

        ByteBuffer buffer = ByteBuffer.allocate(20);
        for (int seconds : humiditySeconds) {
            buffer.putShort((short) seconds);
        }
        for (int seconds : temperatureSeconds) {
            buffer.putShort((short) seconds);
        }
        return buffer.array();
    }

    /**
     * Reads the seconds as UTC pod time but prints them in utcDateFormat's current zone.
     */
    public static String formatUtcSeconds(int seconds) {
        return utcDateFormat.format(secondsToDate(seconds)).replaceAll("'", "");
    }

    /**
     * applyZone does not touch zoneDateFormat, so this prints in the zone that formatter started
     * with.
     */
    public static String formatZoneSeconds(int seconds) {
        return zoneDateFormat.format(secondsToDate(seconds)).replaceAll("'", "");
    }

    public static String formatDateOnly(int seconds) {
        // Forcing the shared dateFormat to UTC also changes it for later callers, until setZone
        // runs again.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(secondsToUtcDate(seconds));
    }

    /**
     * 3725 splits into 1 hour, 2 minutes and 5 seconds and prints as 01h 02m 05s; hours are not
     * capped at 24.
     */
    public static String formatDuration(int diff) {
        int seconds = (diff % 60);
        int minutes = ((diff / 60) % 60);
        int hours = ((diff / 60) / 60);

        Logger.debug("PodUtil", "getHMSDifference diff=" + diff + ", seconds=" + seconds + ", minutes=" + minutes + ", hours=" + hours);
        return padTwoDigits(hours) + "h " + padTwoDigits(minutes) + "m " + padTwoDigits(seconds) + "s";
    }

    /**
     * Both sides are absolute instants, so the device zone does not change the result.
     */
    public static boolean isInPast(int seconds) {
        Date date = secondsToDate(seconds);
        Date currentDate = Calendar.getInstance().getTime();
        return date.before(currentDate);
    }

    /**
     * The reference is 1000080000 and the pod base is 946684800, so pod values above 53395200 (618
     * days) pass.
     */
    public static boolean isValidTimestamp(int seconds) {
        // Pod seconds count from 2000 in UTC; valid ones lie after the reference epoch.
        return secondsToDate(seconds).getTime() / 1000 > getReferenceEpochSeconds();
    }

    /**
     * Pads only single digits, so 7 becomes 07 and 123 stays 123.
     */
    public static String padTwoDigits(int x) {
        return x < 10 ? "0" + x : "" + x;
    }
}
