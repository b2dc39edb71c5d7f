/*
 * Keeps one TCP session with a controller and carries CIP requests over it. Requests go either as
 * unconnected SendRRData messages or, after an accepted Forward Open, as sequenced SendUnitData
 * messages on a connection. connect must run first: it opens the socket, registers the session
 * and, unless the settings say NEVER, tries a Large Forward Open, then a standard one, then
 * unconnected messaging. send chooses the path by whether a connection is held. Every packet
 * passes through exchange, which writes one encapsulated request and reads one reply. close
 * forward-closes the connection, unregisters the session and closes the socket.
 */
package com.rennerio.scadaops.logix;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * One TCP session with a controller, opening a connected Class 3 messaging
 * connection over it when the controller accepts.
 */
final class EipClient implements AutoCloseable {

    private static final System.Logger LOG = System.getLogger(EipClient.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Request budget of a standard Forward Open. */
    static final int STANDARD_SIZE = 504;

    private static final int ORIGINATOR_VENDOR = 0xffff;
    /**
     * Chosen once per class load, so every connection opened in this process shares one originator
     * serial; only the triad's connection serial differs.
     */
    private static final long ORIGINATOR_SERIAL = RANDOM.nextInt() & 0xffff_ffffL;
    /** An idle connection is reopened after three quarters of 64 seconds. */
    private static final long REFRESH_NANOS =
            TimeUnit.MICROSECONDS.toNanos(64_000_000L) * 3 / 4;

    private final LogixSettings settings;
    private final byte[] route;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private int session;
    /**
     * Sender context of the last request. exchangeOnce increments it before each send, and close
     * takes the next value for UnregisterSession.
     */
    private long context;
    private Connection connection;
    /**
     * Sequence count of the last connected request; it starts at a random value for each
     * connection and wraps at 16 bits.
     */
    private int sequence;
    /**
     * System.nanoTime of the last connected reply that passed its checks, or of the last accepted
     * Forward Open.
     */
    private long lastUse;
    private String fallback;
    /** A stream error leaves the socket unusable: no packet is sent on it again. */
    private boolean broken;

    /** The controller refused connected messaging that the settings require. */
    static final class RefusedException extends IOException {
        private static final long serialVersionUID = 1L;

        RefusedException(String message) {
            super(message);
        }
    }

    /**
     * toTarget is the id the controller assigned and goes into requests. toOriginator is the id
     * chosen here and must come back in replies.
     */
    private record Connection(ForwardOpen.Triad triad, boolean large, int size,
                              long toTarget, long toOriginator) {}

    EipClient(LogixSettings settings) {
        this.settings = settings;
        this.route = settings.route();
    }

    /** Opens the TCP session, registers it and, when the settings allow it, opens the connection. */
    void connect() throws IOException {
        var s = new Socket();
        try {
            // The connect timeout bounds only the TCP handshake. The read timeout set next bounds
            // every blocking read, so a silent controller makes readFully throw.
            s.connect(new InetSocketAddress(settings.host(), settings.port()),
                    (int) settings.connectTimeout().toMillis());
            s.setSoTimeout((int) settings.requestTimeout().toMillis());
            s.setTcpNoDelay(true);
            this.socket = s;
            this.in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            this.out = new BufferedOutputStream(s.getOutputStream());

            // RegisterSession goes out with session handle 0, and the handle comes back in bytes 4
            // to 7 of the reply header. That is why exchange returns the whole frame, header
            // included.
            var reply = exchange(Cip.REGISTER_SESSION, 0, Cip.registerSessionData());
            this.session = (int) Cip.u32(reply, 4);
            if (session == 0) {
                throw new Cip.ProtocolException("Controller returned no session handle");
            }

            if (settings.connected() != LogixSettings.Connected.NEVER) {
                openConnection();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a refusal under ALWAYS, closes the socket and leaves socket
            // null. isConnected is then false, and close does nothing.
            closeQuietly(s);
            this.socket = null;
            throw e;
        }
    }

    boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    boolean connectedMessaging() {
        return connection != null;
    }

    /** The request size in force: the accepted connection size, or the configured maximum. */
    int messageSize() {
        return connection == null ? settings.maxRequestBytes() : connection.size();
    }

    /** What the batcher may plan: the configured maximum, or the connection size less the sequence count. */
    int budget() {
        // Two bytes less on a connection because sendUnitData puts the 2-byte sequence count
        // inside the same data item as the request.
        return connection == null ? settings.maxRequestBytes() : connection.size() - 2;
    }

    int overhead() {
        return connection == null ? 60 : 0;
    }

    /** The reason the connection fell back, or {@code null} when it is the one asked for. */
    String fallback() {
        return fallback;
    }

    /** Sends one CIP request and parses its reply, over whichever messaging this session holds. */
    Cip.Reply send(byte[] request) throws IOException {
        return connection != null ? sendConnected(request) : sendUnconnected(request);
    }

    private Cip.Reply sendUnconnected(byte[] request) throws IOException {
        var message = route.length == 0 ? request : Cip.unconnectedSend(request, route);
        return sendDirect(message);
    }

    private Cip.Reply sendDirect(byte[] message) throws IOException {
        // sendRrData has a 16-bit seconds field, so the timeout is clamped to 1..65535; a 500 ms
        // timeout becomes 1.
        int timeout = (int) Math.max(1, Math.min(0xffff, settings.requestTimeout().toSeconds()));
        var reply = exchange(Cip.SEND_RR_DATA, session, Cip.sendRrData(timeout, message));
        var cip = Cip.unconnectedData(Arrays.copyOfRange(reply, Cip.HEADER, reply.length));
        return Cip.parseReply(cip, 0);
    }

    private Cip.Reply sendConnected(byte[] request) throws IOException {
        // The idle check comes before the sequence is advanced because reopen picks a new random
        // sequence for the new connection.
        if (System.nanoTime() - lastUse > REFRESH_NANOS) {
            reopen();
        }
        sequence = (sequence + 1) & 0xffff;
        int expected = sequence;
        var frame = exchange(Cip.SEND_UNIT_DATA, session,
                Cip.sendUnitData(connection.toTarget(), expected, request));
        var data = Cip.connectedData(Arrays.copyOfRange(frame, Cip.HEADER, frame.length));
        // A reply without a 4-byte address item carries -1 and fails this check.
        if (data.connectionId() != connection.toOriginator()) {
            throw new Cip.ProtocolException("Reply on an unexpected connection");
        }
        if (data.sequence() != expected) {
            throw new Cip.ProtocolException("Unexpected sequence count");
        }
        // lastUse moves only after both checks pass, so a rejected reply does not postpone the
        // idle refresh.
        lastUse = System.nanoTime();
        var reply = Cip.parseReply(data.data(), 0);
        if (reply.status() == Cip.STATUS_CONNECTION_FAILURE) {
            // The controller no longer knows the connection: reuse would keep failing.
            throw new Cip.ProtocolException("The controller no longer knows the connection");
        }
        return reply;
    }

    /**
     * Asks for the configured size with a Large Forward Open and, if the controller
     * refuses it, for the standard size. If both are refused, falls back to
     * unconnected messaging unless connected messaging is required.
     */
    private void openConnection() throws IOException {
        int requested = settings.connectionSize();
        // refused holds the first reply even when it succeeded; ok() decides which case applies.
        var refused = forwardOpen(true, requested);
        if (refused.ok()) {
            fallback = null;
            return;
        }
        // The standard attempt asks for at most 504 bytes, so 4002 requested retries with 504 and
        // 400 requested retries with 400.
        int standard = Math.min(STANDARD_SIZE, requested);
        var retry = forwardOpen(false, standard);
        String large = "Large Forward Open of " + requested + " bytes refused (" + text(refused);
        if (retry.ok()) {
            fallback = large + "); using a Forward Open of " + standard + " bytes";
            LOG.log(System.Logger.Level.INFO, "{0}: {1}", settings.endpoint(), fallback);
            return;
        }
        String message = large + "), Forward Open refused (" + text(retry) + ")";
        // Only ALWAYS turns a double refusal into an error. Otherwise connection stays null and
        // send uses unconnected messaging.
        if (settings.connected() == LogixSettings.Connected.ALWAYS) {
            throw new RefusedException("Connected messaging required but the controller refused it: " + message);
        }
        fallback = message + "; using unconnected messaging";
        LOG.log(System.Logger.Level.INFO, "{0}: {1}", settings.endpoint(), fallback);
    }

    private Cip.Reply forwardOpen(boolean large, int size) throws IOException {
        // Each attempt gets a new triad: a random 16-bit connection serial, the fixed vendor and
        // the process-wide serial. Forward Close later needs the same triad.
        var triad = new ForwardOpen.Triad(RANDOM.nextInt(65536), ORIGINATOR_VENDOR, ORIGINATOR_SERIAL);
        long toOriginator = RANDOM.nextInt() & 0xffff_ffffL;
        // Forward Open always goes unconnected through sendDirect, with the route handed to
        // ForwardOpen.request rather than wrapped by sendUnconnected.
        var reply = sendDirect(ForwardOpen.request(large, triad, toOriginator, size, route));
        if (!reply.ok()) {
            return reply;
        }
        var opened = ForwardOpen.opened(reply.data());
        // Connection state changes only on success, so a refused attempt leaves the fields as they
        // were.
        this.connection = new Connection(triad, large, size, opened.originatorToTarget(), toOriginator);
        this.sequence = RANDOM.nextInt(65536);
        this.lastUse = System.nanoTime();
        return reply;
    }

    private void reopen() throws IOException {
        var old = connection;
        // Close the old connection, then open a new one of the same kind and size.
        connection = null;
        forwardClose(old);
        var reply = forwardOpen(old.large(), old.size());
        if (!reply.ok()) {
            throw new Cip.ProtocolException("Controller refused to reopen the connection: " + text(reply));
        }
    }

    private void forwardClose(Connection c) throws IOException {
        var reply = sendDirect(ForwardOpen.close(c.triad(), route));
        if (!reply.ok()) {
            LOG.log(System.Logger.Level.DEBUG, "{0}: Forward Close answered {1}", settings.endpoint(), text(reply));
        }
    }

    private static String text(Cip.Reply reply) {
        return LogixStatus.cip(reply).diagnostic();
    }

    private byte[] exchange(int command, int sessionHandle, byte[] data) throws IOException {
        try {
            // Every IOException counts, including ProtocolException and EncapsulationException
            // since both extend it. Only close reads broken.
            return exchangeOnce(command, sessionHandle, data);
        } catch (IOException e) {
            // The stream is desynchronized or dead: nothing will be sent on it again.
            broken = true;
            throw e;
        }
    }

    private byte[] exchangeOnce(int command, int sessionHandle, byte[] data) throws IOException {
        // Pre-increment gives each request a fresh context, 1 for the first exchange.
        long expected = ++context;
        out.write(Cip.encapsulate(command, sessionHandle, expected, data));
        out.flush();

        byte[] header = new byte[Cip.HEADER];
        in.readFully(header);
        int replyCommand = Cip.u16(header, 0);
        int length = Cip.u16(header, 2);
        long status = Cip.u32(header, 8);
        long replyContext = 0;
        // Bytes 12 to 19 are read from the highest down to rebuild the little-endian context that
        // encapsulate wrote.
        for (int i = 7; i >= 0; i--) {
            replyContext = (replyContext << 8) | (header[12 + i] & 0xffL);
        }
        // The body is read in full before any check, so the whole reply has been consumed when a
        // check throws.
        byte[] body = new byte[length];
        in.readFully(body);

        if (replyCommand != command) {
            throw new Cip.ProtocolException("Unexpected encapsulation command");
        }
        // The sender context is not checked on connected replies.
        if (command != Cip.SEND_UNIT_DATA && replyContext != expected) {
            throw new Cip.ProtocolException("Unexpected sender context");
        }
        if (status != 0) {
            throw new Cip.EncapsulationException((int) status);
        }
        // Header and body are returned together so callers can read header fields such as the
        // session handle.
        var frame = new byte[Cip.HEADER + length];
        System.arraycopy(header, 0, frame, 0, Cip.HEADER);
        System.arraycopy(body, 0, frame, Cip.HEADER, length);
        return frame;
    }

    @Override
    public void close() {
        var s = socket;
        if (s == null) {
            return;
        }
        try {
            var c = connection;
            // connection is cleared before Forward Close, and Forward Close is skipped once the
            // stream is broken.
            connection = null;
            if (c != null && !broken) {
                forwardClose(c);
            }
        } catch (IOException e) {
            LOG.log(System.Logger.Level.DEBUG, settings.endpoint() + ": Forward Close failed", e);
        }
        socket = null;
        try {
            if (session != 0 && !broken) {
                // UnregisterSession is written without waiting for a reply, and the socket is
                // closed right after.
                out.write(Cip.encapsulate(Cip.UNREGISTER_SESSION, session, ++context, new byte[0]));
                out.flush();
            }
        } catch (IOException ignored) {
            // The socket is closed next regardless.
        }
        closeQuietly(s);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
