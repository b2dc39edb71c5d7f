/*
 * Plays the kernel around one ReportsModule in tests. A dynamic proxy answers the module's
 * ModuleContext calls, recording resource types, watchers and routes in maps, and finding other
 * modules' services in provided. report imitates a kernel resource write: it validates through the
 * registered type, stores the write, then delivers it to the module's watcher. call and json
 * dispatch requests to registered routes by a "METHOD path" key. Tests put fakes into provided and
 * set entitlements before start, and call stop afterwards.
 */
package com.rennerio.scadaops.reports;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.Secrets;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The kernel's side of the reports module as the tests need it: the module context, the route
 * table, a resource store that validates and delivers report revisions, and services of other
 * modules given by contract.
 */
final class Host {
    /**
     * The one user id carried by every invocation and request, and the author of every delivered
     * revision.
     */
    final UUID actor = UUID.randomUUID();
    final Path dir;
    final Map<String, ResourceType> types = new ConcurrentHashMap<>();
    final Map<String, ResourceWatcher> watchers = new ConcurrentHashMap<>();
    final Map<String, RouteContribution> routes = new ConcurrentHashMap<>();
    final Map<UUID, ResourceWrite> resources = new ConcurrentHashMap<>();
    final Map<UUID, byte[]> secrets = new ConcurrentHashMap<>();
    /** Services of other modules, found by their contract. */
    final Map<Class<?>, Object> provided = new ConcurrentHashMap<>();
    /**
     * While null, the context's entitlements call throws UNSUPPORTED; tests set it before start.
     */
    volatile Entitlements entitlements;
    final ReportsModule module = new ReportsModule();

    /**
     * Keys each route as "method path", the same key call looks up; the returned closer and the
     * route listing do nothing.
     */
    private final RouteExtensions routeTable = new RouteExtensions() {
        @Override public AutoCloseable register(Invocation invocation, RouteContribution route) {
            routes.put(route.descriptor().method() + " " + route.descriptor().path(), route);
            return () -> { };
        }
        @Override public List<Route> routes(Invocation invocation) {
            return List.of();
        }
    };

    /**
     * Dispatches on the method name; any method not listed returns null. hashCode and equals
     * answer by the proxy's identity.
     */
    private final ModuleContext context = (ModuleContext) Proxy.newProxyInstance(
            Host.class.getClassLoader(), new Class<?>[] {ModuleContext.class}, (proxy, method, args) ->
                    switch (method.getName()) {
                        case "moduleId" -> ReportsModule.MODULE_ID;
                        case "register" -> {
                            // Only the one-argument register form with a ResourceType is recorded;
                            // other register calls just return null.
                            if (args.length == 1 && args[0] instanceof ResourceType type) types.put(type.typeId().value(), type);
                            yield null;
                        }
                        case "watch" -> watchers.put(((NamespacedId) args[0]).value(), (ResourceWatcher) args[1]);
                        // The third argument is the contract class; when nothing is provided,
                        // handle returns null and find gives an empty Optional. require always
                        // fails as UNAVAILABLE.
                        case "find" -> Optional.ofNullable(handle((Class<?>) args[2]));
                        case "require" -> throw new Failure(Failure.Code.UNAVAILABLE, "Service unavailable");
                        // own hands its argument back unchanged.
                        case "own" -> args[0];
                        case "entitlements" -> {
                            if (entitlements == null) throw new Failure(Failure.Code.UNSUPPORTED, "none");
                            yield entitlements;
                        }
                        case "secrets" -> new Secrets() {
                            @Override public Optional<byte[]> read(Invocation invocation, UUID id) {
                                // A clone is returned, so the module cannot alter the stored
                                // bytes.
                                return Optional.ofNullable(secrets.get(id)).map(byte[]::clone);
                            }
                            @Override public UUID store(Invocation invocation, String purpose, byte[] value) {
                                // Refuses to store; tests add secrets through secret instead.
                                throw new Failure(Failure.Code.UNSUPPORTED, "read only");
                            }
                        };
                        case "invocation" -> invocation((Duration) args[0]);
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> null;
                    });

    /**
     * Points the module's data directory at a fresh temp directory through a system property
     * before the module starts. It registers the route table and an identity service under their
     * contracts.
     */
    Host() {
        try {
            dir = Files.createTempDirectory("scadaops-reports-test");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("scadaops.reports.dataDir", dir.resolve("data").toString());
        provided.put(RouteExtensions.class, routeTable);
        // The signed-in operator: known to the identity service and allowed to edit resources.
        provided.put(Identities.class, Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {Identities.class}, (proxy, method, args) -> switch (method.getName()) {
                    // args[1] is the user id asked for; every id answers as an active operator,
                    // with the resources.edit action.
                    case "user" -> Optional.of(new Identities.User((UUID) args[1], "operator", "", Set.of("operator"), true));
                    case "actions" -> Optional.of(Set.of("resources.edit"));
                    default -> Optional.empty();
                }));
    }

    /**
     * The handle runs the operation directly on the caller's thread against the provided object,
     * cast to the contract.
     */
    private <T> ServiceHandle<T> handle(Class<T> contract) {
        Object service = provided.get(contract);
        if (service == null) return null;
        return new ServiceHandle<>() {
            @Override public <R> R call(Invocation invocation, java.util.function.Function<T, R> operation) {
                return operation.apply(contract.cast(service));
            }
        };
    }

    /**
     * Runs prepare, then start. It then gives every watcher an empty snapshot, so the module
     * begins with no stored resources, and returns this so calls can be chained.
     */
    Host start() {
        module.prepare(context);
        module.start();
        watchers.values().forEach(watcher -> watcher.snapshot(List.of()));
        return this;
    }

    void stop() {
        module.quiesce();
        module.stop();
    }

    Invocation invocation(Duration timeout) {
        // The deadline is now plus timeout, and the cancellation check always answers false.
        return new Invocation(actor, UUID.randomUUID(), Instant.now().plus(timeout), () -> false);
    }

    UUID secret(String value) {
        UUID id = UUID.randomUUID();
        secrets.put(id, value.getBytes(StandardCharsets.UTF_8));
        return id;
    }

    /** Validates and stores a report as the kernel does on a write, then hands it to the module's watcher. */
    UUID report(String body) {
        UUID id = UUID.randomUUID();
        // Validation comes first, so a Failure here leaves nothing stored or delivered; references
        // resolve against resources.
        types.get(ReportsModule.REPORT_TYPE.value()).validate(id, body, target -> Optional.ofNullable(resources.get(target)));
        ResourceWrite write = new ResourceWrite(id, ReportsModule.REPORT_TYPE, 1, null, null, body);
        resources.put(id, write);
        // The digest is ReportEngine.sha256 over the body's UTF-8 bytes, and the revision is
        // attributed to actor.
        watchers.get(ReportsModule.REPORT_TYPE.value()).applied(new ResourceRevision(write,
                new com.rennerio.scadaops.sdk.Digest(ReportEngine.sha256(body.getBytes(StandardCharsets.UTF_8))),
                actor, Instant.now(), Set.of(), true, false));
        return id;
    }

    /** One request to a route of the module, as the kernel's dispatcher makes it. */
    RouteContribution.Response call(String method, String path, Map<String, String> pathParams, String body) {
        RouteContribution route = routes.get(method + " " + path);
        // fail throws, so a missing route ends the test here.
        if (route == null) fail("no route " + method + " " + path);
        // Each request gets a 30-second invocation, empty query and header maps, a JSON content
        // type, and a null body when none is given.
        return route.handle(new RouteContribution.Request(invocation(Duration.ofSeconds(30)), actor,
                RouteContribution.Method.valueOf(method), pathParams, Map.of(), Map.of(), "application/json",
                body == null ? null : body.getBytes(StandardCharsets.UTF_8)));
    }

    /** The JSON answer of a route. */
    Object json(String method, String path, Map<String, String> pathParams, String body) {
        return Json.parse(new String(call(method, path, pathParams, body).body(), StandardCharsets.UTF_8));
    }

    /**
     * Polls every 100 ms for up to 20 seconds. On interrupt it restores the interrupt flag and
     * fails the test.
     */
    static void await(BooleanSupplier condition) {
        long until = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > until) fail("condition not met in time");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }
}
