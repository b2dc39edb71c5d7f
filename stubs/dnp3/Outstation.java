/*
 * Stand-in for a DNP3 outstation (IEEE 1815) over TCP, for tests and tries on loopback. It speaks
 * link frames with their CRCs (answering link status requests and resets), transport segments and
 * the application layer: READ of class 0-3 data and of groups 10 and 40, WRITE of the time
 * (g50v1, which clears NEED_TIME) and of the restart indication (g80v1 index 7), SELECT, OPERATE
 * and DIRECT OPERATE of binary outputs (g12v1 latch on/off, pulse on) and analog outputs (g41v1-4),
 * ENABLE/DISABLE UNSOLICITED and unsolicited responses that are repeated until confirmed. It holds
 * the points it was started with; a changed point of class 1-3 becomes an event in each session,
 * reported in the next class read or unsolicited response and dropped once confirmed.
 *
 * Start: java stubs/dnp3/Outstation.java PORT ADDRESS POINT... (port 0 picks a free one; it prints
 * "READY <port>"). POINT is TYPE:INDEX[=VALUE][@CLASS], TYPE one of bi bo c ai ao, e.g.
 * bi:0=true@1 ai:0=21.5@2 c:0=5@3 bo:0 ao:0. Lines on standard input change the field:
 * "set TYPE:INDEX=VALUE" and "restart" (sets DEVICE_RESTART and NEED_TIME).
 */

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class Outstation {
    /** A point: its type, index, value (boolean or double), event class. */
    static final class Point {
        final String type;
        final int index;
        final int eventClass;
        Object value;

        Point(String type, int index, Object value, int eventClass) {
            this.type = type;
            this.index = index;
            this.value = value;
            this.eventClass = eventClass;
        }

        boolean binary() {
            return type.equals("bi") || type.equals("bo");
        }
    }

    /** A change of a point, as reported in an event object. */
    record Event(Point point, Object value, long time) {
    }

    final int address;
    final Map<String, Point> points = new TreeMap<>();
    final Set<Session> sessions = new CopyOnWriteArraySet<>();
    /** Milliseconds added to the system clock; set by a time write. */
    volatile long clockOffset;
    volatile boolean needTime = true;
    volatile boolean restarted = true;

    Outstation(int address) {
        this.address = address;
    }

    public static void main(String[] args) throws Exception {
        Outstation outstation = new Outstation(Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) {
            outstation.define(args[i]);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("READY " + server.getLocalPort());
        Thread field = new Thread(() -> outstation.console(new BufferedReader(new InputStreamReader(System.in))));
        field.setDaemon(true);
        field.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> outstation.new Session(socket).run()).start();
        }
    }

    void define(String spec) {
        String[] classSplit = spec.split("@");
        String[] valueSplit = classSplit[0].split("=");
        String[] key = valueSplit[0].split(":");
        String type = key[0];
        if (!Set.of("bi", "bo", "c", "ai", "ao").contains(type)) {
            throw new IllegalArgumentException("point type " + type);
        }
        int eventClass = classSplit.length > 1 ? Integer.parseInt(classSplit[1]) : 0;
        Point p = new Point(type, Integer.parseInt(key[1]), null, eventClass);
        p.value = parseValue(p, valueSplit.length > 1 ? valueSplit[1] : "0");
        points.put(valueSplit[0], p);
    }

    static Object parseValue(Point p, String text) {
        return p.binary() ? (Object) (text.equals("true") || text.equals("1")) : (Object) Double.parseDouble(text);
    }

    /** Reads field changes from standard input. */
    void console(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.equals("restart")) {
                    restarted = true;
                    needTime = true;
                } else if (line.startsWith("set ")) {
                    String[] kv = line.substring(4).split("=");
                    Point p = points.get(kv[0]);
                    if (p != null) {
                        change(p, parseValue(p, kv[1]));
                    }
                }
            }
        } catch (IOException ignored) {
            // standard input closed: the field stays as it is
        }
    }

    long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** Sets a point; a change of a point of class 1-3 becomes an event in every session. */
    synchronized void change(Point p, Object value) {
        if (value.equals(p.value)) {
            return;
        }
        p.value = value;
        if (p.eventClass > 0) {
            Event e = new Event(p, value, now());
            for (Session s : sessions) {
                s.event(e);
            }
        }
    }

    Point point(String type, int index) {
        return points.get(type + ":" + index);
    }

    int iin(Session s) {
        int iin = 0;
        for (Event e : s.events) {
            iin |= 1 << e.point().eventClass;
        }
        if (needTime) {
            iin |= 0x10;
        }
        if (restarted) {
            iin |= 0x80;
        }
        return iin;
    }

    /** One master's connection: its link, its event buffer and its unsolicited state. */
    final class Session implements Runnable {
        final Socket socket;
        final OutputStream out;
        final List<Event> events = new ArrayList<>();
        int master = -1;
        int transportSequence;
        int unsolicitedSequence;
        int unsolicitedClasses;
        /** Events of the unconfirmed response and its sequence, -1 for none. */
        List<Event> awaiting = List.of();
        int awaitingSequence = -1;
        boolean awaitingUnsolicited;
        byte[] unsolicitedFragment;
        long unsolicitedSent;
        /** The objects of the last SELECT, its sequence and time. */
        byte[] selected;
        int selectedSequence;
        long selectedAt;
        ByteArrayOutputStream fragment;

        Session(Socket socket) {
            this.socket = socket;
            try {
                this.out = socket.getOutputStream();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        public void run() {
            sessions.add(this);
            try (socket) {
                socket.setSoTimeout(200);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (true) {
                    byte[] apdu;
                    try {
                        apdu = readSegment(in);
                    } catch (java.net.SocketTimeoutException idle) {
                        unsolicited();
                        continue;
                    }
                    if (apdu != null) {
                        application(apdu);
                    }
                    unsolicited();
                }
            } catch (IOException ignored) {
                // the master went away
            } finally {
                sessions.remove(this);
            }
        }

        synchronized void event(Event e) {
            events.add(e);
        }

        // ---- link and transport ----

        /** Reads one link frame; returns a whole application fragment once its last segment came. */
        byte[] readSegment(InputStream in) throws IOException {
            int previous = -1;
            while (true) {
                int b = in.read();
                if (b < 0) {
                    throw new EOFException();
                }
                if (previous == 0x05 && b == 0x64) {
                    break;
                }
                previous = b;
            }
            byte[] header = new byte[10];
            header[0] = 0x05;
            header[1] = 0x64;
            readFully(in, header, 2, 8);
            if (!crcOk(header, 0, 8)) {
                return null;
            }
            int length = (header[2] & 0xFF) - 5;
            int control = header[3] & 0xFF;
            int destination = u16(header, 4);
            int source = u16(header, 6);
            byte[] data = new byte[Math.max(0, length)];
            boolean intact = true;
            for (int from = 0; from < length; from += 16) {
                int n = Math.min(16, length - from);
                byte[] block = new byte[n + 2];
                readFully(in, block, 0, n + 2);
                intact &= crcOk(block, 0, n);
                System.arraycopy(block, 0, data, from, n);
            }
            // A frame counts here only when its destination equals the configured address; the
            // DNP3 broadcast addresses 0xFFFD to 0xFFFF are dropped in this stub, whereas a real
            // outstation accepts them and reports broadcast receipt in IIN1 bit 0.
            if (!intact || destination != address || (control & 0x80) == 0) {
                return null;
            }
            master = source;
            if ((control & 0x40) == 0) {
                return null; // a secondary reply of the master's link
            }
            // The frame count bit (0x20) and its valid flag (0x10) are never checked, so a
            // repeated confirmed user data frame is acknowledged and passed up again; under the
            // DNP3 link layer an outstation tracks the expected bit after a link reset and
            // discards a duplicate after acknowledging it.
            switch (control & 0x0F) {
                case 0, 2 -> link(0x00);             // reset / test link states: ACK
                case 9 -> link(0x0B);                // request link status: LINK_STATUS
                case 3, 4 -> {
                    if ((control & 0x0F) == 3) {
                        link(0x00);
                    }
                    return transport(data);
                }
                default -> link(0x0F);               // not supported
            }
            return null;
        }

        byte[] transport(byte[] segment) {
            if (segment.length < 1) {
                return null;
            }
            // Only the FIR (0x40) and FIN (0x80) bits are read; the 6-bit sequence in the low bits
            // is ignored, so a lost or repeated middle segment is joined into the fragment, unlike
            // DNP3 transport, which discards segments that are out of sequence.
            int header = segment[0] & 0xFF;
            if ((header & 0x40) != 0) {
                fragment = new ByteArrayOutputStream();
            } else if (fragment == null) {
                return null;
            }
            fragment.write(segment, 1, segment.length - 1);
            if ((header & 0x80) == 0) {
                return null;
            }
            byte[] whole = fragment.toByteArray();
            fragment = null;
            return whole;
        }

        synchronized void link(int function) throws IOException {
            out.write(frame(0x00 | function, new byte[0]));
            out.flush();
        }

        byte[] frame(int control, byte[] data) {
            int blocks = (data.length + 15) / 16;
            byte[] f = new byte[10 + data.length + 2 * blocks];
            f[0] = 0x05;
            f[1] = 0x64;
            f[2] = (byte) (5 + data.length);
            f[3] = (byte) control;
            put16(f, 4, master);
            put16(f, 6, address);
            crc(f, 0, 8);
            for (int from = 0, at = 10; from < data.length; from += 16) {
                int n = Math.min(16, data.length - from);
                System.arraycopy(data, from, f, at, n);
                crc(f, at, n);
                at += n + 2;
            }
            return f;
        }

        /** Sends one application fragment in transport segments of up to 249 bytes. */
        synchronized void send(byte[] apdu) throws IOException {
            for (int from = 0; from < apdu.length || from == 0; from += 249) {
                int n = Math.min(249, apdu.length - from);
                byte[] segment = new byte[n + 1];
                segment[0] = (byte) (transportSequence | (from == 0 ? 0x40 : 0) | (from + n == apdu.length ? 0x80 : 0));
                transportSequence = (transportSequence + 1) & 0x3F;
                System.arraycopy(apdu, from, segment, 1, n);
                out.write(frame(0x40 | 0x04, segment)); // primary, unconfirmed user data
                if (n == 0) {
                    break;
                }
            }
            out.flush();
        }

        // ---- application ----

        void application(byte[] apdu) throws IOException {
            if (apdu.length < 2) {
                return;
            }
            int control = apdu[0] & 0xFF;
            int sequence = control & 0x0F;
            int function = apdu[1] & 0xFF;
            byte[] objects = Arrays.copyOfRange(apdu, 2, apdu.length);
            if (function == 0) {
                confirmed(sequence, (control & 0x10) != 0);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int errors = 0;
            List<Event> reported = List.of();
            switch (function) {
                case 1 -> {
                    reported = read(objects, body);
                    if (reported == null) {
                        errors = 0x0200;
                        reported = List.of();
                    }
                }
                case 2 -> errors = write(objects);
                case 3, 4, 5 -> errors = control(function, sequence, objects, body);
                case 20, 21 -> errors = unsolicitedClasses(objects, function == 20);
                default -> errors = 0x0100;
            }
            synchronized (this) {
                boolean confirm = !reported.isEmpty();
                if (confirm) {
                    awaiting = reported;
                    awaitingSequence = sequence;
                    awaitingUnsolicited = false;
                }
                send(response(0x81, 0xC0 | (confirm ? 0x20 : 0) | sequence, errors, body.toByteArray()));
            }
        }

        byte[] response(int function, int control, int errors, byte[] objects) {
            byte[] apdu = new byte[4 + objects.length];
            apdu[0] = (byte) control;
            apdu[1] = (byte) function;
            int iin = iin(this) | errors;
            apdu[2] = (byte) iin;
            apdu[3] = (byte) (iin >> 8);
            System.arraycopy(objects, 0, apdu, 4, objects.length);
            return apdu;
        }

        synchronized void confirmed(int sequence, boolean unsolicited) {
            if (sequence == awaitingSequence && unsolicited == awaitingUnsolicited) {
                events.removeAll(awaiting);
                awaiting = List.of();
                awaitingSequence = -1;
                if (unsolicited) {
                    unsolicitedFragment = null;
                    unsolicitedSequence = (unsolicitedSequence + 1) & 0x0F;
                }
            }
        }

        /** The objects a READ asks for; null when it names an object this outstation lacks. */
        List<Event> read(byte[] objects, ByteArrayOutputStream body) {
            int classes = 0;
            Set<Integer> groups = new java.util.HashSet<>();
            // Each object header must use qualifier 0x06, all objects; a READ with a range or
            // count qualifier gets OBJECT_UNKNOWN here, though the standard lets a master read
            // points by range or index.
            for (int at = 0; at + 3 <= objects.length; at += 3) {
                int group = objects[at] & 0xFF;
                int variation = objects[at + 1] & 0xFF;
                if ((objects[at + 2] & 0xFF) != 0x06) {
                    return null;
                }
                if (group == 60 && variation >= 1 && variation <= 4) {
                    classes |= 1 << (variation - 1);
                } else if ((group == 10 || group == 40) && variation == 0) {
                    groups.add(group);
                } else {
                    return null;
                }
            }
            List<Event> reported = new ArrayList<>();
            synchronized (this) {
                // While an unsolicited response waits for its confirm, events stay with it.
                for (Event e : unsolicitedFragment != null ? List.<Event>of() : events) {
                    if ((classes & (1 << e.point().eventClass)) != 0) {
                        reported.add(e);
                    }
                }
            }
            body.writeBytes(eventObjects(reported));
            synchronized (Outstation.this) {
                if ((classes & 1) != 0) {
                    groups.addAll(List.of(1, 10, 20, 30, 40));
                }
                for (int group : new java.util.TreeSet<>(groups)) {
                    staticObjects(group, body);
                }
            }
            return reported;
        }

        void staticObjects(int group, ByteArrayOutputStream body) {
            String type = switch (group) {
                case 1 -> "bi";
                case 10 -> "bo";
                case 20 -> "c";
                case 30 -> "ai";
                default -> "ao";
            };
            List<Point> of = points.values().stream().filter(p -> p.type.equals(type)).toList();
            if (of.isEmpty()) {
                return;
            }
            int variation = switch (group) {
                case 1, 10 -> 2;    // flags, state in bit 7
                case 20 -> 1;       // flags, 32-bit count
                case 30 -> 6;       // flags, 64-bit float
                default -> 4;       // flags, 64-bit float
            };
            body.writeBytes(new byte[]{(byte) group, (byte) variation, 0x28, (byte) of.size(), (byte) (of.size() >> 8)});
            for (Point p : of) {
                body.writeBytes(new byte[]{(byte) p.index, (byte) (p.index >> 8)});
                body.writeBytes(value(p, p.value, -1));
            }
        }

        /** Events grouped by object, each with its time. */
        byte[] eventObjects(List<Event> reported) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Event e : reported) {
                Point p = e.point();
                int[] gv = switch (p.type) {
                    case "bi" -> new int[]{2, 2};
                    case "bo" -> new int[]{11, 2};
                    case "c" -> new int[]{22, 5};
                    case "ai" -> new int[]{32, 8};
                    default -> new int[]{42, 8};
                };
                out.writeBytes(new byte[]{(byte) gv[0], (byte) gv[1], 0x28, 1, 0, (byte) p.index, (byte) (p.index >> 8)});
                out.writeBytes(value(p, e.value(), e.time()));
            }
            return out.toByteArray();
        }

        /** Flags, value and (for events) the 48-bit time of a point. */
        byte[] value(Point p, Object value, long time) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (p.binary()) {
                out.write(0x01 | ((Boolean) value ? 0x80 : 0));
            } else {
                out.write(0x01);
                long bits = p.type.equals("c") ? (long) ((Double) value).doubleValue()
                        : Double.doubleToLongBits((Double) value);
                int width = p.type.equals("c") ? 4 : 8;
                for (int i = 0; i < width; i++) {
                    out.write((int) (bits >>> (8 * i)));
                }
            }
            if (time >= 0) {
                for (int i = 0; i < 6; i++) {
                    out.write((int) (time >>> (8 * i)));
                }
            }
            return out.toByteArray();
        }

        int write(byte[] objects) {
            if (objects.length == 10 && objects[0] == 50 && objects[1] == 1 && objects[2] == 0x07 && objects[3] == 1) {
                long ms = 0;
                for (int i = 5; i >= 0; i--) {
                    ms = (ms << 8) | (objects[4 + i] & 0xFF);
                }
                clockOffset = ms - System.currentTimeMillis();
                needTime = false;
                return 0;
            }
            if (objects.length == 6 && objects[0] == 80 && objects[1] == 1 && objects[2] == 0
                    && objects[3] == 7 && objects[4] == 7) {
                if ((objects[5] & 1) != 0) {
                    return 0x0400; // the restart indication can only be cleared
                }
                restarted = false;
                return 0;
            }
            return 0x0200;
        }

        /** SELECT (3), OPERATE (4) and DIRECT OPERATE (5) of one g12v1 or g41 object; echoes it with its status. */
        int control(int function, int sequence, byte[] objects, ByteArrayOutputStream body) {
            // Only a single object with qualifier 0x28 and a count of 1 is accepted, otherwise
            // PARAMETER_ERROR; DNP3 allows one request to select or operate several points.
            if (objects.length < 8 || objects[2] != 0x28 || u16(objects, 3) != 1) {
                return 0x0400;
            }
            int group = objects[0] & 0xFF;
            int variation = objects[1] & 0xFF;
            int index = u16(objects, 5);
            int size = group == 12 && variation == 1 ? 11
                    : group == 41 ? switch (variation) { case 1, 3 -> 5; case 2 -> 3; case 4 -> 9; default -> -1; } : -1;
            if (size < 0 || objects.length != 7 + size) {
                return 0x0200;
            }
            byte[] echo = objects.clone();
            Point p = point(group == 12 ? "bo" : "ao", index);
            int status;
            if (p == null) {
                status = 4; // NOT_SUPPORTED
            } else if (function == 3) {
                selected = Arrays.copyOf(objects, objects.length - 1);
                selectedSequence = sequence;
                selectedAt = System.currentTimeMillis();
                status = 0;
            } else if (function == 4 && (selected == null
                    || !Arrays.equals(selected, Arrays.copyOf(objects, objects.length - 1))
                    || sequence != ((selectedSequence + 1) & 0x0F))) {
                status = 2; // NO_SELECT
            } else if (function == 4 && System.currentTimeMillis() - selectedAt > 5000) {
                status = 1; // TIMEOUT
            } else {
                selected = null;
                status = operate(p, objects, variation);
            }
            echo[echo.length - 1] = (byte) status;
            body.writeBytes(echo);
            return 0;
        }

        int operate(Point p, byte[] objects, int variation) {
            if (p.type.equals("bo")) {
                // Only the low 4 bits, the operation type, are used: the trip/close, clear and
                // queue bits of the control code are ignored.
                int code = objects[7] & 0x0F;
                // The 32-bit on-time comes from bytes 9 to 12 of the CROB, little-endian; the
                // count byte at offset 8 and the off-time are ignored, so a PULSE_ON gives one
                // pulse whatever count the master asks for.
                long onMs = u16(objects, 9) | (long) u16(objects, 11) << 16;
                switch (code) {
                    case 3 -> change(p, true);
                    case 4 -> change(p, false);
                    // For code 1, PULSE_ON, the point turns true at once and a daemon thread turns
                    // it false after onMs; each change emits its own event. PULSE_OFF (code 2)
                    // gets NOT_SUPPORTED from this stub.
                    case 1 -> {
                        change(p, true);
                        Thread off = new Thread(() -> {
                            try {
                                Thread.sleep(onMs);
                            } catch (InterruptedException ignored) {
                                return;
                            }
                            change(p, false);
                        });
                        off.setDaemon(true);
                        off.start();
                    }
                    default -> {
                        return 4;
                    }
                }
                return 0;
            }
            long bits = 0;
            int width = switch (variation) { case 2 -> 2; case 4 -> 8; default -> 4; };
            for (int i = width - 1; i >= 0; i--) {
                bits = (bits << 8) | (objects[7 + i] & 0xFF);
            }
            double value = switch (variation) {
                case 1 -> (int) bits;
                case 2 -> (short) bits;
                case 3 -> Float.intBitsToFloat((int) bits);
                default -> Double.longBitsToDouble(bits);
            };
            change(p, value);
            return 0;
        }

        int unsolicitedClasses(byte[] objects, boolean enable) {
            int mask = 0;
            for (int at = 0; at + 3 <= objects.length; at += 3) {
                int variation = objects[at + 1] & 0xFF;
                if (objects[at] != 60 || variation < 2 || variation > 4 || objects[at + 2] != 0x06) {
                    return 0x0200;
                }
                mask |= 1 << (variation - 1);
            }
            unsolicitedClasses = enable ? unsolicitedClasses | mask : unsolicitedClasses & ~mask;
            return 0;
        }

        /** Sends events of the enabled classes unsolicited, and repeats an unconfirmed one every 2 s. */
        synchronized void unsolicited() throws IOException {
            if (unsolicitedFragment != null) {
                // The 2000 ms retry interval is fixed, and the same fragment with its sequence is
                // sent again without limit until its confirm arrives; in a real outstation the
                // confirm timeout and retry count are configured.
                if (System.currentTimeMillis() - unsolicitedSent > 2000) {
                    unsolicitedSent = System.currentTimeMillis();
                    send(unsolicitedFragment);
                }
                return;
            }
            // While a solicited response with events waits for its confirm, no unsolicited
            // response goes out, and this stub has no confirm timeout that would clear the wait;
            // only a matching confirm or a later read that reports events replaces it.
            if (awaitingSequence >= 0) {
                return;
            }
            List<Event> due = new ArrayList<>();
            for (Event e : events) {
                if ((unsolicitedClasses & (1 << e.point().eventClass)) != 0) {
                    due.add(e);
                }
            }
            if (due.isEmpty()) {
                return;
            }
            awaiting = due;
            awaitingSequence = unsolicitedSequence;
            awaitingUnsolicited = true;
            unsolicitedFragment = response(0x82, 0xF0 | unsolicitedSequence, 0, eventObjects(due));
            unsolicitedSent = System.currentTimeMillis();
            send(unsolicitedFragment);
        }
    }

    // ---- helpers ----

    static void readFully(InputStream in, byte[] b, int off, int n) throws IOException {
        for (int done = 0; done < n; ) {
            int r = in.read(b, off + done, n - done);
            if (r < 0) {
                throw new EOFException();
            }
            done += r;
        }
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    static void put16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    /** CRC-16/DNP over n bytes, as the polynomial 0x3D65 bit-reversed, inverted, low byte first. */
    static int crcOf(byte[] b, int off, int n) {
        int crc = 0;
        for (int i = off; i < off + n; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA6BC : crc >>> 1;
            }
        }
        return ~crc & 0xFFFF;
    }

    static void crc(byte[] b, int off, int n) {
        put16(b, off + n, crcOf(b, off, n));
    }

    static boolean crcOk(byte[] b, int off, int n) {
        return u16(b, off + n) == crcOf(b, off, n);
    }
}
