/*
 * Stand-in for Bugly's log buffer: keeps the last lines in memory (the real SDK attaches them to crash reports).
 */
package com.tencent.bugly.crashreport;

import java.util.LinkedList;

/**
 * Buffers lines as level/tag: msg, dropping the oldest until their total characters fit the cache
 * size.
 */
public class BuglyLog {

    private static int sCache = 30 * 1024;
    private static int sSize;
    private static final LinkedList<String> sLines = new LinkedList<String>();

    public static synchronized void setCache(int size) {
        sCache = size;
    }

    static synchronized void add(String level, String tag, String msg) {
        String line = level + "/" + tag + ": " + msg;
        sLines.add(line);
        sSize += line.length();
        while (sSize > sCache && !sLines.isEmpty()) {
            sSize -= sLines.removeFirst().length();
        }
    }

    public static void v(String tag, String msg) { add("V", tag, msg); }
    public static void d(String tag, String msg) { add("D", tag, msg); }
    public static void i(String tag, String msg) { add("I", tag, msg); }
    public static void w(String tag, String msg) { add("W", tag, msg); }
    public static void e(String tag, String msg) { add("E", tag, msg); }
}
