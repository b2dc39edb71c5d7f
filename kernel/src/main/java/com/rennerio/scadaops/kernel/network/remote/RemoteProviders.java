/*
 * Presents providers that live on peer nodes as one local signal provider, namespace source and
 * descriptor service, forwarding each operation as a named JSON call over the provider's link.
 * Remote string ids become stable local UUIDs in the shared id map as browse, crawl and namespace
 * answers arrive. Every later read, write, describe or subscription resolves back through that
 * map, so a signal must have been seen in some listing before it can be reached. Sessions tie a
 * configured provider to the caller captured at open. Feeds, one per provider, hold cached values
 * and subscriptions, and are rebuilt when the link or remote provider changes. Access grants per
 * link and each signal's declared type are cached here and consulted by describe, writable and the
 * feeds' directories.
 */
package com.rennerio.scadaops.kernel.network.remote;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.network.Caller;
import com.rennerio.scadaops.kernel.network.NetworkException;
import com.rennerio.scadaops.kernel.network.PeerChannels;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ServiceKey;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.NamespaceNode;
import com.rennerio.scadaops.sdk.models.NamespacePage;
import com.rennerio.scadaops.sdk.models.NamespaceQuery;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The tag providers this node reaches over a managed link. Each configured {@link RemoteProvider}
 * names a provider on another node; this class implements {@link SignalProvider} so that such a
 * provider can be browsed, read, subscribed to and written like a local one, with every operation
 * forwarded over the link.
 *
 * <p>A remote provider's identifiers are not ours, so this class maps each onto a stable local UUID
 * through {@link RemoteIds}. A browse populates the map; a read, write, or subscription then
 * resolves its UUID back through it.
 *
 * <p>A read always issues an explicit {@code signals.read}; while the link is not connected, or the
 * peer is unavailable, the feed's stale result is returned instead.
 */
public final class RemoteProviders implements SignalProvider {

    /**
     * Used only at DEBUG level, for failures that are swallowed rather than thrown: crawls in
     * learnAll, undecodable values, snapshot reads, describe calls and access lookups.
     */
    private static final System.Logger LOG = System.getLogger(RemoteProviders.class.getName());

    /** The key this provider is registered under. */
    public static final ServiceKey<SignalProvider> KEY = new ServiceKey<>(
            new NamespacedId("com.rennerio.scadaops.network/remote-provider"), SignalProvider.class, SignalProvider.READ);

    /** The longest wait for a remote answer, whatever the invocation's deadline allows. */
    public static final Duration CALL_TIMEOUT = Duration.ofSeconds(10);
    /** The most signals one crawl of a provider collects. */
    static final int CRAWL_LIMIT = 5_000;
    /** How long after a provider was last learned before it is learned again. */
    private static final Duration CRAWL_INTERVAL = Duration.ofSeconds(60);
    /** How many command-to-link mappings are kept before the eldest are evicted. */
    private static final int MAX_COMMAND_LINKS = 10_000;

    /** Where the configured remote providers come from. */
    public interface Configs {
        /** The provider with this id, when one is configured. */
        Optional<RemoteProvider> find(UUID id);
        /** Every configured remote provider. */
        List<RemoteProvider> all();
    }

    /**
     * What a configuration screen needs about one signal: its local id, its provider, its place in
     * the tree, its type, its units, and whether writes may reach it.
     */
    public record Descriptor(UUID signal, UUID provider, String path, TypedValue.Kind type,
                             TypedValue.Kind elementType, String units, boolean writable) {}

    /** A logical session, created by {@code open} and discarded by {@code close}. */
    private record Session(UUID provider, Caller caller) {}

    /**
     * Source of every instant used here: crawl deadlines, crawl intervals, access freshness and
     * invocation time left. It is also handed to each feed and exposed through clock().
     */
    private final Clock clock;
    /**
     * Consulted on every operation rather than copied, so a provider removed from configuration
     * makes its open sessions fail with NOT_FOUND at their next call.
     */
    private final Configs configs;
    /**
     * Called once each time a feed is created, so every feed gets its own executor; the alarm
     * helper is given the same supplier.
     */
    private final Supplier<Executor> deliveries;
    /**
     * Shared by all feeds for their background work.
     */
    private final Executor background;
    /**
     * Every remote call in this class goes through this one instance, which channels() supplies
     * with the peer channels.
     */
    private final RemoteCalls calls = new RemoteCalls();
    /**
     * The single mapping between local UUIDs and remote string ids, used by every feed's directory
     * and exposed to package code through ids().
     */
    private final RemoteIds ids = new RemoteIds();
    /**
     * Per signal, the type the remote provider last declared — {@code {type, elementType}}, as an
     * array because the element type may be null and a {@link ConcurrentHashMap} forbids null values.
     */
    private final Map<UUID, TypedValue.Kind[]> types = new ConcurrentHashMap<>();
    /**
     * Keyed by the random id that open() returns; an entry lives until close(session) or close().
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * One feed per configured provider id, built lazily by feed() and closed when displaced or
     * when this provider closes.
     */
    private final Map<UUID, RemoteFeed> feeds = new ConcurrentHashMap<>();
    /** Which provider each subscription belongs to. */
    private final Map<UUID, UUID> subscriptions = new ConcurrentHashMap<>();
    /** When each provider was last learned, so it is crawled at most once per interval. */
    private final Map<UUID, Instant> crawled = new ConcurrentHashMap<>();
    /** Per link, the access each remote provider grants, keyed by the remote provider id. */
    private final Map<UUID, Map<UUID, String>> access = new ConcurrentHashMap<>();
    /**
     * When each link's grants in access were last fetched; access() reads it together with that
     * map to decide whether a lookup is stale.
     */
    private final Map<UUID, Instant> accessRead = new ConcurrentHashMap<>();
    /** How long learned access grants are trusted before they are asked for again. */
    static final Duration ACCESS_TTL = Duration.ofSeconds(10);
    /**
     * Which link each submitted command travelled. Evicts its eldest entry beyond
     * {@value #MAX_COMMAND_LINKS} rather than growing with every write.
     */
    private final Map<UUID, UUID> commandLinks = Collections.synchronizedMap(new LinkedHashMap<>() {
        // LinkedHashMap calls this after each insertion. With insertion order, the entry dropped
        // is the oldest command recorded, so the map holds at most the limit once a put returns.
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, UUID> eldest) {
            return size() > MAX_COMMAND_LINKS;
        }
    });
    /** Who a remote call runs as for an invocation; the console until replaced. */
    private volatile Function<Invocation, Caller> callers =
            invocation -> Caller.system("CONSOLE");
    /**
     * Both helpers are given this instance during construction; alarms also receives the
     * deliveries supplier.
     */
    private final RemoteHistory history;
    private final RemoteAlarms alarms;

    /**
     * The public form: each feed gets a new SerialExecutor, and background work starts a fresh
     * named virtual thread per task, so background tasks never queue behind each other.
     */
    public RemoteProviders(Clock clock, Configs configs) {
        this(clock, configs, () -> new SerialExecutor("scadaops-remote-provider"),
                task -> Thread.ofVirtual().name("scadaops-remote-provider-sync").start(task));
    }

    /**
     * @param deliveries makes one executor per feed
     * @param background runs work a feed does in the background
     */
    RemoteProviders(Clock clock, Configs configs, Supplier<Executor> deliveries, Executor background) {
        this.clock = clock;
        this.configs = configs;
        this.deliveries = deliveries;
        this.background = background;
        // The helpers are created last, after every field they might read through the accessors
        // has been set.
        history = new RemoteHistory(this);
        alarms = new RemoteAlarms(this, deliveries);
    }

    /** Wires in the channels remote calls ride on. */
    public RemoteProviders channels(PeerChannels channels) {
        // Returns this so wiring can be chained after construction, as callers() also does.
        calls.channels(channels);
        return this;
    }

    /** Who is acting for an invocation, so a remote call can carry it. */
    public RemoteProviders callers(Function<Invocation, Caller> callers) {
        // Rejects null up front so caller() never applies a null function. The field is volatile,
        // so other threads see the replacement, but sessions already open keep the caller captured
        // at open().
        this.callers = Objects.requireNonNull(callers);
        return this;
    }

    /** The history provider backed by the remote providers. */
    public RemoteHistory history() {
        return history;
    }

    /** The alarm provider backed by the remote providers. */
    public RemoteAlarms alarms() {
        return alarms;
    }

    /**
     * Package-level accessors that expose the shared clock, call carrier, id map and configuration
     * source themselves, not copies.
     */
    Clock clock() {
        return clock;
    }

    RemoteCalls calls() {
        return calls;
    }

    RemoteIds ids() {
        return ids;
    }

    Configs configs() {
        return configs;
    }

    /** The caller a remote call runs as for this invocation. */
    Caller caller(Invocation invocation) {
        // Evaluated once per open() and per namespace, describe, access or command call, so a
        // replaced function takes effect for those at once.
        return callers.apply(invocation);
    }

    /** The remote provider with this id, when it is configured here. */
    public Optional<RemoteProvider> provider(UUID providerId) {
        // A null id yields empty without consulting the configuration, so isRemote(null) is false.
        return providerId == null ? Optional.empty() : configs.find(providerId);
    }

    /** Whether this node has any remote provider configured. */
    public boolean any() {
        // Asks the configuration on every call; nothing is cached.
        return !configs.all().isEmpty();
    }

    /** Whether this identifier names a configured remote provider. */
    public boolean isRemote(UUID providerId) {
        return provider(providerId).isPresent();
    }

    /** The provider of each already-known imported signal; unknown ones are left out. */
    public Map<UUID, UUID> knownProvidersOf(Collection<UUID> imports) {
        // A pure lookup: unlike providersOf it never crawls, so it is cheap but may leave out
        // signals that a crawl would have found.
        Map<UUID, UUID> result = new HashMap<>();
        for (UUID signal : imports) {
            ids.resolve(signal).ifPresent(ref -> result.put(signal, ref.provider()));
        }
        return result;
    }

    /**
     * The provider of each imported signal. When some are unknown, the configured providers are
     * learned (see {@link #learnAll()}) and the lookup is repeated.
     */
    public Map<UUID, UUID> providersOf(Collection<UUID> imports) {
        Map<UUID, UUID> result = new HashMap<>();
        // Set by any unresolved signal; a single miss triggers learning for all providers, not
        // only a likely one.
        boolean missed = false;
        for (UUID signal : imports) {
            Optional<RemoteIds.Ref> ref = ids.resolve(signal);
            if (ref.isPresent()) {
                result.put(signal, ref.get().provider());
            } else {
                missed = true;
            }
        }
        // The second pass runs only when at least one crawl finished. A provider crawled within
        // the last interval is skipped, so repeated misses cost no remote calls until the interval
        // expires. Example: three imports with one unknown, and every provider crawled 20 s ago:
        // learnAll returns false and the result holds two entries.
        if (missed && learnAll()) {
            for (UUID signal : imports) {
                ids.resolve(signal).ifPresent(ref -> result.put(signal, ref.provider()));
            }
        }
        return result;
    }

    /** The remote signal an import points at and the provider that owns it. */
    public Optional<RemoteIds.Ref> ref(UUID importedId) {
        return ids.resolve(importedId);
    }

    /** The link a submitted command travelled. */
    public Optional<UUID> commandLink(UUID commandId) {
        // Empty when the command was never written here, or once it has been evicted by ten
        // thousand later commands.
        return Optional.ofNullable(commandLinks.get(commandId));
    }

    // SignalProvider.

    @Override
    public UUID open(Invocation invocation, Provider provider) {
        // The provider body must parse as a remote provider configuration; any other provider is
        // refused with NOT_FOUND before a feed or session exists.
        RemoteProvider config = RemoteProvider.parse(provider.resourceId(), provider.revision(),
                        provider.bodyJson())
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Not a remote tag provider"));
        // Makes sure a feed exists and matches the current link and remote provider, replacing an
        // outdated one, before the session can read or subscribe.
        feed(config);
        // The session captures the caller now; later changes made through callers() do not affect
        // it.
        UUID session = UUID.randomUUID();
        sessions.put(session, new Session(config.id(), caller(invocation)));
        return session;
    }

    /**
     * Every session-scoped operation starts here; an id removed by close(session) or close() fails
     * with NOT_FOUND.
     */
    private Session session(UUID sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown signal session");
        }
        return session;
    }

    private RemoteProvider config(Session session) {
        // Looked up afresh each time, so a session whose provider has since been deleted fails
        // here even though its session entry remains.
        return configs.find(session.provider())
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Remote provider removed"));
    }

    /**
     * The live feed for a configured provider, created on first use and replaced when the link or
     * remote provider it names has changed.
     */
    synchronized RemoteFeed feed(RemoteProvider config) {
        // With the same link and remote provider, the existing feed is kept even if the
        // configuration's name or revision changed, so its subscriptions and cached values survive
        // such edits.
        RemoteFeed existing = feeds.get(config.id());
        if (existing != null && sameRemote(existing.provider(), config)) {
            return existing;
        }
        // Each new feed gets a directory confined to this provider id and a new executor from
        // deliveries.
        RemoteFeed created = new RemoteFeed(config, calls, directory(config.id()), clock,
                deliveries.get(), background);
        // put returns the feed it replaced. That feed is closed and the provider's learned ids are
        // forgotten, since they named signals of the old remote.
        RemoteFeed displaced = feeds.put(config.id(), created);
        if (displaced != null) {
            displaced.close();
            ids.forget(config.id());
        }
        return created;
    }

    /** Whether two revisions of one configuration still name the same remote provider. */
    private static boolean sameRemote(RemoteProvider a, RemoteProvider b) {
        return a.linkId().equals(b.linkId()) && a.remoteProviderId().equals(b.remoteProviderId());
    }

    /** How the feed translates identifiers: through RemoteIds, confined to one provider. */
    private RemoteFeed.Directory directory(UUID provider) {
        return new RemoteFeed.Directory() {
            // Returns null rather than another provider's remote id when the import belongs
            // elsewhere, so a feed never addresses a signal through the wrong link.
            @Override public String remoteId(UUID importedId) {
                return ids.resolve(importedId).filter(r -> r.provider().equals(provider))
                        .map(RemoteIds.Ref::remoteId).orElse(null);
            }
            @Override public UUID local(String remoteId) {
                // Lets the feed turn ids arriving in its stream into local UUIDs under this
                // provider.
                return ids.learn(provider, remoteId);
            }
            @Override public TypedValue.Kind type(UUID importedId) {
                // A type is known only after a browse, namespace listing or describe recorded it;
                // before that, both lookups return null.
                TypedValue.Kind[] known = types.get(importedId);
                return known == null ? null : known[0];
            }
            @Override public TypedValue.Kind elementType(UUID importedId) {
                TypedValue.Kind[] known = types.get(importedId);
                return known == null ? null : known[1];
            }
        };
    }

    @Override
    public SignalProvider.BrowsePage browse(Invocation invocation, UUID session, String cursor, int limit) {
        // Every browse page re-crawls the whole provider under this invocation's timeout and then
        // slices the result, so each page costs a full crawl.
        Session s = session(session);
        RemoteProvider config = config(s);
        List<SignalProvider.Signal> all = crawl(config, s.caller(), timeout(invocation));
        // The cursor is just the decimal offset of the next signal. Example: 600 signals, cursor
        // "512", limit 256: from 512, to min(600, 768) = 600, next is null. A cursor of "900"
        // gives from 900 and to 600, and the page is subList(600, 600), which is empty.
        int from = cursor == null ? 0 : offset(cursor);
        int to = Math.min(all.size(), from + limit);
        String next = to < all.size() ? Integer.toString(to) : null;
        return new SignalProvider.BrowsePage(all.subList(Math.min(from, to), to), next,
                revision(config, null));
    }

    private static int offset(String cursor) {
        // Negative offsets clamp to zero; a non-numeric cursor is refused with CONFLICT rather
        // than restarting from the top.
        try {
            return Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException ex) {
            throw new Failure(Failure.Code.CONFLICT, "Browse cursor not recognised");
        }
    }

    @Override
    public NodePage browseFolder(Invocation invocation, UUID session, String folderPath, String cursor, int limit) {
        Session s = session(session);
        RemoteProvider config = config(s);
        // Unlike browse, this fetches one folder and passes the remote's own cursor straight
        // through, so paging follows the peer.
        JsonNode answer = browseCall(config, folderPath, cursor, limit, s.caller(), timeout(invocation));
        List<Node> nodes = new ArrayList<>();
        for (JsonNode node : answer.path("nodes")) {
            // Nodes lacking a path or name, and signals without an id, come back null and are
            // dropped.
            Node mapped = node(config, node);
            if (mapped != null) {
                nodes.add(mapped);
            }
        }
        // The peer's namespace revision wins when it sent one.
        return new NodePage(nodes, nextCursor(answer), revision(config, answer));
    }

    private JsonNode browseCall(RemoteProvider config, String path, String cursor, int limit,
                                Caller caller, Duration timeout) {
        // A null path is sent as the empty string, the same root that crawl starts from; the
        // cursor is left out entirely on a first page.
        ObjectNode args = RemoteWire.object();
        args.put("providerId", config.remoteProviderId().toString());
        args.put("path", path == null ? "" : path);
        if (cursor != null) {
            args.put("cursor", cursor);
        }
        args.put("limit", limit);
        try {
            return calls.call(config.linkId(), "signals.browse", args, caller, timeout);
        } catch (NetworkException ex) {
            throw RemoteWire.failure(ex);
        }
    }

    /** One returned node, assigned a local id if it is a signal. Null when it could not be assigned. */
    private Node node(RemoteProvider config, JsonNode node) {
        // Missing fields read as empty strings, and an empty path or name rejects the node.
        String path = node.path("path").asText("");
        String name = node.path("name").asText("");
        if (path.isEmpty() || name.isEmpty()) {
            return null;
        }
        // Read before the kind check but used only for signals; folders are always reported as
        // having children.
        boolean children = node.path("hasChildren").asBoolean(false);
        // Any kind other than SIGNAL, including unknown or absent kinds, becomes a folder with no
        // local id.
        if (!SignalProvider.NodeKind.SIGNAL.name().equals(node.path("kind").asText())) {
            return new Node(path, name, NodeKind.FOLDER, null, true);
        }
        // A signal without a remote id gets null from learnSignal and is dropped, since no local
        // id can stand for it.
        UUID local = learnSignal(config.id(), node);
        if (local == null) {
            return null;
        }
        TypedValue.Kind type = RemoteWire.kind(node.path("dataType"));
        // A signal whose type the peer did not state is typed MISSING rather than left null.
        SignalProvider.Signal signal = new SignalProvider.Signal(
                new SignalProvider.SignalId(config.id(), local), path,
                type == null ? TypedValue.Kind.MISSING : type);
        return new Node(path, name, NodeKind.SIGNAL, signal, children);
    }

    private UUID learnSignal(UUID provider, JsonNode node) {
        // asText(null) yields null when the id field is absent or JSON null.
        String remote = node.path("id").asText(null);
        if (remote == null) {
            return null;
        }
        UUID local = ids.learn(provider, remote);
        TypedValue.Kind type = RemoteWire.kind(node.path("dataType"));
        TypedValue.Kind element = RemoteWire.kind(node.path("elementType"));
        // Only a known type overwrites the cache, so a later answer without a type leaves the
        // previous entry in place; the element type may be null inside the array.
        if (type != null) {
            types.put(local, new TypedValue.Kind[]{type, element});
        }
        return local;
    }

    private static String nextCursor(JsonNode answer) {
        // An absent, non-text or empty nextCursor all mean the last page.
        JsonNode next = answer.path("nextCursor");
        return next.isTextual() && !next.textValue().isEmpty() ? next.textValue() : null;
    }

    /**
     * The namespace revision as the provider sent it; otherwise one derived from the provider's
     * identity and configuration revision, so it changes when the configuration does.
     */
    private static UUID revision(RemoteProvider config, JsonNode answer) {
        // When no answer is given, as for crawled or searched pages, the derived revision is used
        // directly.
        UUID revision = answer == null ? null : RemoteWire.uuid(answer.path("namespaceRevision"));
        if (revision != null) {
            return revision;
        }
        // nameUUIDFromBytes builds a type 3 UUID from the MD5 of this text, so the same provider
        // id and configuration revision always give the same revision, and a new configuration
        // revision gives a different one.
        return UUID.nameUUIDFromBytes((config.id() + "/" + config.revision().hex()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every signal under the provider, walked breadth-first folder by folder. The walk is bounded by
     * {@value #CRAWL_LIMIT} signals and by one deadline for the whole crawl; when time runs out it
     * returns what it has collected so far.
     */
    private List<SignalProvider.Signal> crawl(RemoteProvider config, Caller caller, Duration timeout) {
        List<SignalProvider.Signal> signals = new ArrayList<>();
        ArrayDeque<String> folders = new ArrayDeque<>();
        // The empty path names the provider's root.
        folders.add("");
        // One deadline covers the whole crawl, not each call.
        Instant end = clock.instant().plus(timeout);
        // The limit is checked before each folder, so no folder is opened once 5,000 signals are
        // held, and folders still queued at that point are abandoned.
        while (!folders.isEmpty() && signals.size() < CRAWL_LIMIT) {
            String folder = folders.poll();
            String cursor = null;
            do {
                // Each call gets only what is left of the crawl's deadline.
                Duration left = Duration.between(clock.instant(), end);
                // Running out of time returns a partial list rather than failing; only a failed
                // call throws.
                if (left.isNegative() || left.isZero()) {
                    return signals;
                }
                // Pages of 256 nodes; each folder's pages are drained before the next folder is
                // taken.
                JsonNode answer = browseCall(config, folder, cursor, 256, caller, left);
                for (JsonNode node : answer.path("nodes")) {
                    Node mapped = node(config, node);
                    if (mapped == null) {
                        continue;
                    }
                    // Past the limit, further signals on the current page are skipped, but the
                    // page is still walked.
                    if (mapped.signal() != null && signals.size() < CRAWL_LIMIT) {
                        signals.add(mapped.signal());
                    }
                    // A signal that reports children is queued as a folder too, so signals nested
                    // under signals are reached.
                    if (mapped.kind() == NodeKind.FOLDER || mapped.hasChildren()) {
                        folders.add(mapped.path());
                    }
                }
                cursor = nextCursor(answer);
            } while (cursor != null);
        }
        return signals;
    }

    /**
     * Crawls every configured provider whose link is connected, at most once per
     * {@link #CRAWL_INTERVAL} each. A provider is marked crawled before it is asked.
     *
     * @return whether at least one crawl completed
     */
    private boolean learnAll() {
        boolean any = false;
        // One instant serves the whole pass, so every provider crawled in it is stamped
        // identically.
        Instant now = clock.instant();
        for (RemoteProvider config : configs.all()) {
            Instant last = crawled.get(config.id());
            // Example: a provider crawled at t = 100 s is skipped at 159 s and crawled again at
            // 160 s, since isBefore is false for an equal instant.
            if (last != null && now.isBefore(last.plus(CRAWL_INTERVAL))) {
                continue;
            }
            // Disconnected providers are skipped without being stamped, so they are tried again as
            // soon as their link connects.
            if (!calls.connected(config.linkId())) {
                continue;
            }
            // Stamped before the call, so a failing or slow provider is not retried by other
            // lookups within the interval.
            crawled.put(config.id(), now);
            try {
                // Runs as the console system caller with the full ten-second budget, whoever
                // triggered the lookup. The returned list is discarded; what matters is the ids
                // learned along the way.
                crawl(config, Caller.system("CONSOLE"), CALL_TIMEOUT);
                any = true;
            } catch (Failure failure) {
                LOG.log(System.Logger.Level.DEBUG,
                        "Remote provider " + config.name() + " not learned", failure);
            }
        }
        return any;
    }

    @Override
    public List<SignalProvider.ReadResult> read(Invocation invocation, UUID session, List<SignalProvider.SignalId> signals) {
        Session s = session(session);
        RemoteProvider config = config(s);
        // feed() also replaces an outdated feed, so a read can swap feeds if the configuration's
        // link or remote changed.
        RemoteFeed feed = feed(config);
        // Results are placed by index, so they come back in request order whatever order the
        // remote answers in.
        SignalProvider.ReadResult[] results = new SignalProvider.ReadResult[signals.size()];
        // Groups request positions by remote id in first-seen order, so a signal asked for twice
        // is sent once. Example: requests [A, B, A] give {a: [0, 2], b: [1]} and a single call
        // with ids [a, b].
        Map<String, List<Integer>> byRemote = new LinkedHashMap<>();
        for (int n = 0; n < signals.size(); n++) {
            String remote = remoteId(config.id(), signals.get(n));
            // Signals of another provider, or never learned, fail with NOT_FOUND locally without
            // reaching the peer.
            if (remote == null) {
                results[n] = new SignalProvider.ReadResult(signals.get(n), null, null, Failure.Code.NOT_FOUND);
            } else {
                byRemote.computeIfAbsent(remote, k -> new ArrayList<>()).add(n);
            }
        }
        // When no signal resolved, no call is made at all.
        if (!byRemote.isEmpty()) {
            readRemote(invocation, s, feed, signals, byRemote, results);
        }
        // List.of rejects null elements; by this point every index has been filled, whichever
        // branch readRemote took.
        return List.of(results);
    }

    private String remoteId(UUID provider, SignalProvider.SignalId signal) {
        // The SignalId's provider must be this session's, and the id map is checked as well, so a
        // local id claimed under the wrong provider also yields null.
        if (!signal.providerId().equals(provider)) {
            return null;
        }
        return ids.resolve(signal.signalId()).filter(r -> r.provider().equals(provider))
                .map(RemoteIds.Ref::remoteId).orElse(null);
    }

    private void readRemote(Invocation invocation, Session session, RemoteFeed feed,
                            List<SignalProvider.SignalId> signals, Map<String, List<Integer>> byRemote,
                            SignalProvider.ReadResult[] results) {
        RemoteProvider config = feed.provider();
        // With the link down the remote is not asked; every resolved signal gets the feed's stale
        // result instead.
        if (!calls.connected(config.linkId())) {
            staleAll(feed, signals, byRemote, results);
            return;
        }
        ObjectNode args = RemoteWire.object();
        // Only distinct remote ids are sent, in first-seen order.
        args.set("ids", RemoteWire.strings(byRemote.keySet()));
        JsonNode answer;
        try {
            answer = calls.call(config.linkId(), "signals.read", args, session.caller(), timeout(invocation));
        } catch (NetworkException ex) {
            // An unavailable peer is handled like a down link and served stale; any other network
            // error fails every requested signal with the mapped code.
            if (ex.code() == NetworkException.Code.UNAVAILABLE) {
                staleAll(feed, signals, byRemote, results);
            } else {
                failAll(signals, byRemote, results, RemoteWire.failure(ex.code()));
            }
            return;
        }
        Map<String, JsonNode> items = items(answer);
        for (Map.Entry<String, List<Integer>> entry : byRemote.entrySet()) {
            // A remote id that the answer omits gives null here, which readResult turns into
            // NOT_FOUND.
            JsonNode item = items.get(entry.getKey());
            for (int n : entry.getValue()) {
                results[n] = readResult(feed, signals.get(n), item);
            }
        }
    }

    private static Map<String, JsonNode> items(JsonNode answer) {
        // Accepts either a bare array or an object with an items array; with neither, path yields
        // a missing node and the map stays empty. Items without a usable id are dropped, and a
        // repeated id keeps the last item.
        JsonNode list = answer.isArray() ? answer : answer.path("items");
        Map<String, JsonNode> items = new HashMap<>();
        for (JsonNode item : list) {
            String id = RemoteWire.itemId(item);
            if (id != null) {
                items.put(id, item);
            }
        }
        return items;
    }

    private SignalProvider.ReadResult readResult(RemoteFeed feed, SignalProvider.SignalId signal, JsonNode item) {
        if (item == null) {
            return new SignalProvider.ReadResult(signal, null, null, Failure.Code.NOT_FOUND);
        }
        // A per-item error from the peer is passed through as the result's code.
        Failure.Code error = RemoteWire.itemError(item);
        if (error != null) {
            return new SignalProvider.ReadResult(signal, null, null, error);
        }
        try {
            // The value is remembered in the feed before the result is built, so the feed holds
            // what this read fetched.
            RemoteFeed.Cached cached = feed.cached(signal.signalId(), item);
            feed.remember(signal.signalId(), cached);
            return feed.result(signal.signalId(), cached, RemoteWire.freshness(item), 0L);
        } catch (Failure ex) {
            LOG.log(System.Logger.Level.DEBUG, "Remote value not readable", ex);
            return new SignalProvider.ReadResult(signal, null, null, Failure.Code.INVALID_CONFIGURATION);
        }
    }

    private static void staleAll(RemoteFeed feed, List<SignalProvider.SignalId> signals,
                                 Map<String, List<Integer>> byRemote, SignalProvider.ReadResult[] results) {
        for (List<Integer> indexes : byRemote.values()) {
            for (int n : indexes) {
                // Each index gets its own stale result from the feed, even when several indexes
                // share one remote id.
                results[n] = feed.stale(signals.get(n).signalId(), 0L);
            }
        }
    }

    private static void failAll(List<SignalProvider.SignalId> signals, Map<String, List<Integer>> byRemote,
                                SignalProvider.ReadResult[] results, Failure.Code code) {
        for (List<Integer> indexes : byRemote.values()) {
            for (int n : indexes) {
                // Every position receives the same code, with both other fields null.
                results[n] = new SignalProvider.ReadResult(signals.get(n), null, null, code);
            }
        }
    }

    @Override
    public SignalProvider.Snapshot snapshotSubscribe(Invocation invocation, UUID session,
                                                     List<SignalProvider.SignalId> signals, int capacity) {
        Session s = session(session);
        RemoteFeed feed = feed(config(s));
        UUID subscription = UUID.randomUUID();
        // The feed calls back with the signals it holds no value for, and those are read through
        // read() on this same session and invocation.
        SignalProvider.Snapshot snapshot = feed.subscribe(subscription, signals,
                missing -> readMissing(invocation, session, feed.provider().id(), missing));
        // Recorded after subscribe returns, so that poll, attach and unsubscribe can route the
        // subscription to this provider.
        subscriptions.put(subscription, feed.provider().id());
        return snapshot;
    }

    /**
     * Reads the signals a subscription's snapshot has no value for yet. A failure is logged, not
     * thrown.
     */
    private void readMissing(Invocation invocation, UUID session, UUID provider, List<UUID> missing) {
        // Rebuilds full signal ids under the provider. The results of read() are discarded; what
        // matters is that readResult remembers each value in the feed. If the invocation's
        // deadline has passed by then, timeout() can throw TIMEOUT, which is caught and logged
        // here like any other failure.
        List<SignalProvider.SignalId> list = new ArrayList<>();
        for (UUID signal : missing) {
            list.add(new SignalProvider.SignalId(provider, signal));
        }
        try {
            read(invocation, session, list);
        } catch (Failure ex) {
            LOG.log(System.Logger.Level.DEBUG, "Remote snapshot read failed", ex);
        }
    }

    @Override
    public SignalProvider.Resume resume(Invocation invocation, UUID session, List<SignalProvider.SignalId> signals,
                                        SignalProvider.Cursor after, int capacity) {
        // Remote streams cannot be resumed from a cursor; the caller must resynchronise.
        RemoteFeed feed = feed(config(session(session)));
        // The signals, previous cursor and capacity are not consulted. Only the session must be
        // valid, and resolving it may still create or replace the provider's feed.
        return new SignalProvider.Resume(null, SignalProvider.Delivery.RESYNC_REQUIRED, feed.cursor());
    }

    @Override
    public SignalProvider.Batch poll(Invocation invocation, UUID session, UUID subscription,
                                     SignalProvider.Cursor after, int limit) {
        // Validated through subscribed before anything is read.
        return subscribed(session, subscription).poll(subscription, after, limit);
    }

    @Override
    public AutoCloseable attach(Invocation invocation, UUID session, UUID subscription,
                                SignalProvider.Cursor after, SignalProvider.Listener listener) {
        return subscribed(session, subscription).attach(subscription, after, listener);
    }

    private RemoteFeed subscribed(UUID session, UUID subscription) {
        Session s = session(session);
        UUID provider = subscriptions.get(subscription);
        RemoteFeed feed = provider == null ? null : feeds.get(provider);
        // Three checks: the subscription is recorded, it belongs to the same provider as this
        // session, and the current feed still holds it. A feed replaced since subscribing fails
        // the last check.
        if (feed == null || !provider.equals(s.provider()) || !feed.has(subscription)) {
            throw new Failure(Failure.Code.NOT_FOUND, "Unknown signal subscription");
        }
        return feed;
    }

    @Override
    public void unsubscribe(UUID session, UUID subscription) {
        // The session is not consulted; unknown or already removed subscriptions are ignored, so a
        // second call does nothing.
        UUID provider = subscriptions.remove(subscription);
        RemoteFeed feed = provider == null ? null : feeds.get(provider);
        if (feed != null) {
            feed.unsubscribe(subscription);
        }
    }

    @Override
    public void close(UUID session) {
        // Subscriptions opened through the session stay in place; only unsubscribe or close()
        // removes them.
        sessions.remove(session);
    }

    @Override
    public void close() {
        // Feeds are closed before the maps are cleared, then the alarm helper; the id map, type
        // cache, crawl stamps and access grants are kept.
        feeds.values().forEach(RemoteFeed::close);
        feeds.clear();
        sessions.clear();
        subscriptions.clear();
        alarms.close();
    }

    @Override
    public List<SignalProvider.WriteResult> write(Invocation invocation, UUID session,
                                                  List<SignalProvider.WriteRequest> writes) {
        Session s = session(session);
        RemoteProvider config = config(s);
        // The current command context, when there is one, supplies the caller and one command id
        // per request.
        RemoteCommandContext context = RemoteCommandContext.current();
        // A command context that carries a caller overrides the session's caller; otherwise the
        // caller captured at open() is used.
        Caller caller = context == null || context.caller() == null ? s.caller() : context.caller();
        SignalProvider.WriteResult[] results = new SignalProvider.WriteResult[writes.size()];
        // Checked once, before anything is sent. With the link down, every request gets an
        // unavailable result, including ones whose id would not resolve.
        if (!calls.connected(config.linkId())) {
            // The link is down: nothing is sent.
            for (int n = 0; n < writes.size(); n++) {
                results[n] = RemoteWrites.unavailable(writes.get(n));
            }
            return List.of(results);
        }
        // One timeout, computed once, serves every request; an expired invocation throws TIMEOUT
        // before anything is sent.
        Duration timeout = timeout(invocation);
        // Send everything first, then wait for the answers.
        Map<Integer, CompletableFuture<JsonNode>> sent = new LinkedHashMap<>();
        // Indexes of unresolved requests appear in neither map and already hold notFound results.
        Map<Integer, String> remotes = new HashMap<>();
        for (int n = 0; n < writes.size(); n++) {
            String remote = remoteId(config.id(), writes.get(n).id());
            if (remote == null) {
                results[n] = RemoteWrites.notFound(writes.get(n));
                continue;
            }
            // Context command ids are taken by request position. Without a context, or with no id
            // for this position, a random id is made.
            UUID key = context == null ? null : context.commandId(n);
            if (key == null) {
                key = UUID.randomUUID();
            }
            // Recorded before the call starts, so commandLink can place the command on this link
            // even while it is still in flight.
            commandLinks.put(key, config.linkId());
            ObjectNode args = RemoteWrites.args(key, remote, writes.get(n).value(), timeout);
            // start returns without waiting, so all writes are in flight together.
            sent.put(n, calls.start(config.linkId(), "signals.write", args, caller, timeout));
            remotes.put(n, remote);
        }
        // Answers are collected in request order, and each is given the same timeout.
        for (Map.Entry<Integer, CompletableFuture<JsonNode>> entry : sent.entrySet()) {
            SignalProvider.WriteRequest request = writes.get(entry.getKey());
            results[entry.getKey()] = RemoteWrites.answer(request, remotes.get(entry.getKey()),
                    entry.getValue(), timeout);
        }
        return List.of(results);
    }

    // Namespace: the remote providers this node imports, and their trees.

    /** A node per configured remote provider. */
    public List<NamespaceNode> roots() {
        // One PROVIDER node per configured provider at the empty path, using the configuration id
        // as both provider and node id and always marked as having children; no remote call is
        // made.
        List<NamespaceNode> nodes = new ArrayList<>();
        for (RemoteProvider config : configs.all()) {
            nodes.add(new NamespaceNode("", config.name(), NamespaceNode.Kind.PROVIDER, config.id(), config.id(),
                    null, null, null, true));
        }
        return nodes;
    }

    /** One level of a remote provider's tree, in the namespace SDK's shape. */
    public NamespacePage namespace(Invocation invocation, UUID providerId, String path, String cursor, int limit) {
        // Unlike the session operations, this needs no open session; the caller comes from
        // callers() for this invocation.
        RemoteProvider config = provider(providerId)
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Unknown remote provider"));
        JsonNode answer = browseCall(config, path, cursor, limit, caller(invocation), timeout(invocation));
        List<NamespaceNode> nodes = new ArrayList<>();
        // Nested providers, unknown kinds and nodes lacking a path, name or id are left out.
        for (JsonNode node : answer.path("nodes")) {
            NamespaceNode mapped = namespaceNode(config, node);
            if (mapped != null) {
                nodes.add(mapped);
            }
        }
        return new NamespacePage(nodes, nextCursor(answer), revision(config, answer));
    }

    /**
     * The signals of a remote provider matching a query's path prefix and text, found by crawling the
     * provider. Only signals are returned; the cursor is an offset into the matches.
     */
    public NamespacePage search(Invocation invocation, NamespaceQuery query) {
        RemoteProvider config = provider(query.providerId())
                .orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "Unknown remote provider"));
        // A query that lists kinds but not SIGNAL gets an empty page at once, without crawling.
        if (!query.kinds().isEmpty() && !query.kinds().contains(NamespaceNode.Kind.SIGNAL)) {
            // Nothing this provider can return is of a kind that was asked for.
            return new NamespacePage(List.of(), null, revision(config, null));
        }
        // Text matching is a case-insensitive substring test on the full path.
        String text = query.text() == null ? "" : query.text().toLowerCase(java.util.Locale.ROOT);
        String prefix = query.pathPrefix() == null ? "" : query.pathPrefix();
        List<NamespaceNode> matches = new ArrayList<>();
        // Every search pays for a full crawl bounded by the crawl limit and this invocation's
        // timeout, so signals beyond either bound are never matched.
        for (SignalProvider.Signal signal : crawl(config, caller(invocation), timeout(invocation))) {
            String path = signal.path();
            // The prefix matches whole segments: prefix "Area1" accepts "Area1" and "Area1/Pump"
            // but not "Area10/Pump".
            if (!prefix.isEmpty() && !path.equals(prefix) && !path.startsWith(prefix + "/")) {
                continue;
            }
            if (!text.isEmpty() && !path.toLowerCase(java.util.Locale.ROOT).contains(text)) {
                continue;
            }
            // The name is the last path segment; a path without a slash is its own name.
            String name = path.substring(path.lastIndexOf('/') + 1);
            matches.add(new NamespaceNode(path, name, NamespaceNode.Kind.SIGNAL, config.id(),
                    signal.id().signalId(), signal.type(), null, null, false));
        }
        // The cursor is clamped to the match count, so an offset past the end gives an empty page
        // rather than an error. Example: with 40 matches and limit 25, the first page is 0 to 25
        // with next "25", and the second is 25 to 40 with next null.
        int from = query.cursor() == null ? 0 : Math.min(matches.size(), offset(query.cursor()));
        int to = Math.min(matches.size(), from + query.limit());
        String next = to < matches.size() ? Integer.toString(to) : null;
        return new NamespacePage(matches.subList(from, to), next, revision(config, null));
    }

    /** Whether the peer grants write access to this remote provider. */
    public boolean writable(Invocation invocation, UUID providerId) {
        // Only the exact grant READ_WRITE counts; an unconfigured provider, any other grant or a
        // failed lookup gives false.
        return provider(providerId).map(config -> "READ_WRITE".equals(access(invocation, config))).orElse(false);
    }

    /** One node, in the namespace SDK's shape, labelled with this node's identifiers. */
    private NamespaceNode namespaceNode(RemoteProvider config, JsonNode node) {
        // All three fields are required here, which is stricter than node() for browseFolder,
        // where folders need no id.
        String path = node.path("path").asText(null);
        String name = node.path("name").asText(null);
        String remote = node.path("id").asText(null);
        if (path == null || name == null || remote == null) {
            return null;
        }
        NamespaceNode.Kind kind;
        try {
            // The peer's kind string must name a NamespaceNode.Kind exactly; anything else drops
            // the node.
            kind = NamespaceNode.Kind.valueOf(node.path("kind").asText());
        } catch (IllegalArgumentException ex) {
            return null;
        }
        if (kind == NamespaceNode.Kind.PROVIDER) {
            // A provider nested inside the imported one is not shown.
            return null;
        }
        // Signals go through learnSignal so that their type is cached; folders and instances
        // receive a local id as well.
        UUID local = kind == NamespaceNode.Kind.SIGNAL
                ? learnSignal(config.id(), node)
                : ids.learn(config.id(), remote);
        TypedValue.Kind type = RemoteWire.kind(node.path("dataType"));
        // An untyped signal is shown as MISSING.
        if (kind == NamespaceNode.Kind.SIGNAL && type == null) {
            type = TypedValue.Kind.MISSING;
        }
        // An instance without a type id is shown as a plain folder.
        UUID typeId = RemoteWire.uuid(node.path("typeId"));
        if (kind == NamespaceNode.Kind.INSTANCE && typeId == null) {
            kind = NamespaceNode.Kind.FOLDER;
        }
        // The type is kept only for signals, and the type id and name only for instances that
        // passed the check above.
        return new NamespaceNode(path, name, kind, config.id(), local,
                kind == NamespaceNode.Kind.SIGNAL ? type : null,
                kind == NamespaceNode.Kind.INSTANCE ? typeId : null,
                kind == NamespaceNode.Kind.INSTANCE ? node.path("typeName").asText(null) : null,
                node.path("hasChildren").asBoolean(false));
    }

    /** Whether an identifier names a signal this node has mapped from a remote provider. */
    public boolean isRemoteSignal(UUID signal) {
        // True once any browse, crawl or namespace listing has mapped the id; the provider need
        // not still be configured.
        return ids.resolve(signal).isPresent();
    }

    /**
     * What these signals are, for a configuration screen: their path, their type, their units and
     * whether writing them may reach the peer. Signals that are unknown, or whose peer could not be
     * asked or reported an error, are left out; the rest keep the order they were given in.
     */
    public List<Descriptor> describe(Invocation invocation, List<UUID> signals) {
        // Groups known signals by provider in first-seen order; unknown signals drop out here.
        Map<UUID, List<UUID>> byProvider = new LinkedHashMap<>();
        for (UUID signal : signals) {
            ids.resolve(signal).ifPresent(ref -> byProvider.computeIfAbsent(ref.provider(),
                    k -> new ArrayList<>()).add(signal));
        }
        Map<UUID, Descriptor> found = new HashMap<>();
        for (Map.Entry<UUID, List<UUID>> entry : byProvider.entrySet()) {
            // Providers no longer configured contribute nothing, so their signals are left out.
            provider(entry.getKey()).ifPresent(config -> found.putAll(describe(invocation, config, entry.getValue())));
        }
        List<Descriptor> result = new ArrayList<>();
        // Walking the input again restores the caller's order; a signal listed twice appears
        // twice.
        for (UUID signal : signals) {
            if (found.containsKey(signal)) {
                result.add(found.get(signal));
            }
        }
        return result;
    }

    private Map<UUID, Descriptor> describe(Invocation invocation, RemoteProvider config, List<UUID> locals) {
        // Keyed by remote id so that answer items can be matched back; if two locals resolve to
        // the same remote id, the later one wins.
        Map<String, UUID> byRemote = new LinkedHashMap<>();
        for (UUID local : locals) {
            ids.resolve(local).ifPresent(r -> byRemote.put(r.remoteId(), local));
        }
        Map<UUID, Descriptor> result = new HashMap<>();
        if (byRemote.isEmpty()) {
            return result;
        }
        // Access is looked up once per provider, which may cost a providers.list call, and gates
        // every descriptor's writable flag.
        boolean writes = "READ_WRITE".equals(access(invocation, config));
        List<String> remote = new ArrayList<>(byRemote.keySet());
        // Asks in chunks of 256 ids. Example: 600 ids make calls of 256, 256 and 88; if the second
        // call fails, only the first 256 can be described.
        for (int from = 0; from < remote.size(); from += 256) {
            List<String> chunk = remote.subList(from, Math.min(remote.size(), from + 256));
            JsonNode answer = describeCall(invocation, config, chunk);
            if (answer == null) {
                // A failed call ends this provider's describe, keeping the descriptors from
                // earlier chunks.
                return result;
            }
            for (Map.Entry<String, JsonNode> item : items(answer).entrySet()) {
                UUID local = byRemote.get(item.getKey());
                // Items for ids that were not asked about, or that carry an error, are skipped.
                if (local == null || RemoteWire.itemError(item.getValue()) != null) {
                    continue;
                }
                result.put(local, descriptor(config, local, item.getValue(), writes));
            }
        }
        return result;
    }

    private JsonNode describeCall(Invocation invocation, RemoteProvider config, List<String> ids) {
        ObjectNode args = RemoteWire.object();
        args.set("ids", RemoteWire.strings(ids));
        try {
            return calls.call(config.linkId(), "signals.describe", args, caller(invocation), timeout(invocation));
        } catch (NetworkException ex) {
            LOG.log(System.Logger.Level.DEBUG, "Remote describe failed: " + ex.code(), ex);
            return null;
        }
    }

    private Descriptor descriptor(RemoteProvider config, UUID local, JsonNode item, boolean writes) {
        // Describing refreshes the type cache, just as a browse does.
        TypedValue.Kind type = RemoteWire.kind(item.path("dataType"));
        TypedValue.Kind element = RemoteWire.kind(item.path("elementType"));
        if (type != null) {
            types.put(local, new TypedValue.Kind[]{type, element});
        }
        // Writable only when the link grants READ_WRITE and the item itself says writable; an
        // absent flag reads as false.
        return new Descriptor(local, config.id(), item.path("path").asText(""),
                type == null ? TypedValue.Kind.MISSING : type, element, item.path("units").asText(null),
                writes && item.path("writable").asBoolean(false));
    }

    /** What the peer grants on this provider, fetched when unknown or older than {@link #ACCESS_TTL}. */
    private String access(Invocation invocation, RemoteProvider config) {
        Map<UUID, String> known = access.get(config.linkId());
        Instant read = accessRead.get(config.linkId());
        // Fresh for ACCESS_TTL after a fetch. Example: fetched at t = 0 s, it is still fresh at
        // exactly 10 s, since isAfter is false for an equal instant, and is fetched again at
        // 10.001 s.
        boolean old = read == null || clock.instant().isAfter(read.plus(ACCESS_TTL));
        // A provider missing from a fresh map also triggers a fetch, so a newly offered remote
        // provider is noticed without waiting for the TTL; one the peer never lists is fetched on
        // every call.
        if (known == null || old || !known.containsKey(config.remoteProviderId())) {
            // A failed lookup falls back to read access rather than guessing write.
            try {
                providers(invocation, config.linkId());
            } catch (Failure ex) {
                LOG.log(System.Logger.Level.DEBUG, "Remote provider access unknown", ex);
            }
            // After a failed fetch, whatever grants were stored earlier are used.
            known = access.getOrDefault(config.linkId(), Map.of());
        }
        // Anything not granted explicitly reads as READ.
        return known.getOrDefault(config.remoteProviderId(), "READ");
    }

    /**
     * The providers the peer on this link offers. Also records the access each one grants.
     */
    public JsonNode providers(Invocation invocation, UUID linkId) {
        JsonNode answer;
        try {
            // Public as well as used by access(), so every listing refreshes the cached grants as
            // a side effect.
            answer = calls.call(linkId, "providers.list", RemoteWire.object(),
                    caller(invocation), timeout(invocation));
        } catch (NetworkException ex) {
            throw RemoteWire.failure(ex);
        }
        // Accepts either a bare array or an object with a providers array.
        JsonNode list = answer.isArray() ? answer : answer.path("providers");
        Map<UUID, String> grants = new HashMap<>();
        for (JsonNode item : list) {
            // An entry without a usable id cannot be keyed, so its grant is not recorded.
            UUID id = RemoteWire.uuid(item.path("id"));
            if (id != null) {
                // An entry without an access field is recorded as READ.
                grants.put(id, item.path("access").asText("READ"));
            }
        }
        // Replaces the link's whole grant map, so providers missing from this listing lose any
        // earlier grant.
        access.put(linkId, grants);
        // Stamped after the map is stored; access() reads the map and the stamp separately.
        accessRead.put(linkId, clock.instant());
        // Hand back a copy of the list rather than the answer itself.
        ArrayNode copy = WireJson.array();
        list.forEach(copy::add);
        return copy;
    }

    /** The status of a command, asked of the node on the other end of the link. */
    public JsonNode commandStatus(Invocation invocation, UUID linkId, UUID commandId) {
        // The command id travels as text; errors are thrown as failures, not swallowed as in
        // describe.
        ObjectNode args = RemoteWire.object();
        args.put("commandId", commandId.toString());
        try {
            return calls.call(linkId, "commands.status", args, caller(invocation), timeout(invocation));
        } catch (NetworkException ex) {
            throw RemoteWire.failure(ex);
        }
    }

    /** A link's display name. */
    public String linkName(UUID linkId) {
        return calls.name(linkId);
    }

    /** How long to wait for this call: the invocation's own deadline, bounded by {@link #CALL_TIMEOUT}. */
    Duration timeout(Invocation invocation) {
        // Example: a deadline 4 s away gives 4 s, one 30 s away gives the ten-second cap, and one
        // already reached throws TIMEOUT before any call is made.
        Duration left = Duration.between(clock.instant(), invocation.deadline());
        if (left.isNegative() || left.isZero()) {
            throw new Failure(Failure.Code.TIMEOUT, "Invocation expired");
        }
        return left.compareTo(CALL_TIMEOUT) < 0 ? left : CALL_TIMEOUT;
    }

    /** Maps the peer's name for a quality onto a {@link QualityCode}, or the fallback when unknown. */
    static QualityCode quality(String name, QualityCode fallback) {
        // Null and an unrecognised name both give the fallback; the name must match the enum
        // constant exactly, case included.
        if (name == null) {
            return fallback;
        }
        try {
            return QualityCode.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return fallback;
        }
    }
}
