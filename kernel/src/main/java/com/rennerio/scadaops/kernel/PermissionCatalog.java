/*
 * Keeps one fixed list of gateway permissions, filled once by the static initializer, and builds
 * immutable catalogues keyed by permission id from it. A catalogue starts from host(), and each
 * withModule call returns a new catalogue with one module's declarations appended, leaving the
 * receiver untouched, so catalogues can be shared freely. Lookups accept a short gateway action or
 * a full id. Search filters the catalogue by words, and hostActions lists the gateway's short
 * names. Catalogue order is the order of the host calls in the static block, followed by modules
 * in the order they were added.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The gateway's permissions, and those modules declare for themselves.
 *
 * <p>A permission names an action. Its area is kept on the declaration so the
 * catalogue can be grouped by area for reading and looked up by action.
 */
public final class PermissionCatalog {
    /** What a permission covers beyond the action itself. */
    public enum Scope { NONE, TAGS, RESOURCES }

    /**
     * A declared permission. The compact constructor rejects a null id, moduleId, label or area
     * with a NullPointerException. It turns a null description into an empty text and a null scope
     * into Scope.NONE, and it stores resourceTypes as an unmodifiable copy, so later changes to
     * the caller's list do not reach the record.
     */
    public record Permission(NamespacedId id, String moduleId, String label,
                             String description, String area, Scope scope, List<String> resourceTypes) {
        public Permission {
            Objects.requireNonNull(id);
            Objects.requireNonNull(moduleId);
            Objects.requireNonNull(label);
            Objects.requireNonNull(area);
            description = description == null ? "" : description;
            scope = scope == null ? Scope.NONE : scope;
            // List.copyOf also throws if any element is null, so a resource type list with a null
            // entry fails construction.
            resourceTypes = resourceTypes == null ? List.of() : List.copyOf(resourceTypes);
        }

        /** The action without the gateway's namespace prefix. */
        public String shortName() {
            // The prefix test is on the id's text. An id whose text is
            // "com.rennerio.scadaops/alarms.read" gives "alarms.read", and a module id outside
            // that prefix comes back whole.
            return id.toString().startsWith("com.rennerio.scadaops/")
                    ? id.toString().substring("com.rennerio.scadaops/".length()) : id.toString();
        }
    }

    /**
     * Private and filled only during class initialisation, so after that it is read-only in
     * practice. Nothing here rejects a repeated action, and a repeat would be collapsed by host()
     * and hostActions().
     */
    private static final List<Permission> HOST = new ArrayList<>();

    /**
     * Most gateway entries use this overload, which gives Scope.NONE and no resource types.
     */
    private static void host(String action, String area, String label,
                             String description) {
        host(action, area, label, description, Scope.NONE);
    }

    private static void host(String action, String area, String label,
                             String description, Scope scope, String... resourceTypes) {
        // The gateway prefix is added here, so static entries give only the action. Every host
        // entry is owned by the gateway module id, which withModule never accepts from a module
        // because of its prefix check.
        HOST.add(new Permission(new NamespacedId("com.rennerio.scadaops/" + action),
                "com.rennerio.scadaops.gateway", label, description, area, scope, List.of(resourceTypes)));
    }

    static {
        // Tags and history.
        host("signals.read", "Tags", "Read tags",
                "See tags and their live values.", Scope.TAGS);
        // This and signals.read are the only gateway entries scoped to TAGS. Every other entry in
        // this block goes through the four-argument overload and so gets Scope.NONE.
        host("signals.write", "Tags", "Write tags",
                "Write values to tags, through the command service.", Scope.TAGS);
        host("models.read", "Tags", "Read types and instances",
                "See tag providers, folders, types, instances and the namespace.");
        // The area is kept exactly as written and search lowercases it, so "History" is found by
        // "history".
        host("history.read", "History", "Read history",
                "Read the stored history of tags.");
        host("history.query", "History", "Query history",
                "Run history queries, trends and calculations.");
        host("history.write", "History", "Write history",
                "Write values into history (backfills, imports and transfers).");
        host("history.admin", "History", "Manage history stores",
                "See history stores and run their export, archive and upload jobs.");
        host("history.maintain", "History", "Maintain history storage",
                "Delete, import, run retention and compress in history stores.");
        host("simulation.run", "Tags", "Run simulations",
                "Start and stop simulation runs for commissioning.");

        // Alarms.
        host("alarms.read", "Alarms", "See alarms",
                "See active alarms and their state.");
        host("alarms.journal", "Alarms", "Read the alarm journal",
                "Read the history of alarm events.");
        host("alarms.acknowledge", "Alarms", "Acknowledge alarms",
                "Acknowledge alarms, with a note when asked.");
        host("alarms.shelve", "Alarms", "Shelve alarms",
                "Shelve and unshelve alarms for a while.");
        host("alarms.import", "Alarms", "Import alarm history",
                "Import another system's alarm history into the journal.");
        host("alarms.notification.test", "Alarms", "Test notifications",
                "Send a test notification to a roster contact.");
        host("alarms.notification.admin", "Alarms", "Manage notification deliveries",
                "Resend or close deliveries whose outcome is unknown.");

        // Held commands.
        host("commands.approve", "Commands", "Approve writes",
                "Approve or deny writes held for a second person.");

        // Configuration.
        host("resources.read", "Configuration", "Read configuration",
                "See the configuration of connections, tags, projects and every other resource.");
        host("resources.edit", "Configuration", "Edit configuration",
                "Create, change and delete resources: connections, tags, projects, reports and the rest.");
        host("secrets.write", "Configuration", "Store secrets",
                "Store passwords and keys that configuration refers to.");

        // System administration.
        host("connections.read", "Connections", "See connections",
                "See device and service connections and their health.");
        host("connections.write", "Connections", "Act on connections",
                "Test, browse and act on connections.");
        host("settings.read", "System", "Read gateway settings",
                "See entitlements, trust and other gateway settings.");
        host("settings.edit", "System", "Change gateway settings",
                "Change gateway settings, licensing, landing pages and command policies.");

        // Scripts and SQL.
        host("scripts.read", "Scripts", "Read scripts",
                "See scripts and their runs.");
        host("scripts.run", "Scripts", "Run scripts",
                "Run script functions and timers by hand.");
        host("sessions.message", "Scripts", "Message console sessions",
                "Send messages to open console sessions (scripts do this).");
        host("sql.query", "SQL", "Run read queries",
                "Run named queries and look into databases.");
        host("sql.update", "SQL", "Run update queries",
                "Run named queries that change data (UPDATE and CALL).");

        // Pipelines and workflows.
        host("pipelines.read", "Pipelines", "See pipelines",
                "See pipelines, their runs and dead letters.");
        host("pipelines.run", "Pipelines", "Run pipelines",
                "Start pipelines by hand.");
        host("pipelines.test", "Pipelines", "Test pipelines",
                "Dry-run pipeline definitions.");
        host("pipelines.replay", "Pipelines", "Replay dead letters",
                "Replay messages a pipeline could not deliver.");
        host("pipelines.inspect", "Pipelines", "See pipeline payloads",
                "See pipeline payloads without redaction.");
        host("workflows.read", "Workflows", "See workflows",
                "See workflow charts and their instances.");
        host("workflows.run", "Workflows", "Start workflows",
                "Start and signal workflow instances.");
        host("workflows.operate", "Workflows", "Operate workflows",
                "Pause, cancel and reconcile workflow instances.");

        // Reports.
        host("reports.read", "Reports", "See reports",
                "See reports and their runs.");
        host("reports.run", "Reports", "Run and send reports",
                "Run, preview and re-deliver reports (including by e-mail).");

        // Service connections.
        host("objects.use", "Services", "Use object stores",
                "Use object-store connections through the gateway.");
        host("mqtt.use", "Services", "Use MQTT",
                "Use MQTT connections through the gateway.");
        host("kafka.use", "Services", "Use Kafka",
                "Use Kafka connections through the gateway.");
        host("nats.use", "Services", "Use NATS",
                "Use NATS connections through the gateway.");
        host("ai.use", "Services", "Use AI models",
                "Use AI model connections through the gateway.");
        host("mcp.use", "Services", "Use MCP tools",
                "Use the approved tools of MCP client connections.");

        // AI agents.
        host("agents.use", "Services", "Use agents",
                "Run the Pipeline and Modeling Agents and act on their proposals.");
        host("agents.admin", "Services", "Manage agents",
                "See and stop every person's agent runs.");

        // Diagnostics.
        host("service.read", "Status", "See gateway status",
                "See the gateway's status and health.");
        host("metrics.read", "Status", "See metrics",
                "See the gateway's metrics.");
        host("diagnostics.read", "Status", "Read diagnostics",
                "Read diagnostics of services, connections and modules.");
        host("logs.read", "Status", "Read logs",
                "Read the gateway's logs.");

        // Security.
        host("audit.read", "Security", "Read the audit trail",
                "Read who changed what and who acted on the plant.");
        host("users.read", "Security", "See users",
                "See users, their roles and their API keys.");
        host("users.edit", "Security", "Manage users",
                "Create, change and disable users and give them roles.");
        host("roles.read", "Security", "See roles and access",
                "See roles, zones, who can do what, and a person's effective access.");
        host("roles.edit", "Security", "Manage roles and zones",
                "Create, change and delete roles and zones.");
        host("certificates.manage", "Security", "Manage certificates",
                "Change the gateway's own certificates.");

        // Modules.
        host("modules.read", "Modules", "See modules",
                "See installed modules and their state.");
        host("modules.install", "Modules", "Install modules",
                "Install and upgrade modules.");
        host("modules.remove", "Modules", "Remove modules",
                "Remove modules.");
        host("modules.trust", "Modules", "Trust module publishers",
                "Trust or distrust module publishers.");
        host("deployments.activate", "Modules", "Activate deployments",
                "Activate a new set of modules.");
        host("deployments.recover", "Modules", "Recover deployments",
                "Recover a deployment that failed.");

        // Recovery, availability and rollout.
        host("service.restart", "System", "Restart the gateway",
                "Restart the gateway service.");
        host("desktop.publish", "System", "Publish desktop releases",
                "Upload and remove the desktop app's installers and signed update manifests, which stations install.");
        host("redundancy.manage", "System", "Manage redundancy",
                "Change redundancy and fail over.");
        host("fleet.rollout", "System", "Roll out to the fleet",
                "Run staged rollouts and the backups taken before them.");
        host("migration.cutover", "System", "Cut over from another system",
                "Run coexistence comparisons and staged cutover.");
    }

    /**
     * Keyed by full id, with gateway entries first and then each added module's entries in
     * declaration order, because every map built here is a LinkedHashMap.
     */
    private final Map<NamespacedId, Permission> byId;

    private PermissionCatalog(Map<NamespacedId, Permission> byId) {
        // The map passed in is always a fresh local map from host() or withModule, so this
        // read-only view has no other writer.
        this.byId = Collections.unmodifiableMap(byId);
    }

    /**
     * Builds a new catalogue on every call. If an action were repeated, put would keep its first
     * position but take the later record.
     */
    public static PermissionCatalog host() {
        Map<NamespacedId, Permission> map = new LinkedHashMap<>();
        for (Permission p : HOST) map.put(p.id(), p);
        return new PermissionCatalog(map);
    }

    /**
     * Adds a module's own permissions. Each must name that module, none may be
     * a gateway permission, and no id may be declared twice.
     */
    public PermissionCatalog withModule(String moduleId, List<Permission> declared) {
        // Works on a copy, so a Failure thrown partway through leaves this catalogue unchanged and
        // returns no partial catalogue.
        Map<NamespacedId, Permission> map = new LinkedHashMap<>(byId);
        for (Permission p : declared) {
            // The module id must match exactly. A module passing another module's id for any entry
            // fails the whole call.
            if (!p.moduleId().equals(moduleId)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "A module declares only its own permissions");
            }
            // This tests the prefix, not membership in HOST, so even an unused action under the
            // gateway namespace is refused.
            if (p.id().toString().startsWith("com.rennerio.scadaops/")) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "A module cannot declare a gateway permission");
            }
            // putIfAbsent catches a clash with the gateway, with a module added earlier, or with
            // an entry earlier in the same list. For example, listing one id twice fails on the
            // second entry with CONFLICT, and the first entry is not kept.
            if (map.putIfAbsent(p.id(), p) != null) {
                throw new Failure(Failure.Code.CONFLICT,
                        "Permission " + p.id() + " is declared twice");
            }
        }
        return new PermissionCatalog(map);
    }

    public List<Permission> all() {
        // Returns a snapshot in catalogue order. Callers cannot change the catalogue through it.
        return List.copyOf(byId.values());
    }

    /** Accepts a short name or a full id. */
    public Permission get(String name) {
        if (name == null) return null;
        // A name with a slash is taken as a full id. Otherwise the gateway prefix is added, so
        // "alarms.read" looks up "com.rennerio.scadaops/alarms.read", while a module's
        // permission must be asked for by its full id.
        String full = name.contains("/") ? name : "com.rennerio.scadaops/" + name;
        try {
            return byId.get(new NamespacedId(full));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public Permission require(String name) {
        // Turns every null from get, including a null name, into an INVALID_CONFIGURATION Failure
        // that quotes the name as given.
        Permission p = get(name);
        if (p == null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No permission " + name);
        }
        return p;
    }

    /** Search by label, description, id and area; every word must match. */
    public List<Permission> search(String query) {
        // A null or blank query filters nothing and returns the whole catalogue.
        if (query == null || query.isBlank()) return all();
        // Lowercases, trims and splits on runs of whitespace, so "  Alarm   JOURNAL " becomes
        // ["alarm", "journal"].
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Permission> out = new ArrayList<>();
        for (Permission p : byId.values()) {
            String text = (p.label() + " " + p.description() + " " + p.id()
                    + " " + p.area()).toLowerCase(Locale.ROOT);
            boolean all = true;
            // Each word is a plain substring test against the combined text. "alarm journal"
            // matches alarms.journal, whose label holds both words, but not alarms.read, which
            // lacks "journal". Partial words also match, so "read" hits every id ending in
            // ".read".
            for (String w : words) if (!text.contains(w)) all = false;
            if (all) out.add(p);
        }
        return out;
    }

    /** The short names of the gateway's own actions. */
    static Set<String> hostActions() {
        // Uses a TreeSet, so the names come back sorted and deduplicated. Only gateway entries are
        // included, never module declarations.
        Set<String> out = new TreeSet<>();
        for (Permission p : HOST) out.add(p.shortName());
        return out;
    }
}
