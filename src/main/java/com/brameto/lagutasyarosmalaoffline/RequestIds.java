/*
 * Counts up atomically from 1000, so the first code is 1001 and concurrent callers get different
 * codes.
 */
package com.brameto.lagutasyarosmalaoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, for pending intents.
 */
final class RequestIds {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestIds() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
