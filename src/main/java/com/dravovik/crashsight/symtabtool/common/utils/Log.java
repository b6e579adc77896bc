/*
 * Prints the tool's messages, one line each, tagged with its level: info goes to stdout, warn and
 * error to stderr. A message with arguments is a String.format pattern; one without is printed as
 * it is.
 */
package com.dravovik.crashsight.symtabtool.common.utils;

public class Log {
    public static void info(String format, Object... args) {
        System.out.println("[INFO] " + format(format, args));
    }

    public static void warn(String format, Object... args) {
        System.err.println("[WARN] " + format(format, args));
    }

    public static void error(String format, Object... args) {
        System.err.println("[ERROR] " + format(format, args));
    }

    public static void error(Throwable e) {
        System.err.println("[ERROR] " + e);
    }

    public static void error(String message, Throwable e) {
        System.err.println("[ERROR] " + message + ": " + e);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
