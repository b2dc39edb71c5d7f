/*
 * Resolves a principal id to a Principal whose Grants decide what it may do: a grant names one
 * module action, or everything, and narrows it to resources, tag folder scopes (TagPath) and
 * device zones. Callers test a grant through is, then matches for a resource, then appliesIn or
 * allows for zones, and every check also passes LabProfile.allowsAction. The compact constructors
 * copy each collection, so a record never shares a caller's set or list.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.NamespacedId;

import java.security.PublicKey;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

@FunctionalInterface
public interface IdentityDirectory {

    Principal require(UUID principal);

    record Principal(UUID id, PublicKey publicKey, long revision, boolean enabled,
            Set<Grant> grants) {
        /**
         * A revision of 0 or below is rejected; grants is copied into an immutable set, so a null
         * set or a null grant in it throws.
         */
        public Principal {
            Objects.requireNonNull(id);
            if (revision < 1) {
                throw new IllegalArgumentException("Positive policy revision required");
            }
            grants = Set.copyOf(grants);
        }
    }

    /**
     * A normalized location inside one provider, or the root when the folder is empty.
     */
    record TagPath(UUID provider, String folder) {
        public TagPath {
            Objects.requireNonNull(provider);
            folder = normalize(folder);
        }

        /**
         * Null means the root. Surrounding whitespace and every leading or trailing slash are
         * removed, then the rest must be at most 1024 chars with no empty segment or backslash: "
         * /plant/line1/ " becomes "plant/line1", while "plant//line1" throws.
         */
        static String normalize(String folder) {
            if (folder == null) {
                return "";
            }
            var normalized = folder.strip();
            while (normalized.startsWith("/")) {
                normalized = normalized.substring(1);
            }
            while (normalized.endsWith("/")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            if (normalized.length() > 1024 || normalized.contains("//")
                    || normalized.contains("\\")) {
                throw new IllegalArgumentException("Invalid folder path");
            }
            return normalized;
        }

        /**
         * Whether this scope applies to a concrete tag: folder scopes cover themselves and their
         * descendants, matched on path segments. A tag whose folder is unknown (null) is covered
         * by no scope.
         */
        public boolean covers(UUID provider, String tagFolder) {
            if (!this.provider.equals(provider) || tagFolder == null) {
                return false;
            }
            // A tag folder that cannot be normalized, such as one with a backslash, throws here
            // instead of returning false.
            var folder = normalize(tagFolder);
            // Appending "/" keeps segments whole: scope "plant" covers "plant" and "plant/line1"
            // but not "plant2", and the empty root scope covers every folder of the provider.
            return this.folder.isEmpty() || folder.equals(this.folder)
                    || folder.startsWith(this.folder + "/");
        }

        /**
         * Same segment rule for a scope the constructor already normalized, so one scope can be
         * tested for containing another.
         */
        public boolean covers(TagPath other) {
            return other.provider.equals(provider)
                    && (folder.isEmpty() || other.folder.equals(folder)
                            || other.folder.startsWith(folder + "/"));
        }

        @Override
        public String toString() {
            return provider + (folder.isEmpty() ? "" : ":" + folder.toLowerCase(Locale.ROOT));
        }
    }

    record Grant(String moduleId, NamespacedId permission, Set<UUID> resources,
            boolean allResources, List<TagPath> paths, Set<UUID> zones, boolean everything,
            UUID role) {

        /** Constructor without path or zone scopes, role or the everything flag. */
        public Grant(String moduleId, NamespacedId permission, Set<UUID> resources,
                boolean allResources) {
            this(moduleId, permission, resources, allResources, List.of(), Set.of(), false, null);
        }

        public Grant {
            // The module id must start with a lowercase letter and be 2 to 256 chars of lowercase
            // letters, digits, dots and dashes.
            if (moduleId == null || !moduleId.matches("[a-z][a-z0-9.-]{1,255}")) {
                throw new IllegalArgumentException("Invalid module grant");
            }
            Objects.requireNonNull(permission);
            resources = Set.copyOf(resources);
            // Null path and zone scopes mean no limit and become empty immutable collections;
            // resources has no such fallback.
            paths = paths == null ? List.of() : List.copyOf(paths);
            zones = zones == null ? Set.of() : Set.copyOf(zones);
        }

        /**
         * Every permission on every resource, limited only by the given zones.
         */
        static Grant everything(Set<UUID> zones, UUID role) {
            return new Grant("com.rennerio.scadaops.gateway", EVERYTHING, Set.of(), true,
                    List.of(), zones, true, role);
        }

        static final NamespacedId EVERYTHING =
                new NamespacedId("com.rennerio.scadaops/everything");

        /** Lab mode may still deny the action through {@link LabProfile#allowsAction}. */
        boolean is(String module, NamespacedId action) {
            // The everything flag skips the module and action comparison but not the lab check.
            return (everything || moduleId.equals(module) && permission.equals(action))
                    && LabProfile.allowsAction(action);
        }

        boolean matches(String module, NamespacedId action, UUID resource) {
            // A null resource matches only grants that cover all resources or everything.
            return is(module, action) && (everything || allResources
                    || resource != null && resources.contains(resource));
        }

        /** True when this grant may act from a device in any of the given zones. */
        boolean appliesIn(Collection<UUID> here) {
            // No zones means the grant is not zone-limited; otherwise one shared zone is enough,
            // and an unknown location (null) matches none.
            if (zones.isEmpty()) {
                return true;
            }
            if (here == null) {
                return false;
            }
            for (var zone : here) {
                if (zones.contains(zone)) {
                    return true;
                }
            }
            return false;
        }

        /** Zoneless matching: only grants without zone limits apply. */
        boolean allows(String module, NamespacedId action, UUID resource) {
            // A zone-limited grant fails here even when the device's zone would match it, so
            // zone-aware callers need appliesIn together with matches.
            return zones.isEmpty() && matches(module, action, resource);
        }
    }
}
