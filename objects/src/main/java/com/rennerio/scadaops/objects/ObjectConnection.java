/*
 * Wraps one object store behind a configured key prefix and sends every list, get, put and delete
 * through the single call helper. That helper counts requests and failures and updates a shared
 * health state: CONNECTED or DISCONNECTED, the time of the last change in since, and the last
 * failure message. The byte counters grow only after a read or write succeeds. status and
 * connectionStatus read that state under the same lock used to change it. Each request's timeout
 * is the lesser of the configured timeout and the time left before the invocation's deadline.
 */
package com.rennerio.scadaops.objects;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.objects.ObjectStoreService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

/** One connection to an object store. */
final class ObjectConnection {

    private static final System.Logger LOG = System.getLogger(ObjectConnection.class.getName());

    /** Largest object that can be read or written: 64 MiB. */
    private static final long MAX_OBJECT_BYTES = 64L * 1024 * 1024;

    final UUID id;
    final NamespacedId type;
    final StoreSettings settings;
    /** The digest this connection was created with. */
    final Digest revision;

    private final Store store;
    private final Clock clock;
    /** Counters reported in the status metrics. */
    private final AtomicLong requests = new AtomicLong();
    private final AtomicLong failures = new AtomicLong();
    private final AtomicLong bytesRead = new AtomicLong();
    private final AtomicLong bytesWritten = new AtomicLong();
    /**
     * Null until the first request through call finishes, which status reports as STARTING and
     * connectionStatus as CONNECTING; it is read and written only while holding this object's
     * lock.
     */
    private ConnectorProvider.Health health;
    private String message;
    /**
     * Set at construction and then changed only when health moves to a different state, so it
     * gives the start of the current state.
     */
    private Instant since;
    private Instant lastSuccess;

    ObjectConnection(UUID id, NamespacedId type, Digest revision, StoreSettings settings,
                     Store store, Clock clock) {
        this.id = id;
        this.type = type;
        this.revision = revision;
        this.settings = settings;
        this.store = store;
        this.clock = clock;
        this.since = clock.instant();
    }

    ObjectStoreService.ObjectPage list(Invocation invocation, String prefix, String cursor, int limit) {
        // The limit is checked before call, so a rejected limit is not counted in requests and
        // does not change health.
        if (limit < 1 || limit > 1_000) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "limit must be 1 to 1000");
        }
        // The caller's prefix is appended to the configured one; with a configured prefix of
        // "plant/" and a prefix of "a", the store lists keys starting with "plant/a".
        String full = settings.prefix() + Keys.checkPrefix(prefix);
        Duration timeout = timeout(invocation);
        // Passing true makes a NOT_FOUND from the store count as a store failure.
        ObjectStoreService.ObjectPage page =
                call(true, () -> store.list(full, cursor, limit, timeout));
        // Report keys relative to the configured prefix.
        List<ObjectStoreService.ObjectInfo> relative = new ArrayList<>();
        for (ObjectStoreService.ObjectInfo o : page.objects()) {
            if (!o.key().startsWith(settings.prefix())) {
                continue;    // defensive: a store returned a key outside the prefix
            }
            // Removes the configured prefix, so "plant/a/b" is reported as "a/b".
            String key = o.key().substring(settings.prefix().length());
            if (key.isEmpty()) {
                continue;    // the prefix itself
            }
            relative.add(new ObjectStoreService.ObjectInfo(key, o.size(), o.lastModified(), o.etag()));
        }
        // The store's cursor is returned unchanged, so a later call hands it back to the store as
        // it was.
        return new ObjectStoreService.ObjectPage(relative, page.cursor());
    }

    ObjectStoreService.StoredObject get(Invocation invocation, String key, long maxBytes) {
        // Zero is accepted; this check runs before call, so a rejected value is not counted.
        if (maxBytes < 0 || maxBytes > MAX_OBJECT_BYTES) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "maxBytes must be 0 to 64 MiB");
        }
        String full = settings.prefix() + Keys.check(key);
        Duration timeout = timeout(invocation);
        // Passing false makes a NOT_FOUND for a missing object count as a success for health,
        // while it still reaches the caller.
        ObjectStoreService.StoredObject o = call(false, () -> store.get(full, maxBytes, timeout));
        bytesRead.addAndGet(o.bytes().length);
        // The caller gets back the relative key they passed, not the prefixed key used with the
        // store.
        return new ObjectStoreService.StoredObject(
                key, o.bytes(), o.contentType(), o.etag(), o.lastModified());
    }

    ObjectStoreService.PutResult put(Invocation invocation, String key, byte[] bytes,
                                     String contentType, boolean ifNoneMatch) {
        // Oversized data is reported as CAPACITY_EXHAUSTED before call, so it is not counted in
        // requests and does not change health.
        if (bytes.length > MAX_OBJECT_BYTES) {
            throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "the object is larger than 64 MiB");
        }
        String full = settings.prefix() + Keys.check(key);
        // A null or blank content type falls back to application/octet-stream.
        String type = contentType != null && !contentType.isBlank() ? contentType : "application/octet-stream";
        // Rejects a type longer than 256 characters or one that contains control characters such
        // as line breaks.
        if (type.length() > 256 || type.chars().anyMatch(Character::isISOControl)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "contentType is not valid");
        }
        Duration timeout = timeout(invocation);
        ObjectStoreService.PutResult result =
                call(false, () -> store.put(full, bytes, type, ifNoneMatch, timeout));
        bytesWritten.addAndGet(bytes.length);
        return new ObjectStoreService.PutResult(key, result.etag());
    }

    void delete(Invocation invocation, String key) {
        String full = settings.prefix() + Keys.check(key);
        Duration timeout = timeout(invocation);
        // The lambda returns null only so that delete fits the Supplier shape that call expects.
        call(false, () -> {
            store.delete(full, timeout);
            return null;
        });
    }

    // ------------------------------------------------------------------ health

    /**
     * The connection test. {@code CANCELED} propagates rather than being reported as a
     * disconnected store.
     */
    ConnectorProvider.Health probe(Invocation invocation) {
        // Asks the store for at most one key under the configured prefix; any answer, including an
        // empty page, counts as CONNECTED. Because the probe goes through list and call, it also
        // updates the counters and the shared health.
        try {
            list(invocation, "", null, 1);
            return ConnectorProvider.Health.CONNECTED;
        } catch (Failure f) {
            if (f.code() == Failure.Code.CANCELED) {
                throw f;
            }
            return ConnectorProvider.Health.DISCONNECTED;
        }
    }

    /** Runs one request, tracking health for the whole store. */
    private <T> T call(boolean listing, Supplier<T> request) {
        // Checked before the request counter is incremented, so calls on a disabled connection
        // leave requests, failures and health unchanged.
        if (!settings.enabled()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "the connection is disabled");
        }
        requests.incrementAndGet();
        try {
            T result = request.get();
            succeeded();
            return result;
        } catch (Failure f) {
            // An object- or caller-level outcome means the bucket answered and is reachable.
            if (objectLevel(f, listing)) {
                succeeded();
                throw f;
            }
            failures.incrementAndGet();
            failed(f);
            throw f;
        } catch (RuntimeException e) {
            // Any other runtime exception is logged with its stack trace and replaced by
            // UNAVAILABLE, so the caller never receives the original exception or its text.
            failures.incrementAndGet();
            LOG.log(System.Logger.Level.ERROR, "Object store request failed on " + id, e);
            Failure f = new Failure(Failure.Code.UNAVAILABLE, "the request failed unexpectedly");
            failed(f);
            throw f;
        }
    }

    private static boolean objectLevel(Failure f, boolean listing) {
        return switch (f.code()) {
            // A missing key is an answer about one object, but a NOT_FOUND while listing counts
            // against the store.
            case NOT_FOUND -> !listing;       // while listing, NOT_FOUND counts against the store
            case CONFLICT, CAPACITY_EXHAUSTED -> true;
            default -> false;
        };
    }

    private synchronized void succeeded() {
        // lastSuccess advances on every success, while since moves only when the state changes.
        lastSuccess = clock.instant();
        if (health != ConnectorProvider.Health.CONNECTED) {
            health = ConnectorProvider.Health.CONNECTED;
            since = lastSuccess;
        }
        message = null;
    }

    private synchronized void failed(Failure f) {
        // Repeated failures leave since at the time of the first one; only the message is replaced
        // each time.
        if (health != ConnectorProvider.Health.DISCONNECTED) {
            since = clock.instant();
        }
        health = ConnectorProvider.Health.DISCONNECTED;
        // Only the failure code and message are kept.
        message = f.code() + ": " + f.getMessage();
        LOG.log(System.Logger.Level.WARNING, "Object store connection " + id + " failed: " + message);
    }

    private Duration timeout(Invocation invocation) {
        invocation.check(clock);
        Duration left = Duration.between(clock.instant(), invocation.deadline());
        Duration configured = Duration.ofMillis(settings.timeoutMs());
        // Takes the smaller of the two durations: with 2 s left before the deadline and a
        // configured 5000 ms, the timeout is 2 s.
        Duration result = left.compareTo(configured) < 0 ? left : configured;
        // If the deadline passes between check and this line, the result is clamped to 1 ms so the
        // store never gets a zero or negative timeout.
        return result.isNegative() || result.isZero() ? Duration.ofMillis(1) : result;
    }

    // ------------------------------------------------------------------ status

    synchronized ConnectorProvider.Health health() {
        return health;
    }

    /**
     * Metrics are always included, and a disabled connection reports DISABLED whatever its health.
     */
    synchronized ResourceStatus status() {
        Map<String, Object> metrics = new LinkedHashMap<>();
        metrics.put("requests", requests.get());
        metrics.put("failures", failures.get());
        metrics.put("bytesRead", bytesRead.get());
        metrics.put("bytesWritten", bytesWritten.get());
        if (lastSuccess != null) {
            metrics.put("lastSuccess", lastSuccess);
        }
        if (!settings.enabled()) {
            return new ResourceStatus(id, ResourceStatus.State.DISABLED, "Disabled", since, metrics);
        }
        if (health == null) {
            return new ResourceStatus(id, ResourceStatus.State.STARTING, "Not checked yet", since, metrics);
        }
        return switch (health) {
            case CONNECTED -> new ResourceStatus(
                    id, ResourceStatus.State.RUNNING, "Connected", since, metrics);
            // Every health other than CONNECTED becomes FAILED, with the last failure message cut
            // to 1000 characters.
            default -> new ResourceStatus(
                    id, ResourceStatus.State.FAILED, bounded(message), since, metrics);
        };
    }

    /**
     * A lighter view than status, without metrics; a disabled connection gives only its state.
     */
    synchronized Map<String, String> connectionStatus() {
        Map<String, String> out = new LinkedHashMap<>();
        if (!settings.enabled()) {
            out.put("state", "DISABLED");
            return out;
        }
        if (health == null) {
            out.put("state", "CONNECTING");
            out.put("since", since.toString());
            return out;
        }
        out.put("state", health == ConnectorProvider.Health.CONNECTED ? "CONNECTED" : "DISCONNECTED");
        out.put("health", health.name());
        out.put("since", since.toString());
        if (message != null) {
            out.put("message", bounded(message));
        }
        return out;
    }

    private static String bounded(String text) {
        if (text == null) {
            return null;
        }
        // Keeps the first 1000 characters of the text; null is returned unchanged.
        return text.length() > 1000 ? text.substring(0, 1000) : text;
    }
}
