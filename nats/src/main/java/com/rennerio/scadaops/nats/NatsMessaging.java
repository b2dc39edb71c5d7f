/*
 * Exposes NATS connections through the messaging contract: core publish, subscribe and request,
 * plus JetStream publish, key-value buckets, object stores and key-value watches. Every public
 * call resolves its connection through runtime(), validates names and subjects locally before any
 * server call, and converts client exceptions into Failure codes through failure() or
 * storeFailure(). Subscriptions and watches become Lent receivers, registered per connection under
 * this object's monitor; each binds to a core subscription or a pull consumer served by its own
 * daemon thread. rebind, retire and close walk that registry so receivers follow the connection's
 * runtime replacement, removal or shutdown.
 */
package com.rennerio.scadaops.nats;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.messaging.MessagingService;

import io.nats.client.JetStreamApiException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Pattern;

/** The messaging service over the NATS connections' runtimes. */
final class NatsMessaging implements MessagingService, AutoCloseable {

    private static final System.Logger LOG = System.getLogger(NatsMessaging.class.getName());
    /**
     * Longest single fetch wait; it also bounds how long a Worker can keep running after its stop
     * flag is cleared.
     */
    private static final Duration FETCH_WAIT = Duration.ofSeconds(1);
    /**
     * Upper bound per fetch, further cut down to the free in-flight room in Worker.run.
     */
    private static final int FETCH_BATCH = 100;
    /**
     * 16 MiB, checked in put before any server call so oversized values never leave the process.
     */
    private static final int MAX_KEY_VALUE_VALUE_BYTES = 16777216;
    /**
     * 64 MiB, applied both to uploads in putObject and to reads in getObject, where the stored
     * size is checked before downloading.
     */
    private static final int MAX_OBJECT_BYTES = 67108864;

    /** A plain subject token, or {@code *} as a whole token. */
    private static final Pattern TOKEN = Pattern.compile("[^\\s.*>]+|\\*");
    /**
     * Matched one character at a time by name(); any character outside it is replaced by an
     * underscore.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");

    /**
     * Yields null for an unknown connection id; runtime() turns that into NOT_FOUND.
     */
    private final Function<UUID, NatsRuntime> runtimes;
    private final Clock clock;
    /**
     * Open receivers per connection, guarded by this object's monitor; the insertion-ordered sets
     * keep rebind and retire in subscription order, and empty sets are removed by forget.
     */
    private final Map<UUID, Set<Lent>> lent = new HashMap<>();
    /**
     * Incremented under the monitor, so the first handle gets 1; the number names the retry and
     * consumer threads and the default durable name.
     */
    private long sequence;
    /**
     * Set once by close(); subscribe and watch check it under the same lock that registers the
     * handle, so no receiver can be added after close has taken its snapshot.
     */
    private boolean closed;

    NatsMessaging(Function<UUID, NatsRuntime> runtimes, Clock clock) {
        this.runtimes = runtimes;
        this.clock = clock;
    }

    @Override
    public Handle subscribe(Invocation invocation, UUID connectionId, Subscription subscription,
            Listener listener) {
        // Checked before validation so an invocation that is already over fails without touching
        // the connection.
        invocation.check(clock);
        // Patterns are rejected outright because filtering is done with subject wildcards, which
        // validateSubject accepts when filter is true.
        if (subscription.pattern()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "NATS subscriptions use subject wildcards (* and >), not patterns");
        }
        for (String filter : subscription.filters()) {
            validateSubject(filter, true);
        }
        NatsRuntime runtime = runtime(connectionId);
        // History-based options are refused up front on core connections; on JetStream connections
        // they are applied later by startPull when choosing the delivery policy.
        if (!runtime.settings().durable()) {
            if (subscription.fromBeginning()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "fromBeginning needs a JETSTREAM connection: core NATS keeps no history");
            }
            if (subscription.persistent()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "a persistent session needs a JETSTREAM connection: core NATS keeps no history");
            }
        }
        Lent handle;
        synchronized (this) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "The NATS module is stopping");
            }
            // Registered before binding so that rebind, retire and close can already reach the
            // handle while bind is running.
            handle = new Lent(connectionId, subscription, listener, ++sequence);
            lent.computeIfAbsent(connectionId, id -> new LinkedHashSet<>()).add(handle);
        }
        // Binding happens outside the messaging lock; with initial true a configuration refusal
        // unregisters the handle and propagates, so the caller gets an exception instead of a
        // handle.
        handle.bind(runtime, true);
        return handle;
    }

    @Override
    public Receipt publish(Invocation invocation, UUID connectionId, Message message) {
        invocation.check(clock);
        validateSubject(message.destination(), false);
        NatsRuntime runtime = runtime(connectionId);
        NatsClient client = runtime.client();
        // The wait is the smaller of the configured request timeout and the time left before the
        // invocation deadline, never below 1 ms.
        Duration timeout = remaining(invocation, runtime.settings().requestTimeoutMs());
        try {
            // JetStream connections publish with an acknowledgement, so the receipt carries the
            // stream sequence; core publishes carry none.
            if (runtime.settings().durable()) {
                NatsClient.PubAck ack = client.publishDurable(message.destination(),
                        message.headers(), message.payload(), timeout);
                runtime.published(true);
                return new Receipt(message.destination(), null, ack.sequence(), clock.instant());
            }
            client.publish(message.destination(), message.headers(), message.payload(), timeout);
            runtime.published(true);
            return new Receipt(message.destination(), null, null, clock.instant());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        } catch (Exception exception) {
            runtime.published(false);
            throw NatsMessaging.failure(exception, message.destination());
        }
    }

    @Override
    public Reply request(Invocation invocation, UUID connectionId, Message message) {
        invocation.check(clock);
        validateSubject(message.destination(), false);
        NatsRuntime runtime = runtime(connectionId);
        NatsClient client = runtime.client();
        Duration timeout = remaining(invocation, runtime.settings().requestTimeoutMs());
        // Monotonic start time, used only to tell a fast empty answer from one that ran into the
        // timeout.
        long started = System.nanoTime();
        try {
            NatsClient.Inbound answer = client.request(message.destination(),
                    message.headers(), message.payload(), timeout);
            // The request was sent even when no answer comes back, so it counts as published
            // before the null check.
            runtime.published(true);
            if (answer == null) {
                long waited = Duration.ofNanos(System.nanoTime() - started).toMillis();
                // An empty answer that arrived within the first half of the wait is taken as
                // having no responder; for a 2000 ms timeout, null after 40 ms says "No
                // responder", null after 2000 ms says "No reply ... within 2000 ms".
                String text = waited < timeout.toMillis() / 2
                        ? "No responder for " + message.destination()
                        : "No reply to " + message.destination() + " within " + timeout.toMillis() + " ms";
                throw new Failure(Failure.Code.TIMEOUT, text);
            }
            return new Reply(answer.subject(), answer.body(), answer.headers(), clock.instant());
        } catch (Failure failure) {
            throw failure;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new Failure(Failure.Code.CANCELED, "Interrupted");
        } catch (Exception exception) {
            runtime.published(false);
            throw NatsMessaging.failure(exception, message.destination());
        }
    }

    @Override
    public Optional<KeyValueEntry> get(Invocation invocation, UUID connectionId,
            String bucket, String key) {
        NatsRuntime runtime = keyValueRuntime(invocation, connectionId, bucket, key, false);
        try {
            NatsClient.KvEntry entry = runtime.client().kvGet(bucket, key);
            // A null entry from the client means the key is absent and becomes an empty Optional
            // instead of an error.
            return entry == null ? Optional.empty()
                    : Optional.of(new KeyValueEntry(bucket, key, entry.value(), entry.revision(),
                            entry.created()));
        } catch (Exception exception) {
            throw keyValueFailure(exception, bucket);
        }
    }

    @Override
    public long put(Invocation invocation, UUID connectionId, String bucket, String key, byte[] value) {
        // The size limit is applied before the bucket, key and connection are checked, so an
        // oversized value fails even on an unusable connection.
        Objects.requireNonNull(value);
        if (value.length > MAX_KEY_VALUE_VALUE_BYTES) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The value is larger than "
                    + MAX_KEY_VALUE_VALUE_BYTES);
        }
        NatsRuntime runtime = keyValueRuntime(invocation, connectionId, bucket, key, false);
        try {
            // Returns the revision assigned by the server for the new value.
            return runtime.client().kvPut(bucket, key, value);
        } catch (Exception exception) {
            throw keyValueFailure(exception, bucket);
        }
    }

    @Override
    public void delete(Invocation invocation, UUID connectionId, String bucket, String key) {
        NatsRuntime runtime = keyValueRuntime(invocation, connectionId, bucket, key, false);
        try {
            runtime.client().kvDelete(bucket, key);
        } catch (Exception exception) {
            throw keyValueFailure(exception, bucket);
        }
    }

    @Override
    public List<String> keys(Invocation invocation, UUID connectionId, String bucket) {
        // Passing keysOnly true skips key validation, since listing keys has no key argument.
        NatsRuntime runtime = keyValueRuntime(invocation, connectionId, bucket, null, true);
        try {
            // Copied into a fresh list because the client's collection may not be sortable;
            // sort(null) uses natural String order.
            List<String> keys = new ArrayList<>(runtime.client().kvKeys(bucket));
            keys.sort(null);
            return keys;
        } catch (Exception exception) {
            throw keyValueFailure(exception, bucket);
        }
    }

    @Override
    public Handle watch(Invocation invocation, UUID connectionId, Watch watch, Listener listener) {
        invocation.check(clock);
        // The bucket and key filter are validated before the connection is looked up, so malformed
        // watches fail even on a missing connection.
        validateBucket(watch.bucket(), "key-value bucket");
        validateKeyFilter(watch.keys());
        NatsRuntime runtime = runtime(connectionId);
        // Checked here for the initial call; bind repeats the check because a later
        // reconfiguration can turn the connection into core NATS.
        if (!runtime.settings().durable()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Key-value watches need a JETSTREAM connection; this connection is core NATS");
        }
        // A watch is a pull consumer over the bucket's stream: the key filter becomes the
        // delivery subject ($KV.<bucket>.<keys>) and the start position maps onto the
        // consumer's delivery policy.
        Subscription subscription = new Subscription(
                List.of(NatsMessaging.kvPrefix(watch.bucket()) + watch.keys()), false, null,
                null, watch.start() == WatchStart.ALL, watch.maxInFlight(), watch.subscriber(),
                false, 0);
        Lent handle;
        synchronized (this) {
            if (closed) {
                throw new Failure(Failure.Code.UNAVAILABLE, "The NATS module is stopping");
            }
            // The five-argument constructor keeps the Watch, which switches delivery, naming,
            // position and stream checks to their key-value forms.
            handle = new Lent(connectionId, subscription, watch, listener, ++sequence);
            lent.computeIfAbsent(connectionId, id -> new LinkedHashSet<>()).add(handle);
        }
        handle.bind(runtime, true);
        return handle;
    }

    /** The subject prefix every key of a bucket lives under. */
    static String kvPrefix(String bucket) {
        // For bucket "plant" the prefix is "$KV.plant.", so the filter "line1.>" becomes the
        // subject filter "$KV.plant.line1.>".
        return "$KV." + bucket + ".";
    }

    /** Checks a key filter: dot separated key tokens, {@code *} tokens and a trailing {@code >}. */
    static void validateKeyFilter(String keys) {
        // The -1 limit keeps empty tokens, so "a..b", ".a" or "a." produce an empty token that
        // KEY_TOKEN rejects; an empty filter yields one empty token and fails too.
        String[] tokens = keys.split("\\.", -1);
        for (int index = 0; index < tokens.length; index++) {
            String token = tokens[index];
            // "*" may stand at any position but ">" only as the last token, so "line1.>" passes
            // while ">.temp" does not.
            boolean valid = token.equals("*")
                    || token.equals(">") && index == tokens.length - 1
                    || KEY_TOKEN.matcher(token).matches();
            if (!valid) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "'" + keys + "' is not a key-value key filter");
            }
        }
    }

    @Override
    public ObjectInfo putObject(Invocation invocation, UUID connectionId, String bucket, String name,
            byte[] data, String description) {
        // Size and description limits are checked before bucket, name and connection.
        Objects.requireNonNull(data);
        if (data.length > MAX_OBJECT_BYTES) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The object is larger than "
                    + MAX_OBJECT_BYTES);
        }
        if (description != null && description.length() > 1024) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "A description has at most 1024 characters");
        }
        NatsRuntime runtime = objectRuntime(invocation, connectionId, bucket, name);
        try {
            NatsClient.ObjInfo info = runtime.client().objPut(bucket, name, data, description);
            // Counted as a successful publish on the runtime, unlike key-value puts, which leave
            // the counters untouched.
            runtime.published(true);
            return objectInfo(bucket, info);
        } catch (Exception exception) {
            throw storeFailure(exception, "object store", bucket);
        }
    }

    @Override
    public Optional<StoredObject> getObject(Invocation invocation, UUID connectionId,
            String bucket, String name) {
        NatsRuntime runtime = objectRuntime(invocation, connectionId, bucket, name);
        try {
            // Metadata is read first so that missing objects and oversized ones are detected
            // without downloading data.
            NatsClient.ObjInfo info = runtime.client().objInfo(bucket, name);
            if (info == null) {
                return Optional.empty();
            }
            if (info.size() > MAX_OBJECT_BYTES) {
                // Raised inside the try block, but storeFailure hands Failure instances back
                // unchanged, so the caller sees CAPACITY_EXHAUSTED.
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "The object '" + name
                        + "' has " + info.size() + " bytes, more than " + MAX_OBJECT_BYTES
                        + " a caller may read");
            }
            byte[] data = runtime.client().objGet(bucket, name);
            // Deleted between the two server calls: reported as not found.
            return data == null ? Optional.empty()
                    : Optional.of(new StoredObject(objectInfo(bucket, info), data));
        } catch (Exception exception) {
            throw storeFailure(exception, "object store", bucket);
        }
    }

    @Override
    public Optional<ObjectInfo> objectInfo(Invocation invocation, UUID connectionId,
            String bucket, String name) {
        NatsRuntime runtime = objectRuntime(invocation, connectionId, bucket, name);
        try {
            NatsClient.ObjInfo info = runtime.client().objInfo(bucket, name);
            return info == null ? Optional.empty() : Optional.of(objectInfo(bucket, info));
        } catch (Exception exception) {
            throw storeFailure(exception, "object store", bucket);
        }
    }

    @Override
    public boolean deleteObject(Invocation invocation, UUID connectionId, String bucket, String name) {
        NatsRuntime runtime = objectRuntime(invocation, connectionId, bucket, name);
        try {
            // The existence check is what lets the method return false for a missing object
            // instead of calling delete.
            if (runtime.client().objInfo(bucket, name) == null) {
                return false;
            }
            runtime.client().objDelete(bucket, name);
            return true;
        } catch (Exception exception) {
            throw storeFailure(exception, "object store", bucket);
        }
    }

    @Override
    public List<ObjectInfo> objects(Invocation invocation, UUID connectionId, String bucket) {
        NatsRuntime runtime = objectRuntime(invocation, connectionId, bucket, null);
        try {
            List<ObjectInfo> out = new ArrayList<>();
            for (NatsClient.ObjInfo info : runtime.client().objList(bucket)) {
                // Entries still listed but marked deleted are left out; the rest are sorted by
                // name so results are stable between calls.
                if (!info.deleted()) {
                    out.add(objectInfo(bucket, info));
                }
            }
            out.sort(Comparator.comparing(ObjectInfo::name));
            return out;
        } catch (Exception exception) {
            throw storeFailure(exception, "object store", bucket);
        }
    }

    /** The single place that turns link metadata into contract values. */
    private static ObjectInfo objectInfo(String bucket, NatsClient.ObjInfo info) {
        return new ObjectInfo(bucket, info.name(), info.size(), info.digest(),
                info.modified() == null ? Instant.EPOCH : info.modified(), info.description());
    }

    private NatsRuntime objectRuntime(Invocation invocation, UUID connectionId,
            String bucket, String name) {
        invocation.check(clock);
        validateBucket(bucket, "object store");
        // A null name means a bucket-wide call such as objects(), which has no name to validate.
        if (name != null) {
            validateObjectName(name);
        }
        NatsRuntime runtime = runtime(connectionId);
        if (!runtime.settings().durable()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Object stores need a JETSTREAM connection; this connection is core NATS");
        }
        return runtime;
    }

    /** An object name: 1 to 1024 characters, none of them control characters. */
    static void validateObjectName(String name) {
        // Rejects null, empty and over-1024-character names; any ISO control character, such as a
        // newline, also fails the name, while dots and spaces are allowed.
        boolean valid = name != null && !name.isEmpty() && name.length() <= 1024;
        if (valid) {
            for (char character : name.toCharArray()) {
                if (Character.isISOControl(character)) {
                    valid = false;
                }
            }
        }
        if (!valid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "'" + name + "' is not an object name");
        }
    }

    private static void validateBucket(String bucket, String what) {
        // Same 1 to 255 character rule as keyValueRuntime uses; only the wording of the message
        // differs by the caller's description.
        if (bucket == null || !BUCKET.matcher(bucket).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "'" + bucket + "' is not a " + what + " name (letters, digits, _ and -)");
        }
    }

    /** Bucket names: the bucket becomes part of a system subject, so no tokens. */
    private static final Pattern BUCKET = Pattern.compile("[A-Za-z0-9_-]{1,255}");

    /** Key tokens: one or more of [-/_=A-Za-z0-9]; dots separate tokens. */
    private static final Pattern KEY_TOKEN = Pattern.compile("[-/_=A-Za-z0-9]+");

    /** Checks the bucket name and key, and that the connection is a JetStream one. */
    private NatsRuntime keyValueRuntime(Invocation invocation, UUID connectionId,
            String bucket, String key, boolean keysOnly) {
        invocation.check(clock);
        // The key is validated only after the bucket, and the connection is resolved last, so
        // naming errors always take precedence over connection state.
        if (bucket == null || !BUCKET.matcher(bucket).matches()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "'" + bucket + "' is not a bucket name (letters, digits, _ and -)");
        }
        if (!keysOnly) {
            validateKey(key);
        }
        NatsRuntime runtime = runtime(connectionId);
        if (!runtime.settings().durable()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Key-value buckets need a JETSTREAM connection; this connection is core NATS");
        }
        return runtime;
    }

    /** A key: dot separated tokens of safe characters (subject-legal, filter-free). */
    static void validateKey(String key) {
        // Leading and trailing dots are rejected here, and the split with -1 catches inner empty
        // tokens, so "line1..temp" fails; a key such as "line1.temp=hi" passes, while "*" and ">"
        // are never allowed in a key.
        boolean valid = key != null && !key.isEmpty() && key.length() <= 4096
                && !key.startsWith(".") && !key.endsWith(".");
        if (valid) {
            for (String token : key.split("\\.", -1)) {
                if (!KEY_TOKEN.matcher(token).matches()) {
                    valid = false;
                    break;
                }
            }
        }
        if (!valid) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "'" + key + "' is not a key-value key");
        }
    }

    /** Translates key-value failures into the contract's errors. */
    private static Failure keyValueFailure(Throwable cause, String bucket) {
        return storeFailure(cause, "key-value bucket", bucket);
    }

    /**
     * Translates key-value and object-store failures: a missing stream or entry becomes
     * NOT_FOUND, anything else a publish failure.
     */
    private static Failure storeFailure(Throwable cause, String what, String bucket) {
        // A Failure raised inside a store call keeps its code, which is how CAPACITY_EXHAUSTED and
        // similar errors get through.
        if (cause instanceof Failure known) {
            return known;
        }
        if (cause instanceof InterruptedException) {
            Thread.currentThread().interrupt();
            return new Failure(Failure.Code.CANCELED, "Interrupted");
        }
        // String.valueOf keeps a null message from throwing; it becomes the text "null", which
        // matches none of the checks below.
        String text = String.valueOf(cause.getMessage());
        // Any message containing these markers, anywhere in the text, maps to NOT_FOUND naming the
        // bucket; everything else goes through the publish classification.
        if (text.contains("10059") || text.contains("stream not found") || text.contains("not found")) {
            return new Failure(Failure.Code.NOT_FOUND, "No " + what + " '" + bucket + "'");
        }
        return NatsMessaging.failure(cause, bucket);
    }

    /** A NATS subject: dot separated, no blanks; '*' whole tokens; '>' only terminal. */
    static void validateSubject(String subject, boolean filter) {
        // The -1 limit keeps empty tokens, which TOKEN rejects, so "a..b", ".a" and "a." all fail;
        // as a filter "orders.*.>" passes, but as a publish subject it fails at "*".
        String[] tokens = subject.split("\\.", -1);
        for (int index = 0; index < tokens.length; index++) {
            String token = tokens[index];
            boolean valid;
            if (token.equals(">")) {
                valid = filter && index == tokens.length - 1;
            } else if (token.equals("*")) {
                valid = filter;
            } else {
                // TOKEN refuses whitespace, dots, "*" and ">" inside a token, so "ord*ers" or
                // "a>b" are rejected.
                valid = TOKEN.matcher(token).matches();
            }
            if (!valid) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "'" + subject + "' is not a NATS " + (filter ? "subject filter" : "subject"));
            }
        }
    }

    /** A NATS-safe identifier: durables, consumer names and queue groups allow [-a-zA-Z0-9_]. */
    static String name(String text) {
        StringBuilder out = new StringBuilder();
        for (char character : text.toCharArray()) {
            out.append(NAME.matcher(String.valueOf(character)).matches() ? character : '_');
        }
        return out.toString();
    }

    /** A publish/request failure as the contract's error category (connection and transport). */
    private static Failure failure(Throwable cause, String subject) {
        String described = NatsClient.Jnats.describe(cause);
        String message = "NATS publish failed: " + described;
        // Checked first so that a client timeout reports TIMEOUT even when its text also matches a
        // configuration marker.
        if (cause instanceof TimeoutException) {
            return new Failure(Failure.Code.TIMEOUT, message);
        }
        // Client-side rejections, missing responders and oversized payloads are configuration
        // problems, not an unavailable connection.
        if (cause instanceof IllegalStateException || cause instanceof IllegalArgumentException
                || described.contains("503") || described.toLowerCase().contains("no responders")
                || described.toLowerCase().contains("maximum payload")) {
            // When the failure names 503 or no responders, the message points at the subject
            // lacking a capturing stream instead of repeating the client text.
            String reason = described.contains("503") || described.toLowerCase().contains("no responders")
                    ? "no JetStream stream captures subject '" + subject + "'" : message;
            return new Failure(Failure.Code.INVALID_CONFIGURATION, reason);
        }
        // JetStream API errors with a code of 400 or above count as request problems; lower codes
        // and all other exceptions fall through to UNAVAILABLE.
        if (cause instanceof JetStreamApiException api && api.getErrorCode() >= 400) {
            return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
        }
        return new Failure(Failure.Code.UNAVAILABLE, message);
    }

    private NatsRuntime runtime(UUID connectionId) {
        // The checks run in order: an unknown id is NOT_FOUND, while a disabled connection or one
        // with a recorded failure is UNAVAILABLE with that reason.
        NatsRuntime runtime = runtimes.apply(connectionId);
        if (runtime == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No NATS connection");
        }
        if (!runtime.settings().enabled()) {
            throw new Failure(Failure.Code.UNAVAILABLE, "The NATS connection is disabled");
        }
        if (runtime.failure() != null) {
            throw new Failure(Failure.Code.UNAVAILABLE, runtime.failure());
        }
        return runtime;
    }

    private Duration remaining(Invocation invocation, int requestTimeoutMs) {
        // A deadline already passed gives a negative span; the clamp below turns it into 1 ms, and
        // a deadline 300 ms away with a 5000 ms request timeout gives 300 ms.
        long millis = Duration.between(clock.instant(), invocation.deadline()).toMillis();
        return Duration.ofMillis(Math.max(1, Math.min(millis, requestTimeoutMs)));
    }

    /** Re-binds a connection's receivers to its new runtime (a reconfiguration). */
    void rebind(UUID connectionId, NatsRuntime runtime) {
        // Works on a snapshot taken under the lock, so each bind runs without holding the
        // messaging monitor; with initial false a configuration refusal leaves the handle
        // registered but unbound.
        for (Lent handle : lentOn(connectionId)) {
            handle.bind(runtime, false);
        }
    }

    /** Ends a connection's receivers (the connection was removed). */
    void retire(UUID connectionId) {
        // end removes each handle from the registry and notifies its listener with the reason.
        for (Lent handle : lentOn(connectionId)) {
            handle.end("The NATS connection was removed");
        }
    }

    /** The open receivers across all connections. */
    synchronized int open() {
        int count = 0;
        for (Set<Lent> set : lent.values()) {
            count += set.size();
        }
        return count;
    }

    private synchronized List<Lent> lentOn(UUID connectionId) {
        // A copy is returned so callers can iterate while end or close concurrently call forget.
        return new ArrayList<>(lent.getOrDefault(connectionId, Set.of()));
    }

    private synchronized void forget(Lent handle) {
        // A handle that was already forgotten, or whose set was removed, is ignored, so repeated
        // forget calls are harmless.
        Set<Lent> set = lent.get(handle.connectionId);
        if (set == null) {
            return;
        }
        set.remove(handle);
        if (set.isEmpty()) {
            lent.remove(handle.connectionId);
        }
    }

    @Override
    public void close() {
        // Handles are copied under the lock but ended outside it, since end calls forget, which
        // takes the same monitor, and listener callbacks should not run while it is held.
        List<Lent> all = new ArrayList<>();
        synchronized (this) {
            closed = true;
            for (Set<Lent> set : lent.values()) {
                all.addAll(set);
            }
        }
        for (Lent handle : all) {
            handle.end("The NATS module stopped");
        }
    }

    /**
     * One receiver: a core subscription or a JetStream pull consumer. Retries while its
     * connection is unusable and re-binds to the connection's new runtime on reconfiguration.
     */
    private final class Lent implements Handle {
        /**
         * Fields below runtime, core and worker are guarded by this receiver's monitor; the
         * volatile ones are read without locking by problem() and position().
         */
        private final UUID connectionId;
        private final Subscription subscription;
        private final Watch watch;
        private final Listener listener;
        private final long number;
        /**
         * Deliveries handed to the listener and not yet acknowledged; the Worker stops fetching
         * when this reaches maxInFlight.
         */
        private final AtomicInteger inFlight = new AtomicInteger();
        private final AtomicLong delivered = new AtomicLong();
        private NatsRuntime runtime;
        private NatsClient.Core core;
        private Worker worker;
        /**
         * Filled by startPull so position() can report the stream and durable the consumer was
         * created with.
         */
        private volatile String stream;
        private volatile String durable;
        private volatile Long lastSequence;
        /**
         * Starts as "Connecting" so problem() can substitute the connection's own problem until
         * the first bind succeeds.
         */
        private volatile String problem = "Connecting";
        private volatile boolean ended;

        Lent(UUID connectionId, Subscription subscription, Listener listener, long number) {
            this(connectionId, subscription, null, listener, number);
        }

        Lent(UUID connectionId, Subscription subscription, Watch watch, Listener listener, long number) {
            this.connectionId = connectionId;
            this.subscription = subscription;
            this.watch = watch;
            this.listener = listener;
            this.number = number;
        }

        /** The consumer/queue name the link derives for this subscription, if any. */
        String groupName() {
            // A watch without a subscriber gets no name, so startPull falls back to a numbered
            // durable; with subscriber "hmi" and start LAST_PER_KEY the name is
            // "hmi-kv-last_per_key".
            if (watch != null) {
                return watch.subscriber() == null ? null
                        : NatsMessaging.name(watch.subscriber() + "-kv-"
                                + watch.start().name().toLowerCase());
            }
            // The group takes precedence over the subscriber; the chosen text is sanitised by
            // name() and serves as the queue group in core mode and the durable in JetStream mode.
            String base = subscription.group() != null ? subscription.group()
                    : subscription.subscriber() != null ? subscription.subscriber() : null;
            return base == null ? null : NatsMessaging.name(base);
        }

        synchronized void bind(NatsRuntime next, boolean initial) {
            // Releases the previous binding and its runtime's subscription count before anything
            // else, so a rebind never leaves two consumers running.
            stop();
            if (ended) {
                return;
            }
            runtime = next;
            // Paired with subscription(-1) in stop(), which runs on every later rebind or end, so
            // the runtime's count tracks bound receivers.
            runtime.subscription(1);
            runtime.open();
            NatsClient client;
            try {
                client = runtime.client();
            } catch (Failure unusable) {
                problem = unusable.getMessage();
                // An unusable runtime is retried after a delay rather than failing the caller,
                // since the connection may recover.
                scheduleRetry();
                return;
            }
            if (!client.connected()) {
                // Not connected yet: try again shortly.
                problem = "Connecting";
                scheduleRetry();
                return;
            }
            try {
                if (runtime.settings().durable()) {
                    startPull(client);
                } else {
                    if (watch != null) {
                        // Reached when a reconfiguration moves a watch onto a core connection; as
                        // a rebind it only records the problem.
                        throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                                "Key-value watches need a JETSTREAM connection; this connection is core NATS");
                    }
                    startCore(client);
                }
                problem = null;
            } catch (Failure refused) {
                problem = refused.getMessage();
                // Configuration refusals are not retried, because the same settings would be
                // refused again; other Failure codes are retried after a delay.
                if (refused.code() == Failure.Code.INVALID_CONFIGURATION) {
                    if (initial) {
                        // Marked ended and forgotten before rethrowing so the failed handle never
                        // stays registered or gets retried.
                        ended = true;
                        stop();
                        forget(this);
                        throw refused;
                    }
                    // A re-bind leaves the receiver unbound, with its problem recorded.
                } else {
                    scheduleRetry();
                }
            } catch (Exception exception) {
                problem = "Subscribe failed: " + NatsClient.Jnats.describe(exception);
                LOG.log(System.Logger.Level.WARNING, "NATS subscription " + number + " failed",
                        exception);
                scheduleRetry();
            }
        }

        private void startCore(NatsClient client) throws Exception {
            // Core deliveries have no acknowledgement, so delivery() receives a null ack and hands
            // out a no-op.
            core = client.subscribeCore(subscription.filters(), groupName(), inbound -> {
                NatsRuntime current = runtime;
                if (current != null) {
                    current.received(1);
                }
                delivered.incrementAndGet();
                listener.delivered(delivery(inbound, null));
            });
        }

        private void startPull(NatsClient client) throws Exception {
            String stream = null;
            // fromBeginning chooses ALL or NEW; for watches this choice is replaced below by the
            // watch's own start mode.
            NatsClient.Deliver deliver = subscription.fromBeginning()
                    ? NatsClient.Deliver.ALL : NatsClient.Deliver.NEW;
            if (watch != null) {
                // A watch is served only by the bucket's own KV_<bucket> stream.
                String expected = "KV_" + watch.bucket();
                // Only the first filter is checked because a watch is always built with exactly
                // one filter.
                String found = client.streamOf(subscription.filters().getFirst());
                if (!expected.equals(found)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "No key-value bucket '" + watch.bucket() + "' on the NATS server."
                            + " The gateway does not create buckets: create it on the server (nats kv add "
                            + watch.bucket() + ")");
                }
                stream = expected;
                deliver = switch (watch.start()) {
                    case ALL -> NatsClient.Deliver.ALL;
                    case LAST_PER_KEY -> NatsClient.Deliver.LAST_PER_SUBJECT;
                    case NEW -> NatsClient.Deliver.NEW;
                };
            }
            // Every filter must belong to the same stream: one consumer serves one stream.
            // A watch's filter was checked against the bucket's stream above.
            for (String subject : watch != null ? List.<String>of() : subscription.filters()) {
                String streamName = client.streamOf(subject);
                if (streamName == null) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "no JetStream stream captures subject '" + subject + "'");
                }
                if (stream == null) {
                    stream = streamName;
                } else if (!stream.equals(streamName)) {
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "the subjects belong to different streams ("
                            + stream + ", " + streamName + ")");
                }
            }
            String durable = groupName();
            if (durable == null) {
                // Without a group or subscriber, the handle number gives a durable name unique
                // within this instance, such as "scadaops-7".
                durable = "scadaops-" + number;
            }
            this.stream = stream;
            this.durable = durable;
            // The consumer's ack wait comes from the connection settings and its pending limit
            // from the subscription's maxInFlight.
            NatsClient.Pull pull = client.pull(subscription.filters(), stream, durable, deliver,
                    subscription.maxInFlight(), Duration.ofMillis(runtime.settings().ackWaitMs()));
            worker = new Worker(pull);
            // One daemon thread per pull consumer, so a stuck listener or fetch never blocks the
            // JVM from exiting.
            Thread thread = new Thread(worker, "scadaops-nats-consumer-" + number);
            thread.setDaemon(true);
            thread.start();
        }

        /** One delivery, identical fields for core and durable modes. */
        private Delivery delivery(NatsClient.Inbound inbound, Runnable ack) {
            // Acknowledging a core delivery, or calling ack again, is therefore always safe.
            Runnable acknowledge = ack == null ? () -> { } : ack;
            String destination = inbound.subject();
            Map<String, String> headers = inbound.headers();
            if (watch != null) {
                // Callers see keys, not subjects: the bucket prefix is the transport's.
                String prefix = NatsMessaging.kvPrefix(watch.bucket());
                if (destination.startsWith(prefix)) {
                    // For bucket "plant", the subject "$KV.plant.line1.temp" is delivered as
                    // "line1.temp".
                    destination = destination.substring(prefix.length());
                }
                // Only the KV operation header is handed on, PUT when absent.
                String operation = headers == null ? null : headers.get("KV-Operation");
                // All other headers of a watch delivery are dropped, so the listener always sees
                // exactly one header.
                headers = Map.of("KV-Operation", operation == null ? "PUT" : operation);
            }
            // A null body becomes an empty array and a missing time becomes the current clock
            // instant, so listeners never receive nulls for them.
            return new Delivery(destination, null, inbound.sequence(), null,
                    inbound.body() == null ? new byte[0] : inbound.body(),
                    headers, inbound.time() == null ? clock.instant() : inbound.time(),
                    null, false, acknowledge::run);
        }

        private void scheduleRetry() {
            // Every retry uses its own sleeping daemon thread; several scheduled retries are
            // harmless because each gives up once the receiver is bound or ended.
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException interrupted) {
                    return;
                }
                NatsRuntime current;
                // Inside the lambda, this is the Lent, so the check runs under the same monitor
                // bind and stop use.
                synchronized (this) {
                    current = runtime;
                    // Stopped when ended, already rebound, or left without a runtime by stop().
                    if (ended || current == null || core != null || worker != null) {
                        return;
                    }
                }
                bind(current, false);
            }, "scadaops-nats-retry-" + number);
            thread.setDaemon(true);
            thread.start();
        }

        private synchronized void stop() {
            if (core != null) {
                core.close();
                core = null;
            }
            if (worker != null) {
                worker.stop();
                worker = null;
            }
            if (runtime != null) {
                // Releases the count taken in bind; runtime is cleared right after so a second
                // stop cannot release it twice.
                runtime.subscription(-1);
            }
            runtime = null;
        }

        void end(String reason) {
            synchronized (this) {
                if (ended) {
                    return;
                }
                // Set under the monitor, so a retry or rebind that starts later sees it and
                // returns without binding.
                ended = true;
                stop();
            }
            forget(this);
            // The reason is recorded after unbinding, so problem() reports it to anyone still
            // holding the handle.
            problem = reason;
            try {
                listener.ended(reason);
            } catch (RuntimeException exception) {
                LOG.log(System.Logger.Level.WARNING, "NATS subscription listener failed", exception);
            }
        }

        @Override
        public boolean ended() {
            return ended;
        }

        @Override
        public String problem() {
            // The receiver's own problem wins; with none or only "Connecting", a connection
            // that is down reports its own problem instead.
            String own = problem;
            NatsRuntime r = runtime;
            // Returns the receiver's own problem when it is set and not "Connecting", when it is
            // null, when there is no runtime, or when the connection is up or has no problem; with
            // "Connecting" and a disconnected runtime reporting "auth", the result is "The NATS
            // connection is down: auth".
            if (own != null && !own.equals("Connecting") || r == null
                    || r.isConnected() || r.problem() == null) {
                return own;
            }
            return "The NATS connection is down: " + r.problem();
        }

        @Override
        public void close() {
            // Unlike end(), closing by the caller does not call listener.ended.
            synchronized (this) {
                if (ended) {
                    return;
                }
                ended = true;
                stop();
            }
            forget(this);
        }

        @Override
        public Map<String, Object> position() {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("transport", "NATS");
            NatsRuntime r = runtime;
            // Reads the current runtime; an unbound receiver reports CORE mode even when its
            // connection was JetStream.
            boolean jetStream = r != null && r.settings().durable();
            out.put("mode", jetStream ? "JETSTREAM" : "CORE");
            if (watch != null) {
                // The watch's own terms: bucket, key filter, start.
                out.put("bucket", watch.bucket());
                out.put("keys", watch.keys());
                out.put("start", watch.start().name());
            }
            String group = groupName();
            if (jetStream) {
                if (stream != null) {
                    out.put("stream", stream);
                }
                if (durable != null) {
                    out.put("durable", durable);
                }
                if (lastSequence != null) {
                    out.put("lastSequence", lastSequence);
                }
                // Stream, durable and last sequence are reported only when known; core mode
                // reports just the queue group, if any.
                out.put("inFlight", (long) inFlight.get());
            } else if (group != null) {
                out.put("queue", group);
            }
            out.put("delivered", delivered.get());
            return out;
        }

        /** The fetch loop: batches bounded by the free in-flight room, each delivery acknowledged once. */
        private final class Worker implements Runnable {
            private final NatsClient.Pull pull;
            private volatile boolean running = true;

            Worker(NatsClient.Pull pull) {
                this.pull = pull;
            }

            @Override
            public void run() {
                while (running) {
                    // With maxInFlight 250 and 200 unacknowledged deliveries the room is 50, so at
                    // most 50 messages are fetched; at 250 the loop only sleeps until acks free
                    // room.
                    int room = subscription.maxInFlight() - inFlight.get();
                    if (room <= 0) {
                        sleep();
                        continue;
                    }
                    List<NatsClient.Inbound> batch;
                    try {
                        batch = pull.fetch(Math.min(FETCH_BATCH, room), FETCH_WAIT);
                    } catch (Exception exception) {
                        // A fetch failing because stop() closed the pull ends the loop without
                        // recording a problem.
                        if (!running) {
                            return;
                        }
                        problem = "Fetch failed: " + NatsClient.Jnats.describe(exception);
                        LOG.log(System.Logger.Level.DEBUG, "NATS fetch failed", exception);
                        sleep();
                        continue;
                    }
                    if (batch.isEmpty()) {
                        // An empty batch just means the wait passed without messages; the loop
                        // re-reads room and running before fetching again.
                        continue;
                    }
                    NatsRuntime r = runtime;
                    if (r != null) {
                        r.received(batch.size());
                    }
                    // A successful batch clears any earlier fetch problem.
                    problem = null;
                    for (NatsClient.Inbound inbound : batch) {
                        // Counted before the listener is called, so the in-flight room already
                        // includes this delivery during the callback.
                        inFlight.incrementAndGet();
                        delivered.incrementAndGet();
                        if (inbound.sequence() != null) {
                            lastSequence = inbound.sequence();
                        }
                        AtomicInteger once = new AtomicInteger();
                        Runnable ack = () -> {
                            // Only the first call of this delivery's ack acts; later calls return
                            // at once.
                            if (once.getAndIncrement() != 0) {
                                return;
                            }
                            // The room is freed before the server ack, so it is released even when
                            // the ack itself throws.
                            inFlight.decrementAndGet();
                            try {
                                inbound.ack().run();
                                NatsRuntime current = runtime;
                                if (current != null) {
                                    current.acknowledged(1);
                                }
                            } catch (RuntimeException ackFailure) {
                                LOG.log(System.Logger.Level.DEBUG, "NATS ack failed", ackFailure);
                            }
                        };
                        try {
                            listener.delivered(delivery(inbound, ack));
                        } catch (RuntimeException exception) {
                            LOG.log(System.Logger.Level.WARNING, "NATS delivery listener failed", exception);
                        }
                    }
                }
            }

            private void sleep() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    // Interruption stops the loop at its next check instead of being swallowed.
                    running = false;
                }
            }

            void stop() {
                running = false;
                // Closing the pull can end a fetch in progress, which the loop then sees as an
                // exception with running false.
                pull.close();
            }
        }
    }
}
