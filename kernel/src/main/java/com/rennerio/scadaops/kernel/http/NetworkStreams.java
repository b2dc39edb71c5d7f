/*
 * Serves two live streams to a network peer. A signal stream reserves the requested count with the
 * emitter and drops ids that fail resolution or tag read security. It subscribes the rest on the
 * shared LiveValueHub and emits one snapshot event, then single-item events as the hub delivers
 * values. A later selection change adds or drops hub subscriptions and emits only the newly
 * admitted items. An alarm stream opens one backend subscription per provider under a shared
 * invocation and relays each provider's messages, tagged with its id, through one emitter; closing
 * a returned handle releases all of its subscriptions.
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
import com.rennerio.scadaops.sdk.alarms.AlarmFilter;
import com.rennerio.scadaops.sdk.alarms.AlarmService;
import com.rennerio.scadaops.sdk.alarms.AlarmStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The two live streams of the network protocol: signal values and alarm
 * status.
 *
 * <p>Ids that do not resolve or that the peer may not read are listed as
 * error items in the event that answers their selection.
 */
final class NetworkStreams {

    private static final System.Logger LOG = System.getLogger(NetworkStreams.class.getName());

    private final WebBackend backend;
    /**
     * Shared by all signal streams; each stream registers itself as the sink, so subscribe and
     * unsubscribe calls pass the same stream object.
     */
    private final LiveValueHub hub;

    NetworkStreams(WebBackend backend, LiveValueHub hub) {
        this.backend = backend;
        this.hub = hub;
    }

    /** Opens the signal stream with its initial full snapshot. */
    AutoCloseable signals(PeerAccess access, JsonNode args, NetworkOps.Emitter emitter) {
        // The 10000 is handed to NetworkServing.ids as the bound on how many ids one request may
        // name.
        List<UUID> ids = NetworkServing.ids(args, 10000);
        var stream = new SignalStream(access, emitter);
        // start emits the snapshot before the handle is returned; if the reservation fails there,
        // the exception propagates and no stream is returned.
        stream.start(ids);
        return stream;
    }

    /**
     * One peer's signal stream: live events forwarded as they come, the
     * {@code signals.set} selection applied, the signal count reserved
     * before anything is subscribed.
     */
    private final class SignalStream implements NetworkOps.Subscription, LiveValueHub.Sink {

        private final PeerAccess access;
        private final NetworkOps.Emitter emitter;
        /**
         * Read once at construction; every event of this stream carries that value.
         */
        private final long epoch;
        /**
         * The ids currently selected; deliver drops values for ids not in it, and every read or
         * write of it happens under the stream's monitor.
         */
        private final Set<UUID> subscribed = new LinkedHashSet<>();
        /**
         * Values delivered while the stream is not yet ready, or for joining ids; they are emitted
         * in arrival order right after the snapshot or the set's event.
         */
        private final List<ObjectNode> early = new ArrayList<>();
        /**
         * Ids that set has added but whose event is not out yet; deliver holds their values in
         * early too, and set emits them right after that event.
         */
        private final Set<UUID> joining = new HashSet<>();
        /**
         * Set once the snapshot is out; until then deliver buffers into early instead of emitting.
         */
        private boolean ready;
        /**
         * Once set, deliver drops everything and close returns at once.
         */
        private boolean closed;

        SignalStream(PeerAccess access, NetworkOps.Emitter emitter) {
            this.access = access;
            this.emitter = emitter;
            this.epoch = access.served().epoch();
        }

        void start(List<UUID> ids) {
            // The count covers every requested id, including duplicates and ids that will not
            // resolve, and is taken before anything is resolved or subscribed, so an over-limit
            // request fails with OVERLOADED without touching the hub.
            reserve(ids.size());
            ArrayNode items = WireJson.array();
            // items starts with the error entries of rejected ids, and the current values of
            // allowed ids are appended after them.
            List<UUID> allowed = admit(ids, items);
            synchronized (this) {
                // Registered before hub.subscribe, so a value the hub delivers from then on finds
                // its signal in subscribed and, with ready still false, waits in early.
                subscribed.addAll(allowed);
            }
            // The hub is skipped when nothing is allowed, so a request of only bad ids still
            // yields a snapshot event holding just its error items.
            List<ObjectNode> initial = allowed.isEmpty() ? List.of()
                    : hub.subscribe(allowed, this);
            // Values delivered before the snapshot went out follow it in order.
            synchronized (this) {
                // A value delivered while this block holds the monitor waits for it and is
                // emitted after the snapshot.
                for (ObjectNode value : initial) {
                    items.add(NetworkStreams.item(value));
                }
                // The snapshot flag is true only on this first event; the events that set emits
                // carry false.
                emitter.event(event(true, items));
                for (ObjectNode value : early) {
                    emitter.event(event(false, single(value)));
                }
                early.clear();
                ready = true;
            }
        }

        private void reserve(int count) {
            // emitter.signals decides whether the peer may hold count more signals; a false answer
            // aborts with OVERLOADED before any subscription changes.
            if (!emitter.signals(count)) {
                throw new NetworkException(NetworkException.Code.OVERLOADED,
                        "The peer's subscribed signal limit is reached");
            }
        }

        /**
         * Resolves the ids, adds an error item to {@code items} for each id
         * that does not resolve or is denied, and returns the allowed ids to
         * subscribe.
         */
        private List<UUID> admit(List<UUID> ids, ArrayNode items) {
            // A resolved value that is a NetworkException.Code marks an id that failed to resolve;
            // the loop below reports it with that code.
            Map<UUID, Object> resolved = access.resolve(ids);
            List<UUID> allowed = NetworkServing.allowed(resolved);
            // The security check runs only on the allowed ids, under this peer's reader, and is
            // skipped when there are none.
            Set<UUID> denied = allowed.isEmpty() ? Set.of()
                    : backend.tagSecurity().reader(access.reader()).denied(allowed);
            // Walks the request ids rather than the resolved map, so error items follow request
            // order.
            for (UUID id : ids) {
                // An invalid identity is listed in its own item, even when
                // its id duplicates another entry of the request.
                if (resolved.get(id) instanceof NetworkException.Code code) {
                    items.add(NetworkServing.error(id, code));
                } else if (denied.contains(id)) {
                    items.add(NetworkServing.error(id, NetworkException.Code.DENIED));
                }
            }
            // Denied ids are reported but not subscribed; what remains is what the caller hands to
            // the hub.
            allowed.removeAll(denied);
            return allowed;
        }

        @Override
        public void deliver(UUID signal, ObjectNode value, boolean resync) {
            // The checks run under the monitor, but the emit below happens outside it, so start,
            // set and close do not wait on a slow emitter.
            synchronized (this) {
                if (closed || !subscribed.contains(signal)) {
                    return;   // closed or deselected in between; drop
                }
                if (!ready || joining.contains(signal)) {
                    early.add(value);   // held until the snapshot or the set's event has gone out
                    return;
                }
            }
            // The hub's resync flag is forwarded only on events sent after the snapshot.
            emitter.event(event(false, single(value)).put("resync", resync));
        }

        @Override
        public void set(NetworkOps.Served served, List<UUID> ids) {
            // Duplicates collapse here, so set reserves each distinct id once, whereas start
            // counts every requested id.
            Set<UUID> wanted = new LinkedHashSet<>(ids);
            // The reservation runs before any change, so an over-limit selection leaves the old
            // one in place.
            reserve(wanted.size());
            List<UUID> removed = new ArrayList<>();
            List<UUID> added = new ArrayList<>();
            synchronized (this) {
                // Example: subscribed {A, B} and wanted {B, C} give removed [A] and added [C]; B
                // stays subscribed and is not sent again.
                for (UUID id : subscribed) {
                    if (!wanted.contains(id)) {
                        removed.add(id);
                    }
                }
                for (UUID id : wanted) {
                    if (!subscribed.contains(id)) {
                        added.add(id);
                    }
                }
                // From here deliver drops values for the removed ids, even before the hub has let
                // go of them.
                subscribed.removeAll(removed);
            }
            if (!removed.isEmpty()) {
                hub.unsubscribe(removed, this);
            }
            if (added.isEmpty()) {
                return;   // removals are not reported
            }
            ArrayNode items = WireJson.array();
            // Only added ids are resolved and checked for security; ids kept from the old
            // selection are not checked again.
            List<UUID> allowed = admit(added, items);
            synchronized (this) {
                // Registered before hub.subscribe, so live values for new ids pass deliver's check
                // as soon as the hub sends them; as joining ids they wait in early meanwhile.
                subscribed.addAll(allowed);
                joining.addAll(allowed);
            }
            for (ObjectNode value : allowed.isEmpty() ? List.<ObjectNode>of()
                    : hub.subscribe(allowed, this)) {
                items.add(NetworkStreams.item(value));
            }
            synchronized (this) {
                // One non-snapshot event carries the error items and the current values of the
                // newly admitted ids; the live values held meanwhile follow it in order.
                emitter.event(event(false, items));
                for (ObjectNode value : early) {
                    emitter.event(event(false, single(value)));
                }
                early.clear();
                joining.removeAll(allowed);
            }
        }

        private ArrayNode single(ObjectNode value) {
            ArrayNode items = WireJson.array();
            items.add(NetworkStreams.item(value));
            return items;
        }

        private ObjectNode event(boolean snapshot, ArrayNode items) {
            return NetworkStreams.signalEvent(epoch, snapshot, items);
        }

        @Override
        public void close() {
            List<UUID> held;
            // The selection is copied and cleared under the monitor, so a concurrent deliver sees
            // the stream as closed; the hub is then released outside the lock.
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
                held = List.copyOf(subscribed);
                subscribed.clear();
            }
            if (!held.isEmpty()) {
                hub.unsubscribe(held, this);
            }
        }
    }

    /** One snapshot/event item: the live object plus the peer-facing id. */
    static ObjectNode item(ObjectNode value) {
        // The signal id is read back from the value's signal field; a missing or malformed field
        // makes UUID.fromString throw.
        UUID signal = UUID.fromString(value.path("signal").asText());
        return NetworkServing.withId(value, signal, null);
    }

    /** The payload of a signal stream event. */
    static ObjectNode signalEvent(long epoch, boolean snapshot, ArrayNode items) {
        ObjectNode node = WireJson.object();
        node.put("epoch", epoch);
        node.put("snapshot", snapshot);
        node.set("items", items);
        return node;
    }

    // ------------------------------------------------------------------
    // alarms
    // ------------------------------------------------------------------

    static ObjectNode alarmSnapshot(UUID provider, List<AlarmStatus> current, long eventSeq) {
        // Full alarm state of one provider; eventSeq is passed through unchanged from the
        // listener.
        ObjectNode node = WireJson.object();
        node.put("op", "alarms.snapshot");
        node.put("providerId", provider.toString());
        node.set("alarms", FeatureWire.alarmStatuses(current));
        node.put("eventSeq", eventSeq);
        return node;
    }

    static ObjectNode alarmChanged(UUID provider, List<AlarmStatus> upserts,
            List<UUID> removed, long eventSeq) {
        // Upserted statuses and removed alarm ids travel in one message with the listener's
        // eventSeq.
        ObjectNode node = WireJson.object();
        node.put("op", "alarms.changed");
        node.put("providerId", provider.toString());
        node.set("upserts", FeatureWire.alarmStatuses(upserts));
        node.set("removed", FeatureWire.ids(removed));
        node.put("eventSeq", eventSeq);
        return node;
    }

    /**
     * Subscribes to the alarms of each provider under the peer's policy
     * role. Returns one handle that closes all subscriptions; when one
     * subscription fails, those already open are closed and the failure
     * is rethrown.
     */
    AutoCloseable alarms(PeerAccess access, JsonNode args, NetworkOps.Emitter emitter,
            List<UUID> providers) {
        // The policy check comes first, so a peer without alarm status gets DENIED before its
        // filter is parsed.
        if (!access.policy().alarmStatus()) {
            throw new NetworkException(NetworkException.Code.DENIED, "Alarm status is not exported");
        }
        AlarmFilter filter = FeatureWire.alarmFilter(args.path("filter"));
        List<AutoCloseable> handles = new ArrayList<>();
        // One invocation is shared by all provider subscriptions. It carries the peer's id and
        // name, the caller's user and the policy role, with a deadline ten seconds past the
        // current clock.
        Invocation invocation = backend.networkInvocation(access.served().peer().id(),
                access.served().peer().name(), access.served().caller().user(),
                access.policy().role(), false, backend.clock().instant().plusSeconds(10));
        try {
            // Providers are subscribed one by one in list order; each handle is kept so that a
            // later failure can close the earlier ones.
            for (UUID provider : providers) {
                handles.add(backend.features().subscribeAlarms(invocation,
                        NetworkServing.scoped(filter, provider),
                        new AlarmRelay(provider, emitter)));
            }
        } catch (Failure | NetworkException ex) {
            // Close what connected and let the failure surface.
            closeAll(handles);
            throw ex;
        }
        // The returned handle closes every provider subscription opened above.
        return () -> closeAll(handles);
    }

    private static void closeAll(List<AutoCloseable> handles) {
        // Each close is tried on its own: a failure is logged and the loop moves on, so one
        // failing handle does not keep the others open.
        for (AutoCloseable handle : handles) {
            try {
                handle.close();
            } catch (Exception ex) {
                LOG.log(System.Logger.Level.WARNING, "Alarm subscription did not close", ex);
            }
        }
    }

    /** One merged stream: each event is tagged with its own provider. */
    private record AlarmRelay(UUID provider, NetworkOps.Emitter emitter)
            implements AlarmService.Listener {

        @Override
        public void snapshot(List<AlarmStatus> current, long eventSeq) {
            // Each listener call becomes one emitted message tagged with this relay's provider, so
            // several providers share one emitter.
            emitter.event(alarmSnapshot(provider, current, eventSeq));
        }

        @Override
        public void changed(List<AlarmStatus> upserts, List<UUID> removed, long eventSeq) {
            emitter.event(alarmChanged(provider, upserts, removed, eventSeq));
        }

        @Override
        public void closed(Failure.Code reason) {
            // Ends the emitter shared by every provider of this stream with UNAVAILABLE, appending
            // the reason's name when one is given.
            emitter.end(new NetworkException(NetworkException.Code.UNAVAILABLE,
                    "The alarm subscription ended" + (reason == null ? "" : ": " + reason.name())));
        }
    }
}
