/*
 * Runs user-authored scripts in a separate interpreter process for each project, limited by a
 * sandbox decision made once from system properties and environment variables. prepare must come
 * first: it stores the context, fixes the Environment and registers the script resource type and
 * the script, extension and status services. start then installs the worker program, opens the
 * event store, builds the engine and opens watches on tag providers, projects and scripts. A
 * single daemon thread calls engine.tick until quiesce or stop. Every callback copies the volatile
 * engine field once, so it sees either a live engine or null, never one that changes mid-call.
 */
package com.rennerio.scadaops.scripts;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceStatusProvider;
import com.rennerio.scadaops.sdk.ResourceType;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.entitlements.EvaluationStatus;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.scripts.ScriptExtensions;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;
import com.rennerio.scadaops.sdk.scripts.ScriptService;
import com.rennerio.scadaops.sdk.signals.SignalProvider;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The scripting module: authored scripts run by a worker process under the
 * configured sandbox decision, driven by a periodic loop over the engine.
 */
public final class ScriptsModule implements GatewayModule {

    /**
     * Also the seed of SERVICE_ACTOR's name-based UUID, so changing this string changes the
     * fallback actor id.
     */
    public static final String MODULE_ID = "com.rennerio.scadaops.scripts";
    /**
     * Registered by ScriptType, watched by scriptWatcher, and named in both extension descriptors
     * that prepare registers.
     */
    public static final NamespacedId SCRIPT_TYPE =
            new NamespacedId("com.rennerio.scadaops.scripts/script");
    /**
     * ScriptType.validate requires a script's projectId to resolve to a resource of this type, and
     * start watches it to feed the engine's project set.
     */
    public static final NamespacedId PROJECT_TYPE =
            new NamespacedId("com.rennerio.scadaops.views/project");
    /**
     * Has two roles: start watches it to fill the providers map, and HostServices uses it as the
     * type id when finding the model catalog and the signal provider.
     */
    static final NamespacedId TAG_PROVIDER_TYPE =
            new NamespacedId("com.rennerio.scadaops.tags/provider");
    /**
     * Paired with TAG_PROVIDER_TYPE when HostServices.signals() looks up the signal provider.
     */
    static final NamespacedId SIGNALS_FAMILY =
            new NamespacedId("com.rennerio.scadaops/signals");
    /**
     * The type id that HostServices.sql() finds the query service under, within SqlService.FAMILY.
     */
    static final NamespacedId QUERY_TYPE =
            new NamespacedId("com.rennerio.scadaops.sql/query");
    /** The history analysis service for the scripts' history library. */
    static final ServiceKey<HistoryAnalysisProvider> HISTORY_QUERY_KEY =
            new ServiceKey<>(new NamespacedId("com.rennerio.scadaops.history/query"),
                    HistoryAnalysisProvider.class, HistoryAnalysisProvider.QUERY);
    /** The history provider directory. */
    static final ServiceKey<HistoryDirectory> HISTORY_DIRECTORY_KEY =
            new ServiceKey<>(HistoryDirectory.SERVICE, HistoryDirectory.class, HistoryProvider.READ);
    /** The type id the alarm service is found under. */
    static final NamespacedId ALARM_JOURNAL_TYPE =
            new NamespacedId("com.rennerio.scadaops.alarms/journal");

    /**
     * Service is registered under this key, with the READ right.
     */
    static final ServiceKey<ScriptService> SERVICE_KEY =
            new ServiceKey<>(ScriptService.SERVICE, ScriptService.class, ScriptService.READ);
    /**
     * ExtensionsService is registered under the EXTEND right, and it writes to the same Namespaces
     * instance that the engine and the namespaces route read.
     */
    static final ServiceKey<ScriptExtensions> EXTENSIONS_KEY =
            new ServiceKey<>(ScriptExtensions.SERVICE, ScriptExtensions.class, ScriptExtensions.EXTEND);

    /** The resource status service of the scripts, under the READ right. */
    static final ServiceKey<ResourceStatusProvider> STATUS_KEY =
            new ServiceKey<>(new NamespacedId("com.rennerio.scadaops.scripts/status"),
                    ResourceStatusProvider.class, ScriptService.READ);

    /** The actor of the module's own invocations when the context cannot supply one. */
    static final UUID SERVICE_ACTOR = UUID.nameUUIDFromBytes(
            (MODULE_ID + "/service").getBytes(StandardCharsets.UTF_8));

    /**
     * A classpath resource that extractWorker copies into the data directory on every start. The
     * path must match where the program sits inside the module.
     */
    static final String WORKER_RESOURCE =
            "/com/rennerio/scadaops/scripts/scadaops_scripts.py";

    /** How long a start lets the engine wait for the project snapshot. */
    static final java.time.Duration PROJECT_GRACE = java.time.Duration.ofSeconds(10);

    private static final System.Logger LOG =
            System.getLogger(ScriptsModule.class.getName());

    /** Injected environment; null reads the system properties. */
    private final Environment configured;

    /**
     * Holds everything start needs. fromSystem builds it for production, while the package
     * constructor lets a caller inject a fixed interpreter, sandbox decision, directory, tick and
     * clock.
     */
    record Environment(String python, ScriptSandbox.Decision sandbox,
            java.nio.file.Path dataDirectory, java.time.Duration tick,
            java.time.Clock clock) {

        /**
         * Each setting is taken from the system property first, then from the environment
         * variable, and blank values count as unset.
         */
        static Environment fromSystem() {
            String python = setting("scadaops.scripts.python", "SCADAOPS_SCRIPTS_PYTHON");
            // Example: with no setting, an os.name of "Windows Server" lowercases to contain "win"
            // and gives "python", while "Linux" gives "python3".
            if (python == null) {
                String os = System.getProperty("os.name", "").toLowerCase();
                python = os.contains("win") ? "python" : "python3";
            }
            ScriptSandbox.Decision sandbox = sandboxFromSystem();
            // For a packaged decision, ScriptSandbox.absoluteInterpreter turns the interpreter
            // name into an absolute path, using the host PATH variable.
            if (sandbox.packaged()) {
                python = ScriptSandbox.absoluteInterpreter(
                        python, System.getenv("PATH"));
            }
            String dir = setting("scadaops.scripts.dataDir", "SCADAOPS_SCRIPTS_DATA_DIR");
            java.nio.file.Path data;
            // The data directory is chosen in this order: an explicit setting, then
            // scadaops.home/scripts, then a scadaops-scripts folder under java.io.tmpdir with a
            // warning. The worker program, events.db and the per-project work folders all live
            // below it.
            if (dir != null) {
                data = java.nio.file.Path.of(dir);
            } else if (System.getProperty("scadaops.home") != null) {
                data = java.nio.file.Path.of(System.getProperty("scadaops.home"), "scripts");
            } else {
                data = java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "scadaops-scripts");
                LOG.log(System.Logger.Level.WARNING,
                        "No script data directory configured; using " + data);
            }
            // The production tick is fixed at 250 ms on the UTC system clock. Only an injected
            // Environment can change either one.
            return new Environment(python, sandbox, data,
                    java.time.Duration.ofMillis(250), java.time.Clock.systemUTC());
        }

        /** An environment that runs scripts unconfined by explicit choice. */
        static Environment unconfined(String python, java.nio.file.Path dataDirectory,
                java.time.Duration tick, java.time.Clock clock) {
            // Skips every sandbox input and records UNCONFINED_EXPLICIT as the mode.
            return new Environment(python, ScriptSandbox.Decision.of(
                    ScriptSandbox.Mode.UNCONFINED_EXPLICIT), dataDirectory, tick, clock);
        }

        /**
         * Collects the four inputs that ScriptSandbox.decide weighs: an explicit launcher, the
         * unconfined setting, the development flag, and a packaged launcher path derived from the
         * OS name and the scadaops.distribution property.
         */
        private static ScriptSandbox.Decision sandboxFromSystem() {
            String launcher = setting("scadaops.scripts.launcher",
                    "SCADAOPS_SCRIPTS_LAUNCHER");
            String unconfined = setting("scadaops.scripts.unconfined",
                    "SCADAOPS_SCRIPTS_UNCONFINED");
            // Only the exact value "1" turns on development mode; "true" or "yes" leave it off.
            boolean dev = "1".equals(System.getenv("SCADAOPS_DEV"));
            java.nio.file.Path packaged = ScriptSandbox.packagedLauncher(
                    System.getProperty("os.name", ""),
                    System.getProperty("scadaops.distribution"),
                    ScriptSandbox.BWRAP);
            return ScriptSandbox.decide(launcher, unconfined, dev, packaged);
        }

        /**
         * Callers get back only null or a non-blank string. For example, a property set to "  "
         * falls through to the environment variable, and a blank variable also gives null.
         */
        private static String setting(String property, String variable) {
            String value = System.getProperty(property);
            if (value == null || value.isBlank()) {
                value = System.getenv(variable);
            }
            return value == null || value.isBlank() ? null : value;
        }
    }

    /**
     * Created with the module rather than in start, so that prepare can hand it to
     * ExtensionsService before any engine exists.
     */
    final Namespaces namespaces = new Namespaces();

    /**
     * A concurrent map because the provider watcher writes it from watch callbacks while the
     * engine reads it through HostServices.providers(), which returns this live map.
     */
    private final Map<UUID, SignalProvider.Provider> providers = new ConcurrentHashMap<>();

    /**
     * Set once by prepare. start, the entitlement check, route registration and every service
     * lookup rely on it.
     */
    private ModuleContext context;
    private Environment environment;
    /**
     * Null before start and after stop. Readers copy it to a local once, so a concurrent stop
     * cannot turn it null halfway through a call.
     */
    private volatile ScriptEngine engine;
    /**
     * Holds the scheduler that start creates, so that quiesce and stop can shut it down.
     */
    private volatile ScheduledExecutorService loop;
    /**
     * Checked by every loop pass, and read as the cancellation flag of the fallback invocation.
     */
    private volatile boolean running;

    /**
     * The Environment is read from the system when prepare runs, not here.
     */
    public ScriptsModule() {
        this.configured = null;
    }

    /**
     * Supplies a fixed Environment that prepare uses in place of the system settings.
     */
    ScriptsModule(Environment environment) {
        this.configured = environment;
    }

    /**
     * Null when scripts may run, else the reason the runtime entitlement
     * refuses them. A gateway whose entitlements are unsupported runs them.
     */
    private String runtimeRefusal() {
        // Asks the entitlement service about "scadaops:runtime" afresh on each call. The engine
        // receives this method as a reference, so it reads the entitlement's current state rather
        // than a value from start.
        try {
            EvaluationStatus status = context.entitlements().evaluate("scadaops:runtime");
            return status.effective() ? null : status.reason();
        } catch (Failure failure) {
            // Only UNSUPPORTED is treated as permission. Any other failure code is rethrown to
            // whoever asked the engine.
            if (failure.code() == Failure.Code.UNSUPPORTED) return null;
            throw failure;
        }
    }

    /**
     * Stores the context and fixes the Environment at this point. It then registers the resource
     * type, the three services and two extension descriptors that share one schema digest, all
     * before any engine exists.
     */
    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        // The Environment is resolved here, so system properties changed after prepare do not
        // affect start.
        this.environment = configured == null ? Environment.fromSystem() : configured;
        context.register(new ScriptType());
        context.register(SERVICE_KEY, new Service());
        context.register(EXTENSIONS_KEY, new ExtensionsService(namespaces));
        // The status service answers with an empty list until start creates an engine.
        context.register(STATUS_KEY, new Status());
        // Both script surfaces carry the script resource schema.
        Digest schema = ScriptDef.schemaDigest();
        // Declared at version "0.1" with no extra entries. The second descriptor below repeats it
        // for the status family.
        context.register(new ExtensionDescriptor(SCRIPT_TYPE,
                com.rennerio.scadaops.sdk.scripts.ScriptService.FAMILY, "0.1",
                schema, java.util.Set.of()));
        context.register(new ExtensionDescriptor(SCRIPT_TYPE,
                com.rennerio.scadaops.sdk.ResourceStatusProvider.FAMILY, "0.1",
                schema, java.util.Set.of()));
    }

    /**
     * The order of steps matters: announce, install the worker, open the store, build the engine,
     * mount the route, open the watches, then schedule the loop.
     */
    @Override
    public void start() {
        // Guards against a start without prepare, when context and environment would still be
        // null.
        if (context == null) throw new IllegalStateException("Module not prepared");
        // Set before any watch or loop exists, so the fallback invocations made during start are
        // not already cancelled.
        running = true;
        // Announces even a refused decision, and start carries on; the launcher then refuses each
        // launch instead.
        announce(environment.sandbox());
        java.nio.file.Path data = environment.dataDirectory();
        // The program is rewritten on every start, so the installed copy always matches the one
        // inside the module.
        java.nio.file.Path worker = extractWorker(data.resolve("worker"));

        EventStore store = EventStore.open(data.resolve("events.db"));
        // Each project's worker runs in data/work/<projectId>, as built by pythonLauncher.
        engine = new ScriptEngine(new HostServices(), store, environment.clock(),
                pythonLauncher(environment, worker, data.resolve("work")), namespaces);
        // Passes the entitlement check as a supplier, not as a result.
        engine.runtimeRefusal(this::runtimeRefusal);
        // Runs before the watches open, and a failure here never stops the start.
        registerRoutes();

        // Without a project watch the engine is given an empty project set.
        watch(TAG_PROVIDER_TYPE, providerWatcher());
        // Armed before the project watch opens, so the grace is in place when the first project
        // snapshot arrives.
        engine.awaitProjects(PROJECT_GRACE);
        // If the project watch could not open, the engine gets an explicit empty project set
        // instead of waiting for a snapshot.
        if (!watch(PROJECT_TYPE, projectWatcher())) engine.projects(Map.of());
        // Scripts are watched last, after the engine already has providers and projects, or the
        // empty project set.
        watch(SCRIPT_TYPE, scriptWatcher());

        // One thread means passes never overlap. Making it a daemon keeps it from holding the JVM
        // open.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "scadaops-scripts-loop");
            t.setDaemon(true);
            return t;
        });
        loop = executor;
        // With fixed delay, each pass starts one tick after the previous one ends, so a slow tick
        // delays the next pass instead of stacking up. The first pass comes one tick after start.
        long tick = environment.tick().toMillis();
        executor.scheduleWithFixedDelay(this::pass, tick, tick, TimeUnit.MILLISECONDS);
    }

    /**
     * Registers the namespace catalog route when a route extensions service
     * is found; a failure only leaves the route unmounted.
     */
    private void registerRoutes() {
        // Uses a 10 second invocation both to find the route service and to register the route.
        // context.own takes the registration's result so the context manages its lifetime.
        try {
            Invocation invocation = context.invocation(java.time.Duration.ofSeconds(10));
            context.find(RouteContribution.FAMILY, RouteExtensions.SERVICE,
                    RouteExtensions.class).ifPresent(handle ->
                    context.own(handle.call(invocation,
                            routes -> routes.register(invocation, new NamespacesRoute(namespaces)))));
        } catch (Failure failure) {
            // Logged at INFO only: the module runs without the namespaces catalog route.
            LOG.log(System.Logger.Level.INFO,
                    "Scripts namespaces route not mounted: " + failure.code()
                            + " " + failure.getMessage());
        }
    }

    /**
     * Copies to a .tmp file and then moves it atomically over the target, so a reader never finds
     * a half-written program. A leftover file from an earlier start is replaced.
     */
    static java.nio.file.Path extractWorker(java.nio.file.Path directory) {
        try (java.io.InputStream in = ScriptsModule.class.getResourceAsStream(WORKER_RESOURCE)) {
            // A missing resource throws IllegalStateException, which the IOException handler below
            // does not catch, so it ends start as is.
            if (in == null) throw new IllegalStateException("Worker program missing from the module");
            Files.createDirectories(directory);
            java.nio.file.Path target = directory.resolve("scadaops_scripts.py");
            java.nio.file.Path temp = directory.resolve("scadaops_scripts.py.tmp");
            Files.copy(in, temp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            Files.move(temp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE);
            return target;
        } catch (java.io.IOException failure) {
            // I/O problems become an UNAVAILABLE Failure, which also ends start.
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "Cannot install the script worker: " + failure.getMessage());
        }
    }

    /**
     * The sandbox decision, surfaced at start: published as a system
     * property and logged by mode.
     */
    static void announce(ScriptSandbox.Decision decision) {
        // Published so other code can read the mode. stop clears it.
        System.setProperty("scadaops.scripts.mode", decision.describe());
        // Only logs; nothing here changes the decision. Any mode not listed falls to the empty
        // default and logs nothing.
        switch (decision.mode()) {
            case SANDBOX -> LOG.log(System.Logger.Level.INFO,
                    "Scripts run behind the sandbox launcher "
                            + String.join(" ", decision.launcher()));
            case UNCONFINED_EXPLICIT -> LOG.log(System.Logger.Level.WARNING,
                    "Scripts run UNCONFINED with the gateway's authority: "
                            + "scadaops.scripts.unconfined is true");
            case UNCONFINED_DEV -> LOG.log(System.Logger.Level.WARNING,
                    "Scripts run UNCONFINED with the gateway's authority: "
                            + "development gateway (SCADAOPS_DEV=1); set "
                            + "SCADAOPS_SCRIPTS_UNCONFINED=false to refuse");
            // A warning, not an exception: the module still starts, and each worker launch is
            // refused instead.
            case REFUSED -> LOG.log(System.Logger.Level.WARNING,
                    "Scripts need a sandbox: set SCADAOPS_SCRIPTS_LAUNCHER "
                            + "(on Linux install bubblewrap for the packaged "
                            + "workers/linux/scripts-sandbox), or set "
                            + "SCADAOPS_SCRIPTS_UNCONFINED=true to accept "
                            + "unconfined execution");
            default -> {
            }
        }
    }

    /**
     * The production worker launcher: the sandbox command prefix around the
     * interpreter running the shipped program. A refused decision spawns
     * nothing.
     */
    static ScriptEngine.Launcher pythonLauncher(Environment env,
            java.nio.file.Path worker, java.nio.file.Path workRoot) {
        // The decision is read once, when the launcher is built, not at each launch.
        ScriptSandbox.Decision sandbox = env.sandbox();
        // Called with a project id to start that project's worker.
        return projectId -> {
            // Checked on every launch, so a refused decision never creates a process.
            if (!sandbox.allowed()) throw ScriptSandbox.refusal();
            // Example: with launcher prefix [L, --opt], the command is L --opt python3 -I -B -u
            // /abs/.../scadaops_scripts.py. -I runs the interpreter in isolated mode, -B stops it
            // writing bytecode files, and -u unbuffers its output streams.
            List<String> command = new ArrayList<>(sandbox.launcher());
            command.add(env.python());
            command.add("-I");
            command.add("-B");
            command.add("-u");
            // The path is made absolute because the worker's working directory is the project's
            // work folder, not the directory holding the program.
            command.add(worker.toAbsolutePath().toString());
            // Each project gets its own work directory under workRoot, named by its id. The 20
            // second duration is passed to Worker.start as is.
            return Worker.start(
                    new Worker.Launch(command, workRoot.resolve(projectId.toString())),
                    java.time.Duration.ofSeconds(20));
        };
    }

    /**
     * Does nothing once the engine is null or running is false, so a pass already queued during
     * quiesce or stop returns at once.
     */
    private void pass() {
        ScriptEngine current = engine;
        if (current == null || !running) return;
        try {
            current.tick();
        } catch (RuntimeException failure) {
            LOG.log(System.Logger.Level.ERROR, "Script loop pass failed", failure);
        }
    }

    /** True when the watch opened; the caller decides what an outage means. */
    private boolean watch(NamespacedId type, ResourceWatcher watcher) {
        // Only the project watch acts on the result. The provider and script watches are only
        // logged when they cannot open.
        try {
            context.watch(type, watcher);
            return true;
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "Scripts cannot watch " + type + ": " + failure.code()
                            + " " + failure.getMessage());
            return false;
        }
    }

    /**
     * Turns project resources into ProjectInfo values for the engine. A snapshot replaces the
     * whole set with the heads that are not retired; single revisions add, replace or retire one
     * project. With no engine, events are dropped.
     */
    private ResourceWatcher projectWatcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                ScriptEngine current = engine;
                if (current == null) return;
                // A LinkedHashMap keeps the heads in the order the snapshot delivered them.
                Map<UUID, ProjectInfo> infos = new java.util.LinkedHashMap<>();
                for (ResourceRevision revision : heads) {
                    // Retired heads are left out of the map rather than passed on as retirements.
                    if (revision.retired()) continue;
                    UUID id = revision.content().resourceId();
                    infos.put(id, ProjectInfo.parse(id, revision.content().bodyJson()));
                }
                current.projects(infos);
            }

            @Override
            public void applied(ResourceRevision revision) {
                ScriptEngine current = engine;
                if (current == null) return;
                UUID id = revision.content().resourceId();
                if (revision.retired()) current.projectRetired(id);
                else current.project(id, ProjectInfo.parse(id, revision.content().bodyJson()));
            }

            @Override
            public void retired(UUID resourceId) {
                ScriptEngine current = engine;
                if (current != null) current.projectRetired(resourceId);
            }
        };
    }

    /**
     * Feeds script definitions to the engine: a live revision is upserted with its revision hex,
     * and a retired one is removed. A snapshot replays each head through applied.
     */
    private ResourceWatcher scriptWatcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                heads.forEach(this::applied);
            }

            @Override
            public void applied(ResourceRevision revision) {
                ScriptEngine current = engine;
                if (current == null) return;
                UUID id = revision.content().resourceId();
                if (revision.retired()) {
                    current.remove(id);
                    return;
                }
                try {
                    // Parse failures surface here as Failure, so one bad body is skipped without
                    // stopping the rest of the snapshot.
                    current.upsert(id, ScriptDef.parse(revision.content().bodyJson()),
                            revision.revision().hex());
                } catch (Failure failure) {
                    // A rejected body is logged and skipped.
                    LOG.log(System.Logger.Level.WARNING,
                            "Script " + id + " body rejected: " + failure.getMessage());
                }
            }

            @Override
            public void retired(UUID resourceId) {
                ScriptEngine current = engine;
                if (current != null) current.remove(resourceId);
            }
        };
    }

    /**
     * Keeps the providers map in step with tag-provider resources. It does not depend on the
     * engine, so it fills even before the engine exists.
     */
    private ResourceWatcher providerWatcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                // Cleared first so that providers missing from a new snapshot do not linger.
                providers.clear();
                heads.forEach(this::applied);
            }

            @Override
            public void applied(ResourceRevision revision) {
                UUID id = revision.content().resourceId();
                if (revision.retired()) providers.remove(id);
                else providers.put(id, new SignalProvider.Provider(
                        id, revision.revision(), revision.content().bodyJson()));
            }

            @Override
            public void retired(UUID resourceId) {
                providers.remove(resourceId);
            }
        };
    }

    /** Stops the loop, then the scripts within the shutdown bound. */
    @Override
    public void quiesce() {
        // running is cleared first, so any pass that starts now returns at once.
        running = false;
        ScheduledExecutorService executor = loop;
        if (executor != null) {
            // shutdown lets the current pass finish, and the wait is capped at 10 seconds. Only
            // after that are the scripts stopped, within SHUTDOWN_BOUND.
            executor.shutdown();
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag, then still goes on to stop the scripts.
                Thread.currentThread().interrupt();
            }
        }
        ScriptEngine current = engine;
        // The engine stays in place, so service calls still reach it until stop.
        if (current != null) current.stopScripts(ScriptEngine.SHUTDOWN_BOUND);
    }

    @Override
    public void stop() {
        // Both fields are nulled before the engine closes. Callers arriving after that get
        // UNAVAILABLE or an empty status instead of a closing engine.
        running = false;
        System.clearProperty("scadaops.scripts.mode");
        ScheduledExecutorService executor = loop;
        loop = null;
        // shutdownNow interrupts a pass that is still running, unlike the gentle shutdown in
        // quiesce.
        if (executor != null) executor.shutdownNow();
        ScriptEngine current = engine;
        engine = null;
        if (current != null) current.close();
    }

    /** The live engine, or null when stopped. */
    ScriptEngine engine() {
        // Package access, for code in the same package.
        return engine;
    }

    /**
     * Prefers a 60 second invocation from the context. If the context fails, it builds its own:
     * SERVICE_ACTOR, a random id, a deadline 60 seconds from now on the Environment clock, and
     * cancellation once running turns false.
     */
    Invocation invocation() {
        try {
            return context.invocation(java.time.Duration.ofSeconds(60));
        } catch (Failure unsupported) {
            return new Invocation(SERVICE_ACTOR, UUID.randomUUID(),
                    environment.clock().instant().plusSeconds(60), () -> !running);
        }
    }

    /**
     * Used by every Service method that needs the engine, so calls made before start or after stop
     * fail with UNAVAILABLE.
     */
    private ScriptEngine engineOrFail() {
        ScriptEngine current = engine;
        if (current == null) throw new Failure(Failure.Code.UNAVAILABLE, "Scripts module is stopped");
        return current;
    }

    /** The host services handed to the engine — cross-module discovery. */
    private final class HostServices implements Services {

        /**
         * Cached service proxies. Each is set only when a lookup finds something, so a null field
         * means the lookup runs again on the next call.
         */
        private volatile ModelCatalog catalog;
        private volatile SignalProvider signals;
        /** The sql module's query service, discovered on first use. */
        private volatile SqlService sql;
        /**
         * The alarm service for the alarm library, discovered on first use;
         * absent when no alarm service is found.
         */
        private volatile AlarmService alarms;

        @Override
        public java.util.Optional<AlarmService> alarms() {
            // A missing alarm service is not remembered, so it is looked up again on each call
            // until found.
            if (alarms == null) alarms = findAlarms();
            return java.util.Optional.ofNullable(alarms);
        }

        /**
         * Wraps the handle so each call gets a fresh module invocation. Lookup failures are logged
         * at DEBUG and treated as absent.
         */
        private AlarmService findAlarms() {
            try {
                return context.find(AlarmService.FAMILY, ALARM_JOURNAL_TYPE, AlarmService.class).map(
                        handle -> ServiceCalls.through(handle, AlarmService.class,
                                ScriptsModule.this::invocation)).orElse(null);
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.DEBUG,
                        "Alarm service unavailable to scripts: " + failure.code()
                                + " " + failure.getMessage());
                return null;
            }
        }

        /** The history provider directory, looked up per call. */
        @Override
        public java.util.Optional<HistoryDirectory> historyDirectory() {
            // Neither history service is cached, so each call looks it up again and gets an empty
            // Optional while it is unavailable.
            return java.util.Optional.ofNullable(
                    require(HISTORY_DIRECTORY_KEY, HistoryDirectory.class));
        }

        /** The history analysis service, looked up per call. */
        @Override
        public java.util.Optional<HistoryAnalysisProvider> history() {
            return java.util.Optional.ofNullable(
                    require(HISTORY_QUERY_KEY, HistoryAnalysisProvider.class));
        }

        /**
         * context.require fails when the key has no service. That Failure is logged and becomes
         * null, so the caller sees an empty Optional.
         */
        private <T> T require(ServiceKey<T> key, Class<T> contract) {
            try {
                return ServiceCalls.through(context.require(key), contract,
                        ScriptsModule.this::invocation);
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.DEBUG,
                        "History service unavailable to scripts: " + failure.code()
                                + " " + failure.getMessage());
                return null;
            }
        }

        @Override
        public java.util.Optional<java.util.Set<String>> roles(UUID actorId) {
            // No identity service, or no user for actorId, gives an empty Optional. A failing
            // service throws UNAVAILABLE instead of an empty result.
            try {
                return context.find(Identities.FAMILY, Identities.SERVICE, Identities.class)
                        .map(handle -> ServiceCalls.through(handle, Identities.class,
                                ScriptsModule.this::invocation))
                        .flatMap(identities -> identities.user(invocation(), actorId))
                        .map(Identities.User::roles);
            } catch (Failure failure) {
                // Fail closed: roles are never guessed when the identity
                // service does not answer.
                LOG.log(System.Logger.Level.WARNING,
                        "Identity service unavailable to scripts: " + failure.code()
                                + " " + failure.getMessage());
                throw new Failure(Failure.Code.UNAVAILABLE,
                        "The identity service did not answer");
            }
        }

        @Override
        public java.util.Optional<java.util.Set<String>> actions(UUID actorId) {
            // Optional on purpose: a gateway without the identity service
            // simply gates nothing by action.
            try {
                // Unlike roles, a failure here is logged and turned into an empty Optional.
                return context.find(Identities.FAMILY, Identities.SERVICE, Identities.class)
                        .map(handle -> ServiceCalls.through(handle, Identities.class,
                                ScriptsModule.this::invocation))
                        .flatMap(identities -> identities.actions(invocation(), actorId));
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.WARNING,
                        "User actions unavailable to scripts: " + failure.code()
                                + " " + failure.getMessage());
                return java.util.Optional.empty();
            }
        }

        @Override
        public java.util.Optional<SqlService> sql() {
            // Cached after the first lookup that finds a service; an empty result is retried next
            // time.
            if (sql == null) {
                sql = context.find(SqlService.FAMILY, QUERY_TYPE, SqlService.class)
                        .map(handle -> ServiceCalls.through(handle, SqlService.class,
                                ScriptsModule.this::invocation))
                        .orElse(null);
            }
            return java.util.Optional.ofNullable(sql);
        }

        @Override
        public java.util.Optional<ModelCatalog> catalog() {
            if (catalog == null) {
                // Found in ModelCatalog.FAMILY under the tag provider type id, and cached the same
                // way as sql.
                catalog = context.find(ModelCatalog.FAMILY, TAG_PROVIDER_TYPE, ModelCatalog.class)
                        .map(handle -> ServiceCalls.through(handle, ModelCatalog.class,
                                ScriptsModule.this::invocation))
                        .orElse(null);
            }
            return java.util.Optional.ofNullable(catalog);
        }

        @Override
        public java.util.Optional<SignalProvider> signals() {
            if (signals == null) {
                // Found under SIGNALS_FAMILY with the tag provider type id. Only a found provider
                // is cached.
                signals = context.find(SIGNALS_FAMILY, TAG_PROVIDER_TYPE, SignalProvider.class)
                        .map(handle -> ServiceCalls.through(handle, SignalProvider.class,
                                ScriptsModule.this::invocation)).orElse(null);
            }
            return java.util.Optional.ofNullable(signals);
        }

        @Override
        public Map<UUID, SignalProvider.Provider> providers() {
            // Returns the module's live map, not a copy, so the engine sees every change the
            // watcher makes.
            return providers;
        }

        @Override
        public Invocation invocation() {
            // Lets the engine get invocations with the same context-or-fallback rule.
            return ScriptsModule.this.invocation();
        }
    }

    /** The ScriptService the module registers. */
    private final class Service implements ScriptService {

        @Override
        public Receipt call(Invocation invocation, UUID scriptId, String function, String argsJson) {
            // The four-argument form passes a null from, which skips the from length check.
            return call(invocation, scriptId, function, argsJson, null);
        }

        @Override
        public Receipt call(Invocation invocation, UUID scriptId, String function, String argsJson,
                String from) {
            // The limit is 256 × 1024 = 262144 UTF-16 chars of JSON text. It is checked before the
            // engine, so oversized input is refused even when the module is stopped.
            if (argsJson != null && argsJson.length() > 256 * 1024) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Arguments exceed the size limit");
            }
            // 200 characters is the most from may hold; null is allowed.
            if (from != null && from.length() > 200) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "from is too long");
            }
            // The caller's actor from the invocation becomes the script's actor.
            return engineOrFail().call(invocation.actorId(), scriptId, function, argsJson, from);
        }

        @Override
        public Receipt callFor(Invocation invocation, UUID person, UUID scriptId, String function,
                String argsJson) {
            if (argsJson != null && argsJson.length() > 256 * 1024) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Arguments exceed the size limit");
            }
            // The script runs as person when one is given, otherwise as the invocation's actor,
            // and always with a null from.
            return engineOrFail().call(person != null ? person : invocation.actorId(),
                    scriptId, function, argsJson, null);
        }

        @Override
        public Receipt run(Invocation invocation, UUID scriptId) {
            // Runs the script as the invocation's actor; argument size does not apply here.
            return engineOrFail().run(invocation.actorId(), scriptId);
        }

        @Override
        public EventPage events(Invocation invocation, UUID projectId, UUID scriptId, Long after, int limit) {
            // Inclusive range: 1 and 500 pass, while 0 or 501 fail before the store is touched.
            if (limit < 1 || limit > 500) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 500");
            }
            // Reads straight from the engine's event store; after may be null.
            return engineOrFail().store().page(projectId, scriptId, after, limit);
        }

        @Override
        public EventPage events(Invocation invocation, UUID projectId, UUID scriptId, Long after, int limit,
                UUID viewer) {
            if (limit < 1 || limit > 500) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 500");
            }
            // Same bounds as above, with the viewer passed on to the store page.
            return engineOrFail().store().page(projectId, scriptId, after, limit, viewer);
        }

        @Override
        public java.util.UUID runAsync(Invocation invocation, UUID scriptId) {
            // Returns the id the engine gives the started run.
            return engineOrFail().runAsync(invocation.actorId(), scriptId);
        }

        @Override
        public RunPage runs(Invocation invocation, RunQuery query) {
            // The query goes to the engine as is.
            return engineOrFail().runs(query);
        }

        @Override
        public java.util.Optional<Run> runRecord(Invocation invocation, UUID runId, UUID viewer) {
            // The engine looks up the run by id for the given viewer.
            return engineOrFail().runRecord(runId, viewer);
        }

        @Override
        public List<Diagnostic> check(Invocation invocation, CheckRequest request) {
            // The request goes to the engine as is.
            return engineOrFail().check(request);
        }

        @Override
        public Preview preview(Invocation invocation, PreviewRequest request) {
            // Arguments and event are each checked on their own against 262144 chars.
            if (request.argsJson() != null && request.argsJson().length() > 256 * 1024) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                        "Arguments exceed the size limit");
            }
            if (request.eventJson() != null && request.eventJson().length() > 256 * 1024) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                        "The event exceeds the size limit");
            }
            // The preview runs as the invocation's actor.
            return engineOrFail().preview(invocation.actorId(), request);
        }
    }

    /** The contribution surface: modules register script namespaces here. */
    static final class ExtensionsService implements ScriptExtensions {

        private final Namespaces namespaces;

        ExtensionsService(Namespaces namespaces) {
            this.namespaces = namespaces;
        }

        @Override
        public AutoCloseable register(Invocation invocation, ScriptNamespace namespace) {
            // Hands back the handle from namespaces.add unchanged, so the contributor holds what
            // the shared catalog gave it.
            return namespaces.add(namespace);
        }

        @Override
        public List<ScriptNamespace.Descriptor> namespaces(Invocation invocation) {
            // Reads from the same catalog the engine and the namespaces route use.
            return namespaces.descriptors();
        }
    }

    /**
     * The resource status contributor: reports the engine's status of the
     * requested scripts, or nothing when the engine is stopped.
     */
    private final class Status implements ResourceStatusProvider {

        @Override
        public List<com.rennerio.scadaops.sdk.ResourceStatus> status(
                Invocation invocation, List<UUID> resourceIds) {
            // Over 1024 ids is rejected even when the engine is stopped. List.copyOf gives the
            // engine a fixed list that later changes by the caller cannot reach.
            if (resourceIds.size() > 1024) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "Too many resource ids");
            }
            ScriptEngine current = engine;
            // With no engine the answer is an empty list, not an error.
            return current == null ? List.of() : current.status(List.copyOf(resourceIds));
        }
    }

    /** The resource type the module owns. */
    static final class ScriptType implements ResourceType {

        @Override
        public NamespacedId typeId() {
            return SCRIPT_TYPE;
        }

        @Override
        public int schemaVersion() {
            // Reported alongside schemaDigest; both describe the body that ScriptDef.parse
            // accepts.
            return 1;
        }

        @Override
        public Digest schemaDigest() {
            return ScriptDef.schemaDigest();
        }

        /**
         * Parses only for its exceptions: a bad body throws, and a good one declares no referenced
         * resources.
         */
        @Override
        public java.util.Set<UUID> validate(String canonicalBodyJson) {
            ScriptDef.parse(canonicalBodyJson);
            return java.util.Set.of();
        }

        @Override
        public java.util.Set<UUID> validate(UUID resourceId, String canonicalBodyJson,
                com.rennerio.scadaops.sdk.ResourceLookup lookup) {
            // With a lookup, projectId must name an existing resource of PROJECT_TYPE. For
            // example, an id that belongs to another script fails. A null lookup skips the check.
            ScriptDef def = ScriptDef.parse(canonicalBodyJson);
            if (lookup != null) {
                Optional<ResourceWrite> project = lookup.find(def.projectId());
                if (project.isEmpty() || !project.get().typeId().equals(PROJECT_TYPE)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "script.projectId: no such project");
                }
            }
            return java.util.Set.of();
        }

        @Override
        public Activation activation() {
            // Scripts are declared live; the watchers apply each revision to the running engine.
            return Activation.LIVE;
        }

        @Override
        public String schemaJson() {
            // JSON Schema of a script body. projectId, name and kind are required, and unknown
            // properties are rejected. timeoutMs runs from 100 to 600000 with 30000 as default,
            // source is capped at 262144 characters, trigger holds signals, paths, timing, cron
            // and alarm filters, and jobs sets the queue limit (1 to 10000, default 1000), the
            // overflow rule and a queue deadline.
            return """
                    {"$schema":"https://json-schema.org/draft/2020-12/schema","title":"com.rennerio.scadaops.scripts/script",
                     "type":"object","required":["projectId","name","kind"],"additionalProperties":false,
                     "properties":{
                      "projectId":{"type":"string","format":"uuid"},
                      "name":{"type":"string","maxLength":128},
                      "kind":{"enum":["LIBRARY","TAG_CHANGE","TIMER","STARTUP","SHUTDOWN","ALARM"]},
                      "dialect":{"enum":["PYTHON","IGNITION"],"default":"PYTHON"},
                      "entry":{"enum":["GATEWAY_TAG_CHANGE","TAG_VALUE_CHANGED","TAG_QUALITY_CHANGED","TAG_ALARM_ACTIVE","TAG_ALARM_CLEARED","TAG_ALARM_ACKED"],"description":"IGNITION TAG_CHANGE scripts (GATEWAY_TAG_CHANGE by default) and IGNITION ALARM scripts (TAG_ALARM_* entries, optional)"},
                      "enabled":{"type":"boolean","default":true},
                      "description":{"type":"string","maxLength":4096},
                      "source":{"type":"string","maxLength":262144},
                      "gatewayRights":{"type":"array","maxItems":100,"uniqueItems":true,"items":{"type":"string","maxLength":128},"description":"LIBRARY scripts: functions that run with the gateway's own rights when a person calls them, instead of that person's tag roles"},
                      "timeoutMs":{"type":"integer","minimum":100,"maximum":600000,"default":30000},
                      "trigger":{"type":"object","additionalProperties":false,"properties":{
                        "signals":{"type":"array","maxItems":256,"items":{"type":"string","format":"uuid"}},
                        "typeId":{"type":"string","format":"uuid"},
                        "member":{"type":"string","maxLength":256},
                        "providerId":{"type":"string","format":"uuid"},
                        "pathPrefix":{"type":"string","maxLength":1024},
                        "everyMs":{"type":"integer","minimum":0,"maximum":86400000},
                        "onQualityChange":{"type":"boolean","default":false},
                        "paths":{"type":"array","maxItems":256,"items":{"type":"string","minLength":1,"maxLength":1024},"description":"[provider]path; a last segment * is every tag directly in that folder"},
                        "fixedRate":{"type":"boolean","default":false},
                        "onTimestampChange":{"type":"boolean","default":false},
                        "alarmEvents":{"type":"array","minItems":1,"maxItems":3,"uniqueItems":true,"items":{"enum":["ACTIVE","CLEAR","ACK"]},"description":"ALARM scripts only; all by default"},
                        "minPriority":{"enum":["DIAGNOSTIC","LOW","MEDIUM","HIGH","CRITICAL"],"description":"ALARM scripts only"},
                        "cron":{"type":"string","maxLength":256,"description":"TIMER scripts: a five-field cron expression instead of everyMs"},
                        "timeZone":{"type":"string","maxLength":64,"description":"The time zone of trigger.cron (UTC by default)"}}},
                      "jobs":{"type":"object","additionalProperties":false,"description":"Phase 6cb: the job policy of an event script","properties":{
                        "queue":{"type":"object","additionalProperties":false,"properties":{
                          "limit":{"type":"integer","minimum":1,"maximum":10000,"default":1000},
                          "overflow":{"enum":["DROP_NEWEST","DROP_OLDEST","COALESCE"],"default":"DROP_NEWEST"}}},
                        "deadlineMs":{"type":"integer","minimum":0,"maximum":86400000,"description":"How long a run may wait in the queue before it expires unrun; 0 for no deadline"}}}}}
                    """;
        }
    }
}
