/*
 * Runs one PipelinesModule against an in-memory ModuleContext so that tests can reach its
 * PipelineService. The constructor prepares and starts the module, which registers its service,
 * resource type and watcher into the maps below; close quiesces and then stops it. save validates
 * a body with the first registered type and hands it to the pipeline watcher as an applied
 * revision. Tests put other modules' services in found and set refusal to change what find and
 * entitlements answer. Secrets are held in memory.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ManagedExecution;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.Secrets;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.entitlements.EntitlementState;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.entitlements.RestrictedBehavior;
import com.rennerio.scadaops.sdk.pipelines.PipelineService;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host side of a module for tests: records what the module registers, delivers pipeline
 * resources to its watchers as the kernel does, and answers the runtime entitlement.
 */
final class Host implements ModuleContext, AutoCloseable {
    /**
     * Filled by register during module.prepare; service() reads the pipeline service from here.
     */
    final Map<ServiceKey<?>, Object> services = new ConcurrentHashMap<>();
    final List<ResourceType> types = new ArrayList<>();
    final Map<NamespacedId, ResourceWatcher> watchers = new ConcurrentHashMap<>();
    final List<AutoCloseable> owned = new ArrayList<>();
    /**
     * Written by the test thread and read by module threads, hence volatile; null means no
     * entitlement answer is forced.
     */
    volatile String refusal;
    final Map<UUID, byte[]> secretValues = new ConcurrentHashMap<>();
    /** Services of other modules by the type they serve, each with the permission its key carries. */
    final Map<NamespacedId, Map.Entry<NamespacedId, Object>> found = new ConcurrentHashMap<>();
    final PipelinesModule module;

    Host(Path data) {
        module = new PipelinesModule(new PipelinesModule.Environment(null, "scadaops", null, data,
                data.resolve("output"), Duration.ofMillis(50), Clock.systemUTC()));
        // prepare must come before start, because it is where the module registers through this
        // host.
        module.prepare(this);
        module.start();
    }

    PipelineService service() {
        return (PipelineService) services.get(PipelinesModule.SERVICE_KEY);
    }

    static Invocation invocation() {
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(60), () -> false);
    }

    /** Saves a pipeline body as the kernel's resource store would hand it on. */
    UUID save(String body) {
        UUID id = UUID.randomUUID();
        // The pipeline type is taken to be the first one registered; validate throws a Failure for
        // a bad body, so the watcher never sees it.
        types.getFirst().validate(body);
        ResourceWrite write = new ResourceWrite(id, PipelinesModule.PIPELINE_TYPE, 1, null, null, body);
        // applied runs on the caller's thread, so the pipeline is known to the module once save
        // returns.
        watchers.get(PipelinesModule.PIPELINE_TYPE).applied(new ResourceRevision(write,
                new Digest("0".repeat(64)), UUID.randomUUID(), Instant.now(), java.util.Set.of(), true, false));
        return id;
    }

    @Override public String moduleId() { return PipelinesModule.MODULE_ID; }

    /**
     * Synchronized because owned is a plain ArrayList.
     */
    @Override public synchronized <T extends AutoCloseable> T own(T resource) {
        owned.add(resource);
        return resource;
    }

    @Override public <T> void register(ServiceKey<T> key, T service) { services.put(key, service); }

    @Override public void register(ExtensionDescriptor descriptor) { }

    @Override public void register(ResourceType type) { types.add(type); }

    /**
     * Every required service is unavailable here, so any code path that needs require fails with
     * UNAVAILABLE.
     */
    @Override public <T> ServiceHandle<T> require(ServiceKey<T> key) {
        throw new Failure(Failure.Code.UNAVAILABLE, "not in this host: " + key.id());
    }

    @Override public ManagedExecution execution() {
        throw new Failure(Failure.Code.UNSUPPORTED, "no lanes in this host");
    }

    @Override public void watch(NamespacedId typeId, ResourceWatcher watcher) {
        watchers.put(typeId, watcher);
        // The empty snapshot is sent at once, so every watcher starts with no resources before
        // save delivers any.
        watcher.snapshot(List.of());
    }

    /**
     * Finds what a test offers for a type. As the kernel does, a service whose permission the
     * module's own module.json does not declare is refused.
     */
    @Override public <T> Optional<ServiceHandle<T>> find(NamespacedId family, NamespacedId typeId, Class<T> contract) {
        var offered = found.get(typeId);
        if (offered == null) return Optional.empty();
        try {
            // The path is relative to the working directory, so this only finds module.json when
            // tests run from the pipelines module directory.
            var spec = (Map<?, ?>) Json.parse(java.nio.file.Files.readString(Path.of("src/scadaopsmodule/module.json")));
            // For example MessagingTest offers MessagingService.MQTT_USE, which must appear under
            // capabilities or the lookup is refused with PERMISSION_DENIED.
            if (!((List<?>) spec.get("capabilities")).contains(offered.getKey().value())) {
                throw new Failure(Failure.Code.PERMISSION_DENIED, "Undeclared dependency or capability");
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return Optional.of(new ServiceHandle<>() {
            @Override public <R> R call(Invocation invocation, java.util.function.Function<T, R> operation) {
                // The invocation is ignored and the operation runs directly on the offered object,
                // cast to the requested contract.
                return operation.apply(contract.cast(offered.getValue()));
            }
        });
    }

    @Override public Secrets secrets() {
        return new Secrets() {
            @Override public Optional<byte[]> read(Invocation invocation, UUID secretId) {
                // An id never stored reads as empty rather than failing.
                return Optional.ofNullable(secretValues.get(secretId));
            }

            @Override public UUID store(Invocation invocation, String purpose, byte[] value) {
                UUID id = UUID.randomUUID();
                secretValues.put(id, value);
                return id;
            }
        };
    }

    /** Without a refusal the host has no entitlements, as ModuleContext's default answers. */
    @Override public Entitlements entitlements() {
        if (refusal == null) return ModuleContext.super.entitlements();
        return new Entitlements() {
            @Override public EvaluationStatus evaluate(String capability) {
                // Every capability evaluates as INVALID with STOP and the refusal as its reason;
                // PipelinesModuleTest expects a run to fail with UNAVAILABLE then.
                return new EvaluationStatus(PipelinesModule.MODULE_ID, capability, EntitlementState.INVALID, false,
                        RestrictedBehavior.STOP, null, null, null, false, refusal);
            }

            // Only the runtime capability is listed.
            @Override public List<EvaluationStatus> all() { return List.of(evaluate("scadaops:runtime")); }
        };
    }

    @Override public void close() {
        // Quiesce comes before stop, so the module winds down work before it is stopped.
        module.quiesce();
        module.stop();
    }
}
