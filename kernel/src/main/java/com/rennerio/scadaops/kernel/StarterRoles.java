/*
 * Builds the three default roles as grants of namespaced permission ids, each scoped to all
 * resources, and returns only those whose name is not already taken. Operator and Engineer
 * reference the Viewer role's id instead of repeating its read actions.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/** The three built-in starter roles: viewer, operator, engineer. */
final class StarterRoles {
    private StarterRoles() {}

    /**
     * Read-only actions; Operator and Engineer don't list these and instead both reference the
     * Viewer's id.
     */
    static final List<String> VIEWER = List.of(
            "service.read", "resources.read", "connections.read", "signals.read", "models.read",
            "history.read", "history.query", "alarms.read", "alarms.journal", "pipelines.read",
            "scripts.read", "sql.query", "workflows.read", "reports.read");

    static final List<String> OPERATOR = List.of(
            "signals.write", "alarms.acknowledge", "alarms.shelve", "commands.approve", "scripts.run", "sql.update",
            "workflows.run", "workflows.operate");

    static final List<String> ENGINEER = List.of(
            "metrics.read", "signals.write", "alarms.acknowledge", "alarms.shelve", "alarms.import",
            "alarms.notification.test", "alarms.notification.admin", "resources.edit",
            "connections.write", "secrets.write", "settings.read", "logs.read", "diagnostics.read", "modules.read",
            "history.write", "history.admin", "pipelines.run", "pipelines.test", "pipelines.replay", "scripts.run",
            "sessions.message", "sql.update", "workflows.run", "workflows.operate", "reports.run", "simulation.run",
            "fleet.rollout", "migration.cutover",
            "objects.use", "mqtt.use", "kafka.use", "nats.use", "ai.use", "mcp.use", "agents.use");

    /**
     * Prefixes each action with the namespace, so "alarms.shelve" becomes
     * "com.rennerio.scadaops/alarms.shelve" with Scope.ALL; order follows the input list.
     */
    static List<Roles.RoleGrant> grants(List<String> actions) {
        List<Roles.RoleGrant> out = new ArrayList<>();
        for (String a : actions) {
            out.add(new Roles.RoleGrant(new NamespacedId("com.rennerio.scadaops/" + a), Roles.Scope.ALL));
        }
        return out;
    }

    /** Built-in roles whose name key is not already present among the existing roles. */
    static List<Roles.Role> roles(Collection<Roles.Role> existing) {
        List<Roles.Role> out = new ArrayList<>();
        // Kept so both later roles name this same id; an existing Viewer's id is reused, else a fresh one is made.
        java.util.UUID viewer = existing.stream()
                .filter(e -> Roles.nameKey(e.name()).equals(Roles.nameKey("Viewer")))
                .map(e -> e.id())
                .findFirst()
                .orElseGet(java.util.UUID::randomUUID);
        out.add(new Roles.Role(viewer, "Viewer",
                "Sees tags, alarms, history, status and configuration; changes nothing.",
                false, false, grants(VIEWER), Set.of(), 1L));
        out.add(new Roles.Role(java.util.UUID.randomUUID(), "Operator",
                "Runs the plant from operator screens: writes tags, acknowledges and shelves alarms, approves writes.",
                false, false, grants(OPERATOR), Set.of(viewer), 1L));
        out.add(new Roles.Role(java.util.UUID.randomUUID(), "Engineer",
                "Builds and changes the configuration, projects, pipelines and reports.",
                false, false, grants(ENGINEER), Set.of(viewer), 1L));
        // Names are compared through Roles.nameKey on both sides; with no existing roles all three
        // come back, and if a Viewer already exists only Operator and Engineer remain.
        out.removeIf(r -> existing.stream()
                .anyMatch(e -> Roles.nameKey(e.name()).equals(Roles.nameKey(r.name()))));
        return out;
    }
}
