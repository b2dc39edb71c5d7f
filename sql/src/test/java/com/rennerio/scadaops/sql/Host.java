package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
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
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.fail;

/** The kernel's side of the SQL module as the tests need it, with an in-memory tag provider. */
final class Host {
    /**
     * Tests that pass this URL need a PostgreSQL server accepting user postgres on the local port.
     */
    static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    /**
     * Acts as the caller of every invocation and the author of every delivered revision.
     */
    final UUID actor = UUID.randomUUID();
    /**
     * Id of the tag provider resource that start() delivers; transaction groups in the tests name
     * it as providerId.
     */
    final UUID provider = UUID.randomUUID();
    final Path dir;
    /**
     * Filled by register calls with two arguments, keyed by the service key's id, so sql() and
     * status() can look services up by id.
     */
    final Map<String, Object> services = new ConcurrentHashMap<>();
    final Map<String, ResourceType> types = new ConcurrentHashMap<>();
    final Map<String, ResourceWatcher> watchers = new ConcurrentHashMap<>();
    final Map<UUID, byte[]> secrets = new ConcurrentHashMap<>();
    /** Tag values by signal id, read and written through the signal provider below. */
    final Map<UUID, TypedValue> tags = new ConcurrentHashMap<>();
    volatile Entitlements entitlements;
    final SqlModule module = new SqlModule();

    /**
     * Answers only open, read and write. The third argument of read and write is the list of
     * signals or requests. Any other method gets null back.
     */
    private final SignalProvider signals = (SignalProvider) Proxy.newProxyInstance(
            Host.class.getClassLoader(), new Class<?>[] {SignalProvider.class}, (proxy, method, args) ->
                    switch (method.getName()) {
                        case "open" -> UUID.randomUUID();
                        case "read" -> {
                            List<SignalProvider.ReadResult> out = new ArrayList<>();
                            for (Object id : (List<?>) args[2]) out.add(read((SignalProvider.SignalId) id));
                            yield out;
                        }
                        case "write" -> {
                            List<SignalProvider.WriteResult> out = new ArrayList<>();
                            for (Object w : (List<?>) args[2]) {
                                SignalProvider.WriteRequest request = (SignalProvider.WriteRequest) w;
                                // Every write is stored and confirmed with GOOD quality, so a
                                // handshake or DB-to-tag write always settles as confirmed.
                                tags.put(request.id().signalId(), request.value());
                                out.add(new SignalProvider.WriteResult(request.id(),
                                        SignalProvider.WriteStatus.CONFIRMED, QualityCode.GOOD, null));
                            }
                            yield out;
                        }
                        default -> null;
                    });

    private final ModuleContext context = (ModuleContext) Proxy.newProxyInstance(
            Host.class.getClassLoader(), new Class<?>[] {ModuleContext.class}, (proxy, method, args) ->
                    switch (method.getName()) {
                        case "moduleId" -> SqlModule.MODULE_ID;
                        case "register" -> {
                            // Two arguments register a service; one ResourceType argument
                            // registers a resource type, which put() uses to validate bodies.
                            if (args.length == 2) services.put(((ServiceKey<?>) args[0]).id().value(), args[1]);
                            else if (args[0] instanceof ResourceType type) types.put(type.typeId().value(), type);
                            yield null;
                        }
                        case "watch" -> watchers.put(((NamespacedId) args[0]).value(), (ResourceWatcher) args[1]);
                        // Hands out the same signal proxy for any service asked for, so each
                        // lookup reaches the in-memory tags.
                        case "find" -> Optional.of((ServiceHandle<Object>) new ServiceHandle<>() {
                            @Override public <R> R call(Invocation invocation,
                                    java.util.function.Function<Object, R> operation) {
                                return operation.apply(signals);
                            }
                        });
                        case "entitlements" -> {
                            // Throws UNSUPPORTED until a test sets entitlements, which the module
                            // must treat as entitled.
                            if (entitlements == null) throw new Failure(Failure.Code.UNSUPPORTED, "none");
                            yield entitlements;
                        }
                        case "secrets" -> new Secrets() {
                            @Override public Optional<byte[]> read(Invocation invocation, UUID id) {
                                // Each read returns a clone, so the module cannot change the
                                // stored bytes; store always refuses.
                                return Optional.ofNullable(secrets.get(id)).map(byte[]::clone);
                            }
                            @Override public UUID store(Invocation invocation, String purpose, byte[] value) {
                                throw new Failure(Failure.Code.UNSUPPORTED, "read only");
                            }
                        };
                        case "invocation" -> invocation((Duration) args[0]);
                        // Identity hashCode and equals keep the context usable as a map key or in
                        // comparisons.
                        case "hashCode" -> System.identityHashCode(proxy);
                        case "equals" -> proxy == args[0];
                        default -> null;
                    });

    Host() {
        try {
            // Each Host gets its own temporary directory, which the SQLite URLs in the tests also
            // use.
            dir = Files.createTempDirectory("scadaops-sql-test");
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // This is a JVM-wide property, so the module started by this host keeps its data in that
        // directory.
        System.setProperty("scadaops.sql.dataDir", dir.toString());
    }

    Host start() {
        module.prepare(context);
        module.start();
        // Every watcher gets an empty snapshot first, before the tag provider resource is
        // delivered to its watcher.
        watchers.values().forEach(watcher -> watcher.snapshot(List.of()));
        deliver(SqlModule.TAG_PROVIDER_TYPE, provider, "{\"name\":\"plant\"}");
        return this;
    }

    void stop() {
        module.quiesce();
        module.stop();
    }

    Invocation invocation(Duration timeout) {
        // The deadline is now plus the timeout, and the last argument always answers false.
        return new Invocation(actor, UUID.randomUUID(), Instant.now().plus(timeout), () -> false);
    }

    Invocation invocation() {
        return invocation(Duration.ofSeconds(30));
    }

    SqlService sql() {
        return (SqlService) services.get(SqlService.SERVICE.value());
    }

    ResourceStatus status(UUID id) {
        var statuses = ((ResourceStatusProvider) services.get("com.rennerio.scadaops.sql/status"))
                .status(invocation(), List.of(id));
        // Returns null when the provider reports no status for the id.
        return statuses.isEmpty() ? null : statuses.get(0);
    }

    UUID secret(String value) {
        UUID id = UUID.randomUUID();
        secrets.put(id, value.getBytes(StandardCharsets.UTF_8));
        return id;
    }

    /** Validates and stores one resource of the module, as the kernel does on a write. */
    UUID put(String kind, String body) {
        UUID id = UUID.randomUUID();
        put(kind, id, body);
        return id;
    }

    void put(String kind, UUID id, String body) {
        NamespacedId type = new NamespacedId("com.rennerio.scadaops.sql/" + kind);
        // validate throws for a bad body, and then nothing is delivered; the tests expect
        // INVALID_CONFIGURATION from here.
        types.get(type.value()).validate(body);
        deliver(type, id, body);
    }

    private void deliver(NamespacedId type, UUID id, String body) {
        ResourceWatcher watcher = watchers.get(type.value());
        // A type with no watcher drops the resource without any error.
        if (watcher == null) return;
        // Every delivery is revision 1, digested from the body followed by the id.
        watcher.applied(new ResourceRevision(new ResourceWrite(id, type, 1, null, null, body),
                DatasourceDef.digest(body + id), actor, Instant.now(), Set.of(), true, false));
    }

    /**
     * The URL goes into the JSON unescaped, and only PostgreSQL URLs get user postgres.
     */
    UUID datasource(String url) {
        return put("datasource", "{\"name\":\"db\",\"jdbcUrl\":\"" + url + "\""
                + (url.startsWith("jdbc:postgresql") ? ",\"user\":\"postgres\"}" : "}"));
    }

    UUID query(UUID datasource, String kind, String sql, String params) {
        // The SQL and params go into the JSON as they are, so they must hold no double quotes or
        // backslashes; a random name keeps each query distinct.
        return put("query", "{\"datasourceId\":\"%s\",\"name\":\"q%s\",\"kind\":\"%s\",\"sql\":\"%s\",\"params\":[%s]}"
                .formatted(datasource, UUID.randomUUID(), kind, sql, params));
    }

    UUID tag(TypedValue value) {
        UUID id = UUID.randomUUID();
        tags.put(id, value);
        return id;
    }

    private SignalProvider.ReadResult read(SignalProvider.SignalId id) {
        // An unknown signal reads as a NULL value, still with GOOD quality and FRESH.
        TypedValue value = tags.getOrDefault(id.signalId(), new TypedValue(TypedValue.Kind.NULL, null));
        Sample sample = new Sample(id.signalId(), value, Quality.of(QualityCode.GOOD, null, null), Instant.now(),
                Instant.now(), new Sample.Origin(provider, provider, BigInteger.ONE), "0".repeat(64));
        return new SignalProvider.ReadResult(id, sample, SignalProvider.Freshness.FRESH, null);
    }

    /**
     * Polls every 100 ms and fails the test after 20 seconds. On interrupt it sets the interrupt
     * flag again before failing.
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
