/*
 * Stands in for the kernel when a test loads the I3X module. A dynamic proxy implements
 * ModuleContext, so the module's prepare call records service registrations, resource types and
 * watchers in shared maps that the tests then read. The constructor runs prepare and start, then
 * hands every watcher an empty snapshot. Only after that can put validate a body against its
 * registered type and pass a fresh revision to that type's watcher. Secrets come from a map that
 * secret fills, and stop calls quiesce before stop.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.Secrets;
import com.rennerio.scadaops.sdk.ServiceKey;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** The kernel's side of a module as the tests need it: registrations, watches, secrets. */
final class Host {
    /**
     * Keyed by the service key's id value, such as "com.rennerio.scadaops.i3x/connection", which
     * service(name) rebuilds from the fixed prefix.
     */
    final Map<String, Object> services = new ConcurrentHashMap<>();
    final Map<String, ResourceType> types = new ConcurrentHashMap<>();
    final Map<String, ResourceWatcher> watchers = new ConcurrentHashMap<>();
    final Map<UUID, byte[]> secrets = new ConcurrentHashMap<>();
    final GatewayModule module;
    /**
     * The handler dispatches on the method name alone, so any ModuleContext method not listed here
     * returns null.
     */
    private final ModuleContext context = (ModuleContext) Proxy.newProxyInstance(
            Host.class.getClassLoader(), new Class<?>[] {ModuleContext.class}, (proxy, method, args) ->
                    switch (method.getName()) {
                        case "own" -> args[0];
                        case "register" -> {
                            // Two arguments are taken as a service key and its implementation. A
                            // single ResourceType argument is keyed by its type id, and any other
                            // one-argument registration is dropped.
                            if (args.length == 2) services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                            else if (args[0] instanceof ResourceType type) types.put(type.typeId().value(), type);
                            yield null;
                        }
                        case "watch" -> watchers.put(((NamespacedId) args[0]).value(), (ResourceWatcher) args[1]);
                        case "secrets" -> new Secrets() {
                            @Override public Optional<byte[]> read(Invocation invocation, UUID id) {
                                // Returns a copy so the module cannot change the stored bytes. An
                                // id that was never stored gives an empty Optional.
                                return Optional.ofNullable(secrets.get(id)).map(byte[]::clone);
                            }

                            @Override public UUID store(Invocation invocation, String purpose, byte[] value) {
                                // Storing is refused with UNSUPPORTED, so a module path that
                                // writes secrets fails in these tests.
                                throw new Failure(Failure.Code.UNSUPPORTED, "not here");
                            }
                        };
                        case "invocation" -> invocation();
                        // hashCode and equals use identity so the proxy can be compared or hashed
                        // without falling through to the null default.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> null;
                    });

    Host(GatewayModule module) throws Exception {
        this.module = module;
        module.prepare(context);
        module.start();
        // The empty snapshot comes after start and before any put, so each watch begins from an
        // empty resource set.
        watchers.values().forEach(watcher -> watcher.snapshot(List.of()));
    }

    static Invocation invocation() {
        // Random actor and request ids, a deadline 20 seconds ahead and a cancellation check that
        // is always false.
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(20), () -> false);
    }

    UUID secret(String value) {
        UUID id = UUID.randomUUID();
        secrets.put(id, value.getBytes(StandardCharsets.UTF_8));
        return id;
    }

    @SuppressWarnings("unchecked")
    <T> T service(String name) {
        return (T) services.get("com.rennerio.scadaops.i3x/" + name);
    }

    /** The revision the kernel hands to the watch once it has validated and stored a body. */
    static ResourceRevision revision(UUID id, String type, String body) {
        // The revision is version 1 and its digest is taken over body plus id. The test builds its
        // Connection digest from the same input, so the two match.
        return new ResourceRevision(new ResourceWrite(id, new NamespacedId(type), 1, null, null, body),
                I3xModule.digest(body + id), UUID.randomUUID(), Instant.now(), java.util.Set.of(), true, false);
    }

    /** Validates and stores one resource, as the kernel does on a write, and hands it to the watch. */
    UUID put(String kind, String body) {
        String type = "com.rennerio.scadaops.i3x/" + kind;
        // The result is not used; a refused body throws here before any watcher sees it, and an
        // unregistered kind fails on the null lookup.
        types.get(type).validate(body);
        UUID id = UUID.randomUUID();
        watchers.get(type).applied(revision(id, type, body));
        return id;
    }

    static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Gives up after 15 seconds, checking every 50 ms.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    void stop() throws Exception {
        module.quiesce();
        module.stop();
    }
}
