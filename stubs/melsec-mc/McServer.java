/*
 * Stand-in for a Mitsubishi MELSEC CPU that speaks the MC protocol (SLMP) in binary 3E and 4E
 * frames, for tests and tries on loopback. It serves TCP and UDP on one port and keeps the device
 * memory it is written: Batch Read (0x0401, word units), Random Read (0x0403), Batch Write
 * (0x1401, word and bit units) and Read CPU Model (0x0101, answering the model name it was given).
 * Bit devices (X Y M L B SM) hold bits, 16 to a word; the others hold 16-bit words. Anything else
 * is answered with the MC end code a CPU gives (0xC059 unknown command, 0xC051 bad point count,
 * 0xC056 beyond the address range, 0xC061 bad length).
 *
 * Start: java stubs/melsec-mc/McServer.java PORT [MODEL [MODEL_CODE]] (port 0 picks a free one; it prints
 * "READY <port>").
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class McServer {
    static final Set<Integer> BIT_DEVICES = Set.of(0x9C, 0x9D, 0x90, 0x92, 0xA0, 0x91);
    static final Set<Integer> WORD_DEVICES = Set.of(0xA8, 0xB4, 0xAF, 0xB0, 0xA9, 0xC2, 0xC5);
    static final int MAX_HEAD = 0xFFFFFF;

    /** Device memory: (device code << 32 | word index) to the word. */
    final Map<Long, Integer> memory = new ConcurrentHashMap<>();
    final String model;
    final int modelCode;

    McServer(String model, int modelCode) {
        this.model = model;
        this.modelCode = modelCode;
    }

    public static void main(String[] args) throws IOException {
        McServer server = new McServer(args.length > 1 ? args[1] : "STANDIN-CPU",
                args.length > 2 ? Integer.decode(args[2]) : 0);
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
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] head = new byte[2];
                in.readFully(head);
                int header = (head[0] & 0xFF) == 0x54 ? 13 : 9;
                byte[] frame = Arrays.copyOf(head, header);
                in.readFully(frame, 2, header - 2);
                int length = u16(frame, header - 2);
                frame = Arrays.copyOf(frame, header + length);
                in.readFully(frame, header, length);
                byte[] answer = answer(frame);
                if (answer == null) return;
                out.write(answer);
                out.flush();
            }
        } catch (IOException closed) {
            // the client went away
        }
    }

    void serveUdp(DatagramSocket udp) {
        byte[] buffer = new byte[8192];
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

    /** The response frame to one request frame, or null when it is no MC request at all. */
    byte[] answer(byte[] frame) {
        boolean is4E = (frame[0] & 0xFF) == 0x54;
        if (!is4E && (frame[0] & 0xFF) != 0x50 || frame[1] != 0) return null;
        int header = is4E ? 13 : 9;
        if (frame.length < header + 6) return null;
        int routeAt = is4E ? 6 : 2;
        byte[] route = Arrays.copyOfRange(frame, routeAt, routeAt + 5);
        int command = u16(frame, header + 2);
        int sub = u16(frame, header + 4);
        byte[] data = Arrays.copyOfRange(frame, header + 6, frame.length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int end;
        if (u16(frame, header - 2) != frame.length - header) {
            end = 0xC061;
        } else {
            try {
                end = execute(command, sub, data, body);
            } catch (ArrayIndexOutOfBoundsException e) {
                end = 0xC061;
            }
        }
        if (end != 0) {
            // error information: the request's route, command and subcommand
            body.reset();
            body.writeBytes(route);
            le16(body, command);
            le16(body, sub);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(is4E ? 0xD4 : 0xD0);
        out.write(0);
        if (is4E) {
            out.write(frame[2]);
            out.write(frame[3]);
            le16(out, 0);
        }
        out.writeBytes(route);
        le16(out, 2 + body.size());
        le16(out, end);
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /** Runs one command; returns the end code and writes the response data. */
    int execute(int command, int sub, byte[] data, ByteArrayOutputStream out) {
        switch (command) {
            case 0x0401 -> {
                if (sub != 0 || data.length != 6) return sub != 0 ? 0xC059 : 0xC061;
                int code = data[3] & 0xFF, head = u24(data, 0), points = u16(data, 4);
                int check = checkWords(code, head, points);
                if (check != 0) return check;
                int first = word(code, head);
                for (int i = 0; i < points; i++) le16(out, get(code, first + i));
                return 0;
            }
            case 0x0403 -> {
                int words = data[0] & 0xFF, dwords = data[1] & 0xFF;
                if (words + dwords == 0 || words + dwords > 192) return 0xC051;
                if (data.length != 2 + 4 * (words + dwords)) return 0xC061;
                for (int i = 0; i < words + dwords; i++) {
                    int at = 2 + 4 * i, code = data[at + 3] & 0xFF, head = u24(data, at);
                    int check = checkWords(code, head, i < words ? 1 : 2);
                    if (check != 0) return check;
                }
                for (int i = 0; i < words + dwords; i++) {
                    int at = 2 + 4 * i, code = data[at + 3] & 0xFF, w = word(code, u24(data, at));
                    le16(out, get(code, w));
                    if (i >= words) le16(out, get(code, w + 1));
                }
                return 0;
            }
            case 0x1401 -> {
                if (data.length < 6) return 0xC061;
                int code = data[3] & 0xFF, head = u24(data, 0), points = u16(data, 4);
                if (sub == 0) {
                    int check = checkWords(code, head, points);
                    if (check != 0) return check;
                    if (data.length != 6 + 2 * points) return 0xC061;
                    int first = word(code, head);
                    for (int i = 0; i < points; i++) memory.put(key(code, first + i), u16(data, 6 + 2 * i));
                    return 0;
                }
                if (sub != 1) return 0xC059;
                if (!BIT_DEVICES.contains(code) && !WORD_DEVICES.contains(code)) return 0xC05B;
                if (points < 1 || points > 3584) return 0xC051;
                if (head + points - 1 > MAX_HEAD) return 0xC056;
                if (data.length != 6 + (points + 1) / 2) return 0xC061;
                if (!BIT_DEVICES.contains(code)) return 0xC060;
                for (int i = 0; i < points; i++) {
                    int b = data[6 + i / 2] >> (i % 2 == 0 ? 4 : 0) & 0x0F;
                    int n = head + i, w = n / 16, mask = 1 << (n % 16);
                    memory.compute(key(code, w), (k, old) -> b != 0 ? get(old) | mask : get(old) & ~mask);
                }
                return 0;
            }
            case 0x0101 -> {
                if (data.length != 0) return 0xC061;
                byte[] name = Arrays.copyOf((model + " ".repeat(16)).getBytes(StandardCharsets.US_ASCII), 16);
                out.writeBytes(name);
                le16(out, modelCode);
                return 0;
            }
            default -> {
                return 0xC059;
            }
        }
    }

    /** Checks a word-unit access of {@code points} words from {@code head}. */
    static int checkWords(int code, int head, int points) {
        boolean bits = BIT_DEVICES.contains(code);
        if (!bits && !WORD_DEVICES.contains(code)) return 0xC05B;
        if (points < 1 || points > 960) return 0xC051;
        if (bits && head % 16 != 0) return 0xC056;
        if ((bits ? head / 16 : head) + points - 1 > (bits ? MAX_HEAD / 16 : MAX_HEAD)) return 0xC056;
        return 0;
    }

    static int word(int code, int head) {
        return BIT_DEVICES.contains(code) ? head / 16 : head;
    }

    int get(int code, int word) {
        return memory.getOrDefault(key(code, word), 0);
    }

    static int get(Integer word) {
        return word == null ? 0 : word;
    }

    static long key(int code, int word) {
        return (long) code << 32 | word;
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    static int u24(byte[] b, int at) {
        return u16(b, at) | (b[at + 2] & 0xFF) << 16;
    }

    static void le16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }
}
