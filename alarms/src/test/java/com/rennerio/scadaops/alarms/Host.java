/*
 * Plays the kernel for the alarms module in tests. The constructor stores a tag provider resource
 * and builds an in-memory signal provider with one float signal that carries one HIGH alarm above
 * 50. It then offers the provider, catalog and expression-registration services through find, and
 * calls module.prepare, so the module's registrations land in this object's maps. Tests write
 * resources with put, call start, publish values with level and read the first alarm with status
 * or await. close shuts the module down before closing what it handed to own, and a nested Stub
 * runs the notification HTTP stub as a child Java process.
 */
package com.rennerio.scadaops.alarms;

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
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.alarms.AlarmPriority;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.entitlements.Entitlements;
import com.rennerio.scadaops.sdk.expressions.ExpressionExtensions;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.signals.MemorySignalProvider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * The kernel's side of the alarms module for tests: a module context that keeps the registered
 * services and types and delivers resources to watchers, one tag provider with one signal in
 * memory (048's MemorySignalProvider), and a model catalog that carries that signal's alarms.
 */
final class Host implements ModuleContext, AutoCloseable {
    /**
     * These are static, so every Host in the JVM shares the same random ids. The provider resource
     * and the one signal are keyed by them.
     */
    static final UUID PROVIDER = UUID.randomUUID();
    static final UUID SIGNAL = UUID.randomUUID();

    /**
     * Services the module registers, keyed by the ServiceKey id. service() reads them back with an
     * unchecked cast.
     */
    final Map<NamespacedId, Object> services = new HashMap<>();
    final Map<NamespacedId, ResourceType> types = new HashMap<>();
    /**
     * There is one watcher per type, so a second watch call for the same type replaces the first.
     */
    final Map<NamespacedId, ResourceWatcher> watchers = new HashMap<>();
    /**
     * Every revision ever put, in write order per type. provider() reads the first one of the tag
     * provider type, and put's validation lookup searches all of them.
     */
    final Map<NamespacedId, List<ResourceRevision>> resources = new HashMap<>();
    /**
     * Secret bytes by id. The Secrets view copies on both store and read.
     */
    final Map<UUID, byte[]> secretValues = new HashMap<>();
    /**
     * Resources the module passed to own. close closes them in insertion order after the module is
     * disposed.
     */
    final List<AutoCloseable> owned = new ArrayList<>();
    /**
     * A copy-on-write list, so tests can stream over it while a registration or its closer changes
     * it.
     */
    final List<FunctionType> functions = new java.util.concurrent.CopyOnWriteArrayList<>();
    final MemorySignalProvider signals;
    final AlarmsModule module = new AlarmsModule();
    Entitlements entitlements;

    /** A prepared module with one tag whose alarm goes active above 50; pipelines are the alarm's assignments. */
    Host(Path dir, List<UUID> pipelines) throws Exception {
        // Set before prepare. It is a JVM-wide property, so the most recently constructed Host
        // determines its value.
        System.setProperty("scadaops.alarms.dataDir", dir.toString());
        // Written before prepare, when no type or watcher is registered for it yet. It therefore
        // skips validation and reaches the module only through the snapshot that watch delivers.
        put(AlarmsModule.TAG_PROVIDER_TYPE, PROVIDER, "{\"name\":\"memory\"}");
        // provider() reads the revision stored just above, so this call must follow that put.
        signals = new MemorySignalProvider(provider(), List.of(new SignalProvider.Signal(
                new SignalProvider.SignalId(PROVIDER, SIGNAL), "plant/tank/level", TypedValue.Kind.FLOAT64)));
        // One enabled alarm in ABOVE_SETPOINT mode with setpoint "50", HIGH priority and MANUAL
        // acknowledgement. Its notification assignments are the pipeline ids given to the
        // constructor.
        AlarmDefinition high = new AlarmDefinition(UUID.randomUUID(), "High", true, AlarmDefinition.Mode.ABOVE_SETPOINT, "50",
                null, null, AlarmPriority.HIGH, null, null, null, AlarmDefinition.AckMode.MANUAL, "Tank high", null,
                pipelines);
        SignalDescriptor tag = new SignalDescriptor(SIGNAL, PROVIDER, "plant/tank/level", TypedValue.Kind.FLOAT64,
                SignalDescriptor.SourceKind.MEMORY, true, true, null, null, null, null, null, List.of(high), null);
        // find hands these out by contract class alone.
        found.put(SignalProvider.class, signals);
        found.put(ModelCatalog.class, catalog(tag));
        // Each registration records the function and returns a closer that removes it, so the list
        // holds only the functions that are currently registered.
        found.put(ExpressionExtensions.class, (ExpressionExtensions) (invocation, function) -> {
            functions.add(function);
            return () -> functions.remove(function);
        });
        // prepare runs with this object as the context, so its register, watch and find calls fill
        // the maps above. Resources put after this point reach their watchers directly.
        module.prepare(this);
    }

    private final Map<Class<?>, Object> found = new HashMap<>();

    SignalProvider.Provider provider() {
        // Throws if no tag provider revision exists. The constructor always writes one before
        // calling this.
        ResourceRevision r = resources.get(AlarmsModule.TAG_PROVIDER_TYPE).getFirst();
        return new SignalProvider.Provider(PROVIDER, r.revision(), r.content().bodyJson());
    }

    void start() {
        module.start();
    }

    /**
     * Publishes with GOOD quality and the current time for both timestamps. The two Instant.now()
     * calls may differ by a few nanoseconds.
     */
    void level(double value) {
        signals.publish(SIGNAL, new TypedValue(TypedValue.Kind.FLOAT64, value), Quality.of(QualityCode.GOOD, null, null),
                Instant.now(), Instant.now());
    }

    static Invocation invocation() {
        // Each call gets two random ids, a deadline 30 seconds ahead and a supplier that always
        // returns false.
        return new Invocation(UUID.randomUUID(), UUID.randomUUID(), Instant.now().plusSeconds(30), () -> false);
    }

    @SuppressWarnings("unchecked")
    <T> T service(ServiceKey<T> key) {
        // Returns null if the module registered nothing under the key.
        return (T) services.get(key.id());
    }

    /** Writes a resource as the kernel does: the type validates the body, then the watcher gets it. */
    UUID put(NamespacedId type, UUID id, String body) {
        // Resources of a type the module has not registered yet are stored without validation.
        ResourceType t = types.get(type);
        // The validator can look up any stored resource by id across all types, getting the
        // content of the first match. This is how a roster whose calendarId names another roster
        // is found and rejected in NotificationsTest.
        if (t != null) t.validate(id, body, other -> resources.values().stream().flatMap(List::stream)
                .map(ResourceRevision::content).filter(c -> c.resourceId().equals(other)).findFirst());
        // Every write is recorded as revision 1 and hashed with JournalConfig.sha256. A validation
        // failure throws before this line, so a rejected body is neither stored nor delivered.
        ResourceRevision revision = new ResourceRevision(new ResourceWrite(id, type, 1, null, null, body),
                JournalConfig.sha256(body), UUID.randomUUID(), Instant.now(), java.util.Set.of(), true, false);
        resources.computeIfAbsent(type, k -> new ArrayList<>()).add(revision);
        ResourceWatcher watcher = watchers.get(type);
        // A watcher registered later still sees this revision through the snapshot that watch
        // sends.
        if (watcher != null) watcher.applied(revision);
        return id;
    }

    /** The module's alarm, once the condition holds. */
    AlarmStatus await(BooleanSupplier condition, String what) throws InterruptedException {
        // Checks up to 150 times with a 100 ms sleep between checks (about 15 seconds), then makes
        // one last check.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        if (!condition.getAsBoolean()) throw new AssertionError("Timed out waiting for " + what);
        // Returns the current first status whatever the condition was about, and it may be null.
        return status();
    }

    AlarmStatus status() {
        // Asks for a page of 10 with the filter's last flag set to true. Only the first item is
        // returned, which is enough because Host defines a single alarm.
        var items = service(AlarmsModule.SERVICE_KEY).status(invocation(),
                new com.rennerio.scadaops.sdk.alarms.AlarmFilter(null, null, null, null, null, true), null, 10).items();
        return items.isEmpty() ? null : items.getFirst();
    }

    @Override
    public void close() throws Exception {
        // Shuts the module down in the order quiesce, stop, dispose before releasing the owned
        // resources and the signal provider the module used.
        module.quiesce();
        module.stop();
        module.dispose();
        for (AutoCloseable c : owned) c.close();
        signals.close();
    }

    private static ModelCatalog catalog(SignalDescriptor tag) {
        // This dynamic proxy answers only watch. It immediately passes the listener, the fourth
        // argument, a snapshot of the one tag at revision 1. Any other method fails with
        // UNSUPPORTED.
        return (ModelCatalog) java.lang.reflect.Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class<?>[] {ModelCatalog.class}, (proxy, method, args) -> {
                    if (!method.getName().equals("watch"))
                        throw new Failure(Failure.Code.UNSUPPORTED, method.getName());
                    ((ModelCatalog.Listener) args[3]).snapshot(List.of(tag), 1);
                    // The subscription closer it returns does nothing.
                    return (AutoCloseable) () -> { };
                });
    }

    @Override public String moduleId() { return AlarmsModule.MODULE_ID; }

    @Override public <T extends AutoCloseable> T own(T resource) {
        owned.add(resource);
        return resource;
    }

    @Override public <T> void register(ServiceKey<T> key, T service) { services.put(key.id(), service); }

    /**
     * Extension descriptors are dropped.
     */
    @Override public void register(ExtensionDescriptor descriptor) { }

    @Override public void register(ResourceType type) { types.put(type.typeId(), type); }

    @Override public <T> ServiceHandle<T> require(ServiceKey<T> key) {
        // No service can be required here, so every require call fails with NOT_FOUND.
        throw new Failure(Failure.Code.NOT_FOUND, key.id().toString());
    }

    @Override public ManagedExecution execution() {
        return new ManagedExecution() {
            @Override public <T> java.util.concurrent.Future<T> submit(Lane lane, Invocation invocation,
                    java.util.concurrent.Callable<T> task) {
                // Runs every task on the common pool whatever the lane or invocation. Checked
                // exceptions are wrapped in CompletionException so the future completes
                // exceptionally.
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        return task.call();
                    } catch (Exception e) {
                        throw new java.util.concurrent.CompletionException(e);
                    }
                });
            }
        };
    }

    @Override public void watch(NamespacedId typeId, ResourceWatcher watcher) {
        watchers.put(typeId, watcher);
        // Delivers a copy of the current revisions at registration, after which put delivers each
        // later write one by one.
        watcher.snapshot(List.copyOf(resources.getOrDefault(typeId, List.of())));
    }

    @Override @SuppressWarnings("unchecked")
    public <T> Optional<ServiceHandle<T>> find(NamespacedId family, NamespacedId typeId, Class<T> contract) {
        // Looked up by the contract class only; family and typeId are ignored.
        Object service = found.get(contract);
        if (service == null) return Optional.empty();
        return Optional.of(new ServiceHandle<T>() {
            @Override public <R> R call(Invocation invocation, java.util.function.Function<T, R> operation) {
                // The operation runs on the caller's thread against the stored service, and the
                // invocation is ignored.
                return operation.apply((T) service);
            }
        });
    }

    @Override public Entitlements entitlements() {
        // While no override is set, the ModuleContext default applies.
        if (entitlements == null) return ModuleContext.super.entitlements();
        return entitlements;
    }

    @Override public Secrets secrets() {
        return new Secrets() {
            @Override public Optional<byte[]> read(Invocation invocation, UUID secretId) {
                // Copying on read as well as on store means a caller cannot change the stored
                // bytes.
                return Optional.ofNullable(secretValues.get(secretId)).map(byte[]::clone);
            }

            @Override public UUID store(Invocation invocation, String purpose, byte[] value) {
                UUID id = UUID.randomUUID();
                secretValues.put(id, value.clone());
                return id;
            }
        };
    }

    UUID secret(String value) {
        UUID id = UUID.randomUUID();
        // Stores the UTF-8 bytes of a test value and returns the id that profiles reference as
        // secretId, tokenSecretId or authTokenSecretId.
        secretValues.put(id, value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return id;
    }

    /** The notification stand-in (stubs/notify-http), started on a free loopback port. */
    static final class Stub implements AutoCloseable {
        final Process process;
        final String base;

        Stub(String token, String webhookSecret) throws Exception {
            // Resolved against the working directory, so the tests expect a stubs folder one level
            // up.
            Path source = Path.of("..", "stubs", "notify-http", "NotifyHttp.java");
            if (!Files.exists(source)) throw new IllegalStateException("Missing " + source.toAbsolutePath());
            // Runs the single-file source with the current JDK's java launcher, passing port 0,
            // the token and the webhook secret. Standard error is merged into the output that is
            // read below.
            process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    source.toString(), "0", token, webhookSecret).redirectErrorStream(true).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = out.readLine();
            if (line == null || !line.startsWith("READY ")) throw new IllegalStateException("Stub: " + line);
            base = "http://127.0.0.1:" + line.substring(6).trim();
            // Keeps draining the child's remaining output on a virtual thread so that it does not
            // block on a full pipe.
            Thread.startVirtualThread(() -> out.lines().forEach(l -> { }));
        }

        /** What the stand-in has received, as parsed JSON. */
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> received() throws Exception {
            // Sends a GET to /received and parses the JSON array with Json.parse.
            var client = java.net.http.HttpClient.newHttpClient();
            String body = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/received"))
                    .build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
            return (List<Map<String, Object>>) Json.parse(body);
        }

        List<Map<String, Object>> await(String kind, int count) throws Exception {
            // Polls up to 150 times at 100 ms. Once at least count items of the kind have arrived
            // it returns all of them, so callers may receive more than count.
            for (int i = 0; i < 150; i++) {
                var items = received().stream().filter(r -> kind.equals(r.get("kind"))).toList();
                if (items.size() >= count) return items;
                Thread.sleep(100);
            }
            throw new AssertionError("The stand-in received no " + kind);
        }

        @Override
        public void close() {
            // destroy asks the process to end and does not wait for it.
            process.destroy();
        }
    }
}
