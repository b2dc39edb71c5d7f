/*
 * Issues, lists, revokes and authenticates API keys for users, storing each key under its SHA-256
 * hex digest with a short readable prefix. create() checks the name, role subset, expiry and
 * per-user count, then generates 32 random bytes, encoded with URL-safe Base64 behind the prefix.
 * Only the returned Created holds the cleartext. authenticate() first checks the token's shape
 * without touching the store, then looks it up by hash. It then checks expiry and the owning user
 * through the supplied lookup, and records the last use no more than once a minute. Postgres
 * implements the Store interface, creating its table and index before the first statement it runs.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.rennerio.scadaops.sdk.Failure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.sql.DataSource;

/**
 * The API-key store. Only a key's SHA-256 hash is stored, never the cleartext. Authentication asks
 * the user lookup every time, so a disabled account's keys are refused with the account.
 */
public final class ApiKeys {

    /** The prefix every key starts with. */
    public static final String PREFIX = "sok_";

    /** The prefix plus eight more characters: the handle an operator reads back in the list. */
    static final int SHOWN = PREFIX.length() + 8;

    /** The most keys a user may hold. */
    public static final int MAX_PER_USER = 25;

    /**
     * Applied after stripping, so surrounding whitespace does not count toward the 64 characters.
     */
    static final int MAX_NAME = 64;
    /** The least time between two recorded uses of a key. */
    static final Duration TOUCH_INTERVAL = Duration.ofMinutes(1);
    private static final int RANDOM_BYTES = 32;
    /**
     * This is the length of unpadded Base64 for 32 bytes: (32*4+2)/3 = 130/3 = 43 characters. With
     * the four-character prefix, a well-formed key is 47 characters long.
     */
    private static final int ENCODED = (RANDOM_BYTES * 4 + 2) / 3;

    /**
     * A single shared generator is used for all keys.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The most roles a key may name. */
    public static final int MAX_ROLES = 32;

    /** A key as the store keeps it: everything shown to an operator, nothing that authenticates. */
    public record Key(UUID id, UUID userId, String name, String prefix, Instant createdAt,
            Instant expiresAt, Instant lastUsedAt, Set<UUID> roles) {

        public Key {
            // A null role set becomes empty, and any other set is copied into an unmodifiable one,
            // so a Key never exposes a caller's mutable set.
            roles = roles == null ? Set.of() : Set.copyOf(roles);
            Objects.requireNonNull(id);
            Objects.requireNonNull(userId);
            Objects.requireNonNull(name);
            Objects.requireNonNull(prefix);
            Objects.requireNonNull(createdAt);
        }

        /** Whether the key has expired at {@code now}. */
        public boolean expired(Instant now) {
            // A null expiry never expires. Expiry is inclusive: at now equal to expiresAt, the key
            // is already expired.
            return expiresAt != null && !now.isBefore(expiresAt);
        }
    }

    /** A freshly created key: the only place the cleartext ever exists. */
    public record Created(Key key, String value) {
        @Override
        public String toString() {
            // Only the key id is printed, so logging a Created does not reveal the cleartext
            // value.
            return "Created[key=" + key.id() + ", value=redacted]";
        }
    }

    public enum Refusal { MALFORMED, UNKNOWN, EXPIRED, DISABLED }

    /** Thrown by {@link #authenticate} when a key is refused. */
    public static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final Refusal reason;
        /**
         * The key is transient, so it is lost if the exception is serialized; reason survives.
         */
        private final transient Key key;

        Refused(Refusal reason, Key key) {
            // A refused key is an expected outcome, so suppression and stack trace capture are
            // turned off and no stack trace is built.
            super("API key refused: " + reason, null, false, false);
            this.reason = reason;
            this.key = key;
        }

        public Refusal reason() {
            return reason;
        }

        /** The identified key when the refusal happened after the lookup. */
        public Optional<Key> key() {
            return Optional.ofNullable(key);
        }
    }

    /**
     * Implementations receive only the hash, and delete must match both the owner and the id.
     */
    public interface Store {
        void insert(Key key, String sha256);

        List<Key> list(UUID user);

        Optional<Key> bySha256(String sha256);

        /** Delete only a key that {@code user} owns. */
        boolean delete(UUID user, UUID id);

        void touch(UUID id, Instant at);

        int count(UUID user);
    }

    private final Store store;
    private final Clock clock;
    /**
     * This lookup is asked on every create with roles and on every authenticate, so account state
     * and role changes take effect at once.
     */
    private final Function<UUID, Optional<UserDirectory.User>> users;

    public ApiKeys(Store store, Clock clock, Function<UUID, Optional<UserDirectory.User>> users) {
        this.store = Objects.requireNonNull(store);
        this.clock = Objects.requireNonNull(clock);
        this.users = Objects.requireNonNull(users);
    }

    public Created create(UUID user, String name, Instant expiresAt) {
        return create(user, name, expiresAt, Set.of());
    }

    /** {@code roles} limits the key to a subset of the creator's own roles; empty means no limit. */
    public Created create(UUID user, String name, Instant expiresAt, Set<UUID> roles) {
        // The name is validated first, so a bad name fails before any lookup or count.
        var checked = name(name);
        if (roles != null && roles.size() > MAX_ROLES) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "A key names at most " + MAX_ROLES + " roles");
        }
        if (roles != null && !roles.isEmpty()) {
            // A key may name only roles its creator holds.
            var assigned = new HashSet<UUID>();
            // An unknown user yields an empty set, so any nonempty role list is then refused.
            users.apply(user).ifPresent(u -> u.roles().forEach(a -> assigned.add(a.role())));
            for (var r : roles) {
                if (!assigned.contains(r)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "A key may be limited only to roles you hold");
                }
            }
        }
        var now = clock.instant();
        // An expiry equal to now is rejected, as well as one in the past.
        if (expiresAt != null && !expiresAt.isAfter(now)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "expiresAt must be in the future");
        }
        // The count and the later insert are separate store calls with no lock between them.
        if (store.count(user) >= MAX_PER_USER) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "A user holds at most " + MAX_PER_USER + " API keys");
        }
        var value = generate();
        // SHOWN is 12, so the stored prefix is the fixed prefix plus the first eight random
        // characters. The original roles argument goes in; the Key constructor maps null to empty.
        var key = new Key(UUID.randomUUID(), user, checked, value.substring(0, SHOWN), now, expiresAt, null, roles);
        store.insert(key, sha256(value));
        return new Created(key, value);
    }

    /** The user's keys, oldest first; expired keys remain until revoked. */
    public List<Key> list(UUID user) {
        return store.list(user);
    }

    /** Revoke one key. {@code NOT_FOUND} also covers keys the caller does not own. */
    public Key revoke(UUID user, UUID id) {
        // The key is looked up through the user's own list first, so another user's key id gives
        // NOT_FOUND the same way an unknown id does.
        var key = store.list(user).stream().filter(k -> k.id().equals(id)).findFirst()
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "No such API key"));
        // A zero-row delete, for example after a concurrent revoke, is also reported as NOT_FOUND.
        if (!store.delete(user, id)) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such API key");
        }
        return key;
    }

    /** Refuses — throwing {@link Refused} — malformed, unknown, expired and disabled keys. */
    public Key authenticate(String token) {
        // Malformed tokens are refused without hashing and without a database query.
        if (!wellFormed(token)) {
            throw new Refused(Refusal.MALFORMED, null);
        }
        // An unknown key carries no Key, while later refusals attach the key they identified.
        var key = store.bySha256(sha256(token)).orElseThrow(() -> new Refused(Refusal.UNKNOWN, null));
        var now = clock.instant();
        if (key.expired(now)) {
            throw new Refused(Refusal.EXPIRED, key);
        }
        // A missing user and a disabled user both give DISABLED.
        var user = users.apply(key.userId()).orElse(null);
        if (user == null || !user.enabled()) {
            throw new Refused(Refusal.DISABLED, key);
        }
        // Last use is recorded at most once per TOUCH_INTERVAL; a failed write does not refuse the key.
        if (key.lastUsedAt() == null || !now.isBefore(key.lastUsedAt().plus(TOUCH_INTERVAL))) {
            // For example, with lastUsedAt at 10:00:30, uses until 10:01:29.999 skip the write and
            // a use at 10:01:30 records again. Only a Failure is caught here.
            try {
                store.touch(key.id(), now);
            } catch (Failure ex) {
                System.getLogger(ApiKeys.class.getName())
                        .log(System.Logger.Level.WARNING, "API key last use not recorded", ex);
            }
        }
        return key;
    }

    /** Shaped like a key? A cheap rejection before the database is asked anything. */
    public static boolean wellFormed(String token) {
        // The length check comes first, so later steps may assume exactly 43 characters after the
        // prefix.
        if (token == null || token.length() != PREFIX.length() + ENCODED) {
            return false;
        }
        if (!token.startsWith(PREFIX)) {
            return false;
        }
        // Only the URL-safe Base64 alphabet is accepted, with no padding character.
        for (int i = PREFIX.length(); i < token.length(); i++) {
            var c = token.charAt(i);
            var ok = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    static String generate() {
        var bytes = new byte[RANDOM_BYTES];
        RANDOM.nextBytes(bytes);
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String sha256(String value) {
        try {
            // UTF-8 bytes of the whole token, including the prefix, are hashed and then written as
            // lowercase hex.
            var digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static String name(String name) {
        if (name == null || name.isBlank()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "name is required");
        }
        var stripped = name.strip();
        // Control characters below 0x20 and DEL are refused, and the length is counted in UTF-16
        // units.
        if (stripped.length() > MAX_NAME || stripped.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "name must be 1 to " + MAX_NAME + " printable characters");
        }
        return stripped;
    }

    /** The Postgres store. */
    public static final class Postgres implements Store {
        /**
         * Roles are kept as JSON text with an empty-array default, and the UNIQUE hash supports
         * the single-row lookup in bySha256.
         */
        static final String TABLE = "CREATE TABLE IF NOT EXISTS ih_api_key "
                + "(id uuid PRIMARY KEY, user_id uuid NOT NULL, name text NOT NULL, prefix text NOT NULL, "
                + "key_sha256 text NOT NULL UNIQUE, created_at timestamptz NOT NULL, "
                + "expires_at timestamptz, last_used_at timestamptz, "
                + "roles text NOT NULL DEFAULT '[]')";
        static final String INDEX = "CREATE INDEX IF NOT EXISTS ih_api_key_user ON ih_api_key(user_id, created_at)";

        private static final String SELECT = "SELECT id,user_id,name,prefix,created_at,expires_at,last_used_at,roles FROM ih_api_key";

        private final DataSource source;
        /**
         * The flag is set only after the DDL succeeds, so a failed creation is tried again on the
         * next call. Two threads racing may both run it, which the IF NOT EXISTS clauses tolerate.
         */
        private final AtomicBoolean ensured = new AtomicBoolean();

        public Postgres(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        private <T> T run(PostgresResourceStore.Work<T> work) {
            if (!ensured.get()) {
                PostgresResourceStore.run(source, c -> {
                    try (var s = c.createStatement()) {
                        s.execute(TABLE);
                        s.execute(INDEX);
                    }
                    return null;
                }, false, false);
                ensured.set(true);
            }
            return PostgresResourceStore.run(source, work, false, false);
        }

        @Override
        public void insert(Key key, String sha256) {
            run(c -> {
                try (var s = c.prepareStatement("INSERT INTO ih_api_key(id,user_id,name,prefix,key_sha256,"
                        + "created_at,expires_at,roles) VALUES (?,?,?,?,?,?,?,?)")) {
                    s.setObject(1, key.id());
                    s.setObject(2, key.userId());
                    s.setString(3, key.name());
                    s.setString(4, key.prefix());
                    s.setString(5, sha256);
                    s.setTimestamp(6, Timestamp.from(key.createdAt()));
                    s.setTimestamp(7, key.expiresAt() == null ? null : Timestamp.from(key.expiresAt()));
                    s.setString(8, rolesJson(key.roles()));
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public List<Key> list(UUID user) {
            return run(c -> {
                // The id acts as a tiebreaker that keeps the order stable when two keys share a
                // creation time.
                try (var s = c.prepareStatement(SELECT + " WHERE user_id=? ORDER BY created_at, id")) {
                    s.setObject(1, user);
                    var keys = new ArrayList<Key>();
                    try (var r = s.executeQuery()) {
                        while (r.next()) {
                            keys.add(decode(r));
                        }
                    }
                    return List.copyOf(keys);
                }
            });
        }

        @Override
        public Optional<Key> bySha256(String sha256) {
            return run(c -> {
                try (var s = c.prepareStatement(SELECT + " WHERE key_sha256=?")) {
                    s.setString(1, sha256);
                    try (var r = s.executeQuery()) {
                        // Only the first row is read, and the UNIQUE constraint on key_sha256
                        // allows at most one.
                        return r.next() ? Optional.of(decode(r)) : Optional.empty();
                    }
                }
            });
        }

        @Override
        public boolean delete(UUID user, UUID id) {
            return run(c -> {
                try (var s = c.prepareStatement("DELETE FROM ih_api_key WHERE id=? AND user_id=?")) {
                    s.setObject(1, id);
                    s.setObject(2, user);
                    // This is true only when exactly one row matched both the id and the owner.
                    return s.executeUpdate() == 1;
                }
            });
        }

        @Override
        public void touch(UUID id, Instant at) {
            run(c -> {
                try (var s = c.prepareStatement("UPDATE ih_api_key SET last_used_at=? WHERE id=?")) {
                    s.setTimestamp(1, Timestamp.from(at));
                    s.setObject(2, id);
                    s.executeUpdate();
                }
                return null;
            });
        }

        @Override
        public int count(UUID user) {
            return run(c -> {
                try (var s = c.prepareStatement("SELECT count(*) FROM ih_api_key WHERE user_id=?")) {
                    s.setObject(1, user);
                    try (var r = s.executeQuery()) {
                        // count(*) always returns one row, so the result of next() is not checked.
                        r.next();
                        return r.getInt(1);
                    }
                }
            });
        }

        private static Key decode(ResultSet r) throws SQLException {
            // Column positions follow the SELECT list. created_at is NOT NULL, so only the expiry
            // and last-use timestamps go through the null-tolerant instant().
            return new Key(r.getObject(1, UUID.class), r.getObject(2, UUID.class), r.getString(3), r.getString(4),
                    r.getTimestamp(5).toInstant(), instant(r.getTimestamp(6)), instant(r.getTimestamp(7)),
                    roles(r.getString(8)));
        }

        /** A JSON array of role ids, sorted. */
        static String rolesJson(Set<UUID> roles) {
            var array = Roles.JSON.createArrayNode();
            // The ids are sorted as strings, so the same set always gives the same text.
            roles.stream().map(UUID::toString).sorted().forEach(array::add);
            return array.toString();
        }

        /** A column that does not parse is read as the single nil id. */
        static Set<UUID> roles(String json) {
            // A null or blank column reads as no roles, which Key treats the same as null.
            if (json == null || json.isBlank()) {
                return Set.of();
            }
            try {
                Set<UUID> out = new LinkedHashSet<>();
                // A JSON object would be iterated over its values, and each node's text must parse
                // as a UUID.
                for (var n : Roles.JSON.readTree(json)) {
                    out.add(UUID.fromString(n.asText()));
                }
                return out;
            } catch (JsonProcessingException | IllegalArgumentException bad) {
                // Bad JSON or a bad UUID gives a set holding only the nil UUID rather than an
                // empty set, so the failure does not read as "no limit".
                return Set.of(new UUID(0, 0));
            }
        }

        private static Instant instant(Timestamp value) {
            // A SQL NULL maps to a null Instant, which Key allows for expiresAt and lastUsedAt.
            return value == null ? null : value.toInstant();
        }

    }
}
