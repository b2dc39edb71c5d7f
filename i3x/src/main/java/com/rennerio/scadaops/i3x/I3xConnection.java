/*
 * Represents one configured I3X server: the current settings and client as one swappable Config,
 * cached /info and type schemas tied to that Config, a health Status, and the monitors that poll
 * it. Methods read the volatile config once and pass that Config down, so one operation uses one
 * client throughout even if apply() swaps it, and cache writes are kept only while that Config is
 * still current. Reads parse addresses, fetch values in chunks, and turn each per-element outcome
 * into a Sample stamped with this connection's epoch and a rising sequence number. After close(),
 * reads and new monitors fail.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

/**
 * A configured I3X server: its settings and client, the cached server info and type schemas,
 * and the monitors attached to it.
 */
final class I3xConnection implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(I3xConnection.class.getName());

    /** Largest number of ids per bulk value request; bigger selections are split, not refused. */
    static final int CHUNK = 500;

    final UUID id;

    private final Clock clock;
    /**
     * Fixed for the object's lifetime and not reset by apply(), so sample origins keep one epoch
     * and a sequence that keeps counting across reconfigurations.
     */
    private final UUID epoch = UUID.randomUUID();
    private final AtomicLong sequence = new AtomicLong();
    /**
     * 24 random bytes give 32 URL-safe Base64 characters without padding. The value stays the same
     * for this object's lifetime and is the id it passes to the client's subscription calls.
     */
    private final String clientId = "scadaops." + randomToken();
    /**
     * Builds a fresh client from settings, at construction and again on every apply().
     */
    private final Function<I3xSettings, I3xClient> clients;

    /**
     * Compared by reference (==) to tell whether cached data and loads belong to the configuration
     * that is still current.
     */
    record Config(Digest revision, I3xSettings settings, I3xClient client) {}

    /**
     * stream is true only when capabilities.subscribe.stream is literally true.
     */
    record Info(Config config, String specVersion, String serverName, boolean stream) {}

    record Status(String state, ConnectorProvider.Health health, Instant since, String message) {}

    /**
     * A concurrent set, so monitors can be added and removed from other threads while close()
     * works on a snapshot.
     */
    private final Set<I3xMonitor> monitors = ConcurrentHashMap.newKeySet();
    /**
     * Maps a type's elementId to its schema. An empty map marks a type the server could not
     * define.
     */
    private final Map<String, Map<?, ?>> types = new ConcurrentHashMap<>();
    private volatile boolean typesLoaded;

    private volatile Config config;
    private volatile Info info;
    private volatile Status status;
    private volatile boolean closed;

    I3xConnection(UUID id, Digest revision, I3xSettings settings,
                   Function<I3xSettings, I3xClient> clients, Clock clock) {
        this.id = id;
        this.clients = clients;
        this.clock = clock;
        // The client is built eagerly, so a factory failure fails construction.
        this.config = new Config(revision, settings, clients.apply(settings));
        this.status = initialStatus(settings);
    }

    private Status initialStatus(I3xSettings settings) {
        return settings.enabled()
                ? new Status("CONNECTING", ConnectorProvider.Health.DISCONNECTED, clock.instant(), null)
                : new Status("DISABLED", ConnectorProvider.Health.DISCONNECTED, clock.instant(), null);
    }

    Config config() {
        return config;
    }

    Digest revision() {
        return config.revision();
    }

    I3xSettings settings() {
        return config.settings();
    }

    Clock clock() {
        return clock;
    }

    /** The epoch of this connection's sample origins. */
    UUID epoch() {
        return epoch;
    }

    String clientId() {
        return clientId;
    }

    /**
     * Adopts a new configuration: the client is rebuilt, the caches dropped, monitors woken.
     */
    void apply(Digest revision, I3xSettings settings) {
        // Config is replaced first, so a refreshInfo or loadTypes still running with the old
        // Config fails its config == c check and does not store stale data.
        config = new Config(revision, settings, clients.apply(settings));
        info = null;
        types.clear();
        typesLoaded = false;
        status = initialStatus(settings);
        monitors.forEach(I3xMonitor::kick);
    }

    /** Reads /info plus one authenticated call, then records the resulting health. */
    ConnectorProvider.Health probe(Instant deadline) {
        Config c = config;
        // A disabled connection is reported without contacting the server.
        if (!c.settings().enabled()) {
            status = new Status("DISABLED", ConnectorProvider.Health.DISCONNECTED, clock.instant(), null);
            return ConnectorProvider.Health.DISCONNECTED;
        }
        try {
            // Always asks the server rather than the cache. The namespaces call follows because
            // /info is sent without credentials, and namespaces is the call that exercises them.
            Info i = refreshInfo(c, deadline);
            c.client().namespaces(deadline);
            // specVersion is "" when absent, so it fails this test. For example, "1.2" is
            // accepted, while "2.0" or "" gives DEGRADED.
            if (!i.specVersion().startsWith("1.")) {
                degraded("the server implements I3X " + I3xValues.clip(i.specVersion(), 16));
                return ConnectorProvider.Health.DEGRADED;
            }
            up();
            return ConnectorProvider.Health.CONNECTED;
        } catch (Failure failure) {
            // Here any Failure, timeouts included, marks the connection down, unlike read().
            down(failure.getMessage());
            return ConnectorProvider.Health.DISCONNECTED;
        }
    }

    // /info -------------------------------------------------------------------------------

    Info info(Config c, Instant deadline) {
        Info current = info;
        // Reused only when it was fetched with this very Config object.
        if (current != null && current.config() == c) {
            return current;
        }
        return refreshInfo(c, deadline);
    }

    private Info refreshInfo(Config c, Instant deadline) {
        Map<?, ?> body = c.client().info(deadline);
        String spec = body.get("specVersion") instanceof String s ? s : "";
        String name = body.get("serverName") instanceof String n ? n : null;
        boolean stream = flag(body.get("capabilities"), "subscribe", "stream");
        Info fresh = new Info(c, spec, name, stream);
        // A result fetched under a Config that has since been replaced is returned to the caller
        // but not cached.
        if (config == c) {
            info = fresh;
        }
        return fresh;
    }

    private static boolean flag(Object capabilities, String group, String key) {
        return capabilities instanceof Map<?, ?> caps
                && caps.get(group) instanceof Map<?, ?> g && Boolean.TRUE.equals(g.get(key));
    }

    // health ------------------------------------------------------------------------------

    void up() {
        Status s = status;
        // The since time is kept while already connected. Because degraded() also uses state
        // CONNECTED, up() leaves a DEGRADED health in place until probe or apply replaces it.
        if (!"CONNECTED".equals(s.state())) {
            status = new Status("CONNECTED", ConnectorProvider.Health.CONNECTED, clock.instant(), null);
        }
    }

    void down(String message) {
        Status s = status;
        String text = I3xValues.clip(message, 512);
        // Logs only on the transition into DISCONNECTED, not on every repeated failure.
        if (!"DISCONNECTED".equals(s.state())) {
            LOG.log(System.Logger.Level.WARNING,
                    "I3X connection " + id + " is down: " + text);
        }
        // A repeated failure keeps the original since time but updates the message.
        Instant since = "DISCONNECTED".equals(s.state()) ? s.since() : clock.instant();
        status = new Status("DISCONNECTED", ConnectorProvider.Health.DISCONNECTED, since, text);
    }

    private void degraded(String message) {
        status = new Status("CONNECTED", ConnectorProvider.Health.DEGRADED, clock.instant(), message);
    }

    Status status() {
        return status;
    }

    Map<String, String> statusMap() {
        Status s = status;
        Map<String, String> out = new LinkedHashMap<>();
        out.put("state", s.state());
        out.put("health", s.health().name());
        out.put("since", s.since().toString());
        if (s.message() != null) {
            out.put("message", s.message());
        }
        return out;
    }

    // reads -------------------------------------------------------------------------------

    /**
     * One bulk value call per chunk, then a Sample per address in the caller's order. A transport
     * timeout propagates as-is; a per-element failure is reported against that address only.
     */
    List<ConnectorProvider.ReadResult> read(Instant deadline, List<ConnectorProvider.Address> addresses) {
        // Throws UNAVAILABLE when closed or disabled, before any parsing.
        Config c = requireEnabled();
        // Keeps each address's parse result, null for an invalid one, so the output loop can
        // report it without parsing again.
        Map<ConnectorProvider.Address, I3xAddress> parsed = new LinkedHashMap<>();
        // A set in insertion order, so several addresses on one element request it only once.
        Set<String> ids = new LinkedHashSet<>();
        for (ConnectorProvider.Address address : addresses) {
            I3xAddress entry = parseOrNull(address.id());
            parsed.put(address, entry);
            if (entry != null) {
                ids.add(entry.elementId());
            }
        }
        Map<String, I3xClient.Bulk> values;
        try {
            // With no valid ids, the chunk loop makes no request at all.
            values = values(c, deadline, List.copyOf(ids));
        } catch (Failure failure) {
            // Timeouts and cancellations leave the connection state alone.
            if (failure.code() != Failure.Code.TIMEOUT && failure.code() != Failure.Code.CANCELED) {
                down(failure.getMessage());
            }
            throw failure;
        }
        List<ConnectorProvider.ReadResult> out = new ArrayList<>();
        for (ConnectorProvider.Address address : addresses) {
            I3xValues.Reading reading = reading(parsed.get(address), address, values);
            out.add(result(address, reading));
        }
        // Marks the connection up after any answered read, even if individual elements failed.
        up();
        return out;
    }

    /** Keyed by the echoed id, or by position in the chunk when the server echoes none. */
    private Map<String, I3xClient.Bulk> values(Config c, Instant deadline, List<String> ids) {
        Map<String, I3xClient.Bulk> out = new HashMap<>();
        // For example, 1201 ids make three requests: 0–499, 500–999 and 1000–1200.
        for (int start = 0; start < ids.size(); start += CHUNK) {
            List<String> chunk = ids.subList(start, Math.min(ids.size(), start + CHUNK));
            List<I3xClient.Bulk> results = c.client().values(deadline, chunk);
            for (int i = 0; i < results.size(); i++) {
                I3xClient.Bulk bulk = results.get(i);
                // Without an echoed id, the item's position in the chunk supplies the key. Results
                // beyond the chunk's length have no key and are dropped.
                String key = bulk.id() != null ? bulk.id() : i < chunk.size() ? chunk.get(i) : null;
                if (key != null) {
                    // When a key repeats, the later result replaces the earlier one.
                    out.put(key, bulk);
                }
            }
        }
        return out;
    }

    private static I3xValues.Reading reading(I3xAddress address, ConnectorProvider.Address target,
                                             Map<String, I3xClient.Bulk> values) {
        if (address == null) {
            // A null here means parseOrNull rejected the address.
            return I3xValues.failed(QualityCode.BAD_ADDRESS_INVALID, "Invalid I3X address");
        }
        I3xClient.Bulk value = values.get(address.elementId());
        if (value == null) {
            // The server answered, but no result matched this element id.
            return I3xValues.failed(QualityCode.BAD, "The server returned no value");
        }
        if (!value.success()) {
            return failedReading(value);
        }
        // The success result must be a JSON object to be turned into a reading.
        if (value.result() instanceof Map<?, ?> vqt) {
            return I3xValues.reading(vqt, address, target.type());
        }
        return I3xValues.failed(QualityCode.BAD, "The server returned a malformed value");
    }

    static I3xValues.Reading failedReading(I3xClient.Bulk value) {
        QualityCode code = switch (value.status()) {
            // Any other status, including 0 for a missing one, maps to plain BAD.
            case 404 -> QualityCode.BAD_REFERENCE_NOT_FOUND;
            case 401, 403 -> QualityCode.BAD_ACCESS_DENIED;
            default -> QualityCode.BAD;
        };
        // Without server text, the message falls back to the status, for example "I3X status 0".
        String detail = value.detail() == null ? "I3X status " + value.status() : value.detail();
        return I3xValues.failed(code, detail);
    }

    ConnectorProvider.ReadResult result(ConnectorProvider.Address address, I3xValues.Reading reading) {
        Quality quality = reading.quality();
        // The sequence is shared by every read and monitor on this connection. The revision comes
        // from the config current at this moment, which can be newer than the one used to fetch
        // the value.
        Sample sample = new Sample(
                address.signalId(), reading.value(), quality, reading.sourceTime(), clock.instant(),
                new Sample.Origin(id, epoch, BigInteger.valueOf(sequence.getAndIncrement())),
                config.revision().hex());
        // Only BAD severity marks the result stale; other severities count as fresh.
        ConnectorProvider.Freshness freshness = quality.severity() == Quality.Severity.BAD
                ? ConnectorProvider.Freshness.STALE : ConnectorProvider.Freshness.FRESH;
        return new ConnectorProvider.ReadResult(address, sample, freshness, null);
    }

    /** Parses without throwing: one malformed address must not fail the read around it. */
    static I3xAddress parseOrNull(String value) {
        try {
            return I3xAddress.parse(value);
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    Config requireEnabled() {
        // Closed is checked before enabled, so a closed connection always reports itself as
        // closed.
        if (closed) {
            throw new Failure(Failure.Code.UNAVAILABLE, "I3X connection closed");
        }
        Config c = config;
        if (!c.settings().enabled()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "I3X connection is disabled");
        }
        return c;
    }

    // schemas -----------------------------------------------------------------------------

    /**
     * The declared value schema of a type, or {@code null}. The full type list is loaded first;
     * a type missing from it is queried alone. An empty map is cached for a type the server
     * cannot define, so it is not asked twice.
     */
    Map<?, ?> schema(Config c, Instant deadline, String typeElementId) {
        if (typeElementId == null) {
            return null;
        }
        // The first schema lookup loads the whole type list; later lookups use the cache until
        // apply() clears it.
        if (!typesLoaded) {
            loadTypes(c, deadline);
        }
        Map<?, ?> cached = types.get(typeElementId);
        if (cached == null) {
            // A type missing from the full list costs one extra query, after which its result,
            // found or empty, is cached.
            cached = queryType(c, deadline, typeElementId);
        }
        // The empty entry meaning "undefined" is returned as null.
        return cached.isEmpty() ? null : cached;
    }

    private void loadTypes(Config c, Instant deadline) {
        for (Object type : c.client().objectTypes(deadline)) {
            if (config == c) {
                remember(type);
            }
        }
        // Only mark the list loaded if the configuration did not change meanwhile.
        typesLoaded = config == c;
    }

    /** Resolves one type by its own element-id query, folding whatever schema the server returned. */
    private Map<?, ?> queryType(Config c, Instant deadline, String typeElementId) {
        // Only successful items are folded in, and remember() keeps only those that carry an
        // elementId and a schema.
        for (I3xClient.Bulk item : c.client().queryObjectTypes(deadline, List.of(typeElementId))) {
            if (item.success() && config == c) {
                remember(item.result());
            }
        }
        Map<?, ?> found = types.get(typeElementId);
        if (found != null) {
            return found;
        }
        // Caches the miss so the server is not asked about this type again.
        if (config == c) {
            types.put(typeElementId, Map.of());
        }
        return Map.of();
    }

    private void remember(Object type) {
        // Entries without a string elementId or an object schema are skipped.
        if (type instanceof Map<?, ?> info
                && info.get("elementId") instanceof String key
                && info.get("schema") instanceof Map<?, ?> schema) {
            types.put(key, schema);
        }
    }

    // monitors ----------------------------------------------------------------------------

    I3xMonitor monitor(Duration rate, List<ConnectorProvider.Address> addresses,
                       ConnectorProvider.Observer observer) {
        synchronized (monitors) {
            // Refused once close() has run.
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "I3X connection closed");
            }
            I3xMonitor monitor = new I3xMonitor(this, addresses, observer);
            // Registered before start, so apply()'s kick and close() reach the monitor from its first
            // moment.
            monitors.add(monitor);
            monitor.start();
            return monitor;
        }
    }

    void forget(I3xMonitor monitor) {
        monitors.remove(monitor);
    }

    int monitorCount() {
        return monitors.size();
    }

    @Override
    public void close() {
        synchronized (monitors) {
            closed = true;
        }
        // Iterates a snapshot, so the set may change while monitors are being closed.
        for (I3xMonitor monitor : List.copyOf(monitors)) {
            monitor.close();
        }
        // Empties the set after all monitors have been closed.
        monitors.clear();
    }

    private static String randomToken() {
        byte[] bytes = new byte[24];
        // A new SecureRandom is made for each call; randomToken is used once per connection.
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
