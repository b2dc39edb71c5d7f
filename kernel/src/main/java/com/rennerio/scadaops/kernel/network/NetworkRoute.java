/*
 * Carries how a call reached this installation in a thread-local, so code deep in a call can read
 * it through current; with sets it for one unit of work.
 */
package com.rennerio.scadaops.kernel.network;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * How one call arrived. Local calls carry {@link #LOCAL}; a call served off a
 * link carries its hop count, the path it crossed and its caller.
 */
public record NetworkRoute(int hops, List<UUID> path, Caller caller) {

    /** A call made in-process: zero hops, no path. */
    public static final NetworkRoute LOCAL = new NetworkRoute(0, List.of(), null);

    private static final ThreadLocal<NetworkRoute> CURRENT = ThreadLocal.withInitial(() -> LOCAL);

    public NetworkRoute {
        // Copies the path into an immutable list; a null path or a null element throws.
        path = List.copyOf(path);
    }

    /** The route of the call running on this thread. */
    public static NetworkRoute current() {
        return CURRENT.get();
    }

    /** Runs the work with the given route in the current context, restoring the prior value. */
    public static <T> T with(NetworkRoute route, Supplier<T> work) {
        NetworkRoute previous = CURRENT.get();
        CURRENT.set(route);
        try {
            return work.get();
        } finally {
            // Restoring in finally keeps nested with calls correct and returns the thread to its
            // earlier route even when the work throws.
            CURRENT.set(previous);
        }
    }

    /** True when the call arrived over a link rather than in-process. */
    public boolean served() {
        // Decided by the path alone: LOCAL, and any route with an empty path, counts as not
        // served.
        return !path.isEmpty();
    }
}
