/*
 * Answers extension queries about users and roles by reading four injected lookups: two
 * single-user finders, a full-list supplier and an access-store snapshot supplier. Every directory
 * call goes through guarded, so a lookup fault becomes an UNAVAILABLE Failure, while a user who is
 * simply not found yields an empty Optional. Each found user passes through view, which asks a
 * fresh access snapshot for the roles held at that moment. The actions, roles and roleNames
 * methods read the same snapshot supplier, each taking its own snapshot per call.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The kernel's {@link Identities} — read-only access to the host's user/role
 * directory for extensions. It exposes identity and each user's host action
 * allowlist, never secrets, and refuses when the directory lookup fails
 * ({@link Failure.Code#UNAVAILABLE}) rather than answering "no such user".
 */
public final class IdentityService implements Identities {

    /** The capability a consumer requests to resolve actors. */
    public static final ServiceKey<Identities> KEY =
            new ServiceKey<>(SERVICE, Identities.class, Identities.READ);

    /** The identity families this kernel offers: one read family. */
    public static final ExtensionDescriptor DESCRIPTOR = new ExtensionDescriptor(
            SERVICE, FAMILY, "1.0",
            CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)),
            Set.of(READ));

    private static final System.Logger LOG = System.getLogger(IdentityService.class.getName());

    private final Function<UUID, Optional<UserDirectory.User>> byId;
    private final Function<String, Optional<UserDirectory.User>> byUsername;
    private final Supplier<List<UserDirectory.User>> all;
    private final Supplier<AccessStore.Snapshot> access;

    /** Over the kernel's directory and access store. */
    public IdentityService(UserDirectory users) {
        // The access supplier calls users.access().snapshot() on every get, so each query sees the
        // access store as it is at that call, not as it was when the service was built.
        this(users::byId, users::byUsername, users::list, () -> users.access().snapshot());
    }

    /** Over raw lookups. */
    IdentityService(Function<UUID, Optional<UserDirectory.User>> byId,
                    Function<String, Optional<UserDirectory.User>> byUsername,
                    Supplier<List<UserDirectory.User>> all,
                    Supplier<AccessStore.Snapshot> access) {
        // A null lookup is refused here, at construction, with a NullPointerException, so later
        // calls need no null checks on these fields.
        this.byId = Objects.requireNonNull(byId);
        this.byUsername = Objects.requireNonNull(byUsername);
        this.all = Objects.requireNonNull(all);
        this.access = Objects.requireNonNull(access);
    }

    /**
     * A user as a consumer sees it: the roles held now, plus the
     * {@code #resources.edit} signal when the user edits everywhere.
     *
     * @param user the user to model
     * @return the consumer-facing user
     */
    Identities.User view(UserDirectory.User user) {
        var roles = new java.util.TreeSet<String>();
        // One snapshot serves both questions below, so the role list and the edit signal agree
        // even if access changes during the call.
        var snapshot = access.get();
        // heldRolesNow is given the user's stored roles and answers with those held now; the
        // TreeSet keeps the names sorted and free of duplicates.
        for (var role : snapshot.heldRolesNow(user.id(), user.roles())) {
            roles.add(role.toString());
        }
        if (snapshot.editsEverywhereNow(user.id(), user.roles())) {
            // This pseudo-role is not a real role id; it is added on top of the held roles.
            roles.add("#resources.edit");
        }
        return new Identities.User(user.id(), user.username(), user.displayName(),
                roles, user.enabled());
    }

    @Override
    public Optional<Identities.User> user(Invocation invocation, UUID id) {
        // A null id answers empty without reaching the directory.
        if (id == null) {
            return Optional.empty();
        }
        // A user who is not found gives empty, while a failing lookup throws UNAVAILABLE from
        // guarded, so callers can tell the two apart.
        return guarded(() -> byId.apply(id)).map(this::view);
    }

    @Override
    public Optional<Identities.User> byUsername(Invocation invocation, String username) {
        // Null, empty and whitespace-only names answer empty without a lookup.
        if (username == null || username.isBlank()) {
            return Optional.empty();
        }
        return guarded(() -> byUsername.apply(username)).map(this::view);
    }

    @Override
    public List<Identities.User> users(Invocation invocation) {
        // Bounded: at most 10,000 users are returned in one call.
        List<Identities.User> out = new ArrayList<>();
        // The whole list is fetched first, and the cap only stops viewing; for example, a
        // directory of 12,000 yields the first 10,000 in the list's order.
        for (var user : guarded(all)) {
            if (out.size() >= 10_000) {
                break;
            }
            out.add(view(user));
        }
        return List.copyOf(out);
    }

    @Override
    public Optional<Set<String>> actions(Invocation invocation, UUID id) {
        if (id == null) {
            return Optional.empty();
        }
        return guarded(() -> byId.apply(id)).map(user -> {
            var actions = new java.util.TreeSet<String>();
            // The snapshot is taken only after the user is found, and grants is given the roles
            // the user holds now, as view reports them.
            var snapshot = access.get();
            for (var g : snapshot.grants(snapshot.applying(user.id(), user.roles()))) {
                // Only unscoped grants that cover all resources count here.
                if (!g.zones().isEmpty() || !g.allResources() && !g.everything()) {
                    continue;
                }
                // An everything grant adds the full host action list. Otherwise only permissions
                // starting with com.rennerio.scadaops/ count, with that prefix stripped, so
                // com.rennerio.scadaops/tags.write becomes tags.write; other permissions are
                // ignored.
                if (g.everything()) {
                    actions.addAll(PermissionCatalog.hostActions());
                } else if (g.permission().value().startsWith(
                        "com.rennerio.scadaops/")) {
                    actions.add(g.permission().value()
                            .substring("com.rennerio.scadaops/".length()));
                }
            }
            // The TreeSet merges duplicates from overlapping grants; Set.copyOf then returns an
            // unmodifiable set with no order promised.
            return Set.copyOf(actions);
        });
    }

    @Override
    public List<String> roles(Invocation invocation) {
        List<String> ids = new ArrayList<>();
        for (var role : access.get().roles().values()) {
            ids.add(role.id().toString());
        }
        return List.copyOf(ids);
    }

    @Override
    public java.util.Map<String, String> roleNames(Invocation invocation) {
        // Entries are keyed by role id string, and the TreeMap returns them sorted by that id.
        var out = new TreeMap<String, String>();
        for (var role : access.get().roles().values()) {
            out.put(role.id().toString(), role.name());
        }
        return out;
    }

    /**
     * Runs one directory lookup. A Failure is caught first so it passes through unchanged. Any
     * other runtime exception is logged with its cause and replaced by an UNAVAILABLE Failure that
     * carries no detail. Errors are not caught.
     */
    private static <T> T guarded(Supplier<T> lookup) {
        try {
            return lookup.get();
        } catch (Failure failure) {
            throw failure;
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.WARNING, "User directory lookup failed", failure);
            throw new Failure(Failure.Code.UNAVAILABLE, "The user directory is not available");
        }
    }
}
