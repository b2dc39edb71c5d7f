/*
 * Stands in for the kernel around one TagsModule so tests can drive it without a runtime. A
 * dynamic proxy answers the module's context calls by method name and records what the module
 * registers in the services, types and watchers maps, while `find` serves whatever a test put in
 * `others`. The intended order is to construct the Host, fill `others` or `entitlements` where
 * needed, call start, then put resources and open sessions. The checkpoint map comes from the
 * caller, so a second Host over the same map sees what the first one stored.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointContext;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite;
import com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** The kernel's side of a module as the tests need it: registrations, watches, services, checkpoints. */
final class Host {
    /**
     * One actor for the whole Host, used in every invocation and every delivered revision.
     */
    final UUID actor = UUID.randomUUID();
    /**
     * Keyed by the service key's id value and filled by the two-argument `register`; `service` and
     * `signals` read from here.
     */
    final Map<String, Object> services = new ConcurrentHashMap<>();
    final Map<String, ResourceType> types = new ConcurrentHashMap<>();
    /**
     * Keyed by watched type id. `deliver` looks the watcher up here, so a type the module never
     * watched has no entry and the lookup gives null.
     */
    final Map<String, ResourceWatcher> watchers = new ConcurrentHashMap<>();
    /** Services of other modules, by type id, that {@code find} hands out. */
    final Map<String, Object> others = new ConcurrentHashMap<>();
    /** Checkpoints outlive a module, as the kernel's store does. */
    final Map<String, Checkpoint> checkpoints;
    /**
     * Read on each `entitlements` call, so a test may set it before or after start; while it is
     * null that call throws UNSUPPORTED.
     */
    volatile Entitlements entitlements;
    /**
     * A fresh module per Host, which is what lets two Hosts sharing one checkpoint map act as a
     * restart.
     */
    final TagsModule module = new TagsModule();
    /**
     * The handler ignores parameter types and dispatches on the method name alone, so overloads of
     * the same name share one branch.
     */
    private final ModuleContext context = (ModuleContext) Proxy.newProxyInstance(
            Host.class.getClassLoader(), new Class<?>[] {CheckpointContext.class}, (proxy, method, args) ->
                    switch (method.getName()) {
                        case "moduleId" -> "com.rennerio.scadaops.tags";
                        // Hands back its first argument unchanged.
                        case "own" -> args[0];
                        case "register" -> {
                            // Two arguments mean a service key and its implementation. Otherwise
                            // only a ResourceType is recorded, and anything else is dropped.
                            if (args.length == 2) services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                            else if (args[0] instanceof ResourceType type) types.put(type.typeId().value(), type);
                            yield null;
                        }
                        case "watch" -> watchers.put(((NamespacedId) args[0]).value(), (ResourceWatcher) args[1]);
                        // The service id is the second argument. `others` is read at call time, so
                        // a service a test adds after start is found by later calls.
                        case "find" -> Optional.ofNullable(others.get(((NamespacedId) args[1]).value()))
                                .map(service -> (ServiceHandle<Object>) new ServiceHandle<>() {
                                    @Override public <R> R call(Invocation invocation,
                                            java.util.function.Function<Object, R> operation) {
                                        // The invocation is ignored and the operation runs
                                        // directly against the stored object.
                                        return operation.apply(service);
                                    }
                                });
                        case "entitlements" -> {
                            if (entitlements == null) throw new Failure(Failure.Code.UNSUPPORTED, "none");
                            yield entitlements;
                        }
                        case "invocation" -> invocation((Duration) args[0]);
                        // Each call returns a new Store, but every Store reads and writes the one
                        // shared `checkpoints` map.
                        case "checkpoints" -> new Store();
                        // Identity-based hashCode and equals let the proxy serve as a map key or
                        // be compared. Any other method, toString included, gives null.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> null;
                    });

    Host(Map<String, Checkpoint> checkpoints) {
        this.checkpoints = checkpoints;
    }

    /**
     * prepare receives the context before start, matching the order the module is given here.
     * Returning this lets `host(...)` in the tests build and start in one expression.
     */
    Host start() {
        module.prepare(context);
        module.start();
        // The kernel hands each watcher its snapshot first; here the store starts empty.
        watchers.values().forEach(watcher -> watcher.snapshot(List.of()));
        return this;
    }

    Invocation invocation(Duration timeout) {
        // The deadline is now plus the timeout, and the final supplier always answers false.
        return new Invocation(actor, UUID.randomUUID(), Instant.now().plus(timeout), () -> false);
    }

    Invocation invocation() {
        return invocation(Duration.ofSeconds(10));
    }

    @SuppressWarnings("unchecked")
    <T> T service(String id) {
        return (T) services.get(id);
    }

    ResourceType type(String kind) {
        return types.get("com.rennerio.scadaops.tags/" + kind);
    }

    /** Validates and stores one resource of the tags module, as the kernel does on a write. */
    UUID put(String kind, String body) {
        // A random id gives a new resource each time; tests that must overwrite a resource call
        // the overload with a fixed id.
        UUID id = UUID.randomUUID();
        put(kind, id, body);
        return id;
    }

    void put(String kind, UUID id, String body) {
        NamespacedId typeId = new NamespacedId("com.rennerio.scadaops.tags/" + kind);
        // validate runs first and may throw Failure, in which case nothing is delivered. The
        // references it returns go into the revision.
        Set<UUID> references = types.get(typeId.value()).validate(body);
        deliver(typeId, id, body, references);
    }

    void deliver(NamespacedId typeId, UUID id, String body, Set<UUID> references) {
        // The revision number is always 1, even when the same id is delivered again, and the
        // digest covers body plus id.
        var revision = new ResourceRevision(new ResourceWrite(id, typeId, 1, null, null, body),
                digest(body + id), actor, Instant.now(), references, true, false);
        watchers.get(typeId.value()).applied(revision);
    }

    void stop() {
        // quiesce comes before stop.
        module.quiesce();
        module.stop();
    }

    SignalProvider signals() {
        return service("com.rennerio.scadaops.tags/signals");
    }

    /** Opens a session on the provider, waiting until the runtime has activated it. */
    UUID open(UUID provider) {
        SignalProvider.Provider selected = new SignalProvider.Provider(provider, digest("p"), "{}");
        // A session may not open until the runtime is active, so Failure here counts as not yet.
        // The session opened inside the loop is discarded and a second open supplies the returned
        // one.
        await(() -> {
            try {
                signals().open(invocation(), selected);
                return true;
            } catch (Failure notYet) {
                return false;
            }
        });
        return signals().open(invocation(), selected);
    }

    TypedValue read(UUID session, UUID provider, UUID signal) {
        var sample = sample(session, provider, signal);
        // A signal with no sample yet reads as null rather than throwing.
        return sample == null ? null : sample.value();
    }

    Sample sample(UUID session, UUID provider, UUID signal) {
        // Reads the single requested signal and takes the first result.
        return signals().read(invocation(), session, List.of(new SignalProvider.SignalId(provider, signal))).get(0).sample();
    }

    /** Another module's service as {@code find} hands it out: {@code calls} answers each method by name. */
    static <T> T proxy(Class<T> contract, java.util.function.BiFunction<String, Object[], Object> calls) {
        // Every method, hashCode, equals and toString among them, goes to `calls` by name, and its
        // result is returned as is.
        return contract.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {contract},
                (proxy, method, args) -> calls.apply(method.getName(), args)));
    }

    /** Waits until {@code read} gives {@code expected}. */
    void awaitValue(UUID session, UUID provider, UUID signal, TypedValue expected) {
        await(() -> {
            try {
                return expected.equals(read(session, provider, signal));
            } catch (Failure notYet) {
                return false;
            }
        });
    }

    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Otherwise it is polled every 20 ms for up to ten seconds, after which fail ends the
        // test.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    static Digest digest(String text) {
        return TagResourceTypes.digest(text);
    }

    /** The kernel's checkpoint store, reduced to a map with revisions. */
    private final class Store implements ModuleCheckpoints {
        @Override public Optional<Checkpoint> read(Invocation invocation, String key) {
            return Optional.ofNullable(checkpoints.get(key));
        }

        @Override public Checkpoint write(Invocation invocation, CheckpointWrite write, Digest expected) {
            // Locking the shared map makes check-then-put atomic across all Store instances.
            synchronized (checkpoints) {
                Checkpoint current = checkpoints.get(write.key());
                // Optimistic check: a first write must expect null, and a later one must pass the
                // current revision, or it fails with CONFLICT.
                if (current == null ? expected != null : !current.revision().equals(expected)) {
                    throw new Failure(Failure.Code.CONFLICT, "Checkpoint revision changed");
                }
                // The revision digest mixes in a random UUID, so rewriting identical content still
                // yields a new revision.
                Checkpoint next = new Checkpoint(write.key(), write.schemaVersion(), write.schemaDigest(),
                        write.content(), digest(HexFormat.of().formatHex(write.content()) + UUID.randomUUID()));
                checkpoints.put(write.key(), next);
                return next;
            }
        }
    }
}
