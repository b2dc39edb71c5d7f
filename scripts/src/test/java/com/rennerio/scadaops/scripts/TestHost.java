/*
 * Stands in for the kernel side of ModuleContext: modules register services into a map, add
 * watchers to per-type lists and mount routes through the RouteExtensions that find hands out.
 * Tests then feed resources in with script, save and snapshot, poll awaitRunning until the worker
 * has loaded them and call mounted routes with get. Service handles apply operations directly,
 * executions run asynchronously on the common pool and own keeps no record of the resources it is
 * given. Only RouteExtensions can be found, and entitlements fail with UNSUPPORTED until a test
 * sets the field.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ManagedExecution;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host side of the module contract as the tests need it: services, watches and routes. */
public final class TestHost implements ModuleContext {

    /**
     * Used as the actor of every invocation, revision and route request this host makes.
     */
    public static final UUID ACTOR = UUID.randomUUID();
    public final Map<ServiceKey<?>, Object> services = new ConcurrentHashMap<>();
    public final Map<NamespacedId, List<ResourceWatcher>> watchers = new ConcurrentHashMap<>();
    public final List<RouteContribution> routes = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so a replacement made by the test thread is visible to other threads.
     */
    public volatile Entitlements entitlements;

    @Override public String moduleId() { return "test"; }
    @Override public <T extends AutoCloseable> T own(T resource) { return resource; }
    /**
     * A second registration under the same key replaces the first.
     */
    @Override public <T> void register(ServiceKey<T> key, T service) { services.put(key, service); }
    @Override public void register(ExtensionDescriptor descriptor) { }
    @Override public void register(ResourceType type) { }

    @Override
    public <T> ServiceHandle<T> require(ServiceKey<T> key) {
        Object service = services.get(key);
        // An unregistered key fails with NOT_FOUND; a service of the wrong class fails the cast
        // instead.
        if (service == null) throw new Failure(Failure.Code.NOT_FOUND, "No service " + key.id());
        return handle(key.contract().cast(service));
    }

    @Override
    public ManagedExecution execution() {
        return new ManagedExecution() {
            @Override
            public <T> java.util.concurrent.Future<T> submit(Lane lane, Invocation invocation,
                    java.util.concurrent.Callable<T> task) {
                // supplyAsync without an executor runs on the common ForkJoinPool; the lane and
                // invocation are ignored, and a checked exception is wrapped so the future
                // completes exceptionally.
                return CompletableFuture.supplyAsync(() -> {
                    try { return task.call(); } catch (Exception e) { throw new RuntimeException(e); }
                });
            }
        };
    }

    @Override
    public void watch(NamespacedId typeId, ResourceWatcher watcher) {
        // A type can have several watchers, and save and snapshot hand each resource to every one
        // of them.
        watchers.computeIfAbsent(typeId, t -> new CopyOnWriteArrayList<>()).add(watcher);
    }

    @Override
    public <T> Optional<ServiceHandle<T>> find(NamespacedId family, NamespacedId typeId, Class<T> contract) {
        // The family and type id are ignored; each call builds a new RouteExtensions, but all of
        // them add to the shared routes list, and the AutoCloseable they return removes the route
        // again.
        if (contract != RouteExtensions.class) return Optional.empty();
        RouteExtensions extensions = new RouteExtensions() {
            @Override public AutoCloseable register(Invocation invocation, RouteContribution route) {
                routes.add(route);
                return () -> routes.remove(route);
            }
            @Override public List<Route> routes(Invocation invocation) { return List.of(); }
        };
        return Optional.of(handle(contract.cast(extensions)));
    }

    @Override
    public Entitlements entitlements() {
        if (entitlements == null) throw new Failure(Failure.Code.UNSUPPORTED, "No entitlements");
        return entitlements;
    }

    @Override
    public Invocation invocation(Duration timeout) {
        // Each invocation gets a new random id, a deadline of now plus the timeout, and a
        // cancellation check that always answers false.
        return new Invocation(ACTOR, UUID.randomUUID(), Instant.now().plus(timeout), () -> false);
    }

    /** The service a module registered for this contract. */
    public <T> T service(Class<T> contract) {
        // The key's contract must be exactly this class, and when several keys match, the map's
        // iteration order picks one; with no match, orElseThrow throws NoSuchElementException.
        return services.entrySet().stream().filter(e -> e.getKey().contract() == contract)
                .map(e -> contract.cast(e.getValue())).findFirst().orElseThrow();
    }

    /** Saves a script definition of the project and returns its id. */
    public UUID script(UUID project, String name, String kind, String dialect, String source, String more) {
        UUID id = UUID.randomUUID();
        // Only source is JSON-quoted; name, kind, dialect and the project id go in unescaped, and
        // more is appended before the closing brace, so it must be empty or start with a comma.
        save(ScriptsModule.SCRIPT_TYPE, id, project, "{\"projectId\":\"" + project + "\",\"name\":\""
                + name + "\",\"kind\":\"" + kind + "\",\"dialect\":\"" + dialect + "\",\"source\":"
                + Json.quote(source) + more + "}");
        return id;
    }

    /** Waits until the worker has loaded the scripts. */
    public void awaitRunning(UUID... ids) throws InterruptedException {
        var status = service(ResourceStatusProvider.class);
        Invocation invocation = invocation(Duration.ofSeconds(5));
        // Up to 300 polls 50 ms apart, about fifteen seconds, succeeding only once a status exists
        // for every id and all of them are RUNNING.
        for (int i = 0; i < 300; i++) {
            var states = status.status(invocation, List.of(ids));
            if (states.size() == ids.length
                    && states.stream().allMatch(s -> s.state() == ResourceStatus.State.RUNNING)) return;
            Thread.sleep(50);
        }
        throw new AssertionError("scripts did not load: " + status.status(invocation, List.of(ids)));
    }

    /** Hands one resource to the module's watcher of its type, as the kernel does on a save. */
    public void save(NamespacedId type, UUID id, UUID projectId, String body) {
        // Unlike snapshot, this passes the project id into the revision; with no watcher for the
        // type, get returns null and the call throws.
        watchers.get(type).forEach(w -> w.applied(revision(type, id, projectId, body)));
    }

    /** The first snapshot of a watched type. */
    public void snapshot(NamespacedId type, UUID id, String body) {
        watchers.get(type).forEach(w -> w.snapshot(List.of(revision(type, id, null, body))));
    }

    private static ResourceRevision revision(NamespacedId type, UUID id, UUID projectId, String body) {
        // Every revision is number 1, and its digest is the body's 32-bit hash as 64 zero-padded
        // hex digits, so a hash of 255 gives 62 zeros followed by ff, and equal bodies get equal
        // digests.
        return new ResourceRevision(new ResourceWrite(id, type, 1, null, projectId, body),
                new Digest("%064x".formatted(body.hashCode() & 0xffffffffL)), ACTOR, Instant.now(),
                Set.of(), true, false);
    }

    /** The route a module mounted under this path. */
    public RouteContribution.Response get(String path) {
        // Picks the first route mounted at exactly this path and throws if there is none; the
        // request carries empty maps and nulls.
        RouteContribution route = routes.stream()
                .filter(r -> r.descriptor().path().equals(path)).findFirst().orElseThrow();
        return route.handle(new RouteContribution.Request(invocation(Duration.ofSeconds(5)), ACTOR,
                RouteContribution.Method.GET, Map.of(), Map.of(), Map.of(), null, null));
    }

    /**
     * The operation runs on the caller's thread and the invocation is ignored.
     */
    private static <T> ServiceHandle<T> handle(T service) {
        return new ServiceHandle<>() {
            @Override public <R> R call(Invocation invocation, java.util.function.Function<T, R> operation) {
                return operation.apply(service);
            }
        };
    }
}
