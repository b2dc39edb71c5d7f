/*
 * Checks a complete set of module descriptors and returns them in dependency order. It throws an
 * INVALID_CONFIGURATION Failure at the first problem found. Modules are keyed by id in sorted
 * order, so both the checks and the returned order are the same for any input order.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.ReleaseVersion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/// Whole-snapshot dependency and SDK compatibility resolver.
public final class DependencyResolver {
    private DependencyResolver() {}

    /// Default Gateway scope policy.
    public static final Set<ModuleDescriptor.Scope> GATEWAY_SCOPES = Set.of(ModuleDescriptor.Scope.GATEWAY, ModuleDescriptor.Scope.STUDIO);
    /// Gateway scopes plus the test scope.
    public static final Set<ModuleDescriptor.Scope> GATEWAY_AND_TEST_SCOPES =
            Set.of(ModuleDescriptor.Scope.GATEWAY, ModuleDescriptor.Scope.STUDIO, ModuleDescriptor.Scope.TEST);

    public static List<ModuleDescriptor> resolve(Collection<ModuleDescriptor> modules,
                                                 ReleaseVersion sdk,
                                                 Set<ModuleDescriptor.Scope> supportedScopes) {
        Map<String, ModuleDescriptor> byId = new TreeMap<>();
        for (ModuleDescriptor m : modules) {
            // A repeated id fails even when both descriptors are equal.
            if (byId.putIfAbsent(m.id(), m) != null) fail("Duplicate module ID: " + m.id());
            if (!GatewayVersion.supportsSdk(m.sdkRange(), sdk)) fail("Unsupported SDK range: " + m.id());
            // Only required contributions must use a supported scope; optional ones in other
            // scopes are accepted.
            for (var scope : m.contributions())
                if (!scope.optional() && !supportedScopes.contains(scope.scope()))
                    fail("Unsupported required scope: " + scope.scope());
        }
        for (var m : byId.values()) for (var d : m.dependencies()) {
            var target = byId.get(d.moduleId());
            // An absent optional dependency is allowed, but a present one must still have a
            // matching version.
            if (target == null) { if (!d.optional()) fail("Missing required module: " + d.moduleId()); }
            else if (!d.versions().contains(target.version())) fail("Dependency version mismatch: " + d.moduleId());
        }
        List<ModuleDescriptor> ordered = new ArrayList<>();
        Set<String> visiting = new HashSet<>(), done = new HashSet<>();
        // The depth-first visit appends each module after its dependencies. If a depends on b, b
        // is added first even though a sorts earlier.
        for (var m : byId.values()) visit(m, byId, visiting, done, ordered);
        return List.copyOf(ordered);
    }

    private static void visit(ModuleDescriptor m, Map<String, ModuleDescriptor> all, Set<String> visiting,
                              Set<String> done, List<ModuleDescriptor> result) {
        if (done.contains(m.id())) return;
        // Meeting a module that is still on the current path means a cycle.
        if (!visiting.add(m.id())) fail("Module dependency cycle: " + m.id());
        // Absent optional dependencies are skipped here, since the checks above already allowed
        // them.
        for (var d : m.dependencies()) if (all.containsKey(d.moduleId()))
            visit(all.get(d.moduleId()), all, visiting, done, result);
        visiting.remove(m.id());
        done.add(m.id());
        result.add(m);
    }

    private static void fail(String message) { throw new Failure(Failure.Code.INVALID_CONFIGURATION, message); }
}
