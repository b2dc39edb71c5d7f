/*
 * Keeps user accounts in the ih_user table and turns a user id into a Principal whose grants are
 * expanded through an optional AccessStore. require() caches each principal, including an
 * unknown-id result, for one second; every write in this class and every role-store write evicts
 * the affected ids. Until access(AccessStore) is called, principals carry no grants, and such
 * empty-grant principals can stay cached for up to a second after wiring. All SQL goes through
 * run(), which hands the work to PostgresResourceStore.run.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/** The Postgres-backed user directory. It issues the stable principal identifiers and caches the
 * expanded effective access briefly. */
public final class UserDirectory implements IdentityDirectory {

    /**
     * Checked only when inserting: once 10,000 rows exist, create and createExternal fail.
     */
    public static final int MAX_USERS = 10_000;
    /**
     * One second in nanoseconds, added to System.nanoTime() to form a cache deadline.
     */
    private static final long CACHE_NANOS = 1_000_000_000L;

    private final DataSource source;

    public record User(UUID id, String username, String displayName, List<Roles.Assignment> roles,
            boolean enabled, String passwordHash, long revision, Instant createdAt, Instant lastLoginAt) {
        public User {
            // Stores an immutable copy; a null roles list throws NullPointerException.
            roles = List.copyOf(roles);
        }

        @Override
        public String toString() {
            // Leaves out the password hash, display name and roles.
            return "User[id=" + id + ", username=" + username + "]";
        }
    }

    /**
     * A null principal records that the id named no user; expires is a System.nanoTime deadline.
     */
    private record Cached(Principal principal, long expires) {
    }

    private final Map<UUID, Cached> cache = new ConcurrentHashMap<>();
    /** The custom-role store, once wired: grant expansion reads it, and a role write drops the
     * directory's expanded-access cache so a changed role takes effect on the next request rather
     * than after the cache window. */
    private volatile AccessStore access;

    public UserDirectory(DataSource source) {
        this.source = Objects.requireNonNull(source);
    }

    /** 1..64 of letters, digits and . _ @ -, stored lowercase. */
    static String normalizeUsername(String username) {
        // "Ops.Admin" passes and becomes "ops.admin", so usernames that differ only in case
        // collide on insert.
        if (username == null || !username.matches("[A-Za-z0-9._@-]{1,64}")) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Username must be 1 to 64 letters, digits or . _ @ -");
        }
        return username.toLowerCase(Locale.ROOT);
    }

    static String validateDisplayName(String name) {
        if (name == null) return null;
        // Over 256 characters, or any control character below 0x20 or DEL, is rejected; a blank
        // name is stored as null.
        if (name.length() > 256 || name.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid display name");
        }
        return name.isBlank() ? null : name;
    }

    /** Wires the role store: grant resolution expands custom roles through it, and its write hook
     * (onTouched) evicts the affected users' cached access. Until then grants are empty. */
    void access(AccessStore access) {
        this.access = Objects.requireNonNull(access);
        // After this, every write in the role store evicts the users it names from this cache.
        access.onTouched(this::invalidate);
    }

    /** The role store this directory expands grants through (null until wired). */
    AccessStore access() {
        return access;
    }

    /** Drops cached expansions (role change). */
    void invalidate(Collection<UUID> users) {
        // Eviction only; the next require for the id reloads from the database.
        for (UUID id : users) cache.remove(id);
    }

    /** The user's effective grants, expanded through the role store; none while it is unwired. */
    private Set<Grant> grantsOf(User user) {
        AccessStore a = access;
        // A fresh snapshot is read on each expansion, so the grants reflect the role store at the
        // time of the reload.
        return a == null ? Set.of() : a.snapshot().grants(user.roles());
    }

    @Override
    public Principal require(UUID id) {
        long now = System.nanoTime();
        Cached cached = cache.get(id);
        // Comparing by subtraction stays correct if nanoTime wraps: with expires = t + 1e9, a call
        // at or after t + 1e9 reloads.
        if (cached == null || now - cached.expires() >= 0) {
            Optional<User> found;
            try {
                found = byId(id);
            } catch (Failure failure) {
                // A transient store outage keeps serving an already cached identity.
                if ((failure.code() != Failure.Code.UNAVAILABLE
                        && failure.code() != Failure.Code.TIMEOUT) || cached == null) {
                    throw failure;
                }
                // null marks "keep the stale entry": it is neither refreshed nor re-stamped, so
                // the next call tries the store again.
                found = null;
            }
            if (found != null) {
                // An unknown id is cached as a null principal, so repeated lookups of a missing
                // user hit the database at most once per second.
                cached = new Cached(found.map(user -> new Principal(user.id(), null,
                        user.revision(), user.enabled(), grantsOf(user))).orElse(null),
                        now + CACHE_NANOS);
                cache.put(id, cached);
            }
        }
        // Both a cached miss and a fresh miss end here.
        if (cached.principal() == null) throw new Failure(Failure.Code.PERMISSION_DENIED, "Unknown principal");
        return cached.principal();
    }

    public Optional<User> byId(UUID id) {
        return query("WHERE id=?", id).stream().findFirst();
    }

    public Optional<User> byUsername(String username) {
        String normalized;
        try {
            normalized = normalizeUsername(username);
        } catch (Failure ex) {
            // Invalid text cannot match a stored username, so the database is not queried.
            return Optional.empty(); // an invalid username names no user
        }
        return query("WHERE username=?", normalized).stream().findFirst();
    }

    public List<User> list() {
        // A null argument binds no parameter, so this runs the plain ordered select.
        return query("ORDER BY username", null);
    }

    public int count() {
        return run(c -> {
            try (Statement s = c.createStatement();
                    ResultSet r = s.executeQuery("SELECT count(*) FROM ih_user")) {
                // count(*) always returns exactly one row, so next() is not checked.
                r.next();
                return r.getInt(1);
            }
        });
    }

    public User create(String username, String displayName, List<Roles.Assignment> roles, String passwordHash) {
        Objects.requireNonNull(passwordHash);
        return insert(username, displayName, roles, passwordHash);
    }

    public User createExternal(String username, String displayName, List<Roles.Assignment> roles) {
        return insert(username, displayName, roles, null);
    }

    private User insert(String username, String displayName, List<Roles.Assignment> roles, String passwordHash) {
        // Both inputs are validated before any database work.
        String name = normalizeUsername(username);
        String display = validateDisplayName(displayName);
        List<Roles.Assignment> granted = List.copyOf(roles);
        UUID id = UUID.randomUUID();
        run(c -> {
            // The limit is read inside the same unit of work as the insert.
            try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT count(*) FROM ih_user")) {
                r.next();
                if (r.getInt(1) >= MAX_USERS) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "User limit reached");
            }
            try (PreparedStatement s = c.prepareStatement(
                    "INSERT INTO ih_user(id,username,display_name,roles,enabled,password_hash,revision) "
                            + "VALUES (?,?,?,?,true,?,1) ON CONFLICT (username) DO NOTHING")) {
                s.setObject(1, id);
                s.setString(2, name);
                s.setString(3, display);
                s.setString(4, encode(granted));
                // Null for an external user, who then has no local credential.
                s.setString(5, passwordHash);
                if (s.executeUpdate() != 1) {
                    throw new Failure(Failure.Code.CONFLICT, "Username already exists");
                }
                cache.remove(id);
            }
            return null;
        });
        // Re-read so the returned record carries the database-filled created_at.
        return byId(id).orElseThrow();
    }

    /** Updates presentation and credential fields. A non-null {@code passwordHash} replaces the
     * stored credential; a null display name or password hash keeps the stored one. */
    public User update(UUID id, String displayName, String passwordHash, Long expectedRevision) {
        // A blank display name validates to null, so passing "  " clears the stored name, while
        // passing null keeps it.
        String display = displayName == null ? null : validateDisplayName(displayName);
        run(c -> {
            User current;
            // FOR UPDATE locks the row while its current values are read, before the revision
            // check and the write.
            try (PreparedStatement s = c.prepareStatement(SELECT + " WHERE id=? FOR UPDATE")) {
                s.setObject(1, id);
                try (ResultSet r = s.executeQuery()) {
                    if (!r.next()) throw new Failure(Failure.Code.NOT_FOUND, "User not found");
                    current = decode(r);
                }
            }
            // A null expected revision skips the check; expecting 3 while the row holds 4 gives
            // CONFLICT.
            if (expectedRevision != null && current.revision() != expectedRevision) {
                throw new Failure(Failure.Code.CONFLICT, "This user was changed by someone else since you "
                        + "opened it: open it again to see their change, then make yours");
            }
            try (PreparedStatement s = c.prepareStatement(
                    "UPDATE ih_user SET display_name=?,password_hash=?,"
                            + "revision=revision+1,updated_at=clock_timestamp() WHERE id=?")) {
                s.setString(1, displayName == null ? current.displayName() : display);
                s.setString(2, passwordHash == null ? current.passwordHash() : passwordHash);
                s.setObject(3, id);
                s.executeUpdate();
            }
            return null;
        });
        // Evicted after the write so the next require sees the new revision.
        cache.remove(id);
        return byId(id).orElseThrow();
    }

    /**
     * Touches only last_login_at, so the revision and the cached principal stay as they are.
     */
    public void recordLogin(UUID id, Instant at) {
        run(c -> {
            try (PreparedStatement s = c.prepareStatement("UPDATE ih_user SET last_login_at=? WHERE id=?")) {
                s.setTimestamp(1, Timestamp.from(at));
                s.setObject(2, id);
                s.executeUpdate();
            }
            return null;
        });
    }

    /**
     * The column order fixes the indexes 1 to 9 that decode reads.
     */
    private static final String SELECT = "SELECT id,username,display_name,roles,enabled,"
            + "password_hash,revision,created_at,last_login_at FROM ih_user";

    private List<User> query(String clause, Object argument) {
        return run(c -> {
            try (PreparedStatement s = c.prepareStatement(SELECT + " " + clause)) {
                // Every clause used here has at most one placeholder.
                if (argument != null) s.setObject(1, argument);
                List<User> users = new ArrayList<>();
                try (ResultSet r = s.executeQuery()) {
                    while (r.next()) users.add(decode(r));
                }
                return List.copyOf(users);
            }
        });
    }

    private static User decode(ResultSet r) throws SQLException {
        // last_login_at is null until the first recorded login; created_at is read as non-null.
        Timestamp last = r.getTimestamp(9);
        return new User(r.getObject(1, UUID.class), r.getString(2), r.getString(3),
                decodeRoles(r.getString(4)), r.getBoolean(5), r.getString(6), r.getLong(7),
                r.getTimestamp(8).toInstant(), last == null ? null : last.toInstant());
    }

    private static String encode(List<Roles.Assignment> roles) {
        return Roles.assignmentsJson(roles).toString();
    }

    private static List<Roles.Assignment> decodeRoles(String text) {
        return Roles.assignments(text);
    }

    private <T> T run(PostgresResourceStore.Work<T> work) {
        return PostgresResourceStore.run(source, work, true, false);
    }
}
