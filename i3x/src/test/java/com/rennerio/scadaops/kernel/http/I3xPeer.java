/*
 * Serves the kernel's I3X routes on a loopback Javalin port, giving the connector tests a real
 * remote gateway. Every request first passes an auth callback that compares the Authorization
 * header to the bearer and Basic forms of the token and otherwise throws Unauthenticated. A
 * request that passes gets an invocation for one fixed actor and a reader that renders current
 * values from the values map. The inner Host answers browse with a fixed tree and records live
 * subscriptions as signal-to-sink entries, which set walks to push new values.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.I3xSettings;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.ResolvedType;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;
import com.rennerio.scadaops.sdk.models.TypeSummary;
import io.javalin.Javalin;

import java.math.BigInteger;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A second gateway's I3X server on loopback for the connector's tests: the kernel's own I3xServer
 * and I3xRoutes on Javalin, over a Host that holds one provider "Line" with a folder "Motor" of two
 * signals and an instance "Pump" with one member signal "Flow". Callers must send the token it is made with, as a bearer token or as the
 * Basic password of user operator; set changes a value and tells the
 * subscriptions, as the kernel's live-value hub does.
 */
public final class I3xPeer implements AutoCloseable {
    /**
     * Public ids let tests build addresses and compare results against what the peer serves.
     */
    public final UUID provider = UUID.randomUUID();
    public final UUID folder = UUID.randomUUID();
    public final UUID speed = UUID.randomUUID();
    public final UUID running = UUID.randomUUID();
    public final UUID pump = UUID.randomUUID();
    public final UUID flow = UUID.randomUUID();
    /**
     * Doubles as the installation id, every page's revision and each sample's origin revision.
     */
    private final UUID revision = UUID.randomUUID();
    /** The one user the token stands for; subscriptions belong to it. */
    private final UUID actor = UUID.randomUUID();
    /**
     * Speed starts at 12.5, Running at true and Flow at 3.0; set replaces entries here.
     */
    private final Map<UUID, TypedValue> values = new ConcurrentHashMap<>(Map.of(
            speed, new TypedValue(TypedValue.Kind.FLOAT64, 12.5), running, new TypedValue(TypedValue.Kind.BOOLEAN, true),
            flow, new TypedValue(TypedValue.Kind.FLOAT64, 3.0)));
    /**
     * One entry for each subscribed signal and sink, so a sink watching two signals appears twice.
     */
    private final List<Map.Entry<UUID, LiveValueHub.Sink>> sinks = new CopyOnWriteArrayList<>();
    private final I3xRoutes routes;
    private final Javalin app;

    public I3xPeer(String token) {
        I3xSettings settings = new I3xSettings(true, List.of(), 10_000, 20, 600_000);
        routes = new I3xRoutes(new I3xServer(new Host(settings)), (ctx, lifetime, mutating) -> {
            // The expected Basic value is the Base64 of "operator:" plus the token in UTF-8. The
            // header must equal one of the two strings exactly.
            String basic = java.util.Base64.getEncoder().encodeToString(("operator:" + token).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            if (!List.of("Bearer " + token, "Basic " + basic).contains(ctx.header("Authorization"))) {
                throw new HttpServer.Unauthenticated();
            }
            return new I3xRoutes.Caller() {
                // Each bound call gets a fresh invocation for the fixed actor, with its deadline
                // measured from now.
                @Override public I3xRoutes.Bound bind(Duration deadline) {
                    Invocation invocation = new Invocation(actor, UUID.randomUUID(),
                            Instant.now().plus(deadline), () -> false);
                    return new I3xRoutes.Bound() {
                        @Override public Invocation invocation() { return invocation; }
                        @Override public I3xServer.Reader reader() { return signals -> signals.stream().map(I3xPeer.this::value).toList(); }
                        @Override public void close() { }
                    };
                }

                @Override public void close() { }
            };
        }, () -> settings);
        // Port 0 lets the system pick a free port, which baseUrl reads back.
        app = Javalin.create(cfg -> routes.registerProtocol(cfg.routes)).start("127.0.0.1", 0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + app.port() + I3xRoutes.BASE;
    }

    public void set(UUID signal, TypedValue value) {
        values.put(signal, value);
        // Delivers the newly rendered value only to sinks registered for this signal.
        sinks.stream().filter(e -> e.getKey().equals(signal)).forEach(e -> e.getValue().deliver(signal, value(signal), false));
    }

    private ObjectNode value(UUID signal) {
        Instant now = Instant.now();
        // Every sample is GOOD, with both timestamps set to now and an origin of provider,
        // revision and sequence 1.
        return WireJson.signalValue(signal, new Sample(signal, values.get(signal), Quality.of(com.rennerio.scadaops.sdk.data.QualityCode.GOOD, null, null), now, now,
                new Sample.Origin(provider, revision, BigInteger.ONE), "0".repeat(64)));
    }

    @Override
    public void close() {
        app.stop();
        routes.close();
    }

    private NamespaceNode signal(String path, String name, UUID id, TypedValue.Kind kind) {
        // A signal's path is the parent path, a slash and its name, as in "Motor/Speed".
        return new NamespaceNode(path + "/" + name, name, NamespaceNode.Kind.SIGNAL, provider, id, kind, null, null, false);
    }

    private final class Host implements I3xServer.Host {
        private final I3xSettings settings;

        Host(I3xSettings settings) {
            this.settings = settings;
        }

        @Override public I3xSettings settings() { return settings; }
        @Override public Clock clock() { return Clock.systemUTC(); }
        @Override public String version() { return "0.1.16"; }
        @Override public UUID installation() { return revision; }
        @Override public void authorize(Invocation invocation, NamespacedId permission, UUID resource) { }

        /**
         * A null provider gives the root "Line", an empty path gives Motor and Pump, and Motor
         * gives Speed and Running. Pump gives Flow, and any other path gives nothing. The cursor
         * and page size are ignored, and no next cursor is returned.
         */
        @Override public NamespacePage browse(Invocation invocation, UUID providerId, String path, String cursor, int pageSize) {
            List<NamespaceNode> nodes = providerId == null
                    ? List.of(new NamespaceNode("", "Line", NamespaceNode.Kind.PROVIDER, provider, provider, null, null, null, true))
                    : path.isEmpty() ? List.of(new NamespaceNode("Motor", "Motor", NamespaceNode.Kind.FOLDER, provider, folder, null, null, null, true),
                            new NamespaceNode("Pump", "Pump", NamespaceNode.Kind.INSTANCE, provider, pump, null, revision, "PumpType", true))
                    : path.equals("Motor") ? List.of(signal(path, "Speed", speed, TypedValue.Kind.FLOAT64), signal(path, "Running", running, TypedValue.Kind.BOOLEAN))
                    : path.equals("Pump") ? List.of(signal(path, "Flow", flow, TypedValue.Kind.FLOAT64))
                    : List.of();
            return new NamespacePage(nodes, null, revision);
        }

        @Override public List<TypeSummary> types(Invocation invocation) { return List.of(); }
        @Override public Optional<ResolvedType> type(Invocation invocation, UUID typeId) { return Optional.empty(); }
        @Override public List<SignalDescriptor> describe(Invocation invocation, List<UUID> signalIds) { return List.of(); }
        @Override public Map<UUID, Map<String, String>> metadata(Invocation invocation, List<UUID> nodeIds) { return Map.of(); }
        @Override public I3xServer.History history(Invocation invocation, UUID signal, Instant from, Instant to) { return null; }

        @Override public I3xSubscriptions.Live live() {
            return new I3xSubscriptions.Live() {
                @Override public List<ObjectNode> subscribe(List<UUID> signals, LiveValueHub.Sink sink) {
                    signals.forEach(s -> sinks.add(Map.entry(s, sink)));
                    // Registers the sink for each signal and returns the current values as the
                    // initial ones.
                    return signals.stream().map(I3xPeer.this::value).toList();
                }

                @Override public void unsubscribe(Collection<UUID> signals, LiveValueHub.Sink sink) {
                    // Removes only this sink, matched by identity, for the listed signals.
                    sinks.removeIf(e -> e.getValue() == sink && signals.contains(e.getKey()));
                }
            };
        }
    }
}
