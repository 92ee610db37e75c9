package com.norlavan.chinesemusicinstrumental;

/** Request codes for PendingIntents, unique within the process. */
public final class RequestCodes {

    private static int lastCode = 0;

    private RequestCodes() {
    }

    public static synchronized int next() {
        // Synchronized so two threads never get the same code; the first is 1, and after
        // Integer.MAX_VALUE it wraps to negative.
        return ++lastCode;
    }
}
