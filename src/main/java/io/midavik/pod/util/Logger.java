/*
 * Logging facade whose six methods all have empty bodies, so every call, such as the debug line in
 * DateUtils.formatDuration, produces no output.
 */
package io.midavik.pod.util;

public class Logger {

    public static void verbose(String caller, String message) {
    }

    public static void info(String caller, String message) {
    }

    public static void warn(String caller, String message) {
    }

    public static void debug(String caller, String message) {
    }

    public static void e(String caller, String message) {
    }

    public static void error(String caller, String message) {
    }
}
