/*
 * Supplies gateway metrics by querying backend services each time a metric is requested, and maps
 * their states onto small fixed label sets. Redundancy role and peer state come from the
 * redundancy node. Health checks and the configuration database come from the latest health
 * snapshot, devices from the connection list, and the other databases from history stores and SQL
 * datasources. Calls that need a permission run under a host invocation with a ten-second timeout.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Adapts the existing operational services to the gateway metric sources.
 * Each source is read directly on demand.
 */
final class MetricSources implements GatewayMetrics.Sources {

    private static final System.Logger LOG = System.getLogger(MetricSources.class.getName());

    /** The database name reported for the configuration database. */
    static final String CONFIGURATION = "Configuration";
    /** Stable identity of the configuration-database health check. */
    static final String CONFIGURATION_CHECK = "database.configuration";
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    private final WebBackend backend;

    MetricSources(WebBackend backend) {
        this.backend = Objects.requireNonNull(backend);
    }

    @Override
    public String redundancyRole() {
        // A gateway without redundancy reports Independent.
        return backend.redundancy().map(r -> role(r.node().role())).orElse("Independent");
    }

    /**
     * A role label is only ever one of {@code Active}, {@code Standby} or
     * {@code Independent}: a node that is not currently serving is a standby. The
     * raw role name is never reported.
     */
    static String role(RedundancyNode.Role role) {
        // PROMOTING is grouped with ACTIVE, so a node that is mid-promotion already reports
        // Active.
        return role == RedundancyNode.Role.ACTIVE || role == RedundancyNode.Role.PROMOTING
                ? "Active" : "Standby";
    }

    @Override
    public boolean peerConnected() {
        // A peer counts as connected when any node in the status, other than this one, is not
        // stale; with redundancy absent the answer is false.
        return backend.redundancy().map(r -> {
            RedundancyNode node = r.node();
            return node.status().nodes().stream()
                    .anyMatch(n -> !n.id().equals(node.id()) && !n.stale());
        }).orElse(false);
    }

    @Override
    public List<GatewayMetrics.Check> health() {
        HealthMonitor.Snapshot snapshot = backend.healthMonitor().latest();
        // Before the first snapshot exists, there are no checks to report.
        if (snapshot == null) return List.of();
        List<GatewayMetrics.Check> out = new ArrayList<>();
        for (HealthMonitor.Check check : snapshot.checks()) {
            out.add(new GatewayMetrics.Check(check.id(), status(check)));
        }
        return out;
    }

    /** Maps a health status onto the bounded health state set. */
    static String status(HealthMonitor.Check check) {
        // With no default branch, this switch expression must cover every Status constant to
        // compile; ERROR is reported as PROBLEM.
        return switch (check.status()) {
            case OK -> "OK";
            case WARNING -> "WARNING";
            case ERROR -> "PROBLEM";
        };
    }

    @Override
    public List<GatewayMetrics.Device> devices() {
        // The workspace is closed once the list is built, even if listing throws; a Failure from
        // connections reaches the caller, unlike the per-source failures in databases.
        try (WebBackend.Workspace workspace = backend.workspace()) {
            List<GatewayMetrics.Device> out = new ArrayList<>();
            for (WebBackend.ConnectionSummary connection
                    : backend.connections(invocation(ConnectorProvider.READ), workspace)) {
                // The health text is passed through unchanged, and a device counts as enabled
                // unless that text is exactly DISABLED.
                out.add(new GatewayMetrics.Device(connection.name(), connection.health(),
                        !"DISABLED".equals(connection.health())));
            }
            return out;
        }
    }

    @Override
    public List<GatewayMetrics.Database> databases() {
        List<GatewayMetrics.Database> out = new ArrayList<>();
        // The configuration database state comes from the latest health snapshot.
        out.add(new GatewayMetrics.Database(CONFIGURATION, configuration()));
        // Each remaining source is fetched in its own try; a Failure from one is logged at debug
        // level and skipped, so the configuration entry and the other source still appear.
        try {
            for (WebBackend.HistoryStore store : backend.historyStatus(invocation(HistoryProvider.READ))) {
                out.add(new GatewayMetrics.Database(store.name(),
                        store.connected() ? "CONNECTED" : "DISCONNECTED"));
            }
        } catch (Failure ex) {
            LOG.log(System.Logger.Level.DEBUG, "History stores unavailable for metrics", ex);
        }
        try {
            for (FeatureBackend.Datasource datasource
                    : backend.features().sqlDatasources(invocation(ResourceAdministration.READ))) {
                out.add(new GatewayMetrics.Database(datasource.name(), datasource(datasource.state())));
            }
        } catch (Failure ex) {
            LOG.log(System.Logger.Level.DEBUG, "SQL datasources unavailable for metrics", ex);
        }
        return out;
    }

    private String configuration() {
        HealthMonitor.Snapshot snapshot = backend.healthMonitor().latest();
        // The result is UNKNOWN both before any snapshot exists and when the snapshot lacks the
        // configuration check; any status other than OK, including WARNING, reads as DISCONNECTED.
        if (snapshot == null) return "UNKNOWN";
        for (HealthMonitor.Check check : snapshot.checks()) {
            if (check.id().equals(CONFIGURATION_CHECK)) {
                return check.status() == HealthMonitor.Status.OK ? "CONNECTED" : "DISCONNECTED";
            }
        }
        return "UNKNOWN";
    }

    /** Maps a SQL datasource lifecycle state onto the bounded connection states. */
    static String datasource(String state) {
        // Checked first because a switch on a null String throws NullPointerException; states not
        // listed below also give UNKNOWN.
        if (state == null) return "UNKNOWN";
        return switch (state) {
            case "RUNNING" -> "CONNECTED";
            case "DEGRADED" -> "DEGRADED";
            case "FAILED", "STOPPED" -> "DISCONNECTED";
            case "DISABLED" -> "DISABLED";
            default -> "UNKNOWN";
        };
    }

    private Invocation invocation(NamespacedId permission) {
        return backend.hostInvocation(permission, TIMEOUT);
    }
}
