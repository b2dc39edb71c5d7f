/*
 * Runs gateway modules through their lifecycle, with one slot per module that records its state,
 * staged services, extensions, resource types, watches and owned resources, and that also serves
 * as the CheckpointContext handed to the module. start() prepares and starts every candidate in a
 * single pass. The activation path instead runs prepareForActivation, then
 * validatePreparedResources and migrateCheckpoints while every slot is PREPARED, then
 * startPrepared. Every call into module code goes through callback, which runs it on its own
 * thread under a timeout; a timeout, an interruption or a failed cleanup step marks the slot
 * restart-required. cleanup tears a slot down in a fixed order, and close applies it to all slots
 * in reverse order.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.kernel.entitlements.EntitlementService;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ManagedExecution;
import com.rennerio.scadaops.sdk.ModuleDescriptor;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceLookup;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.Secrets;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.checkpoints.Checkpoint;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointContext;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointMigration;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointSchema;
import com.rennerio.scadaops.sdk.checkpoints.CheckpointWrite;
import com.rennerio.scadaops.sdk.checkpoints.ModuleCheckpoints;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;
import java.util.function.Supplier;

/** Owns the lifecycle of gateway modules: preparation, start, resource validation, checkpoint migration and cleanup. */
public final class ModuleRuntime implements AutoCloseable {
    private static final System.Logger LOG = System.getLogger(ModuleRuntime.class.getName());
    /**
     * These two capabilities let watch subscribe to resource types that the module neither
     * declared nor registered.
     */
    static final NamespacedId RESOURCES_READ = new NamespacedId("com.rennerio.scadaops/resources.read");
    static final NamespacedId CONNECTIONS_READ = new NamespacedId("com.rennerio.scadaops/connections.read");
    private final ExtensionRegistry registry;
    private final ManagedPools pools;
    /**
     * Bounds every module callback, every checkpoint admission wait and each drain wait in
     * cleanup.
     */
    private final Duration callbackTimeout;
    /**
     * When null, checkpoints() on every slot throws UNSUPPORTED.
     */
    private final Function<ModuleDescriptor, ModuleCheckpoints> checkpointFactory;
    /**
     * When null, watch, secrets and invocation throw UNSUPPORTED, entitlements fall back to an
     * unprotected instance, and cleanup skips releasing the service identity.
     */
    private final ModuleHost host;

    /**
     * A slot goes PREPARING, then PREPARED or STARTING, then RUNNING, then QUIESCING during
     * cleanup, and ends STOPPED, FAILED or RESTART_REQUIRED. Only start sets BLOCKED, when a
     * required dependency is not running.
     */
    public enum State { RESOLVED, PREPARING, PREPARED, STARTING, RUNNING, QUIESCING, STOPPED, FAILED, BLOCKED, RESTART_REQUIRED }
    /**
     * A null declaredResourceTypes lets register(ResourceType) accept any type id. A non-null
     * checkpointContract is rejected by start and only works through the activation path.
     */
    public record Candidate(ModuleDescriptor descriptor, Supplier<? extends GatewayModule> factory, Set<NamespacedId> declaredResourceTypes, CheckpointContract checkpointContract) {
        public Candidate(ModuleDescriptor descriptor, Supplier<? extends GatewayModule> factory, Set<NamespacedId> declaredResourceTypes) {
            this(descriptor, factory, declaredResourceTypes, null);
        }
        public Candidate(ModuleDescriptor descriptor, Supplier<? extends GatewayModule> factory) {
            this(descriptor, factory, null, null);
        }
        /**
         * The set is copied so that later changes by the caller cannot widen what the slot
         * accepts; Set.copyOf also rejects null elements.
         */
        public Candidate { Objects.requireNonNull(descriptor); Objects.requireNonNull(factory); if (declaredResourceTypes != null) declaredResourceTypes = Set.copyOf(declaredResourceTypes); }
    }
    /**
     * Failures are copied so that each Status is a fixed snapshot.
     */
    public record Status(String moduleId, State state, List<String> failures) { public Status { failures = List.copyOf(failures); } }

    /**
     * Keyed by module id in resolved order, and later lifecycle steps iterate in that order. A
     * non-empty map means a plan exists, so start or prepareForActivation succeeds only once per
     * runtime.
     */
    private final LinkedHashMap<String, Slot> slots = new LinkedHashMap<>();
    /**
     * Holds the same slots in a copy-on-write list, so status() can read them without the runtime
     * monitor while a synchronized lifecycle call is running.
     */
    private final CopyOnWriteArrayList<Slot> statusSlots = new CopyOnWriteArrayList<>();

    public ModuleRuntime(ExtensionRegistry registry, ManagedPools pools, Duration callbackTimeout) {
        this(registry, pools, callbackTimeout, null);
    }

    ModuleRuntime(ExtensionRegistry registry, ManagedPools pools, Duration callbackTimeout,
            Function<ModuleDescriptor, ModuleCheckpoints> checkpointFactory) {
        this(registry, pools, callbackTimeout, checkpointFactory, null);
    }

    ModuleRuntime(ExtensionRegistry registry, ManagedPools pools, Duration callbackTimeout,
            Function<ModuleDescriptor, ModuleCheckpoints> checkpointFactory, ModuleHost host) {
        this.checkpointFactory = checkpointFactory;
        this.host = host;
        this.registry = Objects.requireNonNull(registry);
        this.pools = Objects.requireNonNull(pools);
        this.callbackTimeout = Objects.requireNonNull(callbackTimeout);
        // A zero or negative timeout would give no callback or lock wait any time to complete.
        if (callbackTimeout.isZero() || callbackTimeout.isNegative()) throw new IllegalArgumentException("Positive lifecycle timeout required");
    }

    /**
     * Prepares and starts each candidate in dependency order. A module whose required dependency
     * is not running is blocked; a failing module is cleaned up and the remaining ones continue.
     */
    public synchronized List<Status> start(Collection<Candidate> candidates) {
        // Contracted checkpoints need migrateCheckpoints between prepare and start, and this
        // single-pass path never runs it. Any contracted candidate therefore rejects the whole
        // call before a slot exists.
        if (candidates.stream().anyMatch(c -> c.checkpointContract() != null))
            throw new Failure(Failure.Code.UNSUPPORTED, "Signed checkpoint contracts require coordinated activation");
        if (!slots.isEmpty()) throw new Failure(Failure.Code.CONFLICT, "Host already has a module plan");
        // This path resolves with test scopes included, unlike prepareForActivation.
        var order = DependencyResolver.resolve(candidates.stream().map(Candidate::descriptor).toList(), GatewayVersion.SDK, DependencyResolver.GATEWAY_AND_TEST_SCOPES);
        // If two candidates share an id, the later one replaces the earlier in this map.
        var byId = new HashMap<String, Candidate>(); candidates.forEach(c -> byId.put(c.descriptor().id(), c));
        for (var descriptor : order) {
            // Creating a Slot already leases from the pools and puts the lease in the owned scope,
            // so even a slot that ends up blocked holds resources that must be closed.
            var s = new Slot(descriptor, byId.get(descriptor.id()).declaredResourceTypes(), byId.get(descriptor.id()).checkpointContract()); slots.put(descriptor.id(), s); statusSlots.add(s);
            // Only non-optional dependencies count, and each one is looked up in slots, so it must
            // come earlier in the order. Example: if B requires A and A ended FAILED, B becomes
            // BLOCKED and its factory is never called.
            if (descriptor.dependencies().stream().anyMatch(d -> !d.optional() && slots.get(d.moduleId()).state != State.RUNNING)) {
                // closeAll releases the lease, and cleaned=true stops cleanup or close from
                // tearing the slot down again.
                s.state = State.BLOCKED; s.errors.add("Required dependency failed"); s.owned.closeAll(); s.cleaned = true; continue;
            }
            try {
                // The factory runs inside callback too, so a hanging constructor is bounded by the
                // timeout. While it runs, s.module is still null and the runtime's class loader is
                // used.
                s.state = State.PREPARING; callback(s, () -> { s.module = Objects.requireNonNull(byId.get(descriptor.id()).factory().get()); s.module.prepare(s); });
                // startAttempted tells cleanup whether quiesce and stop must be called.
                s.state = State.STARTING; s.startAttempted = true; callback(s, s.module::start);
                // Services, extensions and resource types staged during prepare become visible
                // only after start returns. Deferred watches start after RUNNING is set, because
                // startWatch keeps a registration only while the slot is RUNNING.
                registry.publish(descriptor.id(), s.staged, s.extensions, s.resourceTypes); s.state = State.RUNNING; s.startWatches();
            } catch (Exception ex) {
                LOG.log(System.Logger.Level.ERROR, "Module start failed: module=" + descriptor.id(), ex);
                // Only the exception class name enters the status failures; the details go to the
                // log.
                s.errors.add(ex.getClass().getSimpleName());
                // failed=true makes a clean teardown end FAILED, and modules later in the order
                // that require this one are then blocked.
                cleanup(s, true);
            }
        }
        return status();
    }
    /**
     * Runs only the prepare phase, ending each slot in PREPARED. The first failure cleans up that
     * slot and aborts with UNAVAILABLE, leaving slots prepared earlier in PREPARED.
     */
    public synchronized List<Status> prepareForActivation(Collection<Candidate> candidates) {
        if (!slots.isEmpty()) throw new Failure(Failure.Code.CONFLICT, "Host already has a module plan");
        // Resolves with gateway scopes only.
        var order = DependencyResolver.resolve(candidates.stream().map(Candidate::descriptor).toList(), GatewayVersion.SDK, DependencyResolver.GATEWAY_SCOPES);
        var byId = new HashMap<String, Candidate>(); candidates.forEach(c -> byId.put(c.descriptor().id(), c));
        for (var descriptor : order) {
            var slot = new Slot(descriptor, byId.get(descriptor.id()).declaredResourceTypes(), byId.get(descriptor.id()).checkpointContract());
            slots.put(descriptor.id(), slot); statusSlots.add(slot);
            try {
                slot.state = State.PREPARING;
                callback(slot, () -> { slot.module = Objects.requireNonNull(byId.get(descriptor.id()).factory().get()); slot.module.prepare(slot); });
                slot.state = State.PREPARED;
            } catch (Exception ex) {
                LOG.log(System.Logger.Level.ERROR, "Activation module preparation failed: module=" + descriptor.id(), ex);
                slot.errors.add(ex.getClass().getSimpleName()); cleanup(slot, true);
                throw new Failure(Failure.Code.UNAVAILABLE, "Module preparation failed");
            }
        }
        return status();
    }
    /** Validates every resource with the type its prepared owner registered; referenced resources must be part of the set. */
    public synchronized void validatePreparedResources(Collection<ResourceRevision> resources) {
        // Collects the ids of the whole batch; every reference a validator returns must be among
        // them.
        var pinned = new HashSet<UUID>(); resources.forEach(r -> pinned.add(r.content().resourceId()));
        // owners and validators are keyed by "typeId:version"; typeOwners maps a type id to the
        // module that registered it.
        var owners = new HashMap<String, Slot>(); var validators = new HashMap<String, ResourceType>(); var typeOwners = new HashMap<NamespacedId, String>();
        for (var slot : slots.values()) {
            // Every slot must still be PREPARED, so a failed or already started slot rejects the
            // whole validation.
            if (slot.state != State.PREPARED) throw new Failure(Failure.Code.CONFLICT, "Resource validation requires prepared modules");
            for (var type : slot.resourceTypes) {
                // Example: a type whose id value is "x/tag", at schema version 2, gives the key
                // "x/tag:2".
                var key = type.typeId().value() + ":" + type.schemaVersion();
                var owner = typeOwners.putIfAbsent(type.typeId(), slot.descriptor.id());
                // A type id may belong to only one module, and that module may register each
                // version only once. Two versions of one type from the same module are accepted.
                if ((owner != null && !owner.equals(slot.descriptor.id())) || validators.putIfAbsent(key, type) != null) throw new Failure(Failure.Code.CONFLICT, "Duplicate resource validator ownership");
                owners.put(key, slot);
            }
        }
        for (var revision : resources) {
            var w = revision.content(); var key = w.typeId().value() + ":" + w.schemaVersion(); var validator = validators.get(key);
            // Retired revisions and types that no prepared module registered are both rejected as
            // UNSUPPORTED.
            if (revision.retired() || validator == null) throw new Failure(Failure.Code.UNSUPPORTED, "Resource has no prepared type provider");
            // Validation runs as a callback of the owning module, so it is bounded by the timeout.
            // Any failure, including an unpinned reference, surfaces as INVALID_CONFIGURATION.
            // Example: a body that references an id absent from this batch fails.
            try { callback(owners.get(key), () -> {
                // Set.copyOf throws on a null result or null elements, which is then reported as a
                // failed validation.
                var references = Set.copyOf(validator.validate(w.bodyJson()));
                if (!pinned.containsAll(references)) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Deployment resource reference is unpinned");
            }); } catch (Exception ex) { LOG.log(System.Logger.Level.WARNING, "Prepared resource validation failed: resource=" + w.resourceId() + " type=" + key + " module=" + owners.get(key).descriptor.id(), ex); throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Prepared resource validation failed"); }
        }
    }

    /** Stages identity-preserving migrations without taking checkpoint admission. */
    synchronized Map<String, List<CheckpointWrite>> migrateCheckpoints(Map<String, Map<String, Checkpoint>> snapshots) {
        // Insertion order is kept here, but the final Map.copyOf does not promise any iteration
        // order.
        var replacements = new LinkedHashMap<String, List<CheckpointWrite>>();
        for (var slot : slots.values()) {
            // Migration only makes sense while every module is prepared and none has started.
            if (slot.state != State.PREPARED) throw new Failure(Failure.Code.CONFLICT, "Migration requires prepared modules");
            // Modules without a contract are left out of the result. A contracted module with
            // nothing to migrate maps to an empty list.
            if (slot.checkpointContract == null) continue;
            var writes = new ArrayList<CheckpointWrite>();
            // The TreeMap sorts the module's snapshot by map key, so migrations run in a fixed
            // order. A module with no snapshot has nothing to migrate.
            for (var saved : new TreeMap<>(snapshots.getOrDefault(slot.descriptor.id(), Map.of())).values()) {
                // Every saved checkpoint key must appear in the contract, even if it needs no
                // migration.
                var entry = slot.checkpointContract.entries().get(saved.key());
                if (entry == null) throw new Failure(Failure.Code.UNSUPPORTED, "Checkpoint key absent from signed contract");
                var source = new CheckpointSchema(saved.schemaVersion(), saved.schemaDigest());
                // A checkpoint already at the target schema produces no write.
                if (source.equals(entry.target())) continue;
                // Example: saved (version 2, digest d2) with target (3, d3) migrates only if the
                // contract lists (2, d2) as a source and the module implements
                // CheckpointMigration.
                if (!entry.sources().contains(source) || !(slot.module instanceof CheckpointMigration migration))
                    throw new Failure(Failure.Code.UNSUPPORTED, "Checkpoint migration is unavailable");
                try {
                    callback(slot, () -> { var result = Objects.requireNonNull(migration.migrate(saved, entry.target()));
                        // The migrated checkpoint must keep its key and must match the contract
                        // target, or the whole staging fails.
                        if (!saved.key().equals(result.key())) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Migration changed checkpoint identity");
                        slot.checkpointContract.requireTarget(result); writes.add(result); });
                } catch (Exception ex) {
                    LOG.log(System.Logger.Level.ERROR, "Checkpoint migration failed: module=" + slot.descriptor.id(), ex);
                    // Any failure aborts staging for all modules; writes collected so far are
                    // discarded because nothing is returned.
                    slot.errors.add("Checkpoint migration failed"); throw new Failure(Failure.Code.UNAVAILABLE, "Checkpoint migration failed");
                }
            }
            replacements.put(slot.descriptor.id(), List.copyOf(writes));
        }
        return Map.copyOf(replacements);
    }

    /**
     * Starts slots in order, running beforeEach just before each start and inside the try, so its
     * failure also cleans up that slot. The first failure throws, leaving earlier slots RUNNING
     * and later ones PREPARED.
     */
    public synchronized List<Status> startPrepared(Runnable beforeEach) {
        for (var slot : slots.values()) {
            // A repeated call fails here, because the first slot is no longer PREPARED.
            if (slot.state != State.PREPARED) throw new Failure(Failure.Code.CONFLICT, "Module is not prepared");
            try {
                beforeEach.run(); slot.state = State.STARTING; slot.startAttempted = true; callback(slot, slot.module::start);
                registry.publish(slot.descriptor.id(), slot.staged, slot.extensions, slot.resourceTypes); slot.state = State.RUNNING; slot.startWatches();
            } catch (Exception ex) {
                LOG.log(System.Logger.Level.ERROR, "Activation module start failed: module=" + slot.descriptor.id(), ex);
                slot.errors.add(ex.getClass().getSimpleName()); cleanup(slot, true);
                // The thrown message carries the module id and the cause's message, or its class
                // name when there is no message.
                var cause = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
                throw new Failure(Failure.Code.UNAVAILABLE, "Activation module start failed: " + slot.descriptor.id() + ": " + cause);
            }
        }
        return status();
    }
    /**
     * Not synchronized. Each slot's errors list is locked while copied, because iterating a
     * synchronizedList requires holding its lock.
     */
    public List<Status> status() { return statusSlots.stream().map(s -> { synchronized (s.errors) { return new Status(s.descriptor.id(), s.state, List.copyOf(s.errors)); } }).toList(); }

    /** Stops a module once no running module depends on it. */
    public synchronized void stop(String id) {
        var s = slots.get(id); if (s == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown module");
        // Any RUNNING module that lists this id as a dependency, optional or not, blocks the stop.
        if (slots.values().stream().anyMatch(other -> other.state == State.RUNNING && other.descriptor.dependencies().stream().anyMatch(d -> d.moduleId().equals(id))))
            throw new Failure(Failure.Code.CONFLICT, "Active dependent must stop first");
        // cleanup does nothing for a slot that is already stopped, blocked or cleaned.
        cleanup(s, false);
    }
    @FunctionalInterface private interface Callback { void run() throws Exception; }
    /** Runs module code on a dedicated daemon thread with the module's class loader, bounded by the callback timeout. */
    private void callback(Slot s, Callback work) throws Exception {
        // FutureTask captures anything the work throws, and get reports it as an
        // ExecutionException.
        var task = new FutureTask<Void>(() -> { work.run(); return null; });
        // Each callback gets a fresh daemon thread, so a stuck callback does not keep the JVM
        // alive.
        var t = new Thread(task, "scadaops-lifecycle-" + s.descriptor.id()); t.setDaemon(true);
        // Once the module exists, its own class loader becomes the context loader for its code.
        t.setContextClassLoader(s.module == null ? ModuleRuntime.class.getClassLoader() : s.module.getClass().getClassLoader());
        t.start();
        // The calling thread blocks here, and in lifecycle methods it holds the runtime monitor
        // while waiting.
        try { task.get(callbackTimeout.toNanos(), TimeUnit.NANOSECONDS); }
        catch (TimeoutException ex) {
            LOG.log(System.Logger.Level.ERROR, "Module lifecycle callback timed out; restart required: module=" + s.descriptor.id() + " state=" + s.state + " timeout=" + callbackTimeout);
            // cancel(true) interrupts the worker but does not wait for it, so module code may
            // still be running. restartRequired makes cleanup skip the remaining module calls.
            s.restartRequired = true; task.cancel(true);
            throw ex;
        } catch (InterruptedException ex) {
            LOG.log(System.Logger.Level.WARNING, "Module lifecycle callback interrupted; restart required: module=" + s.descriptor.id() + " state=" + s.state);
            // The interrupt flag is restored before rethrowing so that callers still see the
            // interruption.
            s.restartRequired = true; task.cancel(true); Thread.currentThread().interrupt();
            throw ex;
        } catch (ExecutionException ex) {
            var cause = ex.getCause();
            // VM errors such as OutOfMemoryError propagate unchanged. Any other cause, including a
            // Failure thrown by the module, becomes UNAVAILABLE with the cause's message.
            if (cause instanceof VirtualMachineError error) throw error;
            LOG.log(System.Logger.Level.WARNING, "Module lifecycle callback failed: module=" + s.descriptor.id() + " state=" + s.state, cause);
            var reason = cause != null && cause.getMessage() != null ? cause.getMessage() : null;
            throw new Failure(Failure.Code.UNAVAILABLE,
                    reason == null ? "Module callback failed" : "Module callback failed: " + reason);
        }
    }
    /**
     * Tears a slot down in a fixed order: drain checkpoint calls, close watches, withdraw services
     * and drain calls, quiesce, close the lease, stop, dispose, close owned resources, then
     * release the identity. Each failed step marks the slot restart-required, which skips the
     * later module calls.
     */
    private void cleanup(Slot s, boolean failed) {
        if (s.state == State.STOPPED || s.state == State.BLOCKED || s.cleaned) return; s.cleaned = true;
        boolean checkpointDrained = false;
        // Taking the checkpoint lock waits, up to the timeout, for an in-flight checkpoint read or
        // write to finish.
        try { checkpointDrained = s.checkpointLock.tryLock(callbackTimeout.toNanos(), TimeUnit.NANOSECONDS); }
        catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
        // QUIESCING is set while the lock is held, so any checkpoint call admitted after the
        // unlock sees the closed state.
        s.state = State.QUIESCING; s.stopWatches(); if (checkpointDrained) s.checkpointLock.unlock();
        else { LOG.log(System.Logger.Level.ERROR, "Module checkpoint calls did not drain; restart required: module=" + s.descriptor.id()); s.restartRequired = true; s.errors.add("Checkpoint calls did not drain"); }
        // Services are withdrawn and the lease suspended before waiting for in-flight service
        // calls to drain.
        registry.withdraw(s.descriptor.id()); s.lease.suspend();
        if (!registry.awaitDrained(s.descriptor.id(), callbackTimeout)) { LOG.log(System.Logger.Level.ERROR, "Module service calls did not drain; restart required: module=" + s.descriptor.id()); s.restartRequired = true; s.errors.add("Service calls did not drain"); }
        // quiesce runs only after a start attempt and only if nothing is stuck. The quiescing flag
        // temporarily reopens executing() and checkpoint writes so the module can flush, and
        // finally closes them again.
        if (s.module != null && s.startAttempted && !s.restartRequired) { s.quiescing = true; try { invokeCleanup(s, s.module::quiesce); } finally { s.quiescing = false; } }
        // The lease is closed after quiesce, which is the last point where the module can submit
        // work.
        invokeCleanup(s, s.lease::close);
        if (s.module != null && !s.restartRequired) {
            if (s.startAttempted) invokeCleanup(s, s.module::stop);
            // Checked again because a failing stop sets restartRequired, and then dispose is
            // skipped.
            if (!s.restartRequired) invokeCleanup(s, s.module::dispose);
        }
        // Owned resources are closed on a callback thread, so a hanging close is bounded. Any
        // close error marks the slot restart-required.
        try { if (!s.restartRequired) callback(s, () -> { var errors = s.owned.closeAll(); synchronized (s.errors) { s.errors.addAll(errors); } if (!errors.isEmpty()) s.restartRequired = true; }); }
        catch (Exception ex) { LOG.log(System.Logger.Level.ERROR, "Module owned-resource cleanup failed or timed out: module=" + s.descriptor.id(), ex); s.restartRequired = true; s.errors.add("Owned cleanup failed or timed out"); }
        // Staged registrations are dropped so that they are not published again.
        s.staged.clear(); s.extensions.clear(); s.resourceTypes.clear();
        if (host != null) {
            // A failed release is only logged; it does not change the final state.
            try { host.release(s.descriptor.id()); }
            catch (RuntimeException ex) { LOG.log(System.Logger.Level.WARNING, "Module service identity release failed: module=" + s.descriptor.id(), ex); }
        }
        // When a restart is required, the module reference is kept rather than cleared.
        if (!s.restartRequired) s.module = null;
        // RESTART_REQUIRED takes precedence over FAILED, and FAILED over STOPPED.
        s.state = s.restartRequired ? State.RESTART_REQUIRED : (failed ? State.FAILED : State.STOPPED);
    }

    /**
     * Turns a failing cleanup step into restart-required plus a recorded error, so cleanup carries
     * on with its remaining steps.
     */
    private void invokeCleanup(Slot s, Callback work) {
        try { callback(s, work); }
        catch (Exception ex) {
            LOG.log(System.Logger.Level.ERROR, "Module lifecycle cleanup failed; restart required: module=" + s.descriptor.id(), ex);
            s.restartRequired = true;
            s.errors.add("Lifecycle cleanup failed");
        }
    }
    /**
     * Reverse order tears dependents down before their dependencies, each ending STOPPED unless a
     * restart is required. Slots that are already cleaned are skipped.
     */
    @Override public synchronized void close() { var reverse = new ArrayList<>(slots.values()); Collections.reverse(reverse); reverse.forEach(s -> cleanup(s, false)); }

    /**
     * Holds the per-module lifecycle state and is the context the module uses to register, look
     * up, watch and checkpoint; most calls check the slot's current state first.
     */
    private final class Slot implements CheckpointContext {
        /**
         * Serializes checkpoint calls and lets cleanup wait for them to drain.
         */
        final ReentrantLock checkpointLock = new ReentrantLock();
        final ModuleDescriptor descriptor; final Set<NamespacedId> declaredResourceTypes; final CheckpointContract checkpointContract; final OwnedScope owned = new OwnedScope(); final Map<ServiceKey<?>, Object> staged = new LinkedHashMap<>(); final List<ExtensionDescriptor> extensions = new ArrayList<>(); final List<ResourceType> resourceTypes = new ArrayList<>(); final List<String> errors = Collections.synchronizedList(new ArrayList<>());
        /**
         * The volatile fields are read from module threads. startAttempted and cleaned are used
         * only under the runtime monitor.
         */
        final ManagedPools.Lease lease; volatile State state = State.RESOLVED; volatile GatewayModule module; volatile boolean restartRequired, quiescing; boolean startAttempted; boolean cleaned;
        /**
         * These three fields are guarded by the slot's own monitor.
         */
        private final List<Map.Entry<NamespacedId, ResourceWatcher>> pendingWatches = new ArrayList<>(); private final List<AutoCloseable> watches = new ArrayList<>(); private boolean watching;
        /**
         * The lease is registered with the owned scope, so closeAll on a blocked slot releases it.
         */
        Slot(ModuleDescriptor descriptor, Set<NamespacedId> declaredResourceTypes, CheckpointContract checkpointContract) { this.checkpointContract = checkpointContract; this.descriptor = descriptor; this.declaredResourceTypes = declaredResourceTypes; lease = owned.own(pools.lease(descriptor.id())); }
        @Override public String moduleId() { return descriptor.id(); }
        /**
         * Beyond STARTING and RUNNING, a slot counts as executing only during its quiesce
         * callback.
         */
        private boolean executing() { return state == State.STARTING || state == State.RUNNING || (state == State.QUIESCING && quiescing); }
        /**
         * Only PREPARING through RUNNING is live; from QUIESCING onward the scope is closed.
         */
        private boolean live() { return state == State.PREPARING || state == State.PREPARED || state == State.STARTING || state == State.RUNNING; }
        @Override public <T extends AutoCloseable> T own(T resource) {
            // On a closed scope, the resource is closed here rather than leaked, and the call then
            // fails.
            if (!live()) { try { resource.close(); } catch (Exception ex) { throw new Failure(Failure.Code.UNAVAILABLE, "Closed scope and resource cleanup failed"); } throw new Failure(Failure.Code.UNAVAILABLE, "Closed module scope"); }
            return owned.own(resource);
        }
        /**
         * A service is accepted only during prepare, must be an instance of the key's contract,
         * must have a declared capability, and may be registered only once per key.
         */
        @Override public synchronized <T> void register(ServiceKey<T> key, T service) { if (state != State.PREPARING) throw new Failure(Failure.Code.CONFLICT, "Registration is prepare-only"); if (!key.contract().isInstance(service)) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Wrong service type"); if (!descriptor.capabilities().contains(key.permission())) throw new Failure(Failure.Code.PERMISSION_DENIED, "Service capability undeclared"); if (staged.putIfAbsent(key, service) != null) throw new Failure(Failure.Code.CONFLICT, "Duplicate staged service"); }
        /**
         * Every capability the extension requires must be declared by the module.
         */
        @Override public synchronized void register(ExtensionDescriptor extension) { if (state != State.PREPARING) throw new Failure(Failure.Code.CONFLICT, "Registration is prepare-only"); if (!descriptor.capabilities().containsAll(extension.requiredCapabilities())) throw new Failure(Failure.Code.PERMISSION_DENIED, "Extension capability undeclared"); extensions.add(extension); }
        @Override public synchronized void register(ResourceType type) {
            if (state != State.PREPARING) throw new Failure(Failure.Code.CONFLICT, "Registration is prepare-only");
            // The manifest restriction applies only when the candidate supplied a declared set.
            if (declaredResourceTypes != null && !declaredResourceTypes.contains(type.typeId())) throw new Failure(Failure.Code.PERMISSION_DENIED, "Resource type is not declared in signed manifest");
            Objects.requireNonNull(type.typeId()); Objects.requireNonNull(type.schemaDigest());
            if (type.schemaVersion() < 1) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid resource schema version");
            // Snapshot the type's identity so later changes by the module cannot alter the registration.
            final var id = type.typeId(); final var version = type.schemaVersion(); final var digest = type.schemaDigest(); final var activation = Objects.requireNonNull(type.activation()); final var schema = type.schemaJson();
            // The wrapper fixes the type's identity and activation, while validation still calls
            // the module's own type.
            resourceTypes.add(new ResourceType() {
                @Override public NamespacedId typeId() { return id; } @Override public int schemaVersion() { return version; } @Override public Digest schemaDigest() { return digest; }
                @Override public Set<UUID> validate(String body) { return type.validate(body); }
                @Override public Set<UUID> validate(UUID resourceId, String canonicalBody, ResourceLookup lookup) { return type.validate(resourceId, canonicalBody, lookup); }
                @Override public Activation activation() { return activation; } @Override public String schemaJson() { return schema; }
            });
        }
        /**
         * The handle is tied to live(), so it stops working once the slot closes.
         */
        @Override public <T> ServiceHandle<T> require(ServiceKey<T> key) { return registry.handle(descriptor, key, this::live); }
        @Override public <T> Optional<ServiceHandle<T>> find(NamespacedId family, NamespacedId typeId, Class<T> contract) {
            Objects.requireNonNull(family); Objects.requireNonNull(typeId); Objects.requireNonNull(contract);
            if (!live()) throw new Failure(Failure.Code.UNAVAILABLE, "Closed module scope");
            return registry.find(descriptor, family, typeId, contract, this::live);
        }
        @Override public void watch(NamespacedId typeId, ResourceWatcher watcher) {
            Objects.requireNonNull(typeId); Objects.requireNonNull(watcher);
            if (host == null) throw new Failure(Failure.Code.UNSUPPORTED, "Live resources unavailable");
            // The module's own declared or registered types need no capability, which is why the
            // first branch is empty. Any other type needs either read capability.
            if ((declaredResourceTypes != null && declaredResourceTypes.contains(typeId))
                    || resourceTypes.stream().anyMatch(t -> t.typeId().equals(typeId))) {
            } else if (!descriptor.capabilities().contains(RESOURCES_READ) && !descriptor.capabilities().contains(CONNECTIONS_READ)) throw new Failure(Failure.Code.PERMISSION_DENIED, "Watching another module's resource type requires com.rennerio.scadaops/resources.read or com.rennerio.scadaops/connections.read");
            // Watches requested before the module runs are deferred until startWatches.
            boolean now; synchronized (this) { if (!live()) throw new Failure(Failure.Code.UNAVAILABLE, "Closed module scope"); now = watching; if (!now) pendingWatches.add(Map.entry(typeId, watcher)); }
            // A watch is started immediately once watching is on, outside the slot monitor.
            if (now) startWatch(typeId, watcher);
        }
        /**
         * Moves pending watches out under the lock and starts each one. A failing watch is logged
         * and recorded but does not fail the module.
         */
        void startWatches() {
            List<Map.Entry<NamespacedId, ResourceWatcher>> pending;
            synchronized (this) { watching = true; pending = List.copyOf(pendingWatches); pendingWatches.clear(); }
            for (var w : pending) try { startWatch(w.getKey(), w.getValue()); } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.ERROR, "Resource watch start failed: module=" + descriptor.id() + " type=" + w.getKey(), ex);
                errors.add("Resource watch failed: " + w.getKey());
            }
        }
        private void startWatch(NamespacedId typeId, ResourceWatcher watcher) {
            // The watch uses the module's class loader, or the runtime's when no module instance
            // exists.
            var module = this.module; var loader = module == null ? ModuleRuntime.class.getClassLoader() : module.getClass().getClassLoader();
            // The host gets a RUNNING check. If the slot left RUNNING during registration, the new
            // registration is closed at once instead of being kept.
            var registration = host.watch(descriptor, loader, typeId, watcher, () -> state == State.RUNNING); boolean attach; synchronized (this) { attach = state == State.RUNNING; if (attach) watches.add(registration); }
            if (!attach) try { registration.close(); } catch (Exception ignored) {}
        }
        /**
         * Turns watching off and drops pending watches under the lock, then closes active
         * registrations outside it; close failures are only logged.
         */
        void stopWatches() { List<AutoCloseable> active; synchronized (this) { watching = false; pendingWatches.clear(); active = List.copyOf(watches); watches.clear(); } for (var w : active) { try { w.close(); } catch (Exception ex) { LOG.log(System.Logger.Level.WARNING, "Resource watch close failed: module=" + descriptor.id(), ex); } } }
        @Override public Entitlements entitlements() {
            // Without a host, entitlements come from an unprotected instance.
            if (host == null) return EntitlementService.unprotected(descriptor.id());
            return host.entitlements(descriptor);
        }
        @Override public Secrets secrets() {
            if (host == null) throw new Failure(Failure.Code.UNSUPPORTED, "Secrets unavailable");
            // Secrets are refused once the scope is closed, and the handed-out accessor is tied to
            // live().
            if (!live()) throw new Failure(Failure.Code.UNAVAILABLE, "Closed module scope");
            return host.secrets(descriptor, this::live);
        }
        @Override public Invocation invocation(Duration timeout) {
            Objects.requireNonNull(timeout);
            // Example: Duration.ofHours(24) is accepted, but 25 hours or zero is rejected.
            if (timeout.isNegative() || timeout.isZero() || timeout.compareTo(Duration.ofHours(24)) > 0) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Timeout must be within 24 hours");
            // Invocations are allowed only while executing, which includes the quiesce callback.
            if (!executing()) throw new Failure(Failure.Code.UNAVAILABLE, "Module is not executing");
            if (host == null) throw new Failure(Failure.Code.UNSUPPORTED, "Module service invocations unavailable");
            return host.invocation(descriptor, timeout, this::executing);
        }
        @Override public ModuleCheckpoints checkpoints() {
            if (checkpointFactory == null) throw new Failure(Failure.Code.UNSUPPORTED, "Checkpoint persistence is unavailable on this host");
            // Each checkpoints() call wraps a freshly obtained delegate.
            var delegate = checkpointFactory.apply(descriptor);
            return new ModuleCheckpoints() {
                // Checks the capability first, then whether the lifecycle admits the call.
                private void require(NamespacedId permission, boolean writing) {
                    if (!descriptor.capabilities().contains(permission)) throw new Failure(Failure.Code.PERMISSION_DENIED, "Checkpoint capability undeclared");
                    // Contracted modules cannot touch checkpoints while PREPARING or PREPARED,
                    // because migration staging has not finished.
                    if (checkpointContract != null && (state == State.PREPARING || state == State.PREPARED)) throw new Failure(Failure.Code.UNAVAILABLE, "Contracted checkpoints are unavailable until migration staging completes");
                    boolean flushing = state == State.QUIESCING && quiescing;
                    // Reads need a live slot or a quiesce flush; writes need RUNNING or a flush.
                    // Example: during STARTING a read succeeds but a write is rejected.
                    if ((!live() && !flushing) || (writing && state != State.RUNNING && !flushing)) throw new Failure(Failure.Code.UNAVAILABLE, "Checkpoint lifecycle admission closed");
                }
                private void enter(Invocation invocation) {
                    // Cancellation is checked before waiting for the lock.
                    if (invocation.cancellation().isCanceled()) throw new Failure(Failure.Code.CANCELED, "Invocation canceled");
                    // The lock is held across the delegate call, and that is what cleanup's
                    // tryLock waits on.
                    try { if (!checkpointLock.tryLock(callbackTimeout.toNanos(), TimeUnit.NANOSECONDS)) throw new Failure(Failure.Code.TIMEOUT, "Checkpoint admission timed out"); }
                    catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw new Failure(Failure.Code.CANCELED, "Checkpoint admission interrupted"); }
                }
                // enter comes before the try block, so unlock runs only after the lock was
                // actually acquired.
                @Override public Optional<Checkpoint> read(Invocation i, String k) { enter(i); try { require(READ, false); return delegate.read(i, k); } finally { checkpointLock.unlock(); } }
                // With a contract, every write must match the contract's target schema before it
                // reaches the delegate.
                @Override public Checkpoint write(Invocation i, CheckpointWrite v, Digest expectedRevision) { enter(i); try { require(WRITE, true); if (checkpointContract != null) checkpointContract.requireTarget(v); return delegate.write(i, v, expectedRevision); } finally { checkpointLock.unlock(); } }
            };
        }
        @Override public ManagedExecution execution() { return new ManagedExecution() {
            @Override public <T> Future<T> submit(Lane lane, Invocation invocation, Callable<T> task) {
                // Work can be submitted only while STARTING or RUNNING; the quiesce callback
                // cannot submit.
                if (state != State.STARTING && state != State.RUNNING) throw new Failure(Failure.Code.UNAVAILABLE, "Module is not executing");
                return lease.submit(lane, invocation, task);
            }
        }; }
    }
}
