/*
 * Stand-in for an Omron CPU unit that speaks FINS, for tests and tries on loopback. It serves
 * FINS/TCP (with the node address handshake) and FINS/UDP on one port and keeps the memory it is
 * written: Memory Area Read (0x0101), Memory Area Write (0x0102), Multiple Memory Area Read
 * (0x0104), in words or bits of CIO, W, H, A, D and EM banks 0..C, and CPU Unit Data Read (0x0501,
 * answering the model and version it was given). A0..A447 are read-only, as on a CPU. Anything
 * else is answered with the FINS end code a CPU gives (0x0401 undefined command, 0x1101 no area
 * type, 0x1103 address range exceeded, 0x1002 command too short, 0x1003 elements and data do not
 * match, 0x2101 read only).
 *
 * Start: java stubs/omron-fins/FinsServer.java PORT [NODE [MODEL [VERSION]]] (port 0 picks a free
 * one; it prints "READY <port>").
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FinsServer {
    /** Word area code to its last word; bit area codes map onto these. */
    static final Map<Integer, Integer> LAST = Map.of(0xB0, 6143, 0xB1, 511, 0xB2, 1535, 0xB3, 959, 0x82, 32767);

    /** Memory: (word area code << 16 | word) to the word. */
    final Map<Integer, Integer> memory = new ConcurrentHashMap<>();
    final int node;
    final String model;
    final String version;
    final AtomicInteger nextClient = new AtomicInteger(1);

    FinsServer(int node, String model, String version) {
        this.node = node;
        this.model = model;
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        FinsServer server = new FinsServer(args.length > 1 ? Integer.parseInt(args[1]) : 1,
                args.length > 2 ? args[2] : "STANDIN-CPU", args.length > 3 ? args[3] : "1.0");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        ServerSocket tcp = new ServerSocket(Integer.parseInt(args[0]), 50, loopback);
        DatagramSocket udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
        Thread.startVirtualThread(() -> server.serveUdp(udp));
        System.out.println("READY " + tcp.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = tcp.accept();
            Thread.startVirtualThread(() -> server.serveTcp(client));
        }
    }

    void serveTcp(Socket client) {
        try (client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                byte[] magic = new byte[4];
                in.readFully(magic);
                int length = in.readInt();
                if (!"FINS".equals(new String(magic, StandardCharsets.US_ASCII)) || length < 8 || length > 4096) {
                    send(out, 3, 1, new byte[0]); // the header is not FINS: close
                    return;
                }
                int command = in.readInt();
                in.readInt(); // error code
                byte[] payload = new byte[length - 8];
                in.readFully(payload);
                if (command == 0) {
                    // node address request: 0 asks for an automatically given client node
                    int asked = payload.length == 4 ? payload[3] & 0xFF : 0;
                    int given = asked != 0 ? asked : nextClient.getAndIncrement() % 254 + 1;
                    send(out, 1, 0, new byte[] {0, 0, 0, (byte) given, 0, 0, 0, (byte) node});
                } else if (command == 2) {
                    byte[] answer = answer(payload);
                    if (answer != null) send(out, 2, 0, answer);
                } else {
                    send(out, 3, 2, new byte[0]); // unsupported command
                    return;
                }
            }
        } catch (IOException closed) {
            // the client went away
        }
    }

    static void send(DataOutputStream out, int command, int error, byte[] payload) throws IOException {
        out.writeBytes("FINS");
        out.writeInt(8 + payload.length);
        out.writeInt(command);
        out.writeInt(error);
        out.write(payload);
        out.flush();
    }

    void serveUdp(DatagramSocket udp) {
        byte[] buffer = new byte[4096];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] answer = answer(Arrays.copyOf(buffer, packet.getLength()));
                if (answer != null) udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The response to one FINS command frame, or null when it is none. */
    byte[] answer(byte[] frame) {
        if (frame.length < 12 || (frame[0] & 0x40) != 0) return null;
        int command = (frame[10] & 0xFF) << 8 | frame[11] & 0xFF;
        byte[] params = Arrays.copyOfRange(frame, 12, frame.length);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int end = execute(command, params, data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xC0);
        out.write(0);
        out.write(0x02);
        out.write(frame[6]); // the source becomes the destination
        out.write(frame[7]);
        out.write(frame[8]);
        out.write(frame[3]);
        out.write(frame[4]);
        out.write(frame[5]);
        out.write(frame[9]);
        out.write(command >> 8);
        out.write(command);
        out.write(end >> 8);
        out.write(end);
        if (end == 0) out.writeBytes(data.toByteArray());
        return out.toByteArray();
    }

    /** Runs one command; returns the end code and writes the response data. */
    int execute(int command, byte[] p, ByteArrayOutputStream out) {
        switch (command) {
            case 0x0101 -> {
                if (p.length < 6) return 0x1002;
                if (p.length > 6) return 0x1001;
                int area = p[0] & 0xFF, word = u16(p, 1), bit = p[3] & 0xFF, count = u16(p, 4);
                int check = check(area, word, bit, count);
                if (check != 0) return check;
                for (int i = 0; i < count; i++) {
                    if (isBit(area)) {
                        int n = word * 16 + bit + i;
                        out.write(get(area, n / 16) >> (n % 16) & 1);
                    } else {
                        int v = get(area, word + i);
                        out.write(v >> 8);
                        out.write(v);
                    }
                }
                return 0;
            }
            case 0x0102 -> {
                if (p.length < 6) return 0x1002;
                int area = p[0] & 0xFF, word = u16(p, 1), bit = p[3] & 0xFF, count = u16(p, 4);
                int check = check(area, word, bit, count);
                if (check != 0) return check;
                if (p.length != 6 + count * (isBit(area) ? 1 : 2)) return 0x1003;
                if (wordCode(area) == 0xB3 && word < 448) return 0x2101;
                for (int i = 0; i < count; i++) {
                    if (isBit(area)) {
                        int n = word * 16 + bit + i, mask = 1 << (n % 16);
                        boolean on = p[6 + i] != 0;
                        memory.compute(key(area, n / 16), (k, v) -> on ? value(v) | mask : value(v) & ~mask);
                    } else {
                        memory.put(key(area, word + i), u16(p, 6 + 2 * i));
                    }
                }
                return 0;
            }
            case 0x0104 -> {
                if (p.length == 0) return 0x1002;
                if (p.length % 4 != 0 || p.length / 4 > 128) return 0x1003;
                for (int at = 0; at < p.length; at += 4) {
                    int check = check(p[at] & 0xFF, u16(p, at + 1), p[at + 3] & 0xFF, 1);
                    if (check != 0) return check;
                }
                for (int at = 0; at < p.length; at += 4) {
                    int area = p[at] & 0xFF, word = u16(p, at + 1), bit = p[at + 3] & 0xFF;
                    out.write(area);
                    int v = get(area, word);
                    if (isBit(area)) {
                        out.write(v >> bit & 1);
                    } else {
                        out.write(v >> 8);
                        out.write(v);
                    }
                }
                return 0;
            }
            case 0x0501 -> {
                if (p.length > 1) return 0x1001;
                out.writeBytes(field(model));
                out.writeBytes(field(version));
                out.writeBytes(new byte[40]); // for system use
                return 0;
            }
            default -> {
                return 0x0401;
            }
        }
    }

    /** The end code of an access of {@code count} words or bits, 0 when it is allowed. */
    static int check(int area, int word, int bit, int count) {
        int code = wordCode(area);
        Integer last = code >= 0xA0 && code <= 0xAC ? Integer.valueOf(32767) : LAST.get(code);
        if (last == null) return 0x1101;
        if (isBit(area) ? bit > 15 : bit != 0) return 0x1103;
        if (count < 1) return 0x1103;
        int lastWord = isBit(area) ? word + (bit + count - 1) / 16 : word + count - 1;
        return lastWord > last ? 0x1103 : 0;
    }

    static boolean isBit(int area) {
        return area < 0x80;
    }

    static int wordCode(int area) {
        return isBit(area) ? area + 0x80 : area;
    }

    int get(int area, int word) {
        return value(memory.get(key(area, word)));
    }

    static int value(Integer word) {
        return word == null ? 0 : word;
    }

    static int key(int area, int word) {
        return wordCode(area) << 16 | word;
    }

    static byte[] field(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.US_ASCII), 20);
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
    }
}
