/*
 * Takes caller-parsed history points and resolves each distinct signal once to a provider, type
 * and unit. It converts each JSON value to a typed value, groups the ready points by history
 * store, admits them in batches and writes one audit record of the outcome. backfill drives the
 * flow: targets and describe resolve signals, ready and value shape points, admit and batch talk
 * to stores, and result and audit summarise. Every stage appends to one shared rejection list
 * keyed by the caller's item index, which is sorted once all stores have been tried. A point is
 * either counted from a store receipt as admitted or duplicate, or rejected with a code.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.remote.RemoteHistory;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.history.HistoryRequests;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/** Admits backfill points into the signals' history stores and audits the outcome. */
public final class HistoryBackfill {
    private static final System.Logger LOG = System.getLogger(HistoryBackfill.class.getName());
    /**
     * Supplies authorization, signal security, descriptors, historians, store access and auditing;
     * every external effect of a backfill goes through it.
     */
    private final WebBackend backend;

    /** One point to backfill. The value stays a node until its target type is known. */
    public record Item(int index, UUID signal, JsonNode value, Quality.Severity quality, Instant timestamp) {
        /**
         * Index and value are not checked here; value() later treats a null or missing node as a
         * NULL value, which is legal only when quality is not GOOD.
         */
        public Item {
            Objects.requireNonNull(signal);
            Objects.requireNonNull(quality);
            Objects.requireNonNull(timestamp);
        }
    }

    /** A dropped point. The index is the caller's, under either entry point. */
    public record Rejection(int index, String code, String message) {}

    /**
     * Per-store totals taken from store receipts; store is the UUID half of the historian and
     * store key used to group points.
     */
    public record StoreCount(UUID store, int admitted, int duplicates) {}

    /**
     * The totals are sums over the StoreCount entries; List.copyOf makes both lists unmodifiable,
     * so the result cannot be altered after audit has read it.
     */
    public record Result(int admitted, int duplicates, List<Rejection> rejected, List<StoreCount> stores) {
        public Result {
            rejected = List.copyOf(rejected);
            stores = List.copyOf(stores);
        }
    }

    /**
     * A point that passed shaping, still carrying its caller index so that a later store failure
     * can reject it by that index.
     */
    private record Ready(int index, HistoryProvider.Point point) {}

    /**
     * Where a signal's points are written; unit is null whenever the registry fallback in target()
     * is used.
     */
    private record Target(UUID provider, TypedValue.Kind type, String unit) {}

    public HistoryBackfill(WebBackend backend) {
        this.backend = backend;
    }

    /** Authorizes, verifies the signal's history, shapes and admits every point, and audits the outcome. */
    public Result backfill(Invocation invocation, List<Item> items, List<Rejection> invalid, String source) {
        return backfill(invocation, null, items, invalid, source);
    }

    /** As above, with the signal read gate evaluated for {@code heldTo}'s access instead of the actor's. A null
     * {@code heldTo} means the actor's own access. */
    public Result backfill(Invocation invocation, UUID heldTo, List<Item> items, List<Rejection> invalid,
            String source) {
        // Runs before any signal is resolved or any rejection is recorded.
        backend.authorizeHistory(invocation, Commands.HISTORY_WRITE);
        // The caller's pre-validated rejections seed the list; the ArrayList copy means appending
        // here never changes the caller's list.
        List<Rejection> rejected = new ArrayList<>(invalid);
        // Refused signals have all their items rejected inside targets and get no map entry, so
        // the loop below skips those items.
        Map<UUID, Target> targets = targets(invocation, heldTo, items, rejected);
        List<WebBackend.Historian> historians = backend.historians();
        // Keyed by historian plus store id; insertion order keeps stores in the order their first
        // point appeared, which fixes both the order of admission and the order of the StoreCount
        // entries.
        Map<Map.Entry<WebBackend.Historian, UUID>, List<Ready>> byStore = new LinkedHashMap<>();
        // Caches each signal's store lookup; computeIfAbsent records no null mapping, so for a
        // signal without a store storeFor runs again for each of its items, and each such item is
        // rejected NO_HISTORY.
        Map<UUID, Map.Entry<WebBackend.Historian, UUID>> stores = new HashMap<>();
        for (Item item : items) {
            Target target = targets.get(item.signal());
            if (target == null) {
                continue;
            }
            var store = stores.computeIfAbsent(item.signal(),
                                               s -> backend.storeFor(invocation, s, historians).orElse(null));
            if (store == null) {
                rejected.add(new Rejection(item.index(), "NO_HISTORY", "The signal has no history store"));
                continue;
            }
            // Shaping failures are recorded inside ready, which then returns null.
            Ready ready = ready(item, target, rejected);
            if (ready != null) {
                byStore.computeIfAbsent(store, k -> new ArrayList<>()).add(ready);
            }
        }
        List<StoreCount> counts = new ArrayList<>();
        // Stores are admitted independently; a non-permission failure in one store rejects only
        // that store's remaining points.
        for (var entry : byStore.entrySet()) {
            counts.add(admit(invocation, entry.getKey(), entry.getValue(), rejected));
        }
        // List.sort is stable, so rejections sharing an index keep their insertion order, and the
        // caller sees them in item order whichever stage produced them.
        rejected.sort(Comparator.comparingInt(Rejection::index));
        Result result = result(counts, rejected);
        // The audited count includes the pre-validated invalid entries; for example, 5 items plus
        // 2 invalid entries are audited as 7 points.
        audit(invocation, result, items.size() + invalid.size(), source);
        return result;
    }

    /**
     * Sums the store receipts: store A with 10/2 and store B with 3/0 give admitted 13 and
     * duplicates 2, and the counts list is kept as the per-store breakdown.
     */
    private static Result result(List<StoreCount> counts, List<Rejection> rejected) {
        int admitted = 0;
        int duplicates = 0;
        for (StoreCount c : counts) {
            admitted += c.admitted();
            duplicates += c.duplicates();
        }
        return new Result(admitted, duplicates, rejected, counts);
    }

    /** Resolves the distinct signals once with one descriptor read; a refused signal rejects every item that
     * names it. */
    private Map<UUID, Target> targets(Invocation invocation, UUID heldTo, List<Item> items, List<Rejection> rejected) {
        // The LinkedHashSet drops repeats but keeps first-seen order, so each signal is checked
        // and described once however many items name it.
        Set<UUID> signals = new LinkedHashSet<>();
        for (Item item : items) {
            signals.add(item.signal());
        }
        // A non-null heldTo reads with that principal's access instead of the caller's.
        TagReadSecurity.Reader reader = heldTo == null
            ? backend.tagSecurity().reader(invocation)
            : backend.tagSecurity().reader(heldTo);
        var denied = reader.denied(signals);
        RemoteHistory remote = backend.remoteProviders().history();
        // Descriptors are fetched for every signal, refused ones included; describe returns an
        // empty map instead of throwing.
        Map<UUID, SignalDescriptor> described = describe(invocation, List.copyOf(signals));
        Map<UUID, Target> out = new HashMap<>();
        Map<UUID, Rejection> refusals = new HashMap<>();
        // Checks run in a fixed order (read permission, then remote, then history enabled), and
        // the first that fails decides the signal's single rejection code.
        for (UUID signal : signals) {
            if (denied.contains(signal)) {
                // Index 0 is a placeholder; the per-item loop below copies the code and message
                // under each item's own index.
                refusals.put(signal, new Rejection(0, "PERMISSION_DENIED", "The signal is not readable"));
            } else if (remote.remote(signal)) {
                refusals.put(signal, new Rejection(0, "UNSUPPORTED", "Backfill of remote signals is not supported"));
            } else {
                SignalDescriptor d = described.get(signal);
                // A missing descriptor does not refuse the signal; only a present descriptor whose
                // history is absent or disabled does, and target then falls back to the registry.
                if (d != null && (d.history() == null || !d.history().enabled())) {
                    refusals.put(signal, new Rejection(0, "NO_HISTORY", "The tag does not record history"));
                } else {
                    out.put(signal, target(signal, d));
                }
            }
        }
        // Every item naming a refused signal gets its own rejection; for example, three items for
        // one denied signal produce three PERMISSION_DENIED entries.
        for (Item item : items) {
            Rejection refusal = refusals.get(item.signal());
            if (refusal != null) {
                rejected.add(new Rejection(item.index(), refusal.code(), refusal.message()));
            }
        }
        return out;
    }

    /** A typed descriptor supplies provider, type and unit; otherwise the registry's provider and kind are used. */
    private Target target(UUID signal, SignalDescriptor d) {
        // MISSING and NULL kinds carry no usable type, so such descriptors are handled like an
        // absent one.
        if (d != null && d.type() != TypedValue.Kind.MISSING && d.type() != TypedValue.Kind.NULL) {
            return new Target(d.providerId(), d.type(), d.unit());
        }
        UUID provider = backend.providerOf(signal);
        // When the registry has no provider, the signal's own id stands as the provider id.
        return new Target(provider == null ? signal : provider, backend.kind(signal), null);
    }

    /**
     * Builds a lookup by signal id from one batched describe call; signals the call leaves out are
     * simply absent from the map.
     */
    private Map<UUID, SignalDescriptor> describe(Invocation invocation, List<UUID> signals) {
        Map<UUID, SignalDescriptor> out = new HashMap<>();
        try {
            for (SignalDescriptor d : backend.features().describe(invocation, signals)) {
                out.put(d.signalId(), d);
            }
        } catch (Failure failure) {
            // Without descriptors, targets fall back to the registry's provider and kind.
            LOG.log(System.Logger.Level.DEBUG, "Backfill describe unavailable: " + failure.code());
        }
        return out;
    }

    /**
     * Two stages with separate handling: value conversion keeps the thrown message, while any
     * runtime failure while building the history point gets a generic message.
     */
    private static Ready ready(Item item, Target target, List<Rejection> rejected) {
        TypedValue value;
        try {
            value = value(item.value(), target.type(), item.quality());
        } catch (Failure | IllegalArgumentException invalid) {
            rejected.add(new Rejection(item.index(), "INVALID_VALUE", invalid.getMessage()));
            return null;
        }
        try {
            return new Ready(item.index(), HistoryRequests.backfillPoint(
                target.provider(), item.signal(), target.type(), target.unit(), value,
                item.quality(), item.timestamp()));
        } catch (RuntimeException invalid) {
            rejected.add(new Rejection(item.index(), "INVALID_VALUE", "The point is not valid"));
            return null;
        }
    }

    /**
     * Static and package-visible, and depends only on its arguments: it turns a bare JSON value or
     * a typed object into a TypedValue of the target kind, throwing IllegalArgumentException or
     * Failure on mismatch.
     */
    static TypedValue value(JsonNode json, TypedValue.Kind kind, Quality.Severity quality) {
        // Null, JSON null and missing nodes all mean no value; this is allowed only for quality
        // other than GOOD and yields a NULL typed value.
        if (json == null || json.isNull() || json.isMissingNode()) {
            if (quality == Quality.Severity.GOOD) {
                throw new IllegalArgumentException("A GOOD point needs a value");
            }
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        // A typed object is parsed as given; its type must equal the target kind, except that a
        // typed NULL is accepted for any kind.
        if (json.isObject() && json.path("type").isTextual() && json.has("value")) {
            TypedValue typed = WireJson.parseTyped(json);
            if (typed.type() == kind || typed.type() == TypedValue.Kind.NULL) {
                return typed;
            }
            throw new IllegalArgumentException("The value is not a " + kind);
        }
        // Composite kinds cannot be inferred from a bare JSON value, so only the typed form is
        // accepted for them.
        if (kind == TypedValue.Kind.ARRAY || kind == TypedValue.Kind.STRUCT) {
            throw new IllegalArgumentException("Array and document values need the typed form");
        }
        // A bare value is wrapped as an object with type set to the kind's name and value set to
        // the node, then parsed like the typed form; a Failure from that parse becomes
        // IllegalArgumentException, which ready records as INVALID_VALUE.
        ObjectNode typed = WireJson.object();
        typed.put("type", kind.name());
        typed.set("value", json);
        try {
            return WireJson.parseTyped(typed);
        } catch (Failure invalid) {
            throw new IllegalArgumentException("The value is not a " + kind);
        }
    }

    /** Admits the points in batches of 256; when a store rejects a batch whole, it is re-offered singly so the legal
     * points in it still land. */
    private StoreCount admit(Invocation invocation, Map.Entry<WebBackend.Historian, UUID> store, List<Ready> points,
                             List<Rejection> rejected) {
        int admitted = 0;
        int duplicates = 0;
        // start lives outside the loop so the catch knows where the unfinished points begin; if
        // opening the store fails, start is still 0 and every point of the store is rejected.
        int start = 0;
        // While a batch is re-offered singly, tally holds its admitted and duplicate counts and the
        // number of its points already settled; it is zero at all other times.
        int[] tally = new int[3];
        try (HistoryAnalysisAccess access = backend.coordinator()
                 .openHistoryAnalysis(invocation, store.getKey().query(), store.getValue())) {
            // Batches hold at most 256 points; for example, 600 points go as indexes 0 to 255, 256
            // to 511 and 512 to 599.
            for (; start < points.size(); start += 256) {
                List<Ready> batch = points.subList(start, Math.min(points.size(), start + 256));
                int[] counts = batch(invocation, access, batch, rejected, tally);
                admitted += counts[0];
                duplicates += counts[1];
            }
        } catch (Failure failure) {
            // A permission failure aborts the whole request; any other store failure rejects this store's
            // remaining points.
            if (failure.code() == Failure.Code.PERMISSION_DENIED) {
                throw failure;
            }
            LOG.log(System.Logger.Level.WARNING, "History backfill store unavailable", failure);
            admitted += tally[0];
            duplicates += tally[1];
            // Math.min keeps subList in bounds when start has already passed the end; for example,
            // a failure while closing after 300 points leaves start at 512, which is clamped to
            // 300 and rejects nothing.
            for (Ready ready : points.subList(Math.min(start + tally[2], points.size()), points.size())) {
                rejected.add(new Rejection(ready.index(), failure.code().name(), "The store failed"));
            }
        }
        // The counts cover only what receipts reported before any failure.
        return new StoreCount(store.getValue(), admitted, duplicates);
    }

    /** On CONFLICT or CAPACITY_EXHAUSTED the batch is re-offered point by point, rejecting only the points that
     * fail; during that pass tally holds the counts and settled points so far, and it is zero again on return. */
    private static int[] batch(Invocation invocation, HistoryAnalysisAccess access, List<Ready> batch,
                               List<Rejection> rejected, int[] tally) {
        // The whole batch is offered first; failure codes other than CONFLICT and
        // CAPACITY_EXHAUSTED are rethrown to admit.
        try {
            HistoryProvider.Receipt receipt = access.admit(invocation, batch.stream().map(Ready::point).toList());
            return new int[] { receipt.admitted(), receipt.duplicates() };
        } catch (Failure failure) {
            if (failure.code() != Failure.Code.CONFLICT && failure.code() != Failure.Code.CAPACITY_EXHAUSTED) {
                throw failure;
            }
        }
        // Fallback pass: each point is offered alone, so one conflicting or oversized point
        // rejects only itself.
        for (Ready ready : batch) {
            try {
                HistoryProvider.Receipt receipt = access.admit(invocation, List.of(ready.point()));
                tally[0] += receipt.admitted();
                tally[1] += receipt.duplicates();
            } catch (Failure failure) {
                // As in the batch attempt, other codes propagate to admit.
                if (failure.code() != Failure.Code.CONFLICT && failure.code() != Failure.Code.CAPACITY_EXHAUSTED) {
                    throw failure;
                }
                rejected.add(new Rejection(ready.index(), failure.code().name(), message(failure)));
            }
            tally[2]++;
        }
        int[] counts = { tally[0], tally[1] };
        Arrays.fill(tally, 0);
        return counts;
    }

    /**
     * Gives the message for the only two codes the single-point pass records.
     */
    private static String message(Failure failure) {
        return failure.code() == Failure.Code.CONFLICT
            ? "History holds a different point with this identity (same signal, time and value)"
            : "The point exceeds the history size limit";
    }

    private void audit(Invocation invocation, Result result, int points, String source) {
        // Builds a single line of totals, an optional source, then store:admitted/duplicates for
        // each store, for example "backfill points 4 admitted 2 duplicates 1 rejected 1 stores
        // <id>:2/1".
        StringBuilder reason = new StringBuilder("backfill points ").append(points);
        reason.append(" admitted ").append(result.admitted());
        reason.append(" duplicates ").append(result.duplicates());
        reason.append(" rejected ").append(result.rejected().size());
        if (source != null) {
            reason.append(" source ").append(source);
        }
        reason.append(" stores");
        for (StoreCount c : result.stores()) {
            reason.append(' ').append(c.store()).append(':').append(c.admitted()).append('/').append(c.duplicates());
        }
        // The TreeMap keeps the detail keys sorted.
        Map<String, String> details = new TreeMap<>();
        // The reason is cut to 1024 characters, so with many stores the per-store tail can be
        // lost.
        details.put("reason", reason.length() > 1024 ? reason.substring(0, 1024) : reason.toString());
        details.put("resourceCount", Integer.toString(result.stores().size()));
        // Duplicates count toward success: 0 admitted with 3 duplicates is audited as succeeded,
        // and only a request where nothing was admitted or duplicated is failed.
        String outcome = result.admitted() + result.duplicates() > 0 ? "succeeded" : "failed";
        backend.auditHistory(invocation, "history.backfill", outcome, details);
    }
}
