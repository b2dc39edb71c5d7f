/*
 * Defines the per-signal value store that the tag app saves memory values to and loads them from,
 * with defaults that let a simple store implement only load, save and remove. The persistence
 * hint, size check, start, flush and close all do nothing unless an implementation overrides them.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores memory values by signal id; implementations may keep them across
 * restarts.
 */
public interface MemoryValueStore extends AutoCloseable {

    Optional<TypedValue> load(UUID signalId);

    void save(UUID signalId, TypedValue value);

    /**
     * Saves the value; {@code persistent} is a hint for stores that keep values
     * durably. By default it is ignored.
     */
    default void save(UUID signalId, TypedValue value, boolean persistent) {
        save(signalId, value);
    }

    void remove(UUID signalId);

    /** Whether the signal's value is too large for this store; false by default. */
    default boolean oversized(UUID signalId) {
        return false;
    }

    /** Readies the store; nothing to do by default. */
    default void start() {
    }

    /** Writes out pending values; nothing to do by default. */
    default void flush() {
    }

    @Override
    default void close() {
    }

    /** An in-memory store whose values do not survive a restart. */
    static MemoryValueStore volatileStore() {
        // Backed by a ConcurrentHashMap, so concurrent saves and loads need no extra locking, and
        // a null id or value throws NullPointerException.
        Map<UUID, TypedValue> values = new ConcurrentHashMap<>();
        return new MemoryValueStore() {
            @Override
            public Optional<TypedValue> load(UUID signalId) {
                // An id that was never saved, or has been removed, yields an empty Optional.
                return Optional.ofNullable(values.get(signalId));
            }

            @Override
            public void save(UUID signalId, TypedValue value) {
                values.put(signalId, value);
            }

            @Override
            public void remove(UUID signalId) {
                values.remove(signalId);
            }
        };
    }
}
