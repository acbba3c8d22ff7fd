// Stand-in for the crash-reporting SDK's entry class, which no registry serves: the kits are
// named in the device log, and errors go to the device log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final Logger logger = new Logger();

    /**
     * Only logs the kit names, where Fabric's with() initializes each kit it is given.
     */
    public static void with(Context context, Object... kits) {
        StringBuilder names = new StringBuilder();
        for (Object kit : kits) {
            names.append(' ').append(kit.getClass().getSimpleName());
        }
        Log.i("Fabric", "started for " + context.getPackageName() + " with" + names);
    }

    public static Logger getLogger() {
        return logger;
    }

    public static class Logger {
        public void e(String tag, String message, Throwable error) {
            Log.e(tag, message, error);
        }
    }
}
