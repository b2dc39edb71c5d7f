/*
 * Turns a server's resource status and optional load figures into one health entry whose id is the
 * connection id with the server prefix in front. The state is mapped to a health state, the reason
 * text depends on that state, and load becomes three budgets comparing use with limits. A stopped
 * or other unmapped state yields null so no entry is made.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.health.ContributedService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Mapping of one OPC UA server into a health contribution. */
final class ServerHealth {

    /** Prefix of this provider's ids. */
    static final String PREFIX = "server.";

    /** Session/subscription/monitored-item load against the server limits. */
    record Load(long sessions, long maxSessions, long subscriptions,
                long maxSubscriptions, long monitoredItems, long maxMonitoredItems) {
    }

    /**
     * Static helpers only; never instantiated.
     */
    private ServerHealth() {
    }

    static String id(UUID connectionId) {
        return PREFIX + connectionId;
    }

    /** {@code null} for states that have no health mapping, such as a stopped server. */
    static ContributedService of(
            UUID connectionId, String serverName, ResourceStatus status, Load load) {
        ContributedService.State state = switch (status.state()) {
            case RUNNING -> ContributedService.State.READY;
            case DEGRADED -> ContributedService.State.DEGRADED;
            case STARTING -> ContributedService.State.ALIVE;
            case FAILED -> ContributedService.State.DOWN;
            // Any state not listed here, such as a stopped server, gives null rather than a
            // guessed health state.
            default -> null;
        };
        if (state == null) {
            return null;
        }
        return new ContributedService(id(connectionId), "OPC UA server " + serverName,
                state, reason(status, load), status.since(),
                budgets(load), "device-connection");
    }

    private static String reason(ResourceStatus status, Load load) {
        return switch (status.state()) {
            // Without load figures a running server reports zero sessions rather than failing.
            case RUNNING -> "Listening; " + (load == null ? 0L : load.sessions()) + " session(s)";
            case STARTING -> "Starting";
            // Degraded and failed states show the status message, falling back to the state name
            // when it has none.
            default -> status.message() == null ? status.state().name() : status.message();
        };
    }

    private static List<ContributedService.Budget> budgets(Load load) {
        List<ContributedService.Budget> budgets = new ArrayList<>();
        // A null load gives an empty list, never null, so the entry simply has no budgets.
        if (load == null) {
            return budgets;
        }
        budgets.add(new ContributedService.Budget("sessions", "Sessions",
                load.sessions(), load.maxSessions(), "sessions"));
        budgets.add(new ContributedService.Budget("subscriptions", "Subscriptions",
                load.subscriptions(), load.maxSubscriptions(), "subscriptions"));
        budgets.add(new ContributedService.Budget("monitored-items", "Monitored items",
                load.monitoredItems(), load.maxMonitoredItems(), "items"));
        return budgets;
    }
}
