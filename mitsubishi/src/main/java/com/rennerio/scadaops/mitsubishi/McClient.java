/*
 * Sends SLMP requests to one CPU over a TCP stream or a connected UDP socket and returns the data
 * part of each validated answer. connect must succeed before any read or write. Every operation
 * goes through exchange, which advances a 16-bit serial, builds the frame with McProtocol, passes
 * it to the transport-specific exchange and lets McProtocol check the end code. The serial and the
 * socket fields are plain state shared by all calls, with no locking, and each call sends one
 * request and reads its answer before returning. Only open is volatile, so isConnected can be read
 * from another thread, and close works at any point, including from a failed connect.
 */
package com.rennerio.scadaops.mitsubishi;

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

/**
 * A SLMP client over TCP or UDP: one CPU behind one socket, request serial tracked for
 * the 4E frame, responses checked for serial, length and the end code. Raw answer bytes
 * only; the driver's addresses and types stay on its side of the socket.
 */
final class McClient implements AutoCloseable {
    private final MitsubishiSettings settings;
    private final boolean is4E;
    private final McProtocol.Route route;

    // TCP transport state
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;
    // UDP transport state
    private DatagramSocket datagrams;
    private int serial;
    private volatile boolean open;

    McClient(MitsubishiSettings settings) {
        this.settings = settings;
        // The frame kind is fixed for the client's life: 4E answers echo the serial and are
        // checked against it, 3E answers carry none.
        this.is4E = settings.frame() == MitsubishiSettings.Frame.E4;
        this.route = new McProtocol.Route(settings.networkNo(), settings.pcNo(),
                settings.moduleIo(), settings.stationNo(), settings.monitoringTimer());
    }

    void connect() throws IOException {
        try {
            if (settings.transport() == MitsubishiSettings.Transport.TCP) {
                connectTcp();
            } else {
                connectUdp();
            }
            // open is set only after transport setup has completed, so exchange refuses calls on a
            // half-built client.
            open = true;
        } catch (IOException | RuntimeException e) {
            // Any failure closes whatever socket was created so far before the exception is
            // rethrown.
            close();
            throw e;
        }
    }

    private void connectTcp() throws IOException {
        Socket s = new Socket();
        // The socket is stored before connecting so close can release it if connect throws.
        socket = s;
        s.connect(new InetSocketAddress(settings.host(), settings.port()),
                (int) settings.connectTimeout().toMillis());
        // Reads block for at most the request timeout; a TCP read past it throws
        // SocketTimeoutException.
        s.setSoTimeout((int) settings.requestTimeout().toMillis());
        // Disables Nagle's algorithm so small request frames are sent at once.
        s.setTcpNoDelay(true);
        in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        out = s.getOutputStream();
    }

    private void connectUdp() throws IOException {
        DatagramSocket d = new DatagramSocket();
        datagrams = d; // close() tears down a half-open socket if the connect below fails
        // Connecting fixes the UDP peer: send needs no address, and receive accepts datagrams only
        // from that host and port.
        d.connect(new InetSocketAddress(settings.host(), settings.port()));
        d.setSoTimeout((int) settings.requestTimeout().toMillis());
    }

    boolean isConnected() {
        return open;
    }

    /** Reads {@code count} words starting at {@code head}; on bit devices the head counts bits. */
    int[] readWords(int code, int head, int count) throws IOException {
        byte[] data = exchange(McProtocol.BATCH_READ, McProtocol.WORD_UNITS,
                McProtocol.batch(code, head, count));
        // Example: a count of 3 expects exactly 6 data bytes, and any other size throws.
        return McProtocol.words(data, count);
    }

    /**
     * Mixed reads: {@code words} as device [code, head] lists, {@code dwords} for 32-bit
     * types. The answer lists the word entries, then two words per dword entry.
     */
    int[] readRandom(List<int[]> words, List<int[]> dwords) throws IOException {
        byte[] data = exchange(McProtocol.RANDOM_READ, 0,
                McProtocol.randomRead(words, dwords));
        // Expected size: three word entries and two dword entries give 3 + 2*2 = 7 words.
        return McProtocol.words(data, words.size() + 2 * dwords.size());
    }

    /** Writes words from the head of the device and treats any response data as a failure. */
    void writeWords(int code, int head, int[] words) throws IOException {
        byte[] params = McProtocol.batchWrite(code, head, words);
        // A successful write answers with the end code only, so any remaining data is treated as
        // malformed.
        expectEmpty(exchange(McProtocol.BATCH_WRITE, McProtocol.WORD_UNITS, params));
    }

    void writeBit(int code, int point, boolean value) throws IOException {
        byte[] params = McProtocol.bitWrite(code, point, value);
        // Writes a single point in bit units.
        expectEmpty(exchange(McProtocol.BATCH_WRITE, McProtocol.BIT_UNITS, params));
    }

    /** {model name, model code}, for the identity report. */
    String[] cpuModel() throws IOException {
        // This command sends no request data.
        return McProtocol.cpuModel(exchange(McProtocol.CPU_MODEL, 0, new byte[0]));
    }

    private static void expectEmpty(byte[] data) throws MalformedResponseException {
        if (data.length != 0) {
            throw new MalformedResponseException("Unexpected data in a write response");
        }
    }

    private byte[] exchange(int command, int subcommand, byte[] data) throws IOException {
        if (!open) throw new IOException("Not connected");
        // Masking wraps the serial from 0xFFFF to 0, and the first request uses 1; it advances on
        // 3E too, although only 4E puts it in the frame.
        serial = (serial + 1) & 0xFFFF;
        byte[] frame = McProtocol.request(is4E, serial, route, command, subcommand, data);
        byte[] answer = settings.transport() == MitsubishiSettings.Transport.TCP
                ? exchangeTcp(frame) : exchangeUdp(frame);
        return McProtocol.response(answer, is4E);
    }

    private byte[] exchangeTcp(byte[] frame) throws IOException {
        out.write(frame);
        out.flush();
        int headerLength = is4E ? McProtocol.HEADER_4E : McProtocol.HEADER_3E;
        byte[] header = new byte[headerLength];
        // read() returns -1 at end of stream, which becomes an EOFException saying the CPU closed
        // the connection.
        int first = in.read();
        if (first < 0) throw new EOFException("Connection closed by the CPU");
        header[0] = (byte) first;
        in.readFully(header, 1, headerLength - 1);
        // dataLength also rejects a wrong subheader before any body bytes are read.
        int length = McProtocol.dataLength(header, is4E);
        // length covers the end code and data: at least 2 bytes, sane upper bound
        if (length < 2 || length > 4096) {
            throw new MalformedResponseException("Bad MC response length");
        }
        // Example: a 3E header of 9 bytes with length 6 gives a 15-byte buffer with the header
        // copied in, and the other 6 bytes are read next.
        byte[] answer = Arrays.copyOf(header, headerLength + length);
        in.readFully(answer, headerLength, length);
        // The whole frame has been consumed before the serial check, so the stream stays lined up
        // on the next frame even when this answer is rejected.
        if (is4E && McProtocol.serial(answer) != serial) {
            throw new MalformedResponseException("MC response with an unexpected serial number");
        }
        return answer;
    }

    private byte[] exchangeUdp(byte[] frame) throws IOException {
        datagrams.send(new DatagramPacket(frame, frame.length));
        // The deadline covers the whole wait, including time spent on skipped datagrams.
        long deadline = System.nanoTime() + settings.requestTimeout().toNanos();
        // receive truncates longer datagrams to 4096 bytes; the declared length then no longer
        // matches and McProtocol.response rejects the frame.
        byte[] buffer = new byte[4096];
        while (true) {
            // shrink the socket timeout to the remaining deadline: stray datagrams must not
            // extend the wait past the connection's one request timeout
            long left = (deadline - System.nanoTime()) / 1_000_000;
            if (left <= 0) throw new SocketTimeoutException("MC response timeout");
            datagrams.setSoTimeout((int) left);
            var packet = new DatagramPacket(buffer, buffer.length);
            datagrams.receive(packet);
            byte[] answer = Arrays.copyOf(buffer, packet.getLength());
            // on 4E, a datagram with another serial is skipped
            if (!is4E || McProtocol.serial(answer) == serial) return answer;
        }
    }

    @Override
    public void close() {
        // Cleared first so exchange and isConnected see a closed client before the sockets go
        // down.
        open = false;
        var s = socket;
        // Nulling each field before closing it makes a second close a no-op.
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        var d = datagrams;
        datagrams = null;
        if (d != null) d.close();
    }
}
