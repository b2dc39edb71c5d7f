/*
 * Exposes I3X servers to the gateway through the ConnectorProvider contract. One I3xConnection runs
 * per connection resource id: the resource watcher applies and retires governed ones, while open
 * makes an unmanaged one on demand that its last session reclaims. Each connection gets its client
 * from clientFor, which reads the Bearer token or the Basic password through the module's secret
 * reader on every authenticated request. Reads, monitors and subscriptions go to the connection,
 * node browsing and address checks to an I3xBrowser over it. Maps are guarded by this object's
 * monitor; connections are reconfigured and closed after the lock is released.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.ResourceWrite;
import com.rennerio.scadaops.sdk.connectors.BoundedSampleQueue;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Supplier;

/** The I3X client connector: one I3xConnection per connection resource, shared by its sessions. */
public final class I3xConnector implements ConnectorProvider {
    private static final System.Logger LOG = System.getLogger(I3xConnector.class.getName());
    /**
     * A cap on sessions across all connections; open refuses with CAPACITY_EXHAUSTED once 1024 are
     * open.
     */
    private static final int MAX_SESSIONS = 1024;

    /** Every kind I3xValues.convert turns a JSON value into. */
    private static final Set<TypedValue.Kind> KINDS = EnumSet.of(TypedValue.Kind.BOOLEAN,
            TypedValue.Kind.STRING, TypedValue.Kind.BYTES, TypedValue.Kind.TIMESTAMP, TypedValue.Kind.ENUM,
            TypedValue.Kind.INT8, TypedValue.Kind.UINT8, TypedValue.Kind.INT16, TypedValue.Kind.UINT16,
            TypedValue.Kind.INT32, TypedValue.Kind.UINT32, TypedValue.Kind.INT64, TypedValue.Kind.UINT64,
            TypedValue.Kind.DECIMAL, TypedValue.Kind.FLOAT32, TypedValue.Kind.FLOAT64);

    /**
     * A polling monitor feeding one queue; both are closed together on unsubscribe or session
     * close.
     */
    private record Subscription(Monitor monitor, BoundedSampleQueue queue) {
    }

    /** namespace is drawn per session and returned by browse. */
    private record Session(UUID id, I3xConnection connection, Set<Monitor> monitors,
                           Map<UUID, Subscription> subscriptions, UUID namespace) {
    }

    /**
     * Shared by every client that clientFor builds.
     */
    private final HttpClient http;
    private final Clock clock;
    /**
     * Maps a secret id to its current value; it is called for each authenticated request, not once
     * per connection.
     */
    private final Function<UUID, String> secrets;

    /** Guarded by this. */
    private final Map<UUID, I3xConnection> connections = new HashMap<>();
    /** Connections governed by watched resources. Guarded by this. */
    private final Set<UUID> managed = new HashSet<>();
    /** Guarded by this. */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Once set, it is never reset: apply is ignored, open refuses, and every session lookup fails.
     */
    private boolean closed;

    I3xConnector(HttpClient http, Clock clock, Function<UUID, String> secrets) {
        this.http = http;
        this.clock = clock;
        this.secrets = secrets;
    }

    /** HTTP/1.1, so an SSE stream keeps its own connection; redirects are not followed. */
    static HttpClient defaultHttpClient() {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /** The client of one configuration, with its Authorization header built per request. */
    I3xClient clientFor(I3xSettings settings) {
        // The lambdas look up the secret when a request is built, so a changed secret applies to
        // the next request without reapplying the connection. For BASIC, user "a" with password
        // "b" gives "Basic YTpi".
        Supplier<String> authorization = switch (settings.auth()) {
            case NONE -> null;
            case BEARER -> () -> "Bearer " + secrets.apply(settings.tokenSecretId());
            case BASIC -> () -> "Basic " + Base64.getEncoder().encodeToString(
                    (settings.username() + ":" + secrets.apply(settings.passwordSecretId()))
                            .getBytes(StandardCharsets.UTF_8));
        };
        // The configured timeoutMs becomes the client's request timeout.
        return new I3xClient(http, settings.endpoint(), authorization,
                Duration.ofMillis(settings.timeoutMs()), clock);
    }

    /**
     * Live resource watch of governed connections. A snapshot is authoritative: governed ids it no
     * longer holds are retired.
     */
    public ResourceWatcher watcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                Set<UUID> present = new HashSet<>();
                for (var head : heads) {
                    // A retired head is left out of present, so a governed connection whose head
                    // is retired is dropped in the stale pass below.
                    if (head.retired() || !head.content().typeId().equals(I3xModule.CONNECTION_TYPE)) {
                        continue;
                    }
                    present.add(head.content().resourceId());
                    applied(head);
                }
                List<UUID> stale;
                // The stale ids are taken under the lock, but retired runs after release, because
                // retire takes the lock itself and closes connections.
                synchronized (I3xConnector.this) {
                    stale = managed.stream().filter(id -> !present.contains(id)).toList();
                }
                stale.forEach(this::retired);
            }

            @Override
            public void applied(ResourceRevision revision) {
                ResourceWrite content = revision.content();
                if (!content.typeId().equals(I3xModule.CONNECTION_TYPE)) {
                    return;
                }
                if (revision.retired()) {
                    retired(content.resourceId());
                    return;
                }
                apply(content.resourceId(), revision.revision(), content.bodyJson());
            }

            @Override
            public void retired(UUID resourceId) {
                retire(resourceId);
            }
        };
    }

    /** Idempotent for an unchanged revision; an invalid body is logged and ignored. */
    void apply(UUID resourceId, Digest revision, String bodyJson) {
        I3xSettings settings;
        try {
            settings = I3xSettings.parse(bodyJson);
        } catch (IllegalArgumentException e) {
            LOG.log(System.Logger.Level.WARNING, "I3X {0}: ignoring invalid revision: {1}",
                    resourceId, e.getMessage());
            return;
        }
        I3xConnection existing;
        synchronized (this) {
            if (closed) {
                return;
            }
            managed.add(resourceId);
            existing = connections.get(resourceId);
            if (existing == null) {
                connections.put(resourceId,
                        new I3xConnection(resourceId, revision, settings, this::clientFor, clock));
                return;
            }
        }
        if (!existing.revision().equals(revision)) {
            existing.apply(revision, settings);
        }
    }

    /**
     * Drops the connection and every session on it, then closes those sessions and the connection
     * outside the lock. An unknown id removes nothing.
     */
    void retire(UUID resourceId) {
        I3xConnection removed;
        List<Session> dropped = new ArrayList<>();
        synchronized (this) {
            managed.remove(resourceId);
            removed = connections.remove(resourceId);
            // ArrayList.add always returns true, so the predicate matches on the connection id
            // alone and gathers each removed session as it goes.
            sessions.values().removeIf(s -> s.connection().id.equals(resourceId) && dropped.add(s));
        }
        dropped.forEach(this::closeSession);
        if (removed != null) {
            removed.close();
        }
    }

    @Override
    public Capabilities capabilities(Connection connection) {
        settings(connection);
        return new Capabilities(EnumSet.allOf(Operation.class), KINDS, 10000, 10000, 10000);
    }

    @Override
    public UUID open(Invocation invocation, Connection connection) {
        check(invocation);
        I3xSettings settings = settings(connection);
        UUID id = UUID.randomUUID();
        boolean reapply = false;
        I3xConnection runtime;
        synchronized (this) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "I3X provider closed");
            }
            if (sessions.size() >= MAX_SESSIONS) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "I3X session quota exhausted");
            }
            runtime = connections.get(connection.resourceId());
            if (runtime == null) {
                runtime = new I3xConnection(connection.resourceId(), connection.revision(), settings,
                        this::clientFor, clock);
                connections.put(connection.resourceId(), runtime);
            } else if (!managed.contains(connection.resourceId())
                    && !runtime.revision().equals(connection.revision())) {
                reapply = true;
            }
            sessions.put(id, new Session(id, runtime, ConcurrentHashMap.newKeySet(),
                    new ConcurrentHashMap<>(), UUID.randomUUID()));
        }
        if (reapply) {
            runtime.apply(connection.revision(), settings);
        }
        return id;
    }

    @Override
    public Health health(Invocation invocation, UUID session) {
        check(invocation);
        // Probes the session's connection within the invocation's deadline.
        return session(session).connection().probe(invocation.deadline());
    }

    /** Flat browsing has nothing to list; the object graph is browsed with browseNodes. */
    @Override
    public BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        // The one page is empty with no next cursor, so any cursor from a caller is refused.
        check(invocation);
        Session s = session(session);
        if (cursor != null) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Unknown cursor");
        }
        return new BrowsePage(List.of(), null, s.namespace());
    }

    @Override
    public NodePage browseNodes(Invocation invocation, UUID session, String parentNodeId,
                                String continuation, int limit) {
        check(invocation);
        // The limit is bounded at 10000. A new browser is built over the connection for each call,
        // so paging state travels only in the continuation string.
        ConnectorProvider.bound(limit, 10000);
        return new I3xBrowser(session(session).connection())
                .browse(invocation.deadline(), parentNodeId, continuation, limit);
    }

    @Override
    public List<AddressCheck> validate(Invocation invocation, UUID session, List<String> addresses) {
        check(invocation);
        ConnectorProvider.bound(addresses.size(), 10000);
        // Bounded at 10000 addresses, checked through a new browser over the connection.
        return new I3xBrowser(session(session).connection()).validate(invocation.deadline(), addresses);
    }

    @Override
    public List<ReadResult> read(Invocation invocation, UUID session, List<Address> addresses) {
        check(invocation);
        ConnectorProvider.bound(addresses.size(), 10000);
        // Bounded at 10000 addresses, and copied so that later changes to the caller's list cannot
        // reach the connection.
        return session(session).connection().read(invocation.deadline(), List.copyOf(addresses));
    }

    @Override
    public UUID subscribe(Invocation invocation, UUID session, List<Address> addresses, int capacity) {
        check(invocation);
        ConnectorProvider.bound(addresses.size(), 10000);
        Session s = session(session);
        // The queue is stamped with the connection's epoch, and the monitor polls at the
        // connection's configured pollIntervalMs rather than a caller rate.
        BoundedSampleQueue queue = new BoundedSampleQueue(capacity, s.connection().epoch());
        Monitor monitor = s.connection().monitor(
                Duration.ofMillis(s.connection().settings().pollIntervalMs()), List.copyOf(addresses),
                new Observer() {
                    @Override
                    public void values(List<ReadResult> results) {
                        try {
                            // A closed queue throws Failure, which is swallowed so that a late
                            // poll cycle cannot fail the monitor.
                            results.forEach(queue::offer);
                        } catch (Failure closedQueue) {
                            // the queue refused the samples; drop them
                        }
                    }

                    @Override
                    public void health(Health h) {
                        // subscriptions do not report health
                    }
                });
        UUID subscriptionId = UUID.randomUUID();
        synchronized (this) {
            // The identity check catches a session that was closed or retired while the monitor
            // started. In that case the monitor and queue are closed here and NOT_FOUND is thrown.
            if (!closed && sessions.get(session) == s) {
                s.subscriptions().put(subscriptionId, new Subscription(monitor, queue));
                return subscriptionId;
            }
        }
        monitor.close();
        queue.close();
        throw new Failure(Failure.Code.NOT_FOUND, "Unknown or closed I3X session");
    }

    @Override
    public Batch poll(Invocation invocation, UUID session, UUID subscription, int limit) {
        check(invocation);
        // Unknown subscriptions fail with NOT_FOUND; limit is passed to the queue's poll.
        Subscription sub = session(session).subscriptions().get(subscription);
        if (sub == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown subscription");
        }
        return sub.queue().poll(limit);
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        Session s;
        synchronized (this) {
            s = sessions.get(session);
        }
        if (s == null) {
            return;
        }
        Subscription removed = s.subscriptions().remove(subscription);
        if (removed != null) {
            removed.monitor().close();
            removed.queue().close();
        }
    }

    @Override
    public Monitor monitor(Invocation invocation, UUID session, Duration rate,
                           List<Address> addresses, Observer observer) {
        check(invocation);
        Objects.requireNonNull(rate);
        Session s = session(session);
        // The caller gets a wrapper, so its close also removes the monitor from the session's set.
        I3xMonitor monitor = s.connection().monitor(rate, List.copyOf(addresses), observer);
        // Registered so that closing the session closes it; its own close takes it out again.
        s.monitors().add(monitor);
        return new Monitor() {
            @Override
            public void add(List<Address> more) {
                monitor.add(more);
            }

            @Override
            public void remove(List<Address> less) {
                monitor.remove(less);
            }

            @Override
            public void close() {
                s.monitors().remove(monitor);
                monitor.close();
            }
        };
    }

    @Override
    public void close(UUID session) {
        I3xConnection reclaim = null;
        Session removed;
        synchronized (this) {
            removed = sessions.remove(session);
            if (removed == null) {
                return;
            }
            // The last session of an unmanaged connection reclaims it.
            UUID rid = removed.connection().id;
            // A governed connection stays even with no sessions, because only the watcher retires
            // it.
            if (!managed.contains(rid) && sessions.values().stream()
                    .noneMatch(s -> s.connection().id.equals(rid))) {
                reclaim = connections.remove(rid);
            }
        }
        closeSession(removed);
        if (reclaim != null) {
            reclaim.close();
        }
    }

    @Override
    public void close() {
        List<I3xConnection> all;
        List<Session> open;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            all = new ArrayList<>(connections.values());
            open = new ArrayList<>(sessions.values());
            connections.clear();
            sessions.clear();
            managed.clear();
        }
        open.forEach(this::closeSession);
        all.forEach(I3xConnection::close);
    }

    private void closeSession(Session s) {
        // Copied first, because each wrapper's close removes its monitor from this set during
        // iteration.
        List.copyOf(s.monitors()).forEach(Monitor::close);
        s.subscriptions().values().forEach(sub -> {
            sub.monitor().close();
            sub.queue().close();
        });
    }

    /** The status of a connection: state, health, since and the last message. */
    synchronized Map<String, String> connectionStatus(UUID resourceId) {
        I3xConnection runtime = connections.get(resourceId);
        if (runtime == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown connection");
        }
        return runtime.statusMap();
    }

    /**
     * A foreign connection type fails with UNSUPPORTED, and a parse error becomes
     * INVALID_CONFIGURATION carrying the parser's message.
     */
    private static I3xSettings settings(Connection connection) {
        if (!connection.typeId().equals(I3xModule.CONNECTION_TYPE)) {
            throw new Failure(Failure.Code.UNSUPPORTED, "Connection type not supported");
        }
        try {
            return I3xSettings.parse(connection.bodyJson());
        } catch (IllegalArgumentException e) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, e.getMessage());
        }
    }

    private synchronized Session session(UUID id) {
        // After close, every id is treated as unknown even if a caller still holds it.
        Session session = closed ? null : sessions.get(id);
        if (session == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown or closed I3X session");
        }
        return session;
    }

    private void check(Invocation invocation) {
        // Every call that takes an invocation checks it against the connector's clock before doing
        // any work.
        invocation.check(clock);
    }
}
