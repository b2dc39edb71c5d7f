package com.rennerio.scadaops.mqtt;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.Secrets;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.fail;

/** The kernel's side of a module as the tests need it: registrations, watches, secrets, invocations. */
final class Host {
    final Map<String, Object> services = new ConcurrentHashMap<>();
    final Map<String, ResourceType> types = new ConcurrentHashMap<>();
    final Map<String, ResourceWatcher> watchers = new ConcurrentHashMap<>();
    final Map<UUID, byte[]> secrets = new ConcurrentHashMap<>();
    /** Other modules' services that {@code find} hands out, by contract. */
    final Map<Class<?>, Object> others = new ConcurrentHashMap<>();
    final Map<UUID, ResourceRevision> revisions = new ConcurrentHashMap<>();
    volatile Entitlements entitlements;
    final GatewayModule module;
    private final String moduleId;
    private final ModuleContext context = (ModuleContext) Proxy.newProxyInstance(
            Host.class.getClassLoader(), new Class<?>[] {ModuleContext.class}, (proxy, method, args) ->
                    switch (method.getName()) {
                        case "moduleId" -> moduleId();
                        case "own" -> args[0];
                        case "register" -> {
                            if (args.length == 2) services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                            else if (args[0] instanceof ResourceType type) types.put(type.typeId().value(), type);
                            yield null;
                        }
                        case "watch" -> watchers.put(((NamespacedId) args[0]).value(), (ResourceWatcher) args[1]);
                        case "secrets" -> new Secrets() {
                            @Override public Optional<byte[]> read(Invocation invocation, UUID id) {
                                return Optional.ofNullable(secrets.get(id));
                            }

                            @Override public UUID store(Invocation invocation, String purpose, byte[] value) {
                                return secret(value);
                            }
                        };
                        case "invocation" -> invocation();
                        case "find" -> Optional.ofNullable(others.get(args[2])).map(service ->
                                (ServiceHandle<Object>) new ServiceHandle<>() {
                                    @Override public <R> R call(Invocation invocation, Function<Object, R> operation) {
                                        return operation.apply(service);
                                    }
                                });
                        case "entitlements" -> {
                            if (entitlements == null) throw new Failure(Failure.Code.UNSUPPORTED, "none");
                            yield entitlements;
                        }
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> null;
                    });

    Host(GatewayModule module, String moduleId) {
        this.module = module;
        this.moduleId = moduleId;
    }

    String moduleId() {
        return moduleId;
    }

    Host start() throws Exception {
        module.prepare(context);
        module.start();
        watchers.values().forEach(watcher -> watcher.snapshot(List.of()));
        return this;
    }

    void stop() throws Exception {
        module.quiesce();
        module.stop();
    }

    static Invocation invocation() {
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(20), () -> false);
    }

    UUID secret(byte[] value) {
        UUID id = UUID.randomUUID();
        secrets.put(id, value);
        return id;
    }

    @SuppressWarnings("unchecked")
    <T> T service(String name) {
        return (T) services.get(moduleId + "/" + name);
    }

    /** Validates and stores one resource, as the kernel does on a write, and hands it to the watch. */
    UUID put(String kind, String body) {
        return put(moduleId + "/" + kind, UUID.randomUUID(), body);
    }

    /** A resource of any module's type; the kernel validates only the types this module registered. */
    UUID put(String type, UUID id, String body) {
        ResourceType known = types.get(type);
        Set<UUID> references = known == null ? Set.of() : known.validate(body);
        var revision = new ResourceRevision(new ResourceWrite(id, new NamespacedId(type), 1, null, null, body),
                new Digest("%064x".formatted(id.getMostSignificantBits() & Long.MAX_VALUE)), UUID.randomUUID(),
                Instant.now(), references, true, false);
        revisions.put(id, revision);
        watchers.get(type).applied(revision);
        return id;
    }

    /** Waits until the module's status service reports the resource in {@code state}. */
    ResourceStatus awaitStatus(UUID id, ResourceStatus.State state) {
        ResourceStatusProvider provider = service("status");
        ResourceStatus[] last = new ResourceStatus[1];
        await(() -> {
            List<ResourceStatus> all = provider.status(invocation(), List.of(id));
            last[0] = all.isEmpty() ? null : all.get(0);
            return last[0] != null && last[0].state() == state;
        }, () -> String.valueOf(last[0]));
        return last[0];
    }

    static void await(BooleanSupplier condition) {
        await(condition, () -> "");
    }

    static void await(BooleanSupplier condition, java.util.function.Supplier<String> seen) {
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("condition not reached in time " + seen.get());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Another module's service: {@code calls} answers each method by name. */
    static <T> T proxy(Class<T> contract, java.util.function.BiFunction<String, Object[], Object> calls) {
        return contract.cast(Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {contract},
                (proxy, method, args) -> switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> contract.getSimpleName();
                    default -> calls.apply(method.getName(), args);
                }));
    }
}
