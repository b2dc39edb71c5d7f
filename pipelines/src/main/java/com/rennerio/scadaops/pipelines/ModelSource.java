/*
 * Turns a pipeline source's selector into one Record per matching instance, filled with live
 * samples or windowed aggregates of that instance's member signals. collect first pages the
 * catalog for instance summaries. It skips disabled, unhealthy or unresolvable instances with a
 * diagnostic and builds a Member for each selected signal, pointing back at its instance's Record.
 * Reading starts only after every instance is gathered, so members of different instances share
 * provider or store sessions. readLive, readHistory and analyze fill the Records in place through
 * missing, live and aggregates, and the same Records are then returned in Collected.
 */
package com.rennerio.scadaops.pipelines;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryAnalysis;
import com.rennerio.scadaops.sdk.history.HistoryAnalysisProvider;
import com.rennerio.scadaops.sdk.history.HistoryDirectory;
import com.rennerio.scadaops.sdk.history.HistoryProvider;
import com.rennerio.scadaops.sdk.models.InstancePage;
import com.rennerio.scadaops.sdk.models.InstanceQuery;
import com.rennerio.scadaops.sdk.models.InstanceSummary;
import com.rennerio.scadaops.sdk.models.ModelCatalog;
import com.rennerio.scadaops.sdk.models.ResolvedInstance;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * The signals source's model-driven read stage: the instances the selector picks from the model catalog, their
 * member signals (narrowed to the selected member names, if any), read live through the signal provider they
 * belong to, or, for a history read, aggregated over the window through the history store the directory picks
 * for each signal. Groups members by provider or store so one session serves many members.
 */
final class ModelSource {

    /** The records collected, the diagnostics, and the number of instances matched. */
    record Collected(List<Record> records, List<String> diagnostics, int instances) {
    }

    /**
     * Ties one selected signal to the Record it writes into and the member name it is stored
     * under.
     */
    private record Member(Record record, String name, SignalDescriptor signal) {
    }

    private final Services services;

    /** Creates the source reader. */
    ModelSource(Services services) {
        this.services = services;
    }

    /** Reads the model signals the selector targets, one record per instance. */
    Collected collect(String pipeline, PipelineDef.Source source, UUID pipelineId, UUID runId, Instant runTime) {
        // The catalog is required even if the selector would match nothing; without it the whole
        // run fails with UNAVAILABLE.
        ModelCatalog catalog = services.catalog()
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No model catalog is running"));
        PipelineDef.Read read = source.read();
        // A history read aggregates over the window ending at the run time, the same for every member.
        Instant from = read.kind() == PipelineDef.ReadKind.HISTORY ? runTime.minusMillis(read.windowMs()) : null;
        List<String> diagnostics = new ArrayList<>();
        List<Record> records = new ArrayList<>();
        List<Member> members = new ArrayList<>();
        // Counts every matched summary, including those skipped below, so it can exceed the number
        // of records.
        int instances = 0;
        for (InstanceSummary summary : instances(catalog, source)) {
            instances++;
            // Disabled instances, and any status other than OK, get a diagnostic and no record.
            if (!summary.enabled() || summary.status() != InstanceSummary.Status.OK) {
                diagnostics.add(summary.path() + ": skipped (" + summary.status() + ")");
                continue;
            }
            Optional<ResolvedInstance> resolved = catalog.instance(services.invocation(), summary.instanceId());
            if (resolved.isEmpty()) {
                diagnostics.add(summary.path() + ": not resolvable");
                continue;
            }
            Record record = new Record(pipeline, pipelineId, runId, runTime, summary.instanceId(), summary.path(),
                    summary.typeName(), summary.typeId(), from, from == null ? null : runTime, source.lineage());
            // A positive maxAgeSeconds sets a freshness cutoff relative to the run time: 60 at
            // 12:00:00 gives 11:59:00, passed along with omitStale. Zero or less sets none.
            if (source.maxAgeSeconds() > 0) {
                record.maxAge(runTime.minusSeconds(source.maxAgeSeconds()), source.omitStale());
            }
            // The record is kept even when none of its members are selected or read, so every
            // resolvable instance appears once.
            records.add(record);
            for (SignalDescriptor signal : resolved.get().members()) {
                // Signals without a member name under the instance are skipped.
                String name = memberName(signal, summary.path());
                if (name == null) {
                    continue;
                }
                // An empty member list selects every named member; otherwise names must match
                // exactly, nested ones such as Motor/Temp included.
                if (source.members().isEmpty() || source.members().contains(name)) {
                    members.add(new Member(record, name, signal));
                }
            }
        }
        if (read.kind() == PipelineDef.ReadKind.LIVE) {
            readLive(members, diagnostics);
        } else {
            readHistory(members, read, from, runTime, diagnostics);
        }
        // List.copyOf freezes the lists, but the Records in them are the same objects the reads
        // filled.
        return new Collected(List.copyOf(records), List.copyOf(diagnostics), instances);
    }

    /** Every instance the selector matches, paged through the catalog. */
    private List<InstanceSummary> instances(ModelCatalog catalog, PipelineDef.Source source) {
        List<InstanceSummary> out = new ArrayList<>();
        String cursor = null;
        do {
            // Requests pages of up to 1000 with the previous page's cursor; a null nextCursor ends
            // the walk.
            InstancePage page = catalog.instances(services.invocation(), new InstanceQuery(source.providerId(),
                    source.typeId(), source.includeSubtypes(), source.pathPrefix(), cursor, 1000));
            out.addAll(page.items());
            cursor = page.nextCursor();
        } while (cursor != null && out.size() < 100_000);
        return out;
    }

    /**
     * A signal's member name under its instance's {@code path}: the descriptor's {@code memberPath} when present,
     * else the remainder of its full path after "&lt;path&gt;/", else {@code null}.
     */
    static String memberName(SignalDescriptor signal, String instancePath) {
        // An explicit memberPath wins even when it disagrees with the full path.
        if (signal.memberPath() != null && !signal.memberPath().isEmpty()) {
            return signal.memberPath();
        }
        String prefix = instancePath + "/";
        // The trailing slash keeps sibling prefixes apart: under Plant/Pump1, Plant/Pump1/Flow
        // gives Flow while Plant/Pump10/Flow gives null and is skipped.
        return signal.path().startsWith(prefix) ? signal.path().substring(prefix.length()) : null;
    }

    /** Reads current samples, one provider session per provider group, members in bounded batches. */
    private void readLive(List<Member> members, List<String> diagnostics) {
        if (members.isEmpty()) {
            return;
        }
        // Looked up only when there is something to read, so a live source with no members runs
        // without a signal provider.
        SignalProvider signals = services.signals()
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No signal provider is running"));
        Map<UUID, List<Member>> byProvider = new LinkedHashMap<>();
        for (Member m : members) {
            // Grouped by provider id in first-seen order, so each provider is opened once however
            // many instances its signals span.
            byProvider.computeIfAbsent(m.signal().providerId(), k -> new ArrayList<>()).add(m);
        }
        for (var entry : byProvider.entrySet()) {
            SignalProvider.Provider provider = services.providers().get(entry.getKey());
            // A provider id unknown to services.providers() marks every member of the group
            // missing, with one diagnostic for the whole group.
            if (provider == null) {
                for (Member m : entry.getValue()) {
                    m.record().missing(m.name(), "provider not live");
                }
                diagnostics.add("provider " + entry.getKey() + " is not live");
                continue;
            }
            Invocation invocation = services.invocation();
            UUID session = signals.open(invocation, provider);
            try {
                List<Member> group = entry.getValue();
                // Reads 256 ids per call: 600 members go out as 0 to 255, 256 to 511 and 512 to
                // 599.
                for (int start = 0; start < group.size(); start += 256) {
                    List<Member> chunk = group.subList(start, Math.min(group.size(), start + 256));
                    List<SignalProvider.SignalId> ids = new ArrayList<>();
                    for (Member m : chunk) {
                        ids.add(new SignalProvider.SignalId(entry.getKey(), m.signal().signalId()));
                    }
                    List<SignalProvider.ReadResult> results =
                            signals.read(services.invocation(), session, ids);
                    // Results are matched to members by position; if a read returns fewer results
                    // than ids, the trailing members of that chunk get neither a value nor a
                    // missing entry.
                    for (int i = 0; i < chunk.size() && i < results.size(); i++) {
                        Member m = chunk.get(i);
                        SignalProvider.ReadResult r = results.get(i);
                        if (r.sample() == null) {
                            m.record().missing(m.name(), String.valueOf(r.error()));
                        } else {
                            m.record().live(m.name(), r.sample().value(), r.sample().quality(),
                                    r.sample().sourceTime(), m.signal());
                        }
                    }
                }
            } finally {
                // Closing in finally releases the session even when a read throws, before the
                // exception leaves collect.
                signals.close(session);
            }
        }
    }

    /** Aggregates each member's window values through the history query service. */
    private void readHistory(List<Member> members, PipelineDef.Read read, Instant from, Instant to,
                             List<String> diagnostics) {
        if (members.isEmpty()) {
            return;
        }
        // Both history services are required once any member exists, even if the directory would
        // find no store for any of them.
        HistoryDirectory directory = services.historyDirectory()
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No history directory is running"));
        HistoryAnalysisProvider query = services.historyQuery()
                .orElseThrow(() -> new Failure(Failure.Code.UNAVAILABLE, "No history query service is running"));
        List<HistoryAnalysis.Calculation> calculations =
                read.aggregates().stream().map(a -> a.calculation).toList();
        // The directory picks a store per signal; members are grouped per store so one session serves each store.
        Map<UUID, HistoryProvider.Provider> stores = new LinkedHashMap<>();
        Map<UUID, List<Member>> byStore = new LinkedHashMap<>();
        for (Member m : members) {
            Optional<HistoryProvider.Provider> store =
                    directory.storeFor(services.invocation(), m.signal().signalId());
            if (store.isEmpty()) {
                m.record().missing(m.name(), "no history");
                continue;
            }
            // The first provider object seen for a resource id is the one opened; later ones with
            // the same id only add members.
            stores.putIfAbsent(store.get().resourceId(), store.get());
            byStore.computeIfAbsent(store.get().resourceId(), k -> new ArrayList<>()).add(m);
        }
        for (var entry : byStore.entrySet()) {
            Invocation invocation = services.invocation();
            UUID session = query.open(invocation, stores.get(entry.getKey()));
            try {
                // A Failure in one member's analysis is recorded on that member and the loop goes
                // on; any other exception ends the read after the session is closed.
                for (Member m : entry.getValue()) {
                    analyze(query, session, entry.getKey(), m, read, calculations, from, to);
                }
            } finally {
                query.close(session);
            }
        }
    }

    /** One member's single-bucket aggregation over the run's window. */
    private void analyze(HistoryAnalysisProvider query, UUID session, UUID storeId, Member m,
                         PipelineDef.Read read, List<HistoryAnalysis.Calculation> calculations,
                         Instant from, Instant to) {
        // windowMs is passed twice, once as is and once capped at 86400000 ms, one day; the result
        // is then read as a single bucket.
        HistoryAnalysis.Query q = new HistoryAnalysis.Query(
                new HistoryProvider.SignalId(storeId, m.signal().signalId()), from, to, read.timeBasis(),
                read.windowMs(), Math.min(read.windowMs(), 86_400_000L),
                HistoryAnalysis.Interpolation.NONE, calculations, 15, 6);
        HistoryAnalysis.Result result;
        try {
            result = query.analyze(services.invocation(), session, q);
        } catch (Failure failure) {
            m.record().missing(m.name(), failure.code() + ": " + failure.getMessage());
            return;
        }
        // Only the first bucket is used; any further buckets are ignored.
        HistoryAnalysis.Bucket bucket = result.buckets().getFirst();
        Map<String, TypedValue> values = new LinkedHashMap<>();
        String quality = null;
        for (PipelineDef.Aggregate a : read.aggregates()) {
            HistoryAnalysis.Value v = bucket.values().get(a.calculation);
            // Every configured aggregate key appears in the map, holding null when the store
            // returned no value for its calculation.
            values.put(a.key, v == null ? null : v.value());
            // Quality comes from the first aggregate, in configured order, that has a value: with
            // avg missing and max present, max's quality is used. It stays null when none has a
            // value.
            if (v != null && quality == null) {
                quality = v.quality().normalized().name();
            }
        }
        m.record().aggregates(m.name(), values, quality);
    }

}
