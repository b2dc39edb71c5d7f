/*
 * A validated module manifest: id, version, accepted SDK range, dependencies, capabilities and
 * per-scope entry points. Construction copies every collection into an immutable form, and a null
 * collection throws. It also requires unique dependency ids and at most one contribution per
 * scope.
 */
package com.rennerio.scadaops.sdk;

import java.util.List;
import java.util.Objects;
import java.util.Set;

public record ModuleDescriptor(
        String id,
        ReleaseVersion version,
        VersionRange sdkRange,
        List<Dependency> dependencies,
        Set<NamespacedId> capabilities,
        List<Contribution> contributions) {
    public enum Scope { GATEWAY, WORKER, STUDIO, APPLICATION, TEST }

    public record Dependency(String moduleId, VersionRange versions, boolean optional) {
        public Dependency {
            validateId(moduleId);
            Objects.requireNonNull(versions);
        }
    }

    public record Contribution(Scope scope, String entryPoint, boolean optional) {
        public Contribution {
            Objects.requireNonNull(scope);
            if (entryPoint == null || entryPoint.isBlank()) throw new IllegalArgumentException("Empty entry point");
        }
    }

    public ModuleDescriptor {
        validateId(id); Objects.requireNonNull(version); Objects.requireNonNull(sdkRange);
        dependencies = List.copyOf(dependencies); capabilities = Set.copyOf(capabilities);
        contributions = List.copyOf(contributions);
        // Duplicates show up as fewer distinct ids than entries. For example, two dependencies on
        // example.core throw INVALID_CONFIGURATION even when their version ranges differ.
        if (dependencies.stream().map(Dependency::moduleId).distinct().count() != dependencies.size())
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Duplicate module dependency");
        // Likewise, a second GATEWAY contribution throws, even with a different entry point.
        if (contributions.stream().map(Contribution::scope).distinct().count() != contributions.size())
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Duplicate module scope");
    }

    private static void validateId(String id) {
        // An id is a lowercase letter followed by 1 to 255 lowercase letters, digits, dots or
        // hyphens. Ids therefore run 2 to 256 chars, and a lone a is rejected. These failures are
        // IllegalArgumentException, not Failure.
        if (id == null || !id.matches("[a-z][a-z0-9.-]{1,255}"))
            throw new IllegalArgumentException("Invalid module ID");
    }
}
