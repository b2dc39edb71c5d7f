/*
 * Builds a JSON table of the fleet: this gateway's own report first, then one entry per
 * replication link, each rated LIVE, STALE or UNREACHABLE. A virtual-thread poller begun by start
 * calls poll, which fetches each connected link's report and keeps it in the received map only if
 * SiteReport.verify accepts it. Failures go to the errors map, and accepted reports also go to the
 * Reports store. The constructor first restores kept reports, so inventory and entry can show
 * remote sites before the first poll; both rebuild every entry from the current sources on each
 * call. close interrupts the poller, and both maps are shared between it and readers.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The kernel's map of the whole fleet.
 *
 * <p>It joins two sources. The <i>local</i> inventory is this gateway's own report. The
 * <i>remote</i> map is the last {@link SiteReport} each connected replication link supplied,
 * verified against the peer's fingerprint before it is admitted.
 *
 * <ol>
 *   <li>The map is <b>read-only</b>: nothing here writes to a link.</li>
 *   <li>Freshness is <b>the observer's</b>, not the peer's: it is judged by when this inventory
 *       received a report, not by what the report claims.</li>
 *   <li>Only the <b>last verified</b> report is kept per site, together with the time it was
 *       verified. A refused report replaces nothing.</li>
 * </ol>
 *
 * <h2>Freshness bands</h2>
 * <ul>
 *   <li>{@code LIVE}: the link is connected and the last verified report is no older than
 *       {@link #staleAfter}.</li>
 *   <li>{@code STALE}: the report is no older than {@link #unreachableAfter}, but either the link
 *       is not connected or the report is older than {@code staleAfter}.</li>
 *   <li>{@code UNREACHABLE}: the last report is older than {@link #unreachableAfter}, <b>or no
 *       report was ever received</b>.</li>
 * </ul>
 *
 * <h2>Polling</h2>
 * <p>Connected sites are polled at the interval given to {@link #start(Duration)}. A site that is
 * not connected is <b>not polled at all</b>.
 */
public final class FleetInventory implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(FleetInventory.class.getName());

    /** How long a sent report still counts as current while its link stays up. */
    public static final Duration STALE_AFTER = Duration.ofSeconds(90);
    /** How long a sent report still counts as worth showing at all. */
    public static final Duration UNREACHABLE_AFTER = Duration.ofMinutes(15);
    /** How often connected sites are polled. */
    public static final Duration POLL_EVERY = Duration.ofSeconds(30);

    /** How fresh one entry is. */
    public enum Freshness {
        /**
         * Ordered from most to least current; freshness compares ages with strict greater-than, so
         * an age exactly at a threshold stays in the better band.
         */
        LIVE, STALE, UNREACHABLE
    }

    /**
     * One replication link as the inventory sees it. Only links whose state is {@code CONNECTED}
     * are polled.
     *
     * @param fetch the link's report fetch
     */
    public record Source(UUID linkId, String name, String state, String peerFingerprint,
                         Supplier<JsonNode> fetch) {

        /**
         * Exact, case-sensitive match: a null or any other state counts as not connected, which
         * both skips polling and caps the entry at STALE.
         */
        boolean connected() {
            return "CONNECTED".equals(state);
        }
    }

    /**
     * One verified report, exactly as the peer sent it, as kept by the owner of this inventory,
     * so a restart does not blank every remote site until its next poll.
     */
    public record Kept(UUID linkId, JsonNode report, Instant receivedAt) {
    }

    /** Where kept remote reports live between restarts. */
    public interface Reports {

        /** The kept reports, in no particular order. */
        List<Kept> reports();

        /** Keeps (or replaces, by link) one report. */
        void saveReport(Kept kept);

        /** Keeps nothing and loses nothing. The default for callers that did not ask for persistence. */
        static Reports none() {
            // An empty list on read and a silent discard on save, so restore loads nothing and
            // keep never fails.
            return new Reports() {
                @Override
                public List<Kept> reports() {
                    return List.of();
                }

                @Override
                public void saveReport(Kept kept) {
                }
            };
        }
    }

    /** A verified report and the moment it was verified. {@code restored} marks one read from disk. */
    private record Received(JsonNode report, Instant at, boolean restored) {
    }

    private final Clock clock;
    private final Supplier<Collection<Source>> sources;
    private final Supplier<ObjectNode> local;
    private final Duration staleAfter;
    private final Duration unreachableAfter;

    /**
     * Last verified report per link id, restored or polled. It is concurrent because the poller
     * writes while request threads build tables. Entries are replaced here but never removed, so a
     * link that leaves the sources is simply no longer looked up.
     */
    private final Map<UUID, Received> received = new ConcurrentHashMap<>();
    /**
     * Last fetch or verification failure per link. It is cleared only by a later verified report,
     * so an entry can show an older verified report alongside a newer error.
     */
    private final Map<UUID, String> errors = new ConcurrentHashMap<>();
    private final Reports reports;
    /**
     * Non-null while a poller has been started and not closed; both start and close synchronize on
     * this instance.
     */
    private volatile Thread poller;

    /**
     * @param sources the links to map; read once per poll, so a released link drops out by itself
     * @param local   this gateway's own inventory, freshly built on every call
     */
    public FleetInventory(Clock clock, Supplier<Collection<Source>> sources, Supplier<ObjectNode> local,
                          Duration staleAfter, Duration unreachableAfter) {
        this(clock, sources, local, staleAfter, unreachableAfter, Reports.none());
    }

    /** Default thresholds, no persistence. Started explicitly with {@link #start(Duration)}. */
    public FleetInventory(Clock clock, Supplier<Collection<Source>> sources, Supplier<ObjectNode> local) {
        this(clock, sources, local, STALE_AFTER, UNREACHABLE_AFTER);
    }

    /** Default thresholds, with kept reports restored from and saved to {@code reports}. */
    public FleetInventory(Clock clock, Supplier<Collection<Source>> sources, Supplier<ObjectNode> local,
                          Reports reports) {
        this(clock, sources, local, STALE_AFTER, UNREACHABLE_AFTER, reports);
    }

    /**
     * @param reports where verified reports are kept between restarts; {@link Reports#none()} keeps
     *                nothing. A restored report is never shown as {@link Freshness#LIVE} until a poll
     *                verifies one again; it is {@link Freshness#STALE} or, once older than
     *                {@code unreachableAfter}, {@link Freshness#UNREACHABLE}.
     */
    public FleetInventory(Clock clock, Supplier<Collection<Source>> sources, Supplier<ObjectNode> local,
                          Duration staleAfter, Duration unreachableAfter, Reports reports) {
        this.clock = Objects.requireNonNull(clock);
        this.sources = Objects.requireNonNull(sources);
        this.local = Objects.requireNonNull(local);
        this.staleAfter = Objects.requireNonNull(staleAfter);
        this.unreachableAfter = Objects.requireNonNull(unreachableAfter);
        this.reports = Objects.requireNonNull(reports);
        // Runs after every field is set, so the received map holds kept reports before any poll or
        // inventory call can read it.
        restore();
    }

    /**
     * Loads the kept reports, marked as restored. A failure to read them is logged and leaves the
     * inventory running.
     */
    private void restore() {
        try {
            for (Kept kept : reports.reports()) {
                // Flagged as restored, so remoteEntry caps it at STALE even while its receivedAt
                // is still within staleAfter.
                received.put(kept.linkId(), new Received(kept.report(), kept.receivedAt(), true));
            }
        } catch (RuntimeException ex) {
            // Entries already put before the failure stay in the map.
            LOG.log(System.Logger.Level.WARNING, "Kept fleet reports could not be read", ex);
        }
    }

    /**
     * How fresh a report received at {@code receivedAt} is, judged at {@code now} and while the
     * link is {@code connected}. Pure so the bands can be verified without two clocks.
     */
    public static Freshness freshness(boolean connected, Instant receivedAt, Instant now,
                                      Duration staleAfter, Duration unreachableAfter) {
        if (receivedAt == null) {
            return Freshness.UNREACHABLE;
        }
        // Example with the defaults 90 s and 15 min: received at 10:00:00 and judged at 10:01:00,
        // the age is 60 s, which is LIVE if connected and STALE if not. At 10:01:31 the age is 91
        // s, STALE either way; at 10:15:01 it is UNREACHABLE. A receivedAt later than now gives a
        // negative age, which is LIVE if connected.
        Duration age = Duration.between(receivedAt, now);
        // Checked before the connection state, so a disconnected link still becomes UNREACHABLE
        // once old enough.
        if (age.compareTo(unreachableAfter) > 0) {
            return Freshness.UNREACHABLE;
        }
        if (!connected || age.compareTo(staleAfter) > 0) {
            return Freshness.STALE;
        }
        return Freshness.LIVE;
    }

    // ---------------- polling ----------------

    /**
     * One round: every connected link is asked for its report, and the answer is verified with
     * {@link SiteReport#verify} before another site's data is believed.
     */
    public void poll() {
        // The supplier is read once per round, so links added or released between rounds are
        // picked up by themselves. A disconnected link keeps its last report, which ages through
        // STALE to UNREACHABLE.
        for (Source source : sources.get()) {
            if (!source.connected()) {
                continue;
            }
            poll(source);
        }
    }

    private void poll(Source source) {
        JsonNode envelope;
        try {
            // A runtime failure from one link's fetch is caught here, so the round goes on with
            // the other links.
            envelope = source.fetch().get();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.DEBUG, "Fleet report of " + source.name() + " not read", ex);
            // The link's previous verified report, if any, stays in received.
            errors.put(source.linkId(), "The report could not be read: " + ex.getMessage());
            return;
        }
        // Only verified.report(), not the raw envelope, is stored below.
        SiteReport.Verified verified = SiteReport.verify(envelope, source.peerFingerprint());
        if (!verified.ok()) {
            // A refused report replaces nothing; only the error is recorded.
            LOG.log(System.Logger.Level.WARNING, "Fleet report of " + source.name() + " refused: "
                    + verified.error());
            errors.put(source.linkId(), "Report refused: " + verified.error());
            return;
        }
        // Stamped with this process's clock, not the peer's reportedAt, so freshness is the
        // observer's. The same instant goes both to memory and to the kept copy.
        Instant at = clock.instant();
        // restored=false replaces any restored copy for this link and lets the entry become LIVE.
        received.put(source.linkId(), new Received(verified.report(), at, false));
        errors.remove(source.linkId());
        // Persisted only after the in-memory update, so a failing save still leaves the map
        // current.
        keep(new Kept(source.linkId(), verified.report(), at));
    }

    /** Best effort: a kept copy that did not write is only logged. */
    private void keep(Kept kept) {
        try {
            reports.saveReport(kept);
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Fleet report not kept", ex);
        }
    }

    /** Starts polling on a virtual thread, every {@code every}. Idempotent. */
    public synchronized void start(Duration every) {
        // A second start, even with a different interval, is ignored while a poller exists.
        if (poller != null) {
            return;
        }
        // A virtual thread carries the blocking fetches and sleeps without holding a platform
        // thread.
        poller = Thread.ofVirtual().name("scadaops-fleet-inventory").start(() -> loop(every));
    }

    private void loop(Duration every) {
        // The interrupt flag is checked before each round, which is how close stops the loop.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // A runtime failure in a round is logged, and the loop carries on to its sleep.
                poll();
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.WARNING, "Fleet inventory poll failed", ex);
            }
            try {
                // A fixed pause after each round, so rounds start every interval plus the round's
                // own duration.
                Thread.sleep(every);
            } catch (InterruptedException ex) {
                // An interrupt during the sleep ends the thread at once.
                return;
            }
        }
    }

    @Override
    public synchronized void close() {
        if (poller != null) {
            // An interrupt that lands during a round takes effect at the next sleep, so the
            // current round still finishes.
            poller.interrupt();
        }
        // Clearing the reference lets a later start begin a new poller.
        poller = null;
    }

    // ---------------- the map ----------------

    /** The whole table, self first, then every remote site by name. */
    public ObjectNode inventory() {
        // One instant for the whole table, so every entry's age and band are judged at the same
        // moment.
        Instant now = clock.instant();
        ObjectNode node = WireJson.object();
        node.put("checkedAt", now.toString());
        node.put("staleAfterMs", staleAfter.toMillis());
        node.put("unreachableAfterMs", unreachableAfter.toMillis());
        ArrayNode gateways = node.putArray("gateways");
        for (ObjectNode entry : entries(now)) {
            gateways.add(entry);
        }
        return node;
    }

    /** One entry, matched by gateway id or by link id. */
    public Optional<ObjectNode> entry(String id) {
        // Rebuilds the full table and returns the first match, with the local entry tried first.
        // id must not be null, as equals is called on it.
        for (ObjectNode entry : entries(clock.instant())) {
            if (!id.equals(entry.path("gatewayId").asText()) && !id.equals(entry.path("linkId").asText())) {
                continue;
            }
            return Optional.of(entry);
        }
        return Optional.empty();
    }

    private List<ObjectNode> entries(Instant now) {
        List<ObjectNode> entries = new ArrayList<>();
        entries.add(localEntry(now));
        // Copied before sorting so the supplier's collection is not reordered; entries are sorted
        // by link name, ignoring case.
        List<Source> current = new ArrayList<>(sources.get());
        current.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        for (Source source : current) {
            entries.add(remoteEntry(source, now));
        }
        return entries;
    }

    private ObjectNode localEntry(Instant now) {
        ObjectNode entry = WireJson.object();
        // Built fresh on every call; only selected fields are copied into the entry.
        ObjectNode report = local.get();
        copyReport(entry, report);
        entry.put("local", true);
        entry.putNull("linkId");
        entry.putNull("linkName");
        entry.putNull("linkState");
        // A gateway's own report is always live: it was built just now.
        entry.put("lastSeen", now.toString());
        // The age is 0 because lastSeen is this table's own now.
        entry.put("ageMs", 0);
        entry.put("freshness", Freshness.LIVE.name());
        entry.put("verified", true);
        entry.putNull("lastError");
        liveHealth(entry, true, now);
        return entry;
    }

    private ObjectNode remoteEntry(Source source, Instant now) {
        ObjectNode entry = WireJson.object();
        // null when no report was ever received or restored for this link.
        Received last = received.get(source.linkId());
        if (last != null) {
            copyReport(entry, last.report());
        } else {
            // Sets the same keys that copyReport fills, as null, so every entry has one shape;
            // modules is an empty array.
            entry.putNull("gatewayId");
            entry.putNull("name");
            entry.putNull("environment");
            entry.putNull("version");
            entry.putNull("reportedAt");
            entry.putArray("modules");
            entry.putNull("health");
        }
        entry.put("local", false);
        entry.put("linkId", source.linkId().toString());
        entry.put("linkName", source.name());
        entry.put("linkState", source.state());

        // A link with no report gets a null receivedAt and so rates UNREACHABLE.
        Freshness freshness = freshness(source.connected(), last == null ? null : last.at(), now,
                staleAfter, unreachableAfter);
        // A kept report is never LIVE: nothing has reached this process yet to say it is current.
        if (freshness == Freshness.LIVE && last.restored()) {
            // A LIVE rating needs a non-null receivedAt, so last is never null when
            // last.restored() is read.
            freshness = Freshness.STALE;
        }
        if (last == null) {
            entry.putNull("lastSeen");
            entry.putNull("ageMs");
        } else {
            entry.put("lastSeen", last.at().toString());
            // Example: last.at 10:00:00 and now 10:00:45 give ageMs 45000.
            entry.put("ageMs", Duration.between(last.at(), now).toMillis());
        }
        entry.put("freshness", freshness.name());
        // True whenever a report is held, including a restored one, even if lastError is also set.
        entry.put("verified", last != null);
        String error = errors.get(source.linkId());
        if (error == null) {
            entry.putNull("lastError");
        } else {
            entry.put("lastError", error);
        }
        // Only a LIVE entry has its health marked live.
        liveHealth(entry, freshness == Freshness.LIVE, now);
        return entry;
    }

    /** The fleet-relevant slice of the report, copied so the entry owns its nodes. */
    private static void copyReport(ObjectNode entry, JsonNode report) {
        // A missing field becomes a JSON null through asText(null).
        entry.put("gatewayId", report.path("gatewayId").asText(null));
        entry.put("name", report.path("name").asText(null));
        // Deep copies keep the stored report unchanged when liveHealth later adds live and ageMs
        // to the entry's health.
        entry.set("environment", report.path("environment").deepCopy());
        entry.put("version", report.path("version").asText(null));
        entry.put("reportedAt", report.path("reportedAt").asText(null));
        entry.set("modules", report.path("modules").deepCopy());
        entry.set("health", report.path("health").deepCopy());
    }

    /**
     * Marks the entry's health object with {@code live}, whether the entry counts as current, and
     * {@code ageMs}, the age of the health's {@code checkedAt} at {@code now} (null when missing or
     * unreadable).
     */
    private static void liveHealth(ObjectNode entry, boolean live, Instant now) {
        // A missing or non-object health is left as it is.
        if (!(entry.path("health").isObject())) {
            return;
        }
        ObjectNode health = (ObjectNode) entry.get("health");
        health.put("live", live);
        String checkedAt = health.path("checkedAt").asText(null);
        if (checkedAt == null) {
            health.putNull("ageMs");
            return;
        }
        try {
            // Example: checkedAt 10:00:00Z and now 10:00:45Z give 45000; a checkedAt in the future
            // gives a negative value.
            health.put("ageMs", Duration.between(Instant.parse(checkedAt), now).toMillis());
        } catch (RuntimeException ex) {
            // An unparsable checkedAt gives null rather than failing the whole table.
            health.putNull("ageMs");
        }
    }
}
