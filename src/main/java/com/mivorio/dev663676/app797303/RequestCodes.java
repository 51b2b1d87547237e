package com.mivorio.dev663676.app797303;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ from each other, for PendingIntents that must not replace one another.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
