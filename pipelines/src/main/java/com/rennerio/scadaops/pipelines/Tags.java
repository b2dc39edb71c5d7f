/*
 * Static helpers that map pipeline paths to provider-scoped signal descriptors and perform live
 * reads, history aggregate reads and writes through the SDK services, returning JSON-style maps.
 * Each operation resolves paths through the model catalog and applies the role checks heldRead or
 * held before any I/O, refusing the whole call on the first off-limits tag. It then opens a
 * provider or history session, makes batched calls, and closes the session in a finally block.
 * Unresolved paths become BAD_NOT_FOUND entries rather than errors, while missing services or
 * providers raise StageFailure.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Centralizes provider-neutral signal resolution, bulk live I/O, and value conversion. */
final class Tags {
    private Tags() {}

    /** The live tag provider named by id or registered name, or the only one when none is named. */
    static UUID provider(Services services, String ref) {
        // Resolution order: a blank ref picks the single live provider; otherwise a UUID naming a
        // live provider; otherwise a registered name. A valid UUID that is not live falls through
        // to the name match.
        var providers = services.providers();
        if (ref == null || ref.isBlank()) {
            if (providers.size() == 1) return providers.keySet().iterator().next();
            throw new StageFailure(providers.isEmpty()
                    ? "no tag provider is live"
                    : "several tag providers are live; name the provider");
        }
        try {
            UUID id = UUID.fromString(ref);
            if (providers.containsKey(id)) return id;
        } catch (IllegalArgumentException ignored) { /* not a UUID; try it as a name */ }
        for (var entry : providers.entrySet()) {
            if (ref.equals(name(entry.getValue()))) return entry.getKey();
        }
        throw new StageFailure("no live tag provider '" + ref + "'");
    }

    /** The provider's registered name, falling back to the id. */
    static String providerName(Services services, UUID id) {
        var provider = services.providers().get(id);
        String name = provider == null ? null : name(provider);
        // An unknown or unnamed provider is reported by its id string.
        return name == null ? id.toString() : name;
    }

    private static String name(SignalProvider.Provider provider) {
        // A body that doesn't parse or has no string "name" counts as unnamed.
        try {
            Object body = Json.parse(provider.bodyJson());
            // Only a JSON object with a string "name" yields a name.
            return body instanceof Map<?, ?> m && m.get("name") instanceof String s
                    ? s : null;
        } catch (RuntimeException invalid) {
            return null;
        }
    }

    static String normalize(String path) {
        // For example, "  //area/pump1 " becomes "area/pump1": surrounding whitespace is stripped
        // first, then every leading slash, while inner slashes stay.
        String p = path.strip();
        while (p.startsWith("/")) p = p.substring(1);
        return p;
    }

    /** Resolves catalog paths in provider-scoped batches of at most 1000. */
    static Map<String, SignalDescriptor> resolve(
            Services services, UUID provider, List<String> paths) {
        ModelCatalog catalog = services.catalog()
                .orElseThrow(() -> new StageFailure("no model catalog is running"));
        int requestLimit = 1000;
        Map<String, SignalDescriptor> out = new HashMap<>();
        // For example, 2500 paths make three catalog calls of 1000, 1000 and 500, merged into one
        // map.
        for (int start = 0; start < paths.size(); start += requestLimit) {
            out.putAll(catalog.resolve(services.invocation(), provider,
                    paths.subList(start, Math.min(paths.size(), start + requestLimit))));
        }
        return out;
    }

    static SignalProvider signals(Services services) {
        return services.signals()
                .orElseThrow(() -> new StageFailure("no signal provider is running"));
    }

    /** Live read as a path → {value, quality, time} map; unresolved become {@code BAD_NOT_FOUND}. */
    static Map<String, Object> readLive(Services services, UUID provider, List<String> paths) {
        return readLive(services, provider, paths, null);
    }

    /**
     * The reason a tag read is refused to a caller at {@code roles}, or
     * {@code null} when it may see the tag. Null roles never filters.
     */
    static String heldRead(SignalDescriptor d, Set<String> roles) {
        // A tag without security data, or a call without roles, always passes.
        if (roles == null || d.security() == null) {
            return null; // no role filter
        }
        return d.security().mayRead(roles)
                ? null : "your role can't see a tag this pipeline reads";
    }

    /** Refuses the whole read when any resolved tag is off-limits, by path. */
    private static void holdReads(Map<String, SignalDescriptor> found,
            List<String> paths, Set<String> heldTo) {
        for (String path : paths) {
            SignalDescriptor d = found.get(path);
            // Unresolved paths skip the check; they become BAD_NOT_FOUND entries later.
            String refused = d == null ? null : heldRead(d, heldTo);
            if (refused != null) {
                throw new StageFailure("refused: " + refused);
            }
        }
    }

    /**
     * {@link #readLive} sees only the tags {@code heldTo} may see: an
     * off-limits tag refuses the read, mirroring {@link #write}.
     */
    static Map<String, Object> readLive(Services services, UUID provider,
            List<String> paths, Set<String> heldTo) {
        Map<String, SignalDescriptor> found = resolve(services, provider, paths);
        holdReads(found, paths, heldTo);

        Map<String, Object> out = new LinkedHashMap<>();
        // order runs parallel to ids, so the i-th read result maps back to order[i].
        List<String> order = new ArrayList<>();
        List<SignalProvider.SignalId> ids = new ArrayList<>();
        for (String path : paths) {
            SignalDescriptor d = found.get(path);
            if (d == null) {
                out.put(path, value(null, "BAD_NOT_FOUND", null));
                continue;
            }
            order.add(path);
            ids.add(new SignalProvider.SignalId(d.providerId(), d.signalId()));
        }
        // When nothing resolved, no session is opened.
        if (ids.isEmpty()) return out;

        SignalProvider.Provider definition = services.providers().get(provider);
        if (definition == null) throw new StageFailure("tag provider " + provider + " is not live");
        SignalProvider signals = signals(services);
        UUID session = signals.open(services.invocation(), definition);
        try {
            int requestLimit = 256;
            // Reads run in chunks of 256. Result i of the chunk starting at 256 belongs to
            // order[256 + i].
            for (int start = 0; start < ids.size(); start += requestLimit) {
                int end = Math.min(ids.size(), start + requestLimit);
                List<SignalProvider.ReadResult> results = signals.read(
                        services.invocation(), session, ids.subList(start, end));
                // The loop is bounded by the results returned, so a path with no result ends up
                // with a null value in the ordered map.
                for (int i = 0; i < results.size(); i++) {
                    out.put(order.get(start + i), sample(results.get(i)));
                }
            }
        } finally {
            // The session is closed even when a read throws.
            signals.close(session);
        }
        // Keep the requested order in the payload.
        Map<String, Object> ordered = new LinkedHashMap<>();
        // out holds the not-found entries first, so it is rebuilt in the caller's path order.
        for (String path : paths) ordered.put(path, out.get(path));
        return ordered;
    }

    static Map<String, Object> sample(SignalProvider.ReadResult r) {
        // A result without a sample reports BAD with no value or time.
        if (r.sample() == null) return value(null, "BAD", null);
        Sample s = r.sample();
        // Source time is preferred and receive time is the fallback, formatted with
        // Instant.toString.
        Instant time = s.sourceTime() == null ? s.receiveTime() : s.sourceTime();
        return value(Record.json(s.value()), s.quality().normalized().name(),
                time == null ? null : time.toString());
    }

    static Map<String, Object> value(Object value, String quality, String time) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("value", value);
        v.put("quality", quality);
        v.put("time", time);
        return v;
    }

    /**
     * History → path → aggregate values of the first bucket; unresolved become
     * {@code BAD_NOT_FOUND}, tags without a history store {@code BAD}.
     */
    static Map<String, Object> readHistory(Services services, UUID provider, List<String> paths,
                                   PipelineDef.Read read, Instant from, Instant to) {
        return readHistory(services, provider, paths, read, from, to, null);
    }

    /** {@link #readHistory} sees only the tags {@code heldTo} may see. */
    static Map<String, Object> readHistory(Services services, UUID provider, List<String> paths,
            PipelineDef.Read read, Instant from, Instant to, Set<String> heldTo) {
        // Both history services are required up front, even when no path resolves.
        HistoryDirectory directory = services.historyDirectory()
                .orElseThrow(() -> new StageFailure("no history directory is running"));
        HistoryAnalysisProvider query = services.historyQuery()
                .orElseThrow(() -> new StageFailure("no history query service is running"));
        Map<String, SignalDescriptor> found = resolve(services, provider, paths);
        holdReads(found, paths, heldTo);

        Map<String, Object> out = new LinkedHashMap<>();
        for (String path : paths) {
            SignalDescriptor d = found.get(path);
            if (d == null) {
                out.put(path, value(null, "BAD_NOT_FOUND", null));
                continue;
            }
            // Each signal looks up its own store, and aggregates() opens a separate session per
            // tag.
            Optional<HistoryProvider.Provider> store = directory.storeFor(
                    services.invocation(), d.signalId());
            if (store.isEmpty()) {
                out.put(path, value(null, "BAD", null));
                continue;
            }
            out.put(path, aggregates(services, query, store.get(), d, read, from, to));
        }
        return out;
    }

    private static Map<String, Object> aggregates(Services services,
            HistoryAnalysisProvider query, HistoryProvider.Provider store,
            SignalDescriptor d, PipelineDef.Read read, Instant from, Instant to) {
        UUID session = query.open(services.invocation(), store);
        try {
            // The argument after windowMs is windowMs capped at 86,400,000 ms, one day. For
            // example, a two-day window passes 86,400,000 there.
            var q = new HistoryAnalysis.Query(
                    new HistoryProvider.SignalId(store.resourceId(), d.signalId()),
                    from, to, read.timeBasis(), read.windowMs(),
                    Math.min(read.windowMs(), 86_400_000L),
                    HistoryAnalysis.Interpolation.NONE,
                    read.aggregates().stream().map(a -> a.calculation).toList(),
                    15, 6);
            // Only the first bucket of the analysis is read.
            var bucket = query.analyze(services.invocation(), session, q)
                    .buckets().getFirst();
            Map<String, Object> out = new LinkedHashMap<>();
            String quality = null;
            for (PipelineDef.Aggregate a : read.aggregates()) {
                var v = bucket.values().get(a.calculation);
                out.put(a.key, v == null ? null : Record.json(v.value()));
                // Quality comes from the first aggregate that returned a value; if none did, it is
                // BAD.
                if (v != null && quality == null) {
                    quality = v.quality().normalized().name();
                }
            }
            out.put("quality", quality == null ? "BAD" : quality);
            return out;
        } catch (Failure failure) {
            return value(null, "BAD", null);
        } finally {
            query.close(session);
        }
    }

    /** Batch write with per-signal results; {@link #held} gates each before dispatch. */
    static List<Map<String, Object>> write(
            Services services, UUID provider, List<String> paths, List<Object> values) {
        return write(services, provider, paths, values, null);
    }

    /**
     * Why writing {@code d} as {@code path} is refused to {@code roles}, or
     * {@code null} when it may be written. Null roles never filters. Without
     * write roles, a tag the caller may see is one it may write.
     */
    static String held(SignalDescriptor d, String path, Set<String> roles) {
        // When writeRoles is empty, read access decides; otherwise mayWrite decides. The message
        // names the path only when the caller can see the tag.
        if (roles == null || d.security() == null) return null;
        SignalDescriptor.Security s = d.security();
        boolean sees = s.mayRead(roles);
        boolean may = s.writeRoles().isEmpty() ? sees : s.mayWrite(roles);
        if (may) return null;
        return sees ? "your role can't write " + path
                : "your role can't see a tag this pipeline writes";
    }

    /**
     * Batch write: refused as a whole when any resolved tag is off-limits to
     * {@code heldTo}; otherwise each path gets its own result, with unresolved
     * or mistyped values {@code REJECTED}.
     */
    static List<Map<String, Object>> write(Services services, UUID provider,
            List<String> paths, List<Object> values, Set<String> heldTo) {
        Map<String, SignalDescriptor> found = resolve(services, provider, paths);
        // Every resolved path is checked before anything is sent, so one refusal writes nothing at
        // all.
        for (String path : paths) {
            SignalDescriptor d = found.get(path);
            String refused = d == null ? null : held(d, path, heldTo);
            if (refused != null) {
                throw new StageFailure("refused: " + refused);
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        List<SignalProvider.WriteRequest> requests = new ArrayList<>();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            // Each slot starts as REJECTED / BAD_NOT_FOUND and is overwritten once the path
            // resolves. values must hold at least as many entries as paths.
            out.add(result(paths.get(i), values.get(i), "REJECTED", "BAD_NOT_FOUND"));
            SignalDescriptor d = found.get(paths.get(i));
            if (d == null) continue;
            TypedValue typed;
            try {
                // An IllegalArgumentException from the conversion against the descriptor's type
                // marks the slot BAD_TYPE_MISMATCH, and that value is not sent.
                typed = JsonValues.typed(values.get(i), d.type());
            } catch (IllegalArgumentException e) {
                out.set(i, result(paths.get(i), values.get(i), "REJECTED", "BAD_TYPE_MISMATCH"));
                continue;
            }
            requests.add(new SignalProvider.WriteRequest(
                    new SignalProvider.SignalId(d.providerId(), d.signalId()), typed));
            // order maps each request's position back to its index in paths.
            order.add(i);
        }
        if (requests.isEmpty()) return out;

        SignalProvider.Provider definition = services.providers().get(provider);
        if (definition == null) throw new StageFailure("tag provider " + provider + " is not live");
        SignalProvider signals = signals(services);
        UUID session = signals.open(services.invocation(), definition);
        try {
            List<SignalProvider.WriteResult> results = signals.write(
                    services.invocation(), session, requests);
            // Results are matched to requests by position. If fewer come back, the remaining slots
            // keep REJECTED / BAD_NOT_FOUND.
            for (int i = 0; i < order.size() && i < results.size(); i++) {
                int index = order.get(i);
                var r = results.get(i);
                Map<String, Object> item = result(paths.get(index), values.get(index),
                        r.status().name(), r.code().name());
                // detail is added only when the provider supplied one.
                if (r.detail() != null) item.put("detail", r.detail());
                out.set(index, item);
            }
        } finally {
            signals.close(session);
        }
        return out;
    }

    private static Map<String, Object> result(
            String path, Object value, String status, String code) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("path", path);
        r.put("value", value);
        r.put("status", status);
        r.put("code", code);
        return r;
    }
}
