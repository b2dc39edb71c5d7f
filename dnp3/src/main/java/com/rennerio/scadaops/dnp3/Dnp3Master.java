/*
 * Runs the master side of a DNP3 session over one TCP socket. request sends an application request
 * as transport segments in unconfirmed link frames, then pulls fragments through readFragment.
 * readFragment reads link frames, drops those not from the configured outstation, answers the
 * outstation's own link requests, reassembles segments and parses fragments. Unsolicited fragments
 * met by request, drain or keepAlive all pass through the same confirm-and-dedupe step before
 * reaching the Listener. Both sequence counters, the reassembler and the error counters carry over
 * between calls.
 */
package com.rennerio.scadaops.dnp3;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.List;

/**
 * DNP3-over-TCP master session. Not thread-safe: one poll loop owns the
 * session and nothing else touches the socket, the sequence state, or the
 * reassembler.
 *
 * <p>Unsolicited fragments are confirmed when the outstation asks for it and
 * then reported to the {@link Listener}; a repeated unsolicited sequence is
 * counted and discarded rather than re-applied.</p>
 */
final class Dnp3Master implements AutoCloseable {

    private static final Logger LOG = System.getLogger(Dnp3Master.class.getName());

    /** Receives IIN words and unsolicited fragments. */
    interface Listener {
        /** The IIN word of each accepted response fragment and of every
         *  unsolicited fragment, repeats included. */
        void iin(int iin);

        /** A new unsolicited fragment, after any requested confirmation was sent. */
        void unsolicited(Dnp3Protocol.Fragment fragment);
    }

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final int masterAddress;
    private final int outstationAddress;
    private final Listener listener;
    private final Dnp3Protocol.Reassembler reassembler = new Dnp3Protocol.Reassembler();

    /**
     * Six-bit transport sequence, advanced by the number of segments in each sent APDU.
     */
    private int transportSequence;
    /**
     * Four-bit application sequence taken by each request; 15 is followed by 0.
     */
    private int applicationSequence;
    /**
     * -1 lies outside 0..15, so the first unsolicited fragment is never taken as a repeat.
     */
    private int lastUnsolicited = -1;

    // Observability counters; one reader updates them.
    private long duplicates;
    private long crcErrors;
    private long discardedSegments;
    /**
     * Starts at construction, so idleNanos counts from connect until the first frame arrives.
     */
    private long lastReceiveNanos = System.nanoTime();
    // Set when the outstation answers with a link status frame.
    private boolean linkStatusSeen;
    // Set while drain runs, so readFragment stops once nothing more is buffered.
    private boolean draining;

    private Dnp3Master(Socket socket, Dnp3Settings settings, Listener listener) throws IOException {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.masterAddress = settings.masterAddress();
        this.outstationAddress = settings.outstationAddress();
        this.listener = listener;
    }

    /** Opens the TCP connection; the socket is closed if setup fails. */
    static Dnp3Master connect(Dnp3Settings settings, Listener listener) throws IOException {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            // The connect timeout is truncated to whole milliseconds; for Socket.connect a value
            // of 0 waits without limit.
            socket.connect(new InetSocketAddress(settings.host(), settings.port()),
                    (int) settings.connectTimeout().toMillis());
            return new Dnp3Master(socket, settings, listener);
        } catch (IOException | RuntimeException e) {
            // Any failure, including one in the constructor, closes the socket before the
            // exception is rethrown.
            socket.close();
            throw e;
        }
    }

    boolean isConnected() {
        return socket.isConnected() && !socket.isClosed();
    }

    long duplicates() {
        return duplicates;
    }

    long crcErrors() {
        return crcErrors;
    }

    long discardedSegments() {
        return discardedSegments;
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            LOG.log(Level.DEBUG, "DNP3 socket close failed", e);
        }
    }

    /**
     * One request/response cycle, collecting a multi-fragment response.
     * Unsolicited fragments may interleave with the response and are
     * dispatched as they arrive; fragments that do not start the response to
     * this request's sequence are ignored.
     */
    Dnp3Protocol.Fragment request(int function, byte[] objects, Duration timeout) throws IOException {
        int sequence = applicationSequence;
        // The sequence is taken before sending, so a request that times out still uses up its
        // number, and a late answer to it is later skipped as stale.
        applicationSequence = (applicationSequence + 1) & 0x0F;
        send(Dnp3Protocol.request(sequence, function, objects));

        // The deadline covers one fragment and is renewed after each non-final fragment, so a long
        // multi-fragment response can run past timeout in total.
        long deadline = System.nanoTime() + timeout.toNanos();
        ByteArrayOutputStream collected = null;
        int expected = sequence;
        while (true) {
            Dnp3Protocol.Fragment f = readFragment(deadline, false);
            if (f.function() == 130) { // unsolicited response
                unsolicited(f);
                continue;
            }
            if (collected == null) {
                // Until the response begins, only a FIR fragment carrying this request's sequence
                // is taken; leftovers from earlier requests are skipped.
                if (!f.fir() || f.sequence() != sequence) {
                    LOG.log(Level.DEBUG, "DNP3 stale response {0} ignored", f.sequence());
                    continue;
                }
                collected = new ByteArrayOutputStream();
            } else if (f.fir() || f.sequence() != expected) {
                throw new Dnp3Protocol.ProtocolException("response fragment out of sequence");
            }
            collected.write(f.objects());
            listener.iin(f.iin());
            if (f.con()) {
                send(Dnp3Protocol.confirm(f.sequence(), false));
            }
            if (f.fin()) {
                // The merged fragment carries the control and IIN of the final fragment and the
                // objects of all fragments in arrival order.
                return new Dnp3Protocol.Fragment(f.control(), f.function(), f.iin(), collected.toByteArray());
            }
            expected = (f.sequence() + 1) & 0x0F;
            deadline = System.nanoTime() + timeout.toNanos();
        }
    }

    /**
     * Consumes traffic already queued on the socket, dispatching unsolicited
     * fragments and ignoring late responses; returns at once when nothing is
     * buffered.
     */
    void drain(Duration timeout) throws IOException {
        // A read starts only when bytes are already buffered; each fragment then gets its own
        // timeout, which bounds a wait for the rest of a partly buffered frame.
        draining = true;
        try {
            while (in.available() > 0) {
                Dnp3Protocol.Fragment f = readFragment(System.nanoTime() + timeout.toNanos(), false);
                if (f == null) { // the buffered bytes held no complete fragment
                    break;
                }
                if (f.function() == 130) { // unsolicited response
                    unsolicited(f);
                } else {
                    LOG.log(Level.DEBUG, "DNP3 late response {0} ignored", f.sequence());
                }
            }
        } finally {
            draining = false;
        }
    }

    /**
     * Nanoseconds since the last validated frame arrived; measured on the
     * monotonic clock, so wall-clock steps do not affect it.
     */
    long idleNanos() {
        return System.nanoTime() - lastReceiveNanos;
    }

    /**
     * Link-layer keep-alive: sends a request link status and reads until the
     * outstation's link status arrives, dispatching unsolicited fragments
     * meanwhile. Times out like a request.
     */
    void keepAlive(Duration timeout) throws IOException {
        // Cleared first, so a link status seen during an earlier exchange cannot end this one.
        linkStatusSeen = false;
        int control = Dnp3Link.control(true, true, Dnp3Link.REQUEST_LINK_STATUS);
        out.write(Dnp3Link.encode(new Dnp3Link.Frame(
                control, outstationAddress, masterAddress, null)));
        out.flush();
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            Dnp3Protocol.Fragment f = readFragment(deadline, true);
            if (f == null) { // the secondary link status settled the exchange
                return;
            }
            // Solicited responses read meanwhile are dropped.
            if (f.function() == 130) { // unsolicited response
                unsolicited(f);
            }
        }
    }

    private void unsolicited(Dnp3Protocol.Fragment f) throws IOException {
        // IIN is reported and any confirmation sent before the repeat check, so a repeated
        // fragment is still confirmed.
        listener.iin(f.iin());
        if (f.con()) {
            send(Dnp3Protocol.confirm(f.sequence(), true));
        }
        // Only the last sequence is remembered, so a repeat is caught only when it directly
        // follows its first copy.
        if (f.sequence() == lastUnsolicited) {
            duplicates++;
            LOG.log(Level.DEBUG, "DNP3 repeated unsolicited {0} ignored", f.sequence());
            return;
        }
        lastUnsolicited = f.sequence();
        listener.unsolicited(f);
    }

    private void send(byte[] apdu) throws IOException {
        List<byte[]> segments = Dnp3Protocol.segment(apdu, transportSequence);
        // Advanced by the segment count before writing: at 62 with three segments, the next send
        // starts at 1.
        transportSequence = (transportSequence + segments.size()) & 0x3F;
        for (byte[] segment : segments) {
            // Each segment goes in its own primary, unconfirmed user-data frame, so no link ACK is
            // awaited; the single flush after the loop sends them together.
            int control = Dnp3Link.control(true, true, Dnp3Link.UNCONFIRMED_USER_DATA);
            out.write(Dnp3Link.encode(new Dnp3Link.Frame(
                    control, outstationAddress, masterAddress, segment)));
        }
        out.flush();
    }

    /** Sends a secondary-direction frame (ACK, link status, not supported). */
    private void sendLink(int function) throws IOException {
        // primary false marks a reply; DIR is still set because the master sends it.
        int control = Dnp3Link.control(true, false, function);
        out.write(Dnp3Link.encode(new Dnp3Link.Frame(
                control, outstationAddress, masterAddress, null)));
        out.flush();
    }

    // Returns the next parsed application fragment, or null once a link status
    // has been seen while stopOnLinkStatus is set, or when draining and nothing
    // more is buffered. Damaged frames, segments and fragments are counted or
    // logged and skipped.
    private Dnp3Protocol.Fragment readFragment(long deadline, boolean stopOnLinkStatus) throws IOException {
        // Without stopOnLinkStatus, the loop ends by returning a parsed fragment, by a timeout
        // exception, or with null while draining once nothing is buffered; with it, a link status
        // seen in any iteration ends the loop with null.
        while (!stopOnLinkStatus || !linkStatusSeen) {
            if (draining && in.available() == 0) {
                return null;
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new SocketTimeoutException("DNP3 response timeout");
            }
            // The time left is rounded down to milliseconds but kept at least 1, since 0 would
            // mean no timeout; a SocketTimeoutException from the read propagates unchanged.
            socket.setSoTimeout((int) Math.max(1, remaining / 1_000_000));
            Dnp3Link.Frame frame;
            try {
                // A CRC or length failure drops one frame and reading goes on; the next read
                // resyncs on the start pair.
                frame = Dnp3Link.read(in);
            } catch (Dnp3Link.CrcError e) {
                crcErrors++;
                LOG.log(Level.DEBUG, "DNP3 frame discarded: {0}", e.getMessage());
                continue;
            }
            // Any frame passing its CRC checks counts as traffic, even one that userData then
            // drops for its addresses.
            lastReceiveNanos = System.nanoTime();

            byte[] data = userData(frame);
            if (data == null) {
                continue;
            }
            byte[] apdu;
            try {
                apdu = reassembler.accept(data);
            } catch (Dnp3Protocol.ProtocolException e) {
                discardedSegments++;
                LOG.log(Level.DEBUG, "DNP3 segment discarded: {0}", e.getMessage());
                continue;
            }
            // null here means the reassembler is still waiting for more segments.
            if (apdu == null) {
                continue;
            }
            try {
                return Dnp3Protocol.parseResponse(apdu);
            } catch (Dnp3Protocol.ProtocolException e) {
                LOG.log(Level.DEBUG, "DNP3 fragment discarded: {0}", e.getMessage());
            }
        }
        return null;
    }

    /**
     * The frame's user data when it should reach reassembly, {@code null}
     * otherwise. Only frames from the outstation to this master are taken.
     * A secondary link status marks the keep-alive as answered. A
     * primary-direction frame is the outstation asking *us*: resets/tests are
     * acknowledged, confirmed user data is ACKed and consumed, unconfirmed
     * user data is consumed, a link-status request is answered with our
     * status, and any other primary function gets the not-supported reply.
     */
    private byte[] userData(Dnp3Link.Frame frame) throws IOException {
        // Frames with DIR set, or addressed to another station, or coming from one, are dropped
        // with no reply.
        if (frame.fromMaster() || frame.destination() != masterAddress
                || frame.source() != outstationAddress) {
            return null;
        }
        if (!frame.primary()) {
            if (frame.function() == Dnp3Link.LINK_STATUS) {
                linkStatusSeen = true;
            }
            return null;
        }
        switch (frame.function()) {
            // These replies, and the link-status and not-supported replies below, end in return
            // null, since those frames carry nothing for reassembly.
            case Dnp3Link.RESET_LINK_STATES, Dnp3Link.TEST_LINK_STATES ->
                    sendLink(Dnp3Link.ACK);
            case Dnp3Link.CONFIRMED_USER_DATA -> {
                sendLink(Dnp3Link.ACK);
                return frame.data();
            }
            case Dnp3Link.UNCONFIRMED_USER_DATA -> {
                return frame.data();
            }
            case Dnp3Link.REQUEST_LINK_STATUS ->
                    sendLink(Dnp3Link.LINK_STATUS);
            default ->
                    sendLink(Dnp3Link.NOT_SUPPORTED);
        }
        return null;
    }
}
