// Stand-in for the management console's plug-in API (host type): plain, no logic of the host.
package com.intel.dcm.core;

public final class PluginLogger {
    private PluginLogger() {}

    public static void info(String s) { log("INFO", s); }
    public static void warn(String s) { log("WARN", s); }
    public static void error(String s) { log("ERROR", s); }
    public static void trace(String s) { log("TRACE", s); }

    private static void log(String level, String s) {
        System.out.println("[" + level + "] " + s);
    }
}
