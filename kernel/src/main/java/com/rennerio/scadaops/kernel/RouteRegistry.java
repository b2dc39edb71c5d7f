/*
 * Keeps the table of module HTTP routes and resolves request paths against it. register checks
 * that the route's namespace belongs to the caller, splits its path into segments and stores it
 * under a shape key, while holding a lock. After every change it republishes an immutable snapshot
 * list, and routes, mounted and match read that list without taking the lock. match picks the
 * candidate with the most literal segments. The handle that register returns removes the route
 * only while its shape still maps to that same registration.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.ServiceKey;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The kernel's routing table for module HTTP routes. Modules mount
 * {@link RouteContribution}s; every mounted route is namespaced beneath
 * the registering module's own id, so a module cannot mount routes under
 * another module's id.
 */
public final class RouteRegistry implements RouteExtensions {

    /** Catalogue registration for the module-route family. */
    public static final ServiceKey<RouteExtensions> KEY =
            new ServiceKey<>(RouteExtensions.SERVICE, RouteExtensions.class, RouteExtensions.EXTEND);

    /** The kernel-native descriptor this registry registers. */
    public static final ExtensionDescriptor DESCRIPTOR = new ExtensionDescriptor(
            RouteExtensions.SERVICE, RouteContribution.FAMILY, "1.0",
            CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)), Set.of(RouteExtensions.EXTEND));

    private static final System.Logger LOG = System.getLogger(RouteRegistry.class.getName());

    /** One mounted route: which module registered it, plus the parsed path shape. */
    public record Mounted(String moduleId, RouteContribution route, String[] segments) {
        /** The declared descriptor. */
        RouteContribution.Descriptor descriptor() {
            return route.descriptor();
        }

        /** The path with every parameter segment replaced, the duplicate-mount key. */
        String shape() {
            // Builds the key from the method, the namespace and the segments, with each parameter
            // folded to "{}". For example, GET with namespace "mod" and path "items/{id}" gives
            // "GET mod/items/{}". Two routes that differ only in parameter names therefore
            // collide.
            var key = new StringBuilder(descriptor().method().name());
            key.append(' ').append(descriptor().namespace());
            for (var segment : segments) {
                // Any segment that starts with "{" counts as a parameter, whatever follows.
                key.append('/').append(segment.startsWith("{") ? "{}" : segment);
            }
            return key.toString();
        }
    }

    /** A resolved request route plus the parameters extracted from its path. */
    public record Match(Mounted mounted, Map<String, String> params) {
    }

    /**
     * Guards byShape and each republish of snapshot, so a check and the put that follows it happen
     * as one step.
     */
    private final Object lock = new Object();
    private final Map<String, Mounted> byShape = new LinkedHashMap<>();
    /**
     * An immutable copy of byShape's values, replaced whole after each change, so readers always
     * see a complete table.
     */
    private volatile List<Mounted> snapshot = List.of();

    /** Mounts one route; the registration is valid until its handle is closed. */
    @Override
    public AutoCloseable register(Invocation invocation, RouteContribution route) {
        if (route == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Route required");
        }
        final RouteContribution.Descriptor descriptor;
        // descriptor() is module code and may throw or return null. Either failure becomes
        // INVALID_CONFIGURATION carrying the original message.
        try {
            descriptor = Objects.requireNonNull(route.descriptor(), "descriptor");
        } catch (RuntimeException failure) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Route descriptor: " + failure.getMessage());
        }
        var namespace = descriptor.namespace();
        // The namespace must resolve to the calling actor's id; any other namespace is refused
        // with PERMISSION_DENIED.
        if (!HostPrincipals.moduleId(namespace).equals(invocation.actorId())) {
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                    "A module mounts routes under its own id only (" + namespace + " is not the caller)");
        }
        // The -1 limit keeps trailing empty strings, so "a/" splits to ["a", ""]. match splits
        // request paths the same way, so segment counts line up.
        var mounted = new Mounted(namespace, route, descriptor.path().split("/", -1));
        var shape = mounted.shape();
        synchronized (lock) {
            // Counts this module's routes by scanning every mount under the lock. The 65th
            // registration fails before any conflict check runs.
            var owned = byShape.values().stream().filter(m -> m.moduleId().equals(namespace)).count();
            if (owned >= 64) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "A module mounts at most 64 routes");
            }
            if (byShape.containsKey(shape)) {
                throw new Failure(Failure.Code.CONFLICT, descriptor.method() + " "
                        + descriptor.mountedPath() + " is already mounted");
            }
            byShape.put(shape, mounted);
            snapshot = List.copyOf(byShape.values());
        }
        LOG.log(System.Logger.Level.INFO,
                "Module route mounted: " + descriptor.method() + " " + descriptor.mountedPath());
        // The closure captures this exact shape and Mounted. If the shape has been freed and
        // mounted again by another registration, this stale handle leaves the new route in place,
        // and a second close does nothing.
        return () -> {
            synchronized (lock) {
                if (byShape.get(shape) != mounted) {
                    return; // the shape no longer holds this registration; the handle does nothing
                }
                byShape.remove(shape);
                snapshot = List.copyOf(byShape.values());
            }
            LOG.log(System.Logger.Level.INFO,
                    "Module route withdrawn: " + descriptor.method() + " " + descriptor.mountedPath());
        };
    }

    /** Lists mounted routes with the module that mounted each. */
    @Override
    public List<Route> routes(Invocation invocation) {
        // Built from mounted(), so the list comes back in its sorted order.
        return mounted().stream().map(m -> new Route(m.moduleId(), m.descriptor())).toList();
    }

    /** Every mounted route in stable path order. */
    public List<Mounted> mounted() {
        // Copies the snapshot so each caller gets its own list, then sorts it by namespace, path
        // and method. Registration order does not affect the result.
        var out = new ArrayList<>(snapshot);
        out.sort(Comparator.comparing((Mounted m) -> m.descriptor().namespace())
                .thenComparing(m -> m.descriptor().path()).thenComparing(m -> m.descriptor().method()));
        return out;
    }

    /** Resolves a request path, namespace first, to its route.
     *  Literal segments win over parameters when several routes match. */
    public Optional<Match> match(RouteContribution.Method method, String rest) {
        if (rest == null) {
            return Optional.empty();
        }
        // For example, "mod/items/42" splits to ["mod", "items", "42"]. At least a namespace and
        // one segment are required.
        var parts = rest.split("/", -1);
        if (parts.length < 2) {
            return Optional.empty();
        }
        var namespace = parts[0];
        Match best = null;
        int bestLiterals = -1;
        for (var mounted : snapshot) {
            var descriptor = mounted.descriptor();
            // A candidate needs the same method, the same namespace, and one mounted segment for
            // each request segment after the namespace.
            if (descriptor.method() != method || !descriptor.namespace().equals(namespace)
                    || mounted.segments().length != parts.length - 1) {
                continue;
            }
            var params = new LinkedHashMap<String, String>();
            int literals = 0;
            boolean ok = true;
            for (int i = 0; i < mounted.segments().length && ok; i++) {
                var pattern = mounted.segments()[i];
                var given = parts[i + 1];
                if (given.isEmpty()) {
                    ok = false; // no trailing or doubled slashes
                } else if (pattern.startsWith("{")) {
                    // Strips the first and last characters, so "{id}" yields the parameter "id".
                    params.put(pattern.substring(1, pattern.length() - 1), given);
                } else if (pattern.equals(given)) {
                    literals++;
                } else {
                    ok = false;
                }
            }
            // The comparison is strictly greater, so on a tie the earlier route in snapshot order,
            // which is registration order, keeps the match. For "mod/items/new", the route
            // "items/new" (2 literals) beats "items/{id}" (1 literal).
            if (ok && literals > bestLiterals) {
                best = new Match(mounted, Map.copyOf(params));
                bestLiterals = literals;
            }
        }
        return Optional.ofNullable(best);
    }

    /** Whether any module route exists at the path, for any method. */
    public boolean knownPath(String rest) {
        // Tries each method in turn and stops at the first one that matches.
        for (var method : RouteContribution.Method.values()) {
            if (match(method, rest).isPresent()) {
                return true;
            }
        }
        return false;
    }

}
