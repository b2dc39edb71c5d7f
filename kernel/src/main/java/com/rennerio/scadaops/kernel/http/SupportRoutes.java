/*
 * Serves the gateway's support endpoints: health and runbook reads, guided recovery actions,
 * activation recovery, and the support bundle, which is a ZIP whose manifest counts and hashes
 * every file. A bundle request parses Options and checks permissions. It can then fetch the
 * partner node's bundle through PeerBundles, using a short-lived resume ticket. build() then
 * gathers each section through one shared Redactor and writes the manifest after the last part, so
 * its redaction counts cover every file, before zipping everything. The partner answers through
 * peerBundle, which redeems that ticket, applies the same permission checks and builds its own
 * bundle without asking its own partner for one. The manifest of the last locally requested bundle
 * is kept in a volatile field for a later read.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CanonicalJson;
import com.rennerio.scadaops.kernel.DurableAudit;
import com.rennerio.scadaops.kernel.GatewayVersion;
import com.rennerio.scadaops.kernel.HealthMonitor;
import com.rennerio.scadaops.kernel.LogBuffer;
import com.rennerio.scadaops.kernel.LogFiles;
import com.rennerio.scadaops.kernel.Redactor;
import com.rennerio.scadaops.kernel.RedundancyArbiter;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.Runbooks;
import com.rennerio.scadaops.kernel.SessionAuthority;
import com.rennerio.scadaops.kernel.SupportActions;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceRevision;

import io.javalin.config.RoutesConfig;
import io.javalin.http.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/// Support bundles, health, runbooks and guided recovery. `GET /system/health`
/// and the runbook catalogue are host-level reads; creating a bundle
/// needs `kernel.diagnostics.read`, `kernel.logs.read` and — when the
/// operator opts in — `kernel.audit.read`, and every bundle is recorded
/// with the backend.
final class SupportRoutes {

    /**
     * Written into every manifest as its format, and README.txt names the same string, so the two
     * must change together.
     */
    static final String FORMAT = "scadaops-support-bundle-1";
    /**
     * Caps on lines in logs.jsonl, resources in configuration.jsonl and records in audit.jsonl;
     * reaching a cap marks that file truncated in the manifest.
     */
    static final int MAX_LOGS = 5000;
    static final int MAX_RESOURCES = 10000;
    static final int MAX_AUDIT = 5000;
    /**
     * Formats the bundle's creation instant in UTC for the download name, so the name matches the
     * UTC createdAt in the manifest whatever the host's time zone.
     */
    static final DateTimeFormatter FILE_TIME =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC);

    private final WebBackend backend;
    private final SystemRoutes system;
    private final SecurityRoutes security;
    private final PeerBundles peers;
    /**
     * Manifest of the most recent bundle built through bundle(). It is null until the first one,
     * and peer-side builds never set it. It is volatile because one request thread writes it and
     * others read it.
     */
    private volatile ObjectNode lastManifest;

    /**
     * Uses a default PeerBundles; the four-argument form lets a caller supply its own.
     */
    SupportRoutes(WebBackend backend, SystemRoutes system, SecurityRoutes security) {
        this(backend, system, security, new PeerBundles());
    }

    SupportRoutes(WebBackend backend, SystemRoutes system, SecurityRoutes security, PeerBundles peers) {
        this.backend = backend;
        this.system = system;
        this.security = security;
        this.peers = peers;
    }

    /**
     * Binds each handler under the versioned prefix v1. Every route except the peer endpoint is
     * wrapped by server.authed and receives a Request carrying the caller's invocation.
     */
    void register(RoutesConfig r, String v1, HttpServer server) {
        r.get(v1 + "/system/health", server.authed(this::health));
        r.get(v1 + "/system/runbooks", server.authed(this::runbooks));
        r.get(v1 + "/system/runbooks/{id}", server.authed(this::runbook));
        r.post(v1 + "/system/support-bundle", server.authed(this::bundle));
        r.get(v1 + "/system/support-bundle/last", server.authed(this::lastBundle));
        r.post(v1 + "/system/activation/recover", server.authed(this::recover));
        // Peer endpoint. It is the one bundle entry point that does not
        // open a session: it redeems the resume token that the calling
        // node handed over with the request.
        r.post(v1 + "/redundancy/support-bundle", server.open(this::peerBundle, true));
        r.get(v1 + "/support/actions", server.authed(this::actions));
        r.post(v1 + "/support/actions/{action}", server.authed(this::runAction));
    }

    // --- health and runbooks --------------------------------------------

    private Object health(HttpServer.Request r) {
        // Only SERVICE_READ is needed. The snapshot is rendered by the static health(), which
        // build() also uses for system/health.json.
        backend.authorizeHost(r.invocation(), WebBackend.SERVICE_READ);
        return health(backend.healthMonitor().snapshot());
    }

    /**
     * Renders a health snapshot as JSON. An absent since or runbook value is written as an
     * explicit null, so every check carries the same keys. resourceIds is always an array, empty
     * when the check names no resource.
     */
    static ObjectNode health(HealthMonitor.Snapshot snapshot) {
        ObjectNode node = WireJson.object();
        node.put("checkedAt", snapshot.checkedAt().toString());
        node.put("status", snapshot.status().name());
        ArrayNode checks = node.putArray("checks");
        for (HealthMonitor.Check c : snapshot.checks()) {
            ObjectNode item = checks.addObject();
            item.put("id", c.id());
            item.put("status", c.status().name());
            item.put("subject", c.subject());
            item.put("message", c.message());
            if (c.since() == null) {
                item.putNull("since");
            } else {
                item.put("since", c.since().toString());
            }
            if (c.runbook() == null) {
                item.putNull("runbook");
            } else {
                item.put("runbook", c.runbook());
            }
            ArrayNode ids = item.putArray("resourceIds");
            for (UUID id : c.resourceIds()) {
                ids.add(id.toString());
            }
        }
        return node;
    }

    private Object runbooks(HttpServer.Request r) {
        backend.authorizeHost(r.invocation(), WebBackend.SERVICE_READ);
        ArrayNode array = WireJson.array();
        for (Runbooks.Runbook runbook : Runbooks.all()) {
            array.add(summary(runbook));
        }
        return array;
    }

    private Object runbook(HttpServer.Request r) {
        backend.authorizeHost(r.invocation(), WebBackend.SERVICE_READ);
        // The detail view is the list summary plus the runbook's markdown body; the id is taken
        // directly from the path.
        Runbooks.Runbook runbook = Runbooks.get(r.http().pathParam("id"));
        return summary(runbook).put("markdown", runbook.markdown());
    }

    /**
     * Shared by the list and detail views, so both carry the same id, title, summary and check
     * ids.
     */
    private static ObjectNode summary(Runbooks.Runbook runbook) {
        ObjectNode node = WireJson.object();
        node.put("id", runbook.id());
        node.put("title", runbook.title());
        node.put("summary", runbook.summary());
        ArrayNode checks = node.putArray("checks");
        runbook.checks().forEach(checks::add);
        return node;
    }

    private Object recover(HttpServer.Request r) throws IOException {
        // The backend returns a loose map. state is rendered with String.valueOf, and reconciled
        // is read through Number, so any integral type stored in the map is accepted.
        Map<String, Object> result = backend.recoverActivation(r.invocation());
        ObjectNode node = WireJson.object();
        node.put("state", String.valueOf(result.get("state")));
        node.put("reconciled", ((Number) result.get("reconciled")).intValue());
        // The health model sees an immediate answer.
        backend.healthMonitor().evaluate();
        return node;
    }

    // --- guided recovery ------------------------------------------------

    /// Lists the recovery actions, optionally only those for one check.
    private Object actions(HttpServer.Request r) {
        backend.authorizeHost(r.invocation(), WebBackend.SERVICE_READ);
        String check = r.http().queryParam("check");
        ArrayNode array = WireJson.array();
        // A missing or blank check query parameter is passed on as null rather than as an empty
        // string.
        for (SupportActions.Action action : SupportActions.forCheck(
                check == null || check.isBlank() ? null : check)) {
            array.add(action(action));
        }
        return array;
    }

    /**
     * Wire form of one recovery action. The permission is written as its string value, and the
     * same shape is used wherever actions are listed.
     */
    static ObjectNode action(SupportActions.Action action) {
        ObjectNode node = WireJson.object();
        node.put("id", action.id());
        node.put("title", action.title());
        node.put("description", action.description());
        node.put("confirm", action.confirm());
        ArrayNode checks = node.putArray("checks");
        action.checks().forEach(checks::add);
        node.put("needsResource", action.needsResource());
        node.put("permission", action.permission().value());
        return node;
    }

    private Object runAction(HttpServer.Request r) {
        // check and resourceId are optional body fields. asText(null) yields null when a field is
        // absent or JSON null.
        JsonNode body = r.body();
        String check = body.path("check").asText(null);
        String resource = body.path("resourceId").asText(null);
        UUID resourceId;
        try {
            // A blank or absent id becomes null. A value that is not a UUID, such as "abc", throws
            // IllegalArgumentException and is answered as INVALID_CONFIGURATION.
            resourceId = resource == null || resource.isBlank() ? null : UUID.fromString(resource);
        } catch (IllegalArgumentException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "resourceId must be a UUID");
        }
        // The action id comes from the path. The outcome's nullable state and message are written
        // below as explicit nulls, so both keys are always present.
        SupportActions.Outcome outcome = backend.supportActions()
                .run(r.invocation(), r.http().pathParam("action"), check, resourceId);
        ObjectNode node = WireJson.object();
        node.put("action", outcome.action());
        node.put("check", outcome.check());
        node.put("succeeded", outcome.succeeded());
        if (outcome.state() == null) {
            node.putNull("state");
        } else {
            node.put("state", outcome.state());
        }
        if (outcome.message() == null) {
            node.putNull("message");
        } else {
            node.put("message", outcome.message());
        }
        return node;
    }

    // --- bundle ---------------------------------------------------------

    /// One entry in the bundle. `node` is set only for files brought in
    /// from the partner node of a redundant pair, where it says which
    /// gateway an entry came from.
    record Part(String path, byte[] bytes, int records, boolean truncated, String node) {

        /**
         * Used for every local file. A null node makes build() stamp the entry with this node's
         * own name.
         */
        Part(String path, byte[] bytes, int records, boolean truncated) {
            this(path, bytes, records, truncated, null);
        }
    }

    record Options(int windowMinutes, boolean includeAudit, boolean includeLogs, boolean includePeer) {

        /**
         * windowMinutes defaults to 60 and must lie between 5 and 1440, so 2 or 1500 is rejected.
         * includePeer holds only when canDescend is true, so the peer-side parse, which passes
         * false, can never ask its own partner for a bundle.
         */
        static Options of(JsonNode body, boolean canDescend) {
            int minutes = body.path("windowMinutes").asInt(60);
            if (minutes < 5 || minutes > 1440) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "windowMinutes must be 5 to 1440");
            }
            return new Options(minutes,
                    body.path("includeAudit").asBoolean(false), body.path("includeLogs").asBoolean(false),
                    canDescend && body.path("includePeer").asBoolean(false));
        }
    }

    /**
     * A finished ZIP, its manifest and the number of bundled files. The file count excludes
     * manifest.json and README.txt.
     */
    private record Built(byte[] zip, ObjectNode manifest, int files) {}

    /**
     * Lets section lambdas throw checked exceptions; section() turns any of them into an omission.
     */
    @FunctionalInterface
    private interface Section {
        JsonNode build() throws Exception;
    }

    /**
     * The order matters. Permissions are checked before a peer ticket is issued. The peer bundle
     * is fetched before the local build, so its entries are hashed into the local manifest.
     * lastManifest is replaced only after a build has completed.
     */
    private Object bundle(HttpServer.Request r) throws IOException {
        Invocation invocation = r.invocation();
        Options options = Options.of(r.body(), true);
        authorizeBundle(invocation, options);
        PeerBundles.Result peer = peer(r, options);
        Built built = build(invocation, options, peer);
        lastManifest = built.manifest();
        // Records the bundle with the backend, passing the number of bundled files.
        backend.recordSupportBundle(invocation, built.files());

        // The download name reuses the manifest's createdAt instead of reading the clock again, so
        // the file name and the manifest agree.
        Instant to = Instant.parse(built.manifest().path("createdAt").asText());
        return new HttpServer.Download("application/zip",
                "support-" + FILE_TIME.format(to) + ".zip", built.zip());
    }

    /// Both the local and the peer-side build require the same
    /// authorizations.
    private void authorizeBundle(Invocation invocation, Options options) {
        backend.authorizeHost(invocation, WebBackend.DIAGNOSTICS_READ);
        backend.authorizeHost(invocation, WebBackend.LOGS_READ);
        if (options.includeAudit()) {
            backend.authorizeHost(invocation, WebBackend.AUDIT_READ);
        }
    }

    private Object lastBundle(HttpServer.Request r) {
        backend.authorizeHost(r.invocation(), WebBackend.DIAGNOSTICS_READ);
        // Returns the manifest only. The ZIP bytes of earlier bundles are not kept anywhere in
        // this class.
        return lastManifest;
    }

    /// Fetches the other node's bundle when asked and possible. The other
    /// node authorizes the request again with a ticket for the caller's
    /// session, which is revoked once the fetch is over.
    private PeerBundles.Result peer(HttpServer.Request request, Options options) {
        // Each early return carries a status saying why no peer files were collected, and
        // peerNode() copies that status into the manifest.
        if (!options.includePeer()) {
            return PeerBundles.Result.missing(PeerBundles.Status.NOT_REQUESTED, null, null);
        }
        // redundancy() is empty on a standalone gateway. NOT_CONFIGURED then tells that case apart
        // from a pair whose partner never registered.
        if (backend.redundancy().isEmpty()) {
            return PeerBundles.Result.missing(PeerBundles.Status.NOT_CONFIGURED, null,
                    "This gateway is not part of a redundant pair");
        }
        Optional<RedundancyArbiter.NodeRow> other = backend.redundancyPeer();
        if (other.isEmpty()) {
            return PeerBundles.Result.missing(PeerBundles.Status.UNREACHABLE, null,
                    "The other node never registered with the arbiter");
        }
        RedundancyArbiter.NodeRow row = other.get();

        // The ticket is issued for the caller's web session and revoked in finally, whether fetch
        // returns or throws, so it does not outlive this request.
        String ticket = backend.peerTicket(request.web().session());
        try {
            PeerBundles.Request forwarded = new PeerBundles.Request(ticket,
                    options.windowMinutes(), options.includeLogs(), options.includeAudit());
            // The forwarded request carries the window and the log and audit choices but no peer
            // flag; the receiving side also parses with canDescend false.
            return peers.fetch(row.name(), row.url(), forwarded);
        } finally {
            backend.revokeResume(ticket);
        }
    }

    /// Answers a partner node's collection request.
    private Object peerBundle(Context context, JsonNode body) throws IOException {
        // Refused on a standalone gateway before the token is looked at.
        if (backend.redundancy().isEmpty()) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Not a redundant gateway");
        }
        // canDescend false forces includePeer off, and a bad windowMinutes is rejected before the
        // token is redeemed.
        Options options = Options.of(body, false);

        WebBackend.Login login;
        try {
            login = backend.resume(body.path("token").asText(null));
        } catch (Failure ex) {
            // A rejected token answers as unauthenticated.
            if (ex.code() == Failure.Code.PERMISSION_DENIED) {
                throw new HttpServer.Unauthenticated();
            }
            throw ex;
        }
        // Session and call are closed by try-with-resources once the ZIP is built. The call's
        // deadline is now plus PeerBundles.TIMEOUT, and its supplier always answers false.
        try (SessionAuthority.Session session = login.session();
                SessionAuthority.Call call = session.bind(UUID.randomUUID(),
                        backend.clock().instant().plus(PeerBundles.TIMEOUT), () -> false)) {
            Invocation invocation = call.invocation();
            authorizeBundle(invocation, options);
            // Never collect the next hop: the answer is this node's own bundle.
            PeerBundles.Result notRequested = PeerBundles.Result.missing(
                    PeerBundles.Status.NOT_REQUESTED, null, null);
            Built built = build(invocation, options, notRequested);
            // The bundle is recorded on this node too, but lastManifest is not updated, so the
            // last-bundle read here keeps showing this node's own locally requested bundle.
            backend.recordSupportBundle(invocation, built.files());
            return new HttpServer.Download("application/zip", "support-peer.zip", built.zip());
        }
    }

    /**
     * Collects all parts, then builds the manifest, then writes the ZIP. One Redactor spans every
     * section, so the per-rule counts in the manifest cover the whole bundle. For that reason the
     * manifest has to be built after the last part. The window runs from windowMinutes before the
     * clock's instant up to that instant, for example 60 minutes back.
     */
    private Built build(Invocation invocation, Options options, PeerBundles.Result peer) throws IOException {
        Instant to = backend.clock().instant();
        Instant from = to.minus(Duration.ofMinutes(options.windowMinutes()));
        Redactor redactor = new Redactor();
        List<Part> parts = new ArrayList<>();
        List<ObjectNode> omitted = new ArrayList<>();

        // Each section is collected independently. One that cannot be
        // gathered does not abort the bundle, and the manifest says what
        // is missing and why rather than leaving a gap to be guessed at.
        section(parts, omitted, "system/info.json", () -> system.infoNode(invocation), redactor);
        // Health, the thread dump and the logger list are added without section(). A failure in
        // any of them therefore fails the whole build instead of becoming an omission. The logger
        // list is not passed through the redactor.
        parts.add(json("system/health.json", redactor.json(health(backend.healthMonitor().snapshot()))));
        section(parts, omitted, "system/security.json", () -> security.postureNode(invocation), redactor);
        section(parts, omitted, "system/tls.json", security::tlsNode, redactor);
        section(parts, omitted, "system/metrics.json",
                () -> system.metricsNode(from), redactor);
        parts.add(threads(redactor));
        parts.add(json("system/loggers.json", SystemRoutes.loggersNode()));
        section(parts, omitted, "modules.json", () -> modules(invocation), redactor);
        section(parts, omitted, "entitlements.json",
                () -> backend.entitlementOverview(invocation), redactor);
        section(parts, omitted, "connections.json", () -> connections(invocation), redactor);
        // Log records inside the window.
        parts.add(logs(from, redactor));

        // configuration() records per-type listing failures itself. This catch covers any other
        // runtime failure, which drops the whole file and leaves a single omission.
        try {
            parts.add(configuration(invocation, redactor, omitted));
        } catch (RuntimeException ex) {
            omitted.add(omission("configuration.jsonl", reason(ex)));
        }
        // When audit is not requested it is still listed under omitted, so the manifest says it
        // was left out on purpose.
        if (options.includeAudit()) {
            parts.add(audit(invocation, from, redactor));
        } else {
            omitted.add(omission("audit.jsonl", "not requested"));
        }
        // Adds rotated log files to parts and to omitted as a side effect, so it must run before
        // the manifest is built.
        ObjectNode logFiles = logFiles(options, redactor, parts, omitted);
        String self = nodeName();
        // The partner's own bundle travels beside this node's instead of
        // being merged into it, so each fact keeps the node it came from.
        for (PeerBundles.Entry entry : peer.entries()) {
            parts.add(peerPart(peer, entry));
        }

        // The manifest hashes every part added above, partner files included.
        ObjectNode manifest = manifest(invocation, from, to, parts, omitted, redactor);
        ((ObjectNode) manifest.get("gateway")).put("node", self);
        manifest.set("logFiles", logFiles);
        manifest.set("peer", peerNode(peer));
        // Each file is stamped with the node that produced it; files
        // without one are this node's own.
        for (JsonNode file : manifest.path("files")) {
            // Partner files already carry the partner's name. Only local files, written with a
            // null node, are filled in here.
            if (file.path("node").isNull()) {
                ((ObjectNode) file).put("node", self);
            }
        }
        // manifest.json and README.txt are written first, ahead of the parts, and are not listed
        // in files themselves.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
            add(zip, "manifest.json", WireJson.write(manifest).getBytes(StandardCharsets.UTF_8));
            add(zip, "README.txt", readme().getBytes(StandardCharsets.UTF_8));
            for (Part part : parts) {
                add(zip, part.path(), part.bytes());
            }
        }
        // parts.size() counts every bundled file, partner files included, but not the manifest or
        // the README.
        return new Built(out.toByteArray(), manifest, parts.size());
    }

    /// The redundancy node name, or the local host name when not redundant.
    private String nodeName() {
        // A redundant node reports its configured node name. Otherwise the local host name is
        // used, or "unknown" when it cannot be resolved.
        return backend.redundancy()
                .map(b -> b.node().config().nodeName())
                .orElseGet(SupportRoutes::host);
    }

    private static String host() {
        try {
            // A failed lookup raises UnknownHostException, an IOException, which falls back to the
            // fixed name.
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException ex) {
            return "unknown";
        }
    }

    /**
     * Builds the manifest's logFiles section. When logs were requested, it also adds one part per
     * collected file under logs/. Skipped files appear both in this section and in omitted. The
     * section always has requested, maxBytes, enabled, files and skipped, even when logs were not
     * asked for.
     */
    private ObjectNode logFiles(Options options, Redactor redactor,
                                List<Part> parts, List<ObjectNode> omitted) {
        ObjectNode node = WireJson.object();
        node.put("requested", options.includeLogs());
        // maxBytes is reported as a fixed 16 MiB, that is 16777216 bytes.
        node.put("maxBytes", 16777216L);
        if (!options.includeLogs()) {
            node.put("enabled", false);
            node.putArray("files");
            node.putArray("skipped");
            omitted.add(omission("logs/", "not requested"));
            return node;
        }
        LogFiles.Result result = LogFiles.collect(backend.logDirectory(), redactor);
        node.put("enabled", result.enabled());
        ArrayNode files = node.putArray("files");
        for (LogFiles.File file : result.files()) {
            String path = "logs/" + file.name();
            // The records count is the file's line count and truncated comes from LogFiles. Both
            // the source size and the bundled byte count go into the manifest, so a reader can
            // compare the two.
            parts.add(new Part(path, file.bytes(), file.lines(), file.truncated()));
            files.addObject()
                    .put("path", path)
                    .put("sourceBytes", file.sourceBytes())
                    .put("bytes", file.bytes().length)
                    .put("truncated", file.truncated())
                    .put("modifiedAt", file.modified().toString());
        }
        ArrayNode skipped = node.putArray("skipped");
        for (LogFiles.Skipped file : result.skipped()) {
            skipped.addObject().put("name", file.name()).put("reason", file.reason());
            omitted.add(omission("logs/" + file.name(), file.reason()));
        }
        // A disabled file log still yields the section, plus an extra logs/ omission explaining
        // why nothing is there.
        if (!result.enabled()) {
            omitted.add(omission("logs/", "file logging is not enabled (SCADAOPS_LOG_FILE); no log directory"));
        }
        return node;
    }

    /// Re-homes one of the partner's own bundle entries under `nodes/<name>/`.
    /// Its bytes are unchanged; only the path it sits at, and the record of
    /// which node it came from, change.
    static Part peerPart(PeerBundles.Result peer, PeerBundles.Entry entry) {
        // The partner's name is made safe for a path: any character other than a letter, digit,
        // dot, underscore or hyphen becomes an underscore, so "gw a/1" gives nodes/gw_a_1/. This
        // keeps a name from adding directory levels inside the ZIP.
        String prefix = "nodes/" + peer.node().replaceAll("[^A-Za-z0-9._-]", "_") + "/";
        // Record counts and truncation come from the partner's own manifest.
        int records = 1;
        boolean truncated = false;
        for (JsonNode file : peer.manifest().path("files")) {
            if (!file.path("path").asText().equals(entry.path())) {
                continue;
            }
            records = file.path("records").asInt(1);
            truncated = file.path("truncated").asBoolean(false);
        }
        return new Part(prefix + entry.path(), entry.bytes(), records, truncated, peer.node());
    }

    /// The manifest's `peer` section — always present, so a reader can tell
    /// "asked and missing" from "not asked for".
    static ObjectNode peerNode(PeerBundles.Result peer) {
        // node and reason become explicit nulls when unknown, so the section always has the same
        // keys. files is the number of entries received from the partner.
        ObjectNode node = WireJson.object();
        node.put("status", peer.status().name());
        if (peer.node() == null) {
            node.putNull("node");
        } else {
            node.put("node", peer.node());
        }
        if (peer.reason() == null) {
            node.putNull("reason");
        } else {
            node.put("reason", peer.reason());
        }
        node.put("files", peer.entries().size());
        return node;
    }

    /// A section that could not be gathered says what is missing and why,
    /// rather than leaving a gap to be guessed at.
    private static String reason(Exception ex) {
        // A Failure reports its code and message. Any other exception reports only its simple
        // class name, so its message text never reaches the manifest.
        if (ex instanceof Failure failure) {
            return failure.code() + ": " + failure.getMessage();
        }
        return ex.getClass().getSimpleName();
    }

    /**
     * Builds one JSON section, redacts it and adds it as a part. Any exception, checked or not,
     * becomes an omission under the same path, worded the same way as in reason().
     */
    private static void section(List<Part> parts, List<ObjectNode> omitted,
                                String path, Section section, Redactor redactor) {
        try {
            parts.add(json(path, redactor.json(section.build())));
        } catch (Failure ex) {
            omitted.add(omission(path, ex.code() + ": " + ex.getMessage()));
        } catch (Exception ex) {
            omitted.add(omission(path, ex.getClass().getSimpleName()));
        }
    }

    /**
     * Omissions are plain section-and-reason objects. The section can be a file path, a directory
     * such as logs/, or "configuration" followed by a type id.
     */
    private static ObjectNode omission(String section, String reason) {
        return WireJson.object().put("section", section).put("reason", reason);
    }

    /**
     * Status view for modules.json. blockedReason and each module's message are explicit nulls
     * when absent.
     */
    private ObjectNode modules(Invocation invocation) {
        WebBackend.SystemStatus status = backend.status(invocation);
        ObjectNode node = WireJson.object();
        node.put("version", status.version());
        node.put("startedAt", status.startedAt().toString());
        node.put("activationState", status.activationState());
        if (status.blockedReason() == null) {
            node.putNull("blockedReason");
        } else {
            node.put("blockedReason", status.blockedReason());
        }
        ArrayNode modules = node.putArray("modules");
        for (WebBackend.ModuleState module : status.modules()) {
            ObjectNode item = modules.addObject();
            item.put("id", module.id());
            item.put("version", module.version());
            item.put("state", module.state());
            if (module.message() == null) {
                item.putNull("message");
            } else {
                item.put("message", module.message());
            }
        }
        return node;
    }

    private ArrayNode connections(Invocation invocation) {
        ArrayNode array = WireJson.array();
        // The workspace is closed once the listing ends, before the array is redacted and written.
        try (WebBackend.Workspace workspace = backend.workspace()) {
            for (WebBackend.ConnectionSummary c : backend.connections(invocation, workspace)) {
                ObjectNode item = array.addObject();
                item.put("resourceId", c.resourceId().toString());
                item.put("typeId", c.typeId().value());
                item.put("name", c.name());
                // The revision is written in hex, as in configuration.jsonl, so connection entries
                // can be matched to configuration lines.
                item.put("revision", c.revision().hex());
                item.put("health", c.health());
                if (c.message() == null) {
                    item.putNull("message");
                } else {
                    item.put("message", c.message());
                }
                if (c.since() == null) {
                    item.putNull("since");
                } else {
                    item.put("since", c.since().toString());
                }
            }
        }
        return array;
    }

    /**
     * Turns the JSON thread dump into a text dump. Each thread gets a header line, such as
     * "worker-1" RUNNABLE daemon cpu=120ms waiting on X held by Y, then its frames, then a blank
     * line. Only thread names pass through the redactor. The record count is the number of
     * threads.
     */
    private Part threads(Redactor redactor) {
        ObjectNode dump = system.threadsNode();
        StringBuilder text = new StringBuilder("Thread dump at ")
                .append(dump.path("time").asText()).append("\n\n");
        for (JsonNode t : dump.path("threads")) {
            text.append('"').append(redactor.text(t.path("name").asText())).append("\" ")
                    .append(t.path("state").asText())
                    .append(t.path("daemon").asBoolean() ? " daemon" : "")
                    .append(" cpu=").append(t.path("cpuMillis").asLong()).append("ms");
            // The lock and lock owner clauses are left off the line when the dump holds them as
            // null.
            if (!t.path("lock").isNull()) {
                text.append(" waiting on ").append(t.path("lock").asText());
            }
            if (!t.path("lockOwner").isNull()) {
                text.append(" held by ").append(t.path("lockOwner").asText());
            }
            text.append('\n');
            for (JsonNode frame : t.path("stack")) {
                text.append("    at ").append(frame.asText()).append('\n');
            }
            text.append('\n');
        }
        return new Part("system/threads.txt",
                text.toString().getBytes(StandardCharsets.UTF_8),
                dump.path("threads").size(), false);
    }

    /**
     * Pages the shared log buffer from newest toward oldest, 1000 entries a call. It stops at the
     * first entry older than from, at an empty page, at MAX_LOGS, or at the lowest sequence. The
     * cap is checked only between pages, so a page is always taken whole.
     */
    private static Part logs(Instant from, Redactor redactor) {
        List<LogBuffer.Entry> entries = new ArrayList<>();
        long before = 0;
        boolean done = false;
        while (!done && entries.size() < MAX_LOGS) {
            LogBuffer.Page page = LogBuffer.shared()
                    .query(before, 0L, null, null, null, 1000);
            if (page.entries().isEmpty()) {
                break;
            }
            for (LogBuffer.Entry e : page.entries()) {
                if (e.time().isBefore(from)) {
                    done = true;
                    break;
                }
                entries.add(e);
            }
            // The next query uses the sequence of the oldest entry just read; it is 0 on the first
            // call.
            before = page.entries().getLast().sequence();
            // A last sequence of 1 or lower ends paging without another query.
            if (before <= 1) {
                break;
            }
        }
        // Stored newest first; a log reads in the order things happened.
        StringBuilder out = new StringBuilder();
        for (int i = entries.size() - 1; i >= 0; i--) {
            LogBuffer.Entry e = entries.get(i);
            ObjectNode item = WireJson.object();
            item.put("sequence", e.sequence());
            item.put("time", e.time().toString());
            item.put("level", e.level());
            item.put("logger", e.logger());
            item.put("message", redactor.text(e.message()));
            if (e.thrown() == null) {
                item.putNull("thrown");
            } else {
                item.put("thrown", redactor.text(e.thrown()));
            }
            out.append(WireJson.write(item)).append('\n');
        }
        // truncated means the cap stopped collection before the start of the window was reached.
        // With full pages of 1000, that happens after five pages, or 5000 entries.
        return new Part("logs.jsonl", out.toString().getBytes(StandardCharsets.UTF_8),
                entries.size(), !done && entries.size() >= MAX_LOGS);
    }

    /**
     * Exports the current, non-retired revision of every resource of every type as one JSON line
     * each, up to MAX_RESOURCES. A type whose listing fails is recorded in omitted by its failure
     * code and skipped, while the other types continue.
     */
    private Part configuration(Invocation invocation, Redactor redactor,
                               List<ObjectNode> omitted) {
        StringBuilder out = new StringBuilder();
        int count = 0;
        boolean truncated = false;
        for (NamespacedId type : backend.resourceTypeIds()) {
            UUID after = null;
            // Once truncated is set, the remaining types are not listed at all.
            while (!truncated) {
                List<ResourceStore.Listed> page;
                try {
                    // Keyset paging by resource id, 1000 per call; after is null for the first
                    // page.
                    page = backend.resources().list(invocation, type, null, after, 1000);
                } catch (Failure ex) {
                    omitted.add(omission("configuration " + type.value(), ex.code().name()));
                    break;
                }
                for (ResourceStore.Listed listed : page) {
                    ResourceRevision head = listed.revision();
                    // Retired resources are skipped and do not count toward the cap, though they
                    // still fill page slots.
                    if (head.retired()) {
                        continue;
                    }
                    // The cap is checked before writing, so exactly MAX_RESOURCES lines are kept
                    // and the first resource beyond them sets truncated.
                    if (count >= MAX_RESOURCES) {
                        truncated = true;
                        break;
                    }
                    ObjectNode item = WireJson.object();
                    item.put("resourceId", head.content().resourceId().toString());
                    item.put("typeId", type.value());
                    item.put("revision", head.revision().hex());
                    item.put("updatedAt", head.createdAt().toString());
                    if (listed.name() == null) {
                        item.putNull("name");
                    } else {
                        item.put("name", redactor.text(listed.name()));
                    }
                    // The body is redacted according to its resource type.
                    item.set("body", redactor.body(type,
                            CanonicalJson.object(head.content().bodyJson())));
                    out.append(WireJson.write(item)).append('\n');
                    count++;
                }
                // A short page ends the type. 2500 resources take pages of 1000, 1000 and 500.
                // Exactly 1000 take one further call, which returns an empty page.
                if (page.size() < 1000) {
                    break;
                }
                // The next page starts after the id of the last listed entry, whether or not that
                // entry was retired.
                after = page.getLast().revision().content().resourceId();
            }
        }
        return new Part("configuration.jsonl",
                out.toString().getBytes(StandardCharsets.UTF_8), count, truncated);
    }

    /**
     * Uses the same newest-first paging as logs(), but through backend.audit at 500 records per
     * call. Each line keeps the record's sequence and hash beside the redacted event.
     */
    private Part audit(Invocation invocation, Instant from, Redactor redactor) {
        List<JsonNode> records = new ArrayList<>();
        long before = 0;
        boolean done = false;
        while (!done && records.size() < MAX_AUDIT) {
            DurableAudit.Page page = backend.audit(invocation, before, 500, null, null);
            if (page.records().isEmpty()) {
                break;
            }
            for (DurableAudit.Record record : page.records()) {
                JsonNode event = CanonicalJson.object(record.canonicalJson());
                // The time field of the canonical event is parsed as an instant, and the first
                // record older than from ends collection.
                if (Instant.parse(event.path("time").asText()).isBefore(from)) {
                    done = true;
                    break;
                }
                ObjectNode item = WireJson.object();
                item.put("sequence", record.sequence());
                item.put("hash", record.hash().hex());
                item.set("record", redactor.json(event));
                records.add(item);
            }
            before = page.records().getLast().sequence();
            if (before <= 1) {
                break;
            }
        }
        // Stored newest first; the timeline is written oldest first.
        StringBuilder out = new StringBuilder();
        for (int i = records.size() - 1; i >= 0; i--) {
            out.append(WireJson.write(records.get(i))).append('\n');
        }
        // truncated has the same meaning as in logs(). With full pages, the cap is reached after
        // ten pages of 500.
        return new Part("audit.jsonl", out.toString().getBytes(StandardCharsets.UTF_8),
                records.size(), !done && records.size() >= MAX_AUDIT);
    }

    /**
     * Lists every part with its size, record count, SHA-256, truncation flag and node, then the
     * omissions and the redaction rules. Every rule in Redactor.RULES appears, with a count of 0
     * when it never applied. Counts are read from the redactor at this point, so they reflect
     * every part redacted so far.
     */
    private ObjectNode manifest(Invocation invocation, Instant from, Instant to,
                                List<Part> parts, List<ObjectNode> omitted, Redactor redactor) {
        ObjectNode node = WireJson.object();
        node.put("format", FORMAT);
        node.put("createdAt", to.toString());
        node.put("createdBy", invocation.actorId().toString());
        ObjectNode gateway = node.putObject("gateway");
        gateway.put("version", GatewayVersion.HOST.toString());
        // host is always the resolved local host name, whether or not the gateway is redundant;
        // build() adds the node name beside it.
        gateway.put("host", host());
        ObjectNode window = node.putObject("window");
        window.put("from", from.toString());
        window.put("to", to.toString());
        ArrayNode files = node.putArray("files");
        for (Part part : parts) {
            ObjectNode item = files.addObject();
            item.put("path", part.path());
            item.put("bytes", part.bytes().length);
            item.put("records", part.records());
            // The hash covers the exact bytes written into the ZIP, so each entry can be checked
            // against the manifest.
            item.put("sha256", sha256(part.bytes()));
            item.put("truncated", part.truncated());
            if (part.node() == null) {
                item.putNull("node");
            } else {
                item.put("node", part.node());
            }
        }
        ArrayNode gaps = node.putArray("omitted");
        omitted.forEach(gaps::add);
        ObjectNode redaction = node.putObject("redaction");
        redaction.put("policy", "scadaops-redaction-1");
        ArrayNode rules = redaction.putArray("rules");
        Map<String, Integer> counts = new LinkedHashMap<>(redactor.counts());
        for (Redactor.Rule rule : Redactor.RULES) {
            rules.addObject()
                    .put("id", rule.id())
                    .put("description", rule.description())
                    .put("count", counts.getOrDefault(rule.id(), 0));
        }
        return node;
    }

    private static Part json(String path, JsonNode node) {
        // An array counts its elements as records and anything else counts as one, so a
        // three-element array gives 3 and an object gives 1.
        int records = node.isArray() ? node.size() : 1;
        return new Part(path, WireJson.write(node).getBytes(StandardCharsets.UTF_8), records, false);
    }

    /**
     * Writes one entry per path. ZipOutputStream rejects a second entry with the same name by
     * throwing a ZipException.
     */
    private static void add(ZipOutputStream zip, String path, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * SHA-256 is an algorithm every Java platform must provide, so the checked exception is not
     * expected to occur.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Fixed text shipped as README.txt. What it says about the manifest, redaction and node
     * folders has to stay in step with build(), manifest() and Redactor.
     */
    private static String readme() {
        return """
                SCADAOps support bundle (scadaops-support-bundle-1)

                manifest.json lists every file with its size, record count and SHA-256, the sections left
                out and why, and the redaction rules with how often each applied. Times are UTC.

                Secret values are never read into a bundle. Passwords and tokens in fields and URLs,
                private keys, e-mail addresses, roster contact names, and script and SQL source are
                redacted. Resource ids, types, states, host names and addresses are kept so that log
                lines, configuration entries and health checks can be correlated. Signal values and
                history are not included. Review the bundle before it leaves the site.

                Each file in the manifest names the node it came from. logs/ holds the gateway's rotated
                log files when they were requested (newest first, bounded, redacted; manifest logFiles).
                On a redundant pair, nodes/<name>/ holds the other node's own bundle, built and redacted
                by that node; manifest peer says whether it was included or why not.
                """;
    }
}
