/*
 * Turns observed runtime values into a list of services, each with a state, a reason, a runbook
 * and any budgets, plus a readiness gate, and renders the result as JSON. services(Observed) calls
 * one builder per core service in a fixed order and then appends contributed services. Most
 * builders finish through service(), which merges the probe state with the state implied by the
 * budgets and keeps the worse of the two. reasons() then derives the gate from that list and the
 * required device connections, and toJson or readiness serialize a Snapshot. lanes() prepares
 * executor load as Usage values for Observed.lanes.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.ManagedExecution;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The evaluation of runtime health budgets and service readiness: one pure
 * function from observed values to budgets, service states, and the aggregate
 * readiness gate. Thresholds come from {@link HealthSettings}, and every
 * service carries a runbook identifier instead of a free-text remediation.
 */
public final class ServiceHealth {

    /**
     * Service ids; settings.requires and requiredServices are matched against these exact strings,
     * so renaming one silently changes which configured requirement applies to it.
     */
    public static final String CONFIGURATION = "database.configuration";
    public static final String STORAGE = "storage.home";
    public static final String HISTORY = "history";
    public static final String ALARMS = "alarms.journal";
    public static final String NOTIFICATIONS = "com.rennerio.scadaops.alarms/notifications";
    public static final String LEGACY_NOTIFICATIONS = "notifications";
    public static final String MODULES = "modules.runtime";
    public static final String CONNECTIONS = "connections.devices";
    public static final String STREAMS = "streams";
    public static final String WORKERS = "workers.scripts";
    public static final String LISTENER = "http.listener";

    /** A service serves traffic only as READY or DEGRADED; a required one elsewhere gates readiness. */
    public enum State {
        /**
         * Declaration order is the severity order: worst() compares ordinals, so READY < DEGRADED
         * < ALIVE < EXHAUSTED < DOWN, and reordering these constants changes every merged state.
         */
        READY, DEGRADED, ALIVE, EXHAUSTED, DOWN;

        public boolean serves() {
            return this == READY || this == DEGRADED;
        }
    }

    /** Pressure of one budget: below the warning threshold, at/over it, or exhausted. */
    public enum Level { OK, WARNING, EXHAUSTED }

    /**
     * One runtime budget: current usage against the limit, with the thresholds
     * it is measured against. {@code percent} is rounded to one decimal place.
     */
    public record Budget(String id, String name, String unit, long used, long limit,
                         double percent, int warningPercent, int exhaustedPercent, Level level,
                         String detail) {
    }

    /**
     * One operational service. {@code required} reflects whether the settings
     * require it; {@code runbook} names an operations runbook entry rather than
     * free text.
     */
    public record Service(String id, String name, State state, boolean required, String reason,
                          Instant since, String runbook, List<UUID> resourceIds,
                          List<Budget> budgets, String module) {

        /**
         * Copies the lists so later changes to the ArrayLists the builders pass in cannot reach
         * the record; List.copyOf rejects a null list or null elements with a
         * NullPointerException.
         */
        public Service {
            resourceIds = List.copyOf(resourceIds);
            budgets = List.copyOf(budgets);
        }

        /** Core services carry no contributing module. */
        public Service(String id, String name, State state, boolean required, String reason,
                       Instant since, String runbook, List<UUID> resourceIds,
                       List<Budget> budgets) {
            // Writes a null module, which toJson renders as an explicit JSON null.
            this(id, name, state, required, reason, since, runbook, resourceIds, budgets, null);
        }

        /**
         * Returns a copy that differs only in since; every builder here passes null, so a
         * timestamp is attached only through this method.
         */
        Service since(Instant at) {
            return new Service(id, name, state, required, reason, at, runbook, resourceIds,
                    budgets, module);
        }
    }

    /** The result of one health computation: the gate and every service with its budgets. */
    public record Snapshot(Instant checkedAt, boolean ready, List<String> reasons,
                           List<Service> services) {

        /**
         * Copies so a snapshot stays fixed even if the lists it was built from change afterwards.
         */
        public Snapshot {
            reasons = List.copyOf(reasons);
            services = List.copyOf(services);
        }
    }

    /**
     * A used/limit pair with a human-readable detail, turned into a Budget by budget().
     */
    public record Usage(long used, long limit, String detail) {
    }

    /** Everything one evaluation is computed from. */
    static final class Observed {
        /**
         * Unset fields mean the value was not observed: most builders treat a null as DEGRADED
         * with an "unknown" reason, while lanes, listener and contributed default to empty so
         * their loops need no null check.
         */
        HealthSettings settings = HealthSettings.DEFAULT;
        HealthMonitor.Check configuration;
        Usage databasePool;
        List<WebBackend.HistoryStore> stores;
        /**
         * Two entries read by storage(): index 0 is usable bytes, index 1 is total bytes.
         */
        long[] disk;
        HealthMonitor.Check diskCheck;
        HealthMonitor.DiskThresholds diskThresholds = HealthMonitor.DiskThresholds.DEFAULT;
        WebBackend.SystemStatus status;
        boolean standby;
        List<WebBackend.ConnectionSummary> connections;
        Map<String, Usage> lanes = Map.of();
        Usage workers;
        /**
         * -1 means not measured; streams() then adds no budget.
         */
        int streams = -1;
        List<HealthMonitor.Check> listener = List.of();
        List<Service> contributed = List.of();
    }

    private ServiceHealth() {
    }

    /** A budget from observed usage; a non-positive limit disables it. */
    static Budget budget(String id, String name, String unit, long used, long limit, String detail,
                         HealthSettings s) {
        // With limit 0 or below, percent is 0 and both checks below fail, so the level stays OK.
        // Example with thresholds 80 and 95: used 45, limit 50 gives 90.0, below 95 but at least
        // 80, so WARNING. EXHAUSTED is tested first so a value over both thresholds takes the
        // higher level.
        double percent = limit <= 0 ? 0 : used * 100.0 / limit;
        Level level = Level.OK;
        if (limit > 0 && percent >= s.exhaustedPercent()) {
            level = Level.EXHAUSTED;
        } else if (limit > 0 && percent >= s.warningPercent()) {
            level = Level.WARNING;
        }
        return new Budget(id, name, unit, used, limit, round(percent), s.warningPercent(),
                s.exhaustedPercent(), level, detail);
    }

    private static double round(double percent) {
        // Rounds to one decimal: 66.666… becomes 666.67, rounds to 667, then 66.7. Only the stored
        // percent is rounded; the level is decided on the unrounded value.
        return java.lang.Math.round(percent * 10.0) / 10.0;
    }

    private static State worst(State a, State b) {
        // On a tie the first argument is returned, which is the same state either way.
        return a.compareTo(b) >= 0 ? a : b;
    }

    /** The state a set of budgets alone implies: exhausted gates, warning degrades. */
    private static State fromBudgets(List<Budget> budgets) {
        // Only READY, DEGRADED or EXHAUSTED can come out of here; an empty list yields READY.
        State state = State.READY;
        for (Budget b : budgets) {
            if (b.level() == Level.EXHAUSTED) {
                state = worst(state, State.EXHAUSTED);
            } else if (b.level() == Level.WARNING) {
                state = worst(state, State.DEGRADED);
            }
        }
        return state;
    }

    /** The reason naming every budget at the given level. */
    private static String budgetReason(List<Budget> budgets, Level level) {
        List<String> names = new ArrayList<>();
        for (Budget b : budgets) {
            if (b.level() == level) {
                // Uses the already rounded percent, giving for example "Connection pool 96.0 %".
                names.add(b.name() + " " + b.percent() + " %");
            }
        }
        // A full reason reads like "Connection pool 96.0 %, Outbox A 97.5 % exhausted".
        String what = level == Level.EXHAUSTED ? "exhausted" : "above the warning threshold";
        return String.join(", ", names) + " " + what;
    }

    /** A service from its probe state plus pressure: budgets can only worsen it. */
    private static Service service(String id, String name, State base, String reason, String runbook,
                                   List<UUID> ids, List<Budget> budgets, HealthSettings settings) {
        State byBudget = fromBudgets(budgets);
        // Budgets can only raise the state. A WARNING budget gives DEGRADED, which cannot lift
        // ALIVE, and EXHAUSTED cannot lift DOWN.
        State state = worst(base, byBudget);
        String text = reason;
        // The probe reason is replaced only when the budgets are strictly worse than the probe. A
        // DEGRADED probe with a WARNING budget therefore keeps the probe's own reason.
        if (byBudget.compareTo(base) > 0) {
            text = budgetReason(budgets, byBudget == State.EXHAUSTED
                    ? Level.EXHAUSTED : Level.WARNING);
        }
        // since is always null here, and required is looked up by id for every service alike.
        return new Service(id, name, state, settings.requires(id), text, null, runbook, ids, budgets);
    }

    /**
     * A contributed service is evaluated exactly like a core one — same worst
     * rule, same required flag — only its view carries {@code module}.
     */
    static Service contributed(String id, String name, State base, String reason, String runbook,
                               List<Budget> budgets, HealthSettings settings, String module) {
        Service s = service(id, name, base, reason, runbook, List.of(), budgets, settings);
        // Rebuilt only to attach the module; resource ids are always empty for contributed
        // services.
        return new Service(s.id(), s.name(), s.state(), s.required(), s.reason(), null, s.runbook(),
                List.of(), s.budgets(), module);
    }

    /** Every service from one evaluation's observations, with its budgets. */
    static List<Service> services(Observed o) {
        // Insertion order is the order of services in the snapshot and the JSON. Alarms is omitted
        // when alarms() returns null, and workers when no worker usage was observed.
        List<Service> services = new ArrayList<>();
        services.add(configuration(o));
        services.add(storage(o));
        services.add(history(o));
        Service alarms = alarms(o);
        if (alarms != null) {
            services.add(alarms);
        }
        services.add(modules(o));
        services.add(connections(o));
        services.add(streams(o));
        if (o.workers != null) {
            services.add(workers(o));
        }
        services.add(listener(o));
        services.addAll(o.contributed);
        return services;
    }

    static Service configuration(Observed o) {
        List<Budget> budgets = new ArrayList<>();
        // The pool budget exists only when pool usage was observed; without it, only the probe
        // decides.
        if (o.databasePool != null) {
            budgets.add(budget("database.pool", "Connection pool", "connections",
                    o.databasePool.used(), o.databasePool.limit(), o.databasePool.detail(), o.settings));
        }
        HealthMonitor.Check check = o.configuration;
        State base = State.READY;
        String reason = "Reachable";
        // A missing check degrades rather than fails. WARNING degrades, ERROR takes the database
        // DOWN, and any other status stays READY with "Reachable".
        if (check == null || check.status() == HealthMonitor.Status.WARNING) {
            base = State.DEGRADED;
            reason = check == null ? "Not checked" : check.message();
        } else if (check.status() == HealthMonitor.Status.ERROR) {
            base = State.DOWN;
            reason = check.message();
        }
        return service(CONFIGURATION, "Configuration database", base, reason, "database-outage",
                List.of(), budgets, o.settings);
    }

    static Service storage(Observed o) {
        final String name = "Local storage";
        // When either input is missing the service is DEGRADED with no budget, and the check's
        // message is used when the check itself exists.
        if (o.disk == null || o.diskCheck == null) {
            return service(STORAGE, name, State.DEGRADED,
                    o.diskCheck == null ? "Free space unknown" : o.diskCheck.message(),
                    "disk-pressure", List.of(), List.of(), o.settings);
        }
        long usable = o.disk[0];
        long total = o.disk[1];
        HealthMonitor.DiskThresholds t = o.diskThresholds;
        // The budget level is taken from the disk check's own status, not recomputed from percent
        // against the settings' thresholds.
        Level level = switch (o.diskCheck.status()) {
            case OK -> Level.OK;
            case WARNING -> Level.WARNING;
            case ERROR -> Level.EXHAUSTED;
        };
        // Percent of the volume in use. For example total 200 and usable 50 give 150 * 100 / 200 =
        // 75.0; a non-positive total gives 0.
        double percent = total <= 0 ? 0 : (total - usable) * 100.0 / total;
        // The disk thresholds are free-space percentages and are inverted to used-space:
        // warnPercent 20 becomes 80 and minFreePercent 5 becomes 95. max(0, …) keeps used from
        // going negative when usable exceeds total.
        Budget budget = new Budget("disk.home", "Home volume", "bytes",
                java.lang.Math.max(0, total - usable), total, round(percent),
                (int) Math.round(100.0 - t.warnPercent()),
                (int) Math.round(100.0 - t.minFreePercent()), level, o.diskCheck.message());
        // No separate probe state applies here, so the state comes from the single budget and the
        // reason from the switch below, bypassing service().
        State state = fromBudgets(List.of(budget));
        String reason = switch (state) {
            case EXHAUSTED -> "Below the minimum free space; local writes may fail";
            case DEGRADED -> "Free space below the warning threshold";
            default -> o.diskCheck.message();
        };
        return new Service(STORAGE, name, state,
                o.settings.requires(STORAGE), reason, null, "disk-pressure",
                List.of(), List.of(budget));
    }

    static Service history(Observed o) {
        final String name = "History store and outbox";
        // A null list means the status could not be read (DEGRADED); an empty list means no store
        // is configured (READY).
        if (o.stores == null) {
            return service(HISTORY, name, State.DEGRADED, "Status unavailable",
                    "database-outage", List.of(), List.of(), o.settings);
        }
        if (o.stores.isEmpty()) {
            return service(HISTORY, name, State.READY, "No history store",
                    "database-outage", List.of(), List.of(), o.settings);
        }
        List<Budget> budgets = new ArrayList<>();
        List<String> down = new ArrayList<>();
        List<UUID> ids = new ArrayList<>();
        long waiting = 0;
        // One outbox budget per store, all measured against the same historyOutboxLimit. waiting
        // totals every depth for the reason, and disconnected stores are collected as names and
        // resource ids.
        for (WebBackend.HistoryStore store : o.stores) {
            waiting += store.outboxDepth();
            budgets.add(budget("history.outbox." + store.id(), "Outbox " + store.name(), "samples",
                    store.outboxDepth(), o.settings.historyOutboxLimit(),
                    store.connected() ? "Connected" : "Not connected; samples wait in the outbox",
                    o.settings));
            if (!store.connected()) {
                down.add(store.name());
                ids.add(store.id());
            }
        }
        // Any exhausted outbox makes the whole service EXHAUSTED, whether or not its store is
        // connected, and takes precedence over the connection reason.
        if (fromBudgets(budgets) == State.EXHAUSTED) {
            return new Service(HISTORY, name, State.EXHAUSTED, o.settings.requires(HISTORY),
                    budgetReason(budgets, Level.EXHAUSTED) + "; new samples are refused",
                    null, "database-outage", ids, budgets);
        }
        // Otherwise a disconnected store only degrades; a WARNING outbox may still replace this
        // reason inside service().
        State base = down.isEmpty() ? State.READY : State.DEGRADED;
        String reason = down.isEmpty()
                ? o.stores.size() + " store(s) connected"
                : "Not connected: " + String.join(", ", down)
                        + "; outbox absorbing " + waiting + " sample(s)";
        return service(HISTORY, name, base, reason, "database-outage", ids, budgets, o.settings);
    }

    static final String ALARMS_MODULE = "com.rennerio.scadaops.alarms";

    static Service alarms(Observed o) {
        // Returning null leaves the alarm journal out of the service list entirely, both when
        // status is missing and when the alarms module is not listed.
        if (o.status == null) {
            return null;
        }
        WebBackend.ModuleState module = null;
        // Without a break the last entry with a matching id wins.
        for (WebBackend.ModuleState m : o.status.modules()) {
            if (ALARMS_MODULE.equals(m.id())) {
                module = m;
            }
        }
        if (module == null) {
            return null;
        }
        // Module states other than these three map to ALIVE.
        State state = switch (module.state()) {
            case "RUNNING" -> State.READY;
            case "FAILED", "STOPPED" -> State.DOWN;
            default -> State.ALIVE;
        };
        /*
         * A standby node's alarm module legitimately sits stopped, so it is
         * reported alive rather than down.
         */
        if (o.standby && state != State.READY) {
            // This applies to any state other than READY, so even FAILED becomes ALIVE on a
            // standby node.
            state = State.ALIVE;
        }
        String reason = state == State.READY
                ? "Alarms module running; the journal accepts events"
                : "Alarms module " + module.state();
        return service(ALARMS, "Alarm journal", state, reason, "module-activation",
                List.of(), List.of(), o.settings);
    }

    static Service modules(Observed o) {
        List<Budget> budgets = new ArrayList<>();
        // One budget per lane: a key such as BULK_WORK gives id "execution.bulk_work" and the name
        // "Bulk work lane".
        for (Map.Entry<String, Usage> lane : o.lanes.entrySet()) {
            budgets.add(budget("execution." + lane.getKey().toLowerCase(Locale.ROOT),
                    lane(lane.getKey()), "tasks", lane.getValue().used(),
                    lane.getValue().limit(), lane.getValue().detail(), o.settings));
        }
        WebBackend.SystemStatus status = o.status;
        State base;
        String reason;
        // The branches are ordered. A missing status degrades. Standby wins unless a blocked
        // reason is set. A blocked reason or a BLOCKED or STOPPED activation is DOWN. Any other
        // state that is not RUNNING is ALIVE. Only RUNNING looks at the individual modules.
        if (status == null) {
            base = State.DEGRADED;
            reason = "Status unavailable";
        } else if (o.standby && status.blockedReason() == null) {
            base = State.ALIVE;
            reason = "Standby node; modules start when it becomes active";
        } else if (status.blockedReason() != null
                || "BLOCKED".equals(status.activationState())
                || "STOPPED".equals(status.activationState())) {
            base = State.DOWN;
            reason = "Activation " + status.activationState();
        } else if (!"RUNNING".equals(status.activationState())) {
            base = State.ALIVE;
            reason = "Activation " + status.activationState();
        } else {
            List<String> stopped = new ArrayList<>();
            for (WebBackend.ModuleState m : status.modules()) {
                if (!"RUNNING".equals(m.state())) {
                    stopped.add(m.id() + " " + m.state());
                }
            }
            // While activation is RUNNING, any module that is not running only degrades the
            // runtime.
            base = stopped.isEmpty() ? State.READY : State.DEGRADED;
            reason = stopped.isEmpty()
                    ? status.modules().size() + " module(s) running"
                    : "Not running: " + String.join(", ", stopped);
        }
        return service(MODULES, "Module runtime", base, reason, "module-activation",
                List.of(), budgets, o.settings);
    }

    private static String lane(String lane) {
        // Assumes a non-empty lane name; charAt(0) throws on an empty string.
        String lower = lane.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1) + " lane";
    }

    static Service connections(Observed o) {
        final String name = "Device connections";
        if (o.connections == null) {
            return service(CONNECTIONS, name, State.DEGRADED, "Status unavailable",
                    "device-connection", List.of(), List.of(), o.settings);
        }
        List<UUID> required = o.settings.requiredConnections();
        List<String> failing = new ArrayList<>();
        List<UUID> ids = new ArrayList<>();
        int enabled = 0;
        for (WebBackend.ConnectionSummary c : o.connections) {
            // Disabled connections are not counted as enabled and are skipped unless required. A
            // required one that is disabled fails, because DISABLED is not CONNECTED.
            boolean needed = required.contains(c.resourceId());
            boolean disabled = "DISABLED".equals(c.health());
            if (!disabled) {
                enabled++;
            }
            if (disabled && !needed) {
                continue;
            }
            // Every health other than CONNECTED counts as failing. The message is appended only
            // when it is non-blank.
            if (!"CONNECTED".equals(c.health())) {
                failing.add(c.name() + " " + c.health() + (needed ? " (required)" : "")
                        + (c.message() == null || c.message().isBlank() ? "" : " (" + c.message() + ")"));
                ids.add(c.resourceId());
            }
        }
        // Required ids with no configured connection at all are reported as NOT_FOUND.
        for (UUID id : missing(o.connections, required)) {
            failing.add(id + " NOT_FOUND (required)");
            ids.add(id);
        }
        if (failing.isEmpty()) {
            return service(CONNECTIONS, name, State.READY,
                    enabled == 0 ? "No enabled device connection" : enabled + " connection(s) connected",
                    "device-connection", List.of(), List.of(), o.settings);
        }
        // Connection problems only ever degrade this service, which still serves; required
        // connections fail the gate through reasons() instead.
        return service(CONNECTIONS, name, State.DEGRADED,
                "Not connected: " + String.join(", ", failing), "device-connection", ids,
                List.of(), o.settings);
    }

    /** Required connections with no matching configured connection. */
    private static List<UUID> missing(List<WebBackend.ConnectionSummary> connections, List<UUID> required) {
        // remove(Object) drops one occurrence per matching connection, so an id listed twice in
        // required survives one match.
        List<UUID> missing = new ArrayList<>(required);
        for (WebBackend.ConnectionSummary c : connections) {
            missing.remove(c.resourceId());
        }
        return missing;
    }

    static Service streams(Observed o) {
        List<Budget> budgets = new ArrayList<>();
        String reason = "Not measured";
        // The base is always READY, so only the subscriber budget can worsen this service.
        if (o.streams >= 0) {
            budgets.add(budget("streams.subscribers", "Stream subscribers", "sockets", o.streams,
                    o.settings.streamSubscriberLimit(),
                    o.streams + " open stream socket(s)", o.settings));
            reason = o.streams + " open stream socket(s)";
        }
        return service(STREAMS, "Live streams", State.READY, reason, null, List.of(), budgets,
                o.settings);
    }

    static Service workers(Observed o) {
        // The caller must ensure workers is non-null; services() checks that before calling.
        Budget budget = budget("workers.jobs", "Worker threads", "jobs",
                o.workers.used(), o.workers.limit(), o.workers.detail(), o.settings);
        return service(WORKERS, "Script workers", State.READY, o.workers.detail(), null,
                List.of(), List.of(budget), o.settings);
    }

    static Service listener(Observed o) {
        State base = State.READY;
        String reason = "Answering";
        // Any non-OK check, including an error, only degrades, and the last failing check supplies
        // the reason.
        for (HealthMonitor.Check check : o.listener) {
            if (check.status() != HealthMonitor.Status.OK) {
                base = State.DEGRADED;
                reason = check.subject() + ": " + check.message();
            }
        }
        return service(LISTENER, "HTTP listener", base, reason,
                base == State.READY ? null : "certificate-expiry", List.of(), List.of(), o.settings);
    }

    /** The gate: services required by the settings that do not serve, plus required connections. */
    static List<String> reasons(List<Service> services, Observed o) {
        List<String> reasons = new ArrayList<>();
        for (Service s : services) {
            // Only required services count here, so a required service that is ALIVE, EXHAUSTED or
            // DOWN fails the gate, and DEGRADED does not.
            if (s.required() && !s.state().serves()) {
                reasons.add(s.name() + ": " + s.state());
            }
        }
        /*
         * A required contributed service that is absent from this evaluation
         * fails the gate until it reports again or the requirement is removed.
         */
        reasons.addAll(unreported(services, o.settings));
        // This check runs in addition to the per-service one above, because the connections
        // service never leaves a serving state.
        List<UUID> required = o.settings.requiredConnections();
        if (required.isEmpty()) {
            return reasons;
        }
        // Without connection status, a single reason stands in for all required connections.
        if (o.connections == null) {
            reasons.add("Required device connections: status unavailable");
            return reasons;
        }
        for (WebBackend.ConnectionSummary c : o.connections) {
            if (required.contains(c.resourceId()) && !"CONNECTED".equals(c.health())) {
                reasons.add("Required device connection " + c.name() + ": " + c.health());
            }
        }
        for (UUID id : missing(o.connections, required)) {
            reasons.add("Required device connection " + id + ": NOT_FOUND");
        }
        return reasons;
    }

    private static List<String> unreported(List<Service> services, HealthSettings settings) {
        List<String> reasons = new ArrayList<>();
        // Only ids that HealthSettings classifies as contributed are checked for absence; a core
        // id missing from the list is not reported here.
        for (String id : settings.requiredServices()) {
            if (HealthSettings.contributedId(id)
                    && services.stream().noneMatch(s -> s.id().equals(id))) {
                reasons.add(id + ": NOT_REPORTED");
            }
        }
        return reasons;
    }

    public static ObjectNode toJson(Snapshot snapshot, HealthSettings settings) {
        ObjectNode node = WireJson.object();
        node.put("checkedAt", snapshot.checkedAt().toString());
        node.put("ready", snapshot.ready());
        ArrayNode reasons = node.putArray("reasons");
        snapshot.reasons().forEach(reasons::add);
        ObjectNode thresholds = node.putObject("thresholds");
        // These are the global thresholds. Each budget also carries its own, and the disk budget's
        // can differ.
        thresholds.put("warningPercent", settings.warningPercent());
        thresholds.put("exhaustedPercent", settings.exhaustedPercent());
        ArrayNode services = node.putArray("services");
        for (Service s : snapshot.services()) {
            services.add(service(s));
        }
        return node;
    }

    /**
     * Null fields are written as explicit JSON nulls, so every service object has the same set of
     * keys.
     */
    private static ObjectNode service(Service s) {
        ObjectNode item = WireJson.object();
        item.put("id", s.id());
        item.put("name", s.name());
        if (s.module() == null) {
            item.putNull("module");
        } else {
            item.put("module", s.module());
        }
        item.put("state", s.state().name());
        item.put("required", s.required());
        item.put("reason", s.reason());
        if (s.since() == null) {
            item.putNull("since");
        } else {
            item.put("since", s.since().toString());
        }
        if (s.runbook() == null) {
            item.putNull("runbook");
        } else {
            item.put("runbook", s.runbook());
        }
        ArrayNode ids = item.putArray("resourceIds");
        s.resourceIds().forEach(id -> ids.add(id.toString()));
        ArrayNode budgets = item.putArray("budgets");
        for (Budget b : s.budgets()) {
            budgets.add(budget(b));
        }
        return item;
    }

    private static ObjectNode budget(Budget b) {
        ObjectNode item = WireJson.object();
        item.put("id", b.id());
        item.put("name", b.name());
        item.put("unit", b.unit());
        item.put("used", b.used());
        item.put("limit", b.limit());
        item.put("percent", b.percent());
        item.put("warningPercent", b.warningPercent());
        item.put("exhaustedPercent", b.exhaustedPercent());
        item.put("level", b.level().name());
        if (b.detail() == null) {
            item.putNull("detail");
        } else {
            item.put("detail", b.detail());
        }
        return item;
    }

    /**
     * A shorter body than toJson: only the gate, its timestamp and its reasons.
     */
    public static ObjectNode readiness(Snapshot snapshot) {
        ObjectNode node = WireJson.object();
        node.put("status", snapshot.ready() ? "READY" : "NOT_READY");
        node.put("checkedAt", snapshot.checkedAt().toString());
        ArrayNode reasons = node.putArray("reasons");
        snapshot.reasons().forEach(reasons::add);
        return node;
    }

    /** Per-lane usage: running plus queued tasks against threads plus queue capacity. */
    static Map<String, Usage> lanes(Map<ManagedExecution.Lane, LiveActivationCoordinator.LaneLoad> load) {
        // LinkedHashMap keeps the load map's iteration order, which becomes the order of lane
        // budgets. Example: 2 running and 3 queued against 4 threads and a queue capacity of 16
        // give used 5 and limit 20, which is 25.0 %.
        Map<String, Usage> lanes = new LinkedHashMap<>();
        for (Map.Entry<ManagedExecution.Lane, LiveActivationCoordinator.LaneLoad> entry : load.entrySet()) {
            ManagedPools.Budget budget = entry.getValue().budget();
            ManagedPools.Metrics metrics = entry.getValue().metrics();
            lanes.put(entry.getKey().name(), new Usage(metrics.running() + metrics.queued(),
                    budget.threads() + budget.queueCapacity(),
                    metrics.running() + " running of " + budget.threads() + " thread(s), "
                            + metrics.queued() + " queued of " + budget.queueCapacity()));
        }
        return lanes;
    }
}
