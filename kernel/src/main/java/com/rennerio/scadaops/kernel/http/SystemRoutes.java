/*
 * Turns operator HTTP requests into JSON views of gateway state and into calls that change posture
 * settings. register binds each path to a handler wrapped by HttpServer.authed, with some routes
 * also passing a WebBackend permission. Handlers that read host data call backend.authorizeHost
 * before touching JVM, log or audit sources. Read handlers build Jackson trees through
 * WireJson.object from GatewayMonitor samples, management beans, the shared LogBuffer, LogLevels
 * and DurableAudit pages. Write handlers check the body, delegate to WebBackend and return the
 * stored state. Query parsing is shared by longParam, blankToNull and uuidParam, which turn
 * malformed input into INVALID_CONFIGURATION failures.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.AuditLevel;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.DurableAudit;
import com.rennerio.scadaops.kernel.Embedding;
import com.rennerio.scadaops.kernel.LogBuffer;
import com.rennerio.scadaops.kernel.LogLevels;
import com.rennerio.scadaops.kernel.UserDirectory;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import io.javalin.config.RoutesConfig;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The operator system surface — metrics, live diagnostics, the audit trail,
 * the audit level, and the posture controls (embedding, landing, transport,
 * logging, retention). Every route is registered through {@link HttpServer#authed}.
 */
final class SystemRoutes {

    /** Frames captured per thread by the dump; deeper frames are dropped. */
    static final int MAX_FRAMES = 32;

    /**
     * The source of every permission check and every setting read or write, and the clock used for
     * uptime and thread dump timestamps.
     */
    private final WebBackend backend;
    /**
     * Supplies the periodic samples that metricsNode reads.
     */
    private final GatewayMonitor monitor;
    /**
     * Listener and session settings, reported under info.http and never changed here.
     */
    private final HttpConfig config;

    SystemRoutes(WebBackend backend, GatewayMonitor monitor, HttpConfig config) {
        this.backend = backend;
        this.monitor = monitor;
        this.config = config;
    }

    /**
     * Each handler receives the HttpServer.Request built by authed. The audit, level, embedding,
     * landing, transport and retention routes are lambdas that unpack the request and then
     * delegate to backend. GET and POST on /system/loggers share one path and differ only by verb.
     */
    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/system/metrics", server.authed(this::metrics));
        r.get(
                v1 + "/system/info",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::info));
        r.get(
                v1 + "/system/logs",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::logs));
        r.get(
                v1 + "/system/loggers",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::loggers));
        r.post(
                v1 + "/system/loggers",
                server.authed(WebBackend.DIAGNOSTICS_READ, this::setLogger));
        r.get(
                v1 + "/system/threads",
                server.authed(this::threads));
        // Every audit filter arrives as a raw query string, possibly null, and is parsed inside
        // audit, so malformed values surface there as a Failure.
        r.get(
                v1 + "/audit",
                server.authed(
                        q -> audit(
                                q.invocation(),
                                q.http().queryParam("before"),
                                q.http().queryParam("limit"),
                                q.http().queryParam("action"),
                                q.http().queryParam("outcome"),
                                q.http().queryParam("user"),
                                q.http().queryParam("from"),
                                q.http().queryParam("to"))));
        r.get(
                v1 + "/audit/level",
                server.authed(q -> auditLevel(
                        backend.auditLevel(q.invocation()))));
        r.get(
                v1 + "/system/embedding",
                server.authed(q -> embedding(backend.embedding(q.invocation()))));
        r.put(
                v1 + "/system/embedding",
                server.authed(q -> embedding(backend.setEmbedding(
                        q.invocation(),
                        q.body()))));
        r.get(
                v1 + "/system/landing",
                server.authed(q -> backend.landing(q.invocation()).toJson()));
        r.put(
                v1 + "/system/landing",
                server.authed(
                        q -> backend.setLanding(q.invocation(), q.body()).toJson()));
        r.get(
                v1 + "/system/transport",
                server.authed(q -> WireJson.object()
                        .put("plainPublish", backend.plainPublishAllowed(q.invocation()))
                        .put("plainNotify", backend.plainNotifyAllowed())));
        r.put(
                v1 + "/system/transport",
                server.authed(q -> {
                    // path returns a MissingNode instead of null, which lets an absent flag be
                    // told apart from one sent with a non-boolean value.
                    JsonNode allowed = q.body().path("plainPublish");
                    JsonNode notify = q.body().path("plainNotify");
                    // Each flag may be omitted, but at least one must be given, and as a boolean.
                    if (!allowed.isMissingNode() && !allowed.isBoolean()
                            || !notify.isMissingNode() && !notify.isBoolean()
                            || allowed.isMissingNode() && notify.isMissingNode()) {
                        throw new Failure(
                                Failure.Code.INVALID_CONFIGURATION,
                                "plainPublish and plainNotify must be true or false");
                    }
                    // Validation has already passed, so only the flags actually given are written.
                    // For example, {"plainNotify":false} writes the notify flag and leaves
                    // plainPublish untouched.
                    if (allowed.isBoolean()) {
                        backend.setPlainPublish(q.invocation(), allowed.asBoolean());
                    }
                    if (notify.isBoolean()) {
                        backend.setPlainNotify(q.invocation(), notify.asBoolean());
                    }
                    // Both flags are read back after the writes, so the response shows the stored
                    // state rather than an echo of the request.
                    return WireJson.object()
                            .put("plainPublish", backend.plainPublishAllowed(q.invocation()))
                            .put("plainNotify", backend.plainNotifyAllowed());
                }));
        // asText(null) yields null for a missing or JSON-null level, leaving that case to
        // AuditLevel.parse. The response carries the level returned by backend plus every known
        // level.
        r.put(
                v1 + "/audit/level",
                server.authed(q -> auditLevel(backend.setAuditLevel(
                        q.invocation(),
                        AuditLevel.parse(
                                q.body().path("level").asText(null))))));
        r.get(
                v1 + "/audit/retention",
                server.authed(q -> backend.auditRetention(q.invocation())));
        r.put(
                v1 + "/audit/retention",
                server.authed(q -> backend.setAuditRetention(q.invocation(), q.body())));
    }

    /** Reads the in-memory metric history. */
    static final NamespacedId METRICS_READ =
            new NamespacedId("com.rennerio.scadaops/metrics.read");

    /**
     * Checks METRICS_READ against the host before reading anything. A blank or absent since is
     * passed on as null to monitor.samples.
     */
    private Object metrics(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), METRICS_READ);
        String since = q.http().queryParam("since");
        Instant from;
        try {
            from = since == null || since.isBlank() ? null : Instant.parse(since);
        } catch (RuntimeException e) {
            // Any parse failure, such as since=yesterday, becomes INVALID_CONFIGURATION instead of
            // escaping as an unchecked parse exception.
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "since must be an ISO instant");
        }
        return metricsNode(from);
    }

    /**
     * Package-visible, so it can be built without a request and without the permission check in
     * metrics. It emits the fixed sampling interval in milliseconds, then one object per sample in
     * the order monitor.samples returns them.
     */
    ObjectNode metricsNode(Instant since) {
        ObjectNode node = WireJson.object();
        node.put("intervalMs", GatewayMonitor.INTERVAL.toMillis());
        ArrayNode samples = node.putArray("samples");
        for (GatewayMonitor.Sample sample : monitor.samples(since)) {
            ObjectNode item = samples.addObject();
            item.put("time", sample.time().toString());
            item.put("processCpu", sample.processCpu());
            item.put("systemCpu", sample.systemCpu());
            item.put("heapUsed", sample.heapUsed());
            item.put("heapCommitted", sample.heapCommitted());
            item.put("heapMax", sample.heapMax());
            item.put("nonHeapUsed", sample.nonHeapUsed());
            item.put("threads", sample.threads());
            item.put("gcCount", sample.gcCount());
            item.put("gcMillis", sample.gcMillis());
            item.put("signals", sample.signals());
            item.put("streams", sample.streams());
            item.put("connections", sample.connections());
            item.put("connected", sample.connected());
            item.put("unhealthy", sample.unhealthy());
            item.put("historyOutbox", sample.historyOutbox());
        }
        return node;
    }

    private Object info(HttpServer.Request q) {
        return infoNode(q.invocation());
    }

    /**
     * Mixes gateway status from backend.status with facts read directly from the running JVM and
     * OS through the management beans and Runtime, plus the HTTP settings from config.
     */
    ObjectNode infoNode(Invocation invocation) {
        WebBackend.SystemStatus status = backend.status(invocation);
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Runtime jvm = Runtime.getRuntime();
        ObjectNode info = WireJson.object();
        info.put("version", status.version());
        info.put("startedAt", status.startedAt().toString());
        // Uptime is measured with backend's clock, not the system clock. For example, a start at
        // 10:00:00 with the clock at 10:02:30 reports 150 seconds, with any remainder below a
        // second dropped.
        info.put("uptimeSeconds", Duration.between(status.startedAt(), backend.clock().instant()).toSeconds());
        info.put("javaVersion", Runtime.version().toString());
        // The empty default keeps the field a string when the property is unset.
        info.put("javaVendor", System.getProperty("java.vendor", ""));
        info.put("vm", runtime.getVmName());
        info.put("os", os.getName() + " " + os.getVersion());
        info.put("arch", os.getArch());
        info.put("processors", os.getAvailableProcessors());
        info.put("maxHeap", jvm.maxMemory());
        info.put("pid", ProcessHandle.current().pid());
        info.put("timeZone", ZoneId.systemDefault().getId());
        ObjectNode http = info.putObject("http");
        http.put("host", config.host());
        http.put("port", config.port());
        http.put("tls", config.tls());
        // Both durations are truncated to whole units: a 90-second idle timeout reports 1 minute,
        // and a 30-minute absolute limit reports 0 hours.
        http.put("sessionIdleMinutes", config.sessionIdle().toMinutes());
        http.put("sessionAbsoluteHours", config.sessionAbsolute().toHours());
        ObjectNode logging = info.putObject("logging");
        logging.put("bufferCapacity", 5000);
        // True when any handler on the root java.util.logging logger is a FileHandler; handlers
        // attached to child loggers are not inspected.
        logging.put(
                "fileLog",
                Arrays.stream(java.util.logging.Logger.getLogger("").getHandlers())
                        .anyMatch(h -> h instanceof java.util.logging.FileHandler));
        return info;
    }

    /**
     * before, after and limit default to 0, 0 and 200 when absent or blank, and a non-numeric
     * value fails in longParam. Any range rule on limit is left to LogBuffer.query.
     */
    private Object logs(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), WebBackend.LOGS_READ);
        var http = q.http();
        long before = longParam(http.queryParam("before"), 0);
        long after = longParam(http.queryParam("after"), 0);
        int limit = (int) longParam(http.queryParam("limit"), 200);
        java.util.logging.Level level = null;
        String levelParam = http.queryParam("level");
        if (levelParam != null && !levelParam.isBlank()) {
            // The name is first checked against LogLevels.LEVELS. Level.parse also accepts numeric
            // strings and throws IllegalArgumentException on unknown names, so this check ensures
            // it only ever receives a listed name.
            if (!LogLevels.LEVELS.contains(levelParam)) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown level");
            }
            level = java.util.logging.Level.parse(levelParam);
        }
        // The logger and q filters are passed through unparsed and may be null.
        LogBuffer.Page result = LogBuffer.shared()
                .query(before, after, level, http.queryParam("logger"), http.queryParam("q"), limit);
        ObjectNode response = WireJson.object();
        response.put("head", result.head());
        ArrayNode rows = response.putArray("entries");
        for (LogBuffer.Entry entry : result.entries()) {
            ObjectNode row = rows.addObject();
            row.put("sequence", entry.sequence());
            row.put("time", entry.time().toString());
            row.put("level", entry.level());
            row.put("logger", entry.logger());
            row.put("message", entry.message());
            // thrown is present in every row, as JSON null when the entry carries no throwable
            // text.
            if (entry.thrown() == null) {
                row.putNull("thrown");
            } else {
                row.put("thrown", entry.thrown());
            }
        }
        return response;
    }

    /** Every named logger the gateway emits through, with its designation. */
    private Object loggers(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), WebBackend.LOGS_READ);
        return loggersNode();
    }

    /**
     * Static and package-visible. It lists the selectable level names first, then one row per
     * logger from LogLevels.list, each shaped by logger.
     */
    static ObjectNode loggersNode() {
        ObjectNode response = WireJson.object();
        ArrayNode levels = response.putArray("levels");
        LogLevels.LEVELS.forEach(levels::add);
        ArrayNode rows = response.putArray("loggers");
        for (LogLevels.LoggerLevel entry : LogLevels.list()) {
            rows.add(logger(entry));
        }
        return response;
    }

    /** Designate a level on one logger; a null or missing level is passed on as null. */
    private Object setLogger(HttpServer.Request q) {
        // A non-object body has no textual logger path, so it fails with the same "logger
        // required" message as a missing field.
        JsonNode body = q.body();
        if (body == null || !body.path("logger").isTextual()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "logger required");
        }
        JsonNode level = body.path("level");
        // Accepts text, JSON null or no level at all, and rejects a number or boolean. For
        // example, {"logger":"a","level":5} fails, while {"logger":"a"} passes null to
        // setLogLevel.
        if (!(level.isNull() || level.isMissingNode()) && !level.isTextual()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "level must be a name or null");
        }
        return logger(backend.setLogLevel(
                q.invocation(), body.path("logger").asText(), level.isTextual() ? level.asText() : null));
    }

    /**
     * level is written as JSON null when the entry carries none; effective is always copied as
     * given.
     */
    private static ObjectNode logger(LogLevels.LoggerLevel entry) {
        ObjectNode row = WireJson.object();
        row.put("name", entry.name());
        if (entry.level() == null) {
            row.putNull("level");
        } else {
            row.put("level", entry.level());
        }
        row.put("effective", entry.effective());
        return row;
    }

    private Object threads(HttpServer.Request q) {
        backend.authorizeHost(q.invocation(), WebBackend.DIAGNOSTICS_READ);
        return threadsNode();
    }

    /**
     * dumpAllThreads with both lock flags false skips monitor and synchronizer detail. It keeps at
     * most MAX_FRAMES frames of each stack, so a 50-frame stack shows only its top 32.
     */
    ObjectNode threadsNode() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // CPU time is queried only when the JVM both supports and has enabled it; otherwise every
        // row reports -1.
        boolean measureCpu = threads.isThreadCpuTimeSupported()
                && threads.isThreadCpuTimeEnabled();
        ObjectNode response = WireJson.object();
        response.put("time", backend.clock().instant().toString());
        ArrayNode rows = response.putArray("threads");
        ThreadInfo[] dump = threads.dumpAllThreads(false, false, MAX_FRAMES);
        // Sorting by name keeps rows in a stable order between calls. Threads with equal names
        // keep dump order, because Arrays.sort on objects is stable.
        Arrays.sort(dump, Comparator.comparing(ThreadInfo::getThreadName));
        for (ThreadInfo thread : dump) {
            ObjectNode row = rows.addObject();
            row.put("id", thread.getThreadId());
            row.put("name", thread.getThreadName());
            row.put("state", thread.getThreadState().name());
            row.put("daemon", thread.isDaemon());
            // getThreadCpuTime returns -1 for a thread that has ended since the dump, and that
            // case maps to -1 like the unsupported case. Otherwise nanoseconds become whole
            // milliseconds, so 2_750_000 ns reports 2.
            long cpu = measureCpu ? threads.getThreadCpuTime(thread.getThreadId()) : -1;
            row.put("cpuMillis", cpu < 0 ? -1 : cpu / 1_000_000);
            // The lock fields are null when the thread is not blocked or waiting on an object, and
            // are then written as JSON null.
            if (thread.getLockName() == null) {
                row.putNull("lock");
            } else {
                row.put("lock", thread.getLockName());
            }
            if (thread.getLockOwnerName() == null) {
                row.putNull("lockOwner");
            } else {
                row.put("lockOwner", thread.getLockOwnerName());
            }
            ArrayNode frames = row.putArray("stack");
            for (StackTraceElement frame : thread.getStackTrace()) {
                frames.add(frame.toString());
            }
        }
        return response;
    }

    /** A present user must be a user id; a blank value means no user filter. */
    private static UUID uuidParam(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(value.strip());
        } catch (IllegalArgumentException e) {
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION,
                    "user must be a user id");
        }
    }

    /**
     * Pairs the given level with every AuditLevel constant in declaration order, so one response
     * carries both the current value and the allowed choices.
     */
    private static Object auditLevel(AuditLevel level) {
        ObjectNode node = WireJson.object();
        node.put("level", level.name());
        ArrayNode levels = node.putArray("levels");
        for (AuditLevel known : AuditLevel.values()) {
            levels.add(known.name());
        }
        return node;
    }

    /**
     * The audit viewer — one filtered page of records, each with its sequence,
     * event fields and hash, and the acting user's name where it is known.
     */
    private Object audit(
            Invocation invocation,
            String beforeParam,
            String limitParam,
            String actionParam,
            String outcomeParam,
            String userParam,
            String fromParam,
            String toParam) {
        // Defaults are before 0 and limit 100; how before 0 is read is left to backend.audit.
        long before = longParam(beforeParam, 0);
        int limit = (int) longParam(limitParam, 100);
        String action = blankToNull(actionParam);
        String outcome = blankToNull(outcomeParam);
        UUID user = uuidParam(userParam);
        // from and to are parsed by SecurityRoutes.instant, which receives the field name for its
        // error message.
        Instant from = SecurityRoutes.instant(fromParam, "from");
        Instant to = SecurityRoutes.instant(toParam, "to");
        DurableAudit.Filter filter = new DurableAudit.Filter(action, outcome, user, from, to);
        DurableAudit.Page page = backend.audit(invocation, before, limit, filter);
        // Principal ids resolved to usernames; an unknown id gets a null username.
        Map<String, String> names = new HashMap<>();
        try {
            // The whole directory is read once per request and indexed by the text form of each
            // id, so every record can look up its principal by string.
            for (UserDirectory.User person : backend.users(invocation)) {
                names.put(person.id().toString(), person.username());
            }
        } catch (Failure ignored) {
            // Without access to the user directory, every username is null.
        }
        ObjectNode response = WireJson.object();
        // head is the page's throughSequence, and anchor is copied from the page; neither value is
        // computed here.
        response.put("head", page.throughSequence());
        response.put("anchor", page.anchor());
        ArrayNode rows = response.putArray("records");
        for (DurableAudit.Record record : page.records()) {
            // Each record's stored canonical JSON is reparsed here. A field absent from the event
            // comes out as an empty string, because asText on a missing node yields one.
            JsonNode event = CanonicalJson.object(record.canonicalJson());
            ObjectNode row = rows.addObject();
            row.put("sequence", record.sequence());
            row.put("time", event.path("time").asText());
            String principal = event.path("principalId").asText();
            row.put("principalId", principal);
            // A principal not found in the directory gets JSON null. That includes every principal
            // when the directory could not be read.
            if (names.containsKey(principal)) {
                row.put("username", names.get(principal));
            } else {
                row.putNull("username");
            }
            row.put("action", event.path("action").asText());
            row.put("phase", event.path("phase").asText());
            row.put("outcome", event.path("outcome").asText());
            row.put("correlationId", event.path("correlationId").asText());
            ObjectNode details = row.putObject("details");
            // Details are flattened to text values, so a nested object becomes an empty string.
            // operationId, ownershipEpoch and policyRevision are left out of the view.
            event.path("details").properties().forEach(field -> {
                if (!Set.of("operationId", "ownershipEpoch", "policyRevision").contains(field.getKey())) {
                    details.put(field.getKey(), field.getValue().asText());
                }
            });
            row.put("hash", record.hash().hex());
        }
        return response;
    }

    /**
     * Trims before parsing, so " 50 " gives 50, while absent or blank input gives the fallback.
     * Text such as 10.5, or a value beyond the long range, raises INVALID_CONFIGURATION.
     */
    private static long longParam(String value, long fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new Failure(
                    Failure.Code.INVALID_CONFIGURATION,
                    "Expected a whole number");
        }
    }

    /** Absent or blank means “no filter” for optional query parameters. */
    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * origins are copied in the order the policy yields them. mapTiles is always present, as JSON
     * null when the policy has none.
     */
    private static ObjectNode embedding(Embedding policy) {
        ObjectNode node = WireJson.object();
        ArrayNode origins = node.putArray("origins");
        policy.origins().forEach(origins::add);
        if (policy.mapTiles() == null) {
            node.putNull("mapTiles");
        } else {
            node.put("mapTiles", policy.mapTiles());
        }
        return node;
    }
}
