/*
 * Hands out PendingIntent request codes from one shared atomic counter, so concurrent calls get
 * distinct codes; the first call returns 1001.
 */
package com.telderen.lagudjsungguhkumerasaresahlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on each call.
 */
public final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
