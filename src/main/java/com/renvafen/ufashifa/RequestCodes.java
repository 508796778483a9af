/*
 * Hands out increasing request codes from one shared atomic counter.
 */
package com.renvafen.ufashifa;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out PendingIntent request codes, a new one each call.
 */
final class RequestCodes {
    /**
     * Starts at 100, so the first code given out is 101.
     */
    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
