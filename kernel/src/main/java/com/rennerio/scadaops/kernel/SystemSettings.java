/*
 * Stores named JSON strings behind get and put, with two implementations: an in-memory map and a
 * PostgreSQL table. The Postgres variant creates its table on first use and caches each read, a
 * miss included, for five seconds. It drops the local entry after every write.
 */
package com.rennerio.scadaops.kernel;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

/**
 * Small named key/value documents; values are opaque JSON strings. The
 * PostgreSQL variant stores them in a shared table.
 */
public interface SystemSettings {
    Optional<String> get(String name);

    void put(String name, String json);

    /** In-memory settings for one node and tests. */
    static SystemSettings memory() {
        // ConcurrentHashMap rejects nulls, so put with a null name or value, or get(null), throws.
        Map<String, String> values = new ConcurrentHashMap<>();
        return new SystemSettings() {
            @Override
            public Optional<String> get(String name) {
                return Optional.ofNullable(values.get(name));
            }

            @Override
            public void put(String name, String json) {
                values.put(name, json);
            }
        };
    }

    final class Postgres implements SystemSettings {
        static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_setting ("
                + "name text PRIMARY KEY,"
                + " value text NOT NULL,"
                + " updated_at timestamptz NOT NULL DEFAULT clock_timestamp())";

        /** How long the last value read is served from the cache. */
        private static final long CACHE_NANOS = 5_000_000_000L;

        /**
         * until is a System.nanoTime deadline 5_000_000_000 ns (5 s) after the read; a put made
         * through another instance is seen here only after it passes.
         */
        private record Cached(Optional<String> value, long until) {}

        private final DataSource source;
        private final AtomicBoolean ensured = new AtomicBoolean();
        /** The last value read per name, served until it expires; a put drops the entry. */
        private final Map<String, Cached> cache = new ConcurrentHashMap<>();
        /** Counts completed puts; a read is cached only if no put completed while it ran. */
        private final AtomicLong writes = new AtomicLong();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        private <T> T run(PostgresResourceStore.Work<T> work) {
            // Table creation runs before the first statement; ensured is set only after it
            // succeeds, so a failed creation is retried on the next call.
            if (!ensured.get()) {
                PostgresResourceStore.run(source, c -> {
                    try (var s = c.createStatement()) {
                        s.execute(TABLE);
                    }
                    return null;
                }, false, false);
                ensured.set(true);
            }
            return PostgresResourceStore.run(source, work, false, false);
        }

        @Override
        public Optional<String> get(String name) {
            long now = System.nanoTime();
            Cached cached = cache.get(name);
            // Subtracting keeps the expiry test correct if System.nanoTime wraps; once until has
            // passed, the value is read again.
            if (cached != null && now - cached.until() < 0) {
                return cached.value();
            }
            long seen = writes.get();
            Optional<String> value = run(c -> {
                try (var s = c.prepareStatement("SELECT value FROM ih_setting WHERE name=?")) {
                    s.setString(1, name);
                    try (var r = s.executeQuery()) {
                        return r.next() ? Optional.of(r.getString(1)) : Optional.empty();
                    }
                }
            });
            // Empty results are cached too, so a missing name is not queried again for 5 s.
            cache.compute(name, (k, old) -> writes.get() == seen ? new Cached(value, now + CACHE_NANOS) : old);
            return value;
        }

        @Override
        public void put(String name, String json) {
            run(c -> {
                // Upsert: a new name is inserted, while an existing one gets the new value and a
                // fresh updated_at.
                try (var s = c.prepareStatement("INSERT INTO ih_setting(name,value) VALUES (?,?) ON CONFLICT (name) "
                        + "DO UPDATE SET value=EXCLUDED.value, updated_at=clock_timestamp()")) {
                    s.setString(1, name);
                    s.setString(2, json);
                    s.executeUpdate();
                }
                return null;
            });
            // Removed once the write returns, so the next get on this instance reads the stored
            // value; if the write throws, the cached entry stays.
            writes.incrementAndGet();
            cache.remove(name);
        }
    }
}
