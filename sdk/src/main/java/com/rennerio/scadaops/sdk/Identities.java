/*
 * Gives modules read-only access to the host's local users and roles. A module locates the service
 * through FAMILY and SERVICE, then passes an Invocation that names the caller on every lookup.
 * User values are immutable snapshots. Lookup by id or name, listing users and listing roles are
 * mandatory. Per-user actions and role names are optional: the first throws by default and the
 * second returns an empty map.
 */
package com.rennerio.scadaops.sdk;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Read access to the host's local user records, as a service a module obtains
 * with {@link ModuleContext#find}. The password hash, the locked flag and the
 * failed-attempt counter never appear in {@link User}.
 */
public interface Identities {
    /** The service family this service is discovered under. */
    NamespacedId FAMILY = new NamespacedId("com.rennerio.scadaops/identity");

    /** The service type id, for discovery through {@code find}. */
    NamespacedId SERVICE = new NamespacedId("com.rennerio.scadaops.identity/users");

    /** The capability that guards reading users. */
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/users.read");

    /** Upper bound on the number of users listed. */
    int MAX_USERS = 10_000;

    /** The action that lets its holder edit resources. */
    String EDITOR = "#resources.edit";

    /**
     * One user record, as the host holds it in the local store.
     *
     * @param id          the stable identifier sessions and rows reference
     * @param username    the unique login name
     * @param displayName how the user is presented; empty when none is given
     * @param roles       the identifiers of this user's roles
     * @param enabled     whether the user may currently sign in
     */
    record User(UUID id, String username, String displayName,
                Set<String> roles, boolean enabled) {
        public User {
            Objects.requireNonNull(id);
            Objects.requireNonNull(username);
            // A null display name becomes the empty string, so readers never need a null check.
            displayName = displayName == null ? "" : displayName;
            // Copies the roles into an immutable set. A null set or null role throws
            // NullPointerException, and later changes to the caller's set are not seen.
            roles = Set.copyOf(roles);
        }
    }

    /**
     * Look a user up by id.
     *
     * @param invocation the caller
     * @param userId     the user's stable id
     */
    Optional<User> user(Invocation invocation, UUID userId);

    /**
     * Look a user up by login name.
     *
     * @param invocation the caller
     */
    Optional<User> byUsername(Invocation invocation, String username);

    /** The users the host holds. */
    List<User> users(Invocation invocation);

    /**
     * The effective permission set for one user, resolved through their roles,
     * or empty when no such user exists. Unsupported unless the host provides it.
     *
     * @param invocation the caller
     */
    default Optional<Set<String>> actions(Invocation invocation, UUID userId) {
        // Throws an UNSUPPORTED Failure instead of returning empty. This lets a caller tell a host
        // without the feature apart from an unknown user, which an overriding host reports as an
        // empty Optional.
        throw new Failure(Failure.Code.UNSUPPORTED,
                "This host does not list a user's actions");
    }

    /** Role names keyed by role; empty unless the host provides them. */
    default Map<String, String> roleNames(Invocation invocation) {
        // The empty fallback means a lookup of any role key in the result gives null.
        return Map.of();
    }

    /** Every role that exists. */
    List<String> roles(Invocation invocation);
}
