/*
 * Mirrors alarms from remote providers reached over gateway links into local alarm ids. Reads
 * (`status`, `journal`) start one call per enabled provider, then await them in turn, merging
 * answers and recording the gateway name for each alarm. Mutations group alarm ids by their owning
 * provider and send one call per group. Results are written back into the caller's input order.
 * Every remote alarm id seen in an answer or feed is registered in `alarmRefs` through `ids`, so
 * mutations and journal id filters only work for alarms that an earlier read or feed has already
 * reported. Live board data for subscribed providers comes from one `AlarmFeed` per provider, held
 * in `feeds`.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.alarms.AlarmAction;
import com.rennerio.scadaops.sdk.alarms.AlarmEvent;
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;
import com.rennerio.scadaops.sdk.alarms.JournalQuery;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/// Gateway-owned remote alarms: federated reads and mutations routed to the remote providers
/// behind gateway links, with remote alarm ids mapped to local ones.
public final class RemoteAlarms implements AutoCloseable {

    /// Federated read (current board or journal). `unavailable` names the gateway links that did
    /// not answer within the invocation timeout.
    public record Federated<T>(List<T> items, Map<UUID, String> gateways, List<String> unavailable) {
        /**
         * True only when every queried link answered; an empty item list can still be complete.
         */
        public boolean complete() {
            return unavailable.isEmpty();
        }
    }

    /// Remote board changes for a watcher: upserts kept by the filter, removals always delivered.
    public interface Watcher {
        /**
         * `watch` calls this only when at least one of the two lists is non-empty; removed ids are
         * passed through without filtering.
         */
        void changed(List<AlarmStatus> upserts, List<UUID> removed);
    }

    /**
     * Pairs a started call with its provider so a failure can be reported under that provider's
     * link name.
     */
    private record Pending(RemoteProvider provider, CompletableFuture<JsonNode> call) {}

    private final RemoteProviders providers;
    private final Executor background;
    /**
     * Local alarm id to owning provider and remote id; filled only by `ids().alarm`, and nothing
     * in this class removes entries.
     */
    private final Map<UUID, RemoteIds.Ref> alarmRefs = new ConcurrentHashMap<>();
    /**
     * Keyed by provider id; at most one feed per provider, replaced when that provider's config
     * changes.
     */
    private final Map<UUID, AlarmFeed> feeds = new ConcurrentHashMap<>();

    RemoteAlarms(RemoteProviders providers, Supplier<Executor> deliveries) {
        this.providers = providers;
        // The executor is fetched once here and shared by every feed this instance creates.
        this.background = deliveries.get();
    }

    /// Remote providers with alarms enabled, optionally restricted to one provider id.
    List<RemoteProvider> enabled(final UUID provider) {
        final List<RemoteProvider> result = new ArrayList<>();
        for (final RemoteProvider config : providers.configs().all()) {
            if (!config.alarmsEnabled()) continue;
            // A null `provider` means no restriction; otherwise at most the one matching config is
            // returned.
            if (provider != null && !provider.equals(config.id())) continue;
            result.add(config);
        }
        return result;
    }

    /// True when at least one remote alarm provider is enabled.
    public boolean any() {
        return !enabled(null).isEmpty();
    }

    /// Gateway link name owning `alarmId`, or null when local/unknown.
    public String gatewayOf(final UUID alarmId) {
        final RemoteIds.Ref ref = alarmRefs.get(alarmId);
        if (ref == null) return null;
        // Also null when the alarm's provider config no longer exists.
        return providers.provider(ref.provider()).map(provider -> providers.linkName(provider.linkId())).orElse(null);
    }

    /// True when `alarmId` is mirrored from a remote provider.
    public boolean owns(final UUID alarmId) {
        return alarmRefs.containsKey(alarmId);
    }

    private AlarmWire.Ids ids(final RemoteProvider config) {
        return new AlarmWire.Ids() {
            @Override
            public UUID alarm(final String remote) {
                final UUID local = RemoteIds.local(config.id(), remote);
                // `putIfAbsent` keeps the first ref registered for a local id; this is what makes
                // later mutations on the alarm possible.
                alarmRefs.putIfAbsent(local, new RemoteIds.Ref(config.id(), remote));
                return local;
            }

            @Override
            public UUID signal(final String remote) {
                // Signal ids are learned through the shared id registry and are not recorded in
                // `alarmRefs`.
                return providers.ids().learn(config.id(), remote);
            }
        };
    }

    private synchronized AlarmFeed feed(final RemoteProvider config) {
        final AlarmFeed existing = feeds.get(config.id());
        // A feed is reused only while its stored config equals the current one.
        if (existing != null && existing.provider().equals(config)) return existing;
        // The new feed takes over the old one's watchers, and opens its stream for them whatever
        // read replaced it.
        final AlarmFeed created = new AlarmFeed(config, providers.calls(), ids(config), background, existing);
        // The new feed is stored before the old one is closed, so lookups after `put` never see
        // the closed feed.
        final AlarmFeed previous = feeds.put(config.id(), created);
        if (previous != null) {
            previous.close();
            background.execute(created::ensure);
        }
        return created;
    }

    // ─── Read path ───

    /// Federated current board. Subscribed providers answer from their live feed; the rest issue
    /// `alarms.status` calls that are all started before any is awaited.
    public Federated<AlarmStatus> status(final Invocation invocation, final AlarmFilter filter) {
        // A null filter means every alarm.
        final AlarmFilter query = filter == null ? AlarmFilter.ALL : filter;
        final List<AlarmStatus> items = new ArrayList<>();
        final Map<UUID, String> gateways = new HashMap<>();
        final Set<String> unavailable = new LinkedHashSet<>();
        final List<Pending> pending = new ArrayList<>();
        final Duration timeout = providers.timeout(invocation);
        final Caller caller = providers.caller(invocation);
        for (final RemoteProvider config : enabled(query.providerId())) {
            // A subscribed provider whose feed has no snapshot yet (null) falls back to a remote
            // call like an unsubscribed one.
            final List<AlarmStatus> live = config.alarmsSubscribed() ? live(config) : null;
            if (live != null) {
                add(config, live, query, items, gateways);
                continue;
            }
            // The call is only started here, so the network waits of all providers overlap instead
            // of adding up.
            pending.add(new Pending(config, statusCall(config, query, caller, timeout)));
        }
        for (final Pending call : pending) {
            try {
                // A failed or late provider only adds its link name to `unavailable`; items from
                // the other providers are still returned. Because `unavailable` is a set, two
                // providers behind one link appear once.
                final JsonNode answer = RemoteCalls.await(call.call(), timeout);
                add(call.provider(), parse(call.provider(), answer), query, items, gateways);
            } catch (final NetworkException ex) {
                unavailable.add(providers.linkName(call.provider().linkId()));
            }
        }
        return new Federated<>(items, gateways, List.copyOf(unavailable));
    }

    /// Live-feed snapshot of the provider, or null when the feed has none.
    private List<AlarmStatus> live(final RemoteProvider config) {
        final AlarmFeed feed = feed(config);
        // `ensure` runs before `current`, yet `current` may still be null, in which case `status`
        // issues a call instead.
        feed.ensure();
        return feed.current();
    }

    private CompletableFuture<JsonNode> statusCall(final RemoteProvider config, final AlarmFilter filter,
                                                   final Caller caller, final Duration timeout) {
        // One provider id per call; the answer is still filtered locally.
        final ObjectNode args = RemoteWire.object();
        args.set("providerIds", RemoteWire.strings(List.of(config.remoteProviderId())));
        args.set("filter", AlarmWire.filter(filter, config.remoteProviderId()));
        return providers.calls().start(config.linkId(), "alarms.status", args, caller, timeout);
    }

    private List<AlarmStatus> parse(final RemoteProvider config, final JsonNode answer) {
        // Accepts a bare array, an object with an `alarms` array, or otherwise the `items` member;
        // a missing member iterates as empty, giving an empty list.
        final JsonNode list = answer.isArray() ? answer : answer.path("alarms");
        final JsonNode array = list.isArray() ? list : answer.path("items");
        final List<AlarmStatus> result = new ArrayList<>();
        for (final JsonNode node : array) {
            // Unparseable entries (null) are dropped; parsing registers each remote alarm id
            // through `ids(config)`.
            final AlarmStatus status = AlarmWire.status(node, config.id(), ids(config));
            if (status != null) result.add(status);
        }
        return result;
    }

    private void add(final RemoteProvider config, final List<AlarmStatus> found, final AlarmFilter filter,
                     final List<AlarmStatus> items, final Map<UUID, String> gateways) {
        final String gateway = providers.linkName(config.linkId());
        for (final AlarmStatus status : found) {
            // The filter is applied again locally, whatever the remote side already filtered.
            if (!AlarmWire.matches(filter, status)) continue;
            items.add(status);
            gateways.put(status.alarmId(), gateway);
        }
    }

    // ─── Mutations.

    /// Acknowledgements group by upstream, one call each, with results mapped back to local ids.
    public List<AlarmAction.Result> acknowledge(final Invocation invocation, final List<AlarmAction.Ack> items,
                                                final String note) {
        // Provider id to indexes into `items`, kept in order of first appearance.
        final Map<UUID, List<Integer>> byProvider = new LinkedHashMap<>();
        for (int n = 0; n < items.size(); n++) {
            // `group` throws NOT_FOUND for any unknown id before any call is sent, so one unknown
            // id fails the whole batch.
            group(byProvider, items.get(n).alarmId(), n);
        }
        // `act` writes each slot at its original index, so output order matches input order.
        // Example: items [a1 on P, b1 on Q, a2 on P] give groups P→[0,2] and Q→[1]; the P call
        // fills slots 0 and 2, the Q call slot 1.
        final AlarmAction.Result[] results = new AlarmAction.Result[items.size()];
        for (final Map.Entry<UUID, List<Integer>> entry : byProvider.entrySet()) {
            final ArrayNode list = RemoteWire.object().arrayNode();
            for (int n : entry.getValue()) {
                final ObjectNode item = list.addObject();
                item.put("alarmId", remote(items.get(n).alarmId()));
                // `occurrenceId` must be non-null here, since it is converted with `toString`.
                item.put("occurrenceId", items.get(n).occurrenceId().toString());
            }
            final ObjectNode args = RemoteWire.object();
            args.set("items", list);
            if (note != null) args.put("note", note);
            final List<UUID> locals = new ArrayList<>();
            final List<UUID> occurrences = new ArrayList<>();
            for (int n : entry.getValue()) {
                locals.add(items.get(n).alarmId());
                occurrences.add(items.get(n).occurrenceId());
            }
            act(invocation, entry.getKey(), "alarms.acknowledge", args, entry.getValue(), locals, occurrences, results);
        }
        // Every index belongs to exactly one group, and `act` fills all of a group's slots on both
        // its success and its failure path, so no slot is null when `List.of` copies the array.
        return List.of(results);
    }

    /// Shelve/unshelve fan out the same way (occurrence identity is not part of shelving).
    public List<AlarmAction.Result> shelve(final Invocation invocation, final List<UUID> alarmIds,
                                           final Instant until, final String note) {
        return byIds(invocation, "alarms.shelve", alarmIds, until, note);
    }

    public List<AlarmAction.Result> unshelve(final Invocation invocation, final List<UUID> alarmIds, final String note) {
        return byIds(invocation, "alarms.unshelve", alarmIds, null, note);
    }

    private List<AlarmAction.Result> byIds(final Invocation invocation, final String op, final List<UUID> alarmIds,
                                           final Instant until, final String note) {
        final Map<UUID, List<Integer>> byProvider = new LinkedHashMap<>();
        for (int n = 0; n < alarmIds.size(); n++) {
            group(byProvider, alarmIds.get(n), n);
        }
        final AlarmAction.Result[] results = new AlarmAction.Result[alarmIds.size()];
        for (final Map.Entry<UUID, List<Integer>> entry : byProvider.entrySet()) {
            final List<String> remote = new ArrayList<>();
            final List<UUID> locals = new ArrayList<>();
            for (int n : entry.getValue()) {
                remote.add(remote(alarmIds.get(n)));
                locals.add(alarmIds.get(n));
            }
            final ObjectNode args = RemoteWire.object();
            args.set("alarmIds", RemoteWire.strings(remote));
            // Sent as an ISO-8601 instant; `unshelve` passes null, so the field is left out.
            if (until != null) args.put("until", until.toString());
            if (note != null) args.put("note", note);
            final List<UUID> occurrences = new ArrayList<>();
            // One null per alarm keeps this list parallel to `indexes` and `locals`, which `act`
            // reads by the same position.
            for (int n : entry.getValue()) occurrences.add(null);
            act(invocation, entry.getKey(), op, args, entry.getValue(), locals, occurrences, results);
        }
        return List.of(results);
    }

    /// Journal note on one occurrence of a remote alarm.
    public AlarmAction.Result note(final Invocation invocation, final UUID alarmId, final UUID occurrenceId,
                                   final String note) {
        final RemoteIds.Ref ref = alarmRefs.get(alarmId);
        // Only alarms already reported by a read or a feed can be noted.
        if (ref == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown remote alarm");
        final UUID provider = ref.provider();
        final ObjectNode args = RemoteWire.object();
        args.put("alarmId", remote(alarmId));
        args.put("occurrenceId", occurrenceId.toString());
        args.put("note", note);
        final AlarmAction.Result[] results = new AlarmAction.Result[1];
        // A single-slot group: index 0 writes `results[0]`.
        act(invocation, provider, "alarms.note", args, List.of(0), List.of(alarmId),
                Collections.singletonList(occurrenceId), results);
        return results[0];
    }

    private void group(final Map<UUID, List<Integer>> byProvider, final UUID alarmId, final int index) {
        final RemoteIds.Ref ref = alarmRefs.get(alarmId);
        if (ref == null) throw new Failure(Failure.Code.NOT_FOUND, "Unknown remote alarm");
        byProvider.computeIfAbsent(ref.provider(), k -> new ArrayList<>()).add(index);
    }

    private String remote(final UUID alarmId) {
        // Assumes the caller already checked that the ref exists; an unknown id here would throw
        // NullPointerException.
        return alarmRefs.get(alarmId).remoteId();
    }

    /// One call per provider, per-alarm results mapped in order; a transport failure rejects the
    /// whole group with the mapped failure code.
    private void act(final Invocation invocation, final UUID provider, final String op, final ObjectNode args,
                     final List<Integer> indexes, final List<UUID> locals, final List<UUID> occurrences,
                     final AlarmAction.Result[] results) {
        // The provider is looked up again at call time; a removed provider becomes a NOT_FOUND
        // network failure, so it takes the same path as a transport error.
        final Optional<RemoteProvider> config = providers.provider(provider);
        final JsonNode answer;
        try {
            if (config.isEmpty()) {
                throw new NetworkException(NetworkException.Code.NOT_FOUND, "Remote provider removed");
            }
            answer = providers.calls().call(config.get().linkId(), op, args,
                    providers.caller(invocation), providers.timeout(invocation));
        } catch (final NetworkException ex) {
            // Every alarm of the group gets the same failure code, mapped from the network code,
            // with that code's name in the message.
            for (int k = 0; k < indexes.size(); k++) {
                results[indexes.get(k)] = new AlarmAction.Result(locals.get(k), occurrences.get(k), false,
                        RemoteWire.failure(ex.code()), "Remote gateway: " + ex.code().name());
            }
            return;
        }
        // Answers are matched to alarms by position, not by id. Extra answers are ignored and
        // missing ones become UNAVAILABLE. Example: three alarms and two results leave the third
        // with "No answer from the remote gateway".
        final List<JsonNode> answered = answers(answer);
        for (int k = 0; k < indexes.size(); k++) {
            results[indexes.get(k)] = result(locals.get(k), occurrences.get(k),
                    k < answered.size() ? answered.get(k) : null);
        }
    }

    private static List<JsonNode> answers(final JsonNode answer) {
        final List<JsonNode> list = new ArrayList<>();
        // A bare array, an object with a `results` array, or any other node taken as a single
        // answer, which fits the one-alarm `note` call.
        if (answer.isArray()) {
            answer.forEach(list::add);
        } else if (answer.path("results").isArray()) {
            answer.path("results").forEach(list::add);
        } else {
            list.add(answer);
        }
        return list;
    }

    private static AlarmAction.Result result(final UUID local, final UUID occurrence, final JsonNode node) {
        if (node == null) {
            return new AlarmAction.Result(local, occurrence, false, Failure.Code.UNAVAILABLE,
                    "No answer from the remote gateway");
        }
        final UUID answeredOccurrence = RemoteWire.uuid(node.path("occurrenceId"));
        // An occurrence id in the answer takes precedence over the one that was sent.
        final UUID occ = answeredOccurrence != null ? answeredOccurrence : occurrence;
        // A missing `ok` counts as failure.
        if (node.path("ok").asBoolean(false)) {
            return new AlarmAction.Result(local, occ, true, null, null);
        }
        final JsonNode error = node.path("error");
        // A missing error code defaults to the text UNAVAILABLE before it is mapped.
        final Failure.Code code = RemoteWire.failure(error.path("code").asText("UNAVAILABLE"));
        String message = error.path("message").asText(code.name());
        // The remote message is cut to its first 512 characters.
        if (message.length() > 512) message = message.substring(0, 512);
        return new AlarmAction.Result(local, occ, false, code, message);
    }

    /// Federated journal.
    public Federated<AlarmEvent> journal(final Invocation invocation, final JournalQuery query) {
        final List<AlarmEvent> events = new ArrayList<>();
        final Map<UUID, String> gateways = new HashMap<>();
        final Set<String> unavailable = new LinkedHashSet<>();
        final Duration timeout = providers.timeout(invocation);
        final Caller caller = providers.caller(invocation);
        final List<Pending> pending = new ArrayList<>();
        for (final RemoteProvider config : enabled(query.filter().providerId())) {
            final List<String> alarmIds = remoteAlarmIds(config, query);
            // When the query names alarm ids and none belong to this provider, the provider is
            // skipped; an empty id list queries every alarm.
            if (!query.alarmIds().isEmpty() && alarmIds.isEmpty()) continue;
            final ObjectNode args = AlarmWire.journal(query, config.remoteProviderId(), alarmIds);
            pending.add(new Pending(config,
                    providers.calls().start(config.linkId(), "alarms.journal", args, caller, timeout)));
        }
        for (final Pending call : pending) {
            final String gateway = providers.linkName(call.provider().linkId());
            try {
                final JsonNode answer = RemoteCalls.await(call.call(), timeout);
                // A missing `events` member iterates as empty.
                for (final JsonNode node : answer.path("events")) {
                    // Parsing registers the alarm ids of the events, as in `status`.
                    final AlarmEvent event = AlarmWire.event(node, ids(call.provider()));
                    if (event == null) continue;
                    events.add(event);
                    gateways.put(event.alarmId(), gateway);
                }
            } catch (final NetworkException ex) {
                unavailable.add(gateway);
            }
        }
        // Events are grouped by provider in call order; nothing here sorts them across providers.
        return new Federated<>(events, gateways, List.copyOf(unavailable));
    }

    /// Alarm ids of `config` named by the query — only this provider's own remote ids reach
    /// its gateway.
    private List<String> remoteAlarmIds(final RemoteProvider config, final JournalQuery query) {
        final List<String> result = new ArrayList<>();
        for (final UUID id : query.alarmIds()) {
            final RemoteIds.Ref ref = alarmRefs.get(id);
            // Unknown ids and ids owned by other providers are dropped.
            if (ref != null && ref.provider().equals(config.id())) result.add(ref.remoteId());
        }
        return result;
    }

    // ─── Board view API.

    /// Current mirrored remote alarms matching the filter, taken only from live feeds.
    public List<AlarmStatus> current(final AlarmFilter filter) {
        final AlarmFilter query = filter == null ? AlarmFilter.ALL : filter;
        final List<AlarmStatus> result = new ArrayList<>();
        for (final RemoteProvider config : enabled(query.providerId())) {
            if (!config.alarmsSubscribed()) continue; // not mirrored while not subscribed.
            // Unlike `status`, this does not call `ensure`, so it only reports what a feed already
            // holds.
            final List<AlarmStatus> live = feed(config).current();
            if (live == null) continue; // no live snapshot for this provider.
            for (final AlarmStatus status : live) {
                if (AlarmWire.matches(query, status)) result.add(status);
            }
        }
        return result;
    }

    /// Watches remote board changes for every subscribed provider, filtered locally.
    public AutoCloseable watch(final AlarmFilter filter, final Watcher watcher) {
        final AlarmFilter query = filter == null ? AlarmFilter.ALL : filter;
        final List<AutoCloseable> handles = new ArrayList<>();
        for (final RemoteProvider config : enabled(query.providerId())) {
            if (!config.alarmsSubscribed()) continue;
            final AlarmFeed feed = feed(config);
            // Upserts are filtered per feed with the same query; removals go through unfiltered,
            // since there is no status left to test.
            handles.add(feed.watch((upserts, removed) -> {
                final List<AlarmStatus> kept = new ArrayList<>();
                for (final AlarmStatus status : upserts) {
                    if (AlarmWire.matches(query, status)) kept.add(status);
                }
                // A change left with nothing after filtering is not delivered.
                if (!kept.isEmpty() || !removed.isEmpty()) watcher.changed(kept, removed);
            }));
            feed.ensure(); // live AFTER the listener is registered: no initial gap.
        }
        // The returned handle closes the listeners only; the feeds stay in `feeds` until `close`.
        return () -> {
            for (final AutoCloseable handle : handles) {
                handle.close();
            }
        };
    }

    @Override
    public void close() {
        // Closes every feed; `alarmRefs` is kept, so mapped ids stay known.
        feeds.values().forEach(AlarmFeed::close);
        feeds.clear();
    }
}
