package com.rennerio.scadaops.nats;

import com.rennerio.scadaops.sdk.Digest;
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
import com.rennerio.scadaops.sdk.ServiceKey;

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

import static org.junit.jupiter.api.Assertions.fail;

/** The kernel's side of a module as the tests need it: registrations, watches, secrets, invocations. */
final class Host {
    final Map<String, Object> services = new ConcurrentHashMap<>();
    final Map<String, ResourceType> types = new ConcurrentHashMap<>();
    final Map<String, ResourceWatcher> watchers = new ConcurrentHashMap<>();
    final Map<UUID, byte[]> secrets = new ConcurrentHashMap<>();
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
        String type = moduleId + "/" + kind;
        Set<UUID> references = types.get(type).validate(body);
        UUID id = UUID.randomUUID();
        var revision = new ResourceRevision(new ResourceWrite(id, new NamespacedId(type), 1, null, null, body),
                new Digest("%064x".formatted(id.getMostSignificantBits() & Long.MAX_VALUE)), UUID.randomUUID(),
                Instant.now(), references, true, false);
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
}
