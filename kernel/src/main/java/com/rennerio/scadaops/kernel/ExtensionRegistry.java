/*
 * Tracks what each active module publishes (services, extension declarations and versioned
 * resource types) and hands out handles that re-check that publication before every use. publish
 * checks all three kinds for duplicates and cross-owner clashes before changing anything, then
 * stamps the module with a new generation number; withdraw removes the module's entries, its open
 * sessions and its generation, so every handle pinned to it fails on its next check. Consumer
 * service handles, wrapped monitors, host handles and resource validation all count their running
 * work per module in inFlight under the registry lock and call notifyAll when done, which lets
 * awaitDrained wait for a withdrawn module to go idle. Calls from one module into another's
 * connector or signal provider pass through governing proxies that share their session maps with
 * withdraw.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;

/** Holds services, resource types, and extension declarations owned by active modules. */
public final class ExtensionRegistry {

    /**
     * Publication record for one service. Handles compare entries by object identity, so a service
     * republished under the same ID never matches a handle taken from the earlier entry.
     */
    private static final class Entry {
        /** Service implementation owner. */
        private final String owner;
        /** Exact service key. */
        private final ServiceKey<?> key;
        /**
         * Not final because withdraw sets it to null when the entry is dropped. Readers first
         * confirm that the entry is still the published one for its ID.
         */
        private Object service;

        Entry(String owner, ServiceKey<?> key, Object service) {
            this.owner = owner;
            this.key = key;
            this.service = service;
        }

        String owner() {
            return owner;
        }

        ServiceKey<?> key() {
            return key;
        }
    }

    /** Published services keyed by ID. */
    private final Map<NamespacedId, Entry> services = new HashMap<>();

    /** Composite declaration key: family plus resource type. */
    private record ExtensionKey(
            /** Extension family. */
            NamespacedId family,
            /** Resource type declared by the extension. */
            NamespacedId typeId) {}

    /** Published extension declarations keyed by family and type. */
    private final Map<ExtensionKey, Map.Entry<String, ExtensionDescriptor>> extensions = new HashMap<>();

    /** Composite resource type key: type ID plus schema version. */
    private record TypeKey(
            /** Resource type ID. */
            NamespacedId id,
            /** Schema version. */
            int version) {}

    private record TypeEntry(
            /** Providing module ID. */
            String owner,
            /** Validator owned by the module. */
            ResourceType type) {}

    /** Published resource types keyed by ID and version. */
    private final Map<TypeKey, TypeEntry> resourceTypes = new HashMap<>();

    /** Publication generation by module. */
    private final Map<String, Long> generations = new HashMap<>();
    /**
     * Only ever incremented, so generations are never reused. A handle pinned to generation 3 will
     * not match the same module after it is withdrawn and republished as generation 4.
     */
    private long nextGeneration;
    /** Outstanding calls by module. */
    private final Map<String, Integer> inFlight = new HashMap<>();

    private final AccessPolicy policy;
    /**
     * Passed to Invocation.check before each handle call.
     */
    private final Clock clock;

    /** Supplier of the module write gate handed to governed signal providers. */
    private volatile Supplier<ModuleWrites> moduleWrites = () -> null;
    /** Open governed signal sessions. */
    private final Map<UUID, GovernedSignals.Opened> moduleSessions = new ConcurrentHashMap<>();

    /** Creates a registry with its authorization policy and time source. */
    public ExtensionRegistry(AccessPolicy policy, Clock clock) {
        this.policy = Objects.requireNonNull(policy);
        this.clock = Objects.requireNonNull(clock);
    }

    /** Assigns the gate supplier for module writes. */
    void moduleWrites(Supplier<ModuleWrites> gate) {
        moduleWrites = Objects.requireNonNull(gate);
    }

    /** Supplier of the device write guard handed to guarded connectors. */
    private volatile Supplier<DeviceWriteGuard> deviceWrites = () -> null;
    /** Open guarded connector sessions. */
    private final Map<UUID, GuardedConnector.Opened> connectorSessions = new ConcurrentHashMap<>();

    /** Assigns the device-write gate supplier. */
    void deviceWrites(Supplier<DeviceWriteGuard> guard) {
        deviceWrites = Objects.requireNonNull(guard);
    }

    /** Supplier of the reason provider mutations are refused, or null when they are allowed. */
    private volatile Supplier<String> runtimeRefusal = () -> null;

    /** Assigns the provider-mutation refusal supplier. */
    void runtimeRefusal(Supplier<String> refusal) {
        runtimeRefusal = Objects.requireNonNull(refusal);
    }

    /** Publishes all capabilities of a module. */
    synchronized void publish(String owner, Map<ServiceKey<?>, Object> staged,
                              List<ExtensionDescriptor> descriptors, List<ResourceType> types) {
        // Every check runs before any put, so a conflict throws with the registry unchanged. A
        // service ID fails if it repeats within this call or is already published by anyone.
        Set<NamespacedId> ids = new HashSet<>();
        for (ServiceKey<?> k : staged.keySet()) if (!ids.add(k.id()) || services.containsKey(k.id())) conflict();
        Set<ExtensionKey> extensionKeys = new HashSet<>();
        for (ExtensionDescriptor d : descriptors) {
            ExtensionKey key = new ExtensionKey(d.family(), d.typeId());
            // The same family and type pair may be declared once in the whole registry.
            if (!extensionKeys.add(key) || extensions.containsKey(key)) conflict();
        }
        Set<TypeKey> typeKeys = new HashSet<>();
        for (ResourceType type : types) {
            TypeKey key = new TypeKey(type.typeId(), type.schemaVersion());
            // An exact ID and version pair may not repeat within the call or match an existing
            // type.
            if (!typeKeys.add(key) || resourceTypes.containsKey(key))
                conflict();
            // A type ID already published by a different module cannot gain more versions from
            // this owner. For example, if module A holds type X v1, B publishing X v2 conflicts,
            // while A may publish X v1 and v2 together in one call.
            if (resourceTypes.entrySet().stream().anyMatch(e -> e.getKey().id().equals(key.id()) && !e.getValue().owner().equals(owner)))
                conflict();
        }
        // A module that still has a generation is active and must be withdrawn before it can
        // publish again.
        if (generations.containsKey(owner)) conflict();
        // The counter advances only after all checks pass, so a rejected publish consumes no
        // generation.
        long generation = ++nextGeneration;
        staged.forEach((serviceKey, value) -> services.put(serviceKey.id(), new Entry(owner, serviceKey, value)));
        descriptors.forEach(descriptor -> extensions.put(new ExtensionKey(descriptor.family(), descriptor.typeId()), Map.entry(owner, descriptor)));
        types.forEach(t -> resourceTypes.put(new TypeKey(t.typeId(), t.schemaVersion()), new TypeEntry(owner, t)));
        generations.put(owner, generation);
    }

    /** Removes all capabilities and sessions from a module. */
    synchronized void withdraw(String owner) {
        // Signal sessions are dropped when the module is their consumer. Connector sessions are
        // dropped when the module is either their consumer or their provider.
        moduleSessions.values().removeIf(opened -> opened.consumer().equals(owner));
        connectorSessions.values().removeIf(opened ->
                opened.consumer().equals(owner) || opened.owner().equals(owner));
        // Removing the generation makes every pinned handle, monitor and host handle fail its next
        // check with "revoked". Calls already running are not interrupted; awaitDrained waits for
        // them.
        generations.remove(owner);
        resourceTypes.values().removeIf(t -> t.owner().equals(owner));
        // The service reference is cleared so the old Entry, which handles may still hold, no
        // longer keeps the implementation.
        services.values().removeIf(e -> { if (e.owner().equals(owner)) { e.service = null; return true; } return false; });
        extensions.values().removeIf(e -> e.getKey().equals(owner));
    }

    /** Counts published services. */
    public synchronized int serviceCount() { return services.size(); }

    /** Owned service reference. */
    public record OwnedKey<T>(
            /** Service owner. */
            String owner,
            /** Exact service key. */
            ServiceKey<T> key) {}

    /** Lists keys matching a contract, sorted by owner and ID. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized <T> List<OwnedKey<T>> ownedKeys(Class<T> contract) {
        // Matching uses exact Class equality, so a service published under a subtype or supertype
        // of the contract is not listed.
        List<OwnedKey<T>> keys = new ArrayList<>();
        for (Entry entry : services.values()) {
            if (!entry.key().contract().equals(contract)) continue;
            ServiceKey<T> typed = (ServiceKey<T>) entry.key();
            keys.add(new OwnedKey<>(entry.owner(), typed));
        }
        // Sorted by owner and then by service ID, which gives a stable order even though the map
        // has none.
        keys.sort(Comparator.<OwnedKey<T>, String>comparing(k -> k.owner()).thenComparing(k -> k.key().id()));
        return keys;
    }

    /** Lists all known extension declarations, sorted by type ID and family. */
    public synchronized List<ExtensionDescriptor> descriptors() {
        // The descriptors come from the extension map values, which are unordered, so they are
        // sorted by type ID and then family. toList returns an unmodifiable list.
        return extensions.values().stream().map(Map.Entry::getValue)
                .sorted(Comparator.comparing(ExtensionDescriptor::typeId)
                        .thenComparing(ExtensionDescriptor::family)).toList();
    }

    <T> ServiceHandle<T> handle(ModuleDescriptor consumer, ServiceKey<T> key,
                                 BooleanSupplier consumerLive) {
        // This package-level entry point always requires the consumer to declare the provider as a
        // dependency.
        return handle(consumer, key, consumerLive, true);
    }

    /** Creates a consumer-scoped service handle. */
    private <T> ServiceHandle<T> handle(ModuleDescriptor consumer, ServiceKey<T> key,
                                        BooleanSupplier consumerLive, boolean requireDependency) {
        Entry expected;
        long generation;
        // The entry and its generation are read together under the lock, which ties the handle to
        // exactly this publication. The generation is always present here because publish stores
        // the services and the generation in one locked step.
        synchronized (this) {
            expected = services.get(key.id());
            if (expected == null)
                throw new Failure(Failure.Code.UNAVAILABLE, "Service unavailable");
            // The whole key must be equal, not just the ID. A key with the same ID but a different
            // ServiceKey identity is rejected.
            if (!expected.key().equals(key))
                throw new Failure(Failure.Code.UNSUPPORTED,
                        "Service contract identity mismatch");
            generation = generations.get(expected.owner());
        }
        // The consumer must hold the key's permission. It may use its own services without
        // declaring itself as a dependency.
        if (!consumer.capabilities().contains(key.permission())) deny();
        if (requireDependency && !consumer.id().equals(expected.owner()) &&
                consumer.dependencies().stream().noneMatch(d -> d.moduleId().equals(expected.owner()))) deny();
        return new ServiceHandle<>() {
            @SuppressWarnings("unchecked")
            public <R> R call(Invocation invocation, Function<T, R> action) {
                // Each call runs the invocation check, then the consumer liveness check, then
                // policy authorization, all before the registry is touched.
                invocation.check(clock); if (!consumerLive.getAsBoolean()) throw new Failure(Failure.Code.UNAVAILABLE, "Consumer scope closed");
                policy.authorize(invocation, consumer.id(), key.permission(), null);
                T implementation; synchronized (ExtensionRegistry.this) {
                    // Checked again on every call: the same generation, the same Entry object for
                    // this ID, and a consumer that is still live. A withdraw or republish at any
                    // time after the handle was made turns the call into "revoked".
                    if (!Objects.equals(generations.get(expected.owner()), generation) ||
                            services.get(key.id()) != expected || !consumerLive.getAsBoolean())
                        throw new Failure(Failure.Code.UNAVAILABLE, "Service handle revoked");
                    // Work is counted against both the provider and the consumer, so awaitDrained
                    // on either module waits for it. It is counted once when a module calls
                    // itself.
                    implementation = key.contract().cast(expected.service); inFlight.merge(expected.owner(), 1, Integer::sum);
                    if (!expected.owner().equals(consumer.id())) inFlight.merge(consumer.id(), 1, Integer::sum);
                }
                try {
                    // The implementation is wrapped in a governing proxy before the action sees
                    // it, unless provider and consumer are the same module.
                    R result = action.apply(governed(key, expected.owner(), consumer.id(), implementation));
                    // A Monitor returned by the action is wrapped, so its later add and remove
                    // calls are also pinned, counted and revocable. Any other result is returned
                    // as it is.
                    if (!(result instanceof ConnectorProvider.Monitor monitor)) return result;
                    return (R) monitor(monitor, expected, generation, consumer.id(), consumerLive);
                }
                finally { synchronized (ExtensionRegistry.this) {
                    // A count of 1 maps to null, which removes the key. getOrDefault in
                    // awaitDrained then reads 0 instead of a stale zero entry.
                    inFlight.compute(expected.owner(),
                        (owner, count) -> count != null && count > 1 ? count - 1 : null);
                    if (!expected.owner().equals(consumer.id())) inFlight.compute(consumer.id(),
                        (owner, count) -> count != null && count > 1 ? count - 1 : null);
                    // Wakes threads blocked in awaitDrained so they can re-read the counts.
                    ExtensionRegistry.this.notifyAll();
                }}
            }
        };
    }

    /** Wraps connector and signal providers used by another module in their governing proxies. */
    @SuppressWarnings("unchecked")
    private <T> T governed(ServiceKey<T> key, String owner, String consumer,
                           T implementation) {
        // A module using its own provider gets the raw implementation.
        if (owner.equals(consumer)) return implementation;
        // Uses an identity comparison on the contract class, so only keys declared exactly as
        // ConnectorProvider get the guarded connector.
        if (key.contract() == ConnectorProvider.class)
            return key.contract().cast(new GuardedConnector(
                    (ConnectorProvider) implementation, owner, consumer,
                    () -> deviceWrites.get(), () -> runtimeRefusal.get(),
                    connectorSessions));
        if (key.contract() != SignalProvider.class) return implementation;
        SignalProvider signals = (SignalProvider) implementation;
        // The write-gate supplier is read when the proxy asks for it, not now, so a gate assigned
        // later through moduleWrites still takes effect.
        return key.contract().cast(new GovernedSignals(signals, consumer,
                () -> moduleWrites.get(), moduleSessions));
    }

    /** Wraps a monitor so its changes count as in-flight work and stop once the publication is revoked. */
    private ConnectorProvider.Monitor monitor(ConnectorProvider.Monitor delegate,
                                              Entry owner, long generation, String consumer,
                                              BooleanSupplier consumerLive) {
        // The flag makes close idempotent. compareAndSet ensures delegate.close runs at most once
        // even when close is called concurrently.
        AtomicBoolean closed = new AtomicBoolean();
        return new ConnectorProvider.Monitor() {
            private void run(Runnable change) {
                if (closed.get()) throw new Failure(Failure.Code.UNAVAILABLE, "Monitor closed");
                if (!consumerLive.getAsBoolean()) throw new Failure(Failure.Code.UNAVAILABLE, "Consumer scope closed");
                // Unlike the handle, this check does not read consumer liveness under the lock;
                // liveness is checked just above.
                synchronized (ExtensionRegistry.this) {
                    if (!Objects.equals(generations.get(owner.owner()), generation) ||
                            services.get(owner.key().id()) != owner)
                        throw new Failure(Failure.Code.UNAVAILABLE, "Service handle revoked");
                    inFlight.merge(owner.owner(), 1, Integer::sum);
                    if (!owner.owner().equals(consumer)) inFlight.merge(consumer, 1, Integer::sum);
                }
                try { change.run(); } finally { synchronized (ExtensionRegistry.this) {
                    inFlight.compute(owner.owner(),
                            (key, count) -> count != null && count > 1 ? count - 1 : null);
                    if (!owner.owner().equals(consumer)) inFlight.compute(consumer,
                            (key, count) -> count != null && count > 1 ? count - 1 : null);
                    ExtensionRegistry.this.notifyAll();
                }}
            }
            public void add(List<ConnectorProvider.Address> addresses) {
                // The list is copied first, so later changes to the caller's list cannot reach the
                // delegate. List.copyOf rejects null elements.
                List<ConnectorProvider.Address> copy = List.copyOf(addresses);
                // The refusal supplier is consulted only for add. Removal is not refused.
                String refusal = runtimeRefusal.get();
                if (refusal != null) {
                    throw new Failure(Failure.Code.UNAVAILABLE, refusal);
                }
                run(() -> delegate.add(copy));
            }
            public void remove(List<ConnectorProvider.Address> addresses) {
                List<ConnectorProvider.Address> copy = List.copyOf(addresses); run(() -> delegate.remove(copy));
            }
            public void close() { if (closed.compareAndSet(false, true)) delegate.close(); }
        };
    }

    /** Returns a host handle pinned to the current provider publication; fails when the service is absent. */
    <T> HostService<T> hostService(ServiceKey<T> key, UUID resource, BooleanSupplier live) {
        // The host handle records the current entry and generation, so later calls fail once this
        // publication is withdrawn or replaced.
        synchronized (this) {
            Entry entry = services.get(key.id());
            if (entry == null) throw new Failure(Failure.Code.UNAVAILABLE, "Service unavailable");
            if (!entry.key().equals(key)) throw new Failure(Failure.Code.UNSUPPORTED, "Service contract identity mismatch");
            return new HostService<>(entry, generations.get(entry.owner()), key, resource, live, null);
        }
    }

    /** Returns a host handle backed by a kernel service. */
    <T> HostService<T> kernelService(ServiceKey<T> key, T service, UUID resource, BooleanSupplier live) {
        // A null entry and generation 0 mark a kernel-backed handle. HostService decides which
        // path to take by checking whether kernel is null.
        return new HostService<>(null, 0, key, resource, live, Objects.requireNonNull(service));
    }

    /** Service generation-pinned host handle. */
    final class HostService<T> {
        /** Pinned provider publication. */
        private final Entry entry;
        /** Publication generation. */
        private final long generation;
        /** Exact service key. */
        private final ServiceKey<T> key;
        /** Governed resource scope. */
        private final UUID resource;
        /**
         * Admission check for the deployment. It is consulted on every authorize, and it is the
         * only availability check for kernel-backed handles.
         */
        private final BooleanSupplier live;
        /** Kernel service when no provider pin exists. */
        private final T kernel;
        HostService(Entry entry, long generation, ServiceKey<T> key, UUID resource,
                    BooleanSupplier live, T kernel) { this.entry = entry; this.generation = generation;
            this.key = key; this.resource = resource; this.live = live; this.kernel = kernel; }

        /** Authorizes, invokes, and re-authorizes provider work. */
        <R> R call(Invocation invocation, Function<T, R> action) {
            // Authorization runs before and after the action. If the publication is revoked or the
            // policy refuses in between, the result is not returned, although the action's effects
            // remain.
            authorize(invocation);
            return invoke(service -> {
                R result = action.apply(service); authorize(invocation); return result;
            });
        }

        private void authorize(Invocation invocation) {
            // Authorizes under a fixed gateway principal scoped to the resource. Consumer service
            // handles use the consumer's ID and no resource instead.
            invocation.check(clock); if (!live.getAsBoolean()) throw new Failure(Failure.Code.UNAVAILABLE, "Deployment service admission closed");
            if (kernel == null) synchronized (ExtensionRegistry.this) { if (!Objects.equals(generations.get(entry.owner()), generation)
                    || services.get(key.id()) != entry) throw new Failure(Failure.Code.UNAVAILABLE,
                            "Service generation revoked"); }
            policy.authorize(invocation, "com.rennerio.scadaops.gateway", key.permission(), resource);
        }

        /**
         * A kernel handle is available while live holds. A provider handle depends only on its
         * pin, not on live.
         */
        boolean available() {
            if (kernel != null) return live.getAsBoolean();
            synchronized (ExtensionRegistry.this) { return Objects.equals(generations.get(entry.owner()), generation)
                    && services.get(key.id()) == entry; }
        }

        /** Invokes without gateway authorization for release. */
        <R> R release(Function<T, R> action) { return invoke(action); }

        /**
         * Both call and release end here. release skips the deadline, liveness and policy checks
         * but still refuses a revoked provider pin.
         */
        private <R> R invoke(Function<T, R> action) {
            // Kernel services are not counted in inFlight, since no module owns them.
            if (kernel != null) return action.apply(kernel);
            T service; synchronized (ExtensionRegistry.this) { if (!Objects.equals(generations.get(entry.owner()), generation)
                    || services.get(key.id()) != entry) throw new Failure(Failure.Code.UNAVAILABLE,
                            "Service generation revoked"); service = key.contract().cast(entry.service);
                // Only the provider is counted; host handles have no consumer module to count.
                inFlight.merge(entry.owner(), 1, Integer::sum); }
            try { return action.apply(service); } finally { synchronized (ExtensionRegistry.this) {
                inFlight.compute(entry.owner(), (owner, count) -> count != null && count > 1 ? count - 1 : null);
                ExtensionRegistry.this.notifyAll(); } }
        }
    }

    /**
     * Holds the registry lock, but timedWait releases it, so the decrementing finally blocks can
     * run and their notifyAll wakes this thread.
     */
    synchronized boolean awaitDrained(String owner, Duration timeout) {
        // The remaining time is recomputed after each wakeup, which covers early or spurious
        // wakeups. For example, with a 2 s timeout and a wakeup at 1.5 s while the count is still
        // 1, it waits about 0.5 s more. A zero timeout returns true only when nothing is pending.
        long end = System.nanoTime() + timeout.toNanos(); while (inFlight.getOrDefault(owner, 0) > 0) {
            long remaining = end - System.nanoTime(); if (remaining <= 0) return false;
            try { TimeUnit.NANOSECONDS.timedWait(this, remaining); }
            catch (InterruptedException ex) { Thread.currentThread().interrupt(); return false; }
        } return true;
    }

    /** Validates a resource body with a published type validator. */
    public Optional<Set<UUID>> validateResource(NamespacedId id, int version, String canonicalBody) {
        // Body-only validation: with a null resource ID and lookup, the validator ignores
        // references.
        return validateResource(id, version, null, canonicalBody, null);
    }

    /** Validates a resource body and its references with a published type. */
    public Optional<Set<UUID>> validateResource(NamespacedId id, int version,
                                                                   UUID resourceId, String canonicalBody,
                                                                   ResourceLookup lookup) {
        TypeEntry entry;
        synchronized (this) {
            // An empty result means no type is published at this exact ID and version. It is
            // distinct from a validator result, which is always a present set.
            entry = resourceTypes.get(new TypeKey(id, version));
            if (entry == null) return Optional.empty();
            // The validator runs outside the lock and is counted as work for its owner, so
            // draining waits for it.
            inFlight.merge(entry.owner(), 1, Integer::sum);
        }
        // The reference-aware overload is used only when both the resource ID and the lookup are
        // non-null. The returned set is an immutable copy.
        try { return Optional.of(Set.copyOf(resourceId != null && lookup != null ?
            entry.type().validate(resourceId, canonicalBody, lookup) :
            entry.type().validate(canonicalBody))); } finally {
            synchronized (this) { inFlight.compute(entry.owner(),
                (owner, count) -> count != null && count > 1 ? count - 1 : null); notifyAll(); }
        }
    }

    /** Counts published resource types. */
    public synchronized int resourceTypeCount() {
        return resourceTypes.size();
    }

    /** Owned resource type. */
    public record PublishedType(
            /** Type owner. */
            String owner,
            /** Resource type. */
            ResourceType type) {}

    /** Lists types sorted by type ID and version. */
    public synchronized List<PublishedType> publishedTypes() {
        // Sorted by type ID and then schema version, because the map is unordered.
        return resourceTypes.values().stream().map(t -> new PublishedType(t.owner(), t.type()))
                .sorted(Comparator.comparing((PublishedType t) -> t.type().typeId())
                        .thenComparingInt(t -> t.type().schemaVersion())).toList();
    }

    /** Returns the highest published version of a type. */
    public synchronized Optional<PublishedType> publishedType(NamespacedId id) {
        // Versions of one type ID never tie, because the ID and version pair is unique. max
        // therefore picks a single entry.
        return resourceTypes.values().stream().filter(t -> t.type().typeId().equals(id))
                .max(Comparator.comparingInt(t -> t.type().schemaVersion()))
                .map(t -> new PublishedType(t.owner(), t.type()));
    }

    /** Returns a type for an exact version. */
    public synchronized Optional<PublishedType> publishedType(NamespacedId id, int version) {
        // Exact lookup with no fallback to other versions.
        TypeEntry entry = resourceTypes.get(new TypeKey(id, version));
        return entry == null ? Optional.empty() : Optional.of(new PublishedType(entry.owner(), entry.type()));
    }

    /** Finds a service owner by ID. */
    synchronized Optional<String> serviceOwner(NamespacedId serviceId) {
        Entry entry = services.get(serviceId);
        return entry == null ? Optional.empty() : Optional.of(entry.owner());
    }

    /** Finds a service key by family, type ID, and contract. */
    public synchronized <T> Optional<ServiceKey<T>> findKey(NamespacedId family, NamespacedId typeId, Class<T> contract) {
        // The owner is the module that declared this family and type pair. Failing that, it is the
        // owner of a resource type with this ID that declares nothing in the family. Both lookups
        // yield at most one owner, since pairs are unique and a type ID has a single owner.
        String owner = extensions.values().stream().filter(e -> e.getValue().family().equals(family)
                && e.getValue().typeId().equals(typeId)).map(Map.Entry::getKey).findFirst()
                .orElseGet(() -> resourceTypes.values().stream().filter(t -> t.type().typeId().equals(typeId))
                        .map(TypeEntry::owner).filter(o -> extensions.values().stream().noneMatch(e -> e.getKey().equals(o)
                                && e.getValue().family().equals(family))).findFirst().orElse(null));
        if (owner == null) return Optional.empty();
        // Among the owner's services with this exact contract, one whose ID equals the type ID
        // sorts first (false before true), then the rest by ID. For example, IDs typeId and
        // a:other give typeId.
        return services.values().stream().filter(e -> e.owner().equals(owner)
                && e.key().contract().equals(contract)).map(Entry::key)
                .sorted(Comparator.<ServiceKey<?>, Boolean>comparing(k -> !k.id().equals(typeId))
                        .thenComparing(ServiceKey::id)).findFirst().map(key -> { @SuppressWarnings("unchecked") var typed = (ServiceKey<T>) key; return typed; });
    }

    /** Finds a service key by the method name it provides. */
    public synchronized Optional<ServiceKey<?>> findKeyByMethod(
            NamespacedId family, NamespacedId typeId, String method) {
        // Unlike findKey, there is no fallback to resource-type owners; the pair must be declared.
        String owner = extensions.values().stream().filter(e -> e.getValue().family()
                .equals(family) && e.getValue().typeId().equals(typeId))
                .map(Map.Entry::getKey).findFirst().orElse(null);
        if (owner == null) return Optional.empty();
        // getMethods covers public methods of the contract, inherited ones included. The first
        // matching service by ID wins.
        return services.values().stream()
                .filter(e -> e.owner().equals(owner) && Arrays.stream(
                        e.key().contract().getMethods()).anyMatch(m ->
                        m.getName().equals(method)))
                .map(Entry::key).sorted(Comparator.comparing(ServiceKey::id))
                .findFirst();
    }

    /** Finds and authorizes a consumer-scoped service handle. */
    <T> Optional<ServiceHandle<T>> find(ModuleDescriptor consumer, NamespacedId family, NamespacedId typeId,
                                              Class<T> contract, BooleanSupplier consumerLive) {
        // find passes false so no declared dependency is needed, only the permission. handle
        // checks the permission again.
        Optional<ServiceKey<T>> key = findKey(family, typeId, contract); if (key.isEmpty()) return Optional.empty();
        if (!consumer.capabilities().contains(key.get().permission())) deny();
        return Optional.of(handle(consumer, key.get(), consumerLive, false));
    }

    /** Denies undeclared consumer access. */
    private static void deny() {
        // All access refusals share one message, whether the dependency or the capability was
        // missing.
        throw new Failure(Failure.Code.PERMISSION_DENIED, "Undeclared dependency or capability");
    }

    /** Rejects duplicate or ownership-crossing declarations and republication of an active module. */
    private static void conflict() {
        // Thrown by publish before any mutation, so the caller sees the registry unchanged.
        throw new Failure(Failure.Code.CONFLICT, "Duplicate registration or active module");
    }
}
