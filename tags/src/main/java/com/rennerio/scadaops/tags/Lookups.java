/*
 * Keeps lookup maps, which are named key-value tables that formulas read through the lookup and
 * lookupAge functions. A ResourceWatcher parses each resource body into a LookupDef and publishes
 * immutable name and id maps under a lock, so reads never block. For query-fed maps, a scheduled
 * pass runs each due query on its own thread and stores the rows in a Cache per resource id. A
 * read finds the map by name, applies the stale policy to that cache, then falls back in turn to
 * the call's third argument, the map's default, and its missing policy.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.ResourceRevision;
import com.rennerio.scadaops.sdk.ResourceWatcher;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.expressions.FunctionFailure;
import com.rennerio.scadaops.sdk.expressions.FunctionType;
import com.rennerio.scadaops.sdk.sql.SqlService;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The tag app's lookup maps. A lookup resource holds a key-value map; the
 * {@code lookup} formula function reads entries by key. Fixed entries live in
 * the resource; a query-fed map keeps its entries in memory and loads them from
 * a SQL query.
 */
final class Lookups {

    /**
     * How call answers an absent key when neither a fallback argument nor a default is present:
     * NULL returns a null value, and ERROR throws a FunctionFailure.
     */
    enum Missing { NULL, ERROR }

    /**
     * What a read does once a query map's last successful load is older than maxAgeSeconds: USE
     * keeps serving those entries, MISSING serves an empty map, and ERROR fails the call.
     */
    enum Stale { USE, MISSING, ERROR }

    /**
     * A null keyColumn or valueColumn selects the first or second result column, and a
     * maxAgeSeconds of 0 turns the stale check off.
     */
    record Query(UUID queryId, String keyColumn, String valueColumn,
            Map<String, Object> params, int refreshSeconds, int maxAgeSeconds, Stale stale) {
    }

    /**
     * A parsed lookup body. {@code entries} carries the fixed map for a static
     * map; for a query-fed one the read path swaps in the cached load.
     */
    record LookupDef(String name, String description, boolean caseSensitive,
            Missing missing, Object fallback, Map<String, Object> entries, Query query) {

        /**
         * Keys are stored folded when the map ignores case, so the lookup key must be folded the
         * same way; for example "PUMP" finds the key "pump".
         */
        Object get(String key) {
            return entries.get(caseSensitive ? key : fold(key));
        }

        /**
         * Keeps every setting and swaps only the entries, which is how effective serves cached
         * query rows without changing the published definition.
         */
        LookupDef with(Map<String, Object> loaded) {
            return new LookupDef(name, description, caseSensitive, missing, fallback, loaded, query);
        }
    }

    /**
     * A query map's live cache: the loaded entries, the outcome of the last try and the definition
     * it was tried under.
     */
    record Cache(Map<String, Object> entries, Instant loadedAt, String error, Instant triedAt,
            LookupDef source) {
    }

    @FunctionalInterface
    interface QueryRunner {
        /**
         * Runs the saved query with its parameters; any RuntimeException it throws is recorded as
         * a failed load.
         */
        SqlService.QueryResult run(UUID queryId, Map<String, Object> params);
    }

    /**
     * Caps both fixed entries and query rows, so a query result that has more distinct keys fails
     * the load.
     */
    static final int MAX_ENTRIES = 10000;
    static final int MAX_KEY = 256;
    static final int MAX_TEXT = 4096;
    static final int MIN_REFRESH = 10;
    /**
     * The scheduler's delay between refresh passes; a map still loads only when its own
     * refreshSeconds has passed.
     */
    static final Duration TICK = Duration.ofSeconds(2);

    /**
     * Locale.ROOT keeps folding the same in every default locale, so parsing and reading produce
     * identical keys.
     */
    private static String fold(String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    /** Parses and validates a lookup body; a bad body fails the revision. */
    static LookupDef parse(String body) {
        try {
            Map<String, Object> json = Json.object(body);
            TagCodec.allowed(json, Set.of("name", "description", "caseSensitive", "missing",
                    "default", "entries", "source"));
            String name = TagCodec.string(json, "name", true);
            Names.check(name, "Lookup name");
            String description = TagCodec.string(json, "description", false);
            if (description != null && description.length() > 1024) {
                throw new IllegalArgumentException("description is at most 1024 characters");
            }
            // Keys are case sensitive unless the body sets caseSensitive to false.
            boolean caseSensitive = flag(json, "caseSensitive", true);
            Missing missing = Missing.NULL;
            String policy = TagCodec.string(json, "missing", false);
            if (policy != null) {
                if (!policy.equals("NULL") && !policy.equals("ERROR")) {
                    throw new IllegalArgumentException("missing must be NULL or ERROR");
                }
                missing = Missing.valueOf(policy);
            }
            // A JSON null default counts as no default, so call goes on to the missing policy.
            Object fallback = json.get("default");
            if (fallback == Json.NULL) {
                fallback = null;
            }
            if (fallback != null) {
                checkValue("default", fallback);
            }
            Map<String, Object> entries = new HashMap<>();
            // The source is parsed first because its presence decides whether entries is required:
            // a map without a query must list its entries.
            Query query = query(TagCodec.object(json, "source", false));
            Map<String, Object> raw = TagCodec.object(json, "entries", query == null);
            if (raw == null) {
                raw = Map.of();
            }
            if (raw.size() > MAX_ENTRIES) {
                throw new IllegalArgumentException("A lookup holds at most " + MAX_ENTRIES + " entries");
            }
            for (Map.Entry<String, Object> entry : raw.entrySet()) {
                String key = entry.getKey();
                if (key.isEmpty() || key.length() > MAX_KEY) {
                    throw new IllegalArgumentException("Keys are 1 to " + MAX_KEY + " characters");
                }
                checkValue("Entry " + key, entry.getValue());
                // After folding, "A" and "a" land on the same key; put returns the earlier value,
                // and because checkValue never passes null, a non-null return always means a
                // clash.
                if (entries.put(caseSensitive ? key : fold(key), entry.getValue()) != null) {
                    throw new IllegalArgumentException("Key " + key + " repeats when case is ignored");
                }
            }
            return new LookupDef(name, description, caseSensitive, missing, fallback,
                    Map.copyOf(entries), query);
        } catch (RuntimeException ex) {
            // A Failure from the codec or name checks keeps its own code; every other runtime
            // error becomes INVALID_CONFIGURATION, which fails the revision.
            if (ex instanceof Failure failure) {
                throw failure;
            }
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Invalid lookup resource: " + ex.getMessage());
        }
    }

    /**
     * Returns null when the body has no source, which marks the map as one with fixed entries.
     */
    private static Query query(Map<String, Object> json) {
        if (json == null) {
            return null;
        }
        TagCodec.allowed(json, Set.of("kind", "queryId", "keyColumn", "valueColumn",
                "params", "refreshSeconds", "maxAgeSeconds", "stale"));
        if (!"QUERY".equals(TagCodec.string(json, "kind", true))) {
            throw new IllegalArgumentException("source.kind is QUERY");
        }
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> raw = TagCodec.object(json, "params", false);
        if (raw != null) {
            for (Map.Entry<String, Object> entry : raw.entrySet()) {
                checkValue("Parameter " + entry.getKey(), entry.getValue());
                params.put(entry.getKey(), entry.getValue());
            }
        }
        // Defaults to 300 seconds; 10 to 86400 is the accepted range.
        int refresh = whole(json.get("refreshSeconds"), "source.refreshSeconds", 300);
        if (refresh < MIN_REFRESH || refresh > 86400) {
            throw new IllegalArgumentException("source.refreshSeconds is " + MIN_REFRESH + " to 86400");
        }
        // Defaults to 0, which disables the stale check in effective.
        int maxAge = whole(json.get("maxAgeSeconds"), "source.maxAgeSeconds", 0);
        if (maxAge < 0 || maxAge > 31536000) {
            throw new IllegalArgumentException("source.maxAgeSeconds is 0 to 31536000");
        }
        // The data may not expire before a reload is due; refreshSeconds 300 with maxAgeSeconds
        // 120 is rejected, while 300 and 300 pass.
        if (maxAge != 0 && maxAge < refresh) {
            throw new IllegalArgumentException("source.maxAgeSeconds must not be below refreshSeconds");
        }
        String stale = TagCodec.string(json, "stale", false);
        Stale policy = Stale.USE;
        if (stale != null) {
            try {
                policy = Stale.valueOf(stale);
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("source.stale is USE, MISSING or ERROR");
            }
        }
        return new Query(TagCodec.uuid(json, "queryId", true),
                TagCodec.string(json, "keyColumn", false),
                TagCodec.string(json, "valueColumn", false),
                Map.copyOf(params), refresh, maxAge, policy);
    }

    private static int whole(Object value, String what, int fallback) {
        if (value == null || value == Json.NULL) {
            return fallback;
        }
        try {
            // Json numbers arrive as BigDecimal; intValueExact rejects 1.5 and values outside the
            // int range, and any other type fails the cast.
            return ((BigDecimal) value).intValueExact();
        } catch (ClassCastException | ArithmeticException ex) {
            throw new IllegalArgumentException(what + " must be a whole number");
        }
    }

    private static boolean flag(Map<String, Object> json, String key, boolean fallback) {
        Object value = json.get(key);
        if (value == null || value == Json.NULL) {
            return fallback;
        }
        if (value instanceof Boolean flag) {
            return flag;
        }
        throw new IllegalArgumentException(key + " must be a boolean");
    }

    /**
     * Accepts only strings of at most MAX_TEXT characters, numbers and booleans; null, objects and
     * arrays fail.
     */
    private static void checkValue(String what, Object value) {
        if (value instanceof String text) {
            if (text.length() > MAX_TEXT) {
                throw new IllegalArgumentException(what + " is longer than " + MAX_TEXT + " characters");
            }
        } else if (!(value instanceof BigDecimal) && !(value instanceof Boolean)) {
            throw new IllegalArgumentException(what + " must be a string, number or boolean");
        }
    }

    /** Maps a stored JSON value onto the formula value space: numbers, text, booleans. */
    static TypedValue typed(Object value) {
        // A BigDecimal is narrowed to double, so digits beyond double precision are lost; any
        // other value is passed through as text.
        if (value == null) {
            return new TypedValue(TypedValue.Kind.NULL, null);
        }
        if (value instanceof Boolean flag) {
            return new TypedValue(TypedValue.Kind.BOOLEAN, flag);
        }
        if (value instanceof BigDecimal number) {
            return new TypedValue(TypedValue.Kind.FLOAT64, number.doubleValue());
        }
        return new TypedValue(TypedValue.Kind.STRING, value);
    }

    /* ----------------------------------------------------------------------- EXCHANGE */

    private final Object lock = new Object();
    /**
     * The working set, edited only while holding lock; readers never touch it and see only the
     * copies made by publish.
     */
    private final Map<UUID, LookupDef> byId = new LinkedHashMap<>();
    /**
     * Immutable name index replaced on each publish; the volatile write lets lookup calls read it
     * without locking.
     */
    private volatile Map<String, LookupDef> byName = Map.of();
    /**
     * Immutable copy of byId that the refresher, sourceEntries and idOf read without locking.
     */
    private volatile Map<UUID, LookupDef> snapshot = Map.of();

    LookupDef named(String name) {
        return byName.get(name);
    }

    LookupDef byId(UUID id) {
        return snapshot.get(id);
    }

    /**
     * Each callback changes byId and then republishes inside the same lock, so the two published
     * maps are always rebuilt from one consistent state.
     */
    ResourceWatcher watcher() {
        return new ResourceWatcher() {
            @Override
            public void snapshot(List<ResourceRevision> heads) {
                synchronized (lock) {
                    byId.clear();
                    for (ResourceRevision head : heads) {
                        // Retired heads are skipped, so a snapshot holds only live lookups.
                        if (!head.retired()) {
                            put(head);
                        }
                    }
                    publish();
                }
            }

            @Override
            public void applied(ResourceRevision revision) {
                synchronized (lock) {
                    if (revision.retired()) {
                        byId.remove(revision.content().resourceId());
                    } else {
                        put(revision);
                    }
                    publish();
                }
            }

            @Override
            public void retired(UUID resourceId) {
                synchronized (lock) {
                    byId.remove(resourceId);
                    publish();
                }
            }
        };
    }

    /**
     * A body that fails to parse removes any earlier definition of that id, so the lookup
     * disappears instead of keeping old settings.
     */
    private void put(ResourceRevision head) {
        UUID id = head.content().resourceId();
        try {
            byId.put(id, parse(head.content().bodyJson()));
        } catch (Failure failure) {
            byId.remove(id);
            System.getLogger(Lookups.class.getName())
                    .log(System.Logger.Level.WARNING, "Lookup " + id + " ignored", failure);
        }
    }

    private void publish() {
        Map<String, LookupDef> names = new HashMap<>();
        // Walking ids in UUID order with putIfAbsent means that when two resources share a name,
        // the one with the lower UUID always wins.
        for (Map.Entry<UUID, LookupDef> entry : new TreeMap<>(byId).entrySet()) {
            names.putIfAbsent(entry.getValue().name(), entry.getValue());
        }
        byName = Map.copyOf(names);
        snapshot = Map.copyOf(byId);
    }

    /* ----------------------------------------------------------------------- CACHE */

    private static final System.Logger LOG = System.getLogger(Lookups.class.getName());

    private final Map<UUID, Cache> caches = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> running = new ConcurrentHashMap<>();
    private volatile Clock clock = Clock.systemUTC();
    private ScheduledExecutorService refresher;

    /**
     * The clock is replaced on every call, but only the first call since the last close creates
     * the executor, so the runner from later calls is not used.
     */
    synchronized void start(QueryRunner runner, Clock clock) {
        this.clock = clock;
        if (refresher != null) {
            return;
        }
        // A daemon thread keeps the refresher from holding the JVM open at shutdown.
        refresher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "scadaops-tags-lookups");
            t.setDaemon(true);
            return t;
        });
        // A fixed delay waits TICK after each pass ends, so passes never overlap on the scheduler
        // thread.
        refresher.scheduleWithFixedDelay(() -> refreshDue(runner, true),
                TICK.toMillis(), TICK.toMillis(), TimeUnit.MILLISECONDS);
    }

    synchronized void close() {
        if (refresher != null) {
            refresher.shutdownNow();
        }
        refresher = null;
    }

    /** One refresh pass: a query-fed map whose interval is due runs its query. */
    void refreshDue(QueryRunner runner, boolean async) {
        // The catch below matters because a scheduled task that throws is suppressed by the
        // executor and never runs again.
        try {
            Instant now = clock.instant();
            // Drops caches for lookups that no longer exist in the published snapshot.
            caches.keySet().retainAll(snapshot.keySet());
            for (Map.Entry<UUID, LookupDef> entry : snapshot.entrySet()) {
                UUID id = entry.getKey();
                LookupDef def = entry.getValue();
                if (def.query() == null) {
                    caches.remove(id);
                    continue;
                }
                Cache cache = caches.get(id);
                // A cache loaded under another query, columns or case setting is dropped so the map
                // reloads at once.
                if (cache != null && !sameSource(cache.source(), def)) {
                    caches.remove(id);
                    cache = null;
                }
                // Due time counts from the last attempt, not the last success, so a failing query
                // also waits a full interval; tried at T with refreshSeconds 300, the next run is
                // on the first pass at or after T+300s.
                if (cache != null && now.isBefore(cache.triedAt().plusSeconds(def.query().refreshSeconds()))) {
                    continue;
                }
                // The running flag stops a second load of the same map from starting while a slow
                // query is still in progress; the task's finally block clears it.
                if (running.putIfAbsent(id, true) != null) {
                    continue;
                }
                Runnable task = () -> {
                    try {
                        refresh(id, def, runner);
                    } finally {
                        running.remove(id);
                    }
                };
                // Asynchronous passes give each query its own virtual thread so a slow query
                // cannot delay other maps; synchronous passes run loads inline and in order.
                if (async) {
                    Thread.ofVirtual().name("scadaops-tags-lookup-query").start(task);
                } else {
                    task.run();
                }
            }
        } catch (RuntimeException ex) {
            LOG.log(System.Logger.Level.WARNING, "Lookup refresh pass failed", ex);
        }
    }

    /**
     * Loads one map's entries. A failed load keeps the previous success and
     * records the error; a warning is logged when the error first appears or
     * changes.
     */
    private void refresh(UUID id, LookupDef def, QueryRunner runner) {
        Cache previous = caches.get(id);
        Instant now = clock.instant();
        try {
            Map<String, Object> loaded = entries(def,
                    runner.run(def.query().queryId(), def.query().params()));
            caches.put(id, new Cache(loaded, now, null, now, def));
            if (previous == null || previous.error() != null) {
                LOG.log(System.Logger.Level.INFO, "Lookup map " + def.name()
                        + " loaded " + loaded.size() + " entries from its query");
            }
        } catch (RuntimeException ex) {
            // A Failure keeps its message, while any other error gets a fixed text, so repeated
            // failures of the same kind compare equal and log only once.
            String why = ex instanceof Failure failure ? failure.getMessage() : "The query failed";
            // The previous successful entries and their load time survive a failure; before any
            // success both stay null and the error is recorded alone.
            caches.put(id, new Cache(previous == null ? null : previous.entries(),
                    previous == null ? null : previous.loadedAt(), why, now, def));
            if (previous == null || !why.equals(previous.error())) {
                LOG.log(System.Logger.Level.WARNING, "Lookup map " + def.name()
                        + " was not refreshed; it keeps its last entries", ex);
            }
        }
    }

    private static boolean sameSource(LookupDef a, LookupDef b) {
        return a.caseSensitive() == b.caseSensitive()
                && a.query().queryId().equals(b.query().queryId())
                && Objects.equals(a.query().keyColumn(), b.query().keyColumn())
                && Objects.equals(a.query().valueColumn(), b.query().valueColumn())
                && a.query().params().equals(b.query().params());
    }

    /** Picks the key and value columns out of a query result into a map. */
    static Map<String, Object> entries(LookupDef def, SqlService.QueryResult result) {
        // Column names are matched ignoring case; without names, columns 0 and 1 are used and the
        // result must have at least two.
        int key = column(result, def.query().keyColumn(), 0);
        int value = column(result, def.query().valueColumn(), 1);
        Map<String, Object> entries = new HashMap<>();
        for (List<Object> row : result.rows()) {
            Object k = row.get(key);
            if (k == null) {
                continue;
            }
            // The check runs before each put, so once 10000 distinct keys are held any further row
            // with a key fails the whole load, even one that repeats an existing key.
            if (entries.size() == MAX_ENTRIES) {
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED,
                        "The query answers more than " + MAX_ENTRIES + " keys");
            }
            // Numeric keys are normalised to match keyText; 42, 42.0 and 42.00 all become "42",
            // while 2.5 stays "2.5".
            String text = k instanceof Number n
                    ? new BigDecimal(n.toString()).stripTrailingZeros().toPlainString() : k.toString();
            Object v = row.get(value);
            // A null value is stored as empty text, numbers become BigDecimal as the parser stores
            // them, and other values become their text; later rows overwrite earlier ones with the
            // same key.
            Object stored = v == null ? ""
                    : v instanceof Boolean ? v
                            : v instanceof Number n1 ? new BigDecimal(n1.toString()) : v.toString();
            entries.put(def.caseSensitive() ? text : fold(text), stored);
        }
        return Map.copyOf(entries);
    }

    private static int column(SqlService.QueryResult result, String name, int fallback) {
        if (name == null) {
            if (result.columns().size() <= fallback) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "The query answers " + result.columns().size() + " column(s); a lookup needs two");
            }
            return fallback;
        }
        for (int i = 0; i < result.columns().size(); i++) {
            if (result.columns().get(i).name().equalsIgnoreCase(name)) {
                return i;
            }
        }
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The query has no column named " + name);
    }

    /** A map's loaded source entries as JSON-shaped values; null when it has none. */
    Map<String, Object> sourceEntries(UUID id) {
        // Returns fixed entries for a static map, and for a query map only what a load has stored,
        // regardless of staleness.
        LookupDef def = snapshot.get(id);
        if (def == null) {
            return null;
        }
        if (def.query() == null) {
            return def.entries();
        }
        Cache cache = caches.get(id);
        return cache == null || cache.entries() == null ? null : cache.entries();
    }

    Cache cache(UUID id) {
        return caches.get(id);
    }

    /**
     * Matches by identity, which works because byName and snapshot are built from the same
     * LookupDef instances in byId.
     */
    private UUID idOf(LookupDef def) {
        for (Map.Entry<UUID, LookupDef> entry : snapshot.entrySet()) {
            if (entry.getValue() == def) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** A map's entries as a read resolves them: stale policy applied to the cache. */
    private LookupDef effective(String name, LookupDef def) {
        if (def.query() == null) {
            return def;
        }
        // Until the first successful load the map answers from its fixed entries, which are empty
        // unless the body listed some.
        UUID id = idOf(def);
        Cache cache = id == null ? null : caches.get(id);
        if (cache == null || cache.entries() == null) {
            return def;
        }
        int maxAge = def.query().maxAgeSeconds();
        // Staleness counts from loadedAt, the last success; with maxAgeSeconds 600 and a load at
        // T, reads after T+600s apply the stale policy.
        if (maxAge > 0 && clock.instant().isAfter(cache.loadedAt().plusSeconds(maxAge))) {
            if (def.query().stale() == Stale.ERROR) {
                throw new FunctionFailure("Lookup map " + name + " is stale: last loaded "
                        + cache.loadedAt());
            }
            if (def.query().stale() == Stale.MISSING) {
                return def.with(Map.of());
            }
        }
        return def.with(cache.entries());
    }

    /* ---------------------------------------------------------------------- FUNCTION */

    FunctionType function() {
        // The third parameter is optional; when present it is returned for a missing key, even
        // when its own value is null.
        FunctionType.Descriptor descriptor = new FunctionType.Descriptor("lookup", "Lookup",
                "The value a lookup map holds for a key. Without a fallback, a missing key answers the map's default, or null or an error as the map declares.",
                List.of(new FunctionType.Parameter("map", FunctionType.ParameterType.TEXT),
                        new FunctionType.Parameter("key", FunctionType.ParameterType.ANY),
                        new FunctionType.Parameter("fallback", FunctionType.ParameterType.ANY, true)),
                false, null, false);
        return new FunctionType() {

            @Override
            public Descriptor descriptor() {
                return descriptor;
            }

            @Override
            public TypedValue call(List<TypedValue> args) {
                return Lookups.this.call(args);
            }
        };
    }

    FunctionType ageFunction() {
        FunctionType.Descriptor descriptor = new FunctionType.Descriptor("lookupAge", "Lookup",
                "Seconds since a lookup map last loaded its entries from its query; null for a "
                        + "map with fixed entries and before the first load.",
                List.of(new FunctionType.Parameter("map", FunctionType.ParameterType.TEXT)),
                false, TypedValue.Kind.FLOAT64, false);
        return new FunctionType() {

            @Override
            public Descriptor descriptor() {
                return descriptor;
            }

            @Override
            public TypedValue call(List<TypedValue> args) {
                // Answers null for fixed maps and before the first success; the age has
                // millisecond precision, so 1500 ms gives 1.5.
                String name = (String) args.get(0).data();
                LookupDef map = name == null ? null : named(name);
                if (map == null) {
                    throw new FunctionFailure("Unknown lookup map " + name);
                }
                UUID id = map.query() == null ? null : idOf(map);
                Cache cache = id == null ? null : caches.get(id);
                if (cache == null || cache.loadedAt() == null) {
                    return new TypedValue(TypedValue.Kind.NULL, null);
                }
                return new TypedValue(TypedValue.Kind.FLOAT64, Duration.between(
                        cache.loadedAt(), clock.instant()).toMillis() / 1000.0);
            }
        };
    }

    /** The key text a key value selects: whole numbers drop their decimal point. */
    static String keyText(TypedValue key) {
        // Arrays and structs cannot be keys; all other kinds reduce to text.
        if (key.type() == TypedValue.Kind.ARRAY || key.type() == TypedValue.Kind.STRUCT) {
            throw new FunctionFailure("A lookup key is a text, number or boolean");
        }
        // Whole doubles print without a decimal point, so 42.0 selects "42"; the 9.0E15 bound
        // keeps the value inside the range where whole doubles convert exactly to long.
        if (key.data() instanceof Double number && number.doubleValue() == Math.rint(number.doubleValue())
                && Math.abs(number.doubleValue()) < 9.0E15) {
            return Long.toString(number.longValue());
        }
        // Floats get the same treatment without a magnitude bound; other values use Values.text.
        if (key.data() instanceof Float number
                && number.floatValue() == Math.rint(number.floatValue())) {
            return Long.toString(number.longValue());
        }
        return Values.text(key);
    }

    TypedValue call(List<TypedValue> args) {
        String name = (String) args.get(0).data();
        LookupDef map = name == null ? null : named(name);
        if (map == null) {
            throw new FunctionFailure("Unknown lookup map " + name);
        }
        // The stale policy is applied before the key is read, so an ERROR policy fails even a call
        // whose key would have a fallback.
        map = effective(name, map);
        TypedValue key = args.get(1);
        Object found = null;
        // Null and missing keys never match an entry and go straight to the fallback chain.
        if (key.type() != TypedValue.Kind.NULL && key.type() != TypedValue.Kind.MISSING) {
            found = map.get(keyText(key));
        }
        if (found != null) {
            return typed(found);
        }
        // The caller's fallback comes before the map's default, then the missing policy decides
        // between an error and null.
        if (args.size() > 2) {
            return args.get(2);
        }
        if (map.fallback() != null) {
            return typed(map.fallback());
        }
        if (map.missing() == Missing.ERROR) {
            throw new FunctionFailure("Lookup map " + name + " has no entry for "
                    + (key.data() == null ? "null" : keyText(key)));
        }
        return new TypedValue(TypedValue.Kind.NULL, null);
    }
}
