/*
 * Stand-in for a BACnet/IP device (controller), for tests and tries on a loopback UDP port. It
 * answers Who-Is with I-Am, ReadProperty and ReadPropertyMultiple for the device's properties
 * (object-name, vendor, model, firmware, software version, object-list) and for its points'
 * properties, WriteProperty with the 16-slot priority array of commandable objects, and
 * SubscribeCOV, after which it sends COV notifications (unconfirmed or confirmed) whenever a
 * subscribed point's present value or status flags change. It never segments. With network=N and
 * mac=HEX it sits behind a router on network N: it then answers only requests addressed to that
 * network and MAC, and its replies carry them as the source. With norpm it lacks
 * ReadPropertyMultiple and rejects it, as small devices do. Errors are those a device gives:
 * unknown object or property, invalid array index, write access denied, COV not supported.
 *
 * Start: java stubs/bacnet-device/BacnetDevice.java PORT DEVICE_INSTANCE [network=N mac=HEX] [norpm]
 * OBJECT... (port 0 picks a free one; it prints "READY <port>"). An OBJECT is TYPE:INSTANCE[=VALUE]
 * [/nocov], TYPE one of ai ao av bi bo bv msi mso msv; e.g. ai:1=21.5 av:2 bo:3 msv:4=2 bi:5/nocov.
 * Binding to 127.0.0.1 only, it answers nothing that is sent to another address.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Simulates a BACnet/IP device on a loopback UDP socket. main turns its arguments into points and
 * then reads datagrams in a loop, passing each to datagram. datagram strips the BVLC and NPDU
 * headers, drops frames not addressed to this device, and sends the APDU to unconfirmed (Who-Is)
 * or to confirmed services. The confirmed services decode with Reader, act on the shared points
 * map and subscription list, and build replies with app, ctx and header. A Failure becomes an
 * Error PDU, and any other runtime exception becomes a Reject. After each WriteProperty or
 * SubscribeCOV, notifyChanges compares every point's present value and flags with the last
 * recorded state and notifies matching subscribers.
 */
public class BacnetDevice {
    static final List<String> TYPES = List.of("ai", "ao", "av", "bi", "bo", "bv", "", "", "device", "", "", "", "",
            "msi", "mso", "", "", "", "", "msv");
    static final int DEVICE = 8;

    /** An application-tagged value: tag 0 null, 1 boolean, 2 unsigned, 4 real, 7 text, 8 status flags, 9 enumerated, 12 object id. */
    record Value(int tag, Object data) {
        static final Value NULL = new Value(0, null);
    }

    record Oid(int type, int instance) {
        int encoded() {
            return type << 22 | instance;
        }
    }

    /** A point and what it holds. */
    static final class Point {
        final Oid id;
        final boolean cov;
        Value value;
        final Value[] priorities = new Value[16];
        boolean outOfService;

        Point(Oid id, boolean cov, Value value) {
            this.id = id;
            this.cov = cov;
            this.value = value;
            Arrays.fill(priorities, Value.NULL);
        }

        boolean commandable() {
            return List.of(1, 2, 4, 5, 14, 19).contains(id.type);
        }

        /** The present value: the highest priority slot in use, else the relinquish default. */
        Value present() {
            if (commandable()) {
                for (Value v : priorities) if (v.tag() != 0) return v;
            }
            return value;
        }

        Value flags() {
            return new Value(8, outOfService ? 0b1000 : 0); // in-alarm, fault, overridden, out-of-service
        }
    }

    record Subscription(SocketAddress to, byte[] route, long process, Oid object, boolean confirmed, long until) {
    }

    final int instance;
    boolean rpm = true;
    final Integer network;
    final byte[] mac;
    final Map<Oid, Point> points = new LinkedHashMap<>();
    final List<Subscription> subscriptions = new ArrayList<>();
    DatagramSocket socket;
    int invoke;

    BacnetDevice(int instance, Integer network, byte[] mac) {
        this.instance = instance;
        this.network = network;
        this.mac = mac;
    }

    public static void main(String[] args) throws IOException {
        Integer network = null;
        byte[] mac = null;
        List<String> objects = new ArrayList<>();
        boolean rpm = true;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("norpm")) rpm = false;
            else if (args[i].startsWith("network=")) network = Integer.valueOf(args[i].substring(8));
            else if (args[i].startsWith("mac=")) mac = HexFormat.of().parseHex(args[i].substring(4));
            else objects.add(args[i]);
        }
        BacnetDevice device = new BacnetDevice(Integer.parseInt(args[1]), network, mac);
        device.rpm = rpm;
        for (String spec : objects) device.declare(spec);
        device.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
        System.out.println("READY " + device.socket.getLocalPort());
        System.out.flush();
        byte[] buffer = new byte[1600];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            device.socket.receive(packet);
            try {
                device.datagram(Arrays.copyOf(buffer, packet.getLength()), packet.getSocketAddress());
            } catch (RuntimeException malformed) {
                // a datagram that is no BACnet/IP frame is dropped, as a device does
            }
        }
    }

    void declare(String spec) {
        boolean cov = !spec.endsWith("/nocov");
        String text = cov ? spec : spec.substring(0, spec.length() - 6);
        String[] parts = text.split("[:=]");
        int type = TYPES.indexOf(parts[0].toLowerCase());
        if (type < 0 || type == DEVICE) throw new IllegalArgumentException("Unknown object type " + parts[0]);
        Oid id = new Oid(type, Integer.parseInt(parts[1]));
        String initial = parts.length > 2 ? parts[2] : "0";
        Value value = analog(type) ? new Value(4, Float.parseFloat(initial))
                : binary(type) ? new Value(9, Long.parseLong(initial)) : new Value(2, Long.parseLong(initial));
        points.put(id, new Point(id, cov, value));
    }

    static boolean analog(int type) {
        return type <= 2;
    }

    static boolean binary(int type) {
        return type >= 3 && type <= 5;
    }

    // --- frames ---

    synchronized void datagram(byte[] d, SocketAddress from) throws IOException {
        if ((d[0] & 0xFF) != 0x81 || ((d[2] & 0xFF) << 8 | d[3] & 0xFF) != d.length) return;
        int function = d[1] & 0xFF;
        // Only Original-Unicast-NPDU and Original-Broadcast-NPDU are taken here. A Forwarded-NPDU
        // (function 0x04) relayed by a BBMD is dropped, whereas a BACnet device on a network with
        // a BBMD processes it.
        if (function != 0x0A && function != 0x0B) return;
        int p = 4;
        if (d[p] != 1) return;
        int control = d[p + 1] & 0xFF;
        p += 2;
        Integer dnet = null;
        byte[] dadr = null;
        if ((control & 0x20) != 0) {
            dnet = (d[p] & 0xFF) << 8 | d[p + 1] & 0xFF;
            dadr = Arrays.copyOfRange(d, p + 3, p + 3 + (d[p + 2] & 0xFF));
            p += 3 + dadr.length;
        }
        byte[] route = null; // the requester's own network and address, when it sits behind a router
        if ((control & 0x08) != 0) {
            route = Arrays.copyOfRange(d, p, p + 3 + (d[p + 2] & 0xFF));
            p += route.length;
        }
        if (dnet != null) p++; // hop count
        if ((control & 0x80) != 0) return; // network layer message
        boolean global = dnet != null && dnet == 0xFFFF;
        if (dnet != null && !global && !(Objects.equals(dnet, network) && Arrays.equals(dadr, mac))) return;
        if (dnet == null && network != null) return; // this device is not on the router's own network
        byte[] apdu = Arrays.copyOfRange(d, p, d.length);
        int type = (apdu[0] & 0xFF) >> 4;
        if (type == 1) unconfirmed(apdu[1] & 0xFF, new Reader(apdu, 2), from, route);
        if (type == 0) {
            int invokeId = apdu[2] & 0xFF;
            if ((apdu[0] & 0x08) != 0) {
                send(from, route, new byte[] {0x70, (byte) invokeId, 4}); // segmentation not supported
                return;
            }
            int service = apdu[3] & 0xFF;
            byte[] answer;
            try {
                answer = confirmed(service, invokeId, new Reader(apdu, 4), from, route);
            } catch (Failure f) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x50);
                out.write(invokeId);
                out.write(service);
                app(out, new Value(9, (long) f.errorClass));
                app(out, new Value(9, (long) f.errorCode));
                answer = out.toByteArray();
            } catch (RuntimeException malformed) {
                answer = new byte[] {0x60, (byte) invokeId, 5}; // reject: invalid parameter data type
            }
            send(from, route, answer);
            if (service == 5 || service == 15) notifyChanges();
        }
    }

    void send(SocketAddress to, byte[] route, byte[] apdu) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x81);
        out.write(0x0A);
        out.write(0);
        out.write(0);
        out.write(1);
        int control = (network != null ? 0x08 : 0) | (route != null ? 0x20 : 0) | (apdu[0] >> 4 == 0 ? 0x04 : 0);
        out.write(control);
        if (route != null) out.writeBytes(route);
        if (network != null) {
            out.write(network >> 8);
            out.write(network);
            out.write(mac.length);
            out.writeBytes(mac);
        }
        if (route != null) out.write(0xFF);
        out.writeBytes(apdu);
        byte[] frame = out.toByteArray();
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        socket.send(new DatagramPacket(frame, frame.length, to));
    }

    static final class Failure extends RuntimeException {
        final int errorClass, errorCode;

        Failure(int errorClass, int errorCode) {
            super(null, null, false, false);
            this.errorClass = errorClass;
            this.errorCode = errorCode;
        }
    }

    // --- services ---

    void unconfirmed(int service, Reader r, SocketAddress from, byte[] route) throws IOException {
        if (service != 8) return; // only Who-Is is served
        if (!r.atEnd()) {
            long low = r.context(0), high = r.context(1);
            if (instance < low || instance > high) return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x10);
        out.write(0); // I-Am
        app(out, new Value(12, new Oid(DEVICE, instance)));
        app(out, new Value(2, 1476L));
        app(out, new Value(9, 3L)); // no segmentation
        app(out, new Value(2, 999L));
        send(from, route, out.toByteArray());
    }

    byte[] confirmed(int service, int invokeId, Reader r, SocketAddress from, byte[] route) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (service) {
            case 12 -> {
                Oid object = r.contextOid(0);
                int property = (int) r.context(1);
                Long index = r.optional(2);
                List<Value> values = read(object, property, index);
                ack(out, invokeId, service);
                ctx(out, 0, new Value(12, object));
                ctx(out, 1, new Value(2, (long) property));
                if (index != null) ctx(out, 2, new Value(2, index));
                out.write(0x3E);
                values.forEach(v -> app(out, v));
                out.write(0x3F);
            }
            case 14 -> {
                if (!rpm) return new byte[] {0x60, (byte) invokeId, 9}; // reject: unrecognized service
                ack(out, invokeId, service);
                while (!r.atEnd()) {
                    Oid object = r.contextOid(0);
                    r.opening(1);
                    ctx(out, 0, new Value(12, object));
                    out.write(0x1E);
                    while (!r.closing(1)) {
                        // The special property identifiers all, required and optional (8, 105, 80)
                        // are not expanded in this stub, as a BACnet device expands them in
                        // ReadPropertyMultiple. Here they reach read and come back as the
                        // unknown-property error.
                        int property = (int) r.context(0);
                        Long index = r.optional(1);
                        ctx(out, 2, new Value(2, (long) property));
                        if (index != null) ctx(out, 3, new Value(2, index));
                        try {
                            List<Value> values = read(object, property, index);
                            out.write(0x4E);
                            values.forEach(v -> app(out, v));
                            out.write(0x4F);
                        } catch (Failure f) {
                            out.write(0x5E);
                            app(out, new Value(9, (long) f.errorClass));
                            app(out, new Value(9, (long) f.errorCode));
                            out.write(0x5F);
                        }
                    }
                    out.write(0x1F);
                }
            }
            case 15 -> {
                Oid object = r.contextOid(0);
                int property = (int) r.context(1);
                Long index = r.optional(2);
                r.opening(3);
                Value value = r.app();
                if (!r.closing(3)) throw new Failure(2, 9); // property / invalid data type
                Long priority = r.optional(4);
                write(object, property, index, value, priority == null ? 16 : priority.intValue());
                return new byte[] {0x20, (byte) invokeId, (byte) service};
            }
            case 5 -> {
                long process = r.context(0);
                Oid object = r.contextOid(1);
                Point point = points.get(object);
                if (point == null) throw new Failure(1, 31); // object / unknown object
                if (!point.cov) throw new Failure(1, 45); // object / optional functionality not supported
                subscriptions.removeIf(s -> s.to().equals(from) && s.process() == process && s.object().equals(object));
                if (!r.atEnd()) {
                    boolean confirmedNotifications = r.contextBoolean(2);
                    Long lifetime = r.optional(3);
                    long until = lifetime == null || lifetime == 0 ? Long.MAX_VALUE
                            : System.currentTimeMillis() + lifetime * 1000;
                    Subscription s = new Subscription(from, route, process, object, confirmedNotifications, until);
                    subscriptions.add(s);
                    pendingInitial.add(s);
                }
                return new byte[] {0x20, (byte) invokeId, (byte) service};
            }
            default -> {
                return new byte[] {0x60, (byte) invokeId, 9}; // reject: unrecognized service
            }
        }
        return out.toByteArray();
    }

    final List<Subscription> pendingInitial = new ArrayList<>();
    final Map<Oid, List<Value>> notified = new LinkedHashMap<>();

    /** Sends the first notification of new subscriptions, and one to every subscriber of a changed point. */
    void notifyChanges() throws IOException {
        long now = System.currentTimeMillis();
        subscriptions.removeIf(s -> s.until() < now);
        for (Point point : points.values()) {
            List<Value> state = List.of(point.present(), point.flags());
            boolean changed = !state.equals(notified.get(point.id));
            notified.put(point.id, state);
            for (Subscription s : subscriptions) {
                if (s.object().equals(point.id) && (changed || pendingInitial.contains(s))) notify(s, point, now);
            }
        }
        pendingInitial.clear();
    }

    void notify(Subscription s, Point point, long now) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (s.confirmed()) {
            out.write(0x00);
            out.write(0x05);
            out.write(invoke = (invoke + 1) & 0xFF);
            out.write(1);
        } else {
            out.write(0x10);
            out.write(2);
        }
        ctx(out, 0, new Value(2, s.process()));
        ctx(out, 1, new Value(12, new Oid(DEVICE, instance)));
        ctx(out, 2, new Value(12, point.id));
        ctx(out, 3, new Value(2, s.until() == Long.MAX_VALUE ? 0L : Math.max(0, (s.until() - now) / 1000)));
        out.write(0x4E);
        ctx(out, 0, new Value(2, 85L));
        out.write(0x2E);
        app(out, point.present());
        out.write(0x2F);
        ctx(out, 0, new Value(2, 111L));
        out.write(0x2E);
        app(out, point.flags());
        out.write(0x2F);
        out.write(0x4F);
        send(s.to(), s.route(), out.toByteArray());
    }

    static void ack(ByteArrayOutputStream out, int invokeId, int service) {
        out.write(0x30);
        out.write(invokeId);
        out.write(service);
    }

    // --- properties ---

    List<Value> read(Oid object, int property, Long index) {
        if (object.type() == DEVICE && object.instance() == instance) {
            List<Value> list = new ArrayList<>();
            list.add(new Value(12, object));
            points.keySet().forEach(o -> list.add(new Value(12, o)));
            // On device properties other than object-list (76), an array index is ignored in this
            // stub. BACnet answers such a read with the property-is-not-an-array error, as the
            // point branch below does.
            return switch (property) {
                case 75 -> List.of(new Value(12, object));
                case 77 -> List.of(text("Stand-in device " + instance));
                case 79 -> List.of(new Value(9, (long) DEVICE));
                case 121 -> List.of(text("Stand-in"));
                case 120 -> List.of(new Value(2, 999L));
                case 70 -> List.of(text("BACnet stand-in"));
                case 44 -> List.of(text("1.0"));
                case 12 -> List.of(text("stubs/bacnet-device"));
                case 76 -> array(list, index);
                default -> throw new Failure(2, 32); // property / unknown property
            };
        }
        Point point = points.get(object);
        if (point == null) throw new Failure(1, 31);
        if (index != null && property != 87) throw new Failure(2, 50); // property / property is not an array
        return switch (property) {
            case 75 -> List.of(new Value(12, object));
            case 77 -> List.of(text(TYPES.get(object.type()).toUpperCase() + "-" + object.instance()));
            case 79 -> List.of(new Value(9, (long) object.type()));
            case 85 -> List.of(point.present());
            case 111 -> List.of(point.flags());
            case 103 -> List.of(new Value(9, 0L));
            case 81 -> List.of(new Value(1, point.outOfService));
            case 117 -> {
                if (!analog(object.type())) throw new Failure(2, 32);
                yield List.of(new Value(9, 95L)); // no units
            }
            case 74 -> {
                if (analog(object.type()) || binary(object.type())) throw new Failure(2, 32);
                yield List.of(new Value(2, 16L));
            }
            case 87 -> {
                if (!point.commandable()) throw new Failure(2, 32);
                yield array(List.of(point.priorities), index);
            }
            case 104 -> {
                if (!point.commandable()) throw new Failure(2, 32);
                yield List.of(point.value);
            }
            default -> throw new Failure(2, 32);
        };
    }

    static List<Value> array(List<Value> items, Long index) {
        if (index == null) return items;
        if (index == 0) return List.of(new Value(2, (long) items.size()));
        if (index > items.size()) throw new Failure(2, 42); // property / invalid array index
        return List.of(items.get((int) (index - 1)));
    }

    void write(Oid object, int property, Long index, Value value, int priority) {
        Point point = points.get(object);
        if (point == null) {
            if (object.type() == DEVICE && object.instance() == instance) throw new Failure(2, 40); // write access denied
            throw new Failure(1, 31);
        }
        if (priority < 1 || priority > 16) throw new Failure(5, 29); // services / parameter out of range
        switch (property) {
            case 85 -> {
                if (point.commandable()) {
                    if (value.tag() != 0) checkType(point, value);
                    point.priorities[priority - 1] = value;
                } else if (point.outOfService) {
                    checkType(point, value);
                    point.value = value;
                } else {
                    throw new Failure(2, 40);
                }
            }
            case 81 -> {
                if (value.tag() != 1) throw new Failure(2, 9);
                point.outOfService = (Boolean) value.data();
            }
            case 104 -> {
                if (!point.commandable()) throw new Failure(2, 40);
                checkType(point, value);
                point.value = value;
            }
            default -> throw new Failure(2, 40);
        }
    }

    static void checkType(Point point, Value value) {
        if (value.tag() != point.value.tag()) throw new Failure(2, 9); // property / invalid data type
        // Unsigned values written to a multi-state point are not range-checked here. A BACnet
        // device rejects a present value of 0, or one above number-of-states, with
        // value-out-of-range.
        if (point.value.tag() == 9 && (Long) value.data() > 1) throw new Failure(2, 37); // value out of range
    }

    static Value text(String s) {
        return new Value(7, s);
    }

    // --- encoding ---

    static void app(ByteArrayOutputStream out, Value v) {
        if (v.tag() == 1) {
            out.write(0x10 | ((Boolean) v.data() ? 1 : 0));
            return;
        }
        header(out, v.tag(), false, content(v));
    }

    static void ctx(ByteArrayOutputStream out, int number, Value v) {
        header(out, number, true, v.tag() == 1 ? new byte[] {(byte) ((Boolean) v.data() ? 1 : 0)} : content(v));
    }

    static void header(ByteArrayOutputStream out, int number, boolean context, byte[] content) {
        int first = number << 4 | (context ? 0x08 : 0);
        if (content.length < 5) {
            out.write(first | content.length);
        } else {
            out.write(first | 5);
            out.write(content.length);
        }
        out.writeBytes(content);
    }

    static byte[] content(Value v) {
        return switch (v.tag()) {
            case 0 -> new byte[0];
            case 2, 9 -> unsigned((Long) v.data());
            case 4 -> ByteBuffer.allocate(4).putFloat((Float) v.data()).array();
            case 7 -> {
                byte[] text = ((String) v.data()).getBytes(StandardCharsets.UTF_8);
                byte[] out = new byte[text.length + 1];
                System.arraycopy(text, 0, out, 1, text.length);
                yield out;
            }
            case 8 -> { // four status flags, the first in the highest bit
                int bits = (Integer) v.data();
                int packed = 0;
                for (int i = 0; i < 4; i++) if ((bits >> i & 1) != 0) packed |= 0x80 >> i;
                yield new byte[] {4, (byte) packed};
            }
            case 12 -> ByteBuffer.allocate(4).putInt(((Oid) v.data()).encoded()).array();
            default -> throw new IllegalArgumentException("tag " + v.tag());
        };
    }

    static byte[] unsigned(long value) {
        int n = 1;
        while (n < 8 && value >>> (8 * n) != 0) n++;
        byte[] out = new byte[n];
        for (int i = 0; i < n; i++) out[n - 1 - i] = (byte) (value >>> (8 * i));
        return out;
    }

    /** Reads the tags of a request. */
    static final class Reader {
        final byte[] b;
        int p;

        Reader(byte[] b, int p) {
            this.b = b;
            this.p = p;
        }

        boolean atEnd() {
            return p >= b.length;
        }

        /** Reads one header: {number, context, length}; length -1 opening, -2 closing. */
        int[] header() {
            int first = b[p++] & 0xFF;
            int number = first >> 4, lvt = first & 0x07;
            boolean context = (first & 0x08) != 0;
            if (context && lvt == 6) return new int[] {number, 1, -1};
            if (context && lvt == 7) return new int[] {number, 1, -2};
            if (!context && number == 1) return new int[] {number, 0, 0, lvt};
            int length = lvt == 5 ? b[p++] & 0xFF : lvt;
            return new int[] {number, context ? 1 : 0, length};
        }

        long context(int number) {
            int[] h = header();
            if (h[0] != number || h[1] != 1 || h[2] < 0) throw new IllegalArgumentException("tag " + number);
            return number(h[2]);
        }

        Long optional(int number) {
            int first = atEnd() ? -1 : b[p] & 0xFF;
            if (first >> 4 != number || (first & 0x08) == 0 || (first & 0x07) > 4) return null;
            return context(number);
        }

        boolean contextBoolean(int number) {
            return context(number) != 0;
        }

        Oid contextOid(int number) {
            long v = context(number);
            return new Oid((int) (v >>> 22), (int) (v & 0x3FFFFF));
        }

        void opening(int number) {
            int[] h = header();
            if (h[0] != number || h[2] != -1) throw new IllegalArgumentException("opening " + number);
        }

        boolean closing(int number) {
            if ((b[p] & 0xFF) != (number << 4 | 0x0F)) return false;
            p++;
            return true;
        }

        long number(int length) {
            long v = 0;
            for (int i = 0; i < length; i++) v = v << 8 | (b[p++] & 0xFF);
            return v;
        }

        Value app() {
            int[] h = header();
            if (h[1] == 1) throw new IllegalArgumentException("context tag in a value");
            return switch (h[0]) {
                case 0 -> Value.NULL;
                case 1 -> new Value(1, h[3] != 0);
                case 2, 9 -> new Value(h[0], number(h[2]));
                case 4 -> new Value(4, Float.intBitsToFloat((int) number(4)));
                case 7 -> {
                    String s = new String(b, p + 1, h[2] - 1, StandardCharsets.UTF_8);
                    p += h[2];
                    yield new Value(7, s);
                }
                default -> throw new IllegalArgumentException("application tag " + h[0]);
            };
        }
    }
}
