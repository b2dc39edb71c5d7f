/*
 * Holds the gateway-to-gateway network state: outgoing LinkChannel objects keyed by link id,
 * incoming PeerSession objects keyed by peer id, and per-peer counters. Configuration enters
 * through the ResourceWatcher from watcher(), which turns resource revisions into LinkConfig
 * values and calls link, unlink or links. Incoming transports enter through accept, and their
 * sessions register with attach and leave with detach. Peer approval changes are written to the
 * PeerStore and then end that peer's live session with a policy close. status, peerJson and
 * metrics read the maps without locking, and close shuts every link and session and stops further
 * link calls.
 */
package com.rennerio.scadaops.kernel.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.SystemSettings;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The gateway-to-gateway network: every configured link, its persisted peer state, and the live
 * sessions. One instance serves both directions — it is the outgoing side's {@link PeerChannels}
 * and the incoming side's accept point.
 */
public final class GatewayNetwork implements PeerChannels, AutoCloseable {

    private static final System.Logger LOG = System.getLogger(GatewayNetwork.class.getName());

    private final NetworkIdentity identity;
    private final SystemSettings settings;
    private final PeerStore peers;
    private final Clock clock;
    private final String version;

    /**
     * Keyed by LinkConfig id. Only synchronized methods change this map, but channel(),
     * channels(), status and metrics read it without the lock.
     */
    private final Map<UUID, LinkChannel> channels = new ConcurrentHashMap<>();
    /**
     * Keyed by peer id, holding at most one live session per peer. attach replaces an entry, and
     * detach removes it only while it still maps to the same session.
     */
    private final Map<UUID, PeerSession> sessions = new ConcurrentHashMap<>();
    /**
     * Created lazily by peerCounters and kept across reconnects, so reconnect counts accumulate.
     * Only delete drops an entry.
     */
    private final Map<UUID, LinkCounters> peerCounters = new ConcurrentHashMap<>();
    private final AtomicLong epochs;

    /** The callable surfaces the served side answers from; unwired serves {@link NetworkOps#NONE}. */
    private volatile NetworkOps ops = NetworkOps.NONE;

    /**
     * Set by close and checked by link under the same lock, so a watcher call that arrives late
     * cannot open a channel after shutdown.
     */
    private volatile boolean closed;

    public GatewayNetwork(
            NetworkIdentity identity,
            SystemSettings settings,
            PeerStore peers,
            Clock clock,
            String version) {
        this.identity = Objects.requireNonNull(identity);
        this.settings = Objects.requireNonNull(settings);
        this.peers = Objects.requireNonNull(peers);
        this.clock = Objects.requireNonNull(clock);
        this.version = Objects.requireNonNull(version);
        this.epochs = new AtomicLong(clock.millis());
    }

    public NetworkIdentity identity() {
        return identity;
    }

    Clock clock() {
        return clock;
    }

    String version() {
        return version;
    }

    public NetworkOps ops() {
        return ops;
    }

    public void ops(NetworkOps value) {
        this.ops = Objects.requireNonNull(value);
    }

    /** The next epoch: time-seeded, strictly increasing across this process's sessions. */
    long nextEpoch() {
        // Takes the larger of previous+1 and the current millis. If the last epoch was 1000 and
        // the clock reads 1000, the result is 1001. If the clock then steps back to 900, the next
        // result is still 1002. updateAndGet keeps concurrent callers from sharing a value, and
        // because it may retry the lambda, the lambda must stay free of side effects.
        return epochs.updateAndGet(previous -> Math.max(previous + 1, clock.millis()));
    }

    // --- Outgoing side: PeerChannels ------------------------------------------------------------

    @Override
    public Optional<PeerChannel> channel(UUID linkId) {
        return Optional.ofNullable(channels.get(linkId));
    }

    @Override
    public Collection<PeerChannel> channels() {
        // Returns a snapshot, so callers can iterate while links are added or removed.
        return List.copyOf(channels.values());
    }

    /** This gateway's id. */
    @Override
    public UUID gatewayId() {
        return identity.gatewayId();
    }

    public synchronized void link(LinkConfig config) {
        if (closed) {
            return;
        }
        // A known id is updated in place and keeps its channel object; only a new id constructs a
        // LinkChannel.
        LinkChannel existing = channels.get(config.id());
        if (existing != null) {
            existing.update(config);
            return;
        }
        channels.put(config.id(), new LinkChannel(identity, config, clock, version));
    }

    public synchronized void unlink(UUID id) {
        LinkChannel channel = channels.remove(id);
        if (channel != null) {
            channel.close();
        }
    }

    /** Reconcile against a full snapshot of the configured set; links not in it are closed. */
    public synchronized void links(Collection<LinkConfig> configs) {
        // The lock is reentrant, so the nested link and unlink calls run inside this one lock
        // hold. For example, with channels A and C and a snapshot of A and B, A is updated, B is
        // created and C is closed.
        List<UUID> keep = new ArrayList<>();
        for (LinkConfig config : configs) {
            link(config);
            keep.add(config.id());
        }
        // The keys are copied first because unlink removes entries while this loop runs.
        for (UUID id : List.copyOf(channels.keySet())) {
            if (!keep.contains(id)) {
                unlink(id);
            }
        }
    }

    /** The watcher that keeps the links in step with their configured resources. */
    public ResourceWatcher watcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                List<LinkConfig> configs = new ArrayList<>();
                for (ResourceRevision head : heads) {
                    // A head that fails to parse is left out of the list, so any link running
                    // under it is closed as unconfigured.
                    LinkConfig config = GatewayNetwork.parse(head);
                    if (config != null) {
                        configs.add(config);
                    }
                }
                GatewayNetwork.this.links(configs);
            }

            @Override
            public void applied(ResourceRevision revision) {
                LinkConfig config = GatewayNetwork.parse(revision);
                if (config != null) {
                    GatewayNetwork.this.link(config);
                } else {
                    // A revision that no longer parses closes its link instead of leaving the
                    // previous config running.
                    GatewayNetwork.this.unlink(revision.content().resourceId());
                }
            }

            @Override
            public void retired(UUID resourceId) {
                GatewayNetwork.this.unlink(resourceId);
            }
        };
    }

    /**
     * Only a Failure from LinkConfig.parse is logged and mapped to null; any other exception
     * reaches the watcher's caller.
     */
    private static LinkConfig parse(ResourceRevision revision) {
        try {
            return LinkConfig.parse(
                    revision.content().resourceId(), revision.content().bodyJson());
        } catch (Failure ex) {
            LOG.log(System.Logger.Level.WARNING, "Gateway link resource ignored", ex);
            return null;
        }
    }

    // --- Policy and peers -------------------------------------------------------------------

    public NetworkSettings settings() {
        // Read from SystemSettings on every call; nothing is cached here.
        return NetworkSettings.read(settings);
    }

    public NetworkSettings settings(JsonNode patch) {
        // The patch is applied to the current stored settings and the result is stored as JSON
        // text under the "network" key.
        NetworkSettings next = settings().with(patch);
        settings.put("network", next.toJson().toString());
        if (!next.allowIncoming()) {
            // Disabling incoming links ends every live incoming session. The copy keeps the loop
            // stable if sessions leave the map while it runs.
            for (PeerSession session : List.copyOf(sessions.values())) {
                session.end(Frames.CLOSE_POLICY, "Incoming links are disabled");
            }
        }
        return next;
    }

    public List<PeerStore.Peer> peers() {
        return peers.list();
    }

    public Optional<PeerStore.Peer> peer(UUID id) {
        return peers.byId(id);
    }

    public PeerStore store() {
        return peers;
    }

    /** An authenticated hello: the peer is recorded, and logged while it awaits approval. */
    PeerStore.Peer seen(String fingerprint, UUID gatewayId, String name, String address) {
        // The store records the sighting with the current instant and returns the peer's resulting
        // state.
        PeerStore.Peer peer = peers.seen(fingerprint, gatewayId, name, address, clock.instant());
        if (peer.state() == PeerStore.State.PENDING) {
            LOG.log(System.Logger.Level.INFO,
                    "Gateway link from " + name + " (" + gatewayId + ") awaits approval");
        }
        return peer;
    }

    public PeerStore.Peer approve(UUID id) {
        // change turns an empty result into a NOT_FOUND Failure. Approval leaves any live session
        // connected.
        return change(id, peers.state(id, PeerStore.State.APPROVED));
    }

    public PeerStore.Peer deny(UUID id) {
        // The store is updated first, and an unknown id throws before any session is touched.
        PeerStore.Peer peer = change(id, peers.state(id, PeerStore.State.DENIED));
        disconnect(id, "The peer was denied");
        return peer;
    }

    public PeerStore.Peer policy(UUID id, ExportPolicy policy) {
        PeerStore.Peer peer = change(id, peers.policy(id, policy));
        disconnect(id, "The peer's policy changed");
        return peer;
    }

    public void delete(UUID id) {
        // An unknown id throws NOT_FOUND and leaves the counters and sessions untouched.
        if (!peers.delete(id)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Peer not found");
        }
        peerCounters.remove(id);
        disconnect(id, "The peer was removed");
    }

    private static PeerStore.Peer change(UUID id, Optional<PeerStore.Peer> changed) {
        return changed.orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Peer not found"));
    }

    private void disconnect(UUID peer, String reason) {
        // Only the incoming session keyed by this peer id is ended; outgoing links are keyed by
        // link id and are not affected.
        PeerSession session = sessions.get(peer);
        if (session != null) {
            session.end(Frames.CLOSE_POLICY, reason);
        }
    }

    // --- Incoming side --------------------------------------------------------------------------

    /** Serve one accepted transport. */
    public PeerSession accept(PeerSession.Transport transport, String address) {
        return new PeerSession(this, transport, address);
    }

    LinkCounters peerCounters(UUID peer) {
        // computeIfAbsent gives each peer exactly one counter object, even when first used
        // concurrently.
        return peerCounters.computeIfAbsent(peer, id -> new LinkCounters());
    }

    /** One live session per peer: a fresher connection replaces the older. */
    void attach(PeerSession session) {
        // The session's peer must already be set, or this throws.
        UUID peer = session.peer().id();
        PeerSession previous = sessions.put(peer, session);
        // The identity check makes re-attaching the same session a no-op. A different older
        // session counts as a reconnect and is closed with CLOSE_POLICY.
        if (previous != null && previous != session) {
            peerCounters(peer).reconnects.incrementAndGet();
            previous.end(Frames.CLOSE_POLICY, "Replaced by a new link");
        }
    }

    void detach(PeerSession session) {
        PeerStore.Peer peer = session.peer();
        if (peer != null) {
            // The two-argument remove deletes the entry only if it still maps to this session, so
            // a replaced session detaching late cannot evict its successor. A session whose peer
            // is null was never attached.
            sessions.remove(peer.id(), session);
        }
    }

    // --- Status -----------------------------------------------------------------------------------

    public ObjectNode identityJson() {
        ObjectNode node = Frames.object();
        node.put("gatewayId", identity.gatewayId().toString());
        node.put("name", identity.name());
        node.put("fingerprint", identity.fingerprint());
        node.put("publicKey", identity.publicKey());
        ArrayNode protocols = node.putArray("protocols");
        Frames.PROTOCOLS.forEach(protocols::add);
        return node;
    }

    public ObjectNode status() {
        ObjectNode node = Frames.object();
        ObjectNode self = identityJson();
        // The grouped fingerprint is added only to the status copy; identityJson itself leaves it
        // out.
        self.put("fingerprintGroups", NetworkIdentity.grouped(identity.fingerprint()));
        node.set("identity", self);
        node.set("settings", settings().toJson());
        ArrayNode links = node.putArray("links");
        // Sorting by name gives a stable order, since the map's iteration order is not defined.
        channels.values().stream()
                .sorted(Comparator.comparing(LinkChannel::name))
                .forEach(channel -> links.add(channel.status()));
        ArrayNode incoming = node.putArray("peers");
        for (PeerStore.Peer peer : peers.list()) {
            incoming.add(peerJson(peer));
        }
        return node;
    }

    public ObjectNode peerJson(PeerStore.Peer peer) {
        PeerSession session = sessions.get(peer.id());
        LinkCounters counters = peerCounters.get(peer.id());
        // A peer without recorded counters is shown with zeroed values from a fresh LinkCounters
        // that is never stored.
        ObjectNode node = counters == null ? new LinkCounters().toJson() : counters.toJson();
        node.put("id", peer.id().toString());
        node.put("gatewayId", peer.gatewayId().toString());
        node.put("name", peer.name());
        node.put("fingerprint", peer.fingerprint());
        if (peer.address() == null) {
            node.putNull("address");
        } else {
            node.put("address", peer.address());
        }
        node.put("approval", peer.state().name());
        node.put(
                "state",
                switch (peer.state()) {
                    // An approved peer reads CONNECTED only while a mapped session exists and has
                    // not ended; otherwise it reads DISCONNECTED.
                    case APPROVED -> session != null && !session.ended()
                            ? PeerChannel.State.CONNECTED.name()
                            : PeerChannel.State.DISCONNECTED.name();
                    case PENDING -> PeerChannel.State.PENDING_APPROVAL.name();
                    case DENIED -> PeerChannel.State.DENIED.name();
                });
        node.put("firstSeen", peer.firstSeen().toString());
        node.put("lastSeen", peer.lastSeen().toString());
        node.set("policy", peer.policy().toJson());
        if (session == null) {
            node.put("epoch", 0);
        }
        return node;
    }

    /** The gauge view of the outgoing links; the round-trip is reported only while connected. */
    public record LinkMetric(String name, String state, Long roundTripMs) {}

    public List<LinkMetric> metrics() {
        List<LinkMetric> out = new ArrayList<>();
        for (LinkChannel channel : channels.values()) {
            // The round-trip time is reported only while the link is CONNECTED and is null in
            // every other state.
            boolean connected = channel.state() == PeerChannel.State.CONNECTED;
            out.add(new LinkMetric(
                    channel.name(),
                    channel.state().name(),
                    connected ? channel.counters().roundTripMs() : null));
        }
        return out;
    }

    @Override
    public synchronized void close() {
        // The flag is set first, under the same lock as link, so no channel can be added during or
        // after shutdown. Sessions are ended with a normal close, and the sessions map is left for
        // detach to empty.
        closed = true;
        for (UUID id : List.copyOf(channels.keySet())) {
            unlink(id);
        }
        for (PeerSession session : List.copyOf(sessions.values())) {
            session.end(Frames.CLOSE_NORMAL, "Gateway stopping");
        }
    }
}
