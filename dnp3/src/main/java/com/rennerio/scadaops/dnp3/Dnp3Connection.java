/*
 * Keeps one DNP3 master link to an outstation and serves the reads and controls that the driver
 * framework asks for. On connect it resets its state, opens a Dnp3Master and runs the start-up
 * exchange. After that, a single-thread ticker asks every 50 ms for a service pass, which drains
 * the link, probes it when idle, answers restart and time indications and takes any due integrity
 * or event poll. Every reply, unsolicited fragment and read-back is parsed into a shared map of
 * points keyed by type and index, and poll converts those points into emitted values and statuses.
 * A write builds control objects from the address and value, runs a direct operate or a select
 * then operate, and then re-reads the output group.
 */
package com.rennerio.scadaops.dnp3;

import com.rennerio.scadaops.driver.DriverConnection;
import com.rennerio.scadaops.driver.DriverStatus;
import com.rennerio.scadaops.driver.Values;
import com.rennerio.scadaops.sdk.Digest;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class Dnp3Connection extends DriverConnection<Dnp3Settings, Dnp3Address> {

    /**
     * The ticker only hands the pass to execute, so this period spaces out requests for a pass,
     * not the passes themselves.
     */
    static final Duration SERVICE_PERIOD = Duration.ofMillis(50);
    /**
     * A link idle for longer than this gets a keep-alive probe on the next service pass.
     */
    static final Duration KEEP_ALIVE = Duration.ofSeconds(10);

    /**
     * The last stored value of a point, with its flags and the time carried by the update that
     * stored it.
     */
    record Point(TypedValue value, int flags, Instant time) {
    }

    /**
     * Filled by polls, unsolicited fragments and read-backs and read by poll; it is cleared on
     * every connect.
     */
    private final Map<Dnp3Address.Key, Point> points = new ConcurrentHashMap<>();
    private final ScheduledExecutorService ticker;
    /**
     * True while a pass has been handed to execute but has not yet started, so slow passes never
     * pile up queued copies.
     */
    private final AtomicBoolean servicePending = new AtomicBoolean();

    private volatile Dnp3Master master;
    /**
     * Set by the first completed integrity poll; until then, a point that is not in the map
     * reports WAITING instead of UNKNOWN_POINT.
     */
    private boolean integrityDone;
    /**
     * restartPending and timePending are raised by IIN bits and consumed by the next service pass.
     */
    private boolean restartPending;
    private boolean timePending;
    /**
     * Deadlines on the System.nanoTime scale, compared by subtraction so wraparound does not
     * matter.
     */
    private long nextIntegrityNanos;
    private long nextEventNanos;
    /**
     * The last IIN value with bits 0x1701 masked off, as it is published in the identity.
     */
    private int iin;
    private Instant lastIntegrity;
    /**
     * Volatile so that the accessors below can read these counts from other threads.
     */
    private volatile long integrityPolls;
    private volatile long eventPolls;
    private volatile long timeWrites;

    Dnp3Connection(UUID resourceId, Digest revision, Dnp3Settings settings) {
        super("DNP3", resourceId, revision, settings);
        // A daemon thread named with the first eight characters of the resource id, so it never
        // keeps the JVM alive.
        this.ticker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "scadaops-dnp3-service-" + resourceId.toString().substring(0, 8));
            thread.setDaemon(true);
            return thread;
        });
        this.ticker.scheduleWithFixedDelay(this::scheduleService, SERVICE_PERIOD.toMillis(),
                SERVICE_PERIOD.toMillis(), TimeUnit.MILLISECONDS);
        startLinkMaintenance();
    }

    @Override
    protected Dnp3Address parseAddress(String id, Dnp3Settings settings) {
        return Dnp3Address.parse(id);
    }

    @Override
    protected boolean enabled(Dnp3Settings settings) {
        return settings.enabled();
    }

    /** Whether the new settings need a new link. */
    @Override
    protected boolean transportChanged(Dnp3Settings previous, Dnp3Settings next) {
        return !next.sameTransport(previous);
    }

    protected boolean connected() {
        Dnp3Master current = master;
        return current != null && current.isConnected();
    }

    @Override
    protected void connect(Dnp3Settings settings) throws Exception {
        // Reset before the link opens, so values and pending indications from an earlier link
        // cannot leak into this one.
        points.clear();
        integrityDone = false;
        restartPending = false;
        timePending = false;
        iin = 0;
        Dnp3Master fresh = Dnp3Master.connect(settings, new Listener());
        // master must be set before startup because every start-up request goes through it.
        master = fresh;
        try {
            startup(settings);
        } catch (IOException | RuntimeException e) {
            // On failure master returns to null so that connected() reports false, and the
            // half-open link is closed before the exception is rethrown.
            master = null;
            fresh.close();
            throw e;
        }
    }

    /**
     * The start-up exchange: a function 21 request for classes 1..3, an integrity poll and,
     * when unsolicited reporting is configured, a function 20 request for classes 1..3.
     */
    private void startup(Dnp3Settings s) throws IOException {
        readWithRetry(21, Dnp3Objects.classes(1, 2, 3), s);
        integrityPoll(s);
        if (s.unsolicited()) {
            Dnp3Protocol.Fragment reply = readWithRetry(20, Dnp3Objects.classes(1, 2, 3), s);
            // Any of the 0x1700 bits counts as a refusal here; it is only logged, and the
            // connection continues on polling alone.
            if ((reply.iin() & 0x1700) != 0) {
                log.log(System.Logger.Level.INFO, "DNP3 connection {0}: the outstation refused unsolicited"
                        + " reporting ({1})", resourceId, Dnp3Protocol.iinNames(reply.iin()));
            }
        }
        // This deadline is set again after the function 20 exchange, so the first event poll
        // counts from the end of start-up.
        nextEventNanos = System.nanoTime() + s.eventPoll().toNanos();
        publishIdentity(s);
    }

    protected void disconnect() {
        Dnp3Master current = master;
        master = null;
        if (current != null) {
            current.close();
        }
    }

    protected DriverStatus invalidAddress(String message) {
        return Dnp3Status.addressInvalid(message);
    }

    protected DriverStatus disabledStatus() {
        return Dnp3Status.DISABLED;
    }

    protected DriverStatus disconnectedStatus() {
        return Dnp3Status.DISCONNECTED;
    }

    @Override
    public void close() {
        ticker.shutdownNow();
        super.close();
    }

    Point point(Dnp3Address.PointType type, int index) {
        return points.get(new Dnp3Address.Key(type, index));
    }

    long integrityPolls() {
        return integrityPolls;
    }

    long eventPolls() {
        return eventPolls;
    }

    long timeWrites() {
        return timeWrites;
    }

    long duplicateUnsolicited() {
        Dnp3Master current = master;
        return current == null ? 0 : current.duplicates();
    }

    long crcErrors() {
        Dnp3Master current = master;
        return current == null ? 0 : current.crcErrors();
    }

    long discardedSegments() {
        Dnp3Master current = master;
        return current == null ? 0 : current.discardedSegments();
    }

    private final class Listener implements Dnp3Master.Listener {

        @Override
        public void iin(int iin) {
            noteIin(iin);
        }

        @Override
        public void unsolicited(Dnp3Protocol.Fragment fragment) {
            apply(fragment.objects(), "unsolicited response");
        }
    }

    private void noteIin(int value) {
        // Bit 0x80 raises a pending restart and bit 0x10 a pending time write; both stay pending
        // until service handles them, even if a later IIN lacks the bit.
        if ((value & 0x80) != 0) {
            restartPending = true;
        }
        if ((value & 0x10) != 0) {
            timePending = true;
        }
        // Bits 0x1701 are left out, so a change in those bits alone does not republish the
        // identity; for example, 0x0181 and 0x0180 both give 0x0080.
        int shown = value & ~0x1701;
        if (shown != iin) {
            iin = shown;
            publishIdentity(settings());
        }
    }

    private void scheduleService() {
        // compareAndSet lets only one pass be queued at a time; a tick that arrives while one is
        // queued does nothing.
        if (!connected() || isClosed() || !servicePending.compareAndSet(false, true)) {
            return;
        }
        try {
            execute(this::serviceFromTicker);
        } catch (RuntimeException ignored) {
            servicePending.set(false);
        }
    }

    private void serviceFromTicker() {
        // The flag is cleared before the pass runs, so a tick arriving during this pass can queue
        // the next one.
        servicePending.set(false);
        if (!connected()) {
            return;
        }
        try {
            service(settings());
        } catch (IOException e) {
            linkLost(e);
        }
    }

    /**
     * The maintenance of a quiet link: drain pending data, probe a long-idle link, answer the
     * outstation's restart and time indications, and take any due poll.
     */
    private void service(Dnp3Settings s) throws IOException {
        Dnp3Master current = master;
        // The link is drained before any request in this pass is sent.
        current.drain(s.responseTimeout());
        if (current.idleNanos() > KEEP_ALIVE.toNanos()) {
            current.keepAlive(s.responseTimeout());
        }
        // Restart handling comes before the time write and the polls, and clearRestart runs its
        // own integrity poll, which moves both poll deadlines forward.
        if (restartPending) {
            clearRestart(s);
        }
        if (timePending && s.timeSync()) {
            writeTime(s);
        }
        long now = System.nanoTime();
        // A pass takes at most one poll, and integrity wins when both are due; a zero period turns
        // that kind of poll off.
        if (!s.integrityPoll().isZero() && now - nextIntegrityNanos >= 0) {
            integrityPoll(s);
        } else if (!s.eventPoll().isZero() && now - nextEventNanos >= 0) {
            eventPoll(s);
        }
    }

    /** The restart procedure: clear the indication, then re-read the state it obscured. */
    private void clearRestart(Dnp3Settings s) throws IOException {
        // The flag is cleared before the requests, so a failed request is not repeated on every
        // pass; a later IIN with bit 0x80 raises it again.
        restartPending = false;
        log.log(System.Logger.Level.INFO, "DNP3 connection {0}: outstation restarted; clearing the indication"
                + " and polling integrity", resourceId);
        readWithRetry(2, Dnp3Objects.clearRestart(), s);
        integrityPoll(s);
    }

    /** Writes the current wall-clock time to the outstation. */
    private void writeTime(Dnp3Settings s) throws IOException {
        timePending = false;
        Dnp3Protocol.Fragment reply = readWithRetry(2, Dnp3Objects.time(Instant.now()), s);
        // The write is counted whatever the outstation answers; a refusal is only logged.
        timeWrites++;
        if ((reply.iin() & 0x1700) != 0) {
            log.log(System.Logger.Level.INFO, "DNP3 connection {0}: the outstation refused the time ({1})",
                    resourceId, Dnp3Protocol.iinNames(reply.iin()));
        }
    }

    private void integrityPoll(Dnp3Settings s) throws IOException {
        // Reads classes 1, 2, 3 and 0 in one request, whereas the event poll leaves out class 0.
        Dnp3Protocol.Fragment reply = readWithRetry(1, Dnp3Objects.classes(1, 2, 3, 0), s);
        apply(reply.objects(), "integrity poll");
        integrityDone = true;
        integrityPolls++;
        lastIntegrity = Instant.now();
        long now = System.nanoTime();
        // Both deadlines restart from here, so an event poll waits a full event period after any
        // integrity poll.
        nextIntegrityNanos = now + s.integrityPoll().toNanos();
        nextEventNanos = now + s.eventPoll().toNanos();
        publishIdentity(s);
    }

    private void eventPoll(Dnp3Settings s) throws IOException {
        Dnp3Protocol.Fragment reply = readWithRetry(1, Dnp3Objects.classes(1, 2, 3), s);
        apply(reply.objects(), "event poll");
        eventPolls++;
        nextEventNanos = System.nanoTime() + s.eventPoll().toNanos();
    }

    /** A solicited request, retried on reply timeout; other I/O faults propagate. */
    private Dnp3Protocol.Fragment readWithRetry(int function, byte[] objects, Dnp3Settings s)
            throws IOException {
        SocketTimeoutException last = null;
        // retries counts extra attempts; with retries set to 2, a request is sent up to three
        // times, each one counted, and the last timeout is thrown.
        for (int attempt = 0; attempt <= s.retries(); attempt++) {
            try {
                countRequest();
                // Only a timeout is retried; any other IOException leaves the loop at once.
                return master.request(function, objects, s.responseTimeout());
            } catch (SocketTimeoutException e) {
                last = e;
            }
        }
        throw last;
    }

    private void apply(byte[] objects, String what) {
        try {
            // A protocol error is logged rather than thrown, so a partly malformed reply does not
            // end the link.
            Dnp3Objects.parse(objects, this::applyUpdate);
        } catch (Dnp3Protocol.ProtocolException e) {
            log.log(System.Logger.Level.WARNING, "DNP3 connection {0}: part of the {1} was not understood: {2}",
                    resourceId, what, e.getMessage());
        }
    }

    private void applyUpdate(Dnp3Objects.Update update) {
        Point previous = points.get(update.key());
        // Events are always stored, even with an unchanged value, so their time is kept. A static
        // report replaces the point only when the value or flags differ, so an unchanged point
        // keeps the time of its last change.
        boolean changed = previous == null
                || update.event()
                || !previous.value().equals(update.value())
                || previous.flags() != update.flags();
        if (changed) {
            points.put(update.key(), new Point(update.value(), update.flags(), update.time()));
        }
    }

    private void publishIdentity(Dnp3Settings s) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("protocol", "DNP3");
        values.put("outstationAddress", Integer.toString(s.outstationAddress()));
        values.put("masterAddress", Integer.toString(s.masterAddress()));
        // A zero IIN is shown as 'none' rather than an empty list of names.
        values.put("iin", iin == 0 ? "none" : Dnp3Protocol.iinNames(iin));
        values.put("unsolicited", s.unsolicited() ? "enabled" : "disabled");
        if (lastIntegrity != null) {
            values.put("lastIntegrityPoll", lastIntegrity.toString());
        }
        // The point count is only refreshed when the identity is republished, not when each new
        // point arrives.
        values.put("points", Integer.toString(points.size()));
        identity(values);
    }

    @Override
    protected void poll(PollGroup group, Dnp3Settings s) {
        try {
            // Each poll also runs a service pass, so polls may be taken here as well as from the
            // ticker.
            service(s);
        } catch (IOException e) {
            linkLost(e);
            // SocketTimeoutException is an IOException, so it is picked out here: a timeout
            // reports TIMEOUT and any other failure LINK_LOST, for every entry in the group.
            group.emitAll(e instanceof SocketTimeoutException ? Dnp3Status.TIMEOUT
                    : Dnp3Status.LINK_LOST);
            return;
        }
        for (Entry e : group.entries()) {
            // Entries whose address failed to parse are skipped here.
            if (e.parsed != null) {
                emitPoint(group, e);
            }
        }
    }

    private void emitPoint(PollGroup group, Entry e) {
        Point point = points.get(e.parsed.key());
        if (point == null) {
            // Before the first integrity poll, a missing point may still arrive; once an integrity
            // poll has completed, its absence reports UNKNOWN_POINT.
            group.emit(e, null, integrityDone ? Dnp3Status.UNKNOWN_POINT : Dnp3Status.WAITING);
            return;
        }
        TypedValue value;
        try {
            // The stored kind is converted to the entry's declared type; a failed conversion
            // becomes a type-mismatch status for this entry alone.
            value = Values.convert(point.value(), e.address.type());
        } catch (Values.ConversionException ex) {
            group.emit(e, null, Dnp3Status.typeMismatch(ex.getMessage()));
            return;
        }
        Dnp3Address.PointType type = e.parsed.type();
        boolean analog = type == Dnp3Address.PointType.AI || type == Dnp3Address.PointType.AO;
        // AI and AO flags go through analogPoint, and the flags of every other type go through
        // point.
        Dnp3Status status = analog ? Dnp3Status.analogPoint(point.flags()) : Dnp3Status.point(point.flags());
        group.emit(e, value, status, point.time());
    }

    @Override
    protected List<ConnectorProvider.WriteResult> writeNow(List<ConnectorProvider.Write> writes,
                                                           Dnp3Settings s) {
        // Writes run one at a time in order, and the results keep the input order.
        ConnectorProvider.WriteResult[] results = new ConnectorProvider.WriteResult[writes.size()];
        for (int i = 0; i < writes.size(); i++) {
            results[i] = writeResult(writes.get(i), writeOne(writes.get(i), s));
        }
        return List.of(results);
    }

    private Dnp3Status writeOne(ConnectorProvider.Write w, Dnp3Settings s) {
        Dnp3Address a;
        try {
            a = Dnp3Address.parse(w.address().id());
        } catch (IllegalArgumentException e) {
            return Dnp3Status.addressInvalid(e.getMessage());
        }
        if (!a.type().writable) {
            return Dnp3Status.READ_ONLY;
        }
        byte[] objects;
        try {
            // Address and value errors are found before the enabled and connection checks, so they
            // are reported even when the connection is disabled or down.
            objects = controlObjects(a, w.value(), w.address().type());
        } catch (Values.ConversionException e) {
            return Dnp3Status.typeMismatch(e.getMessage());
        }
        if (!s.enabled()) {
            return Dnp3Status.DISABLED;
        }
        if (!ensureConnected(s)) {
            return Dnp3Status.DISCONNECTED;
        }
        // A per-address sbo or direct option overrides the connection's setting.
        Dnp3Status status = control(objects, a.selectBeforeOperate(s.selectBeforeOperate()), s);
        if (status.ok()) {
            // The read-back follows only a successful control, and its outcome never changes the
            // returned status.
            readBack(a.type(), s);
        }
        return status;
    }

    /** The control request objects for a value and an output's resolved modifiers. */
    static byte[] controlObjects(Dnp3Address a, TypedValue value, TypedValue.Kind declared)
            throws Values.ConversionException {
        if (a.type() == Dnp3Address.PointType.BO) {
            boolean on = (Boolean) Values.convert(value, TypedValue.Kind.BOOLEAN).data();
            // Only an on command with a pulse becomes a pulse; an off command with a pulse, or any
            // command without one, uses code 3 for on and 4 for off.
            if (on && a.pulseMs() != null) {
                return Dnp3Objects.crob(a.index(), 1, a.pulseMs(), 0);
            }
            return Dnp3Objects.crob(a.index(), on ? 3 : 4, 0, 0);
        }
        // The declared kind picks the width of the analog output command.
        return switch (declared) {
            // A declared UINT16 such as 40000 would not fit in INT16, which is why UINT16 goes
            // with INT32, while INT8 and UINT8 fit in INT16.
            case INT16, INT8, UINT8 -> Dnp3Objects.analogOutput(a.index(), 2,
                    (Number) Values.convert(value, TypedValue.Kind.INT16).data());
            case INT32, UINT16 -> Dnp3Objects.analogOutput(a.index(), 1,
                    (Number) Values.convert(value, TypedValue.Kind.INT32).data());
            case FLOAT32 -> Dnp3Objects.analogOutput(a.index(), 3,
                    (Float) Values.convert(value, TypedValue.Kind.FLOAT32).data());
            // Every other kind, including FLOAT64, UINT32, the 64-bit integers, BOOLEAN and
            // STRING, goes through a FLOAT64 conversion.
            default -> Dnp3Objects.analogOutput(a.index(), 4,
                    (Double) Values.convert(value, TypedValue.Kind.FLOAT64).data());
        };
    }

    /** The control exchange: a single direct operate, or SELECT followed by OPERATE. */
    private Dnp3Status control(byte[] objects, boolean sbo, Dnp3Settings s) {
        if (sbo) {
            // A failed select returns at once, so the operate step is never sent.
            Dnp3Status selected = controlStep(3, objects, s, true);
            if (!selected.ok()) {
                return selected;
            }
            return controlStep(4, objects, s, false);
        }
        return controlStep(5, objects, s, false);
    }

    private Dnp3Status controlStep(int function, byte[] objects, Dnp3Settings s, boolean select) {
        Dnp3Protocol.Fragment response;
        try {
            countRequest();
            response = master.request(function, objects, s.responseTimeout());
        } catch (SocketTimeoutException e) {
            // A timeout does not mark the link lost; the select flag only chooses which status is
            // reported.
            return select ? Dnp3Status.SELECT_TIMEOUT : Dnp3Status.TIMEOUT;
        } catch (IOException e) {
            linkLost(e);
            // A broken link during select reports DISCONNECTED, and during operate or direct
            // operate it reports LINK_LOST.
            return select ? Dnp3Status.DISCONNECTED : Dnp3Status.LINK_LOST;
        }
        // Any of the 0x1700 IIN bits turns the whole control into an IIN status before the echoed
        // objects are checked.
        if ((response.iin() & 0x1700) != 0) {
            return Dnp3Status.iin(response.iin());
        }
        int status = Dnp3Objects.controlStatus(objects, response.objects());
        // A negative result means the echoed objects did not match the request; zero is success,
        // and any other code is reported through Dnp3Status.control.
        if (status < 0) {
            return Dnp3Status.ECHO_MISMATCH;
        }
        return status == 0 ? Dnp3Status.OK : Dnp3Status.control(status);
    }

    /** A best-effort re-read of the written output group, after a successful control. */
    private void readBack(Dnp3Address.PointType type, Dnp3Settings s) {
        // The whole output group of the written type is read back, not only the point that was
        // written.
        int group = type == Dnp3Address.PointType.BO ? 10 : 40;
        try {
            countRequest();
            Dnp3Protocol.Fragment reply = master.request(1, Dnp3Objects.allOf(group), s.responseTimeout());
            apply(reply.objects(), "output read back");
        } catch (SocketTimeoutException e) {
            log.log(System.Logger.Level.DEBUG, "DNP3 connection " + resourceId + ": output read back timed out", e);
        } catch (IOException e) {
            linkLost(e);
        }
    }
}
