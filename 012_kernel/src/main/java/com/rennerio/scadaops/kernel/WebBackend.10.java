/*
 * Builds and wires the gateway's fleet, restore, diagnostics and migration services from one
 * shared GatewayService, ResourceStore and Clock. Most services are built lazily on first use:
 * each getter reads a volatile field without a lock, then builds the service under
 * synchronized(this) only if the field is still null, so every caller shares one instance. Fleet
 * inventory and diagnostics pull each peer's report or diagnostic over the gateway link channels,
 * and every such call waits a bounded time. Site restores and remote restores hold the same
 * TargetLocks instance. Migration history and cutover work runs under host service sessions, and
 * each unit of work gets its own short-lived invocation.
 */
package com.rennerio.scadaops.kernel;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class WebBackend {
    /**
     * The audit action recorded by restoreInstallation, and only when the restore reports at least
     * one changed setting key.
     */
    public static final NamespacedId SETTINGS_EDIT = new NamespacedId("com.rennerio.scadaops/settings.edit");

    private final GatewayService service;

    private final ResourceStore store;
    private final Clock clock;
    /**
     * The lazily built services below are volatile so that the lock-free fast path in each getter
     * never sees a half-built instance; they are only assigned inside synchronized(this).
     */
    private volatile HealthMonitor healthMonitor;
    private volatile ProjectReleases releases;

    /** One signal's read: the provider's result, or the failure code when it could not be read. */
    public record SignalRead(UUID signal, SignalProvider.ReadResult result, Failure.Code error) {}

    private volatile ModuleConsole moduleConsole;

    private volatile com.rennerio.scadaops.kernel.network.GatewayNetwork network;

    private volatile com.rennerio.scadaops.kernel.fleet.FleetStore fleetStore;

    private volatile com.rennerio.scadaops.kernel.fleet.Rollouts fleetRollouts;

    private volatile com.rennerio.scadaops.kernel.fleet.RolloutBackups fleetBackups;

    private volatile com.rennerio.scadaops.kernel.GatewayBackups gatewayBackups;

    /** Target locks shared by site restores and remote restores. */
    private final com.rennerio.scadaops.kernel.fleet.TargetLocks fleetLocks =
            new com.rennerio.scadaops.kernel.fleet.TargetLocks();

    private volatile com.rennerio.scadaops.kernel.fleet.FleetDiagnostics fleetDiagnostics;

    private volatile com.rennerio.scadaops.kernel.fleet.FleetInventory fleet;

    private volatile com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities
            migrationIdentities;

    private volatile com.rennerio.scadaops.kernel.migration.history.HistoryTransfers
            historyTransfers;

    /** The service session historical imports run under, reused while it stays open. */
    private volatile com.rennerio.scadaops.kernel.SessionAuthority.Session
            migrationHistorySession;

    private volatile com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover
            migrationCutover;

    private volatile InstallationSettings installationSettings;

    /** The probes an installation restore checks against; null where they are not available. */
    private volatile InstallationPreflight.Probes installationProbes;

    /**
     * Site restore over this host's own resources, secrets, configuration tables,
     * users and installation settings.
     */
    public com.rennerio.scadaops.kernel.fleet.SiteRestore siteRestore() {
        // The administration is looked up once per siteRestore call, and every writer method
        // delegates to this same instance for the life of the returned SiteRestore.
        com.rennerio.scadaops.kernel.ResourceAdministration admin = resources();
        com.rennerio.scadaops.kernel.fleet.SiteRestore.Writer writer =
                new com.rennerio.scadaops.kernel.fleet.SiteRestore.Writer() {
            @Override
            public com.rennerio.scadaops.kernel.ResourceAdministration.BatchOutcome apply(
                    com.rennerio.scadaops.sdk.Invocation invocation,
                    java.util.List<com.rennerio.scadaops.kernel.ResourceAdministration.WriteRequest> writes,
                    java.util.Set<java.util.UUID> restore) {
                return admin.apply(invocation, writes, restore);
            }

            @Override
            public void retire(com.rennerio.scadaops.sdk.Invocation invocation,
                          java.util.UUID id, com.rennerio.scadaops.sdk.Digest expected) {
                admin.retire(invocation, id, expected);
            }

            @Override
            public java.util.Set<com.rennerio.scadaops.sdk.NamespacedId> knownTypes(
                    com.rennerio.scadaops.sdk.Invocation invocation) {
                // The set keeps each type id once, even when several published types share one id.
                java.util.Set<com.rennerio.scadaops.sdk.NamespacedId> known = new java.util.HashSet<>();
                for (com.rennerio.scadaops.kernel.ExtensionRegistry.PublishedType type : admin.types(invocation)) {
                    known.add(type.type().typeId());
                }
                return known;
            }

            @Override
            public String passphrase() {
                // The same passphrase as the gateway's own backups.
                return gatewayBackups().passphrase();
            }

            @Override
            public void restoreSecrets(java.util.List<com.rennerio.scadaops.kernel.SecretStore.Exported> secrets) {
                // Secrets are restored one at a time in list order; if one restore throws, the
                // loop stops and nothing undoes the secrets already restored.
                for (com.rennerio.scadaops.kernel.SecretStore.Exported secret : secrets) {
                    service.secrets().restore(secret);
                }
            }

            @Override
            public java.util.Map<String, Integer> restoreTables(com.fasterxml.jackson.databind.JsonNode tables,
                                       java.util.UUID keepUser) {
                // keepUser is passed through unchanged to ConfigurationTables.restore, along with
                // this service's database.
                return com.rennerio.scadaops.kernel.ConfigurationTables.restore(
                        service.database(), tables, keepUser);
            }

            @Override
            public java.util.Map<String, com.rennerio.scadaops.kernel.fleet.SiteRestore.UserAccess> currentUsers() {
                java.util.Map<String, com.rennerio.scadaops.kernel.fleet.SiteRestore.UserAccess> out =
                        new java.util.HashMap<>();
                // The map is keyed by username, so if two users share a username the one listed
                // later replaces the earlier one.
                for (com.rennerio.scadaops.kernel.UserDirectory.User u : service.users().list()) {
                    out.put(u.username(),
                            new com.rennerio.scadaops.kernel.fleet.SiteRestore.UserAccess(
                                    u.enabled(), roleNamesOf(u.roles())));
                }
                return out;
            }

            @Override
            public com.fasterxml.jackson.databind.JsonNode installationPlan(
                    com.fasterxml.jackson.databind.JsonNode backup) {
                return InstallationBackup.plan(installationSettings(), backup);
            }

            @Override
            public com.fasterxml.jackson.databind.JsonNode restoreInstallation(
                    com.fasterxml.jackson.databind.JsonNode backup,
                    com.rennerio.scadaops.sdk.Invocation invocation) {
                // The volatile field is copied into a local so that the null check and the call
                // below use the same Probes object.
                InstallationPreflight.Probes probes = installationProbes;
                // Without probes the restore fails as UNAVAILABLE before
                // InstallationBackup.restore is called, so no settings are written.
                if (probes == null) {
                    throw new com.rennerio.scadaops.sdk.Failure(
                            com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                            "The installation settings cannot be checked here");
                }
                try {
                    com.fasterxml.jackson.databind.node.ObjectNode result =
                            InstallationBackup.restore(installationSettings(), backup,
                                    probes, invocation.actorId(), actorName(invocation.actorId()));
                    // The audit record and the health re-evaluation happen only when "changed"
                    // holds entries; a missing "changed" field counts as empty. For example,
                    // changed ["a","b"] is recorded as "restored from a backup: a, b".
                    if (!result.path("changed").isEmpty()) {
                        java.util.List<String> keys = new java.util.ArrayList<>();
                        result.path("changed").forEach(k -> keys.add(k.asText()));
                        service.record(invocation, SETTINGS_EDIT, "succeeded",
                                installationAudit("restored from a backup: "
                                        + String.join(", ", keys), null));
                        evaluateHealthQuietly();
                    }
                    return result;
                } catch (java.io.IOException ex) {
                    throw new com.rennerio.scadaops.sdk.Failure(
                            com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                            "The installation settings could not be written");
                }
            }
        };
        // The secret-existence check, local gateway id, authorization and audit recording are
        // passed as method references, so they are evaluated at each use, not when siteRestore is
        // built.
        return new com.rennerio.scadaops.kernel.fleet.SiteRestore(
                fleetBackups(), store, writer,
                id -> service.secrets().exists(id),
                this::localGatewayId,
                this::authorizeHost, service::record, fleetLocks);
    }

    /**
     * Restores on remote gateways, reached through the project publisher.
     */
    public com.rennerio.scadaops.kernel.fleet.RemoteRestore fleetRestore() {
        // The publisher is looked up once and captured by all three remote calls of the returned
        // RemoteRestore.
        ProjectPublisher publisher = publisher();
        com.rennerio.scadaops.kernel.fleet.RemoteRestore.Remote remote =
                new com.rennerio.scadaops.kernel.fleet.RemoteRestore.Remote() {
            @Override
            public com.fasterxml.jackson.databind.JsonNode backups(
                    com.rennerio.scadaops.sdk.Invocation invocation, java.util.UUID targetId) {
                return publisher.remoteBackups(invocation, targetId);
            }

            @Override
            public com.fasterxml.jackson.databind.JsonNode plan(
                    com.rennerio.scadaops.sdk.Invocation invocation,
                    java.util.UUID targetId, java.util.UUID backupId) {
                return publisher.remoteRestorePlan(invocation, targetId, backupId);
            }

            @Override
            public com.fasterxml.jackson.databind.JsonNode restore(
                    com.rennerio.scadaops.sdk.Invocation invocation,
                    java.util.UUID targetId, java.util.UUID backupId, String planDigest) {
                return publisher.remoteRestore(invocation, targetId, backupId, planDigest);
            }
        };
        // The same fleetLocks instance is passed here as in siteRestore, and receipts are saved
        // through fleetStore().
        return new com.rennerio.scadaops.kernel.fleet.RemoteRestore(
                remote, fleetStore()::saveReceipt, service::record, fleetLocks, clock);
    }

    /**
     * Whether the project has a release with this version number.
     */
    private boolean released(
            com.rennerio.scadaops.sdk.Invocation invocation, java.util.UUID projectId, String version) {
        // The version is compared as the decimal text of the release number, so "7" matches
        // release 7 while "07" or " 7" never match.
        for (ProjectReleases.Release release : releases().releases(invocation, projectId)) {
            if (Integer.toString(release.version()).equals(version)) return true;
        }
        return false;
    }

    /** Starts the rollout supervisor. */
    public void startFleetRollouts() {
        // The supervisor gets a one-second period; fleetRollouts() builds the supervisor if it
        // does not exist yet.
        fleetRollouts().start(java.time.Duration.ofSeconds(1));
    }

    /** Stops the rollout supervisor, if one was built. */
    public void stopFleetRollouts() {
        com.rennerio.scadaops.kernel.fleet.Rollouts current;
        // Only the field read happens under the lock; close runs outside it so other synchronized
        // getters are not blocked while the supervisor shuts down.
        synchronized (this) {
            current = fleetRollouts;
        }
        if (current != null) {
            current.close();
        }
    }

    /** The labels of the distribution targets, keyed by inventory id; the first
     *  labelled target of an id wins, and unknown ids get no labels. */
    public java.util.function.Function<String, java.util.Map<String, String>>
            fleetLabels() {
        // The map is filled once per fleetLabels call, so the returned function answers from the
        // targets as they stood at that moment and does not see later changes.
        java.util.Map<String, java.util.Map<String, String>> byEntry = new java.util.HashMap<>();
        for (com.rennerio.scadaops.kernel.fleet.FleetTarget entry :
                fleetDistribution().targets()) {
            // Targets without an inventory id or with no labels are skipped, so they never shadow
            // a later labelled target with the same id.
            if (entry.inventoryId() != null && !entry.labels().isEmpty()) {
                byEntry.putIfAbsent(entry.inventoryId(), entry.labels());
            }
        }
        // An unknown id gets an immutable empty map, never null.
        return id -> byEntry.getOrDefault(id, java.util.Map.of());
    }

    /**
     * The fleet diagnostics over the inventory, the gateway links and this
     * host's own diagnostic, built once.
     */
    public com.rennerio.scadaops.kernel.fleet.FleetDiagnostics fleetDiagnostics() {
        // Fast path: once built, the instance is returned without taking the lock.
        com.rennerio.scadaops.kernel.fleet.FleetDiagnostics current = fleetDiagnostics;
        if (current != null) return current;
        synchronized (this) {
            // The field is checked again under the lock because another thread may have built the
            // diagnostics while this one waited.
            if (fleetDiagnostics == null) {
                fleetDiagnostics = new com.rennerio.scadaops.kernel.fleet.FleetDiagnostics(
                        clock, fleet(), this::fleetSources, this::localDiagnostics,
                        this::fetchDiagnostics);
            }
            return fleetDiagnostics;
        }
    }

    /** This site's diagnostic, signed with the gateway's network identity. */
    public com.fasterxml.jackson.databind.node.ObjectNode siteDiagnostics() {
        // The identity is fetched here for signing; localDiagnostics fetches it again for the
        // gateway id and name.
        com.rennerio.scadaops.kernel.network.NetworkIdentity identity = network().identity();
        return com.rennerio.scadaops.kernel.fleet.SiteDiagnostics.sign(
                localDiagnostics(), identity);
    }

    private com.fasterxml.jackson.databind.node.ObjectNode localDiagnostics() {
        com.rennerio.scadaops.kernel.network.NetworkIdentity identity = network().identity();
        // Up to 50 log entries at WARNING level are taken from the shared log buffer for the
        // diagnostic.
        java.util.List<com.rennerio.scadaops.kernel.LogBuffer.Entry> log =
                com.rennerio.scadaops.kernel.LogBuffer.shared().query(
                        0L, 0L, java.util.logging.Level.WARNING, null, null, 50).entries();
        return com.rennerio.scadaops.kernel.fleet.SiteDiagnostics.build(
                identity.gatewayId(), identity.name(), diagnosticsModules(),
                healthMonitor().latest(), log, clock.instant());
    }

    /**
     * The module console's list for the diagnostic; when it cannot be read the
     * failure is logged and an empty object is used instead.
     */
    private com.fasterxml.jackson.databind.JsonNode diagnosticsModules() {
        try {
            // The module list is read under a host invocation with READ and a ten-second limit.
            return moduleConsole().list(hostInvocation(
                    com.rennerio.scadaops.kernel.ModuleConsole.READ,
                    java.time.Duration.ofSeconds(10)));
        } catch (com.rennerio.scadaops.sdk.Failure ex) {
            System.getLogger(WebBackend.class.getName()).log(
                    System.Logger.Level.WARNING, "Modules left out of the diagnostics", ex);
            // Falling back to an empty object keeps a module-console failure from failing the
            // whole diagnostic.
            return com.rennerio.scadaops.kernel.http.WireJson.object();
        }
    }

    /** Asks the peer behind one gateway link for its diagnostic. */
    private com.fasterxml.jackson.databind.JsonNode fetchDiagnostics(java.util.UUID linkId) {
        // Channels are scanned in order, and only LinkChannel instances whose link id equals
        // linkId are used; the first match is called.
        for (com.rennerio.scadaops.kernel.network.PeerChannel channel : network().channels()) {
            if (channel instanceof com.rennerio.scadaops.kernel.network.LinkChannel link
                    && link.linkId().equals(linkId)) {
                return callLink(link, "fleet.diagnostics");
            }
        }
        // Reached when no current link has this id, for example when the link was removed after
        // the sources were listed.
        throw new com.rennerio.scadaops.sdk.Failure(
                com.rennerio.scadaops.sdk.Failure.Code.NOT_FOUND,
                "The gateway link no longer exists");
    }

    /** One service call on a link, awaited briefly. */
    private static com.fasterxml.jackson.databind.JsonNode callLink(
            com.rennerio.scadaops.kernel.network.LinkChannel link, String op) {
        try {
            // The call is given five seconds and the future is awaited for six, so the link's own
            // limit is normally reached first. The result is cast to JsonNode, and any other
            // result type fails with a ClassCastException.
            return (com.fasterxml.jackson.databind.JsonNode) link.call(op,
                    com.rennerio.scadaops.kernel.http.WireJson.object(),
                    com.rennerio.scadaops.kernel.network.Caller.system("FLEET"),
                    java.time.Duration.ofSeconds(5)).get(6, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // The interrupt flag is set again before failing, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CANCELED, "Interrupted");
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException ex) {
            // Execution failures and timeouts both become UNAVAILABLE; String.valueOf turns a null
            // message into the text "null" instead of throwing.
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                    String.valueOf(ex.getMessage()));
        }
    }

    /**
     * The fleet audit for a target or rollout, with actor ids resolved to user
     * names where the caller may list users.
     */
    public com.fasterxml.jackson.databind.node.ArrayNode fleetAudit(
            com.rennerio.scadaops.sdk.Invocation invocation, String targetId,
            String rolloutId, int limit) {
        // The invocation is checked against the clock before any user or audit data is read.
        invocation.check(clock);
        java.util.Map<String, String> names = new java.util.HashMap<>();
        // If users cannot be listed, the names map stays empty and names::get yields null for
        // every actor, so entries keep raw ids.
        try {
            for (com.rennerio.scadaops.kernel.UserDirectory.User user :
                    users(invocation)) {
                names.put(user.id().toString(), user.username());
            }
        } catch (com.rennerio.scadaops.sdk.Failure ignored) {
            // Without access to the users the actors stay unnamed.
        }
        // FleetAudit pages through the audit with the callback; the fifth audit argument is always
        // null here.
        return com.rennerio.scadaops.kernel.fleet.FleetAudit.query(
                (before, size, prefix) -> audit(invocation, before, size,
                        prefix, null),
                targetId, rolloutId, limit, names::get);
    }

    /**
     * This site's report, signed with the gateway's network identity.
     */
    public com.fasterxml.jackson.databind.node.ObjectNode siteReport() {
        com.rennerio.scadaops.kernel.network.NetworkIdentity identity = network().identity();
        return com.rennerio.scadaops.kernel.fleet.SiteReport.sign(
                localReport(), identity);
    }

    /** The unsigned site report: identity, environment, host version, modules
     *  and current health. */
    private com.fasterxml.jackson.databind.node.ObjectNode localReport() {
        // Same fallback as diagnosticsModules: a module-console failure is logged and the report
        // goes out with an empty modules object.
        com.rennerio.scadaops.kernel.network.NetworkIdentity identity = network().identity();
        com.fasterxml.jackson.databind.JsonNode modules;
        try {
            modules = moduleConsole().list(hostInvocation(
                    com.rennerio.scadaops.kernel.ModuleConsole.READ,
                    java.time.Duration.ofSeconds(10)));
        } catch (com.rennerio.scadaops.sdk.Failure ex) {
            System.getLogger(WebBackend.class.getName()).log(
                    System.Logger.Level.WARNING, "Modules left out of the site report", ex);
            modules = com.rennerio.scadaops.kernel.http.WireJson.object();
        }
        // The report combines the current environment's name, the host's gateway version, the
        // module list and the latest health result, stamped with the clock's current instant.
        return com.rennerio.scadaops.kernel.fleet.SiteReport.build(
                identity.gatewayId(), identity.name(), environments().current().name(),
                com.rennerio.scadaops.kernel.GatewayVersion.HOST.toString(),
                modules, healthMonitor().latest(), clock.instant());
    }

    public com.rennerio.scadaops.kernel.fleet.FleetInventory fleet() {
        com.rennerio.scadaops.kernel.fleet.FleetInventory current = fleet;
        if (current != null) return current;
        synchronized (this) {
            if (fleet == null) {
                // The inventory gets its peer sources and this host's unsigned report as
                // suppliers, so both are re-evaluated whenever the inventory asks, not captured
                // now.
                fleet = new com.rennerio.scadaops.kernel.fleet.FleetInventory(
                        clock, this::fleetSources, this::localReport, fleetStore());
            }
            return fleet;
        }
    }

    /** One source per gateway link, each fetching that peer's report on demand. */
    private java.util.Collection<com.rennerio.scadaops.kernel.fleet.FleetInventory.Source>
    fleetSources() {
        java.util.List<com.rennerio.scadaops.kernel.fleet.FleetInventory.Source> sources =
                new java.util.ArrayList<>();
        for (com.rennerio.scadaops.kernel.network.PeerChannel channel : network().channels()) {
            // Each link's state name and peer fingerprint are captured when the sources are
            // listed, while the report itself is fetched only when the source's supplier runs.
            if (channel instanceof com.rennerio.scadaops.kernel.network.LinkChannel link) {
                sources.add(new com.rennerio.scadaops.kernel.fleet.FleetInventory.Source(
                        link.linkId(), link.name(),
                        link.state().name(), link.config().peerFingerprint(),
                        () -> fetchReport(link)));
            }
        }
        return sources;
    }

    /** One peer's report, awaited briefly. */
    private static com.fasterxml.jackson.databind.JsonNode fetchReport(
            com.rennerio.scadaops.kernel.network.LinkChannel link) {
        try {
            // Same bounded call as callLink, with the "fleet.report" operation.
            return (com.fasterxml.jackson.databind.JsonNode) link.call("fleet.report",
                            com.rennerio.scadaops.kernel.http.WireJson.object(),
                            com.rennerio.scadaops.kernel.network.Caller.system("FLEET"),
                            java.time.Duration.ofSeconds(5))
                    .get(6, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.CANCELED, "Interrupted");
        } catch (java.util.concurrent.ExecutionException
                 | java.util.concurrent.TimeoutException ex) {
            throw new com.rennerio.scadaops.sdk.Failure(
                    com.rennerio.scadaops.sdk.Failure.Code.UNAVAILABLE,
                    String.valueOf(ex.getMessage()));
        }
    }

    /** The migration identity registry on the database, built once. */
    public com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities
    migrationIdentities() {
        com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities current = migrationIdentities;
        if (current != null) return current;
        synchronized (this) {
            if (migrationIdentities == null) {
                // The registry uses the resource administration, a Postgres store over this
                // service's database, the audit recorder and the clock.
                migrationIdentities = new com.rennerio.scadaops.kernel.migration.identity.MigrationIdentities(
                        resources(),
                        new com.rennerio.scadaops.kernel.migration.identity.PostgresMigrationStore(
                                service.database()),
                        service::record, clock);
            }
            return migrationIdentities;
        }
    }

    /** The historical-data transfers on the database, built once. */
    public com.rennerio.scadaops.kernel.migration.history.HistoryTransfers historyTransfers() {
        com.rennerio.scadaops.kernel.migration.history.HistoryTransfers current = historyTransfers;
        if (current != null) return current;
        synchronized (this) {
            if (historyTransfers == null) {
                // The transfers reach the rest of the gateway through a BackendGateway wrapping
                // this backend.
                historyTransfers = new com.rennerio.scadaops.kernel.migration.history.HistoryTransfers(
                        new com.rennerio.scadaops.kernel.migration.history.BackendGateway(this),
                        new com.rennerio.scadaops.kernel.migration.history.TransferStore.Postgres(
                                service.database()),
                        clock);
            }
            return historyTransfers;
        }
    }

    /** An invocation on the migration-history service session, valid for two
     *  minutes; the session is opened again once it has closed. */
    public Invocation migrationHistoryInvocation() {
        com.rennerio.scadaops.kernel.SessionAuthority.Session session;
        // The session is checked and replaced under the lock, so concurrent callers share one
        // session and at most one caller opens a new one after it closes.
        synchronized (this) {
            session = migrationHistorySession;
            // A new session is opened when none exists yet or the previous one is no longer open.
            if (session == null || !session.open()) {
                session = hostServiceSession("migration-history",
                        java.util.Set.of("history.write", "history.query", "history.read",
                                "models.read", "signals.read", "resources.read", "sql.query"));
                migrationHistorySession = session;
            }
        }
        // Binding runs outside the lock; each invocation gets a fresh random id, an expiry two
        // minutes from the clock's current instant, and a cancellation check that always answers
        // false.
        return session.bind(java.util.UUID.randomUUID(),
                clock.instant().plus(java.time.Duration.ofMinutes(2)), () -> false).invocation();
    }

    /** Records one historical-import action in the audit. */
    public void auditMigrationHistory(Invocation invocation, com.rennerio.scadaops.sdk.NamespacedId action,
                                  String outcome, Map<String, String> details) {
        // The record goes straight to the service audit; outcome and details are not checked here.
        service.record(invocation, action, outcome, details);
    }

    /**
     * The signal cutover, built once: records on the database when there is
     * one and in memory otherwise, with comparison reads under their own
     * service session.
     */
    public com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover migrationCutover() {
        com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover current = migrationCutover;
        if (current != null) return current;
        synchronized (this) {
            if (migrationCutover == null) {
                // The comparison session is opened once, when the cutover is built, and is never
                // replaced by this code; each read binds a new 30-second invocation on it.
                com.rennerio.scadaops.kernel.SessionAuthority.Session comparison =
                        hostServiceSession("migration-comparison", java.util.Set.of("signals.read"));
                java.util.function.Supplier<com.rennerio.scadaops.sdk.Invocation> reader =
                        () -> comparison.bind(java.util.UUID.randomUUID(),
                                clock.instant().plus(java.time.Duration.ofSeconds(30)), () -> false)
                                .invocation();
                // When the service has no database, cutover records are kept in the in-memory
                // store instead of Postgres.
                com.rennerio.scadaops.kernel.migration.cutover.CutoverRecords.Store records =
                        service.database() == null
                                ? com.rennerio.scadaops.kernel.migration.cutover.CutoverRecords.memory()
                                : new com.rennerio.scadaops.kernel.migration.cutover.CutoverRecords.Postgres(
                                        service.database());
                // Comparison reads run through comparisonRead with a fresh reader invocation per
                // call, and cutoverInvocation supplies invocations for the cutover's own actions.
                migrationCutover = new com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover(
                        records, service.cutoverAuthority(),
                        signals -> comparisonRead(reader.get(), signals),
                        this::deviceTagBindings, new CutoverInFlight(),
                        this::authorizeHost, service::record, this::cutoverInvocation, clock);
            }
            return migrationCutover;
        }
    }

    /** Starts the cutover's periodic work. */
    public void startMigrationCutover() {
        // migrationCutover() builds the cutover if needed, then starts it with a one-second
        // period.
        migrationCutover().start(java.time.Duration.ofSeconds(1));
    }

    public void stopMigrationCutover() {
        com.rennerio.scadaops.kernel.migration.cutover.MigrationCutover current;
        // As in stopFleetRollouts, the field is read under the lock and close runs outside it;
        // nothing happens if the cutover was never built.
        synchronized (this) { current = migrationCutover; }
        if (current != null) current.close();
    }

    /** An invocation for the cutover, allowed to read signals and approve
     *  commands, valid for one minute. */
    private Invocation cutoverInvocation() {
        // A new service session is opened on every call, unlike migrationHistoryInvocation, which
        // reuses an open session.
        return hostServiceSession("migration-cutover", java.util.Set.of("signals.read", "commands.approve"))
                .bind(java.util.UUID.randomUUID(),
                        clock.instant().plus(java.time.Duration.ofMinutes(1)), () -> false)
                .invocation();
    }

    /** Reads the signals in chunks of 256 and reduces each read to a comparison
     *  reading. */
    private Map<java.util.UUID, com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading>
    comparisonRead(Invocation invocation,
                                java.util.Collection<java.util.UUID> signals) {
        Map<java.util.UUID, com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading> out =
                new HashMap<>();
        // Copying into a list gives indexed access for the chunking; List.copyOf throws a
        // NullPointerException if any signal id is null.
        java.util.List<java.util.UUID> all = java.util.List.copyOf(signals);
        // One workspace serves every chunk and is closed once all chunks are read, including when
        // a read throws.
        try (Workspace workspace = workspace()) {
            // With 600 signals the chunks are [0,256), [256,512) and [512,600); Math.min keeps the
            // last chunk inside the list.
            for (int from = 0; from < all.size();
                 from += 256) {
                java.util.List<java.util.UUID> chunk = all.subList(
                        from, Math.min(all.size(),
                                from + 256));
                for (SignalRead read : readSignals(invocation, workspace, chunk)) {
                    // Duplicate ids in the input are all read, and the last reading for an id
                    // replaces the earlier ones.
                    out.put(read.signal(), comparisonReading(read));
                }
            }
        }
        return out;
    }

    /** One signal read, reduced to its value, its time (source time, else
     *  receive time) and whether it is usable: not of bad quality and not
     *  missing. */
    private static com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading comparisonReading(
            SignalRead read) {
        // A read with no result, for example one that failed with an error code, or a result
        // without a sample, gives an unusable reading.
        if (read.result() == null || read.result().sample() == null) {
            return com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading.unusable();
        }
        com.rennerio.scadaops.sdk.data.Sample sample = read.result().sample();
        // A sample is usable only when its quality is not BAD and it has a value that is not
        // MISSING; an uncertain-quality sample still counts as usable.
        boolean usable = sample.quality().severity()
                        != com.rennerio.scadaops.sdk.data.Quality.Severity.BAD
                && sample.value() != null
                && sample.value().type()
                        != com.rennerio.scadaops.sdk.data.TypedValue.Kind.MISSING;
        // The source time is preferred; the receive time is used only when the source time is
        // null.
        java.time.Instant time = sample.sourceTime() != null
                ? sample.sourceTime() : sample.receiveTime();
        return new com.rennerio.scadaops.kernel.migration.cutover.ComparisonStats.Reading(
                sample.value(), time, usable);
    }

    /**
     * Every device-sourced tag's connection, read page by page from the
     * resource store.
     */
    private java.util.Map<java.util.UUID, java.util.UUID> deviceTagBindings() {
        java.util.Map<java.util.UUID, java.util.UUID> bindings = new java.util.HashMap<>();
        // Pages are fetched after the last resource id seen, 1,000 at a time.
        final int pageSize = 1_000;
        com.rennerio.scadaops.sdk.NamespacedId tag =
                new com.rennerio.scadaops.sdk.NamespacedId("com.rennerio.scadaops.tags/tag");
        java.util.UUID after = null;
        while (true) {
            java.util.List<ResourceStore.Listed> page =
                    store.list(tag, null, after, pageSize, false);
            for (ResourceStore.Listed listed : page) {
                deviceTagBinding(listed.revision(), bindings);
            }
            // A short page ends the walk. With 2,000 tags, two full pages are read and a third,
            // empty query returns the result.
            if (page.size() < pageSize) return bindings;
            // The next page starts after the last listed resource id, so the order of the store's
            // listing decides which tags come next.
            after = page.getLast().revision().content().resourceId();
        }
    }

    /** Adds one tag's connection when the tag is live and device-sourced; a body
     *  that does not parse is skipped. */
    private static void deviceTagBinding(ResourceRevision head,
                                         java.util.Map<java.util.UUID, java.util.UUID> bindings) {
        // Retired tags bind nothing, even if their body still names a device connection.
        if (head.retired()) return;
        try {
            com.fasterxml.jackson.databind.JsonNode source =
                    com.rennerio.scadaops.kernel.CanonicalJson
                            .object(head.content().bodyJson()).path("source");
            // Only a source whose kind is exactly "DEVICE" is bound; a missing source or kind
            // never matches.
            if (!"DEVICE".equals(source.path("kind").asText())) return;
            // A missing or malformed connectionId makes UUID.fromString throw, so that tag is
            // skipped. A tag that appears twice keeps its last connection.
            bindings.put(head.content().resourceId(),
                    java.util.UUID.fromString(source.path("connectionId").asText()));
        } catch (RuntimeException ignored) {
            // A malformed tag binds nothing.
        }
    }
}
