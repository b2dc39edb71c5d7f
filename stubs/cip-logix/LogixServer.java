/*
 * Stand-in for an Allen-Bradley Logix controller on EtherNet/IP, for tests and tries on loopback.
 * It speaks the encapsulation protocol (RegisterSession, UnRegisterSession, SendRRData,
 * SendUnitData) and CIP: Unconnected Send, Forward Open, Large Forward Open and Forward Close on
 * the Connection Manager, Multiple Service Packet on the Message Router, Read Tag, Write Tag, Read
 * Tag Fragmented and Read Modify Write on symbolic tag paths, Get Instance Attribute List on the
 * Symbol class, Get Attribute List and Read on the Template class, and Get Attributes All on the
 * Identity object. It holds the tags it is started with, all zero at first, and keeps what it is
 * written. A Forward Open asking for more than MAX_CONNECTION_SIZE bytes is refused (0x01/0x0109).
 *
 * Start: java stubs/cip-logix/LogixServer.java PORT MAX_CONNECTION_SIZE TAG... (port 0 picks a
 * free one; it prints "READY <port>"). A TAG is [Program:P.]Name:TYPE, TYPE an atomic type (BOOL
 * SINT INT DINT LINT USINT UINT UDINT ULINT REAL LREAL DWORD), STRING, or a structure
 * Udt{Member:TYPE,...}, each optionally an array TYPE[n]; BOOL[n] is held as DWORDs, as Logix does.
 * Example: java stubs/cip-logix/LogixServer.java 44818 4002 Speed:REAL Flags:BOOL[64] Data:DINT[10]
 * Label:STRING Motor:Motor{Rpm:REAL,Starts:DINT} Program:Main.Step:INT
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves EtherNet/IP encapsulation and CIP requests on the loopback interface, using tags declared
 * from the command line. main declares each tag, building structure templates as it goes, then
 * hands each accepted socket to a Session on its own virtual thread. Session.run reads 24-byte
 * headers and needs RegisterSession before it accepts SendRRData or SendUnitData. items unpacks
 * the common packet: unconnected requests pass through unconnected, which handles Connection
 * Manager services, and connected ones need an O->T id from an earlier Forward Open. Other
 * requests end in service, which is synchronized because all sessions share the tag bytes and
 * templates; connections and the handle belong to one Session.
 */
public class LogixServer {
    static final Map<String, Integer> ATOMIC = Map.ofEntries(Map.entry("BOOL", 0xC1), Map.entry("SINT", 0xC2),
            Map.entry("INT", 0xC3), Map.entry("DINT", 0xC4), Map.entry("LINT", 0xC5), Map.entry("USINT", 0xC6),
            Map.entry("UINT", 0xC7), Map.entry("UDINT", 0xC8), Map.entry("ULINT", 0xC9), Map.entry("REAL", 0xCA),
            Map.entry("LREAL", 0xCB), Map.entry("DWORD", 0xD3));
    static final int STRUCTURE = 0x02A0;
    static final int STRING_TEMPLATE = 0x0FCE;
    static final int FRAGMENT = 400;

    /** A data type: atomic (members null) or a structure with its template. */
    record Type(String name, int code, int size, List<Member> members, int templateId, int handle) {
        boolean structure() {
            return members != null;
        }

        /** The type word of symbols and template members. */
        int word() {
            return structure() ? 0x8000 | templateId : code;
        }
    }

    record Member(String name, Type type, int count, int offset) {
    }

    /** A tag: its elements (count 0 for a scalar) and their bytes. */
    record Tag(String program, String name, Type type, int count, byte[] data) {
        int symbolType() {
            return type.word() | (count > 0 ? 0x2000 : 0);
        }
    }

    /** What a path names: a type, where its bytes start in the tag, and how many elements follow. */
    record Ref(Tag tag, Type type, int offset, int available) {
    }

    final Map<String, Tag> tags = new LinkedHashMap<>();
    final Map<Integer, Type> templates = new HashMap<>();
    final List<String> programs = new ArrayList<>();
    final int maxConnectionSize;
    final Type string;

    LogixServer(int maxConnectionSize) {
        this.maxConnectionSize = maxConnectionSize;
        Type sint = new Type("SINT", 0xC2, 1, null, 0, 0);
        string = new Type("STRING", STRUCTURE, 88, List.of(new Member("LEN", atomic("DINT"), 0, 0),
                new Member("DATA", sint, 82, 4)), STRING_TEMPLATE, STRING_TEMPLATE);
        templates.put(STRING_TEMPLATE, string);
    }

    static Type atomic(String name) {
        int code = ATOMIC.get(name);
        int size = switch (code) {
            case 0xC1, 0xC2, 0xC6 -> 1;
            case 0xC3, 0xC7 -> 2;
            case 0xC5, 0xC9, 0xCB -> 8;
            default -> 4;
        };
        return new Type(name, code, size, null, 0, 0);
    }

    static final Pattern TAG = Pattern.compile("(?:Program:(\\w+)\\.)?(\\w+):(.+)");
    static final Pattern TYPE = Pattern.compile("(\\w+)(\\{(.*)})?(?:\\[(\\d+)])?");

    /** Declares one tag from its text. */
    void declare(String text) {
        Matcher m = TAG.matcher(text);
        if (!m.matches()) throw new IllegalArgumentException("Bad tag " + text);
        String program = m.group(1);
        Matcher t = TYPE.matcher(m.group(3));
        if (!t.matches()) throw new IllegalArgumentException("Bad type " + m.group(3));
        Type type = type(t);
        int count = t.group(4) == null ? 0 : Integer.parseInt(t.group(4));
        if (type.name().equals("BOOL") && count > 0) {
            type = atomic("DWORD");
            count = (count + 31) / 32;
        }
        if (program != null && !programs.contains(program)) programs.add(program);
        tags.put(key(program, m.group(2)), new Tag(program, m.group(2), type, count,
                new byte[type.size() * Math.max(1, count)]));
    }

    Type type(Matcher t) {
        String name = t.group(1).toUpperCase(Locale.ROOT);
        if (t.group(2) == null) return name.equals("STRING") ? string : atomic(name);
        List<Member> members = new ArrayList<>();
        int offset = 0;
        for (String each : t.group(3).split(",")) {
            String[] parts = each.split(":");
            Matcher mt = TYPE.matcher(parts[1]);
            if (!mt.matches()) throw new IllegalArgumentException("Bad member " + each);
            Type member = type(mt);
            int count = mt.group(4) == null ? 0 : Integer.parseInt(mt.group(4));
            int align = Math.min(4, member.size());
            offset = (offset + align - 1) / align * align;
            members.add(new Member(parts[0], member, count, offset));
            offset += member.size() * Math.max(1, count);
        }
        int id = 0x100 + templates.size();
        byte[] definition = definition(t.group(1), members);
        Type type = new Type(t.group(1), STRUCTURE, (offset + 3) / 4 * 4, List.copyOf(members), id,
                Arrays.hashCode(definition) & 0xFFFF);
        templates.put(id, type);
        return type;
    }

    /** The template definition: 8 bytes per member, then the name and the member names. */
    static byte[] definition(String name, List<Member> members) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Member m : members) {
            u16(out, m.count());
            u16(out, m.type().word() | (m.count() > 0 ? 0x2000 : 0));
            u32(out, m.offset());
        }
        out.writeBytes((name + ";n").getBytes(StandardCharsets.US_ASCII));
        out.write(0);
        for (Member m : members) {
            out.writeBytes(m.name().getBytes(StandardCharsets.US_ASCII));
            out.write(0);
        }
        return out.toByteArray();
    }

    static String key(String program, String name) {
        return (program == null ? "" : program.toLowerCase(Locale.ROOT) + ".") + name.toLowerCase(Locale.ROOT);
    }

    public static void main(String[] args) throws IOException {
        LogixServer server = new LogixServer(Integer.parseInt(args[1]));
        for (int i = 2; i < args.length; i++) server.declare(args[i]);
        ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("READY " + listener.getLocalPort());
        System.out.flush();
        while (true) {
            Socket client = listener.accept();
            Thread.startVirtualThread(() -> server.new Session(client).run());
        }
    }

    /** One TCP client: its session handle and its open connections. */
    final class Session {
        final Socket socket;
        int handle;
        /** O->T connection id to the T->O id the originator chose. */
        final Map<Long, Long> connections = new HashMap<>();
        /** Connection serial to its O->T id, for Forward Close. */
        final Map<Integer, Long> serials = new HashMap<>();

        Session(Socket socket) {
            this.socket = socket;
        }

        void run() {
            try (socket) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                while (true) {
                    byte[] header = new byte[24];
                    in.readFully(header);
                    byte[] data = new byte[u16(header, 2)];
                    in.readFully(data);
                    int command = u16(header, 0);
                    long session = u32(header, 4);
                    if (command == 0x66) return; // UnRegisterSession
                    int status = 0;
                    byte[] reply;
                    if (command == 0x65) {
                        // The request's protocol version and options are echoed back unchecked,
                        // whereas a real target refuses a version it does not support.
                        handle = ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE);
                        reply = Arrays.copyOf(data, 4);
                        session = handle;
                    } else if (handle == 0 || session != handle) {
                        status = 0x64;
                        reply = new byte[0];
                    } else if (command == 0x6F || command == 0x70) {
                        reply = items(command, data);
                        if (reply == null) {
                            status = 0x03;
                            reply = new byte[0];
                        }
                    } else {
                        // Encapsulation commands other than the four served here, including
                        // ListIdentity and ListServices that a real EtherNet/IP device answers,
                        // get only an error status.
                        status = 0x01;
                        reply = new byte[0];
                    }
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    u16(frame, command);
                    u16(frame, reply.length);
                    u32(frame, session);
                    u32(frame, status);
                    frame.write(header, 12, 12); // sender context and options
                    frame.writeBytes(reply);
                    out.write(frame.toByteArray());
                    out.flush();
                }
            } catch (IOException closed) {
                // the client went away
            }
        }

        /** Answers the common packet of SendRRData or SendUnitData; null when it is malformed. */
        byte[] items(int command, byte[] data) {
            if (data.length < 8) return null;
            int count = u16(data, 6), p = 8;
            long connection = -1;
            byte[] request = null;
            int sequence = -1;
            for (int i = 0; i < count; i++) {
                if (p + 4 > data.length) return null;
                int type = u16(data, p), length = u16(data, p + 2);
                p += 4;
                if (p + length > data.length) return null;
                if (type == 0xA1 && length == 4) connection = u32(data, p);
                if (type == 0xB2) request = Arrays.copyOfRange(data, p, p + length);
                if (type == 0xB1 && length >= 2) {
                    sequence = u16(data, p);
                    request = Arrays.copyOfRange(data, p + 2, p + length);
                }
                p += length;
            }
            if (request == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            u32(out, 0);
            u16(out, 0);
            u16(out, 2);
            if (command == 0x6F) {
                u16(out, 0);
                u16(out, 0);
                byte[] reply = unconnected(request);
                u16(out, 0xB2);
                u16(out, reply.length);
                out.writeBytes(reply);
            } else {
                // Connections never time out in this stub: an id stays in the map until Forward
                // Close or the end of the session, whereas a real target drops a connection left
                // idle past its timeout.
                Long back = connections.get(connection);
                if (back == null) return null;
                byte[] reply = service(request);
                u16(out, 0xA1);
                u16(out, 4);
                u32(out, back);
                u16(out, 0xB1);
                u16(out, reply.length + 2);
                u16(out, sequence);
                out.writeBytes(reply);
            }
            return out.toByteArray();
        }

        /** An unconnected request: the Connection Manager's own services, else the request itself. */
        byte[] unconnected(byte[] request) {
            if (request.length < 2) return reply(0, 0x04, 0, new byte[0]);
            int service = request[0] & 0xFF;
            byte[] path = Arrays.copyOfRange(request, 2, Math.min(request.length, 2 + 2 * (request[1] & 0xFF)));
            byte[] data = Arrays.copyOfRange(request, Math.min(request.length, 2 + 2 * (request[1] & 0xFF)), request.length);
            if (!Arrays.equals(path, new byte[] {0x20, 0x06, 0x24, 0x01})) return service(request);
            try {
                return switch (service) {
                    case 0x52 -> { // Unconnected Send: the embedded request, its route taken as given
                        int length = u16(data, 2);
                        yield service(Arrays.copyOfRange(data, 4, 4 + length));
                    }
                    case 0x54, 0x5B -> forwardOpen(service, data);
                    case 0x4E -> forwardClose(data);
                    default -> reply(service, 0x08, 0, new byte[0]);
                };
            } catch (IndexOutOfBoundsException e) {
                return reply(service, 0x13, 0, new byte[0]);
            }
        }

        byte[] forwardOpen(int service, byte[] d) {
            boolean large = service == 0x5B;
            long toOriginator = u32(d, 6);
            int serial = u16(d, 10);
            int at = 26; // after the timeout multiplier block and the O->T RPI
            int size = large ? (int) (u32(d, at) & 0xFFFF) : u16(d, at) & 0x1FF;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Only the O->T size is checked; the T->O parameters, transport trigger and connection
            // path pass unvalidated, where a real target would check them.
            if (size > maxConnectionSize) {
                return reply(service, 0x01, 0x0109, new byte[0]);
            }
            long toTarget = ThreadLocalRandom.current().nextInt() & 0xFFFFFFFFL;
            connections.put(toTarget, toOriginator);
            serials.put(serial, toTarget);
            u32(out, toTarget);
            u32(out, toOriginator);
            out.write(d, 10, 8); // connection serial, vendor, originator serial
            // Both actual packet intervals are fixed at 2 s whatever RPIs were requested, where a
            // real target reports the intervals it grants.
            u32(out, 2_000_000);
            u32(out, 2_000_000);
            u16(out, 0);
            return reply(service, 0, 0, out.toByteArray());
        }

        byte[] forwardClose(byte[] d) {
            // Only the connection serial selects the connection; a real target matches the serial,
            // vendor id and originator serial together.
            Long id = serials.remove(u16(d, 2));
            if (id == null) return reply(0x4E, 0x01, 0x0107, new byte[0]);
            connections.remove(id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(d, 2, 8);
            u16(out, 0);
            return reply(0x4E, 0, 0, out.toByteArray());
        }
    }

    /** One CIP request to the Message Router, a tag, the Symbol, Template or Identity class. */
    synchronized byte[] service(byte[] request) {
        if (request.length < 2 || request.length < 2 + 2 * (request[1] & 0xFF)) return reply(0, 0x04, 0, new byte[0]);
        int service = request[0] & 0xFF;
        byte[] path = Arrays.copyOfRange(request, 2, 2 + 2 * (request[1] & 0xFF));
        byte[] data = Arrays.copyOfRange(request, 2 + 2 * (request[1] & 0xFF), request.length);
        try {
            if (path.length >= 2 && (path[0] & 0xFF) == 0x20) return classService(service, path, data);
            if (path.length >= 2 && (path[0] & 0xFF) == 0x91) {
                int[] at = {0};
                String program = null;
                String first = symbol(path, at);
                if (first.regionMatches(true, 0, "Program:", 0, 8)) {
                    program = first.substring(8);
                    if (at[0] < path.length && (path[at[0]] & 0xFF) == 0x20) return classService(service,
                            Arrays.copyOfRange(path, at[0], path.length), data, program);
                    first = symbol(path, at);
                }
                Ref ref = resolve(tags.get(key(program, first)), path, at);
                if (ref == null) return reply(service, 0x05, 0, new byte[0]);
                return tagService(service, ref, data);
            }
            return reply(service, 0x04, 0, new byte[0]);
        } catch (IndexOutOfBoundsException e) {
            return reply(service, 0x13, 0, new byte[0]);
        }
    }

    static String symbol(byte[] path, int[] at) {
        if ((path[at[0]] & 0xFF) != 0x91) throw new IndexOutOfBoundsException();
        int length = path[at[0] + 1] & 0xFF;
        String name = new String(path, at[0] + 2, length, StandardCharsets.US_ASCII);
        at[0] += 2 + length + (length % 2);
        return name;
    }

    /** Walks members and element segments from the tag; null when the path names nothing. */
    static Ref resolve(Tag tag, byte[] path, int[] at) {
        if (tag == null) return null;
        Type type = tag.type();
        int offset = 0, count = tag.count();
        while (at[0] < path.length) {
            int segment = path[at[0]] & 0xFF;
            if (segment == 0x91) {
                if (!type.structure() || count > 0) return null;
                String name = symbol(path, at);
                Member member = type.members().stream().filter(m -> m.name().equalsIgnoreCase(name)).findFirst().orElse(null);
                if (member == null) return null;
                offset += member.offset();
                type = member.type();
                count = member.count();
            } else if (segment >= 0x28 && segment <= 0x2A) {
                long index = segment == 0x28 ? path[at[0] + 1] & 0xFF
                        : segment == 0x29 ? u16(path, at[0] + 2) : u32(path, at[0] + 2);
                at[0] += segment == 0x28 ? 2 : segment == 0x29 ? 4 : 6;
                if (count == 0 || index >= count) return null;
                offset += (int) index * type.size();
                count = (int) (count - index);
                return at[0] == path.length ? new Ref(tag, type, offset, count) : resolveMember(tag, type, offset, path, at);
            } else {
                return null;
            }
        }
        return new Ref(tag, type, offset, Math.max(1, count));
    }

    /** Continues into the members of one structure element. */
    static Ref resolveMember(Tag tag, Type type, int offset, byte[] path, int[] at) {
        Tag element = new Tag(tag.program(), tag.name(), type, 0, tag.data());
        Ref inner = resolve(element, path, at);
        return inner == null ? null : new Ref(tag, inner.type(), offset + inner.offset(), inner.available());
    }

    byte[] tagService(int service, Ref ref, byte[] d) {
        Type type = ref.type();
        byte[] memory = ref.tag().data();
        switch (service) {
            case 0x4C, 0x52 -> {
                int elements = u16(d, 0);
                if (elements < 1 || elements > ref.available()) return reply(service, 0xFF, 0x2105, new byte[0]);
                int total = elements * type.size(), from = service == 0x52 ? (int) u32(d, 2) : 0;
                if (from > total) return reply(service, 0xFF, 0x2105, new byte[0]);
                // Replies are cut at FRAGMENT bytes for the fragmented read and not at all for
                // Read Tag, whatever maxConnectionSize is, since that value only gates Forward
                // Open; a real controller keeps each reply within the connection size.
                int end = service == 0x52 ? Math.min(total, from + FRAGMENT) : total;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                u16(out, type.structure() ? STRUCTURE : type.code());
                if (type.structure()) u16(out, type.handle());
                out.write(memory, ref.offset() + from, end - from);
                return reply(service, end < total ? 0x06 : 0, 0, out.toByteArray());
            }
            case 0x4D -> {
                int code = u16(d, 0), at = 2;
                if (code == STRUCTURE) {
                    if (!type.structure() || u16(d, 2) != type.handle()) return reply(service, 0xFF, 0x2107, new byte[0]);
                    at = 4;
                } else if (type.structure() || code != type.code()) {
                    return reply(service, 0xFF, 0x2107, new byte[0]);
                }
                int elements = u16(d, at);
                if (elements < 1 || elements > ref.available()) return reply(service, 0xFF, 0x2105, new byte[0]);
                if (d.length - at - 2 != elements * type.size()) return reply(service, d.length - at - 2 < elements * type.size() ? 0x13 : 0x15, 0, new byte[0]);
                System.arraycopy(d, at + 2, memory, ref.offset(), elements * type.size());
                return reply(service, 0, 0, new byte[0]);
            }
            case 0x4E -> {
                int size = u16(d, 0);
                if (type.structure() || size > type.size() || d.length != 2 + 2 * size) return reply(service, 0xFF, 0x2107, new byte[0]);
                for (int i = 0; i < size; i++) {
                    int at = ref.offset() + i;
                    memory[at] = (byte) ((memory[at] | d[2 + i]) & d[2 + size + i]);
                }
                return reply(service, 0, 0, new byte[0]);
            }
            default -> {
                return reply(service, 0x08, 0, new byte[0]);
            }
        }
    }

    byte[] classService(int service, byte[] path, byte[] data) {
        return classService(service, path, data, null);
    }

    byte[] classService(int service, byte[] path, byte[] d, String program) {
        int classId = path[1] & 0xFF;
        long instance = path.length < 4 ? 0 : (path[2] & 0xFF) == 0x24 ? path[3] & 0xFF
                : (path[2] & 0xFF) == 0x25 ? u16(path, 4) : -1;
        if (classId == 0x02 && service == 0x0A) return multiple(d);
        if (classId == 0x01 && service == 0x01 && instance == 1) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The identity is fixed and not drawn from the arguments, whereas a real device
            // reports its own vendor, product, revision, serial and name.
            u16(out, 1); // vendor
            u16(out, 14); // programmable logic controller
            u16(out, 0x5A); // product code
            out.write(33); // revision
            out.write(11);
            u16(out, 0x3060); // status: run mode
            u32(out, 0x00C0FFEE);
            byte[] name = "STANDIN-LOGIX".getBytes(StandardCharsets.US_ASCII);
            out.write(name.length);
            out.writeBytes(name);
            return reply(service, 0, 0, out.toByteArray());
        }
        if (classId == 0x6B && service == 0x55) return symbols(program, (int) instance);
        if (classId == 0x6C) {
            Type type = templates.get((int) instance);
            if (type == null) return reply(service, 0x05, 0, new byte[0]);
            byte[] definition = definition(type.name(), type.members());
            if (service == 0x03) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int count = u16(d, 0);
                u16(out, count);
                for (int i = 0; i < count; i++) {
                    int id = u16(d, 2 + 2 * i);
                    u16(out, id);
                    u16(out, 0);
                    switch (id) {
                        case 1 -> u16(out, type.handle());
                        case 2 -> u16(out, type.members().size());
                        case 4 -> u32(out, (definition.length + 23 + 3) / 4);
                        case 5 -> u32(out, type.size());
                        default -> { return reply(service, 0x14, 0, new byte[0]); }
                    }
                }
                return reply(service, 0, 0, out.toByteArray());
            }
            if (service == 0x4C) {
                int from = (int) u32(d, 0), bytes = u16(d, 4);
                if (from > definition.length) return reply(service, 0xFF, 0x2105, new byte[0]);
                int end = Math.min(definition.length, from + Math.min(bytes, FRAGMENT));
                boolean more = end < Math.min(definition.length, from + bytes);
                return reply(service, more ? 0x06 : 0, 0, Arrays.copyOfRange(definition, from, end));
            }
        }
        return reply(service, 0x08, 0, new byte[0]);
    }

    /** One page of symbols of the scope, from the start instance. */
    byte[] symbols(String program, int start) {
        if (program != null && programs.stream().noneMatch(program::equalsIgnoreCase)) return reply(0x55, 0x05, 0, new byte[0]);
        List<Object[]> scope = new ArrayList<>();
        for (Tag t : tags.values()) {
            if (program == null ? t.program() == null : program.equalsIgnoreCase(t.program())) {
                scope.add(new Object[] {t.name(), t.symbolType()});
            }
        }
        if (program == null) for (String p : programs) scope.add(new Object[] {"Program:" + p, 0x1068});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The attribute list in the request is never read: each entry always carries instance,
        // name and type, whereas a real controller returns just the attributes asked for.
        for (int i = Math.max(0, start - 1); i < scope.size(); i++) {
            if (out.size() > FRAGMENT) return reply(0x55, 0x06, 0, out.toByteArray());
            byte[] name = ((String) scope.get(i)[0]).getBytes(StandardCharsets.US_ASCII);
            u32(out, i + 1);
            u16(out, name.length);
            out.writeBytes(name);
            u16(out, (Integer) scope.get(i)[1]);
        }
        return reply(0x55, 0, 0, out.toByteArray());
    }

    byte[] multiple(byte[] d) {
        int count = u16(d, 0);
        List<byte[]> replies = new ArrayList<>();
        boolean failed = false;
        for (int i = 0; i < count; i++) {
            int start = u16(d, 2 + 2 * i), end = i + 1 < count ? u16(d, 4 + 2 * i) : d.length;
            byte[] reply = service(Arrays.copyOfRange(d, start, end));
            failed |= reply[2] != 0;
            replies.add(reply);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u16(out, count);
        int offset = 2 + 2 * count;
        for (byte[] r : replies) {
            u16(out, offset);
            offset += r.length;
        }
        replies.forEach(out::writeBytes);
        return reply(0x0A, failed ? 0x1E : 0, 0, out.toByteArray());
    }

    static byte[] reply(int service, int status, int extended, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(service | 0x80);
        out.write(0);
        out.write(status);
        out.write(extended != 0 ? 1 : 0);
        if (extended != 0) u16(out, extended);
        out.writeBytes(data);
        return out.toByteArray();
    }

    static void u16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    static void u32(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) out.write((int) (value >>> (8 * i)));
    }

    static int u16(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    static long u32(byte[] b, int at) {
        return u16(b, at) | (long) u16(b, at + 2) << 16;
    }
}
