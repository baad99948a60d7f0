/* Stand-in for Bugly's (obfuscated) SDK log: formats its line into the log buffer. */
package com.tencent.bugly.proguard;

public class w {
    public static boolean b(String format, Object... args) {
        x.b("I", "CrashReport", String.format(format, args));
        return true;
    }
}
