/*
 * Plays the kernel's part so module tests can run several GatewayModule instances in one process.
 * start hands each module a proxy CheckpointContext, and everything registered through it lands in
 * the package-visible maps services, types and watchers, which tests read directly. put acts like
 * a resource write: it validates the body through the registered type and passes the revision to
 * that type's watchers. Secrets and checkpoints are kept only in in-memory maps.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.Secrets;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointContext;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite;
import com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The kernel's side of several modules as the tests need it: registrations, resource types,
 * watches, services found by contract, secrets and checkpoints.
 */
final class Host {
    /**
     * One actor id for every Invocation made here and every revision written by put, so all calls
     * and writes carry the same actor.
     */
    final UUID actor = UUID.randomUUID();
    final Map<String, Object> services = new ConcurrentHashMap<>();
    final Map<String, ResourceType> types = new ConcurrentHashMap<>();
    /**
     * Keyed by the type id's value; a CopyOnWriteArrayList lets watch add a watcher while put is
     * iterating over that list.
     */
    final Map<String, List<ResourceWatcher>> watchers = new ConcurrentHashMap<>();
    final Map<UUID, byte[]> secrets = new ConcurrentHashMap<>();
    /**
     * Holds only the latest secret id stored for each purpose; storing again under the same
     * purpose replaces the mapping, and the older secret stays in secrets.
     */
    private final Map<String, UUID> purposes = new ConcurrentHashMap<>();
    /**
     * Keyed by checkpoint key; Store.write also locks on this map.
     */
    private final Map<String, Checkpoint> checkpoints = new ConcurrentHashMap<>();
    private final List<GatewayModule> modules;

    Host(GatewayModule... modules) {
        this.modules = List.of(modules);
    }

    Host start() throws Exception {
        // Every module is prepared before any module starts, so a start can already find the
        // services that another module's prepare registered.
        for (GatewayModule module : modules) module.prepare(context());
        for (GatewayModule module : modules) module.start();
        // After all starts, each watcher gets an empty snapshot; from then on, resources reach
        // watchers only through put.
        watchers.values().forEach(list -> list.forEach(watcher -> watcher.snapshot(List.of())));
        return this;
    }

    void stop() throws Exception {
        // Modules stop in reverse order, each quiesced and then stopped before the next, so a
        // module listed later stops before the modules listed ahead of it.
        for (GatewayModule module : modules.reversed()) {
            module.quiesce();
            module.stop();
        }
    }

    private CheckpointContext context() {
        // The proxy dispatches on the method name alone and tells overloads apart by argument
        // count; every module sees the same id, "test".
        return (CheckpointContext) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {CheckpointContext.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "moduleId" -> "test";
                    // own returns its argument unchanged.
                    case "own" -> args[0];
                    case "register" -> {
                        // The two-argument form registers a service under its ServiceKey's id
                        // value, replacing any earlier service with that id. A one-argument
                        // ResourceType is stored by type id, and any other one-argument form is
                        // ignored.
                        if (args.length == 2) services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                        else if (args[0] instanceof ResourceType type) types.put(type.typeId().value(), type);
                        yield null;
                    }
                    // Several watchers may watch the same type id; they are kept in registration
                    // order.
                    case "watch" -> watchers.computeIfAbsent(((NamespacedId) args[0]).value(),
                            k -> new CopyOnWriteArrayList<>()).add((ResourceWatcher) args[1]);
                    // Only the class in args[2] is used to pick the first matching service; with
                    // more than one match, the choice follows the map's unspecified order.
                    case "find" -> services.values().stream().filter(((Class<?>) args[2])::isInstance).findFirst()
                            .map(service -> (ServiceHandle<Object>) new ServiceHandle<>() {
                                // The handle applies the operation directly on the caller's thread
                                // and does not look at the invocation.
                                @Override public <R> R call(Invocation invocation,
                                        java.util.function.Function<Object, R> operation) {
                                    return operation.apply(service);
                                }
                            });
                    // Every entitlements call fails with UNSUPPORTED.
                    case "entitlements" -> throw new Failure(Failure.Code.UNSUPPORTED, "none");
                    case "secrets" -> new Secrets() {
                        @Override public Optional<byte[]> read(Invocation invocation, UUID id) {
                            // A copy is returned, so a caller cannot change the stored bytes;
                            // store also copies its input.
                            return Optional.ofNullable(secrets.get(id)).map(byte[]::clone);
                        }

                        @Override public UUID store(Invocation invocation, String purpose, byte[] value) {
                            UUID id = UUID.randomUUID();
                            secrets.put(id, value.clone());
                            purposes.put(purpose, id);
                            return id;
                        }

                        @Override public Optional<UUID> find(Invocation invocation, String purpose) {
                            return Optional.ofNullable(purposes.get(purpose));
                        }
                    };
                    case "invocation" -> invocation((Duration) args[0]);
                    // A new Store is made on each call, but every Store writes to the same outer
                    // checkpoints map.
                    case "checkpoints" -> new Store();
                    // Identity hashCode and equals let the proxy serve as a map key; any other
                    // unlisted method returns null.
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> null;
                });
    }

    Invocation invocation(Duration timeout) {
        // The deadline is now plus the timeout, each call gets a fresh request id, and the
        // cancellation check always answers false.
        return new Invocation(actor, UUID.randomUUID(), Instant.now().plus(timeout), () -> false);
    }

    Invocation invocation() {
        return invocation(Duration.ofSeconds(30));
    }

    @SuppressWarnings("unchecked")
    <T> T service(String id) {
        return (T) services.get(id);
    }

    /**
     * Stored as UTF-8 without a purpose, so Secrets.find cannot return it; callers pass the
     * returned id into resource bodies.
     */
    UUID secret(String text) {
        UUID id = UUID.randomUUID();
        secrets.put(id, text.getBytes(StandardCharsets.UTF_8));
        return id;
    }

    /** Validates and stores one resource, as the kernel does on a write, and hands it to its watchers. */
    UUID put(String typeId, String body) {
        // The type must already be registered through a context. If validate throws, no watcher is
        // called and nothing is kept.
        UUID id = UUID.randomUUID();
        Set<UUID> references = types.get(typeId).validate(body);
        // Revision 1, with the digest taken over body plus id. OpcUaModuleTest rebuilds the same
        // digest when it opens a connector session.
        var revision = new ResourceRevision(new ResourceWrite(id, new NamespacedId(typeId), 1, null, null, body),
                OpcUaModule.digest(body + id), actor, Instant.now(), references, true, false);
        // Watchers run synchronously on the calling thread, so put returns only after every
        // watcher has applied the revision.
        watchers.getOrDefault(typeId, List.of()).forEach(watcher -> watcher.applied(revision));
        return id;
    }

    static void await(BooleanSupplier condition) {
        // Polls every 50 ms and fails the test once 20 seconds have passed without the condition
        // becoming true.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("condition not reached in time");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt during the sleep becomes an AssertionError, which ends the test.
                throw new AssertionError(e);
            }
        }
    }

    /** The kernel's checkpoint store, reduced to a map with revisions. */
    private final class Store implements ModuleCheckpoints {
        @Override public Optional<Checkpoint> read(Invocation invocation, String key) {
            return Optional.ofNullable(checkpoints.get(key));
        }

        @Override public Checkpoint write(Invocation invocation, CheckpointWrite write, Digest expected) {
            // The lock makes each build-and-put a single step. Every write replaces the key's
            // entry, whatever expected holds, and gets a digest made from a fresh random UUID.
            synchronized (checkpoints) {
                Checkpoint next = new Checkpoint(write.key(), write.schemaVersion(), write.schemaDigest(),
                        write.content(), OpcUaModule.digest(UUID.randomUUID().toString()));
                checkpoints.put(write.key(), next);
                return next;
            }
        }
    }
}
