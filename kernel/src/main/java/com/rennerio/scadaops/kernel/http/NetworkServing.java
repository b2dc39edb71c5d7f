/*
 * Serves one peer's network requests against this site: each call or stream builds a fresh
 * PeerAccess from the directory and the peer, then dispatches by name to a handler. Handlers check
 * the peer's export policy and per-provider readability first, pass only the permitted ids to the
 * backend, feature routes or API, and rebuild a response with one entry per requested item in
 * request order. Denied, unexported or missing items come back as per-item errors rather than
 * failing the whole request. Alarm actions and notes run as the peer's writer invocation and only
 * after every targeted alarm is found among the exported providers' alarms.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.kernel.network.NetworkOps;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.JournalPage;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;
import com.rennerio.scadaops.sdk.alarms.StatusPage;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.rennerio.scadaops.kernel.network.NetworkException.Code.BAD_REQUEST;
import static com.rennerio.scadaops.kernel.network.NetworkException.Code.DENIED;
import static com.rennerio.scadaops.kernel.network.NetworkException.Code.NOT_EXPORTED;
import static com.rennerio.scadaops.kernel.network.NetworkException.Code.NOT_FOUND;

/**
 * Answers a peer's network requests at this site. Every request goes through
 * {@link PeerAccess}, which resolves each item's provider against the peer's
 * export policy; alarm actions carry the peer's identity in their note.
 */
final class NetworkServing implements NetworkOps {

    private final WebBackend backend;
    private final PeerAccess.Directory directory;
    private final ApiRoutes api;
    private final NetworkStreams streams;
    private final NetworkWrites writes;
    /**
     * Built from backend.features() on the first call to features() and then reused by every later
     * route call.
     */
    private volatile FeatureRoutes features; // created lazily on first use

    NetworkServing(WebBackend backend, ApiRoutes api, LiveValueHub hub) {
        this(backend, PeerAccess.Directory.of(backend), NetworkWrites.of(backend),
                api, hub);
    }

    NetworkServing(WebBackend backend, PeerAccess.Directory directory,
                   NetworkWrites writes, ApiRoutes api, LiveValueHub hub) {
        this.backend = backend;
        this.directory = directory;
        this.api = api;
        this.streams = new NetworkStreams(backend, hub);
        this.writes = writes;
    }

    private FeatureRoutes features() {
        FeatureRoutes current = features;
        if (current == null) {
            current = new FeatureRoutes(backend.features());
            features = current;
        }
        return current;
    }

    @Override
    public JsonNode call(Served peer, String name, JsonNode args) {
        // A new PeerAccess per request, so policy and provider resolution reflect the directory at
        // the time of this call.
        PeerAccess access = new PeerAccess(directory, peer);
        return switch (name) {
            case "providers.list" -> providers(access);
            case "signals.browse" -> browse(access, args);
            case "signals.describe" -> describe(access, args);
            case "signals.read" -> read(access, args);
            // Writes and command status are delegated whole to NetworkWrites, which receives the
            // same PeerAccess.
            case "signals.write" -> writes.write(access, args);
            case "commands.status" -> writes.status(access, args);
            case "history.query" -> history(access, args);
            case "alarms.status" -> alarmStatus(access, args);
            case "alarms.journal" -> journal(access, args);
            case "alarms.acknowledge", "alarms.shelve", "alarms.unshelve" ->
                    alarmAction(access, name, args);
            case "alarms.note" -> alarmNote(access, args);
            case "fleet.report" -> backend.siteReport();
            case "fleet.diagnostics" -> backend.siteDiagnostics();
            // Any name not listed above, including stream names such as signals.subscribe, is
            // rejected as UNSUPPORTED.
            default -> throw new NetworkException(
                    NetworkException.Code.UNSUPPORTED, name);
        };
    }

    @Override
    public AutoCloseable open(Served peer, String name, JsonNode args,
                              Emitter emitter) {
        PeerAccess access = new PeerAccess(directory, peer);
        return switch (name) {
            case "signals.subscribe" -> streams.signals(access, args, emitter);
            // The provider list is resolved and checked before the stream opens, so an unreadable
            // requested provider fails the open instead of the stream.
            case "alarms.subscribe" -> streams.alarms(access, args, emitter,
                    alarmProviders(access, args));
            default -> throw new NetworkException(
                    NetworkException.Code.UNSUPPORTED, name);
        };
    }

    // ---- providers.list ------------------------------------------------------

    static ArrayNode providers(PeerAccess access) {
        ArrayNode out = WireJson.array();
        for (PeerAccess.Provider provider : access.providers().values()) {
            ObjectNode item = out.addObject();
            item.put("id", provider.id().toString());
            item.put("name", provider.name());
            // The access level is looked up per provider, so each entry reports what this peer may
            // do there, not a site-wide level.
            item.put("access", access.access(provider.id()).name());
            item.put("remote", provider.remote());
        }
        return out;
    }

    // ---- signals.browse ------------------------------------------------------

    private JsonNode browse(PeerAccess access, JsonNode args) {
        UUID provider = uuid(args.path("providerId"), "providerId");
        // Checked before the query is built, so an unreadable provider throws instead of returning
        // an empty browse.
        access.requireReadable(provider);
        // Builds a query-parameter map so the same browse route as the HTTP API can serve the
        // peer; a LinkedHashMap keeps parameter order stable.
        Map<String, List<String>> query = new LinkedHashMap<>();
        query.put("provider", List.of(provider.toString()));
        putText(query, "path", args.path("path"));
        putText(query, "cursor", args.path("cursor"));
        // limit is forwarded only when it converts to an int; otherwise the route's own default
        // applies.
        if (args.path("limit").canConvertToInt()) {
            query.put("limit", List.of(Integer.toString(args.path("limit").intValue())));
        }
        FeatureRoutes.Req request = new FeatureRoutes.Req(access.reader(), query, null, null);
        return (JsonNode) features().browse(request);
    }

    private static void putText(Map<String, List<String>> query, String name, JsonNode value) {
        if (value.isTextual() && !value.textValue().isEmpty()) {
            query.put(name, List.of(value.textValue()));
        }
    }

    // ---- signals.describe ----------------------------------------------------

    private JsonNode describe(PeerAccess access, JsonNode args) {
        List<UUID> ids = ids(args, 256);
        Map<UUID, Object> resolved = access.resolve(ids);
        // Only ids whose resolution produced a provider id reach the backend; the rest keep their
        // error codes for describeItems.
        List<UUID> allowed = allowed(resolved);
        Invocation invocation = access.reader();
        Map<UUID, SignalDescriptor> found = new LinkedHashMap<>();
        Set<UUID> denied = Set.of();
        if (!allowed.isEmpty()) {
            for (SignalDescriptor descriptor
                    : backend.features().describe(invocation, allowed)) {
                found.put(descriptor.signalId(), descriptor);
            }
            // The tag-security check runs only over the allowed ids, so a signal can be exported
            // yet still reported DENIED by its read roles.
            denied = backend.tagSecurity().reader(invocation).denied(allowed);
        }
        return describeItems(access, ids, resolved, found, denied);
    }

    static ArrayNode describeItems(PeerAccess access, List<UUID> ids,
                                   Map<UUID, Object> resolved,
                                   Map<UUID, SignalDescriptor> found, Set<UUID> denied) {
        ArrayNode out = WireJson.array();
        // Output follows the requested order; precedence per id is resolution error, then DENIED,
        // then NOT_FOUND, then the descriptor.
        for (UUID id : ids) {
            Object outcome = resolved.get(id);
            if (outcome instanceof NetworkException.Code error) {
                out.add(error(id, error));
            } else if (denied.contains(id)) {
                out.add(error(id, DENIED));
            } else if (!found.containsKey(id)) {
                out.add(error(id, NOT_FOUND));
            } else {
                // The resolved outcome here is the provider id, so writable depends on the peer's
                // write access to that provider.
                out.add(descriptor(found.get(id), access.access((UUID) outcome).writes()));
            }
        }
        return out;
    }

    /** The wire shape of one signal descriptor; writable only if the peer may write. */
    static ObjectNode descriptor(SignalDescriptor descriptor, boolean writable) {
        ObjectNode node = WireJson.object();
        node.put("id", descriptor.signalId().toString());
        node.put("path", descriptor.path());
        node.put("dataType", descriptor.type().name());
        if (descriptor.unit() != null) node.put("units", descriptor.unit());
        if (descriptor.description() != null) node.put("description", descriptor.description());
        if (descriptor.display() != null) node.set("display", FeatureWire.display(descriptor.display()));
        node.put("history", descriptor.history() != null && descriptor.history().enabled());
        // Both must hold: a signal writable at the site is shown read-only when the peer lacks
        // write access to its provider.
        node.put("writable", descriptor.writable() && writable);
        return node;
    }

    // ---- signals.read --------------------------------------------------------

    private JsonNode read(PeerAccess access, JsonNode args) {
        List<UUID> ids = ids(args, 256);
        Map<UUID, Object> resolved = access.resolve(ids);
        List<UUID> allowed = allowed(resolved);
        Map<UUID, ObjectNode> values = new LinkedHashMap<>();
        // One timestamp is taken before reading, so every value in the batch shares the same
        // server time.
        Instant now = backend.clock().instant();
        if (!allowed.isEmpty()) {
            // The workspace lives only for the read batch and is closed by try-with-resources even
            // if a read throws.
            try (WebBackend.Workspace workspace = backend.workspace()) {
                for (WebBackend.SignalRead read
                        : backend.readSignals(access.reader(), workspace, allowed)) {
                    values.put(read.signal(), value(read, now));
                }
            }
        }
        return readItems(ids, resolved, values);
    }

    static ArrayNode readItems(List<UUID> ids, Map<UUID, Object> resolved,
                                       Map<UUID, ObjectNode> values) {
        ArrayNode out = WireJson.array();
        for (UUID id : ids) {
            // Unlike describe, there is no separate denied set: permission failures arrive in the
            // read's own error and are rendered by value().
            if (resolved.get(id) instanceof NetworkException.Code error) {
                out.add(error(id, error));
            } else if (values.containsKey(id)) {
                out.add(values.get(id));
            } else {
                // A permitted id the backend returned nothing for is reported as NOT_FOUND.
                out.add(error(id, NOT_FOUND));
            }
        }
        return out;
    }

    /**
     * One answered signal in the wire shape: it carries the signal id,
     * {@code serverTime} echoes {@code receiveTime}, and a permission denial
     * is reported as the export-layer {@code DENIED} code.
     */
    static ObjectNode value(WebBackend.SignalRead read, Instant now) {
        // A read with no result becomes an unavailable value carrying the read's error; otherwise
        // the result is rendered as a normal value.
        ObjectNode node = read.result() == null
                ? WireJson.unavailable(read.signal(), read.error(), now)
                : WireJson.signalValue(read.result(), now);
        return withId(node, read.signal(), read.error());
    }

    static ObjectNode withId(ObjectNode value, UUID signal, Failure.Code error) {
        // Works on a deep copy, so the node passed in is left unchanged by the added id,
        // serverTime and error fields.
        ObjectNode node = value.deepCopy();
        node.put("id", signal.toString());
        node.set("serverTime", node.get("receiveTime"));
        if (error != null) {
            // PERMISSION_DENIED is renamed to the export-layer DENIED code so the peer sees one
            // denial code for both export and tag-security denials; other failure codes pass
            // through by name.
            node.put("error", error == Failure.Code.PERMISSION_DENIED
                    ? DENIED.name() : error.name());
        }
        return node;
    }

    // ---- history.query -------------------------------------------------------

    private JsonNode history(PeerAccess access, JsonNode args) {
        // The policy gate comes before argument checks, so a peer without history export gets
        // DENIED even for a malformed request.
        if (!access.policy().history()) {
            throw new NetworkException(DENIED, "History is not exported");
        }
        if (!args.path("signals").isArray()) {
            throw new NetworkException(BAD_REQUEST, "signals required");
        }
        List<UUID> ids = new ArrayList<>();
        for (JsonNode node : args.path("signals")) ids.add(uuid(node, "signals"));
        Map<UUID, Object> resolved = access.resolve(ids);
        List<UUID> allowed = allowed(resolved);
        // Only the allowed signals are passed on to the API.
        JsonNode served = null;
        if (!allowed.isEmpty()) {
            // The copy keeps every other query field the peer sent and replaces only the signals
            // array with the permitted ids.
            ObjectNode body = ((ObjectNode) args).deepCopy();
            ArrayNode list = body.putArray("signals");
            allowed.forEach(id -> list.add(id.toString()));
            served = api.serveHistory(access.reader(), body);
        }
        // served stays null when nothing was allowed, and historyResponse then fills every entry
        // with an error.
        return historyResponse(ids, resolved, served);
    }

    /**
     * Re-keys the served series by signal id and reinserts every unserved
     * requested signal as {@code {signal, error}}, so the response covers
     * exactly the requested signals.
     */
    static ObjectNode historyResponse(List<UUID> ids, Map<UUID, Object> resolved,
                                              JsonNode served) {
        // Served series are matched by their signal text; a series whose signal was not requested
        // is dropped because only requested ids are looked up.
        Map<String, JsonNode> answered = new LinkedHashMap<>();
        if (served != null) {
            for (JsonNode series : served.path("series")) {
                answered.put(series.path("signal").asText(), series);
            }
        }
        ObjectNode out = WireJson.object();
        ArrayNode series = out.putArray("series");
        // For example, requested A, B, C with B unexported and C unknown to the API gives A's
        // series, then B with NOT_EXPORTED, then C with NOT_FOUND.
        for (UUID id : ids) {
            JsonNode found = answered.get(id.toString());
            if (found != null) series.add(found);
            else series.add(WireJson.object()
                    .put("signal", id.toString())
                    .put("error", reason(resolved.get(id))));
        }
        return out;
    }

    private static String reason(Object outcome) {
        // An allowed id the API did not answer has a provider id as its outcome, not a code, so it
        // falls back to NOT_FOUND.
        return outcome instanceof NetworkException.Code code ? code.name() : NOT_FOUND.name();
    }

    // ---- alarms.status / alarms.journal --------------------------------------

    /** Pages fetched per provider. */
    static final int MAX_ALARM_PAGES = 5;

    private JsonNode alarmStatus(PeerAccess access, JsonNode args) {
        if (!access.policy().alarmStatus()) {
            throw new NetworkException(DENIED, "Alarm status is not exported");
        }
        AlarmFilter filter = FeatureWire.alarmFilter(args.path("filter"));
        Invocation invocation = access.reader();
        List<AlarmStatus> alarms = new ArrayList<>();
        // Providers are queried one by one and their alarm lists are concatenated in provider
        // order without sorting.
        for (UUID provider : alarmProviders(access, args)) {
            alarms.addAll(alarmsOf(invocation, filter, provider));
        }
        return alarmsResponse(alarms);
    }

    static ObjectNode alarmsResponse(List<AlarmStatus> alarms) {
        ObjectNode out = WireJson.object();
        out.set("alarms", FeatureWire.alarmStatuses(alarms));
        return out;
    }

    private JsonNode journal(PeerAccess access, JsonNode args) {
        // The journal is gated by the same alarmStatus policy flag as the status request.
        if (!access.policy().alarmStatus()) {
            throw new NetworkException(DENIED, "Alarm status is not exported");
        }
        JournalQuery query = FeatureRoutes.journalQuery(args);
        Invocation invocation = access.reader();
        // One query per provider; the pages are merged afterwards.
        List<JournalPage> pages = new ArrayList<>();
        // Each provider gets the same query narrowed to it, so the backend never answers for
        // providers the peer was not given.
        for (UUID provider : journalProviders(access, query.filter().providerId())) {
            pages.add(backend.features().journal(invocation, scoped(query, provider)));
        }
        return journalResponse(pages, query);
    }

    /**
     * An unscoped query expands to the peer's exported providers; a requested
     * provider must be readable by the peer.
     */
    private static List<UUID> journalProviders(PeerAccess access, UUID scope) {
        // An unscoped journal request expands to every provider exported to the peer.
        if (scope == null) return List.copyOf(access.providers().keySet());
        access.requireReadable(scope);
        return List.of(scope);
    }

    /** The query with its filter scoped to one provider. */
    static JournalQuery scoped(JournalQuery query, UUID provider) {
        return new JournalQuery(query.from(), query.to(), scoped(query.filter(), provider),
                query.kinds(), query.alarmIds(), query.after(), query.limit(),
                query.ascending());
    }

    static ObjectNode journalResponse(List<JournalPage> pages, JournalQuery query) {
        // With one page the backend's page is passed through unchanged, keeping its cursor;
        // merging only happens across several providers.
        if (pages.size() == 1) return FeatureWire.journalPage(pages.getFirst());
        List<AlarmEvent> events = new ArrayList<>();
        long pending = 0;
        for (JournalPage page : pages) {
            events.addAll(page.events());
            pending += page.pendingEvents();
        }
        // Events are ordered by time with seq breaking ties, and reversed for descending queries.
        Comparator<AlarmEvent> order = Comparator.comparing(AlarmEvent::time)
                .thenComparingLong(AlarmEvent::seq);
        events.sort(query.ascending() ? order : order.reversed());
        // The limit is applied after merging: for example, pages of 3 and 4 events with limit 5
        // sort 7 events and keep the first 5.
        List<AlarmEvent> kept = events.subList(0, Math.min(events.size(), query.limit()));
        // The merged page carries no cursors, so it cannot be continued; its pending count is the
        // sum across providers, even for events cut by the limit.
        return FeatureWire.journalPage(new JournalPage(kept, null, null, pending));
    }

    /**
     * The requested provider ids, each checked as readable by the peer, or the
     * peer's exported providers when none are requested.
     */
    static List<UUID> alarmProviders(PeerAccess access, JsonNode args) {
        JsonNode requested = args.path("providerIds");
        // An absent, non-array or empty providerIds falls back to all exported providers; a
        // non-empty list is checked id by id and the first unreadable one throws.
        if (requested.isArray() && !requested.isEmpty()) {
            List<UUID> out = new ArrayList<>();
            for (JsonNode node : requested) {
                UUID provider = uuid(node, "providerIds");
                access.requireReadable(provider);
                out.add(provider);
            }
            return out;
        }
        return List.copyOf(access.providers().keySet());
    }

    /**
     * One provider's alarms: each paged query is scoped to {@code provider},
     * and at most {@link #MAX_ALARM_PAGES} pages are fetched.
     */
    private List<AlarmStatus> alarmsOf(Invocation invocation, AlarmFilter filter,
                                       UUID provider) {
        AlarmFilter scoped = scoped(filter, provider);
        List<AlarmStatus> out = new ArrayList<>();
        // The cursor starts null for the first page and is fed back from each page until the
        // backend reports none.
        String cursor = null;
        for (int pages = 0; pages < MAX_ALARM_PAGES; pages++) {
            // Pages of 1000, so at most 5000 statuses per provider are returned; anything beyond
            // that is not fetched.
            StatusPage page = backend.features().alarmStatus(invocation, scoped, cursor, 1000);
            out.addAll(page.items());
            cursor = page.nextCursor();
            if (cursor == null) break;
        }
        return out;
    }

    /** The filter with its provider replaced by {@code provider}. */
    static AlarmFilter scoped(AlarmFilter filter, UUID provider) {
        // Every other filter criterion is kept; only the provider is overridden, so a provider set
        // by the peer in its filter cannot widen the scope.
        return new AlarmFilter(filter.states(), filter.minPriority(), provider,
                filter.pathPrefix(), filter.text(), filter.includeShelved());
    }

    // ---- alarm actions -------------------------------------------------------

    private JsonNode alarmAction(PeerAccess access, String name, JsonNode args) {
        boolean acknowledge = name.equals("alarms.acknowledge");
        // acknowledge follows the acknowledge policy flag; shelve and unshelve both follow the
        // shelve flag.
        boolean allowed = acknowledge ? access.policy().acknowledge()
                : access.policy().shelve();
        if (!allowed) {
            throw new NetworkException(DENIED, (acknowledge ? "Acknowledgement" : "Shelving")
                    + " is not allowed for this peer");
        }
        // Visibility is checked before the request is built, so a single unexported alarm rejects
        // the whole action.
        requireVisible(access, requested(args, acknowledge));
        // The peer's label is appended to the operator's note.
        FeatureRoutes.Req request = new FeatureRoutes.Req(access.writer(), null, null, noted(access, args));
        return (JsonNode) switch (name) {
            case "alarms.acknowledge" -> features().acknowledge(request);
            case "alarms.shelve" -> features().shelve(request);
            // Only unshelve can reach the default branch, because call() routes only the three
            // action names here.
            default -> features().unshelve(request);
        };
    }

    private JsonNode alarmNote(PeerAccess access, JsonNode args) {
        // Adding a note falls under the acknowledge policy flag.
        if (!access.policy().acknowledge()) {
            throw new NetworkException(DENIED, "Notes are not allowed for this peer");
        }
        // A missing, empty or whitespace-only note is rejected before any alarm lookup is made.
        if (args.path("note").asText("").isBlank()) {
            throw new NetworkException(BAD_REQUEST, "note is required");
        }
        requireVisible(access, Set.of(uuid(args.path("alarmId"), "alarmId")));
        FeatureRoutes.Req request = new FeatureRoutes.Req(access.writer(), null, null, noted(access, args));
        return (JsonNode) features().note(request);
    }

    /** Suffixes the note with the peer identity, keeping the operator's prose. */
    private static JsonNode noted(PeerAccess access, JsonNode args) {
        // Deep copy so the peer's own args node is not modified by the rewritten note.
        ObjectNode body = ((ObjectNode) args).deepCopy();
        String note = args.path("note").asText("");
        // For example, a note of "checked valve" becomes "checked valve (via " + label + ")", and
        // a blank note becomes "via " + label.
        body.put("note", note.isBlank() ? "via " + access.label()
                : note + " (via " + access.label() + ")");
        return body;
    }

    private static Set<UUID> requested(JsonNode args, boolean acknowledge) {
        Set<UUID> ids = new HashSet<>();
        // Acknowledge requests list objects under items, each with an alarmId; shelve and unshelve
        // list bare ids under alarmIds.
        if (acknowledge) {
            for (JsonNode item : args.path("items")) ids.add(uuid(item.path("alarmId"), "alarmId"));
        } else {
            for (JsonNode id : args.path("alarmIds")) ids.add(uuid(id, "alarmIds"));
        }
        return ids;
    }

    /** Every id must be among the unfiltered alarms of an exported provider. */
    private void requireVisible(PeerAccess access, Set<UUID> alarms) {
        // With no ids requested no provider is queried and the action is passed on unchanged.
        if (alarms.isEmpty()) return;
        Invocation invocation = access.reader();
        // No states, priority, provider, path or text constraints, and shelved alarms included, so
        // any existing alarm of a provider counts as visible.
        AlarmFilter all = new AlarmFilter(Set.of(), null, null, null, null, true);
        Set<UUID> visible = new HashSet<>();
        // Every exported provider is scanned, so the cost grows with the number of providers times
        // up to five status pages each.
        for (UUID provider : access.providers().keySet()) {
            for (AlarmStatus status : alarmsOf(invocation, all, provider)) {
                visible.add(status.alarmId());
            }
        }
        // Alarms past the page cap of a provider are not seen here and are treated as not
        // exported.
        if (!visible.containsAll(alarms)) {
            throw new NetworkException(NOT_EXPORTED, "An alarm is not in an exported provider");
        }
    }

    // ---- helpers -------------------------------------------------------------

    static List<UUID> allowed(Map<UUID, Object> resolved) {
        List<UUID> out = new ArrayList<>();
        resolved.forEach((id, outcome) -> {
            // Resolution yields either a provider UUID for a permitted signal or an error code;
            // only the former are kept, in the map's iteration order.
            if (outcome instanceof UUID) out.add(id);
        });
        return out;
    }

    static List<UUID> ids(JsonNode args, int limit) {
        JsonNode node = args.path("ids");
        // Rejects a non-array, an empty array or more than limit entries, so 1 to limit ids, 256
        // at both call sites.
        if (!node.isArray() || node.isEmpty() || node.size() > limit) {
            throw new NetworkException(BAD_REQUEST, "ids must hold 1 to " + limit + " signal ids");
        }
        List<UUID> out = new ArrayList<>();
        for (JsonNode id : node) out.add(uuid(id, "ids"));
        return out;
    }

    static UUID uuid(JsonNode node, String field) {
        try {
            // Any node whose text does not parse as a UUID is reported as BAD_REQUEST naming the
            // field, so the first bad entry fails the whole request.
            return UUID.fromString(node.asText(""));
        } catch (IllegalArgumentException ex) {
            throw new NetworkException(BAD_REQUEST, field + " must hold ids");
        }
    }

    /**
     * A per-item failure: {@code code} is the machine-readable reason,
     * {@code message} a human-readable description of it.
     */
    static ObjectNode error(UUID id, NetworkException.Code code) {
        ObjectNode node = WireJson.object();
        node.put("id", id.toString());
        // The error is a nested object so per-item errors stay separate from the top-level id
        // field.
        ObjectNode error = node.putObject("error");
        error.put("code", code.name());
        error.put("message", message(code));
        return node;
    }

    private static String message(NetworkException.Code code) {
        return switch (code) {
            case NOT_EXPORTED -> "The signal's provider is not exported";
            case DENIED -> "The signal's read roles exclude this peer";
            case NOT_FOUND -> "No such signal";
            // Codes without a sentence of their own reuse their enum name as the message.
            default -> code.name();
        };
    }
}
