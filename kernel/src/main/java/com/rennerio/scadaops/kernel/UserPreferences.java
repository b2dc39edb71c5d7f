/*
 * Validation lives in static methods of the interface, so the in-memory and Postgres stores share
 * the same name pattern and size limit. put validates first, then applies the per-user cap only to
 * names the user does not already hold, so replacing a value never hits the cap. The Postgres
 * store runs CREATE TABLE IF NOT EXISTS before its first unit of work and skips it afterwards.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/** One value per user and name: the server-side store of frontend preferences.
 *
 * <p>An unset name has no value and the caller supplies the fallback; a value is an opaque JSON
 * text bounded at {@value #MAX_VALUE} characters, and a user's name count at
 * {@value #MAX_ENTRIES}. Writes replace the whole value; the last writer wins. */
public interface UserPreferences {

    /**
     * 65,536, measured by String.length(), i.e. UTF-16 units rather than bytes.
     */
    int MAX_VALUE = 64 * 1024;
    int MAX_ENTRIES = 500;
    /**
     * Used with matches(), so the whole name must fit: 1 to 200 characters from the listed set.
     */
    Pattern NAME = Pattern.compile("[A-Za-z0-9._:/-]{1,200}");

    Optional<String> get(UUID user, String name);

    /** Replaces the value. */
    void put(UUID user, String name, String json);

    void remove(UUID user, String name);

    static void check(String name, String json) {
        checkName(name);
        // A null value is rejected with the same capacity code as an oversized one.
        if (json == null || json.length() > MAX_VALUE) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                    "A preference holds at most " + MAX_VALUE + " characters");
        }
    }

    static void checkName(String name) {
        if (name == null || !NAME.matcher(name).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "A preference name is 1 to 200 letters, digits and . _ : / -");
        }
    }

    /** In-memory preferences, lost when the process ends. */
    static UserPreferences memory() {
        // One concurrent inner map per user, created on the user's first put.
        Map<UUID, Map<String, String>> values = new ConcurrentHashMap<>();
        return new UserPreferences() {
            @Override
            public Optional<String> get(UUID user, String name) {
                checkName(name);
                // Reads never create the inner map, so looking up an unknown user leaves no trace.
                return Optional.ofNullable(values.getOrDefault(user, Map.of()).get(name));
            }

            @Override
            public void put(UUID user, String name, String json) {
                check(name, json);
                Map<String, String> own = values.computeIfAbsent(user, u -> new ConcurrentHashMap<>());
                synchronized (own) {
                    // With 500 names held, replacing one of them passes and adding a 501st throws.
                    if (!own.containsKey(name) && own.size() >= MAX_ENTRIES) {
                        throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                                "A user holds at most " + MAX_ENTRIES + " preferences");
                    }
                    own.put(name, json);
                }
            }

            @Override
            public void remove(UUID user, String name) {
                checkName(name);
                Map<String, String> own = values.get(user);
                // Removing an unknown user or name is a no-op; an emptied inner map is kept.
                if (own != null) own.remove(name);
            }
        };
    }

    /** The Postgres store; it creates its table on first use. */
    final class Postgres implements UserPreferences {

        /**
         * The primary key on (user_id, name) is the conflict target of the upsert in put.
         */
        static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_user_preference ("
                + "user_id uuid NOT NULL, "
                + "name text NOT NULL, "
                + "value text NOT NULL, "
                + "updated_at timestamptz NOT NULL DEFAULT clock_timestamp(), "
                + "PRIMARY KEY (user_id, name))";

        private final DataSource source;
        /**
         * Set only after table creation returns, so a failed creation is retried on the next call.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        private <T> T run(PostgresResourceStore.Work<T> work) {
            // Concurrent first calls may each run the statement; IF NOT EXISTS makes the repeats
            // do nothing.
            if (!ensured.get()) {
                PostgresResourceStore.run(source, c -> {
                    try (Statement s = c.createStatement()) {
                        s.execute(TABLE);
                    }
                    return null;
                }, false, false);
                ensured.set(true);
            }
            return PostgresResourceStore.run(source, work, false, false);
        }

        @Override
        public Optional<String> get(UUID user, String name) {
            checkName(name);
            return run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "SELECT value FROM ih_user_preference WHERE user_id=? AND name=?")) {
                    s.setObject(1, user);
                    s.setString(2, name);
                    try (ResultSet r = s.executeQuery()) {
                        // At most one row can match because of the primary key.
                        return r.next() ? Optional.of(r.getString(1)) : Optional.empty();
                    }
                }
            });
        }

        @Override
        public void put(UUID user, String name, String json) {
            check(name, json);
            run(c -> {
                // Puts for one user wait here until the earlier one commits, so two cannot both
                // pass the count below.
                try (PreparedStatement lock = c.prepareStatement("SELECT pg_advisory_xact_lock(hashtext(?))")) {
                    lock.setString(1, "ih_user_preference:" + user);
                    lock.execute();
                }
                try (PreparedStatement count = c.prepareStatement(
                        "SELECT count(*), bool_or(name=?) FROM ih_user_preference WHERE user_id=?")) {
                    count.setString(1, name);
                    count.setObject(2, user);
                    try (ResultSet r = count.executeQuery()) {
                        r.next();
                        // Count 500 with the name held is a replacement and proceeds; count 500
                        // without it is refused.
                        if (r.getLong(1) >= MAX_ENTRIES && !r.getBoolean(2)) {
                            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                                    "A user holds at most " + MAX_ENTRIES + " preferences");
                        }
                    }
                }
                try (PreparedStatement s = c.prepareStatement(
                        "INSERT INTO ih_user_preference(user_id,name,value) VALUES (?,?,?) "
                                + "ON CONFLICT (user_id,name) DO UPDATE SET value=EXCLUDED.value, "
                                + "updated_at=clock_timestamp()")) {
                    s.setObject(1, user);
                    s.setString(2, name);
                    s.setString(3, json);
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public void remove(UUID user, String name) {
            checkName(name);
            run(c -> {
                try (PreparedStatement s = c.prepareStatement(
                        "DELETE FROM ih_user_preference WHERE user_id=? AND name=?")) {
                    s.setObject(1, user);
                    s.setString(2, name);
                    // Deleting an absent name affects zero rows and is not reported.
                    s.executeUpdate();
                }
                return null;
            });
        }
    }
}
