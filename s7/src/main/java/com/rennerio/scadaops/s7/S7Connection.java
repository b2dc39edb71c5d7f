/*
 * Keeps one client link to an S7 device and serves polls and writes through it. connect opens the
 * client and reads the device identity before publishing the client. poll turns each group's
 * parsed addresses into a cached plan of READ requests and decodes the replies. writeNow sends one
 * request per write. The isolated set is shared by all groups; it grows when a span of several
 * entries gets a per-item address error and is only emptied by reconfigured.
 */
package com.rennerio.scadaops.s7;

import com.rennerio.scadaops.driver.DriverConnection;
import com.rennerio.scadaops.driver.DriverStatus;
import com.rennerio.scadaops.driver.Values;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One S7 device: a single ISO-on-TCP client and a read planner that coalesces addresses into the fewest READ
 * requests the negotiated PDU allows (spans never cross an area+DB, the item/PDU limits are respected, and
 * entries of a span that hit a per-item address error are read on their own from the next cycle on).
 */
final class S7Connection extends DriverConnection<S7Settings, S7Address> {
    /**
     * Null until a connect succeeds and again after disconnect; connected() treats null as not
     * connected.
     */
    private S7Client client;
    /**
     * PDU size the last plan was built for; poll compares it with the client's current PDU to
     * decide whether to re-plan.
     */
    private int plannedPdu;
    private boolean identityReported;
    /**
     * Address ids that plan() always gives a span of their own; filled by poll on address errors,
     * cleared by reconfigured.
     */
    private final Set<String> isolated = new HashSet<>();

    S7Connection(UUID resourceId, Digest revision, S7Settings settings) {
        super("S7", resourceId, revision, settings);
        startLinkMaintenance();
    }

    @Override
    protected S7Address parseAddress(String id, S7Settings settings) {
        return S7Address.parse(id);
    }

    @Override
    protected boolean enabled(S7Settings settings) {
        return settings.enabled();
    }

    @Override
    protected boolean transportChanged(S7Settings previous, S7Settings next) {
        return !next.sameTransport(previous);
    }

    protected boolean connected() {
        return client != null && client.isConnected();
    }

    @Override
    protected void connect(S7Settings settings) throws Exception {
        // The field is assigned only at the end, so connected() stays false while the link and the
        // identity are being set up.
        var fresh = new S7Client(settings);
        fresh.connect();
        try {
            var result = S7Identity.read(fresh);
            identity(result.identity());
            // A refused status list still leaves a partial identity; the reasons of all refusals
            // are joined into one log message.
            if (!result.refusals().isEmpty()) {
                identityUnavailable(String.join("; ", result.refusals()));
            }
        } catch (IOException e) {
            fresh.close();
            identityUnavailable(e.toString());
            fresh = new S7Client(settings);
            fresh.connect();
            identity(S7Identity.basic(fresh.pdu()));
        }
        client = fresh;
    }

    /**
     * Logs at INFO the first time and at DEBUG afterwards, so repeated reconnects do not flood the log.
     */
    private void identityUnavailable(String reason) {
        var level = identityReported ? System.Logger.Level.DEBUG : System.Logger.Level.INFO;
        identityReported = true;
        log.log(level,
                "S7 connection {0}: device identity incomplete, the CPU did not answer the system status lists ({1})",
                resourceId(), reason);
    }

    protected void disconnect() {
        // The field is cleared before closing, so readers of client see null rather than a link
        // that is closing.
        var old = client;
        client = null;
        if (old != null) {
            old.close();
        }
    }

    @Override
    protected void reconfigured(S7Settings settings) {
        // New settings may change which addresses fail, so every entry gets another chance to be
        // merged into spans.
        isolated.clear();
    }

    protected DriverStatus invalidAddress(String message) {
        return S7Status.addressInvalid(message);
    }

    protected DriverStatus disabledStatus() {
        return S7Status.DISABLED;
    }

    protected DriverStatus disconnectedStatus() {
        return S7Status.DISCONNECTED;
    }

    int pdu() {
        // Reads the field once so the null check and the pdu() call use the same client; 0 when
        // disconnected.
        var c = client;
        return c == null ? 0 : c.pdu();
    }

    /** Entries within one span share area+DB. */
    record Span(int area, int db, int start, int length, List<Entry> entries) {
    }

    /**
     * Requests in send order; each inner list becomes one READ with one item per span, and the
     * whole object is cached in the poll group.
     */
    private record Plan(List<List<Span>> requests, int pdu) {
    }

    @Override
    protected void poll(PollGroup group, S7Settings s) {
        var pdu = client.pdu();
        // Re-plans when an address error marked the group dirty, when the negotiated PDU differs
        // from the one planned for, or when no Plan is cached yet.
        if (group.dirty || plannedPdu != pdu || !(group.plan instanceof Plan cached) || cached.pdu() != pdu) {
            group.plan = plan(group, s, pdu);
            group.dirty = false;
            plannedPdu = pdu;
        }
        Plan plan = (Plan) group.plan;
        S7Status stop = null;
        for (var request : plan.requests()) {
            // After one request fails at the transport level, later requests of the same cycle are
            // not sent; their entries get the same failure status.
            if (stop != null) {
                for (var span : request) {
                    emitSpan(group, span, stop);
                }
                continue;
            }
            List<S7Protocol.ReadItem> items = new ArrayList<>(request.size());
            for (var span : request) {
                items.add(new S7Protocol.ReadItem(span.area(), span.db(), span.start(), span.length()));
            }
            List<S7Protocol.ItemResult> results;
            try {
                countRequest();
                // Result i is taken to belong to span i of the request, so the reply must keep the
                // item order.
                results = client.read(items);
            } catch (IOException e) {
                stop = failure(e);
                for (var span : request) {
                    emitSpan(group, span, stop);
                }
                continue;
            }
            for (int i = 0; i < request.size(); i++) {
                var span = request.get(i);
                var result = results.get(i);
                S7Status status = S7Status.returnCode(result.code());
                if (status.ok()) {
                    decode(group, span, result.data());
                } else {
                    // a per-item address error in one span poisons only that span: isolate and retry next cycle
                    if (status.isAddressError() && span.entries().size() > 1) {
                        for (var e : span.entries()) {
                            isolated.add(e.address.id());
                        }
                        // Marking the group dirty makes the next poll rebuild the plan, where each
                        // isolated entry forms its own span. A single-entry span with the same
                        // error is not split further and reports the status every cycle.
                        group.dirty = true;
                    }
                    emitSpan(group, span, status);
                }
            }
        }
    }

    private S7Status failure(IOException e) {
        // A header error is reported with its class and code and does not call linkLost; timeouts
        // and every other I/O failure do.
        if (e instanceof S7Client.HeaderError h) {
            return S7Status.headerError(h.errorClass, h.errorCode);
        }
        if (e instanceof SocketTimeoutException) {
            linkLost(e);
            return S7Status.TIMEOUT;
        }
        linkLost(e);
        // Protocol exceptions keep their message in the status; any other I/O failure becomes
        // LINK_LOST.
        return e instanceof S7Protocol.ProtocolException ? S7Status.protocol(e.getMessage()) : S7Status.LINK_LOST;
    }

    private void decode(PollGroup group, Span span, byte[] data) {
        for (var e : span.entries()) {
            TypedValue value;
            try {
                // Each entry's bytes are found relative to the span start: a span starting at byte
                // 10 and an entry at offset 14 decode from index 4 of data. The decoded value is
                // then converted to the type the address asks for.
                value = S7Codec.decode(e.parsed, data, e.parsed.offset() - span.start());
                value = Values.convert(value, e.address.type());
            } catch (Values.ConversionException ex) {
                // A conversion failure affects only this entry; the rest of the span still gets
                // values.
                group.emit(e, null, S7Status.typeMismatch(ex.getMessage()));
                continue;
            }
            group.emit(e, value, S7Status.OK);
        }
    }

    private static void emitSpan(PollGroup group, Span span, S7Status status) {
        for (var e : span.entries()) {
            group.emit(e, null, status);
        }
    }

    /**
     * Sort parsed entries by area, DB and offset, merge them into spans (gap <= maxGap, span fits the PDU), then
     * pack spans into requests (<= items and <= PDU per request). Entries without a parsed address are skipped.
     */
    Plan plan(PollGroup group, S7Settings s, int pdu) {
        // With pdu 480, maxSpan is 462 bytes and maxItems is min(20, 468 / 12) = 20; with pdu 240
        // they are 222 and 19. Math.max keeps maxSpan at least 1 for a tiny PDU.
        int maxSpan = Math.max(1, pdu - 14 - 4);
        int maxItems = Math.min(20, (pdu - 12) / 12);
        List<Entry> entries = new ArrayList<>();
        for (var e : group.entries()) {
            if (e.parsed != null) {
                entries.add(e);
            }
        }
        // Sorting brings each area and DB together in rising offset order, which the merge loop
        // needs because it only compares an entry with the last span; at equal offsets the shorter
        // entry comes first.
        entries.sort(Comparator.comparingInt((Entry e) -> e.parsed.area().code())
                .thenComparingInt(e -> e.parsed.db())
                .thenComparingInt(e -> e.parsed.offset())
                .thenComparingInt(e -> e.parsed.byteLength()));
        List<Span> spans = new ArrayList<>();
        Span current = null;
        for (var e : entries) {
            var a = e.parsed;
            int end = a.offset() + a.byteLength();
            // Isolated entries and entries longer than maxSpan always start a new span.
            boolean alone = isolated.contains(e.address.id()) || a.byteLength() > maxSpan;
            // An entry joins the last span only if that span does not start with an isolated
            // entry, has the same area and DB, ends at most maxGap bytes before the entry, and
            // stays within maxSpan when grown. With maxGap 8, span 10..14 and a 2-byte entry at 20
            // give a gap of 6, so the span becomes 10..22 with length 12. Overlapping entries give
            // a negative gap and always pass that test.
            if (current != null && !alone
                    && !isolated.contains(current.entries().get(0).address.id())
                    && current.area() == a.area().code()
                    && current.db() == a.db()
                    && a.offset() - (current.start() + current.length()) <= s.maxGap()
                    && Math.max(end, current.start() + current.length()) - current.start() <= maxSpan) {
                // Max keeps the old end when the new entry lies fully inside the span.
                int newEnd = Math.max(end, current.start() + current.length());
                // Span is immutable, so a new record with a copied member list replaces the last
                // span.
                List<Entry> members = new ArrayList<>(current.entries());
                members.add(e);
                current = new Span(current.area(), current.db(), current.start(), newEnd - current.start(), members);
                spans.set(spans.size() - 1, current);
                continue;
            }
            current = new Span(a.area().code(), a.db(), a.offset(), a.byteLength(), new ArrayList<>(List.of(e)));
            spans.add(current);
        }
        List<List<Span>> requests = new ArrayList<>();
        List<Span> request = new ArrayList<>();
        // size counts the bytes of the request being filled, starting from 14 for each request.
        int size = 14;
        for (var span : spans) {
            // Each span costs 4 bytes plus its length rounded up to even: a 5-byte span costs 10.
            int cost = 4 + span.length() + span.length() % 2;
            // A new request starts when the item limit is reached or the span would push the size
            // past the PDU. An empty request always takes the span, so an oversized span gets a
            // request of its own.
            if (!request.isEmpty() && (request.size() >= maxItems || size + cost > pdu)) {
                requests.add(request);
                request = new ArrayList<>();
                size = 14;
            }
            request.add(span);
            size += cost;
        }
        if (!request.isEmpty()) {
            requests.add(request);
        }
        return new Plan(requests, pdu);
    }

    @Override
    protected List<ConnectorProvider.WriteResult> writeNow(
            List<ConnectorProvider.Write> writes, S7Settings s) {
        // Array slots match the writes list, so the results come back in input order.
        var results = new ConnectorProvider.WriteResult[writes.size()];
        for (int i = 0; i < writes.size(); i++) {
            var w = writes.get(i);
            S7Address a;
            try {
                // Parsing and encoding come before the enabled and connection checks, so address
                // and type errors are reported even when the connection is disabled or down.
                a = S7Address.parse(w.address().id());
            } catch (IllegalArgumentException e) {
                results[i] = writeResult(w, S7Status.addressInvalid(e.getMessage()));
                continue;
            }
            byte[] data;
            try {
                data = S7Codec.encode(a, w.value());
            } catch (Values.ConversionException e) {
                results[i] = writeResult(w, S7Status.typeMismatch(e.getMessage()));
                continue;
            }
            // Disabled is checked first, so a disabled connection answers DISABLED without
            // ensureConnected being called.
            if (!s.enabled()) {
                results[i] = writeResult(w, S7Status.DISABLED);
            } else if (!ensureConnected(s)) {
                results[i] = writeResult(w, S7Status.DISCONNECTED);
            } else {
                var item = new S7Protocol.WriteItem(a.area().code(), a.db(), a.offset(), a.bit(), data);
                try {
                    countRequest();
                    // Each write goes out as its own single-item request, so a failure on one
                    // write does not affect the others.
                    int code = client.write(List.of(item)).get(0);
                    results[i] = writeResult(w, S7Status.returnCode(code));
                } catch (IOException e) {
                    results[i] = writeResult(w, failure(e));
                }
            }
        }
        return List.of(results);
    }
}
