/*
 * The poll and write engine shared by drivers of word-addressed PLCs that answer each request with
 * an end code. poll plans each group's reads with WordPlan, caches the plan until the group
 * changes, reads blocks and random point batches through the driver's hooks and decodes every
 * member with WordCodec. writeNow sends one write per request, a BOOL as a bit. An end code fails
 * only its own request; a timeout, a malformed response or any other I/O failure drops the link,
 * and the rest of the cycle then reports the same status.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A connection to a word-addressed PLC; the driver supplies the requests and the end-code table.
 *
 * @param <S> connection settings type
 * @param <A> parsed address type
 */
public abstract class WordConnection<S, A extends WordAddress> extends DriverConnection<S, A> {

    protected WordConnection(String label, UUID resourceId, Digest revision, S settings) {
        super(label, resourceId, revision, settings);
    }

    /** The prefix of the provider status words, e.g. {@code mc}. */
    protected abstract String prefix();

    protected abstract WordPlan.Limits limits(S settings);

    protected abstract WordCodec.Layout layout(S settings);

    /** Reads {@code words} words of an area from word {@code start}. */
    protected abstract int[] readBlock(int area, int start, int words) throws IOException;

    /** One random read: the words of each span, in span order. */
    @SuppressWarnings("rawtypes")
    protected abstract List<int[]> readPoints(List<WordPlan.Span<DriverConnection.Entry>> spans)
            throws IOException;

    protected abstract void writeWords(A address, int[] words) throws IOException;

    protected abstract void writeBit(A address, boolean value) throws IOException;

    /** The status of an end code the device answered with. */
    protected abstract EndCodeStatus endCode(int code);

    @Override
    protected DriverStatus invalidAddress(String diagnostic) {
        return EndCodeStatus.addressInvalid(prefix(), diagnostic);
    }

    @Override
    protected DriverStatus disabledStatus() {
        return EndCodeStatus.disabled(prefix());
    }

    @Override
    protected DriverStatus disconnectedStatus() {
        return EndCodeStatus.disconnected(prefix());
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void poll(PollGroup group, S settings) {
        WordPlan.Limits limits = limits(settings);
        if (group.dirty || !(group.plan instanceof WordPlan<?>)) {
            List<WordPlan.Span<Entry>> points = new ArrayList<>();
            for (Entry e : group.entries()) {
                if (e.parsed != null) {
                    A a = e.parsed;
                    points.add(new WordPlan.Span<>(a.areaCode(), a.start(), a.type().words(a.length()), List.of(e)));
                }
            }
            group.plan = WordPlan.of(points, limits);
            group.dirty = false;
        }
        WordPlan<Entry> plan = (WordPlan<Entry>) group.plan;
        WordCodec.Layout layout = layout(settings);
        EndCodeStatus stop = null;
        for (WordPlan.Span<Entry> block : plan.blocks()) {
            if (stop == null) {
                try {
                    decode(group, block, readSpan(block, limits.maxWords()), layout);
                    continue;
                } catch (IOException e) {
                    EndCodeStatus status = failure(e);
                    emitAll(group, List.of(block), status);
                    if (status.kind() != EndCodeStatus.Kind.END_CODE) {
                        stop = status;
                    }
                    continue;
                }
            }
            emitAll(group, List.of(block), stop);
        }
        for (List<WordPlan.Span<Entry>> batch : plan.points()) {
            if (stop == null) {
                try {
                    countRequest();
                    List<int[]> data = readPoints((List) batch);
                    for (int i = 0; i < batch.size(); i++) {
                        decode(group, batch.get(i), data.get(i), layout);
                    }
                    continue;
                } catch (IOException e) {
                    EndCodeStatus status = failure(e);
                    emitAll(group, batch, status);
                    if (status.kind() != EndCodeStatus.Kind.END_CODE) {
                        stop = status;
                    }
                    continue;
                }
            }
            emitAll(group, batch, stop);
        }
    }

    /** Reads a block, in pieces of at most {@code maxWords} when a single point is longer. */
    private int[] readSpan(WordPlan.Span<Entry> span, int maxWords) throws IOException {
        int[] out = new int[span.words()];
        for (int at = 0; at < out.length; at += maxWords) {
            int n = Math.min(maxWords, out.length - at);
            countRequest();
            System.arraycopy(readBlock(span.area(), span.start() + at, n), 0, out, at, n);
        }
        return out;
    }

    private void decode(PollGroup group, WordPlan.Span<Entry> span, int[] words, WordCodec.Layout layout) {
        for (Entry e : span.members()) {
            try {
                TypedValue value = WordCodec.decode(e.parsed, words, e.parsed.start() - span.start(), layout);
                group.emit(e, Values.convert(value, e.address.type()), EndCodeStatus.ok(prefix()));
            } catch (Values.ConversionException ex) {
                group.emit(e, null, EndCodeStatus.typeMismatch(prefix(), ex.getMessage()));
            }
        }
    }

    private void emitAll(PollGroup group, List<WordPlan.Span<Entry>> spans, DriverStatus status) {
        for (WordPlan.Span<Entry> span : spans) {
            for (Entry e : span.members()) {
                group.emit(e, null, status);
            }
        }
    }

    /** The status of a failed request; anything but an end code drops the link. */
    private EndCodeStatus failure(IOException e) {
        if (e instanceof EndCodeException end) {
            return endCode(end.code());
        }
        linkLost(e);
        if (e instanceof MalformedResponseException) {
            return EndCodeStatus.protocol(prefix(), e.getMessage());
        }
        return e instanceof SocketTimeoutException ? EndCodeStatus.timeout(prefix()) : EndCodeStatus.linkLost(prefix());
    }

    @Override
    protected List<ConnectorProvider.WriteResult> writeNow(List<ConnectorProvider.Write> writes, S settings) {
        List<ConnectorProvider.WriteResult> results = new ArrayList<>(writes.size());
        for (ConnectorProvider.Write w : writes) {
            results.add(writeResult(w, writeOne(w, settings)));
        }
        return results;
    }

    /** One write; address and type errors are reported before the link is looked at. */
    private EndCodeStatus writeOne(ConnectorProvider.Write w, S settings) {
        A address;
        try {
            address = parseAddress(w.address().id(), settings);
        } catch (IllegalArgumentException e) {
            return EndCodeStatus.addressInvalid(prefix(), e.getMessage());
        }
        boolean bit = address.type() == WordType.BOOL;
        boolean on = false;
        int[] words = null;
        try {
            if (bit) {
                on = (Boolean) Values.convert(w.value(), TypedValue.Kind.BOOLEAN).data();
            } else {
                words = WordCodec.encode(address, w.value(), layout(settings));
            }
        } catch (Values.ConversionException e) {
            return EndCodeStatus.typeMismatch(prefix(), e.getMessage());
        }
        if (!enabled(settings)) {
            return EndCodeStatus.disabled(prefix());
        }
        if (!ensureConnected(settings)) {
            return EndCodeStatus.disconnected(prefix());
        }
        try {
            countRequest();
            if (bit) {
                writeBit(address, on);
            } else {
                writeWords(address, words);
            }
            return EndCodeStatus.ok(prefix());
        } catch (IOException e) {
            return failure(e);
        }
    }
}
