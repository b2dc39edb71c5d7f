/*
 * Gateway module that wires the script namespaces into the script extension service. prepare must
 * run first: it keeps the ModuleContext and settles the Settings. start then watches project
 * resources into the shared Projects cache, looks up the identity directory once, registers each
 * namespace under one ten-second invocation, and mounts the settings route if route extensions
 * exist. Failures in watching, registering, identity lookup or route mounting are logged and
 * skipped, so one missing service leaves the rest working.
 */
package com.rennerio.scadaops.scriptlib;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.GatewayModule;
import com.rennerio.scadaops.sdk.Identities;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ModuleContext;
import com.rennerio.scadaops.sdk.RouteContribution;
import com.rennerio.scadaops.sdk.RouteExtensions;
import com.rennerio.scadaops.sdk.ServiceHandle;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.SessionMessages;
import com.rennerio.scadaops.sdk.scripts.ScriptExtensions;
import com.rennerio.scadaops.sdk.scripts.ScriptNamespace;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/**
 * The standard script library: registers the {@code system.net},
 * {@code system.file}, {@code system.user}, {@code system.security},
 * {@code system.project} and {@code system.session} namespaces with the script
 * extensions, and mounts a route reporting the effective settings.
 *
 * <p>{@code system.net} refuses every host until
 * {@code scadaops.scriptlib.netAllow} lists some. {@code system.project} is
 * kept current by a watcher on the project resources. {@code system.user} and
 * {@code system.security} answer from the identity service, and are
 * unavailable without it.
 */
public final class ScriptLibModule implements GatewayModule {

    /**
     * start obtains this key with require, unlike the identity, route and session message
     * services, which are looked up with find and may be absent.
     */
    public static final ServiceKey<ScriptExtensions> SCRIPTS =
            new ServiceKey<>(ScriptExtensions.SERVICE, ScriptExtensions.class, ScriptExtensions.EXTEND);

    /**
     * The Settings passed in, or null to read them from the system in prepare.
     */
    private final Settings configured;
    /**
     * The one cache shared by the project watcher and ProjectNamespace.
     */
    private final Projects projects = new Projects();
    private ModuleContext context;
    private Settings settings;

    public ScriptLibModule() {
        this(null);
    }

    ScriptLibModule(Settings settings) {
        this.configured = settings;
    }

    @Override
    public void prepare(ModuleContext context) {
        this.context = context;
        this.settings = configured == null ? Settings.fromSystem() : configured;
    }

    @Override
    public void start() {
        // prepare must come before start; without it the context and the settings are both unset.
        if (context == null) {
            throw new IllegalStateException("Module not prepared");
        }
        if (settings.netAllow().isEmpty()) {
            LOG.log(System.Logger.Level.INFO,
                    "system.net refuses every host: set scadaops.scriptlib.netAllow to allow some");
        } else if (settings.netAllow().contains("*")) {
            LOG.log(System.Logger.Level.WARNING,
                    "system.net may reach every host: scadaops.scriptlib.netAllow contains *");
        }
        watchProjects();

        // One invocation covers every registration and the route mount in this start.
        Invocation invocation = context.invocation(Duration.ofSeconds(10));
        ServiceHandle<ScriptExtensions> scripts = context.require(SCRIPTS);
        for (ScriptNamespace namespace : namespaces(directory())) {
            register(scripts, invocation, namespace);
        }
        mountRoutes(invocation);
    }

    /** Mounts the settings route when the gateway offers route extensions. */
    private void mountRoutes(Invocation invocation) {
        try {
            // The route extensions service is optional: when it is absent, nothing is mounted and
            // nothing is logged. A Failure from the lookup or from registration is logged at INFO
            // only.
            context.find(RouteContribution.FAMILY, RouteExtensions.SERVICE, RouteExtensions.class)
                    .ifPresent(h -> context.own(h.call(invocation,
                            x -> x.register(invocation, new SettingsRoute(settings)))));
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.INFO,
                    "Script library settings route not mounted: " + failure.getMessage());
        }
    }

    /**
     * Builds a fresh list from the current settings; every call creates new instances, while
     * ProjectNamespace always shares the module's Projects.
     */
    List<ScriptNamespace> namespaces(Directory directory) {
        return List.of(
                new NetNamespace(settings),
                new FileNamespace(settings.fileRoot()),
                new UserNamespace(directory),
                new SecurityNamespace(directory),
                new ProjectNamespace(projects),
                new SessionNamespace(directory, this::sendToSessions));
    }

    /**
     * Sends a message for {@code system.session}, looking the session message
     * service up at each call; fails as unavailable when the gateway has none.
     */
    private Integer sendToSessions(SessionMessages.Message message) {
        // Guards against calls made before prepare has stored a context.
        if (context == null) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The script library is not started");
        }
        Invocation invocation = context.invocation(Duration.ofSeconds(10));
        // The lookup runs on every send, so a session message service that appears after start is
        // still used; each send gets its own ten-second invocation.
        ServiceHandle<SessionMessages> messages = context
                .<SessionMessages>find(SessionMessages.SERVICE, SessionMessages.SERVICE, SessionMessages.class)
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE,
                        "This gateway does not deliver session messages"));
        return messages.call(invocation, x -> x.send(invocation, message));
    }

    @SuppressWarnings("unchecked")
    private void register(ServiceHandle<ScriptExtensions> scripts, Invocation invocation,
            ScriptNamespace namespace) {
        try {
            // A Failure only skips this namespace, so the loop in start still registers the
            // others.
            context.own(scripts.call(invocation, x -> x.register(invocation, namespace)));
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "system." + namespace.descriptor().name() + " not registered: "
                            + failure.getMessage());
        }
    }

    private void watchProjects() {
        try {
            context.watch(Projects.TYPE, projects);
        } catch (Failure failure) {
            // Without the watch the cache stays empty: getProjectName and get then render null,
            // and list renders [].
            LOG.log(System.Logger.Level.WARNING,
                    "system.project knows no projects: " + failure.code() + " " + failure.getMessage());
        }
    }

    /**
     * The identity directory, or {@link Directory#unavailable} when the
     * identity service is missing or cannot be looked up.
     */
    private Directory directory() {
        try {
            Optional<ServiceHandle<Identities>> handle =
                    context.find(Identities.FAMILY, Identities.SERVICE, Identities.class);
            if (handle.isEmpty()) {
                LOG.log(System.Logger.Level.INFO,
                        "No identity service: system.user and system.security are unavailable");
                return Directory.unavailable();
            }
            // Hands over a supplier instead of one invocation, so each identity call can obtain
            // its own with Directory.INVOCATION_TIMEOUT.
            return Directory.over(handle.get(), () -> context.invocation(Directory.INVOCATION_TIMEOUT));
        } catch (Failure failure) {
            LOG.log(System.Logger.Level.WARNING,
                    "Identity service not available: " + failure.code() + " " + failure.getMessage());
            return Directory.unavailable();
        }
    }

    /**
     * Exposes the same Projects instance that the watcher fills.
     */
    Projects projects() {
        return projects;
    }

    private static final System.Logger LOG = System.getLogger(ScriptLibModule.class.getName());
}
