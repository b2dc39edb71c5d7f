/*
 * Carries command ids and a caller on the current thread for the duration of `with`, then restores
 * any outer context, so nested calls stack correctly.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.rennerio.scadaops.kernel.network.Caller;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/// Thread-bound command ids and caller for remote writes, set around a unit of work by
/// [#with] and read back through [#current].
public record RemoteCommandContext(List<UUID> commandIds, Caller caller) {

    private static final ThreadLocal<RemoteCommandContext> CURRENT = new ThreadLocal<>();

    public RemoteCommandContext {
        // Copies the list, so later changes to the caller's list are not seen; a null list or null
        // element throws.
        commandIds = List.copyOf(commandIds);
    }

    public static RemoteCommandContext current() {
        return CURRENT.get();
    }

    public static <T> T with(final RemoteCommandContext context, final Supplier<T> work) {
        final RemoteCommandContext previous = CURRENT.get();
        CURRENT.set(context);
        try {
            return work.get();
        } finally {
            // Removes the entry instead of storing null when there was no outer context.
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }

    /// The command id for the `index`-th write of the invocation, or null when there is none.
    UUID commandId(final int index) {
        // Example: with two ids, index 2 yields null.
        return index < commandIds.size() ? commandIds.get(index) : null;
    }
}
