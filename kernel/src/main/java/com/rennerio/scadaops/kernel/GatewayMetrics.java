/*
 * Builds a flat, sorted map of slash-separated metric paths under the Gateway, Devices, Databases
 * and Gateway Network roots and serves it through SystemMetrics. Every call to metrics or sample
 * rebuilds the whole map. Host figures come from the Machine; the rest comes from the bound
 * Sources, the session counter and the network-link supplier. Device lists, database lists and
 * disk space go through Cached, so repeated calls within a TTL share one read. A source that
 * throws is logged at DEBUG, and its paths stay listed without a value, so metrics still shows
 * them while sample leaves them out.
 */
package com.rennerio.scadaops.kernel;

import com.rennerio.scadaops.sdk.ExtensionDescriptor;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SystemMetrics;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * The gateway's own health, published through the SDK's {@code SystemMetrics}
 * contract.
 *
 * <h2>One tree</h2>
 * {@code Gateway} is the host itself: its name, version, times, performance,
 * redundancy, sessions and health checks. {@code Devices}, {@code Databases}
 * and {@code Gateway Network} are separate roots.
 *
 * <h2>Polling is on demand</h2>
 * {@link #sample} reads the sources when it is called. Slow sources are cached
 * for a short time.
 */
public final class GatewayMetrics implements SystemMetrics {
    /**
     * Source failures are logged at DEBUG only, because a failed read surfaces as a missing value
     * rather than as an error to the caller.
     */
    private static final System.Logger LOG = System.getLogger(GatewayMetrics.class.getName());

    /** The service this answers to. */
    public static final ServiceKey<SystemMetrics> KEY = new ServiceKey<>(
            SERVICE,
            SystemMetrics.class,
            READ);

    /** What the kernel holds itself out as for this service. */
    public static final ExtensionDescriptor DESCRIPTOR = new ExtensionDescriptor(
            SERVICE,
            FAMILY,
            "1.0",
            CanonicalJson.sha256("{}".getBytes(StandardCharsets.UTF_8)),
            Set.of(READ));

    /** How long a device list is reused. */
    static final Duration DEVICES_TTL = Duration.ofSeconds(2);
    /** How long a database list is reused. */
    static final Duration DATABASES_TTL = Duration.ofSeconds(5);
    /** How long a disk space reading is reused. */
    static final Duration DISK_TTL = Duration.ofSeconds(10);

    private final Clock clock;
    /**
     * Fixed at construction; StartTime and UptimeSeconds both derive from it.
     */
    private final Instant startedAt;
    private final String version;
    private final Machine machine;
    /**
     * Each Cached keeps its last answer and when it was read; see Cached.get for how a failed
     * refresh is reported.
     */
    private final Cached<List<Device>> devices;
    private final Cached<List<Database>> databases;
    private final Cached<Long> disk;

    /** One device connection. */
    public record Device(String name, String status, boolean enabled) {}

    /** One configured database. */
    public record Database(String name, String status) {}

    /** One health check. {@code status} is OK, WARNING or PROBLEM. */
    public record Check(String id, String status) {}

    /**
     * The parts owned by other subsystems, bound after construction.
     */
    public interface Sources {
        /**
         * These defaults describe a gateway with nothing bound: role Independent, no peer and
         * empty lists, so every list-driven subtree is simply absent.
         */
        default String redundancyRole() { return "Independent"; }
        default boolean peerConnected() { return false; }

        default List<Check> health() { return List.of(); }
        default List<Device> devices() { return List.of(); }
        default List<Database> databases() { return List.of(); }
    }

    /**
     * What the host is asked about itself.
     */
    public interface Machine {
        /** This host's name. */
        String systemName();
        /** CPU load between 0 and 1, or negative when the host will not say. */
        double cpu();
        /** Heap in use. */
        long memoryUsed();
        /** The most this process may have. */
        long memoryMax();
        /** Live threads, daemons included. */
        int threads();
        /** Usable space on the home volume. Throws when it cannot be asked. */
        long diskFree() throws IOException;
    }

    /**
     * Pairs a path's metadata with its value; the value is null when the source failed or gave
     * nothing, and such entries reach metrics but not sample.
     */
    private record Entry(SystemMetrics.Metric metric, TypedValue value) {}

    /**
     * Volatile so a bind from another thread is seen by the next build; the initial instance uses
     * every default.
     */
    private volatile Sources sources = new Sources() {};
    /**
     * Until sessions is called, the count is zero.
     */
    private volatile IntSupplier sessions = () -> 0;

    /** Wired to the host the gateway is running on. */
    public GatewayMetrics(Clock clock, Instant startedAt, String version, Path home) {
        // Uses the JVM-backed Machine for home and the default TTLs of 2, 5 and 10 seconds.
        this(clock, startedAt, version, jvm(home), DEVICES_TTL, DATABASES_TTL, DISK_TTL);
    }

    /**
     * Package-private so a Machine and TTLs can be supplied directly; a zero TTL makes each cache
     * re-read on every call.
     */
    GatewayMetrics(
            Clock clock,
            Instant startedAt,
            String version,
            Machine machine,
            Duration devicesTtl,
            Duration databasesTtl,
            Duration diskTtl) {
        this.clock = Objects.requireNonNull(clock);
        this.startedAt = Objects.requireNonNull(startedAt);
        this.version = Objects.requireNonNull(version);
        this.machine = Objects.requireNonNull(machine);
        // The lambdas read the volatile sources field at refresh time, so a later bind takes
        // effect on the next refresh without rebuilding the caches.
        this.devices = new Cached<>(clock, devicesTtl, () -> sources.devices(), "device connections");
        this.databases = new Cached<>(clock, databasesTtl, () -> sources.databases(), "databases");
        // diskFree rethrows IOException unchecked so that Cached's RuntimeException handler sees
        // it.
        this.disk = new Cached<>(clock, diskTtl, this::diskFree, "disk space");
    }

    /**
     * Points the server-owned paths at the subsystems that know them.
     */
    public void bind(Sources sources) { this.sources = Objects.requireNonNull(sources); }

    /** Rebinds how many sessions are open at this moment. */
    public void sessions(IntSupplier count) { this.sessions = Objects.requireNonNull(count); }

    /** One configured gateway peer. */
    public record NetworkLink(String name, String state, Long roundTripMs) {}

    /**
     * Defaults to an empty list, so no Gateway Network paths appear until links are bound.
     */
    private volatile Supplier<List<NetworkLink>> networkLinks = List::of;

    /** Rebinds where the gateway-link figures come from. */
    public void networkLinks(Supplier<List<NetworkLink>> links) {
        this.networkLinks = Objects.requireNonNull(links);
    }

    public String systemName() { return machine.systemName(); }

    @Override
    public List<SystemMetrics.Metric> metrics(Invocation invocation) {
        // Builds every entry, reading all sources including their values, and keeps only the
        // metadata in path order.
        return entries().values().stream().map(Entry::metric).toList();
    }

    @Override
    public SystemMetrics.Sample sample(Invocation invocation) {
        // TreeMap keeps the sample keys sorted; entries without a value are dropped.
        Map<String, TypedValue> values = new TreeMap<>();
        entries().forEach((path, entry) -> {
            if (entry.value() != null) {
                values.put(path, entry.value());
            }
        });
        // The timestamp is taken once the map is built, so a cached value may be older than it by
        // up to its TTL.
        return new SystemMetrics.Sample(clock.instant(), values);
    }

    /**
     * Every path with its metadata, whether or not it has a value.
     *
     * <p>A path whose value is unavailable stays listed with no value, so the
     * metric list shows it even when a sample leaves it out.
     */
    private TreeMap<String, Entry> entries() {
        // Build order matters: put stops adding at 2000 entries, so the fixed Gateway paths come
        // first, and the Devices, Databases and Gateway Network subtrees are the ones cut when the
        // cap is reached.
        TreeMap<String, Entry> out = new TreeMap<>();
        gateway(out);
        performance(out);
        redundancy(out);
        // Sessions is the one source whose failure yields zero instead of a missing value; see
        // sessionCount.
        put(out, "Gateway/Sessions/Count", int32(sessionCount()), null, "Open web sessions");
        health(out);
        devices(out);
        databases(out);
        network(out);
        return out;
    }

    private void network(TreeMap<String, Entry> out) {
        // A throwing supplier or a null list leaves this subtree empty without affecting the rest
        // of the map.
        List<NetworkLink> links = attempt(() -> networkLinks.get(), "gateway network");
        // Names are made unique per build, so two links both named Plant become Plant and Plant
        // (2).
        Set<String> used = new HashSet<>();
        for (NetworkLink link : links == null ? List.<NetworkLink>of() : links) {
            String base = "Gateway Network/" + unique(used, clean(link.name())) + "/";
            // Connected is true only for the exact state CONNECTED; a null state gives false.
            put(out, base + "Connected", bool("CONNECTED".equals(link.state())), TypedValue.Kind.BOOLEAN, null,
                    "Whether the gateway link is connected");
            // Without a round trip, the path is still listed as INT64 but carries no value.
            put(out, base + "RoundTripMs",
                    link.roundTripMs() == null ? null : int64(link.roundTripMs()), TypedValue.Kind.INT64, "ms",
                    "The last ping round trip of the gateway link");
            put(out, base + "State", text(link.state()), TypedValue.Kind.STRING, null,
                    "CONNECTING, CONNECTED, DISCONNECTED, PENDING_APPROVAL, DENIED, INCOMPATIBLE, PEER_KEY_MISMATCH or DISABLED");
        }
    }

    private void gateway(TreeMap<String, Entry> out) {
        // Read once so that CurrentDateTime and UptimeSeconds agree.
        Instant now = clock.instant();
        put(out, "Gateway/SystemName", text(machine.systemName()), null, "The gateway host's name");
        put(out, "Gateway/Version", text(version), null, "The gateway version");
        put(out, "Gateway/CurrentDateTime", time(now), null, "The gateway's current time");
        put(out, "Gateway/StartTime", time(startedAt), null, "When the gateway started");
        // A clock set backwards would give a negative uptime; it is clamped
        // to zero.
        long uptime = Math.max(0, Duration.between(startedAt, now).toSeconds());
        // Duration.toSeconds truncates, so 90.9 seconds after start reports 90.
        put(out, "Gateway/UptimeSeconds", int64(uptime), "s", "Seconds since the gateway started");
    }

    private void performance(TreeMap<String, Entry> out) {
        // A negative or NaN reading means the host gave none, and the path is listed without a
        // value; readings above 1 are clamped, so 1.03 reports 1.0.
        double cpu = machine.cpu();
        put(out, "Gateway/Performance/CPU Usage",
                cpu < 0 || Double.isNaN(cpu) ? null : float64(Math.min(1, cpu)),
                TypedValue.Kind.FLOAT64,
                null,
                "CPU load of the gateway host, 0 to 1");
        put(out,
                "Gateway/Performance/Memory Usage",
                int64(machine.memoryUsed()),
                "bytes",
                "Java heap in use");
        put(out,
                "Gateway/Performance/Max Memory",
                int64(machine.memoryMax()),
                "bytes",
                "Largest Java heap the gateway may use");

        // Only a fresh reading is published; after a failed refresh, the cache still holds the old
        // number but the path shows no value until a refresh succeeds.
        Cached.Known<Long> space = disk.get();
        Long free = space.fresh() ? space.value() : null;
        put(out,
                "Gateway/Performance/Disk Free",
                free == null ? null : int64(free),
                TypedValue.Kind.INT64,
                "bytes",
                "Usable space on the gateway home volume");
        put(out, "Gateway/Performance/Threads", int32(machine.threads()), null, "Live JVM threads");
    }

    private void redundancy(TreeMap<String, Entry> out) {
        // Read once so both redundancy values come from the same Sources even if bind runs in
        // between.
        Sources current = sources;
        // A throw from either source empties only that path; the other is still filled.
        put(out, "Gateway/Redundancy/Role",
                attempt(() -> text(current.redundancyRole()), "redundancy role"),
                TypedValue.Kind.STRING, null, "Independent, Active or Standby");
        put(out, "Gateway/Redundancy/Peer Connected",
                attempt(() -> bool(current.peerConnected()), "redundancy peer"),
                TypedValue.Kind.BOOLEAN, null,
                "Whether the other node of a redundant pair is connected");
    }

    private void health(TreeMap<String, Entry> out) {
        // A throw or a null list leaves Problems listed without a value and produces no per-check
        // paths.
        List<Check> checks = attempt(() -> sources.health(), "health checks");
        int problems = 0;
        Set<String> used = new HashSet<>();
        for (Check check : checks == null ? List.<Check>of() : checks) {
            // Any status other than exactly OK counts, so OK, WARNING and PROBLEM give two
            // problems, and a null status counts too.
            if (!"OK".equals(check.status())) {
                problems++;
            }
            // Each check gets its own subtree.
            String name = unique(used, clean(check.id()));
            // The doc text uses the raw id while the path uses the cleaned, numbered one, so an id
            // a/b appears as a-b in the path.
            put(out, "Gateway/Health/" + name + "/Status", text(check.status()), null,
                    "Health check " + check.id() + ": OK, WARNING or PROBLEM");
        }
        put(out, "Gateway/Health/Problems",
                checks == null ? null : int32(problems), TypedValue.Kind.INT32, null,
                "Health checks that are not OK");
    }

    private void devices(TreeMap<String, Entry> out) {
        // A stale result still carries its last list, so paths stay listed with null values after
        // a failed refresh; before any successful read the list is null and no device paths
        // appear.
        Cached.Known<List<Device>> known = devices.get();
        Set<String> used = new HashSet<>();
        for (Device device : known.value() == null ? List.<Device>of() : known.value()) {
            String base = "Devices/" + unique(used, clean(device.name())) + "/";
            // Freshness belongs to the whole list, so every device's values are present or absent
            // together.
            boolean fresh = known.fresh();
            put(out, base + "Status",
                    fresh ? text(device.status()) : null,
                    TypedValue.Kind.STRING, null, "Connection health");
            put(out, base + "Connected",
                    fresh ? bool(connected(device.status())) : null,
                    TypedValue.Kind.BOOLEAN, null,
                    "Whether the connection is connected");
            put(out, base + "Enabled",
                    fresh ? bool(device.enabled()) : null,
                    TypedValue.Kind.BOOLEAN, null, "Whether the connection is enabled");
        }
    }

    private void databases(TreeMap<String, Entry> out) {
        // Same stale handling as devices, with a five-second TTL by default.
        Cached.Known<List<Database>> known = databases.get();
        Set<String> used = new HashSet<>();
        for (Database database : known.value() == null ? List.<Database>of() : known.value()) {
            String base = "Databases/" + unique(used, clean(database.name())) + "/";
            boolean fresh = known.fresh();
            put(out, base + "Status",
                    fresh ? text(database.status()) : null,
                    TypedValue.Kind.STRING, null,
                    "CONNECTED, DEGRADED, DISCONNECTED, DISABLED or UNKNOWN");
            put(out, base + "Connected",
                    fresh ? bool(connected(database.status())) : null,
                    TypedValue.Kind.BOOLEAN, null,
                    "Whether the database is connected");
        }
    }

    /** Degraded still counts as connected. */
    static boolean connected(String status) {
        // Exact, case-sensitive matches; null or any other text is not connected.
        return "CONNECTED".equals(status) || "DEGRADED".equals(status);
    }

    /**
     * On failure this reports zero sessions rather than a missing value, so Sessions/Count always
     * has a value.
     */
    private int sessionCount() {
        try {
            return sessions.getAsInt();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.DEBUG, "Session count unavailable", ex);
            return 0;
        }
    }

    /**
     * Boxed so Cached can hold it; wrapping the IOException lets Cached treat an IO failure like
     * any other failed refresh.
     */
    private Long diskFree() {
        try {
            return machine.diskFree();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Only RuntimeException is caught; an Error still propagates out of the whole build.
     */
    private static <T> T attempt(Supplier<T> source, String what) {
        try {
            return source.get();
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.DEBUG, "System metric source failed: " + what, ex);
            return null;
        }
    }

    /**
     * A name made safe for {@code /} separated paths.
     *
     * <p>A path component containing the separator would silently become a
     * subtree of its own. Long names are cut to 128 characters.
     */
    static String clean(String name) {
        // Every slash becomes a hyphen before trimming, so " a/b " becomes "a-b"; null is treated
        // as empty.
        String cleaned = name == null ? "" : name.replace('/', '-').strip();
        if (cleaned.length() > 128) {
            // Stripping again after the cut removes whitespace exposed by it, so the result can be
            // shorter than 128.
            cleaned = cleaned.substring(0, 128).strip();
        }
        // An empty result becomes "-" so no path gets an empty component; several blank names then
        // collide and are numbered by unique.
        return cleaned.isEmpty() ? "-" : cleaned;
    }

    /**
     * Makes a component unique without changing the paths nobody else shares.
     *
     * <p>Only the collisions are numbered, so a name seen once keeps its path.
     */
    static String unique(Set<String> used, String name) {
        String candidate = name;
        int n = 2;
        // Set.add returns false for a taken name, and numbering starts at 2: three Pump entries
        // become Pump, Pump (2) and Pump (3), and a literal Pump (2) seen earlier pushes the next
        // Pump on to Pump (3).
        while (!used.add(candidate)) {
            candidate = name + " (" + n + ")";
            n++;
        }
        return candidate;
    }

    /**
     * Takes the type from the value itself; every call site here passes a non-null value, and a
     * possibly missing value must use the overload with an explicit type.
     */
    private static void put(
            TreeMap<String, Entry> out,
            String path,
            TypedValue value,
            String unit,
            String doc) {
        put(out, path, value, value.type(), unit, doc);
    }

    private static void put(
            TreeMap<String, Entry> out,
            String path,
            TypedValue value,
            TypedValue.Kind type,
            String unit,
            String doc) {
        // Once 2000 entries exist, every later put is dropped silently, even one that would
        // replace an existing path.
        if (out.size() >= 2000) {
            return;
        }
        out.put(path, new Entry(new SystemMetrics.Metric(path, type, unit, doc), value));
    }

    private static TypedValue text(String value) {
        // A null string is published as empty text, so text never yields a missing value.
        return new TypedValue(TypedValue.Kind.STRING, value == null ? "" : value);
    }

    private static TypedValue time(Instant value) {
        return new TypedValue(TypedValue.Kind.TIMESTAMP, value);
    }

    private static TypedValue int64(long value) {
        // Both integer widths are carried as BigInteger; only the Kind tells INT32 from INT64.
        return new TypedValue(TypedValue.Kind.INT64, BigInteger.valueOf(value));
    }

    private static TypedValue int32(int value) {
        return new TypedValue(TypedValue.Kind.INT32, BigInteger.valueOf(value));
    }

    private static TypedValue float64(double value) {
        return new TypedValue(TypedValue.Kind.FLOAT64, value);
    }

    private static TypedValue bool(boolean value) {
        return new TypedValue(TypedValue.Kind.BOOLEAN, value);
    }

    /**
     * The running JVM and its host.
     *
     * <p>The host name is looked up once and kept.
     */
    private static Machine jvm(Path home) {
        return new Machine() {
            // Volatile so the found name is visible to other threads; two first callers may both
            // look it up, and the last write wins.
            private volatile String name;
            @Override public String systemName() {
                String known = name;
                if (known != null) {
                    return known;
                }
                try {
                    known = InetAddress.getLocalHost().getHostName();
                } catch (IOException ex) {
                    LOG.log(System.Logger.Level.DEBUG, "Host name unavailable", ex);
                    // The fallback is stored as well, so a failed lookup is not retried.
                    known = "scadaops";
                }
                name = known;
                return known;
            }

            @Override public double cpu() {
                // getCpuLoad exists only on the com.sun.management variant; otherwise -1 is
                // returned, which performance publishes as no value.
                if (ManagementFactory.getOperatingSystemMXBean()
                        instanceof OperatingSystemMXBean os) {
                    return os.getCpuLoad();
                }
                return -1;
            }

            @Override public long memoryUsed() {
                return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
            }

            @Override public long memoryMax() {
                long max = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
                // getMax is -1 when no heap limit is defined, and Runtime.maxMemory is used
                // instead.
                return max < 0 ? Runtime.getRuntime().maxMemory() : max;
            }

            @Override public int threads() {
                return ManagementFactory.getThreadMXBean().getThreadCount();
            }

            @Override public long diskFree() throws IOException {
                // Asks the file store holding home; an IOException reaches Cached through the
                // outer diskFree's unchecked wrapper.
                return Files.getFileStore(home).getUsableSpace();
            }
        };
    }

    /**
     * One expensive read, shared.
     *
     * <p>A failed refresh keeps the previous answer, marked as not fresh.
     */
    private static final class Cached<T> {
        /**
         * fresh is true only when value came from a read attempt that succeeded; value stays null
         * until the first success.
         */
        record Known<T>(T value, boolean fresh) {}

        private final Clock clock;
        private final Duration ttl;
        private final Supplier<T> source;
        private final String what;
        /**
         * Starts empty and not fresh, which every caller treats as having no data.
         */
        private Known<T> known = new Known<>(null, false);
        private Instant readAt;

        Cached(Clock clock, Duration ttl, Supplier<T> source, String what) {
            this.clock = clock;
            this.ttl = ttl;
            this.source = source;
            this.what = what;
        }

        /**
         * Synchronized so concurrent builds share one refresh; other callers wait while a slow
         * source runs.
         */
        synchronized Known<T> get() {
            Instant now = clock.instant();
            // Reuses the last answer, stale or not, until ttl has passed since the last attempt:
            // with a 2 s ttl, an attempt at 10.0 s serves every call until 12.0 s, and a zero ttl
            // re-reads every time.
            if (readAt != null && now.isBefore(readAt.plus(ttl)) && !ttl.isZero()) {
                return known;
            }
            // Set before the read, so a failing source is retried only after a full ttl, not on
            // every call.
            readAt = now;
            try {
                // A null from the source counts as a fresh answer with no data.
                known = new Known<>(source.get(), true);
            } catch (RuntimeException ex) {
                LOG.log(System.Logger.Level.DEBUG, "System metric source failed: " + what, ex);
                // Keep the last value, but mark it stale.
                known = new Known<>(known.value(), false);
            }
            return known;
        }
    }
}
