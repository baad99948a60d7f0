/* Stand-in for Bugly's exception for a bad argument to its API. */
package com.tencent.bugly.crashreport;

public class ReportInitializedException extends RuntimeException {
    public ReportInitializedException(String message) {
        super(message);
    }
}
