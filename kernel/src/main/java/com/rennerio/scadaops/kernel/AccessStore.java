/*
 * Keeps role and zone definitions and rewrites each person's role assignments, checking every
 * change against the whole stored set before writing it. Every public mutation goes through
 * change. It takes a process-wide lock and runs the work in one Storage transaction through a
 * wrapper that records which holders were rewritten or touched. It then clears the cached Snapshot
 * and passes those holder ids to the listener set by onTouched. Reads use snapshot, which reuses
 * one loaded Snapshot for up to a second, or fresh transactions for holders and usage.
 * MemoryStorage copies its maps for each transaction and commits them on normal return;
 * PostgresStorage runs SQL on one connection after locking the role table.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

/**
 * Persists roles and zones and rewrites people's assignments, behind a small
 * transactional storage interface: production stores in two PostgreSQL tables
 * ({@code ih_role}, {@code ih_zone}); tests run the identical logic against an
 * in-memory backend.
 *
 * <p>Every mutation serializes behind a lock, validates inside its
 * transaction, drops the cached {@link Snapshot}, and reports the holders it
 * affected to the registered listener. Reads use a snapshot that is reused for
 * at most one second.
 */
public final class AccessStore {

    /** A login's access definition: who it is, and the zone-limited roles it carries. */
    public record Holder(UUID id, String username, boolean enabled, List<Roles.Assignment> assignments) {

        /**
         * Copies assignments into an unmodifiable list, so a Holder cannot change after it is
         * read. List.copyOf also rejects a null list or null elements with NullPointerException.
         */
        public Holder {
            assignments = List.copyOf(assignments);
        }
    }

    /** An immutable view of access definitions, plus conveniences over it. */
    public record Snapshot(Map<UUID, Roles.Role> roles, Map<UUID, Roles.Zone> zones) {

        /**
         * Copies both maps, so the snapshot stays fixed even if the maps it was built from change
         * later. Map.copyOf rejects null keys or values.
         */
        public Snapshot {
            roles = Map.copyOf(roles);
            zones = Map.copyOf(zones);
        }

        /** The role with that id, or null if it no longer exists. */
        public Roles.Role role(UUID id) {
            return roles.get(id);
        }

        /** The role named so, or null; names are compared by their name key. */
        public Roles.Role roleNamed(String name) {
            // A linear scan that compares Roles.nameKey of both sides, so Roles.nameKey alone
            // decides which spellings count as the same name. uniqueName keeps stored roles from
            // sharing a key, so at most one role should match.
            for (Roles.Role r : roles.values()) {
                if (Roles.nameKey(r.name()).equals(Roles.nameKey(name))) return r;
            }
            return null;
        }

        /** All effective grants for assignments, per {@link Roles#grants}. */
        public Set<IdentityDirectory.Grant> grants(Collection<Roles.Assignment> assignments) {
            return Roles.grants(assignments, roles);
        }

        /** Roles present anywhere in an effective assignment set. */
        public Set<UUID> heldRoles(Collection<Roles.Assignment> assignments) {
            return Roles.heldRoles(assignments, roles);
        }

        /**
         * The assignments that apply for {@code actor} right now. When the
         * actor is the current caller, roles outside the caller's role limit
         * drop out. An assignment limited to zones applies only when the actor
         * is the current caller and the caller's origin lies in one of them.
         */
        public List<Roles.Assignment> applying(UUID actor, Collection<Roles.Assignment> assignments) {
            // The caller bound to the current thread. With no caller, own is false and here stays
            // empty: no role limit applies, and only assignments without zones survive.
            SessionAuthority.Caller caller = SessionAuthority.CALLER.get();
            boolean own = caller != null && caller.user().equals(actor);
            Set<UUID> here = own ? zonesOf(caller.origin()) : Set.of();
            List<Roles.Assignment> out = new ArrayList<>();
            for (Roles.Assignment a : assignments) {
                // The role limit narrows only the caller's own assignments, and a null limit
                // narrows nothing. Example: with limit {A} and unzoned assignments of A and B,
                // only A is returned.
                if (own && caller.roleLimit() != null
                        && !caller.roleLimit().contains(a.role())) continue;
                // A zoned assignment needs at least one zone in common with here. Because here is
                // empty for anyone but the caller, a zoned assignment never applies when another
                // person is being judged.
                if (!a.zones().isEmpty() && Collections.disjoint(a.zones(), here)) continue;
                out.add(a);
            }
            return out;
        }

        /** The roles that apply from where `actor` currently stands. */
        public Set<UUID> heldRolesNow(UUID actor, Collection<Roles.Assignment> assignments) {
            return heldRoles(applying(actor, assignments));
        }

        /**
         * Whether `actor` currently reaches the gateway's edit permission
         * through applying assignments that are not limited to any zone.
         */
        public boolean editsEverywhereNow(UUID actor, Collection<Roles.Assignment> assignments) {
            // Zoned assignments are dropped before grants are computed, so edit rights held only
            // inside a zone never count here, even when the caller currently stands in that zone.
            List<Roles.Assignment> everywhere = new ArrayList<>();
            for (Roles.Assignment a : applying(actor, assignments)) {
                if (a.zones().isEmpty()) everywhere.add(a);
            }
            for (IdentityDirectory.Grant g : grants(everywhere)) {
                if (g.matches("com.rennerio.scadaops.gateway", ResourceAdministration.EDIT, null)) return true;
            }
            return false;
        }

        /**
         * The names of the roles whose effective grants, included roles
         * counted, give a permission, sorted case-insensitively.
         */
        public List<String> rolesGranting(NamespacedId permission) {
            // Each role's own grants plus those of its included roles come from Roles.grants
            // called with the role's id. The scan of a role stops at its first matching grant, so
            // each name is added at most once.
            List<String> out = new ArrayList<>();
            for (Roles.Role r : roles.values()) {
                for (IdentityDirectory.Grant g : Roles.grants(
                        r.id(), Set.of(), roles, r.id())) {
                    if (g.is(Roles.module(permission), permission)) {
                        out.add(r.name());
                        break;
                    }
                }
            }
            // Case-insensitive sorting puts names such as "alarm" and "Operator" in the order a,
            // O, rather than with capitals first.
            out.sort(String.CASE_INSENSITIVE_ORDER);
            return out;
        }

        /** The role's name, or a plain placeholder once it has been deleted. */
        public String roleName(UUID id) {
            Roles.Role r = roles.get(id);
            return r == null ? "a deleted role" : r.name();
        }

        /**
         * Zones containing an origin. Zones may overlap; membership is per
         * zone, so containment is evaluated independently and never first-wins.
         */
        public Set<UUID> zonesOf(Roles.Origin origin) {
            // A null origin yields an empty mutable set. Otherwise every zone whose contains
            // accepts the origin is added, so an origin inside two overlapping zones returns both
            // ids.
            Set<UUID> out = new HashSet<>();
            if (origin == null) return out;
            for (Roles.Zone z : zones.values()) if (z.contains(origin)) out.add(z.id());
            return out;
        }
    }

    /** One transaction's view of the access tables. */
    interface Tx {

        /**
         * Reads see writes made earlier in the same transaction on both backends; the validators
         * rely on this when they re-read after a put.
         */
        Map<UUID, Roles.Role> roles();

        Map<UUID, Roles.Zone> zones();

        /**
         * Every login with its enabled flag and current assignments; change and the validators
         * read this full list.
         */
        List<Holder> holders();

        /** Stores a role; `create` distinguishes insert from rewrite. */
        void putRole(Roles.Role role, boolean create);

        void deleteRole(UUID id);

        void putZone(Roles.Zone zone, boolean create);

        void deleteZone(UUID id);

        /** Replaces a holder's assignments; null leaves enabled untouched. */
        void putAssignments(UUID holder, List<Roles.Assignment> assignments, Boolean enabled);

        /** Records that these holders' access changed even without an edit. */
        void touch(Collection<UUID> holders);
    }

    /**
     * Runs work against a single Tx and returns its result. change and snapshot treat each call as
     * one transaction, so all reads and writes inside it belong together.
     */
    interface Storage {

        <T> T inTx(Function<Tx, T> work);
    }

    /** How long a read snapshot is reused. */
    private static final long CACHE_NANOS = 1_000_000_000L;

    private final Storage storage;
    private final PermissionCatalog catalog;
    /**
     * Serializes mutations within this process, so two change calls never validate against the
     * same state at once. Across processes, the Postgres table lock does this job.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * The last loaded snapshot, or null after any change. It is volatile so readers on other
     * threads see the cleared value.
     */
    private volatile Snapshot cached;
    /**
     * System.nanoTime taken when cached was loaded. It is compared by subtraction, which stays
     * correct across nanoTime wrap-around.
     */
    private volatile long cachedAt;
    /**
     * Receives the holders whose access changed. It starts as a no-op, so change can call it
     * before onTouched has been used.
     */
    private volatile Consumer<Collection<UUID>> touched = ids -> { };

    /**
     * Both arguments are required; a null throws NullPointerException at construction, not on
     * first use.
     */
    AccessStore(Storage storage, PermissionCatalog catalog) {
        this.storage = Objects.requireNonNull(storage);
        this.catalog = Objects.requireNonNull(catalog);
    }

    /** An access store over PostgreSQL; its tables are created on first use. */
    public static AccessStore postgres(DataSource source, PermissionCatalog catalog) {
        return new AccessStore(new PostgresStorage(source), catalog);
    }

    /** An in-memory access store, for tests and embedded use. */
    public static AccessStore memory(PermissionCatalog catalog) {
        return new AccessStore(new MemoryStorage(), catalog);
    }

    /**
     * Fails if a role in {@code roles} is gone, or if the roles grant
     * anything `held` does not cover. Reads the roles from the current
     * snapshot.
     */
    public void requireGivable(Collection<IdentityDirectory.Grant> held, Set<UUID> roles, String doing) {
        // Each role becomes an unzoned assignment, so its full grants count whatever the zones. A
        // missing role id fails with INVALID_CONFIGURATION before any grant is checked. An empty
        // roles set passes an empty grant set to requireCovered.
        Snapshot s = snapshot();
        List<Roles.Assignment> given = new ArrayList<>();
        for (UUID r : roles) {
            if (s.role(r) == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A role named is gone: " + r);
            }
            given.add(new Roles.Assignment(r, Set.of()));
        }
        Roles.requireCovered(held, s.grants(given), catalog, doing);
    }

    public PermissionCatalog catalog() {
        return catalog;
    }

    /** Registers the listener told which holders an access change affected. */
    void onTouched(Consumer<Collection<UUID>> listener) {
        this.touched = Objects.requireNonNull(listener);
    }

    /** The current definitions, possibly up to a second old. */
    public Snapshot snapshot() {
        Snapshot s = cached;
        // Reuses the cached snapshot only while it is less than one second old. Example: a
        // snapshot loaded at t is reused by a call at t plus 0.4 s, but a call at t plus 1 s
        // reloads it.
        if (s != null && System.nanoTime() - cachedAt < CACHE_NANOS) return s;
        // A load is a full transaction of its own and does not take this store's lock. On Postgres
        // it still waits at the role-table lock.
        s = storage.inTx(tx -> new Snapshot(tx.roles(), tx.zones()));
        cached = s;
        // The time is taken after the load finishes, so the one-second window counts from the end
        // of loading.
        cachedAt = System.nanoTime();
        return s;
    }

    /**
     * Holds the lock for the whole transaction and for the listener call, so listeners see changes
     * in commit order. If the work throws, the cache is not cleared, the listener is not called,
     * the failure propagates, and finally still releases the lock.
     */
    private <T> T change(Function<Tx, T> work) {
        lock.lock();
        try {
            Set<UUID> affected = new LinkedHashSet<>();
            // The wrapper makes every putAssignments and touch inside the work add holder ids to
            // affected; all other calls pass straight through.
            T result = storage.inTx(tx -> work.apply(tracking(tx, affected)));
            cached = null;
            // The listener runs only when at least one holder was written or touched, so role
            // renames or zone creation alone never call it.
            if (!affected.isEmpty()) touched.accept(affected);
            return result;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Wraps a Tx and records holder ids from putAssignments and touch into affected. The
     * LinkedHashSet passed in keeps first-seen order and drops duplicates when several steps touch
     * the same holder.
     */
    private static Tx tracking(Tx tx, Set<UUID> affected) {
        return new Tx() {
            public Map<UUID, Roles.Role> roles() {
                return tx.roles();
            }

            public Map<UUID, Roles.Zone> zones() {
                return tx.zones();
            }

            public List<Holder> holders() {
                return tx.holders();
            }

            public void putRole(Roles.Role role, boolean create) {
                tx.putRole(role, create);
            }

            public void deleteRole(UUID id) {
                tx.deleteRole(id);
            }

            public void putZone(Roles.Zone zone, boolean create) {
                tx.putZone(zone, create);
            }

            public void deleteZone(UUID id) {
                tx.deleteZone(id);
            }

            public void putAssignments(UUID holder, List<Roles.Assignment> assignments, Boolean enabled) {
                tx.putAssignments(holder, assignments, enabled);
                // Recorded only after the delegate returns, so a write that throws leaves affected
                // as it was.
                affected.add(holder);
            }

            public void touch(Collection<UUID> holders) {
                tx.touch(holders);
                affected.addAll(holders);
            }
        };
    }

    /**
     * Collects, in holder order, the holders whose effective roles as computed by Roles.heldRoles
     * include role. The result is used to bump their revisions after the role changes or is
     * removed.
     */
    static Set<UUID> holdersOf(UUID role, List<Holder> holders, Map<UUID, Roles.Role> roles) {
        Set<UUID> out = new LinkedHashSet<>();
        for (Holder h : holders) {
            if (Roles.heldRoles(h.assignments(), roles).contains(role)) out.add(h.id());
        }
        return out;
    }

    /** Refuses an edit that would leave nobody able to undo the next one. */
    static void requireManager(List<Holder> holders, Map<UUID, Roles.Role> roles) {
        for (Holder h : holders) {
            if (h.enabled() && Roles.managesAccess(Roles.grants(h.assignments(), roles))) return;
        }
        throw new Failure(Failure.Code.CONFLICT, "This would leave no enabled person able to manage"
                + " users and roles; give someone that first");
    }

    /**
     * Compares name keys with every existing role or zone except the one whose id equals self. A
     * null self checks against all of them, which creation needs. Elements that are not roles are
     * read as zones.
     */
    private static void uniqueName(String name, UUID self, Collection<? extends Object> existing) {
        for (Object o : existing) {
            String other;
            UUID id;
            if (o instanceof Roles.Role r) {
                other = r.name();
                id = r.id();
            } else {
                Roles.Zone z = (Roles.Zone) o;
                other = z.name();
                id = z.id();
            }
            if (!id.equals(self) && Roles.nameKey(other).equals(Roles.nameKey(name))) {
                // The message quotes the stored name rather than the requested one, so the person
                // sees the existing spelling.
                throw new Failure(Failure.Code.CONFLICT, "There is already one named " + other);
            }
        }
    }

    public Roles.Role createRole(Collection<IdentityDirectory.Grant> actor, String name, String description,
            List<Roles.RoleGrant> grants, Set<UUID> includes) {
        // Name and description are normalized before the transaction, so malformed input fails
        // without taking the lock.
        String n = Roles.name(name, "A role");
        String d = Roles.description(description);
        // Grants are checked against the catalog outside the transaction because that check does
        // not depend on stored roles.
        checked(grants);
        return change(tx -> {
            // A mutable copy lets the new role sit in the map for the cycle and coverage checks
            // before anything is written.
            Map<UUID, Roles.Role> roles = new HashMap<>(tx.roles());
            // The count is read inside the transaction and under the lock, so two concurrent
            // creations cannot both pass at 999 roles.
            if (roles.size() >= Roles.MAX_ROLES) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "At most 1000 roles");
            }
            uniqueName(n, null, roles.values());
            // Every included id must already exist; an empty includes set skips this loop.
            for (UUID i : includes) {
                if (!roles.containsKey(i)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "An included role is gone");
                }
            }
            // A new role is never protected or everything, starts at revision 1, and gets a random
            // id.
            Roles.Role role = new Roles.Role(UUID.randomUUID(), n, d, false, false, grants, includes, 1);
            roles.put(role.id(), role);
            // Runs against the copy that already holds the new role, because Roles.requireNoCycle
            // and Roles.grants look roles up by id in that map.
            Roles.requireNoCycle(role.id(), includes, roles);
            // The grants a role confers include its included roles': a role
            // cannot be made to reach beyond its creator by including one that
            // already does.
            Roles.requireCovered(actor, Roles.grants(role.id(), Set.of(), roles, role.id()),
                    catalog, "create this role");
            // Written only after every check passes. On Postgres, a name_key clash at the UNIQUE
            // constraint comes out of putRole as an UNAVAILABLE failure.
            tx.putRole(role, true);
            return role;
        });
    }

    /**
     * Any null field keeps the stored value; the protected role's grants and
     * includes cannot change.
     */
    public Roles.Role updateRole(Collection<IdentityDirectory.Grant> actor, UUID id, Long expectedRevision,
            String name, String description, List<Roles.RoleGrant> grants, Set<UUID> includes) {
        return change(tx -> {
            Map<UUID, Roles.Role> roles = new HashMap<>(tx.roles());
            Roles.Role current = roles.get(id);
            if (current == null) throw new Failure(Failure.Code.NOT_FOUND, "No such role");
            // A null expectedRevision skips the optimistic check; otherwise the stored revision
            // must match exactly. Example: opened at revision 4, someone else has since saved
            // revision 5, so this call fails with CONFLICT.
            if (expectedRevision != null && current.revision() != expectedRevision) {
                throw new Failure(Failure.Code.CONFLICT, "This role was changed by someone else"
                        + " since you opened it: open it again to see their change, then make"
                        + " yours");
            }
            // Grants are optional here, so they are validated inside the transaction and only when
            // given.
            if (grants != null) checked(grants);
            // For the protected role only name and description may change. Passing even its
            // unchanged grants or includes fails.
            if (current.protectedRole() && (grants != null || includes != null)) {
                throw new Failure(Failure.Code.CONFLICT,
                        "The Administrator role always gives every permission;"
                                + " its permissions cannot change");
            }
            String n = name == null ? current.name() : Roles.name(name, "A role");
            String d = description == null ? current.description() : Roles.description(description);
            // self is the role's own id, so keeping its current name does not clash with itself.
            uniqueName(n, id, roles.values());
            // Null keeps the current includes, which are then checked for existence and cycles in
            // the same way as new ones.
            Set<UUID> inc = includes == null ? current.includes() : includes;
            for (UUID i : inc) {
                if (!roles.containsKey(i)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION, "An included role is gone");
                }
            }
            Roles.requireNoCycle(id, inc, roles);
            // The actor must cover the difference between the role's effective
            // grants, includes counted, before and after the change.
            Set<IdentityDirectory.Grant> before = Roles.grants(id, Set.of(), roles, id);
            Roles.Role next = new Roles.Role(id, n, d, current.protectedRole(), current.everything(),
                    grants == null ? current.grants() : grants, inc, current.revision() + 1);
            roles.put(id, next);
            Set<IdentityDirectory.Grant> after = Roles.grants(id, Set.of(), roles, id);
            // Only the grants Roles.uncovered reports between before and after must be covered by
            // actor.
            Roles.requireCovered(actor, Roles.uncovered(before, after), catalog, "change this role so");
            List<Holder> holders = tx.holders();
            // Judged on the updated copy, so an edit that leaves no enabled holder able to manage
            // access fails before it is written.
            requireManager(holders, roles);
            tx.putRole(next, false);
            // Everyone holding the role gets a revision bump and reaches the listener, even when
            // only the name changed.
            tx.touch(holdersOf(id, holders, roles));
            return next;
        });
    }

    /** Every holder, read fresh. */
    public List<Holder> holders() {
        // Each call opens its own transaction without this store's lock. On Postgres it still
        // takes the role-table lock and row locks while it runs.
        return storage.inTx(Tx::holders);
    }

    public static record Usage(List<String> roles, List<String> people) {
    }

    /**
     * Lists the roles that directly include role and the usernames with an assignment naming it
     * directly. A person with several such assignments appears once per assignment. Both lists
     * sort in natural String order, which is case-sensitive.
     */
    public Usage usage(UUID role) {
        return storage.inTx(tx -> {
            List<String> by = new ArrayList<>();
            for (Roles.Role r : tx.roles().values()) {
                if (r.includes().contains(role)) by.add(r.name());
            }
            List<String> people = new ArrayList<>();
            for (Holder h : tx.holders()) {
                for (Roles.Assignment a : h.assignments()) {
                    if (a.role().equals(role)) people.add(h.username());
                }
            }
            by.sort(null);
            people.sort(null);
            return new Usage(by, people);
        });
    }

    /** Removes a role from roles that include it and from everyone's assignments. */
    public void deleteRole(Collection<IdentityDirectory.Grant> actor, UUID id) {
        change(tx -> {
            Map<UUID, Roles.Role> roles = new HashMap<>(tx.roles());
            Roles.Role current = roles.get(id);
            if (current == null) throw new Failure(Failure.Code.NOT_FOUND, "No such role");
            // The protected role cannot be deleted; this check comes before holders are read.
            if (current.protectedRole()) {
                throw new Failure(
                        Failure.Code.CONFLICT, "The Administrator role cannot be deleted");
            }
            // The actor must cover the role's effective grants, includes counted, since every
            // holder and including role loses them.
            Roles.requireCovered(actor, Roles.grants(id, Set.of(), roles, id), catalog, "delete this role");
            List<Holder> holders = tx.holders();
            // Computed from the map that still contains the role, so everyone who held it is found
            // before it disappears from the copy.
            Set<UUID> affected = holdersOf(id, holders, roles);
            roles.remove(id);
            // Iterates over a copy because roles is updated inside the loop. Each role that
            // included this one loses the id and gets its revision bumped, so edits still open on
            // it fail their revision check.
            for (Roles.Role r : List.copyOf(roles.values())) {
                if (r.includes().contains(id)) {
                    Set<UUID> inc = new LinkedHashSet<>(r.includes());
                    inc.remove(id);
                    Roles.Role next = new Roles.Role(r.id(), r.name(), r.description(),
                            r.protectedRole(), r.everything(), r.grants(), inc, r.revision() + 1);
                    roles.put(r.id(), next);
                    tx.putRole(next, false);
                }
            }
            List<Holder> after = new ArrayList<>();
            for (Holder h : holders) {
                List<Roles.Assignment> kept = new ArrayList<>();
                for (Roles.Assignment a : h.assignments()) {
                    if (!a.role().equals(id)) kept.add(a);
                }
                // Only holders whose assignments named the role are written; enabled is passed as
                // null so their flag stays as it is.
                if (kept.size() != h.assignments().size()) tx.putAssignments(h.id(), kept, null);
                // after mirrors the holders as they will be after the delete, so requireManager
                // judges the result.
                after.add(new Holder(h.id(), h.username(), h.enabled(), kept));
            }
            requireManager(after, roles);
            // The role row is deleted last, after includes and assignments no longer reference it.
            tx.deleteRole(id);
            // affected holds everyone who held the role through heldRoles, not only those whose
            // assignments were rewritten.
            tx.touch(affected);
            return null;
        });
    }

    /** For each grant: valid, at most once, and scoped to what it covers. */
    void checked(List<Roles.RoleGrant> grants) {
        // Example: a grant limited to tag paths on a permission whose catalog scope is RESOURCES
        // fails. A grant whose scope is all skips every scope check.
        if (grants.size() > Roles.MAX_GRANTS) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 500 permissions");
        }
        Set<NamespacedId> seen = new HashSet<>();
        for (Roles.RoleGrant g : grants) {
            // The permission is looked up by its string form. An unknown id fails before
            // duplicates are considered.
            PermissionCatalog.Permission p = catalog.get(g.permission().toString());
            if (p == null) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No permission " + g.permission());
            }
            // Duplicates are detected by permission id alone, whatever their scopes, so one
            // permission cannot be given twice with different limits.
            if (!seen.add(g.permission())) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, p.label() + " is given twice");
            }
            Roles.Scope s = g.scope();
            if (s.all()) continue;
            if (s.empty()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, p.label() + " is limited to nothing");
            }
            // Path limits fit only TAGS permissions and resource limits only RESOURCES
            // permissions. A scope with both kinds must pass both tests.
            if (!s.paths().isEmpty() && p.scope() != PermissionCatalog.Scope.TAGS) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        p.label() + " cannot be limited to tag providers or folders");
            }
            if (!s.resources().isEmpty() && p.scope() != PermissionCatalog.Scope.RESOURCES) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, p.label() + " cannot be limited to chosen items");
            }
        }
    }

    /**
     * Keeps the first occurrence of each normalized value in input order. Null stays null, so
     * updateZone can tell "unchanged" from an empty list. Example: two spellings that
     * Roles.network maps to the same value are stored once.
     */
    private static List<String> normalized(List<String> networks) {
        if (networks == null) return null;
        List<String> out = new ArrayList<>();
        for (String n : networks) {
            // The normalized form is what gets stored, without duplicates.
            String net = Roles.network(n);
            if (!out.contains(net)) out.add(net);
        }
        return out;
    }

    public Roles.Zone createZone(String name, String description, List<String> networks,
            Set<Roles.EntryPoint> entryPoints) {
        String n = Roles.name(name, "A zone");
        String d = Roles.description(description);
        return change(tx -> {
            // No assignment can name a new zone yet, so creation touches no holder and the
            // listener is not called.
            Map<UUID, Roles.Zone> zones = tx.zones();
            // Counted inside the transaction, like the role limit, so concurrent creations cannot
            // exceed 200 zones.
            if (zones.size() >= Roles.MAX_ZONES) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "At most 200 zones");
            }
            uniqueName(n, null, zones.values());
            Roles.Zone zone = new Roles.Zone(UUID.randomUUID(), n, d, normalized(networks), entryPoints, 1);
            tx.putZone(zone, true);
            return zone;
        });
    }

    /**
     * Any null field keeps the stored value. Changing where a zone applies
     * requires the actor to cover every grant held through that zone.
     */
    public Roles.Zone updateZone(Collection<IdentityDirectory.Grant> actor, UUID id, Long expectedRevision, String name,
            String description, List<String> networks, Set<Roles.EntryPoint> entryPoints) {
        return change(tx -> {
            Roles.Zone current = tx.zones().get(id);
            if (current == null) throw new Failure(Failure.Code.NOT_FOUND, "No such zone");
            if (expectedRevision != null && current.revision() != expectedRevision) {
                throw new Failure(Failure.Code.CONFLICT, "This zone was changed by someone else"
                        + " since you opened it: open it again to see their change, then make"
                        + " yours");
            }
            String n = name == null ? current.name() : Roles.name(name, "A zone");
            // self is the zone's own id, so keeping its current name does not clash with itself.
            uniqueName(n, id, tx.zones().values());
            Roles.Zone next = new Roles.Zone(id, n, description == null ? current.description()
                    : Roles.description(description), networks == null ? current.networks()
                    : normalized(networks), entryPoints == null ? current.entryPoints()
                    : entryPoints, current.revision() + 1);
            // Gathers every holder with an assignment naming this zone, and the full grants,
            // includes counted, of those assignments' roles.
            Set<UUID> affected = new LinkedHashSet<>();
            List<IdentityDirectory.Grant> given = new ArrayList<>();
            for (Holder h : tx.holders()) {
                for (Roles.Assignment a : h.assignments()) {
                    if (a.zones().contains(id)) {
                        affected.add(h.id());
                        for (IdentityDirectory.Grant g : Roles.grants(
                                a.role(), Set.of(), tx.roles(), a.role())) given.add(g);
                    }
                }
            }
            // Any change to networks or entry points counts, not only an enlargement. A rename or
            // description edit alone needs no coverage.
            boolean widened = !next.networks().equals(current.networks())
                    || !next.entryPoints().equals(current.entryPoints());
            if (widened) Roles.requireCovered(actor, given, catalog, "change where this zone applies");
            tx.putZone(next, false);
            // Holders are touched even for a rename, because the zone data their assignments point
            // at changed.
            tx.touch(affected);
            return next;
        });
    }

    /** The sorted names of the people whose assignments name this zone, read fresh. */
    public List<String> zoneUsage(UUID zone) {
        return storage.inTx(tx -> {
            // The TreeSet sorts case-sensitively and merges a person with several assignments on
            // this zone into one entry.
            Set<String> people = new TreeSet<>();
            for (Holder h : tx.holders()) {
                for (Roles.Assignment a : h.assignments()) {
                    if (a.zones().contains(zone)) people.add(h.username());
                }
            }
            return List.copyOf(people);
        });
    }

    /** Deletes a zone and marks every holder whose assignments name it as changed. */
    public void deleteZone(UUID id) {
        change(tx -> {
            if (!tx.zones().containsKey(id)) throw new Failure(Failure.Code.NOT_FOUND, "No such zone");
            // Assignments naming the zone are not rewritten. Because zonesOf returns only stored
            // zones, an assignment limited to this zone alone no longer applies anywhere.
            Set<UUID> affected = new LinkedHashSet<>();
            for (Holder h : tx.holders()) {
                for (Roles.Assignment a : h.assignments()) {
                    if (a.zones().contains(id)) affected.add(h.id());
                }
            }
            tx.deleteZone(id);
            tx.touch(affected);
            return null;
        });
    }

    public void assign(Collection<IdentityDirectory.Grant> actor, UUID person, List<Roles.Assignment> assignments,
            Boolean enabled) {
        // Null assignments keeps the current ones and null enabled keeps the flag. A null actor
        // skips both coverage checks; the manager check still runs.
        change(tx -> {
            Map<UUID, Roles.Role> roles = tx.roles();
            List<Holder> holders = tx.holders();
            Holder current = null;
            // A linear search over the rows already read, so the holder and the validation use the
            // same transaction's view.
            for (Holder h : holders) if (h.id().equals(person)) current = h;
            if (current == null) throw new Failure(Failure.Code.NOT_FOUND, "User not found");
            List<Roles.Assignment> next = assignments == null ? current.assignments() : assignments;
            if (assignments != null) {
                // Each new assignment's role and every zone it names must exist in this
                // transaction; otherwise it fails with INVALID_CONFIGURATION.
                for (Roles.Assignment a : assignments) {
                    if (!roles.containsKey(a.role())) {
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A role given is gone");
                    }
                    for (UUID z : a.zones()) {
                        if (!tx.zones().containsKey(z)) {
                            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A zone given is gone");
                        }
                    }
                }
            }
            if (actor != null) {
                // The actor must cover everything the person holds now and,
                // when assignments change, everything they will hold.
                Roles.requireCovered(actor, Roles.grants(current.assignments(), roles),
                        catalog, "change this person, who holds");
                if (assignments != null) {
                    Roles.requireCovered(actor, Roles.grants(next, roles), catalog, "give these roles");
                }
            }
            List<Holder> after = new ArrayList<>();
            for (Holder h : holders) {
                // Only the target holder is replaced, with its new flag and assignments; every
                // other holder is carried over as read.
                after.add(h.id().equals(person) ? new Holder(h.id(), h.username(),
                        enabled == null ? h.enabled() : enabled, next) : h);
            }
            // Disabling a person or taking their roles fails if no enabled holder could still
            // manage access afterwards.
            requireManager(after, roles);
            // putAssignments records the person through the tracking wrapper, so change reports
            // them to the listener.
            tx.putAssignments(person, next, enabled);
            return null;
        });
    }

    /**
     * Returns the protected role; when there is none yet, creates it together
     * with the starter roles.
     */
    public Roles.Role ensureStarterRoles() {
        // The first protected role found is returned without writing anything, so repeated calls
        // after setup only read.
        return change(tx -> {
            for (Roles.Role r : tx.roles().values()) {
                if (r.protectedRole()) return r;
            }
            Roles.Role admin = new Roles.Role(UUID.randomUUID(), "Administrator",
                    "Every permission, including ones added later. Cannot be deleted.", true, true,
                    List.of(), Set.of(), 1);
            tx.putRole(admin, true);
            // tx.roles() is re-read after the insert, so StarterRoles.roles sees the new
            // Administrator role among the existing ones.
            for (Roles.Role starter : StarterRoles.roles(tx.roles().values())) {
                tx.putRole(starter, true);
            }
            return admin;
        });
    }

    /**
     * In-memory backend. Each transaction works on copied maps and commits
     * them only when the work returns normally.
     */
    static final class MemoryStorage implements Storage {

        final Map<UUID, Roles.Role> roles = new LinkedHashMap<>();
        final Map<UUID, Roles.Zone> zones = new LinkedHashMap<>();
        final Map<UUID, Holder> holders = new LinkedHashMap<>();
        /**
         * Per-holder revision counters bumped by putAssignments and touch, read through revision.
         */
        final Map<UUID, Long> revisions = new HashMap<>();

        @Override
        public synchronized <T> T inTx(Function<Tx, T> work) {
            LinkedHashMap<UUID, Roles.Role> r = new LinkedHashMap<>(roles);
            LinkedHashMap<UUID, Roles.Zone> z = new LinkedHashMap<>(zones);
            LinkedHashMap<UUID, Holder> h = new LinkedHashMap<>(holders);
            HashMap<UUID, Long> v = new HashMap<>(revisions);
            T result = work.apply(new Tx() {
                public Map<UUID, Roles.Role> roles() {
                    // Each read returns a fresh unmodifiable copy of the working map. Callers
                    // cannot write through it, yet they see earlier writes from this transaction.
                    return Map.copyOf(r);
                }

                public Map<UUID, Roles.Zone> zones() {
                    return Map.copyOf(z);
                }

                public List<Holder> holders() {
                    return List.copyOf(h.values());
                }

                public void putRole(Roles.Role role, boolean create) {
                    r.put(role.id(), role);
                }

                public void deleteRole(UUID id) {
                    r.remove(id);
                }

                public void putZone(Roles.Zone zone, boolean create) {
                    z.put(zone.id(), zone);
                }

                public void deleteZone(UUID id) {
                    z.remove(id);
                }

                public void putAssignments(UUID holder, List<Roles.Assignment> a, Boolean enabled) {
                    // The holder must already exist in the working map, which is filled only
                    // through addHolder.
                    Holder old = h.get(holder);
                    h.put(holder, new Holder(holder, old.username(),
                            enabled == null ? old.enabled() : enabled, a));
                    // An absent counter counts as 0, so a holder's first write sets it to 1.
                    v.merge(holder, 1L, Long::sum);
                }

                public void touch(Collection<UUID> ids) {
                    for (UUID id : ids) v.merge(id, 1L, Long::sum);
                }
            });
            roles.clear();
            roles.putAll(r);
            zones.clear();
            zones.putAll(z);
            holders.clear();
            holders.putAll(h);
            revisions.clear();
            revisions.putAll(v);
            return result;
        }

        /**
         * Adds or replaces a holder outside any transaction; this is how the memory backend gets
         * holders at all.
         */
        synchronized void addHolder(UUID id, String username, boolean enabled, List<Roles.Assignment> a) {
            holders.put(id, new Holder(id, username, enabled, a));
        }

        /**
         * Holders never written or touched read as 0.
         */
        synchronized long revision(UUID id) {
            return revisions.getOrDefault(id, 0L);
        }
    }

    /** The production backend: creates its tables if missing, raises Failure on SQL errors. */
    static final class PostgresStorage implements Storage {

        /**
         * name_key is UNIQUE in both tables, so the database also rejects two names with the same
         * key. Grants, includes, networks and entry points are stored as JSON text.
         */
        static final List<String> SCHEMA = List.of(
                "CREATE TABLE IF NOT EXISTS ih_role (id uuid PRIMARY KEY, name text NOT NULL, name_key text"
                        + " NOT NULL UNIQUE, description text NOT NULL, protected boolean NOT NULL,"
                        + " everything boolean NOT NULL, grants text NOT NULL, includes text NOT NULL,"
                        + " revision bigint NOT NULL, created_at timestamptz NOT NULL DEFAULT"
                        + " clock_timestamp(), updated_at timestamptz NOT NULL DEFAULT"
                        + " clock_timestamp())",
                "CREATE TABLE IF NOT EXISTS ih_zone (id uuid PRIMARY KEY, name text NOT NULL, name_key text"
                        + " NOT NULL UNIQUE, description text NOT NULL, networks text NOT NULL,"
                        + " entry_points text NOT NULL, revision bigint NOT NULL, created_at"
                        + " timestamptz NOT NULL DEFAULT clock_timestamp(), updated_at timestamptz NOT"
                        + " NULL DEFAULT clock_timestamp())");

        private final DataSource source;
        /**
         * Set after the schema statements have run once, and volatile so other threads see it and
         * skip them.
         */
        private volatile boolean ensured;

        PostgresStorage(DataSource source) {
            this.source = Objects.requireNonNull(source);
        }

        @Override
        public <T> T inTx(Function<Tx, T> work) {
            return PostgresResourceStore.run(source, c -> {
                if (!ensured) {
                    try (Statement s = c.createStatement()) {
                        for (String sql : SCHEMA) s.execute(sql);
                    }
                    ensured = true;
                }
                // Serializes transactions: the validators read the whole set,
                // so concurrent edits must not interleave.
                try (Statement s = c.createStatement()) {
                    // SHARE ROW EXCLUSIVE conflicts with itself, so any second transaction,
                    // including a snapshot load, waits here until the first ends.
                    s.execute("LOCK TABLE ih_role IN SHARE ROW EXCLUSIVE MODE");
                }
                return work.apply(new PgTx(c));
            }, true, false);
        }

        private static final class PgTx implements Tx {

            private final Connection c;

            PgTx(Connection c) {
                this.c = c;
            }

            /**
             * Turns any SQLException from w into an UNAVAILABLE Failure that carries only the
             * SQLSTATE code.
             */
            private <T> T sql(SqlWork<T> w) {
                try {
                    return w.run();
                } catch (SQLException e) {
                    // No message text: it can echo index names and rows.
                    throw new Failure(Failure.Code.UNAVAILABLE,
                            "Access storage failed: " + e.getSQLState());
                }
            }

            public Map<UUID, Roles.Role> roles() {
                return sql(() -> {
                    Map<UUID, Roles.Role> out = new LinkedHashMap<>();
                    try (Statement s = c.createStatement();
                         ResultSet r = s.executeQuery("SELECT id,name,description,protected,everything,"
                                 + "grants,includes,revision FROM ih_role ORDER BY name_key")) {
                        while (r.next()) {
                            Roles.Role role = decodeRole(r);
                            out.put(role.id(), role);
                        }
                    }
                    return out;
                });
            }

            public Map<UUID, Roles.Zone> zones() {
                return sql(() -> {
                    Map<UUID, Roles.Zone> out = new LinkedHashMap<>();
                    try (Statement s = c.createStatement();
                         ResultSet r = s.executeQuery("SELECT id,name,description,networks,"
                                 + "entry_points,revision FROM ih_zone ORDER BY name_key")) {
                        while (r.next()) {
                            List<String> nets = new ArrayList<>();
                            // networks is a JSON array; each element is taken through asText.
                            for (JsonNode n : read(r.getString(4))) nets.add(n.asText());
                            Set<Roles.EntryPoint> eps = Roles.entryPoints(read(r.getString(5)));
                            Roles.Zone z = new Roles.Zone(r.getObject(1, UUID.class), r.getString(2),
                                    r.getString(3), nets, eps, r.getLong(6));
                            out.put(z.id(), z);
                        }
                    }
                    return out;
                });
            }

            public List<Holder> holders() {
                return sql(() -> {
                    List<Holder> out = new ArrayList<>();
                    try (Statement s = c.createStatement();
                         ResultSet r = s.executeQuery("SELECT id,username,enabled,roles FROM ih_user"
                                 + " ORDER BY username FOR UPDATE")) {
                        while (r.next()) {
                            out.add(new Holder(r.getObject(1, UUID.class), r.getString(2), r.getBoolean(3),
                                    Roles.assignments(r.getString(4))));
                        }
                    }
                    return out;
                });
            }

            public void putRole(Roles.Role role, boolean create) {
                sql(() -> {
                    // One parameter order serves both statements: id comes last, as the ninth
                    // value for INSERT and the WHERE key for UPDATE.
                    String q = create
                            ? "INSERT INTO ih_role(name,name_key,description,protected,everything,"
                                    + "grants,includes,revision,id) VALUES (?,?,?,?,?,?,?,?,?)"
                            : "UPDATE ih_role SET name=?,name_key=?,description=?,protected=?,"
                                    + "everything=?,grants=?,includes=?,revision=?,"
                                    + "updated_at=clock_timestamp() WHERE id=?";
                    try (PreparedStatement s = c.prepareStatement(q)) {
                        s.setString(1, role.name());
                        // name_key is recomputed from the name on every write, so it always
                        // follows Roles.nameKey.
                        s.setString(2, Roles.nameKey(role.name()));
                        s.setString(3, role.description());
                        s.setBoolean(4, role.protectedRole());
                        s.setBoolean(5, role.everything());
                        s.setString(6, Roles.grantsJson(role.grants()).toString());
                        ArrayNode inc = Roles.JSON.createArrayNode();
                        // Includes are written as sorted id strings, so the stored text does not
                        // depend on set order.
                        role.includes().stream().map(UUID::toString).sorted().forEach(inc::add);
                        s.setString(7, inc.toString());
                        s.setLong(8, role.revision());
                        s.setObject(9, role.id());
                        s.executeUpdate();
                    }
                    return null;
                });
            }

            public void deleteRole(UUID id) {
                exec("DELETE FROM ih_role WHERE id=?", id);
            }

            public void putZone(Roles.Zone zone, boolean create) {
                sql(() -> {
                    String q = create
                            ? "INSERT INTO ih_zone(name,name_key,description,networks,entry_points,"
                                    + "revision,id) VALUES (?,?,?,?,?,?,?)"
                            : "UPDATE ih_zone SET name=?,name_key=?,description=?,networks=?,"
                                    + "entry_points=?,revision=?,updated_at=clock_timestamp()"
                                    + " WHERE id=?";
                    try (PreparedStatement s = c.prepareStatement(q)) {
                        s.setString(1, zone.name());
                        s.setString(2, Roles.nameKey(zone.name()));
                        s.setString(3, zone.description());
                        ArrayNode nets = Roles.JSON.createArrayNode();
                        zone.networks().forEach(nets::add);
                        s.setString(4, nets.toString());
                        ArrayNode eps = Roles.JSON.createArrayNode();
                        // Entry points are stored as sorted enum names, which Roles.entryPoints
                        // reads back in zones.
                        zone.entryPoints().stream().map(Enum::name).sorted().forEach(eps::add);
                        s.setString(5, eps.toString());
                        s.setLong(6, zone.revision());
                        s.setObject(7, zone.id());
                        s.executeUpdate();
                    }
                    return null;
                });
            }

            public void deleteZone(UUID id) {
                exec("DELETE FROM ih_zone WHERE id=?", id);
            }

            public void putAssignments(UUID holder, List<Roles.Assignment> assignments, Boolean enabled) {
                sql(() -> {
                    // COALESCE with a null parameter keeps the stored enabled value. The user's
                    // revision is bumped in the same statement.
                    try (PreparedStatement s = c.prepareStatement("UPDATE ih_user SET roles=?,"
                            + "enabled=COALESCE(?,enabled),revision=revision+1,"
                            + "updated_at=clock_timestamp() WHERE id=?")) {
                        s.setString(1, Roles.assignmentsJson(assignments).toString());
                        // setNull with Types.BOOLEAN gives the null parameter a type, so COALESCE
                        // can compare it with enabled.
                        if (enabled == null) s.setNull(2, Types.BOOLEAN);
                        else s.setBoolean(2, enabled);
                        s.setObject(3, holder);
                        s.executeUpdate();
                    }
                    return null;
                });
            }

            /**
             * One UPDATE per id; an empty collection sends no statement.
             */
            public void touch(Collection<UUID> holders) {
                for (UUID id : holders) {
                    exec("UPDATE ih_user SET revision=revision+1,"
                            + "updated_at=clock_timestamp() WHERE id=?", id);
                }
            }

            private void exec(String q, UUID id) {
                sql(() -> {
                    try (PreparedStatement s = c.prepareStatement(q)) {
                        s.setObject(1, id);
                        s.executeUpdate();
                    }
                    return null;
                });
            }

            /**
             * Stored JSON that cannot be parsed becomes UNAVAILABLE, without the parser's message.
             */
            private static JsonNode read(String json) {
                try {
                    return Roles.JSON.readTree(json);
                } catch (JsonProcessingException e) {
                    throw new Failure(Failure.Code.UNAVAILABLE, "Stored access data is not readable");
                }
            }

            private Roles.Role decodeRole(ResultSet r) throws SQLException {
                List<Roles.RoleGrant> grants = new ArrayList<>();
                for (JsonNode g : read(r.getString(6))) {
                    NamespacedId p = new NamespacedId(g.path("permission").asText());
                    JsonNode sc = g.path("scope");
                    Roles.Scope scope;
                    // asBoolean(true) treats a missing all field as true, so such a scope is all.
                    // Otherwise resources and paths are read, and a missing list gives an empty
                    // one.
                    if (sc.path("all").asBoolean(true)) {
                        scope = Roles.Scope.ALL;
                    } else {
                        Set<UUID> res = new LinkedHashSet<>();
                        for (JsonNode x : sc.path("resources")) res.add(UUID.fromString(x.asText()));
                        List<IdentityDirectory.TagPath> paths = new ArrayList<>();
                        for (JsonNode x : sc.path("paths")) {
                            paths.add(new IdentityDirectory.TagPath(
                                    UUID.fromString(x.path("provider").asText()),
                                    x.path("folder").asText("")));
                        }
                        scope = new Roles.Scope(false, res, paths);
                    }
                    grants.add(new Roles.RoleGrant(p, scope));
                }
                Set<UUID> inc = new LinkedHashSet<>();
                for (JsonNode x : read(r.getString(7))) inc.add(UUID.fromString(x.asText()));
                // Columns are read by position, matching the SELECT order in roles.
                return new Roles.Role(r.getObject(1, UUID.class), r.getString(2), r.getString(3),
                        r.getBoolean(4), r.getBoolean(5), grants, inc, r.getLong(8));
            }

            /**
             * Like a supplier but allowed to throw SQLException, which sql converts into a
             * Failure.
             */
            interface SqlWork<T> {
                T run() throws SQLException;
            }
        }
    }
}
