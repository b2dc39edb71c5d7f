/*
 * Collects closeable handles for one module scope and later closes them together, most recent
 * first. own and size share the lock with the first step of closeAll. Once closeAll has cleared
 * the open flag, any handle passed to own is closed at once and refused, so a handle registered
 * late is not leaked.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;

/// Owns a module scope's closeable handles.
public final class OwnedScope {
    private final Deque<AutoCloseable> handles = new ArrayDeque<>();
    private boolean open = true;

    public synchronized <T extends AutoCloseable> T own(T handle) {
        Objects.requireNonNull(handle);
        if (!open) {
            try {
                handle.close();
            } catch (Exception ignored) {
            }
            throw new Failure(Failure.Code.UNAVAILABLE, "Module scope is closed");
        }
        handles.push(handle);
        return handle;
    }

    public synchronized int size() {
        return handles.size();
    }

    /// Idempotently closes in reverse ownership order. Teardown errors are
    /// reported only by exception class.
    public List<String> closeAll() {
        Deque<AutoCloseable> closing;
        synchronized (this) {
            if (!open) {
                return List.of();
            }
            open = false;
            // Handles were pushed onto the front, so iterating this copy visits the newest first.
            // Closing runs outside the lock, so a slow close does not block own or size.
            closing = new ArrayDeque<>(handles);
            handles.clear();
        }
        List<String> errors = new ArrayList<>();
        boolean interrupted = false;
        for (AutoCloseable handle : closing) {
            try {
                handle.close();
            } catch (Exception ex) {
                errors.add(ex.getClass().getSimpleName());
                if (ex instanceof InterruptedException) {
                    interrupted = true;
                }
            }
        }
        // An interrupt swallowed by one close is restored only after every handle has been tried.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return List.copyOf(errors);
    }
}
