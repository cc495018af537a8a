package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, unique within the process, so no two intents share one. */
public final class RequestCodeGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        // The first code is 1, and incrementAndGet keeps codes distinct across threads.
        return LAST.incrementAndGet();
    }
}
