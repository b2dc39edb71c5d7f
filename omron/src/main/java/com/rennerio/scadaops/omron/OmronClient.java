/*
 * Holds one FINS session over TCP or UDP and turns memory reads, memory writes and CPU data calls
 * into framed request and answer exchanges. connect opens the transport. Over TCP it first trades
 * a node-number request for the client and server nodes, then builds the Route that addresses
 * every command. Each service call goes through exchange, which refuses work until open is set,
 * advances the one-byte SID, builds the command and sends it on the configured transport. The
 * answer must carry the same SID before OmronProtocol.response checks it and strips it. close
 * releases whichever socket exists and works at any point, even after a half-finished connect.
 */
package com.rennerio.scadaops.omron;

import com.rennerio.scadaops.driver.MalformedResponseException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * One OMRON FINS connection: the framing, the node handshake and the service layer of
 * {@link OmronProtocol}, over TCP or UDP. Not thread-safe — requests must be serialized; an answer
 * is matched to its request by the SID.
 */
final class OmronClient implements AutoCloseable {

    private final OmronSettings settings;

    /**
     * Only the fields of the configured transport are set: socket, in and out for TCP, datagrams
     * for UDP; the others stay null.
     */
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private DatagramSocket datagrams;
    private OmronProtocol.Route route;
    /**
     * Last SID sent; it starts at 0, so the first request carries 1, and it wraps from 255 to 0.
     */
    private int sid;
    /**
     * Volatile so a reader on another thread sees the latest value set by connect or close.
     */
    private volatile boolean open;

    OmronClient(OmronSettings settings) {
        this.settings = settings;
    }

    /**
     * Opens the connection and, over TCP, asks the unit for a node number.
     *
     * @throws IOException when the unit cannot be reached or refuses the node
     */
    void connect() throws IOException {
        try {
            if (settings.transport() == OmronSettings.Transport.TCP) {
                connectTcp();
            } else {
                connectUdp();
            }
            // open is set only after the transport and any handshake succeed, so a half-open
            // client rejects every exchange.
            open = true;
        } catch (IOException | RuntimeException failure) {
            // Any failure, including a runtime one, first releases whatever socket was already
            // created and then passes the exception on.
            close();
            throw failure;
        }
    }

    private void connectTcp() throws IOException {
        Socket s = new Socket();
        // The socket is stored before connecting so close can release it if connect or the
        // handshake fails.
        socket = s;
        s.connect(new InetSocketAddress(settings.host(), settings.port()),
                 (int) settings.connectTimeout().toMillis());
        // The request timeout bounds every later blocking read, including the handshake answer.
        s.setSoTimeout((int) settings.requestTimeout().toMillis());
        s.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = s.getOutputStream();
        // Node-number data request: the client node we would like, 0 for a server-assigned one.
        int requested = settings.localNode() == null ? 0 : settings.localNode();
        // A four-byte payload with the requested node in its last byte.
        byte[] node = {0, 0, 0, (byte) requested};
        out.write(OmronProtocol.tcpFrame(0, node));
        out.flush();
        // The unit answers with FINS/TCP command 1, carrying the client and server nodes.
        byte[] answer = readTcp(1);
        // Eight bytes are needed to read the client node at offset 3 and the server node at offset
        // 7.
        if (answer.length < 8) {
            throw new com.rennerio.scadaops.driver.MalformedResponseException(
                    "Short FINS/TCP node response");
        }
        int client = answer[3] & 0xFF;
        int server = answer[7] & 0xFF;
        int local = client;
        // A configured remote node of 0 means the node the unit reported is used instead.
        int remote = settings.remoteNode() == 0 ? server : settings.remoteNode();
        route = route(local, remote);
    }

    private void connectUdp() throws IOException {
        DatagramSocket d = new DatagramSocket();
        datagrams = d;
        // A connected datagram socket has a fixed peer, so send needs no address and receive takes
        // datagrams only from that peer.
        d.connect(new InetSocketAddress(settings.host(), settings.port()));
        d.setSoTimeout((int) settings.requestTimeout().toMillis());
        route = route(settings.localNode(), settings.remoteNode());
    }

    private OmronProtocol.Route route(int sourceNode, int destinationNode) {
        // Only the network, destination node, unit and source node come from the session; the
        // other two fields are 0. localNode reads the source node back through sa1.
        return new OmronProtocol.Route(settings.remoteNetwork(), destinationNode,
                                       settings.remoteUnit(), 0, sourceNode, 0);
    }

    boolean isConnected() {
        return open;
    }

    /** @return the local FINS node number in use, or 0 before the handshake. */
    int localNode() {
        return route == null ? 0 : route.sa1();
    }

    /**
     * Reads consecutive words in one memory-area-read command.
     *
     * @param areaCode the single-word code of the area
     * @param word     the first address
     * @param count    how many words
     */
    int[] readWords(int areaCode, int word, int count) throws IOException {
        // 0x0101: Memory Area Read.
        byte[] data = exchange(0x0101,
                               OmronProtocol.memoryRead(areaCode, word, count));
        return OmronProtocol.words(data, count);
    }

    /**
     * Reads scattered words in one multiple-memory-read command.
     *
     * @param items {areaCode, word} pairs, in request order
     */
    int[] readMultiple(List<int[]> items) throws IOException {
        // 0x0104: Multiple Memory Area Read.
        byte[] data = exchange(0x0104, OmronProtocol.multipleRead(items));
        return OmronProtocol.multipleWords(data, items);
    }

    /** Writes consecutive words. */
    void writeWords(int areaCode, int word, int[] values) throws IOException {
        // A word write passes bit 0 and the number of words.
        byte[] params = OmronProtocol.memoryWrite(areaCode, word, 0, values.length,
                                                  OmronProtocol.bytes(values));
        // 0x0102: Memory Area Write.
        expectEmpty(exchange(0x0102, params));
    }

    /** Writes one bit. */
    void writeBit(int areaCode, int word, int bit, boolean on) throws IOException {
        // A bit write sends a count of 1 and one data byte: 1 for on, 0 for off.
        byte[] data = {(byte) (on ? 0x01 : 0x00)};
        byte[] params = OmronProtocol.memoryWrite(areaCode, word, bit, 1, data);
        expectEmpty(exchange(0x0102, params));
    }

    /** Reads the unit identity through CPU Unit Data Read (0x0501). */
    String[] cpuData() throws IOException {
        return OmronProtocol.cpuData(exchange(0x0501, new byte[0]));
    }

    private static void expectEmpty(byte[] data) throws com.rennerio.scadaops.driver.MalformedResponseException {
        // A write is acknowledged with an empty payload; any data means the answer does not fit a
        // write.
        if (data.length != 0) {
            throw new com.rennerio.scadaops.driver.MalformedResponseException(
                    "Unexpected data in a write response");
        }
    }

    /** Sends one command frame and returns the answer's payload after its framing is verified. */
    private byte[] exchange(int command, byte[] params) throws IOException {
        if (!open) {
            throw new java.io.IOException("Not connected");
        }
        // Masking keeps the SID in one byte, e.g. 255 + 1 becomes 0.
        sid = (sid + 1) & 0xFF;
        byte[] frame = OmronProtocol.command(route, sid, command, params);
        byte[] answer = settings.transport() == OmronSettings.Transport.TCP
                ? exchangeTcp(frame) : exchangeUdp(frame);
        // response checks the answer against the command code and returns only its data.
        return OmronProtocol.response(answer, command);
    }

    private byte[] exchangeTcp(byte[] frame) throws IOException {
        // FINS/TCP command 2 carries a FINS frame in both directions.
        out.write(OmronProtocol.tcpFrame(2, frame));
        out.flush();
        byte[] answer = readTcp(2);
        // Over TCP a wrong SID is an error, not skipped, because answers arrive in order on the
        // stream and a mismatch means request and answer no longer pair up.
        if (OmronProtocol.sid(answer) != sid) {
            throw new com.rennerio.scadaops.driver.MalformedResponseException(
                    "FINS response with an unexpected SID");
        }
        return answer;
    }

    private byte[] exchangeUdp(byte[] frame) throws IOException {
        datagrams.send(new DatagramPacket(frame, frame.length));
        // One deadline covers the whole wait, so stale datagrams cannot stretch it. With a 1000 ms
        // timeout and a stale answer after 300 ms, the next receive waits about 700 ms.
        long deadline = System.nanoTime() + settings.requestTimeout().toNanos();
        byte[] buffer = new byte[4096];
        while (true) {
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            // Time left is counted in whole milliseconds, and under 1 ms counts as expired. This
            // also keeps setSoTimeout from getting 0, which would mean waiting forever.
            if (left <= 0) {
                throw new java.net.SocketTimeoutException("FINS response timeout");
            }
            datagrams.setSoTimeout((int) left);
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            datagrams.receive(packet);
            // Copying only the datagram's length drops bytes left in the reused buffer from an
            // earlier, longer datagram.
            byte[] answer = java.util.Arrays.copyOf(buffer, packet.getLength());
            // UDP has no stream to realign: a stale datagram from an abandoned request is discarded.
            if (OmronProtocol.sid(answer) == sid) {
                return answer;
            }
        }
    }

    /** Reads one FINS/TCP frame, checks its magic, length and command code, and returns its payload. */
    private byte[] readTcp(int expectedCommand) throws IOException {
        byte[] magic = new byte[4];
        // A -1 on the first byte means the unit closed the stream between frames, which is
        // reported as a plain EOF.
        int first = in.read();
        if (first < 0) {
            throw new EOFException("Connection closed by the unit");
        }
        magic[0] = (byte) first;
        in.readFully(magic, 1, 3);
        if (magic[0] != 'F' || magic[1] != 'I' || magic[2] != 'N' || magic[3] != 'S') {
            throw new com.rennerio.scadaops.driver.MalformedResponseException("Not a FINS/TCP frame");
        }
        // The length counts the command and error fields (8 bytes) plus the payload, so 8 means an
        // empty payload; the 4096 cap bounds the allocation.
        int length = in.readInt();
        if (length < 8 || length > 4096) {
            throw new com.rennerio.scadaops.driver.MalformedResponseException("Bad FINS/TCP length");
        }
        int command = in.readInt();
        int error = in.readInt();
        // The payload is read before error and command are checked, so a rejected frame is fully
        // consumed and the stream stays aligned on frame boundaries.
        byte[] payload = new byte[length - 8];
        in.readFully(payload);
        if (error != 0) {
            throw new java.io.IOException(String.format(java.util.Locale.ROOT,
                    "FINS/TCP error 0x%08X", error));
        }
        if (command != expectedCommand) {
            throw new com.rennerio.scadaops.driver.MalformedResponseException(
                    "Unexpected FINS/TCP command " + command);
        }
        return payload;
    }

    @Override
    public void close() {
        // open is cleared first so exchange rejects new calls while the sockets close. Nulling
        // each field makes a second close do nothing, and closing the socket also closes its
        // streams.
        open = false;
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // Shutting down a channel that is already gone is not an error.
            }
        }
        DatagramSocket d = datagrams;
        datagrams = null;
        if (d != null) {
            d.close();
        }
    }
}
