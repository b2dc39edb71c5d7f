/*
 * Holds one TCP connection to an S7 CPU and moves framed S7 requests over it. connect must run
 * first: it opens the socket, exchanges the ISO connection request and confirm, then sends a setup
 * request whose reply sets the PDU size. After that, read, write and readSzl each build a request
 * under a fresh reference from nextRef and pass it to exchange, which wraps it in a COTP data
 * header and a TPKT frame and waits for the reply. Each reply must carry that same reference, and
 * because the expected reference lives in one field, calls must not overlap.
 */
package com.rennerio.scadaops.s7;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Locale;

/**
 * One connection to an S7 CPU: TCP, the ISO-on-TCP connect (COTP CR/CC
 * + PDU-size-negotiating S7 setup), then batched reads and writes.
 *
 * <p>Each request is sent and its reply awaited before the next one; the
 * reply's PDU reference must match the request's.</p>
 */
final class S7Client implements AutoCloseable {

    private final S7Settings settings;
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    /**
     * PDU size taken from the setup reply; 0 until connect succeeds.
     */
    private int pdu;
    /**
     * Reference of the most recent request; request and userdata compare each reply against it.
     */
    private int ref;

    S7Client(S7Settings settings) {
        this.settings = settings;
    }

    /** Opens the TCP connection and runs connect + setup. */
    void connect() throws IOException {
        var sock = new Socket();
        try {
            sock.connect(
                    new InetSocketAddress(settings.host(), settings.port()),
                    (int) settings.connectTimeout().toMillis());
            // Every blocking read then fails with a SocketTimeoutException, an IOException, once
            // the request timeout passes without data.
            sock.setSoTimeout((int) settings.requestTimeout().toMillis());
            // Disables Nagle's algorithm so each small request frame leaves at once instead of
            // waiting for more data.
            sock.setTcpNoDelay(true);
            // Stored before the handshake because sendTpkt and receiveTpkt work through these
            // fields.
            this.socket = sock;
            this.in = new DataInputStream(new BufferedInputStream(
                    sock.getInputStream()));
            this.out = new BufferedOutputStream(sock.getOutputStream());

            // Connection Confirm must carry PDU type 0xD0.
            sendTpkt(S7Protocol.connectionRequest(
                    settings.callingTsap(), settings.calledTsap()));
            byte[] cc = receiveTpkt();
            // Byte 0 of the payload is the COTP length indicator, so the PDU type sits in byte 1.
            if (cc.length < 2 || (cc[1] & 0xff) != 0xD0) {
                throw new S7Protocol.ProtocolException(
                        "CPU refused the ISO connection (no connection confirm)");
            }

            S7Protocol.Ack ack = request(
                    S7Protocol.setupCommunication(nextRef(), settings.pduSize()));
            if (ack.errorClass() != 0 || ack.errorCode() != 0) {
                throw new S7Protocol.ProtocolException(
                        "Setup Communication refused");
            }
            this.pdu = S7Protocol.negotiatedPdu(ack);
        } catch (IOException | RuntimeException e) {
            // Any failure, including the protocol checks above, closes the socket and clears the
            // field so isConnected reports false; the exception is rethrown unchanged.
            closeQuietly(sock);
            this.socket = null;
            throw e;
        }
    }

    boolean isConnected() {
        // Socket.isConnected stays true after the socket is closed, so isClosed is checked as
        // well.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    /** Negotiated PDU size; valid after connect(). */
    int pdu() {
        return pdu;
    }

    /** One read request; per-item results in request order. */
    List<S7Protocol.ItemResult> read(List<S7Protocol.ReadItem> items)
            throws IOException {
        var ack = request(S7Protocol.readVar(nextRef(), items));
        if (ack.errorClass() != 0 || ack.errorCode() != 0) {
            throw new HeaderError(ack);
        }
        // Per-item errors stay inside the results; only the header check above throws.
        return S7Protocol.readResults(ack, items.size());
    }

    /** One write request; per-item result codes in request order. */
    List<Integer> write(List<S7Protocol.WriteItem> items) throws IOException {
        var ack = request(S7Protocol.writeVar(nextRef(), items));
        if (ack.errorClass() != 0 || ack.errorCode() != 0) {
            throw new HeaderError(ack);
        }
        return S7Protocol.writeResults(ack, items.size());
    }

    /**
     * The CPU refused the request as a whole (header-level error).
     * Per-item problems do not raise this; they come through as
     * per-item results.
     */
    static final class HeaderError extends IOException {
        private static final long serialVersionUID = 1L;
        final int errorClass;
        final int errorCode;

        HeaderError(S7Protocol.Ack ack) {
            super("S7 header error "
                    + ack.errorClass() + "/" + ack.errorCode());
            this.errorClass = ack.errorClass();
            this.errorCode = ack.errorCode();
        }
    }

    /** The CPU refused an SZL read; only {@link #readSzl} raises it. */
    static final class SzlRefused extends IOException {
        private static final long serialVersionUID = 1L;

        SzlRefused(String message) {
            super(message);
        }
    }

    /**
     * Reads one SZL list, following the CPU's fragment cycle (bounded by
     * {@value MAX_SZL_FRAGMENTS} fragments — a misbehaving CPU cannot
     * spin).
     *
     * @throws SzlRefused if the CPU refuses the request
     */
    S7Protocol.Szl readSzl(int szlId, int index) throws IOException {
        var response = userdata(S7Protocol.readSzl(nextRef(), szlId, index));
        var buffer = new ByteArrayOutputStream();
        int fragments = 1;
        // Each response reporting error code 0 and return code 0xFF adds its data to the buffer;
        // any other response, first or later, ends in SzlRefused and the data collected so far is
        // dropped.
        while (response.errorCode() == 0
                && response.returnCode() == 0xFF) {
            buffer.writeBytes(response.data());
            if (!response.more()) {
                return S7Protocol.parseSzl(buffer.toByteArray());
            }
            // The first response counts as fragment 1, so at most 64 responses are read: when the
            // 64th still says more, the count reaches 65 and the read stops.
            if (++fragments > MAX_SZL_FRAGMENTS) {
                throw new S7Protocol.ProtocolException(
                        "Too many SZL fragments");
            }
            // Each follow-up asks for the next fragment by the sequence number of the previous
            // response, under a new reference.
            response = userdata(S7Protocol.readSzlNext(
                    nextRef(), response.sequence()));
        }
        throw new SzlRefused(refusal(szlId, response));
    }

    private static final int MAX_SZL_FRAGMENTS = 64;

    private static String refusal(int szlId, S7Protocol.UserdataResponse r) {
        return String.format(Locale.ROOT,
                "SZL 0x%04X refused (error 0x%04X, return code 0x%02X)",
                szlId, r.errorCode(), r.returnCode());
    }

    private S7Protocol.Ack request(byte[] s7) throws IOException {
        // Offset 3 skips the COTP data header that exchange leaves on the reply; exchange has
        // already checked the reply is at least that long.
        var ack = S7Protocol.parseAck(exchange(s7), 3);
        // Rejects a reply carrying any reference other than the one nextRef just issued for this
        // request.
        if (ack.ref() != ref) {
            throw new S7Protocol.ProtocolException("Unexpected PDU reference");
        }
        return ack;
    }

    private S7Protocol.UserdataResponse userdata(byte[] s7)
            throws IOException {
        var r = S7Protocol.parseUserdata(exchange(s7), 3);
        if (r.ref() != ref) {
            throw new S7Protocol.ProtocolException("Unexpected PDU reference");
        }
        return r;
    }

    /** Sends one data TPDU, returns the reply frame including its COTP header. */
    private byte[] exchange(byte[] s7) throws IOException {
        byte[] frame = new byte[S7Protocol.COTP_DATA.length + s7.length];
        System.arraycopy(S7Protocol.COTP_DATA, 0, frame, 0,
                S7Protocol.COTP_DATA.length);
        System.arraycopy(s7, 0, frame, S7Protocol.COTP_DATA.length, s7.length);
        sendTpkt(frame);
        byte[] reply = receiveTpkt();
        if (reply.length < 3 || (reply[1] & 0xff) != 0xF0) {
            throw new S7Protocol.ProtocolException("Expected a COTP data frame");
        }
        return reply;
    }

    private int nextRef() {
        // Pre-increment wrapped to 16 bits: after 0xFFFF the next reference is 0, and the first
        // request after construction uses 1.
        return ref = (ref + 1) & 0xffff;
    }

    private void sendTpkt(byte[] payload) throws IOException {
        // The TPKT length counts its own 4 header bytes; write(int) sends only the low 8 bits, so
        // the two length writes give the high and low bytes, e.g. a 22-byte payload yields 0x00,
        // 0x1A.
        int length = payload.length + 4;
        out.write(3);  // version
        out.write(0);  // reserved
        out.write(length >> 8);
        out.write(length);
        out.write(payload);
        // The output is buffered, so nothing reaches the CPU until this flush.
        out.flush();
    }

    private byte[] receiveTpkt() throws IOException {
        int version = in.read();
        // read returns -1 only when the stream has ended before a new frame started.
        if (version < 0) {
            throw new EOFException("Connection closed by the CPU");
        }
        if (version != 3) {
            throw new S7Protocol.ProtocolException("Not a TPKT frame");
        }
        in.readByte();  // reserved
        int length = in.readUnsignedShort();
        // A minimum of 7 bytes guarantees a payload of at least 3 bytes, which the COTP checks in
        // connect and exchange rely on.
        if (length < 7 || length > 65_535) {
            throw new S7Protocol.ProtocolException("Bad TPKT length");
        }
        byte[] payload = new byte[length - 4];
        // Blocks until the whole payload arrives or the read timeout fires; a stream that ends
        // mid-frame gives an EOFException.
        in.readFully(payload);
        return payload;
    }

    @Override
    public void close() {
        var sock = this.socket;
        // Clearing the field first makes isConnected false at once, and a second close finds null
        // and does nothing.
        this.socket = null;
        closeQuietly(sock);
    }

    private static void closeQuietly(Socket sock) {
        if (sock == null) {
            return;
        }
        try {
            sock.close();
        } catch (IOException ignored) {
            // Best effort on a dying connection.
        }
    }
}
