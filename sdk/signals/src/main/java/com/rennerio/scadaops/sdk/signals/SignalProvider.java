/*
 * Defines the contract for a signal source: opening a provider session, flat and folder browsing,
 * one-shot reads, snapshot subscriptions, resuming and polling from a cursor, optional push
 * delivery, and writes. The nested records validate themselves in their constructors, so any
 * instance already meets the page-size, byte-budget, identity and ordering rules. Snapshot and
 * Batch tie each result to a Cursor's provider, epoch and sequence through atCursor. Both also run
 * results, which caps the count at MAX_PAGE and the accounted bytes at MAX_BATCH_BYTES.
 * browseFolder builds on browse and FolderBrowse, collecting the whole namespace before slicing
 * out one folder level.
 */
package com.rennerio.scadaops.sdk.signals;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.data.QualityCode;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Signal provider: namespace browsing, reads, resumable subscriptions and writes for signal sources.
 */
public interface SignalProvider extends AutoCloseable {
    NamespacedId READ = new NamespacedId("com.rennerio.scadaops/signals.read");
    NamespacedId WRITE = new NamespacedId("com.rennerio.scadaops/signals.write");

    int MAX_BATCH = 256, MAX_PAGE = 256, MAX_CAPACITY = 4096;

    /**
     * Equal to the SignalBytes ceiling of 4 MiB, but applied by results to the sum of a whole
     * result list.
     */
    long MAX_BATCH_BYTES = 4 * 1024 * 1024;

    enum Freshness {FRESH, CACHED, STALE}

    enum Delivery {CONTIGUOUS, RESYNC_REQUIRED}

    record Provider(UUID resourceId, Digest revision, String bodyJson) {
        public Provider {
            Objects.requireNonNull(resourceId);
            Objects.requireNonNull(revision);
            // Passes bodyJson to TypedValue.text with a limit of 1 << 20, or 1,048,576.
            TypedValue.text(bodyJson, 1 << 20);
        }

        @Override
        public String toString() {
            // The body JSON is left out of the text form.
            return "Provider[resourceId=" + resourceId + ", revision=" + revision + "]";
        }
    }

    /** The source identity is the provider/signal tuple. */
    record SignalId(UUID providerId, UUID signalId) {
        public SignalId {
            Objects.requireNonNull(providerId);
            Objects.requireNonNull(signalId);
        }
    }

    record Signal(SignalId id, String path, TypedValue.Kind type) {
        public Signal {
            Objects.requireNonNull(id);
            TypedValue.text(path, 1024);
            // An empty path is refused here, and FolderBrowse relies on every signal having a
            // path.
            if (path.isEmpty()) throw new IllegalArgumentException("Signal path required");
            Objects.requireNonNull(type);
        }
    }

    /**
     * @param providerId selected provider identity
     * @param epoch ordering generation
     * @param sequence sequence within the epoch as unsigned 64-bit data
     */
    record Cursor(UUID providerId, UUID epoch, BigInteger sequence) {
        public Cursor {
            Objects.requireNonNull(providerId);
            Objects.requireNonNull(epoch);
            Objects.requireNonNull(sequence);
            // Accepts 0 through 2^64 - 1. The value 2^64 has bitLength 65 and -1 has a negative
            // signum, so both are refused.
            if (sequence.signum() < 0 || sequence.bitLength() > Long.SIZE)
                throw new IllegalArgumentException("Cursor sequence outside uint64");
        }
    }

    /** Per-signal outcome: exactly one sample or one failure. */
    record ReadResult(SignalId id, Sample sample, Freshness freshness, Failure.Code error) {
        public ReadResult {
            Objects.requireNonNull(id);
            // Only two shapes pass: a sample with a freshness and no error, or an error with
            // neither sample nor freshness. A sample with a null freshness fails the second test.
            if ((sample == null) == (error == null)
                    || (sample == null) != (freshness == null))
                throw new IllegalArgumentException("Exactly one signal result required");
            if (sample != null && (!id.signalId().equals(sample.signalId())
                    || !id.providerId().equals(sample.origin().providerId())))
                throw new IllegalArgumentException("Signal sample identity mismatch");
            // Called only for its check, so a sample accounted above 4 MiB throws
            // CAPACITY_EXHAUSTED here.
            if (sample != null) SignalBytes.sample(sample);
        }

        @Override
        public String toString() {
            // The sample is left out of the text form.
            return "ReadResult[id=" + id + ", freshness=" + freshness + ", error=" + error + "]";
        }
    }

    record BrowsePage(List<Signal> signals, String nextCursor, UUID namespaceRevision) {
        public BrowsePage {
            signals = List.copyOf(signals);
            if (signals.size() > MAX_PAGE) {
                throw new IllegalArgumentException("Signal browse page too large");
            }
            // Duplicates are found by SignalId record equality, which compares both the provider
            // and the signal UUID.
            if (signals.stream().map(Signal::id).distinct().count() != signals.size()) {
                throw new IllegalArgumentException("Duplicate browse identity");
            }
            // browseFolder keeps calling browse while this cursor is non-null.
            if (nextCursor != null) TypedValue.text(nextCursor, 4096);
            Objects.requireNonNull(namespaceRevision);
        }
    }

    /** Every value is stamped by one provider/epoch and captured at or before the returned cursor. */
    record Snapshot(UUID subscription, List<ReadResult> values, Cursor cursor) {
        public Snapshot {
            Objects.requireNonNull(subscription);
            Objects.requireNonNull(cursor);
            values = List.copyOf(values);
            results(values);
            if (values.stream().map(ReadResult::id).distinct().count()
                    != values.size()) throw new IllegalArgumentException("Duplicate snapshot identity");
            // Every value must belong to the cursor's provider. Any sample must also share the
            // cursor's epoch, with a sequence no greater than the cursor's.
            for (var v : values) atCursor(v, cursor);
        }
    }

    /** The subscription is present unless a resync is required. */
    record Resume(UUID subscription, Delivery delivery, Cursor cursor) {
        public Resume {
            Objects.requireNonNull(delivery);
            Objects.requireNonNull(cursor);
            // RESYNC_REQUIRED must carry a null subscription, and CONTIGUOUS a non-null one.
            if ((subscription == null) != (delivery == Delivery.RESYNC_REQUIRED))
                throw new IllegalArgumentException("Resume status/subscription mismatch");
        }
    }

    /** Each event is stamped by the cursor's provider and epoch, in increasing sequence order. */
    record Batch(List<ReadResult> events, Cursor cursor, Delivery delivery) {
        public Batch {
            Objects.requireNonNull(cursor);
            Objects.requireNonNull(delivery);
            events = List.copyOf(events);
            results(events);
            // A resync batch carries no events, but it still needs a cursor.
            if (delivery == Delivery.RESYNC_REQUIRED && !events.isEmpty())
                throw new IllegalArgumentException("Resync cannot imply delivered events");
            BigInteger last = null;
            for (var event : events) {
                atCursor(event, cursor);
                if (event.sample() == null) throw new IllegalArgumentException("Stream events require qualified samples");
                var sequence = event.sample().origin().sequence();
                // Sequences must be above zero and strictly rising, so 3, 5, 9 passes while 3, 3
                // or a leading 0 fails. atCursor also caps each sequence at the cursor's.
                if (sequence.signum() == 0 || last != null && sequence.compareTo(last) <= 0)
                    throw new IllegalArgumentException("Signal stream order violation");
                last = sequence;
            }
        }
    }

    enum NodeKind {FOLDER, SIGNAL}

    record Node(String path, String name, NodeKind kind, Signal signal, boolean hasChildren) {
        public Node {
            TypedValue.text(path, 1024);
            TypedValue.text(name, 1024);
            if (path.isEmpty() || name.isEmpty()) throw new IllegalArgumentException("Node path and name required");
            Objects.requireNonNull(kind);
            // FOLDER nodes must carry no signal, and hasChildren is not tied to the kind.
            if ((kind == NodeKind.SIGNAL) != (signal != null))
                throw new IllegalArgumentException("Signal nodes require exactly one signal");
        }
    }

    /** One namespace level. The cursor is opaque and bound to session, folder and namespace revision. */
    record NodePage(List<Node> nodes, String nextCursor, UUID namespaceRevision) {
        public NodePage {
            nodes = List.copyOf(nodes);
            if (nodes.size() > MAX_PAGE) throw new IllegalArgumentException("Node page too large");
            // Cursors built by FolderBrowse are at most 160 characters, within this 4096 limit.
            if (nextCursor != null) TypedValue.text(nextCursor, 4096);
            Objects.requireNonNull(namespaceRevision);
        }
    }

    record WriteRequest(SignalId id, TypedValue value) {
        public WriteRequest {
            Objects.requireNonNull(id);
            Objects.requireNonNull(value);
        }
    }

    enum WriteStatus {CONFIRMED, ACCEPTED, REJECTED, INDETERMINATE}

    record WriteResult(SignalId id, WriteStatus status, QualityCode code, Failure.Code error, String detail,
            UUID commandId) {
        /** Maximum length of the detail text. */
        public static final int MAX_DETAIL = 64;

        public WriteResult {
            Objects.requireNonNull(id);
            Objects.requireNonNull(status);
            Objects.requireNonNull(code);
            // A null detail is allowed, and a non-null detail must be 1 to MAX_DETAIL characters
            // long.
            if (detail != null && (detail.isEmpty() || detail.length() > MAX_DETAIL))
                throw new IllegalArgumentException("Write detail must be 1 to 64 characters");
        }

        public WriteResult(SignalId id, WriteStatus status, QualityCode code, Failure.Code error, String detail) {
            this(id, status, code, error, detail, null);
        }

        /** Result without detail or command identity. */
        public WriteResult(SignalId id, WriteStatus status, QualityCode code, Failure.Code error) {
            this(id, status, code, error, null, null);
        }
    }

    interface Listener {
        void batch(Batch batch);

        void resync(Cursor oldest);
    }

    UUID open(Invocation invocation, Provider provider);

    BrowsePage browse(Invocation invocation, UUID provider, String cursor, int limit);

    /** @return per-signal results; failures are carried as result values */
    List<ReadResult> read(Invocation invocation, UUID provider, List<SignalId> ids);

    Snapshot snapshotSubscribe(Invocation invocation, UUID provider, List<SignalId> ids, int capacity);

    Resume resume(Invocation invocation, UUID provider, List<SignalId> ids, Cursor cursor, int capacity);

    Batch poll(Invocation invocation, UUID provider, UUID subscription, Cursor after, int maxEvents);

    void unsubscribe(UUID provider, UUID subscription);

    void close(UUID provider);

    @Override
    void close();

    /**
     * Folder-oriented view over the signal namespace. The default pages through the whole namespace
     * with {@link #browse} and retries up to three times if the namespace revision changes meanwhile.
     */
    default NodePage browseFolder(Invocation invocation, UUID session, String folderPath, String cursor,
            int limit) {
        // limit must lie from 1 to MAX_PAGE, and it is checked before any browse call is made.
        bound(limit, MAX_PAGE);
        var normalized = FolderBrowse.normalize(folderPath == null ? "" : folderPath);
        // Each attempt rebuilds the full list from the first page, and a revision change on any
        // later page discards that attempt.
        for (var attempt = 0; attempt < 3; attempt++) {
            var all = new ArrayList<Signal>();
            UUID revision = null;
            String next = null;
            boolean changed = false;
            do {
                // The session is passed to browse as its provider argument, and every page asks
                // for MAX_PAGE signals.
                var page = browse(invocation, session, next, MAX_PAGE);
                if (revision == null) revision = page.namespaceRevision();
                else if (!revision.equals(page.namespaceRevision())) {
                    changed = true;
                    break;
                }
                all.addAll(page.signals());
                next = page.nextCursor();
            } while (next != null);
            // revision is the one seen on the first page, so the folder cursor is bound to the
            // namespace state that was actually collected.
            if (!changed) return FolderBrowse.page(session, normalized, cursor, limit, all, revision);
        }
        // Reached only when all three attempts saw the revision change.
        throw new Failure(Failure.Code.CONFLICT, "Signal namespace changed during browse");
    }

    /** The default rejects every write as unsupported. */
    default List<WriteResult> write(Invocation invocation, UUID session, List<WriteRequest> writes) {
        var out = new ArrayList<WriteResult>();
        // Produces one REJECTED result with code UNSUPPORTED per request, in request order,
        // iterating over a copy of the list.
        for (var write : List.copyOf(writes)) out.add(new WriteResult(write.id(), WriteStatus.REJECTED,
                QualityCode.BAD_WRITE_REJECTED, Failure.Code.UNSUPPORTED));
        return List.copyOf(out);
    }

    /** Optional push delivery; the default does not support it. */
    default AutoCloseable attach(Invocation invocation, UUID session, UUID subscription,
            Cursor after, Listener listener) {
        throw new Failure(Failure.Code.UNSUPPORTED, "Push delivery is not supported");
    }

    static void bound(int value, int max) {
        // Both bounds are inclusive, so 1 and max pass while 0 and max + 1 fail.
        if (value < 1 || value > max) throw new IllegalArgumentException("Limit outside supported signal range");
    }

    static List<SignalId> ids(List<SignalId> source) {
        var out = List.copyOf(source);
        // An empty list fails as well, since bound requires at least one element.
        bound(out.size(), MAX_PAGE);
        return out;
    }

    static void results(List<ReadResult> values) {
        if (values.size() > MAX_PAGE) throw new IllegalArgumentException("Signal result batch too large");
        long bytes = 0;
        for (var value : values) {
            // The running sum is checked after each add. A full page of 256 results stays within
            // budget only if they average at most 16,384 accounted bytes each.
            bytes += SignalBytes.result(Objects.requireNonNull(value));
            if (bytes > MAX_BATCH_BYTES)
                throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Signal batch byte budget exceeded");
        }
    }

    private static void atCursor(ReadResult value, Cursor cursor) {
        // The provider match applies to failed results too, and only the epoch and sequence checks
        // need a sample.
        if (!value.id().providerId().equals(cursor.providerId()))
            throw new IllegalArgumentException("Signal provider/cursor mismatch");
        if (value.sample() != null) {
            var origin = value.sample().origin();
            // The comparison is strictly greater, so a sample stamped at exactly the cursor's
            // sequence is accepted.
            if (!origin.epoch().equals(cursor.epoch()) || origin.sequence().compareTo(cursor.sequence()) > 0)
                throw new IllegalArgumentException("Signal sample/cursor mismatch");
        }
    }
}
