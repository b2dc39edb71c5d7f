/*
 * Keeps an in-memory registry of host-side principals keyed by deterministic name-based UUIDs: one
 * per module, and one per named host service of this installation. ensureModule derives a module's
 * grants from its manifest capabilities, filtered by the accepted hook when that hook returns a
 * declaration. ensure then stores the principal or bumps its revision, and require and contains
 * look principals up. Replacing the hook does not change stored principals; their grants follow it
 * only when ensureModule runs again.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Host-bound principals. Each module has a stable identity whose grants mirror the capabilities in its manifest;
 * host-owned services have their own. */
final class HostPrincipals implements IdentityDirectory {
    private final UUID installation;
    /**
     * A concurrent map, so require and contains can read without the lock that ensure holds.
     */
    private final Map<UUID, Principal> principals = new ConcurrentHashMap<>();

    HostPrincipals(UUID installation) {
        this.installation = Objects.requireNonNull(installation);
    }

    /** A module's identity is a name-based UUID derived from its module id. */
    static UUID moduleId(String module) {
        // nameUUIDFromBytes yields a type 3 UUID, so the same module id gives the same principal
        // id on every host; serviceId also hashes the installation id, so service ids differ per
        // installation.
        return UUID.nameUUIDFromBytes(("scadaops-module:" + module).getBytes(StandardCharsets.UTF_8));
    }

    /** The actor set for a module's operations. */
    static java.util.List<UUID> actors(String module) {
        return java.util.List.of(moduleId(module));
    }

    UUID serviceId(String name) {
        return UUID.nameUUIDFromBytes(
            ("scadaops-host-service:" + installation + ":" + name).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Synchronized so the compare-and-replace is atomic: unchanged grants return the stored
     * principal, while changed grants store a new one whose revision is one higher, starting at 1
     * for a new id.
     */
    synchronized Principal ensure(UUID id, Set<Grant> grants) {
        Principal current = principals.get(id);
        if (current != null && current.grants().equals(grants)) {
            return current;
        }
        Principal next = new Principal(id, null, current == null ? 1L : current.revision() + 1L, true, grants);
        principals.put(id, next);
        return next;
    }

    /** The accepted capabilities per module. Once declared, the accepted names bound every grant of that module. */
    private volatile Accepted accepted = module -> Optional.empty();

    void accepted(Accepted accepted) {
        this.accepted = Objects.requireNonNull(accepted);
    }

    /** Ensures the module principal (creating it on first use) with grants applicable to its capabilities, optionally
     * filtered to the module's accepted declarations. */
    Principal ensureModule(ModuleDescriptor module) {
        Set<Grant> grants = new HashSet<>();
        Optional<Set<NamespacedId>> allowed = accepted.of(module.id());
        for (NamespacedId capability : module.capabilities()) {
            // An empty Optional grants every manifest capability; a present set, even an empty
            // one, drops every capability outside it.
            if (allowed.isEmpty() || allowed.get().contains(capability)) {
                grants.add(new Grant(module.id(), capability, Set.of(), true));
            }
        }
        // Whether the revision advances depends on Set equality with the stored grants, not on
        // iteration order.
        return ensure(moduleId(module.id()), Set.copyOf(grants));
    }

    @Override
    public Principal require(UUID id) {
        Principal principal = principals.get(id);
        // Unknown ids fail as PERMISSION_DENIED instead of returning null.
        if (principal == null) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, "Unknown principal");
        }
        return principal;
    }

    boolean contains(UUID id) {
        return principals.containsKey(id);
    }

    /** The accepted capability names of a module; empty means no declaration, so every manifest capability is
     * granted. */
    @FunctionalInterface
    interface Accepted {
        Optional<Set<NamespacedId>> of(String module);
    }
}
