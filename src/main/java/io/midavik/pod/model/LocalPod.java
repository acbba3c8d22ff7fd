/*
 * Keeps one set of Pod settings in a private SharedPreferences store. The constructor reads each
 * key with a fallback default, save writes every instance field back, and clearSaved empties the
 * store. Each limit uses Short.MAX_VALUE as its unset marker, and the isXxxUnset checks and
 * resetLimits depend on that marker. A set of static selection values sits beside the instance
 * fields and is shared by every instance. clearSaved and resetLimits re-seed those statics from a
 * Login, whose temperature format sets the starting temperature selections.
 */
package io.midavik.pod.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Local model object contains user-defined settings to configure a Pod.
 */
public class LocalPod {
    /**
     * The class name is the SharedPreferences file name, so renaming the class moves settings to a
     * new, empty file.
     */
    private static final String PREFS_NAME = LocalPod.class.getSimpleName();
    /**
     * These selections are static, so they are shared by every LocalPod and outlive any one
     * object. The constructor and save never read or write them; only clearSaved and resetLimits
     * reset them.
     */
    public static int alertAfterValueSelection = 0;
    public static int alertAfterUnitSelection = 0;
    public static int minTempSelection = 20;
    public static int minTempDecimalSelection = 0;
    public static int maxTempSelection = 20;
    public static int maxTempDecimalSelection = 0;
    public static int minHumidSelection = 50;
    public static int minHumidDecimalSelection = 0;
    public static int maxHumidSelection = 50;
    public static int maxHumidDecimalSelection = 0;

    public String name;
    /**
     * These initial values match the fallbacks the constructor passes to each getter, so a fresh
     * object and one read from an empty store agree; change both together.
     */
    public int loggingInterval = 900;
    public boolean adaptiveLogging = false;
    public int loggingDelay = 0;
    public boolean buttonPress = false;
    public int alertAfter = 0;
    // Short.MAX_VALUE marks a limit as unset
    public int minTempAllowed = Short.MAX_VALUE;
    public int maxTempAllowed = Short.MAX_VALUE;
    public int minHumidAllowed = Short.MAX_VALUE;
    public int maxHumidAllowed = Short.MAX_VALUE;

    /**
     * Any key missing from the store yields the same default as its field initializer, and a
     * missing name becomes an empty string rather than null.
     */
    public LocalPod(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        name = settings.getString("name", "");
        loggingInterval = settings.getInt("loggingInterval", 900);
        adaptiveLogging = settings.getBoolean("adaptiveLogging", false);
        loggingDelay = settings.getInt("loggingDelay", 0);
        buttonPress = settings.getBoolean("buttonPress", false);
        alertAfter = settings.getInt("alertAfter", 0);
        minTempAllowed = settings.getInt("minTempAllowed", Short.MAX_VALUE);
        maxTempAllowed = settings.getInt("maxTempAllowed", Short.MAX_VALUE);
        minHumidAllowed = settings.getInt("minHumidAllowed", Short.MAX_VALUE);
        maxHumidAllowed = settings.getInt("maxHumidAllowed", Short.MAX_VALUE);
    }

    /**
     * Wipes this store synchronously, then re-seeds the shared statics. The temperature selections
     * come from the Login saved in its own store, so they follow that login's temperature format.
     */
    public static void clearSaved(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        // This Login reads its own store, which is separate from the one just wiped, so clearing
        // here does not erase it.
        Login l = new Login(context);
        resetDefaults(l);
    }

    /**
     * minTempSelection takes the login's limit: 328 when the format is "F", 200 otherwise.
     */
    private static void resetDefaults(Login l) {
        // The humidity selections go back to a fixed 50 and the alert selections go to 0, whatever
        // the login.
        alertAfterValueSelection = 0;
        alertAfterUnitSelection = 0;
        minTempSelection = l.getMaxTempLimit();
        minTempDecimalSelection = 0;
        maxTempSelection = l.getMaxTempLimit();
        maxTempDecimalSelection = 0;
        minHumidSelection = 50;
        minHumidDecimalSelection = 0;
        maxHumidSelection = 50;
        maxHumidDecimalSelection = 0;
    }

    /**
     * Writes every instance field under the same keys the constructor reads. commit returns only
     * after the change is applied, so a LocalPod built right after sees these values. The static
     * selections are not saved.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.putString("name", name);
        editor.putInt("loggingInterval", loggingInterval);
        editor.putBoolean("adaptiveLogging", adaptiveLogging);
        editor.putInt("loggingDelay", loggingDelay);
        editor.putBoolean("buttonPress", buttonPress);
        editor.putInt("alertAfter", alertAfter);
        editor.putInt("minTempAllowed", minTempAllowed);
        editor.putInt("maxTempAllowed", maxTempAllowed);
        editor.putInt("minHumidAllowed", minHumidAllowed);
        editor.putInt("maxHumidAllowed", maxHumidAllowed);
        editor.commit();
    }

    /**
     * Marks both temperature limits unset and re-seeds the shared temperature selections from the
     * login's temperature format.
     */
    public void resetLimits(Login login) {
        // The humidity limits and humidity selections are left untouched.
        minTempAllowed = Short.MAX_VALUE;
        maxTempAllowed = Short.MAX_VALUE;
        minTempSelection = login.getMaxTempLimit();
        minTempDecimalSelection = 0;
        maxTempSelection = login.getMaxTempLimit();
        maxTempDecimalSelection = 0;
    }

    /**
     * Returns true if either bound is unset, so a pair with only one bound set still counts as
     * unset. For example, min 20 with max 32767 gives true.
     */
    public boolean isTempLimitUnset() {
        return (maxTempAllowed == Short.MAX_VALUE) || (minTempAllowed == Short.MAX_VALUE);
    }

    /**
     * The two flags pick one of four limits: isTemp chooses temperature or humidity, and isMin
     * chooses the lower or upper bound. For example, (false, true) checks minHumidAllowed.
     */
    public boolean isLimitUnset(boolean isTemp, boolean isMin) {
        boolean ret = false;
        if (isTemp) {
            if (isMin) {
                ret = (minTempAllowed== Short.MAX_VALUE);
            }
            else {
                ret = (maxTempAllowed== Short.MAX_VALUE);
            }
        }
        else {
            if (isMin) {
                ret = (minHumidAllowed== Short.MAX_VALUE);
            }
            else {
                ret = (maxHumidAllowed== Short.MAX_VALUE);
            }
        }
        return ret;
    }

    /**
     * Works the same way as isTempLimitUnset but for humidity: it returns false only when both
     * bounds are set.
     */
    public boolean isHumidLimitUnset() {
        return (maxHumidAllowed == Short.MAX_VALUE) || (minHumidAllowed == Short.MAX_VALUE);
    }

    @Override
    public String toString() {
        // Only instance fields are shown; the static selections are left out.
        final StringBuilder sb = new StringBuilder("LocalPod{");
        sb.append("name='").append(name).append('\'');
        sb.append(", loggingInterval=").append(loggingInterval);
        sb.append(", adaptiveLogging=").append(adaptiveLogging);
        sb.append(", loggingDelay=").append(loggingDelay);
        sb.append(", buttonPress=").append(buttonPress);
        sb.append(", alertAfter=").append(alertAfter);
        sb.append(", minTempAllowed=").append(minTempAllowed);
        sb.append(", maxTempAllowed=").append(maxTempAllowed);
        sb.append(", minHumidAllowed=").append(minHumidAllowed);
        sb.append(", maxHumidAllowed=").append(maxHumidAllowed);
        sb.append('}');
        return sb.toString();
    }
}
