/*
 * Serves the I3X HTTP API of one gateway: handle turns a method, path, query map and JSON body
 * into a Reply by routing to one handler per endpoint, and maps I3xWire problems, Failures and
 * other runtime errors to HTTP statuses. Most read handlers first build a view for the caller. The
 * view requires server-wide model read, prunes signals whose read roles the caller lacks, and
 * keeps as providers only those roots the caller may read; per-element reads then check signal
 * permission again. Two caches are swapped atomically and shared by all requests: built tag types
 * keyed by a revision fingerprint, and the restricted signals of the latest space snapshot.
 * Subscriptions live in I3xSubscriptions and are swept for idleness before lookups; sync output is
 * filtered through admit against the permissions that hold when it is delivered.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.CommandStore;
import com.rennerio.scadaops.kernel.Commands;
import com.rennerio.scadaops.kernel.I3xSettings;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.TypeSummary;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The I3X server of one gateway: routes the I3X endpoints, authorizes every read against the
 * {@link Host} and keeps the subscription registry.
 */
final class I3xServer implements AutoCloseable {

    /**
     * Used only by handle: warnings for failures that map to 500 or more, errors for unexpected
     * runtime exceptions.
     */
    private static final System.Logger LOG = System.getLogger(I3xServer.class.getName());

    /**
     * Both constants go out verbatim in the info reply.
     */
    static final String SPEC_VERSION = "1.0";
    static final String SERVER_NAME = "SCADAOps gateway";

    /** The longest text accepted from a caller. */
    static final int MAX_TEXT = 1024;

    /**
     * The gateway side of every operation: settings, clock, authorization, browsing, descriptors,
     * metadata and history all come through it, read at call time rather than copied here.
     */
    private final Host host;
    /**
     * Shared by all requests; snapshot builds the address space from host browsing, and
     * restrictedOf compares the identity of the returned snapshot to decide whether its cache
     * still applies.
     */
    private final I3xAddressSpace space = new I3xAddressSpace();
    /**
     * Built once in the constructor from the host's live source and clock; close shuts it down.
     */
    private final I3xSubscriptions subscriptions;
    /**
     * Performs the PUT value and history writes; reached only through update, after updatesOffered
     * has passed.
     */
    private final I3xUpdates updates;

    /** The last built tag types, keyed by the fingerprint of the type revisions they came from. */
    private final AtomicReference<TypeCache> typeCache = new AtomicReference<>();
    /** Which signals carry read roles, per space snapshot — see {@link #restrictedOf}. */
    private final AtomicReference<Restricted> restricted = new AtomicReference<>();

    /**
     * The signals of one space snapshot that carry read roles, and the snapshot with the unreadable
     * ones taken out per role set. Built once per snapshot.
     */
    private record Restricted(
            I3xAddressSpace.Snapshot base,
            Map<UUID, SignalDescriptor.Security> security,
            Map<Set<String>, I3xAddressSpace.Snapshot> pruned) {}

    /**
     * The host must already answer live() and clock() here: both are handed once to the
     * subscription registry's constructor.
     */
    I3xServer(Host host) {
        this.host = host;
        this.subscriptions = new I3xSubscriptions(host.live(), host.clock());
        this.updates = new I3xUpdates(host);
    }

    /** The subscription registry. */
    I3xSubscriptions subscriptions() {
        return subscriptions;
    }

    /** Expires subscriptions idle for longer than the configured time. */
    void sweep() {
        // Converts the configured idle time from milliseconds, so subscriptionIdleMs 300000 sweeps
        // anything idle for more than five minutes. Also called before subscription lookup,
        // creation and listing, so expiry happens on request traffic too.
        subscriptions.sweep(Duration.ofMillis(host.settings().subscriptionIdleMs()));
    }

    @Override
    public void close() {
        // Only the subscription registry is closed; nothing else held by this server is closed
        // here.
        subscriptions.close();
    }

    /** The server info: spec version, server version and name, and the capabilities offered. */
    ObjectNode info() {
        ObjectNode info = WireJson.object();
        info.put("specVersion", SPEC_VERSION);
        info.put("serverVersion", host.version());
        info.put("serverName", SERVER_NAME);
        ObjectNode capabilities = info.putObject("capabilities");
        // History queries and streaming are always advertised; the update flags are recomputed on
        // every call, so a settings change or a command service appearing shows up at once.
        capabilities.putObject("query").put("history", true);
        // Update capabilities are advertised only when updates are offered.
        boolean updates = updatesOffered();
        capabilities.putObject("update").put("current", updates).put("history", updates);
        capabilities.putObject("subscribe").put("stream", true);
        // Wrapped by I3xWire.success, as the other handlers' results are.
        return I3xWire.success(info);
    }

    // ---- dispatch ----

    /** The body of one history read: the points of the signal, and whether they are complete. */
    record History(List<ObjectNode> values, boolean complete) {}

    /** Reads the current values of signals; results are matched to the ids by position. */
    @FunctionalInterface
    interface Reader {
        /**
         * Results must come back in the same order as signals: read pairs them by index and
         * ignores any surplus on either side.
         */
        List<ObjectNode> read(List<UUID> signals);
    }

    /** One incoming request: the caller and the reader for its current values. */
    record Request(Invocation invocation, Reader reader) {}

    /** The outcome of one request: the HTTP status and the JSON body. */
    record Reply(int status, ObjectNode body) {}

    /** What the server needs from the gateway. */
    interface Host {

        I3xSettings settings();

        /**
         * Source of the current instant for snapshots and for the timestamps passed to
         * I3xWire.vqt.
         */
        Clock clock();

        /** The running build's version, published as the server's {@code serverVersion}. */
        String version();

        /** The gateway's installation id, from which the models namespace is derived. */
        UUID installation();

        /**
         * Checks that the caller holds {@code permission}; throws a {@link Failure} otherwise.
         *
         * @param resource the resource checked, or {@code null} for the server itself
         */
        void authorize(Invocation invocation, NamespacedId permission, UUID resource);

        /** A page of a provider's namespace. */
        NamespacePage browse(Invocation invocation, UUID providerId, String cursor, String filter, int pageSize);

        /** The model types the caller can see. */
        List<TypeSummary> types(Invocation invocation);

        /** The resolved type of {@code typeId}, if there is one. */
        Optional<ResolvedType> type(Invocation invocation, UUID typeId);

        /** Descriptors of the signals {@code signalIds} names. */
        List<SignalDescriptor> describe(Invocation invocation, List<UUID> signalIds);

        /** The attached metadata per node, keyed by node id. */
        Map<UUID, Map<String, String>> metadata(Invocation invocation, List<UUID> nodeIds);

        /**
         * The points of {@code signal} over {@code [from, to]}, or {@code null} when there are none;
         * a {@code NOT_FOUND} failure is treated as none.
         */
        History history(Invocation invocation, UUID signal, Instant from, Instant to);

        /** The live source of value changes for subscriptions. */
        I3xSubscriptions.Live live();

        /** The caller's roles, for signal read security. Without a role model, no roles. */
        default Set<String> roles(Invocation invocation) {
            // With this default, every signal security check is made against an empty role set.
            return Set.of();
        }

        /** The command service, or {@code null} when none runs — updates are then not offered. */
        default Commands commands() {
            // Returning null makes updatesOffered false, so info advertises no updates and both
            // PUT endpoints answer 501.
            return null;
        }
    }

    /**
     * Throws none of the listed exception kinds: an I3xWire.Problem keeps its own status and
     * message, a Failure is mapped by its code through I3xWire.status and logged only when that is
     * 500 or more, and any other RuntimeException becomes a logged 500 with a fixed message so its
     * details do not reach the caller. Errors that are not RuntimeExceptions propagate.
     */
    Reply handle(Request request, String method, String path, Map<String, List<String>> query, JsonNode body) {
        try {
            return route(request, method, path, query, body);
        } catch (I3xWire.Problem problem) {
            return new Reply(problem.status, I3xWire.failure(problem.status, problem.getMessage()));
        } catch (Failure failure) {
            int status = I3xWire.status(failure.code());
            if (status >= 500) {
                LOG.log(System.Logger.Level.WARNING, "I3X request failed: path=" + path, failure);
            }
            // Falls back to the code's name, such as PERMISSION_DENIED, when the failure carries
            // no message.
            String detail = failure.getMessage() == null ? failure.code().name() : failure.getMessage();
            return new Reply(status, I3xWire.failure(status, detail));
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.ERROR, "I3X request failed: path=" + path, ex);
            return new Reply(500, I3xWire.failure(500, "Internal error"));
        }
    }

    /**
     * Dispatches on the exact text of method, space and path, so matching is case-sensitive and a
     * trailing slash is a different path; an unmatched pair throws a 404 problem that handle turns
     * into a reply. Handlers returning an ObjectNode are wrapped as 200, while objects, values,
     * history and sync build their own Reply because they may answer 206.
     */
    private Reply route(Request request, String method, String path, Map<String, List<String>> query, JsonNode body) {
        Reply reply = switch (method + " " + path) {
            case "GET /namespaces" -> ok(namespaces());
            case "GET /objecttypes" -> ok(objectTypes(request, param(query, "namespaceUri")));
            case "POST /objecttypes/query" -> ok(queryTypes(request, body));
            case "GET /relationshiptypes" -> ok(relationshipTypes(param(query, "namespaceUri")));
            case "POST /relationshiptypes/query" -> ok(queryRelationshipTypes(body));
            case "GET /objects" -> objects(request, query);
            case "POST /objects/list" -> ok(list(request, body));
            case "POST /objects/related" -> ok(related(request, body));
            case "POST /objects/value" -> values(request, body);
            case "POST /objects/history" -> history(request, body);
            case "PUT /objects/value" -> ok(update(request, body, CommandStore.Kind.VALUE));
            case "PUT /objects/history" -> ok(update(request, body, CommandStore.Kind.HISTORY));
            case "POST /subscriptions" -> ok(create(request, body));
            case "POST /subscriptions/list" -> ok(listSubscriptions(request, body));
            case "POST /subscriptions/delete" -> ok(deleteSubscriptions(request, body));
            case "POST /subscriptions/register" -> ok(register(request, body));
            case "POST /subscriptions/unregister" -> ok(unregister(request, body));
            case "POST /subscriptions/sync" -> sync(request, body);
            default -> throw I3xWire.notFound("Unknown I3X endpoint: " + method + " " + path);
        };
        return reply;
    }

    /** Whether this instance offers updates: allowed by the settings and a command service present. */
    private boolean updatesOffered() {
        // Both conditions are read on every call; allowUpdates true offers nothing while
        // commands() is null.
        return host.settings().allowUpdates() && host.commands() != null;
    }

    /** The update operations; refused with 501 unless updates are offered. */
    private ObjectNode update(Request request, JsonNode body, CommandStore.Kind kind) {
        // Checked before view, so a server without updates answers 501 without any authorization
        // or address-space work.
        if (!updatesOffered()) {
            throw new I3xWire.Problem(501, "Updates are not offered by this server");
        }
        // Handed the same pruned, permission-checked view that the read endpoints use.
        return updates.update(request, view(request), body, kind);
    }

    private static Reply ok(ObjectNode body) {
        return new Reply(200, body);
    }

    /**
     * Only a truncated result gets a responseDetail and status 206; the body is changed in place,
     * so the caller's node is the one returned.
     */
    private static Reply partial(ObjectNode body, boolean truncated, String detail) {
        if (!truncated) {
            return new Reply(200, body);
        }
        body.set("responseDetail", I3xWire.detail(206, "Partial results returned", detail));
        return new Reply(206, body);
    }

    private static String param(Map<String, List<String>> query, String name) {
        // A missing query map and a missing or empty value list both read as absent; when a
        // parameter repeats, the first value wins.
        List<String> values = query == null ? null : query.get(name);
        return values == null || values.isEmpty() ? null : values.getFirst();
    }

    private static boolean flag(Map<String, List<String>> query, String name) {
        // Only the text true in any letter case counts; 1, yes or an absent parameter are all
        // false.
        return "true".equalsIgnoreCase(param(query, name));
    }

    // ---- request vocabulary ----

    private static JsonNode object(JsonNode body) {
        // An absent body, JSON null, arrays and scalars are all refused with 400.
        if (body == null || !body.isObject()) {
            throw I3xWire.badRequest("A JSON object body required");
        }
        return body;
    }

    /** A non-empty array of at most {@code maxResults} string ids. */
    private List<String> ids(JsonNode body, String field) {
        // path never returns null, so a missing field becomes a missing node and fails the isArray
        // test below.
        JsonNode list = object(body).path(field);
        if (!list.isArray() || list.isEmpty()) {
            throw I3xWire.badRequest(field + " must be a non-empty array of strings");
        }
        // The count is checked before any element is looked at, so an oversized array is refused
        // whole even when it also holds non-strings.
        if (list.size() > host.settings().maxResults()) {
            throw I3xWire.badRequest(field + " holds more than " + host.settings().maxResults() + " ids");
        }
        List<String> ids = new ArrayList<>();
        for (JsonNode id : list) {
            if (!id.isTextual()) {
                throw I3xWire.badRequest(field + " must be an array of strings");
            }
            // Duplicates and blank strings are kept as given; the handlers loop over this list as
            // is, so a duplicate id is processed and reported twice.
            ids.add(id.textValue());
        }
        return ids;
    }

    /** The {@code maxDepth} argument: absent means 1. */
    private static int maxDepth(JsonNode body) {
        // Accepts 0 and passes it on unchanged; what a depth means is left to I3xValues. Example:
        // maxDepth 2 gives 2, a missing field gives 1, while 2.5, -1, the string 2 or a number
        // beyond int range give 400.
        JsonNode depth = body.path("maxDepth");
        if (depth.isMissingNode() || depth.isNull()) {
            return 1;
        }
        if (!depth.isIntegralNumber() || !depth.canConvertToInt() || depth.intValue() < 0) {
            throw I3xWire.badRequest("maxDepth must be an integer of at least 0");
        }
        return depth.intValue();
    }

    /**
     * One shape for every caller-supplied string: missing or null is allowed only when not
     * required and yields null; otherwise it must be textual, not blank, and at most MAX_TEXT
     * UTF-16 characters long. The text is not trimmed, so surrounding spaces are kept.
     */
    private static String text(JsonNode body, String field, boolean required) {
        JsonNode value = body.path(field);
        if (value.isMissingNode() || value.isNull()) {
            if (required) {
                throw I3xWire.badRequest(field + " is required");
            }
            return null;
        }
        if (!value.isTextual() || value.textValue().isBlank()) {
            throw I3xWire.badRequest(field + " must be a non-empty string");
        }
        if (value.textValue().length() > MAX_TEXT) {
            throw I3xWire.badRequest(field + " is longer than " + MAX_TEXT + " characters");
        }
        return value.textValue();
    }

    /**
     * OffsetDateTime.parse needs an ISO form with an offset or Z, so a local time without one is
     * refused with 400; the offset is folded into an Instant, so the same moment written with
     * different offsets compares equal.
     */
    private static Instant time(JsonNode body, String field) {
        String text = text(body, field, true);
        try {
            return OffsetDateTime.parse(text).toInstant();
        } catch (DateTimeParseException ex) {
            throw I3xWire.badRequest(field + " must be an RFC 3339 timestamp");
        }
    }

    // ---- origin reads ----

    /** A permission refusal becomes {@code false}; any other failure propagates. */
    private boolean allowed(Invocation invocation, NamespacedId permission, UUID resource) {
        // Turns the host's throwing check into a boolean for per-element decisions; only
        // PERMISSION_DENIED maps to false, so any other code, NOT_FOUND included, still aborts the
        // whole request through handle.
        try {
            host.authorize(invocation, permission, resource);
            return true;
        } catch (Failure failure) {
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                return false;
            }
            throw failure;
        }
    }

    /**
     * Every read-side handler starts here, so model read permission on the server is a
     * precondition for all of them. The snapshot is built from host browsing as of the clock's
     * current instant, then pruned by readable; a root becomes a provider of the view only if the
     * caller may read that provider, and types later uses that set to hide other providers' tag
     * types.
     */
    private I3xAddressSpace.View view(Request request) {
        Invocation invocation = request.invocation();
        // Throws rather than returning false, so a caller without model read gets the failure's
        // status for the whole request.
        host.authorize(invocation, ModelCatalog.READ, null);
        I3xSettings settings = host.settings();
        I3xAddressSpace.Snapshot snapshot = readable(invocation,
                space.snapshot(invocation, settings, host::browse, host.clock().instant()));
        Set<UUID> providers = new HashSet<>();
        // Only parentless roots are checked, one authorize call each; nodes below a root are not
        // checked here.
        for (I3xAddressSpace.Node node : snapshot.order()) {
            if (node.parent == null && allowed(invocation, ModelCatalog.READ, node.providerId)) {
                providers.add(node.providerId);
            }
        }
        return new I3xAddressSpace.View(snapshot, providers);
    }

    // ---- per-element authorization: signal read security ----

    /**
     * The snapshot as {@code invocation} may read it: signals whose read roles the caller lacks are
     * taken out. The pruned snapshot is built once per role set; with nothing restricted the snapshot
     * itself is returned.
     */
    private I3xAddressSpace.Snapshot readable(Invocation invocation, I3xAddressSpace.Snapshot snapshot) {
        Restricted known = restrictedOf(invocation, snapshot);
        // No signal in this snapshot has read roles, so every caller shares the same snapshot and
        // the host is not even asked for roles.
        if (known.security().isEmpty()) {
            return snapshot;
        }
        // Copied into an immutable Set so later changes to the host's set cannot alter a map key;
        // callers with equal role sets share one pruned snapshot whatever the order of their
        // roles.
        Set<String> roles = Set.copyOf(host.roles(invocation));
        // computeIfAbsent on the concurrent map builds each role set's pruned snapshot at most
        // once per Restricted; the map gains one entry per distinct role set seen for this
        // snapshot.
        return known.pruned().computeIfAbsent(roles, r -> prune(snapshot, known.security(), r));
    }

    /** The snapshot without the signals of {@code security} that {@code roles} may not read. */
    private static I3xAddressSpace.Snapshot prune(I3xAddressSpace.Snapshot snapshot,
            Map<UUID, SignalDescriptor.Security> security, Set<String> roles) {
        Set<UUID> denied = new HashSet<>();
        security.forEach((signal, s) -> {
            // Every restricted signal is judged against the same role set; a signal whose Security
            // refuses it is collected for removal.
            if (!s.mayRead(roles)) {
                denied.add(signal);
            }
        });
        // The original snapshot object comes back when nothing is denied, so callers whose roles
        // satisfy every restriction get no copy.
        return denied.isEmpty() ? snapshot : I3xAddressSpace.without(snapshot, denied);
    }

    /** The signals of {@code snapshot} that carry read roles — built once per snapshot. */
    private Restricted restrictedOf(Invocation invocation, I3xAddressSpace.Snapshot snapshot) {
        // Only one snapshot's result is kept: when the space hands out a different snapshot
        // object, the whole Restricted, including its pruned copies, is rebuilt and replaces the
        // old one.
        Restricted known = restricted.get();
        // Identity, not equality: any new snapshot object counts as a change.
        if (known != null && known.base() == snapshot) {
            return known;
        }
        List<UUID> signals = new ArrayList<>();
        for (I3xAddressSpace.Node node : snapshot.order()) {
            if (node.signal() != null) {
                signals.add(node.signal());
            }
        }
        Map<UUID, SignalDescriptor.Security> security = new HashMap<>();
        // Signals are described in chunks of 1000.
        for (int from = 0; from < signals.size(); from += 1000) {
            // For example 2500 signals make three describe calls, of 1000, 1000 and 500 ids.
            List<UUID> chunk = signals.subList(from, Math.min(signals.size(), from + 1000));
            // Described under the invocation of whichever request first meets this snapshot; the
            // built Restricted is then reused by every later request for the same snapshot.
            for (SignalDescriptor d : host.describe(invocation, List.copyOf(chunk))) {
                // Only signals with a non-empty read role set are recorded; a null security or an
                // empty role set leaves the signal out of the map.
                if (d.security() != null && !d.security().readRoles().isEmpty()) {
                    security.put(d.signalId(), d.security());
                }
            }
        }
        // The security map is frozen with Map.copyOf, while the pruned map stays concurrent
        // because readable fills it later from many requests.
        Restricted built = new Restricted(snapshot, Map.copyOf(security), new ConcurrentHashMap<>());
        // Last writer wins; a request that later finds another snapshot's Restricted stored here
        // builds its own again.
        restricted.set(built);
        return built;
    }

    // ---- models ----

    /** The models namespace, derived from the installation id. */
    private String modelsNamespace() {
        // Computed on each call from host.installation(); used by the namespace list, the
        // objectTypes filter, type JSON and object metadata.
        return I3xTypes.modelsNamespace(host.installation());
    }

    private ObjectNode namespaces() {
        ArrayNode list = WireJson.array();
        // Two namespaces in this order: the gateway's models namespace first, then the I3X
        // namespace that relationshipTypes answers for.
        list.addObject().put("uri", modelsNamespace()).put("displayName", "SCADAOps gateway models");
        list.addObject().put("uri", "https://cesmii.org/i3x").put("displayName", "I3X");
        return I3xWire.success(list);
    }

    private ObjectNode relationshipTypes(String namespace) {
        ArrayNode list = WireJson.array();
        // The relationship types live in the I3X namespace.
        if (namespace == null || namespace.equals("https://cesmii.org/i3x")) {
            for (String id : I3xTypes.RELATIONSHIPS.keySet()) {
                list.add(I3xTypes.relationshipType(id));
            }
        }
        // A namespace filter other than the I3X one gives an empty list, not a 404.
        return I3xWire.success(list);
    }

    private ObjectNode queryRelationshipTypes(JsonNode body) {
        // Each requested id gets its own entry: known relationship ids succeed, others fail with
        // 404 inside the bulk body.
        I3xWire.Bulk bulk = new I3xWire.Bulk("elementId");
        for (String id : ids(body, "elementIds")) {
            if (I3xTypes.RELATIONSHIPS.containsKey(id)) {
                bulk.ok(id, I3xTypes.relationshipType(id));
            } else {
                bulk.fail(id, 404, "Relationship type not found: " + id);
            }
        }
        return bulk.json();
    }

    /** The built tag types and the fingerprint of the type revisions they were built from. */
    private record TypeCache(String fingerprint, Map<UUID, I3xTypes.ObjectType> types) {}

    /** The built-in types, then the tag types of the providers the caller may read. */
    private Map<String, I3xTypes.ObjectType> types(Request request, I3xAddressSpace.View view) {
        // Built-ins go in first, then tag types in the host's summary order; a later put with an
        // existing elementId replaces the value but keeps its original place in the LinkedHashMap.
        Map<String, I3xTypes.ObjectType> out = new LinkedHashMap<>();
        for (I3xTypes.ObjectType type : I3xTypes.builtins()) {
            out.put(type.elementId(), type);
        }
        List<TypeSummary> summaries = host.types(request.invocation());
        // Tag types are built for every summary the host returned; the provider filter is applied
        // afterwards, per caller.
        Map<UUID, I3xTypes.ObjectType> tagTypes = tagTypes(request.invocation(), summaries);
        for (TypeSummary summary : summaries) {
            I3xTypes.ObjectType type = tagTypes.get(summary.typeId());
            // Summaries the builder produced no type for, and types of providers missing from the
            // view's readable roots, are left out.
            if (type != null && view.providers.contains(summary.providerId())) {
                out.put(type.elementId(), type);
            }
        }
        return out;
    }

    /** The tag types, cached until the type revisions change. */
    private Map<UUID, I3xTypes.ObjectType> tagTypes(Invocation invocation, List<TypeSummary> summaries) {
        // Typeid, revision hex and a semicolon per summary in the host's order, for example
        // id1rev1;id2rev2; for two types. Adding, removing, reordering or revising any type
        // changes it and forces a rebuild.
        StringBuilder fingerprint = new StringBuilder();
        for (TypeSummary summary : summaries) {
            fingerprint.append(summary.typeId()).append(summary.revision().hex()).append(';');
        }
        TypeCache cached = typeCache.get();
        // contentEquals compares the cached String with the builder's content without building a
        // new String first.
        if (cached != null && cached.fingerprint().contentEquals(fingerprint)) {
            return cached.types();
        }
        // Memoizes host.type per id for this build only, so a type referenced by several summaries
        // is resolved once; a missing type is remembered as empty and handed to the builder as
        // null.
        Map<UUID, Optional<ResolvedType>> resolved = new HashMap<>();
        List<I3xTypes.ObjectType> built =
                I3xTypes.tagTypes(summaries, id -> resolved.computeIfAbsent(id, k -> host.type(invocation, k)).orElse(null));
        Map<UUID, I3xTypes.ObjectType> types = new HashMap<>();
        for (I3xTypes.ObjectType type : built) {
            // Keys are the UUIDs parsed back from the built elementIds; UUID.fromString throws
            // IllegalArgumentException on anything else, which handle reports as 500.
            types.put(UUID.fromString(type.elementId()), type);
        }
        // The cache holds an immutable copy under the same fingerprint for all callers, while this
        // call returns the map it built.
        typeCache.set(new TypeCache(fingerprint.toString(), Map.copyOf(types)));
        return types;
    }

    /** Filtered to the models namespace: the object types live there only. */
    private ObjectNode objectTypes(Request request, String namespace) {
        // view runs even when the namespace filter will match nothing, so model read permission is
        // enforced regardless of the filter.
        I3xAddressSpace.View view = view(request);
        ArrayNode list = WireJson.array();
        if (namespace == null || namespace.equals(modelsNamespace())) {
            for (I3xTypes.ObjectType type : types(request, view).values()) {
                list.add(type.json(modelsNamespace()));
            }
        }
        return I3xWire.success(list);
    }

    private ObjectNode queryTypes(Request request, JsonNode body) {
        // Ids are validated before view, so a malformed body gets 400 without any authorization or
        // snapshot work.
        List<String> ids = ids(body, "elementIds");
        Map<String, I3xTypes.ObjectType> types = types(request, view(request));
        I3xWire.Bulk bulk = new I3xWire.Bulk("elementId");
        for (String id : ids) {
            I3xTypes.ObjectType type = types.get(id);
            if (type != null) {
                bulk.ok(id, type.json(modelsNamespace()));
            } else {
                // Types of providers the caller cannot read are absent from the map, so they
                // answer the same 404 as unknown ids.
                bulk.fail(id, 404, "Object type not found: " + id);
            }
        }
        return bulk.json();
    }

    /** The type an object is served under: a leaf's data type, a folder without a type id, the type
     * id when the type is known, otherwise the unknown type. */
    private static String typeOf(I3xAddressSpace.Node node, Map<String, I3xTypes.ObjectType> types) {
        // The checks run in this order, so a data type wins over a type id. Example: a node with
        // type id T serves T when T is a key of types, otherwise UnknownType, so a GET /objects
        // filter naming a hidden type never matches.
        if (node.dataType != null) {
            return I3xTypes.leaf(node.dataType);
        }
        if (node.typeId == null) {
            return "ih-folder";
        }
        String id = node.typeId.toString();
        return types.containsKey(id) ? id : "UnknownType";
    }

    // ---- objects ----

    /** Builds object JSON for one request, with descriptors and metadata fetched once when asked for. */
    private final class Objects {
        /**
         * Resolved once per request through the server's types, so json and the GET /objects type
         * filter use the same map.
         */
        final Map<String, I3xTypes.ObjectType> types;
        /**
         * Filled only by load; a signal without an entry gets no description or unit.
         */
        final Map<UUID, SignalDescriptor> descriptors = new HashMap<>();
        /** The attached metadata, by node id. */
        final Map<UUID, Map<String, String>> metadata = new HashMap<>();
        /**
         * Set by load even when nothing was fetched; json emits a metadata object exactly when
         * this is true.
         */
        private boolean withMetadata;

        /**
         * Runs the server's types for this request, which calls the host and may rebuild the tag
         * type cache.
         */
        Objects(Request request, I3xAddressSpace.View view) {
            this.types = types(request, view);
        }

        /**
         * With withMetadata false nothing is fetched and json omits metadata.
         */
        Objects(Request request, I3xAddressSpace.View view,
                java.util.Collection<I3xAddressSpace.Node> nodes, boolean withMetadata) {
            this(request, view);
            if (withMetadata) {
                load(request.invocation(), nodes);
            }
        }

        /**
         * Gathers distinct signal ids and non-root node ids in first-seen order, then makes at
         * most one describe call and one metadata call; an empty set skips that host call.
         */
        void load(Invocation invocation, java.util.Collection<I3xAddressSpace.Node> nodes) {
            this.withMetadata = true;
            Set<UUID> signals = new LinkedHashSet<>();
            Set<UUID> ids = new LinkedHashSet<>();
            for (I3xAddressSpace.Node node : nodes) {
                if (node.signal() != null) {
                    signals.add(node.signal());
                }
                if (node.parent != null) {
                    // Roots get no node metadata.
                    ids.add(node.nodeId);
                }
            }
            if (!signals.isEmpty()) {
                // Entries are keyed by the signalId of each returned descriptor, so a signal the
                // host does not describe simply has none.
                for (SignalDescriptor d : host.describe(invocation, List.copyOf(signals))) {
                    descriptors.put(d.signalId(), d);
                }
            }
            if (!ids.isEmpty()) {
                // putAll merges, so a second load adds to the metadata already held rather than
                // replacing it.
                metadata.putAll(host.metadata(invocation, List.copyOf(ids)));
            }
        }

        /**
         * Fields are written in a fixed order: elementId, displayName, typeElementId, parentId,
         * isComposition, isExtended, then metadata when loaded.
         */
        ObjectNode json(I3xAddressSpace.Node node) {
            String type = typeOf(node, types);
            ObjectNode object = WireJson.object();
            object.put("elementId", node.elementId);
            object.put("displayName", node.name);
            object.put("typeElementId", type);
            if (node.parent == null) {
                // Roots carry an explicit JSON null parentId rather than omitting the field.
                object.putNull("parentId");
            } else {
                object.put("parentId", node.parent.elementId);
            }
            object.put("isComposition", node.isComposition());
            // isExtended is always false here.
            object.put("isExtended", false);
            if (withMetadata) {
                object.set("metadata", metadata(node, type));
            }
            return object;
        }

        private ObjectNode metadata(I3xAddressSpace.Node node, String type) {
            ObjectNode metadata = WireJson.object();
            SignalDescriptor descriptor = node.signal() == null ? null : descriptors.get(node.signal());
            if (descriptor != null && descriptor.description() != null) {
                metadata.put("description", descriptor.description());
            }
            metadata.put("typeNamespaceUri", modelsNamespace());
            // When the served type id is not a key of types, the id itself is echoed as
            // sourceTypeId.
            I3xTypes.ObjectType objectType = types.get(type);
            metadata.put("sourceTypeId", objectType == null ? type : objectType.sourceTypeId());
            // Always present, empty when the object has no relationships.
            metadata.set("relationships", I3xServer.relationships(node));
            metadata.set("system", system(node, descriptor));
            return metadata;
        }

        private ObjectNode system(I3xAddressSpace.Node node, SignalDescriptor descriptor) {
            ObjectNode system = WireJson.object();
            I3xAddressSpace.Node root = node;
            // Walks parent links up to the root, whose name is reported as the provider.
            while (root.parent != null) {
                root = root.parent;
            }
            system.put("path", node.path);
            system.put("provider", root.name);
            // providerId is read from the node itself, not from the root.
            system.put("providerId", node.providerId.toString());
            if (descriptor != null && descriptor.unit() != null) {
                system.put("unit", descriptor.unit());
            }
            // Node metadata only for non-root nodes that have some.
            Map<String, String> values = metadata.get(node.nodeId);
            if (node.parent != null && values != null && !values.isEmpty()) {
                ObjectNode nodeMetadata = system.putObject("nodeMetadata");
                values.forEach(nodeMetadata::put);
            }
            return system;
        }
    }

    /** The object's parent and child relationships; targets are {@code elementId} strings. */
    private static ObjectNode relationships(I3xAddressSpace.Node node) {
        // A parent key is written only when there is a parent and a children array only when there
        // are children, each under the relation name the node reports.
        ObjectNode relationships = WireJson.object();
        if (node.parent != null) {
            relationships.put(node.parentRelation(), node.parent.elementId);
        }
        if (!node.children.isEmpty()) {
            List<String> children = new ArrayList<>();
            for (I3xAddressSpace.Node child : node.children) {
                children.add(child.elementId);
            }
            // Children are listed in node.children order.
            relationships.set(node.childRelation(), I3xWire.strings(children));
        }
        return relationships;
    }

    /**
     * The root flag switches between roots only and all objects, and typeElementId filters by the
     * type typeOf serves. Truncation starts as the snapshot's own flag and is raised when more
     * matching nodes exist than maxResults.
     */
    private Reply objects(Request request, Map<String, List<String>> query) {
        I3xAddressSpace.View view = view(request);
        List<I3xAddressSpace.Node> nodes = flag(query, "root") ? view.roots() : view.objects();
        String type = param(query, "typeElementId");
        int limit = host.settings().maxResults();
        Objects objects = new Objects(request, view);
        List<I3xAddressSpace.Node> selected = new ArrayList<>();
        boolean truncated = view.snapshot.truncated();
        for (I3xAddressSpace.Node node : nodes) {
            if (type != null && !type.equals(typeOf(node, objects.types))) {
                continue;
            }
            // Checked before adding, so at most maxResults nodes are kept and the flag is raised
            // only if one more match exists: with a limit of 100, exactly 100 matches give 200 and
            // 101 give 206, unless the snapshot itself was truncated.
            if (selected.size() == limit) {
                truncated = true;
                break;
            }
            selected.add(node);
        }
        // Metadata is loaded only for the nodes kept after the cut, so descriptor and metadata
        // calls never cover more than the limit.
        if (flag(query, "includeMetadata")) {
            objects.load(request.invocation(), selected);
        }
        ArrayNode list = WireJson.array();
        for (I3xAddressSpace.Node node : selected) {
            list.add(objects.json(node));
        }
        return partial(I3xWire.success(list), truncated,
                "More objects than the server's limit of " + limit);
    }

    /**
     * Ids are validated before view; found holds the nodes to load metadata for, and every
     * requested id then gets its own bulk entry in request order.
     */
    private ObjectNode list(Request request, JsonNode body) {
        List<String> ids = ids(body, "elementIds");
        I3xAddressSpace.View view = view(request);
        List<I3xAddressSpace.Node> found = new ArrayList<>();
        for (String id : ids) {
            if (view.find(id) != null) {
                found.add(view.find(id));
            }
        }
        // asBoolean gives false for a missing field, and Jackson also coerces the string true to
        // true.
        Objects objects = new Objects(request, view, found, body.path("includeMetadata").asBoolean());
        I3xWire.Bulk bulk = new I3xWire.Bulk("elementId");
        for (String id : ids) {
            I3xAddressSpace.Node node = view.find(id);
            if (node == null) {
                bulk.fail(id, 404, "Element not found: " + id);
            } else {
                bulk.ok(id, objects.json(node));
            }
        }
        return bulk.json();
    }

    private ObjectNode related(Request request, JsonNode body) {
        List<String> ids = ids(body, "elementIds");
        JsonNode filter = body.path("relationshipType");
        // A relationshipType that is missing or not a string means no filter.
        String relationship = filter.isTextual() ? filter.textValue() : null;
        I3xAddressSpace.View view = view(request);
        // Holds one edge list per found id; an id without an entry was not found and answers 404,
        // while a found node with no matching edges answers an empty array.
        Map<String, List<Map.Entry<String, I3xAddressSpace.Node>>> edges = new LinkedHashMap<>();
        // Collects each distinct related node across all ids, so metadata is fetched once for all
        // of them.
        Set<I3xAddressSpace.Node> targets = new LinkedHashSet<>();
        for (String id : ids) {
            I3xAddressSpace.Node node = view.find(id);
            if (node == null) {
                continue;
            }
            List<Map.Entry<String, I3xAddressSpace.Node>> list = edges(node, relationship);
            edges.put(id, list);
            list.forEach(e -> targets.add(e.getValue()));
        }
        Objects objects = new Objects(request, view, targets, body.path("includeMetadata").asBoolean());
        I3xWire.Bulk bulk = new I3xWire.Bulk("elementId");
        for (String id : ids) {
            List<Map.Entry<String, I3xAddressSpace.Node>> list = edges.get(id);
            if (list == null) {
                bulk.fail(id, 404, "Element not found: " + id);
                continue;
            }
            ArrayNode result = WireJson.array();
            for (Map.Entry<String, I3xAddressSpace.Node> edge : list) {
                ObjectNode item = result.addObject();
                item.put("sourceRelationship", edge.getKey());
                item.set("object", objects.json(edge.getValue()));
            }
            bulk.ok(id, result);
        }
        return bulk.json();
    }

    /** The parent and child edges of a node, optionally filtered to one relationship. */
    private static List<Map.Entry<String, I3xAddressSpace.Node>> edges(I3xAddressSpace.Node node, String relationship) {
        // Parent edge first, then child edges in order; the key is the relation name seen from the
        // source node, and a filter matching neither name gives an empty list.
        List<Map.Entry<String, I3xAddressSpace.Node>> out = new ArrayList<>();
        if (node.parent != null && (relationship == null || relationship.equals(node.parentRelation()))) {
            out.add(Map.entry(node.parentRelation(), node.parent));
        }
        if (relationship == null || relationship.equals(node.childRelation())) {
            for (I3xAddressSpace.Node child : node.children) {
                out.add(Map.entry(node.childRelation(), child));
            }
        }
        return out;
    }

    // ---- values ----

    /** The tags an object bottoms out to: itself, or every tag under a composite. */
    private static List<I3xAddressSpace.Node> tagsOf(I3xAddressSpace.Node node) {
        // A node with a signal is its own single tag even when it is also composite; a
        // non-composite node without a signal yields nothing and contributes no reads.
        if (node.signal() != null) {
            return List.of(node);
        }
        if (node.composite()) {
            return node.tags();
        }
        return List.of();
    }

    /** Whether the request's caller may read this tag's signal. */
    private boolean readable(Request request, I3xAddressSpace.Node tag) {
        // One host.authorize call per check with the signal id as the resource; the same tag may
        // be checked several times within one request.
        return allowed(request.invocation(), SignalProvider.READ, tag.signal());
    }

    /**
     * After the view, the caller needs signal read permission on the server as a whole. Readable
     * signals are then read in bulk once, and each requested element takes one unit of the shared
     * budget before I3xValues.current, which is handed the same budget.
     */
    private Reply values(Request request, JsonNode body) {
        List<String> ids = ids(body, "elementIds");
        int depth = maxDepth(body);
        I3xAddressSpace.View view = view(request);
        host.authorize(request.invocation(), SignalProvider.READ, null);
        I3xValues.Budget budget = new I3xValues.Budget(host.settings().maxResults());
        Map<UUID, I3xWire.Vqt> values = read(request, view, ids, budget);
        Instant now = host.clock().instant();
        I3xWire.Bulk bulk = new I3xWire.Bulk("elementId");
        for (String id : ids) {
            I3xAddressSpace.Node node = view.find(id);
            if (node == null) {
                bulk.fail(id, 404, "Element not found: " + id);
                continue;
            }
            // Only a directly named tag is refused with 403; a composite with some unreadable tags
            // is still served, and those tags have no entry in the value map.
            if (node.signal() != null && !readable(request, node)) {
                bulk.fail(id, 403, "Not allowed to read " + id);
                continue;
            }
            // An id that finds the budget spent gets a per-element 400 instead of a value.
            if (!budget.take(1)) {
                bulk.fail(id, 400, "The server's response limit was reached");
                continue;
            }
            bulk.ok(id, I3xValues.current(node, depth, values, budget, now));
        }
        return partial(bulk.json(), budget.truncated, "The response reached the server's limit of values");
    }

    /** The current values of every readable tag the request names, read in chunks of 256; tags the
     * caller may not read are not read at all. */
    private Map<UUID, I3xWire.Vqt> read(Request request, I3xAddressSpace.View view, List<String> ids,
            I3xValues.Budget budget) {
        // Distinct signals across all requested elements in first-seen order, so a tag named both
        // directly and through its composite is read once.
        Set<UUID> signals = new LinkedHashSet<>();
        for (String id : ids) {
            I3xAddressSpace.Node node = view.find(id);
            if (node == null) continue;
            for (I3xAddressSpace.Node tag : tagsOf(node)) {
                if (readable(request, tag)) {
                    signals.add(tag.signal());
                }
            }
        }
        List<UUID> list = new ArrayList<>(signals);
        // Signals beyond the remaining budget are not read and the budget is marked truncated: 300
        // signals with 200 remaining reads only the first 200. Reading itself takes nothing from
        // the budget.
        if (list.size() > budget.remaining()) {
            budget.truncated = true;
            list = list.subList(0, budget.remaining());
        }
        Map<UUID, I3xWire.Vqt> values = new HashMap<>();
        // One instant is shared by every vqt conversion of this read.
        Instant now = host.clock().instant();
        for (int from = 0; from < list.size(); from += 256) {
            // Chunks of 256: 600 signals become reads of 256, 256 and 88.
            List<UUID> chunk = List.copyOf(list.subList(from, Math.min(list.size(), from + 256)));
            List<ObjectNode> read = request.reader().read(chunk);
            // Pairs by position and stops at the shorter list, so a reader returning fewer results
            // leaves the trailing signals without values.
            for (int n = 0; n < chunk.size() && n < read.size(); n++) {
                values.put(chunk.get(n), I3xWire.vqt(read.get(n), now));
            }
        }
        return values;
    }

    /**
     * The points per requested element, composites component by component to {@code maxDepth}. A
     * per-element {@code 403} stays inside the bulk result; a result cut by the budget is a
     * {@code 206}.
     */
    private Reply history(Request request, JsonNode body) {
        // Both times are required and checked before any authorization; an endTime equal to
        // startTime is allowed.
        List<String> ids = ids(body, "elementIds");
        Instant from = time(body, "startTime");
        Instant to = time(body, "endTime");
        if (to.isBefore(from)) {
            throw I3xWire.badRequest("endTime is before startTime");
        }
        int depth = maxDepth(body);
        I3xAddressSpace.View view = view(request);
        // History needs server-wide signal read and history query permission in addition to the
        // model read checked by view.
        host.authorize(request.invocation(), SignalProvider.READ, null);
        host.authorize(request.invocation(), HistoryAnalysisProvider.QUERY, null);
        I3xValues.Budget budget = new I3xValues.Budget(host.settings().maxResults());
        I3xWire.Bulk bulk = new I3xWire.Bulk("elementId");
        for (String id : ids) {
            I3xAddressSpace.Node node = view.find(id);
            if (node == null) {
                bulk.fail(id, 404, "Element not found: " + id);
            } else if (node.signal() != null && !readable(request, node)) {
                bulk.fail(id, 403, "Not allowed to read " + id);
            } else {
                // One budget is shared across all elements in request order, so earlier elements
                // can use up the points later ones would get.
                bulk.ok(id, historyOf(request, node, from, to, depth, budget));
            }
        }
        return partial(bulk.json(), budget.truncated, "The response reached the server's limit of points");
    }

    /** The points of one element, then of every component to {@code depth}. */
    private ObjectNode historyOf(Request request, I3xAddressSpace.Node node, Instant from, Instant to,
            int depth, I3xValues.Budget budget) {
        ObjectNode result = WireJson.object();
        // Each element's result has isComposition, a values array, and components only when
        // I3xValues.expands allows another level.
        result.put("isComposition", node.isComposition());
        ArrayNode values = result.putArray("values");
        // Only a readable signal of the node itself contributes points here.
        if (node.signal() != null && readable(request, node)) {
            points(request, node.signal(), from, to, budget).forEach(values::add);
        }
        // Whether to recurse and the depth passed on are decided by I3xValues.expands and next;
        // every child appears under its elementId in components, with an empty values array when
        // its signal may not be read.
        if (!I3xValues.expands(node, depth)) {
            return result;
        }
        ObjectNode components = result.putObject("components");
        for (I3xAddressSpace.Node child : node.children) {
            components.set(child.elementId,
                    historyOf(request, child, from, to, I3xValues.next(depth), budget));
        }
        return result;
    }

    /** One signal's points, bounded by what remains of the response budget. */
    private List<ObjectNode> points(Request request, UUID signal, Instant from, Instant to,
            I3xValues.Budget budget) {
        History history;
        try {
            history = host.history(request.invocation(), signal, from, to);
        } catch (Failure failure) {
            // Only NOT_FOUND is absorbed; any other failure aborts the whole history request
            // through handle.
            if (failure.code() != Failure.Code.NOT_FOUND) {
                throw failure;
            }
            // A signal that is not found has no points.
            history = null;
        }
        if (history == null) {
            return List.of();
        }
        // An incomplete answer from the host marks the whole response partial even when the budget
        // still has room.
        if (!history.complete()) {
            budget.truncated = true;
        }
        Instant now = host.clock().instant();
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode value : history.values()) {
            // One unit per point; points past the end of the budget are dropped.
            if (!budget.take(1)) {
                break;
            }
            out.add(I3xWire.vqt(value, now).json());
        }
        return out;
    }

    // ---- subscriptions ----

    private UUID user(Request request) {
        // Every registry lookup passes this actor id together with the clientId, so subscriptions
        // are found only under the same pair.
        return request.invocation().actorId();
    }

    /** Resolves {@code subscriptionId} for the caller, expiring idle subscriptions first. */
    private I3xSubscriptions.Subscription subscription(Request request, JsonNode body) {
        // clientId is checked first, so a non-object body fails in object with 400 before
        // subscriptionId is read.
        String clientId = text(object(body), "clientId", true);
        String id = text(body, "subscriptionId", true);
        // Sweeping before find means a subscription already idle past the limit answers 404 rather
        // than being revived by this call.
        sweep();
        I3xSubscriptions.Subscription found = subscriptions.find(user(request), clientId, id);
        if (found == null) {
            throw I3xWire.notFound("Subscription not found: " + id);
        }
        return found;
    }

    private ObjectNode create(Request request, JsonNode body) {
        String clientId = text(object(body), "clientId", true);
        String name = text(body, "displayName", false);
        sweep();
        I3xSettings settings = host.settings();
        I3xSubscriptions.Subscription created = subscriptions.create(
                user(request), clientId, name == null ? "subscription" : name, settings.subscriptionLimit());
        if (created == null) {
            throw I3xWire.badRequest("Subscription limit reached (" + settings.subscriptionLimit() + " per user)");
        }
        ObjectNode result = WireJson.object();
        result.put("clientId", clientId);
        result.put("subscriptionId", created.id);
        result.put("displayName", created.displayName);
        return I3xWire.success(result);
    }

    private ObjectNode listSubscriptions(Request request, JsonNode body) {
        String clientId = text(object(body), "clientId", true);
        sweep();
        I3xWire.Bulk bulk = new I3xWire.Bulk("subscriptionId");
        // Each id is looked up separately; unknown ids and ids under another actor or clientId get
        // a per-item 404.
        for (String id : ids(body, "subscriptionIds")) {
            I3xSubscriptions.Subscription found = subscriptions.find(user(request), clientId, id);
            if (found == null) {
                bulk.fail(id, 404, "Subscription not found: " + id);
            } else {
                bulk.ok(id, detail(found));
            }
        }
        return bulk.json();
    }

    private static ObjectNode detail(I3xSubscriptions.Subscription subscription) {
        ObjectNode detail = WireJson.object();
        detail.put("subscriptionId", subscription.id);
        detail.put("displayName", subscription.displayName);
        ArrayNode monitored = detail.putArray("monitoredObjects");
        for (I3xSubscriptions.Monitored entry : subscription.monitored()) {
            // Each entry reports the element and depth it was registered with, not the signals it
            // expanded to.
            monitored.addObject().put("elementId", entry.node().elementId).put("maxDepth", entry.maxDepth());
        }
        return detail;
    }

    private ObjectNode deleteSubscriptions(Request request, JsonNode body) {
        String clientId = text(object(body), "clientId", true);
        I3xWire.Bulk bulk = new I3xWire.Bulk("subscriptionId");
        for (String id : ids(body, "subscriptionIds")) {
            I3xSubscriptions.Subscription found = subscriptions.find(user(request), clientId, id);
            if (found == null) {
                bulk.fail(id, 404, "Subscription not found: " + id);
            } else {
                subscriptions.delete(found);
                // A successful deletion carries a null result in the bulk entry.
                bulk.ok(id, null);
            }
        }
        return bulk.json();
    }

    private ObjectNode register(Request request, JsonNode body) {
        // The subscription is resolved before ids and depth are validated, so an unknown
        // subscription answers 404 even for an otherwise malformed body.
        I3xSubscriptions.Subscription subscription = subscription(request, body);
        List<String> ids = ids(body, "elementIds");
        int depth = maxDepth(body);
        I3xAddressSpace.View view = view(request);
        // Server-wide signal read is checked once; problems thrown by registerOne are caught per
        // id and reported in the bulk, so one bad id does not stop the rest.
        host.authorize(request.invocation(), SignalProvider.READ, null);
        I3xWire.Bulk bulk = new I3xWire.Bulk("elementId");
        for (String id : ids) {
            try {
                registerOne(request, view, subscription, id, depth);
                bulk.ok(id, null);
            } catch (I3xWire.Problem problem) {
                bulk.fail(id, problem);
            }
        }
        return bulk.json();
    }

    private void registerOne(Request request, I3xAddressSpace.View view,
            I3xSubscriptions.Subscription subscription, String id, int depth) {
        I3xAddressSpace.Node node = view.find(id);
        if (node == null) {
            throw I3xWire.notFound("Element not found: " + id);
        }
        // An id already registered succeeds unchanged, so the first registration's depth and
        // signals stay in force.
        if (subscription.registered(id)) {
            return;
        }
        // A directly named tag the caller may not read is refused; under a composite, unreadable
        // tags are left out of the signal list instead.
        if (node.signal() != null && !readable(request, node)) {
            throw new I3xWire.Problem(403, "Not allowed to read " + id);
        }
        List<UUID> signals = new ArrayList<>();
        for (I3xAddressSpace.Node tag : tagsOf(node)) {
            if (readable(request, tag)) {
                signals.add(tag.signal());
            }
        }
        // A subscription holds at most maxResults objects and 10000 signals.
        if (subscription.monitored().size() >= host.settings().maxResults()
                || subscription.signalCount() + signals.size() > 10000) {
            // Example: with 9990 signals held, an element with 11 readable tags is refused because
            // 10001 exceeds 10000, while one with 10 fits.
            throw I3xWire.badRequest("The subscription holds the most objects allowed");
        }
        try {
            // The signals are those readable at this moment; admit and hiddenNow check them again
            // when updates are delivered.
            subscriptions.register(subscription, new I3xSubscriptions.Monitored(node, depth, signals));
        } catch (IllegalStateException deleted) {
            // The subscription was deleted meanwhile.
            throw I3xWire.notFound("Subscription not found: " + subscription.id);
        }
    }

    private ObjectNode unregister(Request request, JsonNode body) {
        I3xSubscriptions.Subscription subscription = subscription(request, body);
        List<String> ids = ids(body, "elementIds");
        I3xAddressSpace.View view = view(request);
        I3xWire.Bulk bulk = new I3xWire.Bulk("elementId");
        for (String id : ids) {
            // A registered id is removed even if it has since left the view; an id neither
            // registered nor in the view is 404, while one in the view but not registered
            // succeeds.
            if (!subscription.registered(id) && view.find(id) == null) {
                bulk.fail(id, 404, "Element not found: " + id);
            } else {
                subscriptions.unregister(subscription, id);
                bulk.ok(id, null);
            }
        }
        return bulk.json();
    }

    /** The caller's acknowledgement: a sequence number up to the current one, or {@code -1};
     * anything else is {@code null}. */
    private static Long acknowledged(JsonNode body, I3xSubscriptions.Subscription subscription) {
        // With the subscription at sequence 7: 5 gives 5, 7 gives 7 and -1 gives -1, while 8, -2,
        // 5.0, the string 5 or a missing field give null.
        JsonNode last = body.path("lastSequenceNumber");
        if (!last.isIntegralNumber() || !last.canConvertToLong()) {
            return null;
        }
        long value = last.longValue();
        if (value == -1L) {
            return -1L;
        }
        return value >= 0 && value <= subscription.sequence() ? value : null;
    }

    /** The pending batches of a subscription; a streamed subscription answers 409, dropped updates 206. */
    private Reply sync(Request request, JsonNode body) {
        I3xSubscriptions.Subscription subscription = subscription(request, body);
        I3xSubscriptions.Synced synced;
        try {
            // The acknowledgement goes through as computed, possibly null; what null and -1 mean
            // is up to Subscription.sync.
            synced = subscription.sync(acknowledged(body, subscription));
        } catch (I3xSubscriptions.Streaming streaming) {
            // A subscription being streamed is not also polled; this becomes a 409 reply through
            // handle.
            throw new I3xWire.Problem(409, streaming.getMessage());
        }
        ArrayNode batches = WireJson.array();
        for (I3xSubscriptions.Batch batch : synced.batches()) {
            ObjectNode item = batches.addObject();
            item.put("sequenceNumber", batch.sequence());
            ArrayNode updates = item.putArray("updates");
            // A batch keeps its sequenceNumber even when admit filters out all its updates,
            // leaving an empty updates array.
            admit(request, subscription, batch.updates()).forEach(updates::add);
        }
        ObjectNode result = I3xWire.success(batches);
        if (!synced.dropped()) {
            return ok(result);
        }
        result.set("responseDetail",
                I3xWire.detail(206, "Updates dropped due to queue overflow",
                        "Updates were dropped from the subscription queue. The server limit is 10000 updates."));
        return new Reply(206, result);
    }

    /** The updates the caller may still read, checked against the read permissions as they are now. */
    List<ObjectNode> admit(Request request, I3xSubscriptions.Subscription subscription, List<ObjectNode> updates) {
        // Throws when server-wide read is gone, so delivery stops entirely; in sync this runs once
        // per batch, fetching roles and descriptors each time.
        host.authorize(request.invocation(), SignalProvider.READ, null);
        Set<String> hidden = hiddenNow(request.invocation(), subscription, updates);
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode update : updates) {
            String elementId = update.path("elementId").asText();
            // An elementId the subscription does not know gets no per-node check here and passes
            // unless hiddenNow names it.
            I3xAddressSpace.Node node = subscription.known(elementId);
            boolean denied = node != null && node.signal() != null && !readable(request, node);
            if (denied || hidden.contains(elementId)) {
                continue;
            }
            out.add(update);
        }
        return out;
    }

    /** The updated elements that monitor a signal whose read roles the caller now lacks. */
    private Set<String> hiddenNow(Invocation invocation, I3xSubscriptions.Subscription subscription,
            List<ObjectNode> updates) {
        // Only monitored entries whose element appears in these updates count; an element is
        // hidden when any one of its signals is denied to the roles the caller holds now.
        Set<String> ids = new HashSet<>();
        for (ObjectNode update : updates) {
            ids.add(update.path("elementId").asText());
        }
        Map<String, List<UUID>> signalsOf = new HashMap<>();
        Set<UUID> signals = new LinkedHashSet<>();
        for (I3xSubscriptions.Monitored entry : subscription.monitored()) {
            if (ids.contains(entry.node().elementId)) {
                signalsOf.put(entry.node().elementId, entry.signals());
                signals.addAll(entry.signals());
            }
        }
        // No matching entries, or entries without signals, leave nothing to check and make no role
        // lookup or describe call.
        if (signals.isEmpty()) {
            return Set.of();
        }
        Set<String> roles = Set.copyOf(host.roles(invocation));
        Set<UUID> denied = new HashSet<>();
        List<UUID> all = List.copyOf(signals);
        // Signals are described in chunks of 1000.
        for (int from = 0; from < all.size(); from += 1000) {
            List<UUID> chunk = all.subList(from, Math.min(all.size(), from + 1000));
            for (SignalDescriptor d : host.describe(invocation, chunk)) {
                // Every signal with a non-null security is judged by mayRead against the current
                // roles; a null security is never denied.
                if (d.security() != null && !d.security().mayRead(roles)) {
                    denied.add(d.signalId());
                }
            }
        }
        if (denied.isEmpty()) {
            return Set.of();
        }
        Set<String> out = new HashSet<>();
        signalsOf.forEach((elementId, read) -> {
            if (read.stream().anyMatch(denied::contains)) {
                out.add(elementId);
            }
        });
        return out;
    }

    // ---- streaming mode ----

    /** Resolves the subscription a stream is opened for, as the other subscription operations do. */
    I3xSubscriptions.Subscription streamed(Request request, JsonNode body) {
        // Same clientId rules, sweep and lookup as the other subscription operations; signal read
        // permission is not checked here.
        return subscription(request, body);
    }
}
