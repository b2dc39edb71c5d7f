/*
 * Smoke-runs each module named on the command line and checks what each run recorded against that
 * module's manifest JSON. check builds a fresh ExtensionRegistry and publishes throwing proxies of
 * the host services into it first. A first pass derives each module's descriptor, flags undeclared
 * registrations and publishes the module's staged services, extensions and resource types. A
 * second pass replays the module's required services, found services and watched resource types
 * against the filled registry. run prints the findings, turns the number of problems into the exit
 * code, and closes every run it opened even when a later one throws.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.rennerio.scadaops.kernel.migration.cutover.CutoverAuthority;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ReleaseVersion;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ServiceKey;

import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Static capability checking across the modules of one gateway: does any module register, require,
 * find or watch something its manifest does not back?
 *
 * <p>Each module is smoke-run through {@link ModuleCli#runSmoke}, which records what it registers
 * and resolves. This class stages the gateway's host services, publishes every module in order —
 * so publication conflicts between modules surface as findings — and then replays each module's
 * resolutions against the accumulated registry.
 *
 * <p>Arguments come in pairs: a module spec and its runtime directory.
 */
public final class CapabilityCheck {

    /** The permissions that make other modules' resource types readable. */
    static final NamespacedId RESOURCES_READ = new NamespacedId("com.rennerio.scadaops/resources.read");
    /**
     * Holding either this or RESOURCES_READ is enough for watches to accept any watched type,
     * including ones the module does not own.
     */
    static final NamespacedId CONNECTIONS_READ = new NamespacedId("com.rennerio.scadaops/connections.read");

    /**
     * Passed to runSmoke for each module in turn, so a check of n modules can take up to n times
     * this long.
     */
    static final Duration TIMEOUT = Duration.ofSeconds(20);

    private CapabilityCheck() {}

    /**
     * One thing a module does that its manifest does not back. {@code problem} is false for a note,
     * such as a service no checked module or host service offers.
     */
    public record Finding(String moduleId, boolean problem, String message) {}

    /**
     * Publishes stand-ins for the host services under the gateway's own id, so that modules
     * resolve and conflict against them as they would in a gateway.
     */
    static void publishHostServices(ExtensionRegistry registry) {
        // Every host service goes out in a single publish call under the gateway id. A module that
        // later publishes one of these keys conflicts with the gateway, and required uses that
        // owner id to recognise host services.
        Map<ServiceKey<?>, Object> staged = new LinkedHashMap<>();
        List<ExtensionDescriptor> descriptors = new ArrayList<>();
        host(staged, descriptors, GatewayMetrics.KEY, GatewayMetrics.DESCRIPTOR);
        host(staged, descriptors, ExpressionFunctionRegistry.EXTEND_KEY,
                ExpressionFunctionRegistry.EXTEND_DESCRIPTOR);
        host(staged, descriptors, ExpressionFunctionRegistry.READ_KEY, ExpressionFunctionRegistry.READ_DESCRIPTOR);
        host(staged, descriptors, IdentityService.KEY, IdentityService.DESCRIPTOR);
        host(staged, descriptors, PersonWriteService.KEY, PersonWriteService.DESCRIPTOR);
        host(staged, descriptors, RouteRegistry.KEY, RouteRegistry.DESCRIPTOR);
        host(staged, descriptors, IdentityProviderRegistry.KEY, IdentityProviderRegistry.DESCRIPTOR);
        host(staged, descriptors, LinkedHistoryService.KEY, LinkedHistoryService.DESCRIPTOR);
        host(staged, descriptors, CutoverAuthority.KEY, CutoverAuthority.DESCRIPTOR);
        // The empty list means the gateway contributes no resource types to the check.
        registry.publish("com.rennerio.scadaops.gateway", staged, descriptors, List.of());
    }

    /** A stand-in of a host service: a proxy of its contract that throws when invoked. */
    private static <T> void host(Map<ServiceKey<?>, Object> staged, List<ExtensionDescriptor> descriptors,
            ServiceKey<T> key, ExtensionDescriptor descriptor) {
        // Every method call on the proxy throws, so a smoke run that really invokes a host service
        // fails instead of seeing made-up behaviour; the check only needs the key and descriptor
        // to be present.
        Object stand = Proxy.newProxyInstance(CapabilityCheck.class.getClassLoader(),
                new Class<?>[] {key.contract()}, (proxy, method, args) -> {
                    throw new UnsupportedOperationException("capability check stand-in");
                });
        staged.put(key, stand);
        descriptors.add(descriptor);
    }

    /** A descriptor built from the manifest's id, capabilities and dependencies. */
    static ModuleDescriptor descriptor(JsonNode spec) {
        // A manifest without capabilities iterates as an empty missing node, giving an empty set;
        // repeated entries collapse.
        Set<NamespacedId> capabilities = new HashSet<>();
        for (JsonNode c : spec.path("capabilities")) {
            capabilities.add(new NamespacedId(c.asText()));
        }
        List<ModuleDescriptor.Dependency> dependencies = new ArrayList<>();
        for (JsonNode d : spec.path("dependencies")) {
            // A dependency without an optional flag counts as required.
            dependencies.add(new ModuleDescriptor.Dependency(d.path("moduleId").asText(),
                    SignedManifest.range(d.path("versionRange").asText()), d.path("optional").asBoolean(false)));
        }
        // Fixed version and host range: only capabilities and dependencies matter to the check
        return new ModuleDescriptor(spec.path("id").asText(), new ReleaseVersion(0, 1, 0),
                SignedManifest.range("[0.1.0,1.0.0)"), dependencies, capabilities, List.of());
    }

    /**
     * Findings come out in pass order: all registration and conflict findings first, then all
     * resolution findings. If two runs share a module id, the later descriptor replaces the
     * earlier one in the map and both runs resolve with it.
     */
    static List<Finding> check(List<ModuleCli.SmokeRun> runs) {
        List<Finding> findings = new ArrayList<>();
        // The four-argument callback ignores every event; the registry is only used for
        // publication and lookups.
        ExtensionRegistry registry = new ExtensionRegistry((i, m, p, r) -> { }, Clock.systemUTC());
        publishHostServices(registry);
        Map<String, ModuleDescriptor> descriptors = new LinkedHashMap<>();
        // Publication: every contribution of every module, in order, against the accumulated
        // registry — a module publishing over another's contribution surfaces as a conflict finding.
        for (ModuleCli.SmokeRun run : runs) {
            ModuleDescriptor descriptor = descriptor(run.json);
            descriptors.put(run.moduleId(), descriptor);
            // Undeclared registrations are reported before publishing, so they appear even when
            // publish then throws.
            registrations(run, descriptor, findings);
            try {
                // A thrown Failure becomes one problem finding for the whole module, and the loop
                // goes on to the next module.
                registry.publish(run.moduleId(), run.context.staged, run.context.extensions,
                        run.context.resourceTypes);
            } catch (Failure conflict) {
                findings.add(new Finding(run.moduleId(), true,
                        "registers a service, extension or resource type another checked module or the "
                                + "kernel already registers (" + conflict.getMessage() + ")"));
            }
        }
        // Resolution: after all modules are published, so a provider later in the list is still found
        for (ModuleCli.SmokeRun run : runs) {
            // Reuses the descriptor built in the first pass instead of parsing the manifest again.
            ModuleDescriptor descriptor = descriptors.get(run.moduleId());
            requests(run, descriptor, registry, findings);
            watches(run, descriptor, findings);
        }
        return findings;
    }

    /** What the module registers without declaring: services under a permission, extensions needing
     * a capability, resource types outside its manifest's resourceTypes. */
    private static void registrations(ModuleCli.SmokeRun run, ModuleDescriptor descriptor, List<Finding> findings) {
        // Each staged service's key permission must be a declared capability, whoever would read
        // the service.
        String id = run.moduleId();
        Set<NamespacedId> capabilities = descriptor.capabilities();
        for (ServiceKey<?> key : run.context.staged.keySet()) {
            if (!capabilities.contains(key.permission())) {
                findings.add(new Finding(id, true, "registers the service " + key.id() + " under the permission "
                        + key.permission() + ", which its manifest does not declare"));
            }
        }
        // One finding per missing capability per extension, so an extension needing two undeclared
        // capabilities yields two findings.
        for (com.rennerio.scadaops.sdk.ExtensionDescriptor extension : run.context.extensions) {
            for (NamespacedId needed : extension.requiredCapabilities()) {
                if (!capabilities.contains(needed)) {
                    findings.add(new Finding(id, true, "registers the extension " + extension.typeId() + " in "
                            + extension.family() + ", which needs " + needed + " that its manifest does not declare"));
                }
            }
        }
        // Registered types are compared by their string form with the manifest's resourceTypes
        // text entries.
        Set<String> declared = declaredTypes(run.json);
        for (ResourceType type : run.context.resourceTypes) {
            if (!declared.contains(type.typeId().toString())) {
                findings.add(new Finding(id, true, "registers the resource type " + type.typeId()
                        + ", which its manifest does not declare in resourceTypes"));
            }
        }
    }

    /** What the module requires and finds, checked against the registry and its manifest. */
    private static void requests(ModuleCli.SmokeRun run, ModuleDescriptor descriptor, ExtensionRegistry registry,
            List<Finding> findings) {
        // Each required key is resolved as the module would resolve it. Any Failure is passed to
        // required for classification, so one bad key does not stop the others from being checked.
        String id = run.moduleId();
        for (ServiceKey<?> key : run.context.required) {
            try {
                registry.handle(descriptor, key, () -> true);
            } catch (Failure failure) {
                findings.add(required(id, descriptor, registry, key, failure));
            }
        }
        for (ModuleCli.SmokeContext.Find find : run.context.found) {
            // Lookup by family, type id and contract. An empty result is only a note; a match is
            // checked for its permission alone, with no dependency finding like the one required
            // can give.
            Optional<? extends ServiceKey<?>> key = registry.findKey(find.family(), find.typeId(), find.contract());
            if (key.isEmpty()) {
                // Nothing checked offers it: worth a note, not a problem
                findings.add(new Finding(id, false, "finds " + find.typeId() + " in " + find.family()
                        + ", which no checked module or host service offers"));
                continue;
            }
            if (!descriptor.capabilities().contains(key.get().permission())) {
                findings.add(new Finding(id, true, "finds " + find.typeId() + " in " + find.family()
                        + " (service " + key.get().id() + "), which needs " + key.get().permission()
                        + " that its manifest does not declare"));
            }
        }
    }

    /**
     * Classifies a failed resolution. UNAVAILABLE is a note. Any code other than PERMISSION_DENIED
     * is a problem carrying the failure message. A denial whose permission is undeclared names the
     * permission. A denial whose permission is declared is attributed to a missing dependency: a
     * module declaring K's permission but no dependency on K's owner x gets "requires K of x
     * without declaring a dependency on it".
     */
    private static Finding required(String id, ModuleDescriptor descriptor, ExtensionRegistry registry,
            ServiceKey<?> key, Failure failure) {
        // A service no checked module or host service offers is only a note
        if (failure.code() == Failure.Code.UNAVAILABLE) {
            return new Finding(id, false, "requires " + key.id()
                    + ", which no checked module or host service offers");
        }
        if (failure.code() != Failure.Code.PERMISSION_DENIED) {
            return new Finding(id, true, "requires " + key.id() + ": " + failure.getMessage());
        }
        if (!descriptor.capabilities().contains(key.permission())) {
            return new Finding(id, true, "requires " + key.id() + ", which needs " + key.permission()
                    + " that its manifest does not declare");
        }
        // The permission is declared, so the denial comes from the missing dependency on the owner
        String owner = registry.serviceOwner(key.id()).orElse("?");
        String remedy = owner.equals("com.rennerio.scadaops.gateway")
                ? " (a host service is found by family and type with find, not required)" : "";
        return new Finding(id, true, "requires " + key.id() + " of " + owner
                + " without declaring a dependency on it" + remedy);
    }

    /** What the module watches: another module's resource type needs a permission to read resources. */
    private static void watches(ModuleCli.SmokeRun run, ModuleDescriptor descriptor, List<Finding> findings) {
        // A module's own types are those its manifest declares plus those it actually registers.
        // declaredTypes returns a new set, so adding to it here is allowed. Example: declaring a/b
        // and watching a/b passes, while watching c/d without either read capability is a problem.
        Set<String> own = declaredTypes(run.json);
        for (ResourceType type : run.context.resourceTypes) {
            own.add(type.typeId().toString());
        }
        // Computed once; when true, every watch passes without looking at the type.
        boolean mayRead = descriptor.capabilities().contains(RESOURCES_READ)
                || descriptor.capabilities().contains(CONNECTIONS_READ);
        for (NamespacedId type : run.context.watchedTypes) {
            if (own.contains(type.toString()) || mayRead) {
                continue;
            }
            // Watching another module's type needs the permission to read resources
            findings.add(new Finding(run.moduleId(), true, "watches " + type
                    + ", another module's resource type, without " + RESOURCES_READ + " or " + CONNECTIONS_READ));
        }
    }

    /**
     * Returns a new mutable set on each call; a manifest without resourceTypes gives an empty set.
     */
    private static Set<String> declaredTypes(JsonNode spec) {
        Set<String> declared = new HashSet<>();
        for (JsonNode t : spec.path("resourceTypes")) {
            declared.add(t.asText());
        }
        return declared;
    }

    /** Exit 0 without problems (notes are information), 1 with problems; bad usage throws. */
    public static void main(String[] args) throws Exception {
        // An exception from run propagates past this call, so bad usage or a failed smoke run ends
        // with that exception instead of an exit code.
        System.exit(run(args, System.out));
    }

    static int run(String[] args, PrintStream out) throws Exception {
        // Zero or an odd number of arguments fails before any module is smoke-run.
        if (args.length == 0 || args.length % 2 != 0) {
            throw new IllegalArgumentException("Usage: CapabilityCheck SPEC RUNTIME_DIR [...]");
        }
        List<ModuleCli.SmokeRun> runs = new ArrayList<>();
        try {
            for (int i = 0; i < args.length; i += 2) {
                // Argument i is the spec and i + 1 its runtime directory.
                ModuleCli.SmokeRun run = ModuleCli.runSmoke(Path.of(args[i]), Path.of(args[i + 1]), TIMEOUT, true);
                runs.add(run);
                // The smoke outcome is printed as soon as each run finishes, before any checking.
                out.println(run.moduleId() + ": " + run.outcome);
            }
            List<Finding> findings = check(runs);
            int problems = 0;
            for (Finding finding : findings) {
                out.println("  " + (finding.problem() ? "PROBLEM " : "note    ")
                        + finding.moduleId() + " " + finding.message());
                if (finding.problem()) {
                    problems++;
                }
            }
            out.println(runs.size() + " modules checked: "
                    + (problems == 0 ? "no capability problems" : problems + " capability problems"));
            // Notes never affect the exit code; a single problem makes it 1.
            return problems == 0 ? 0 : 1;
        } finally {
            // Only runs that runSmoke returned are in the list, so a run whose runSmoke threw is
            // not closed here.
            for (ModuleCli.SmokeRun run : runs) {
                run.closeOwned();
            }
        }
    }
}
