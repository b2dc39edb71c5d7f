/*
 * Keeps one server-side I3X subscription matched to a changing set of watched addresses and passes
 * changed readings and health to an observer. Callers change the desired set under the lock and
 * kick the loop. The monitor's virtual thread repeats cycle(), which snapshots the set, creates or
 * reuses the subscription, registers and unregisters element ids, reads new addresses once, then
 * either streams server-sent events or polls with sync. Failures report DISCONNECTED and back off
 * with growing pauses. close() ends the loop, after which the thread deletes the subscription; the
 * fields below the lock-guarded ones are used only from methods that thread runs.
 */
package com.rennerio.scadaops.i3x;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.io.IOException;
import java.io.InputStream;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** The monitor thread of an {@code I3xConnection}: syncs or streams a subscription and
        reconciles its registrations with the addresses it is asked to watch. */
final class I3xMonitor implements ConnectorProvider.Monitor {
    private static final Logger LOG = System.getLogger(I3xMonitor.class.getName());
    /**
     * Upper bound of the failure back-off; with a 1000 ms poll interval the pauses run 1000, 2000,
     * 4000, 8000, 16000, then 30000 ms.
     */
    private static final long MAX_BACKOFF_MS = 30_000;
    /**
     * Pause while the connection is disabled or nothing is registered; a kick or close cuts it
     * short.
     */
    private static final long IDLE_MS = 60_000;
    private static final int REGISTER_CHUNK = 1000;
    /**
     * Largest single event the stream reader accepts, passed to Sse.
     */
    private static final int MAX_EVENT_BYTES = 8 * 1024 * 1024;

    private final I3xConnection connection;
    private final ConnectorProvider.Observer observer;

    private final Object lock = new Object();
    /**
     * Guarded by lock; insertion order carries through to the order of the grouped elements in
     * wanted().
     */
    private final Set<ConnectorProvider.Address> desired = new LinkedHashSet<>();
    /**
     * Guarded by lock; set by kick() and cleared when pause() ends and when wanted() takes its
     * snapshot.
     */
    private boolean kicked;
    private volatile boolean closed;
    /**
     * Published while a stream is open so that kick() on another thread can close it.
     */
    private volatile InputStream stream;
    private volatile boolean streamClosedByUs;
    private Thread thread;

    private Subscription subscription;
    /**
     * Addresses already reported, by a first read or as invalid; pruned to the current snapshot
     * each cycle.
     */
    private final Set<ConnectorProvider.Address> known = new HashSet<>();
    /**
     * Last delivered result per address, used by deliver() to drop unchanged values.
     */
    private final Map<ConnectorProvider.Address, ConnectorProvider.ReadResult> last = new HashMap<>();
    /**
     * Starts null, so the first health report always reaches the observer.
     */
    private ConnectorProvider.Health reported;
    private boolean streamUnsupported;
    /**
     * Zero after a successful cycle; failed() doubles it from a floor.
     */
    private long backoff;

    I3xMonitor(I3xConnection connection, List<ConnectorProvider.Address> addresses,
               ConnectorProvider.Observer observer) {
        this.connection = connection;
        this.observer = Objects.requireNonNull(observer);
        // Filled before start() launches the thread, so no lock is taken here.
        desired.addAll(addresses);
    }

    void start() {
        thread = Thread.ofVirtual().name("scadaops-i3x-monitor").start(this::run);
    }

    public void add(List<ConnectorProvider.Address> addresses) {
        synchronized (lock) { desired.addAll(addresses); }
        kick();
    }

    public void remove(List<ConnectorProvider.Address> addresses) {
        synchronized (lock) { addresses.forEach(desired::remove); }
        kick();
    }

    /**
     * closed is set first so the loop sees it once the kick wakes it; the subscription is deleted
     * by the monitor thread, not here.
     */
    @Override public void close() {
        closed = true;
        connection.forget(this);
        kick();
    }

    // Starts the next cycle without waiting out a poll or back-off pause. Client work runs on
    // the monitor's own thread, never on the caller's; an open stream is closed to wake the reader.
    void kick() {
        synchronized (lock) {
            kicked = true;
            lock.notifyAll();
        }
        // Called outside the lock; closing the stream ends a blocked read so the reader's cycle
        // can finish.
        closeStream();
    }

    Thread thread() {
        return thread;
    }

    private void run() {
        while (!closed) {
            try {
                cycle();
                // A success resets the back-off, so the next failure pauses only the floor again.
                backoff = 0;
            } catch (Failure f) {
                failed(f);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "I3X monitor of " + connection.id + " failed", e);
                // An unexpected exception is treated like the remote being unavailable, so it also
                // backs off instead of spinning.
                failed(new Failure(Failure.Code.UNAVAILABLE, "I3X monitor failed"));
            }
        }
        Thread.interrupted();   // clears a pending interrupt so the delete below can run
        deleteQuietly();
    }

    private void cycle() {
        Thread.interrupted();   // clears an interrupt left over from a closed stream
        // One Config is used for the whole cycle; ensureSubscription compares it by identity to
        // spot a changed connection.
        I3xConnection.Config c = connection.config();
        if (!c.settings().enabled()) {
            // No subscription runs while the connection is off; an existing one goes away.
            deleteQuietly();
            report(ConnectorProvider.Health.DISCONNECTED);
            pause(IDLE_MS);
            return;
        }
        // Taken first: wanted() clears kicked, so any kick during the rest of the cycle shortens
        // the next pause, and a subscription must exist before reconcile registers into it.
        Map<String, List<ConnectorProvider.Address>> wanted = wanted();
        ensureSubscription(c);
        reconcile(c, wanted);
        report(ConnectorProvider.Health.CONNECTED);
        connection.up();
        if (subscription.registered.isEmpty()) {
            pause(IDLE_MS);   // nothing registered, so there is nothing to wait for
        } else if (streaming(c)) {
            streamOnce(c, wanted);
        } else {
            syncOnce(c, wanted);
        }
    }

    private void failed(Failure f) {
        if (closed) {
            return;
        }
        // First NOT_FOUND: subscription is dropped and no pause is taken. backoff is set non-zero
        // so a second NOT_FOUND in a row skips this branch; with a 1000 ms poll that second
        // failure pauses max(1000, 2000) = 2000 ms.
        if (f.code() == Failure.Code.NOT_FOUND && subscription != null && backoff == 0) {
            // The server no longer knows the subscription: create it again on the next pass
            // right away, once; a second failure in a row backs off as usual.
            LOG.log(Level.INFO, "I3X subscription of connection " + connection.id
                    + " is gone; creating it again");
            subscription = null;
            backoff = connection.settings().pollIntervalMs();
            return;
        }
        subscription = null;                // never delete a presumed-dead subscription
        connection.down(f.getMessage());
        report(ConnectorProvider.Health.DISCONNECTED);
        // The floor is the poll interval, capped at the maximum; with a 60000 ms poll every
        // failure pauses 30000 ms.
        long floor = Math.min(connection.settings().pollIntervalMs(), MAX_BACKOFF_MS);
        backoff = Math.min(MAX_BACKOFF_MS, Math.max(floor, backoff * 2));
        pause(backoff);
    }

    private void report(ConnectorProvider.Health health) {
        if (health == reported) {
            return;
        }
        reported = health;
        // Observer errors are logged only, so they never count as a connection failure.
        try {
            observer.health(health);
        } catch (RuntimeException e) {
            LOG.log(Level.DEBUG, "I3X monitor observer failed", e);
        }
    }

    // Waits out a pause, but wakes at once when kicked or closed.
    private void pause(long millis) {
        synchronized (lock) {
            long end = System.nanoTime() + millis * 1_000_000;
            while (!kicked && !closed) {
                // Under a millisecond left truncates to 0, and wait(0) would wait without limit,
                // hence the break at zero.
                long left = (end - System.nanoTime()) / 1_000_000;
                if (left <= 0) {
                    break;
                }
                try {
                    lock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt also ends the pause early; catching it clears the interrupt
                    // status.
                    break;
                }
            }
            // Consumes the kick, so one kick shortens at most one pause.
            kicked = false;
        }
    }

    // Each call starts the clock anew, so one I3X call may use its whole budget.
    private Instant deadline(I3xConnection.Config c) {
        return connection.clock().instant().plusMillis(c.settings().timeoutMs());
    }

    // The watched addresses, grouped by the element they name: values arrive per element, and two
    // addresses on the same element are two readings of one registration.
    private Map<String, List<ConnectorProvider.Address>> wanted() {
        List<ConnectorProvider.Address> snapshot;
        synchronized (lock) {
            // A kick that came before this snapshot is already covered by it.
            kicked = false;
            snapshot = List.copyOf(desired);
        }
        Map<String, List<ConnectorProvider.Address>> out = new LinkedHashMap<>();
        List<ConnectorProvider.ReadResult> invalid = new ArrayList<>();
        for (ConnectorProvider.Address a : snapshot) {
            I3xAddress parsed = I3xConnection.parseOrNull(a.id());
            if (parsed != null) {
                out.computeIfAbsent(parsed.elementId(), k -> new ArrayList<>()).add(a);
            } else if (!known.contains(a)) {
                // An invalid address is reported once, not on every cycle.
                invalid.add(connection.result(a, I3xValues.failed(
                        QualityCode.BAD_ADDRESS_INVALID, "Invalid I3X address")));
            }
        }
        // Forgetting removed addresses means a re-added address is read and delivered again, even
        // if its value has not changed.
        known.retainAll(snapshot);
        last.keySet().retainAll(snapshot);
        // Invalid addresses are marked known only now, after pruning, so the mark survives to the
        // next cycle.
        invalid.forEach(r -> known.add(r.address()));
        deliver(invalid);
        return out;
    }

    private void ensureSubscription(I3xConnection.Config c) {
        // A new Config object means changed settings, so the old subscription is replaced even if
        // the client is the same.
        if (subscription != null && subscription.config == c) {
            return;
        }
        deleteQuietly();        // a changed connection's old subscription belongs to its old config
        String name = "SCADAOps " + c.settings().name();
        // If creation fails, subscription stays null and the next cycle tries again.
        String id = c.client().createSubscription(deadline(c), connection.clientId(), name);
        subscription = new Subscription(c, id);
        // Every address is read afresh against the new subscription.
        known.clear();          // the new subscription may hold other registrations
        last.clear();           // the new subscription has yet to deliver, so nothing is a duplicate
        // A new subscription gets a new chance at streaming.
        streamUnsupported = false;
    }

    private void reconcile(I3xConnection.Config c, Map<String, List<ConnectorProvider.Address>> wanted) {
        // Registered ids no longer wanted; registered {a, b} and wanted {b, c} unregister a and
        // register c.
        Set<String> gone = new LinkedHashSet<>(subscription.registered);
        gone.removeAll(wanted.keySet());
        if (!gone.isEmpty()) {
            unregister(c, List.copyOf(gone));
        }
        List<String> fresh = new ArrayList<>();
        for (String id : wanted.keySet()) {
            if (!subscription.registered.contains(id)) {
                fresh.add(id);
            }
        }
        if (!fresh.isEmpty()) {
            register(c, fresh);
        }
        // An address not yet reported is read now instead of waiting for its first update.
        List<ConnectorProvider.Address> unread = new ArrayList<>();
        for (List<ConnectorProvider.Address> addresses : wanted.values()) {
            for (ConnectorProvider.Address a : addresses) {
                if (!known.contains(a)) {
                    unread.add(a);
                }
            }
        }
        if (!unread.isEmpty()) {
            // If the read fails, these addresses stay unknown and are read again on the next
            // cycle.
            deliver(connection.read(deadline(c), unread));
        }
        known.addAll(unread);
    }

    // Unregisters in chunks of at most REGISTER_CHUNK ids.
    private void unregister(I3xConnection.Config c, List<String> ids) {
        for (int i = 0; i < ids.size(); i += REGISTER_CHUNK) {
            List<String> chunk = ids.subList(i, Math.min(ids.size(), i + REGISTER_CHUNK));
            c.client().unregister(deadline(c), connection.clientId(), subscription.id, chunk);
        }
        // Bookkeeping drops the ids only after every chunk succeeded.
        ids.forEach(subscription.registered::remove);
    }

    private void register(I3xConnection.Config c, List<String> ids) {
        for (int i = 0; i < ids.size(); i += REGISTER_CHUNK) {
            List<String> chunk = ids.subList(i, Math.min(ids.size(), i + REGISTER_CHUNK));
            c.client().register(deadline(c), connection.clientId(), subscription.id, chunk);
            // Added per chunk: a failure must not forget registrations an earlier chunk created.
            subscription.registered.addAll(chunk);
        }
    }

    private void deleteQuietly() {
        Subscription s = subscription;
        // Cleared before the delete, so a failed delete is never retried.
        subscription = null;
        if (s == null) {
            return;
        }
        try {
            // A failed delete is only logged.
            s.config.client().deleteSubscription(deadline(s.config), connection.clientId(), s.id);
        } catch (RuntimeException e) {
            LOG.log(Level.DEBUG, "Deleting an I3X subscription failed", e);
        }
    }

    // Streaming needs the server's declaration; a refusal settles it for the current subscription.
    private boolean streaming(I3xConnection.Config c) {
        // The checks short-circuit, so the server info is not fetched when streaming is turned off
        // or was refused.
        return c.settings().useStreaming() && !streamUnsupported && connection.info(c, deadline(c)).stream();
    }

    private void syncOnce(I3xConnection.Config c, Map<String, List<ConnectorProvider.Address>> wanted) {
        // lastSequence is null until a numbered batch has arrived.
        I3xClient.Sync sync = c.client().sync(deadline(c), connection.clientId(),
                subscription.id, subscription.lastSequence);
        if (sync.partial()) {
            LOG.log(Level.INFO, "I3X server dropped queued updates of connection " + connection.id);
        }
        for (Map<?, ?> batch : sync.batches()) {
            // Only a higher number advances the sequence; with 7 recorded, a batch numbered 5
            // leaves it at 7, and compareTo treats 5 and 5.0 as equal.
            if (batch.get("sequenceNumber") instanceof BigDecimal n
                    && (subscription.lastSequence == null || n.compareTo(subscription.lastSequence) > 0)) {
                subscription.lastSequence = n;
            }
            if (batch.get("updates") instanceof List<?> updates) {
                deliverUpdates(updates, wanted);
            }
        }
        // Every sync is followed by one poll interval, unless a kick ends it early.
        pause(c.settings().pollIntervalMs());
    }

    private void streamOnce(I3xConnection.Config c, Map<String, List<ConnectorProvider.Address>> wanted) {
        InputStream in;
        try {
            in = c.client().stream(deadline(c), connection.clientId(), subscription.id);
        } catch (Failure f) {
            if (f.code() != Failure.Code.UNSUPPORTED) {
                throw f;
            }
            LOG.log(Level.INFO, "I3X server refused streaming; polling with sync");
            streamUnsupported = true;
            // Returns without a pause; the next cycle sees streaming() false and syncs at once.
            return;
        }
        long opened = System.nanoTime();
        // A kick that found no published stream closed nothing, so the check below closes it after
        // publishing.
        streamClosedByUs = false;       // a kick that came before the stream was published is caught below
        stream = in;
        if (closed || isKicked()) {
            closeStream();
        }
        readEvents(in, wanted);
        // Unpublished so a later kick neither closes nor interrupts anything for this finished
        // read.
        stream = null;
        // A stream that ends on its own within a second waits the poll interval before reopening.
        long lived = (System.nanoTime() - opened) / 1_000_000;
        if (!streamClosedByUs && lived < 1000) {
            pause(c.settings().pollIntervalMs());
        }
    }

    private void readEvents(InputStream in, Map<String, List<ConnectorProvider.Address>> wanted) {
        // try-with-resources closes the stream however reading ends.
        try (in) {
            // No read deadline: a quiet stream is valid.
            Sse events = new Sse(in, MAX_EVENT_BYTES, Long.MAX_VALUE);
            // Ends at the end of the stream (next() returns null) or once the monitor is closed.
            for (Sse.Event e = events.next(); e != null && !closed; e = events.next()) {
                deliverEvent(e.data(), wanted);
            }
        } catch (IOException e) {
            // Deliberate closures and cancellation are not the remote failing.
            if (!streamClosedByUs && !closed) {
                // Thrown as a Failure so failed() reports DISCONNECTED and backs off.
                throw new Failure(Failure.Code.UNAVAILABLE, "I3X stream lost");
            }
        } finally {
            // Clears the interrupt that closeStream() sent to this thread.
            if (streamClosedByUs) {
                Thread.interrupted();
            }
        }
    }

    private void deliverEvent(String data, Map<String, List<ConnectorProvider.Address>> wanted) {
        Object parsed;
        try {
            // A malformed event is skipped and reading goes on.
            parsed = Json.parse(data);
        } catch (IllegalArgumentException e) {
            LOG.log(Level.DEBUG, "Ignoring a malformed I3X stream event");
            return;
        }
        if (parsed instanceof List<?> updates) {
            deliverUpdates(updates, wanted);                // a bare array of updates
        } else if (parsed instanceof Map<?, ?> map && map.get("updates") instanceof List<?> nested) {
            deliverUpdates(nested, wanted);                 // an object with an "updates" array
        }
    }

    private void deliverUpdates(List<?> updates, Map<String, List<ConnectorProvider.Address>> wanted) {
        List<ConnectorProvider.ReadResult> out = new ArrayList<>();
        for (Object item : updates) {
            // Updates for elements not being watched are dropped; each address on the element gets
            // its own reading from the same update.
            if (item instanceof Map<?, ?> update && update.get("elementId") instanceof String id) {
                for (ConnectorProvider.Address a : wanted.getOrDefault(id, List.of())) {
                    // Only parseable addresses reach wanted(), so parsed is not null here.
                    I3xAddress parsed = I3xConnection.parseOrNull(a.id());
                    out.add(connection.result(a, I3xValues.reading(update, parsed, a.type())));
                }
            }
        }
        deliver(out);
    }

    // A change report: unchanged values go unsaid.
    private void deliver(List<ConnectorProvider.ReadResult> results) {
        List<ConnectorProvider.ReadResult> changed = new ArrayList<>();
        for (ConnectorProvider.ReadResult r : results) {
            ConnectorProvider.ReadResult previous = last.get(r.address());
            // An address's first result always passes, since it has no previous entry.
            if (previous != null && same(previous, r)) {
                continue;
            }
            // last is updated even after close, though nothing is then sent.
            last.put(r.address(), r);
            changed.add(r);
        }
        if (changed.isEmpty() || closed) {
            return;
        }
        try {
            observer.values(changed);
        } catch (RuntimeException e) {
            LOG.log(Level.DEBUG, "I3X monitor observer failed", e);
        }
    }

    private static boolean same(ConnectorProvider.ReadResult a, ConnectorProvider.ReadResult b) {
        // Value, quality and source time must all match; sourceTime may be null on either side,
        // hence Objects.equals.
        return a.sample().value().equals(b.sample().value())
                && a.sample().quality().equals(b.sample().quality())
                && Objects.equals(a.sample().sourceTime(), b.sample().sourceTime());
    }

    private boolean isKicked() {
        synchronized (lock) {
            return kicked;
        }
    }

    private void closeStream() {
        // Reads the volatile field once so the null check and the close act on the same stream.
        InputStream in = this.stream;
        if (in == null) {
            return;
        }
        streamClosedByUs = true;    // set before close so the reader treats the end as deliberate
        // Interrupts the reader so that a blocked read ends as well.
        Thread reader = thread;
        // When called from the monitor thread itself, as streamOnce does, no self-interrupt is
        // sent.
        if (reader != null && reader != Thread.currentThread()) {
            reader.interrupt();
        }
        try {
            in.close();
        } catch (IOException e) {
            LOG.log(Level.DEBUG, "Closing an I3X stream failed", e);
        }
    }

    private static final class Subscription {
        /**
         * Compared by identity in ensureSubscription.
         */
        final I3xConnection.Config config;
        final String id;
        /**
         * Element ids the server holds for this subscription, as far as the monitor knows.
         */
        final Set<String> registered = new HashSet<>();
        BigDecimal lastSequence;

        Subscription(I3xConnection.Config config, String id) {
            this.config = config;
            this.id = id;
        }
    }
}
