/*
 * Builds and parses the byte layouts of EtherNet/IP encapsulation and CIP messages, all
 * little-endian and all static. Requests are built from the inside out. A service builder such as
 * readTag or multipleServicePacket produces a CIP request through request(), and unconnectedSend
 * may wrap it for a route. sendRrData or sendUnitData then place it in common-packet items, and
 * encapsulate adds the 24-byte header. Replies travel the other way: unconnectedData or
 * connectedData extract the CIP bytes, parseReply separates status from data, and multipleReplies
 * or symbols split that data further.
 */
package com.rennerio.scadaops.logix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** EtherNet/IP encapsulation and CIP services, as plain byte operations. */
final class Cip {
    private Cip() {}

    static final int REGISTER_SESSION = 0x65;
    static final int UNREGISTER_SESSION = 0x66;
    static final int SEND_RR_DATA = 0x6f;
    static final int SEND_UNIT_DATA = 0x70;
    /**
     * Length of the header that encapsulate writes: command 2, length 2, session 4, status 4,
     * sender context 8 and options 4 bytes. Callers strip this many bytes from a reply frame
     * before parsing its data.
     */
    static final int HEADER = 24;

    static final int ITEM_NULL = 0x0000;
    static final int ITEM_UNCONNECTED_DATA = 0x00b2;
    static final int ITEM_CONNECTED_ADDRESS = 0x00a1;
    static final int ITEM_CONNECTED_DATA = 0x00b1;

    /**
     * Service codes are read by the class a request addresses, so equal values are told apart only
     * by the path sent with them. READ_TAG and READ_TEMPLATE, UNCONNECTED_SEND and
     * READ_TAG_FRAGMENTED, and READ_MODIFY_WRITE and FORWARD_CLOSE share codes.
     */
    static final int MULTIPLE_SERVICE = 0x0a;
    static final int READ_TAG = 0x4c;
    static final int WRITE_TAG = 0x4d;
    static final int UNCONNECTED_SEND = 0x52;
    static final int GET_INSTANCE_ATTRIBUTE_LIST = 0x55;
    static final int GET_ATTRIBUTES_ALL = 0x01;
    static final int GET_ATTRIBUTE_LIST = 0x03;
    static final int READ_TAG_FRAGMENTED = 0x52;
    static final int READ_MODIFY_WRITE = 0x4e;
    static final int READ_TEMPLATE = 0x4c;
    static final int FORWARD_OPEN = 0x54;
    static final int LARGE_FORWARD_OPEN = 0x5b;
    static final int FORWARD_CLOSE = 0x4e;

    static final int STATUS_OK = 0x00;
    static final int STATUS_PARTIAL = 0x06;
    static final int STATUS_EMBEDDED_ERROR = 0x1e;
    static final int STATUS_CONNECTION_FAILURE = 0x01;
    static final int STATUS_SERVICE_NOT_SUPPORTED = 0x08;

    static final int CLASS_MESSAGE_ROUTER = 0x02;
    static final int CLASS_CONNECTION_MANAGER = 0x06;
    static final int CLASS_SYMBOL = 0x6b;
    static final int CLASS_IDENTITY = 0x01;
    static final int CLASS_TEMPLATE = 0x6c;

    /**
     * These have the layout instancePath writes for instance 1, addressing the classes
     * CLASS_MESSAGE_ROUTER and CLASS_CONNECTION_MANAGER.
     */
    static final byte[] MESSAGE_ROUTER = {0x20, 0x02, 0x24, 0x01};
    static final byte[] CONNECTION_MANAGER = {0x20, 0x06, 0x24, 0x01};

    /** A reply to one CIP service. */
    record Reply(int service, int status, int[] extended, byte[] data) {
        boolean ok() {
            return status == STATUS_OK;
        }

        /** The first extended status word, or zero when there is none. */
        int extendedOrZero() {
            // extended holds one entry per status word that parseReply read, so it is empty for a
            // reply without extended status.
            return extended.length == 0 ? 0 : extended[0];
        }
    }

    /** Something malformed in what the controller sent back. */
    static final class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolException(String message) {
            super(message);
        }
    }

    /** The encapsulation layer refused the request. */
    static final class EncapsulationException extends IOException {
        private static final long serialVersionUID = 1L;
        final int status;

        EncapsulationException(int status) {
            super("EtherNet/IP encapsulation status " + status);
            this.status = status;
        }
    }

    /** Frames a command with its data into an encapsulation packet, little-endian. */
    static byte[] encapsulate(int command, int session, long context, byte[] data) {
        // Lengths and the session go through u16 and u32, which keep only the low 16 or 32 bits.
        // Data over 65535 bytes therefore gets a wrong length field without any error.
        var out = new ByteArrayOutputStream();
        u16(out, command);
        u16(out, data.length);
        u32(out, session);
        u32(out, 0); // status
        // The 64-bit sender context goes out low byte first. exchangeOnce rebuilds it in the same
        // order to match a reply to its request.
        for (int i = 0; i < 8; i++) {
            out.write((int) (context >>> (8 * i)));
        }
        u32(out, 0); // options
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** A RegisterSession command's data: protocol version 1, no flags. */
    static byte[] registerSessionData() {
        return new byte[]{0x01, 0x00, 0x00, 0x00};
    }

    /**
     * A SendRRData command's data: interface handle, timeout, then one null address
     * item and one unconnected-data item wrapping the CIP request. Replies and
     * requests share this layout.
     */
    static byte[] sendRrData(int timeoutSeconds, byte[] request) {
        var out = new ByteArrayOutputStream();
        u32(out, 0); // interface handle, always CIP
        // Only 16 bits of timeout are written, which is why sendDirect clamps it to 1..65535
        // before calling.
        u16(out, timeoutSeconds);
        u16(out, 2); // item count
        u16(out, ITEM_NULL);
        u16(out, 0);
        u16(out, ITEM_UNCONNECTED_DATA);
        u16(out, request.length);
        out.writeBytes(request);
        return out.toByteArray();
    }

    /** The unconnected-data item of a SendRRData reply. */
    static byte[] unconnectedData(byte[] data) throws ProtocolException {
        // Reply data begins with a 4-byte interface handle and a 2-byte timeout, so the item count
        // sits at offset 6 and the first item at offset 8.
        if (data.length < 8) {
            throw new ProtocolException("Truncated SendRRData reply");
        }
        int count = u16(data, 6);
        int p = 8;
        // Each item is a 2-byte type and a 2-byte length followed by that many bytes, and unwanted
        // items are skipped by their length. Every length is checked against the array, so a short
        // reply throws ProtocolException rather than an index error.
        for (int i = 0; i < count; i++) {
            if (p + 4 > data.length) {
                throw new ProtocolException("Truncated common packet");
            }
            int type = u16(data, p);
            int length = u16(data, p + 2);
            p += 4;
            if (p + length > data.length) {
                throw new ProtocolException("Truncated common packet item");
            }
            if (type == ITEM_UNCONNECTED_DATA) {
                // Only the first unconnected-data item is returned; any later items are ignored.
                return Arrays.copyOfRange(data, p, p + length);
            }
            p += length;
        }
        throw new ProtocolException("No unconnected data item in the reply");
    }

    /** A SendUnitData command's data: the connected address item and the sequenced item. */
    static byte[] sendUnitData(long connectionId, int sequence, byte[] request) {
        var out = new ByteArrayOutputStream();
        u32(out, 0); // interface handle
        u16(out, 0); // timeout
        u16(out, 2); // item count
        u16(out, ITEM_CONNECTED_ADDRESS);
        u16(out, 4);
        u32(out, connectionId);
        u16(out, ITEM_CONNECTED_DATA);
        // This length counts the 2-byte sequence count written next, so it is the request length
        // plus 2. EipClient.budget subtracts the same 2 bytes.
        u16(out, request.length + 2);
        u16(out, sequence);
        out.writeBytes(request);
        return out.toByteArray();
    }

    /** A connected-data reply: the originator connection and the sequenced CIP reply. */
    record ConnectedData(long connectionId, int sequence, byte[] data) {}

    /**
     * Reads a SendUnitData reply: the connection id from its address item, and the
     * sequence count and CIP reply from its connected data item.
     */
    static ConnectedData connectedData(byte[] data) throws ProtocolException {
        if (data.length < 8) {
            throw new ProtocolException("Truncated SendUnitData reply");
        }
        int count = u16(data, 6);
        int p = 8;
        // Stays -1 unless a 4-byte address item comes before the data item. Compared with an
        // unsigned 32-bit id, -1 never matches.
        long connectionId = -1;
        for (int i = 0; i < count; i++) {
            if (p + 4 > data.length) {
                throw new ProtocolException("Truncated common packet");
            }
            int type = u16(data, p);
            int length = u16(data, p + 2);
            p += 4;
            if (p + length > data.length) {
                throw new ProtocolException("Truncated common packet item");
            }
            if (type == ITEM_CONNECTED_ADDRESS && length == 4) {
                connectionId = u32(data, p);
            }
            if (type == ITEM_CONNECTED_DATA) {
                if (length < 2) {
                    throw new ProtocolException("Connected data item without sequence count");
                }
                // The data item's first two bytes are the sequence count, and the rest is the CIP
                // reply. Returning here means items after the data item are never read.
                return new ConnectedData(connectionId, u16(data, p), Arrays.copyOfRange(data, p + 2, p + length));
            }
            p += length;
        }
        throw new ProtocolException("No connected data item in the reply");
    }

    // --- CIP services ------------------------------------------------------

    /** {@code service}, the path in words, then {@code data} — every CIP request has this shape. */
    static byte[] request(int service, byte[] path, byte[] data) {
        // The size byte counts 16-bit words, so only an even path can be described; for example, a
        // 4-byte path gets a size of 2.
        if (path.length % 2 != 0) {
            throw new IllegalArgumentException("Path must be an even length");
        }
        var out = new ByteArrayOutputStream();
        out.write(service);
        out.write(path.length / 2);
        out.writeBytes(path);
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** The Unconnected Send wrapper that carries a request across a route. */
    static byte[] unconnectedSend(byte[] embedded, byte[] route) {
        var data = new ByteArrayOutputStream();
        data.write(0x0a); // priority, ticks
        data.write(0x05); // timeout ticks
        u16(data, embedded.length);
        data.writeBytes(embedded);
        // The pad byte comes after the length field was written, so the length still reports the
        // unpadded size.
        if (embedded.length % 2 == 1) {
            data.write(0);
        }
        // The route size rounds up to whole words, and an odd route gets a pad byte. A 3-byte
        // route gives size 2, a reserved zero, the 3 route bytes, then one zero.
        data.write((route.length + 1) / 2); // route size in words
        data.write(0);
        data.writeBytes(route);
        if (route.length % 2 == 1) {
            data.write(0);
        }
        return request(UNCONNECTED_SEND, CONNECTION_MANAGER, data.toByteArray());
    }

    /** A Read Tag request for a number of elements. */
    static byte[] readTag(byte[] path, int elements) {
        var data = new ByteArrayOutputStream();
        u16(data, elements);
        return request(READ_TAG, path, data.toByteArray());
    }

    /** A Write Tag request; a structure type also carries its handle. */
    static byte[] writeTag(byte[] path, int typeCode, int handle, int elements, byte[] value) {
        var data = new ByteArrayOutputStream();
        u16(data, typeCode);
        // The handle is written only for type code 0x02a0, the structure case in the doc comment.
        // For any other type the handle argument is ignored.
        if (typeCode == 0x02a0) {
            u16(data, handle);
        }
        u16(data, elements);
        data.writeBytes(value);
        return request(WRITE_TAG, path, data.toByteArray());
    }

    /** One fragment of a tag read, from a byte offset. */
    static byte[] readTagFragmented(byte[] path, int elements, long offset) {
        var data = new ByteArrayOutputStream();
        u16(data, elements);
        u32(data, offset);
        return request(READ_TAG_FRAGMENTED, path, data.toByteArray());
    }

    /** A Read Modify Write request with an OR mask and an AND mask of equal size. */
    static byte[] readModifyWrite(byte[] path, byte[] orMask, byte[] andMask) {
        if (orMask.length != andMask.length) {
            throw new IllegalArgumentException("Mask sizes differ");
        }
        var data = new ByteArrayOutputStream();
        // The size field gives the length of one mask. The OR mask and then the AND mask follow,
        // so the data is 2 + 2 × size bytes.
        u16(data, orMask.length);
        data.writeBytes(orMask);
        data.writeBytes(andMask);
        return request(READ_MODIFY_WRITE, path, data.toByteArray());
    }

    /** A logical segment for a class/instance path. */
    static byte[] instancePath(int classId, int instance) {
        var path = new ByteArrayOutputStream();
        path.write(0x20);
        path.write(classId);
        // Instances below 0x100 use the one-byte segment. Larger ones use the 16-bit form after a
        // pad byte; instance 300 gives 0x25, 0x00, 0x2c, 0x01. classId is always written as one
        // byte.
        if (instance < 0x100) {
            path.write(0x24);
            path.write(instance);
        } else {
            path.write(0x25);
            path.write(0x00);
            u16(path, instance);
        }
        return path.toByteArray();
    }

    /** Identity object, instance one, with every attribute. */
    static byte[] identityRequest() {
        return request(GET_ATTRIBUTES_ALL, instancePath(CLASS_IDENTITY, 1), new byte[0]);
    }

    /** Get Attribute List on the Template Object. */
    static byte[] templateAttributes(int templateId, int... attributes) {
        var data = new ByteArrayOutputStream();
        u16(data, attributes.length);
        for (int a : attributes) {
            u16(data, a);
        }
        return request(GET_ATTRIBUTE_LIST, instancePath(CLASS_TEMPLATE, templateId), data.toByteArray());
    }

    /** Reads the template definition words from a byte offset. */
    static byte[] readTemplate(int templateId, long offset, int bytes) {
        var data = new ByteArrayOutputStream();
        // Here the offset comes before the byte count, the reverse of readTagFragmented's
        // count-then-offset order.
        u32(data, offset);
        u16(data, bytes);
        return request(READ_TAG, instancePath(CLASS_TEMPLATE, templateId), data.toByteArray());
    }

    /**
     * A Multiple Service Packet addressed to the Message Router. The embedded
     * requests are complete CIP requests (service, path size, path, data).
     */
    static byte[] multipleServicePacket(List<byte[]> requests) {
        var data = new ByteArrayOutputStream();
        u16(data, requests.size());
        // Offsets count from the start of the count field: 2 bytes of count plus 2 per offset
        // entry come before the first request. Two requests of 10 and 6 bytes get offsets 6 and
        // 16.
        int offset = 2 + 2 * requests.size();
        for (byte[] r : requests) {
            u16(data, offset);
            offset += r.length;
        }
        for (byte[] r : requests) {
            data.writeBytes(r);
        }
        return request(MULTIPLE_SERVICE, MESSAGE_ROUTER, data.toByteArray());
    }

    /** Bytes a multiple-service packet adds around its embedded requests. */
    static int multipleServiceOverhead(int count) {
        // The overhead is service and path-size bytes (2), the 4-byte path, the 2-byte count and
        // one 2-byte offset per request. Three requests add 14 bytes.
        return 2 /* enclosing service+path size */ + MESSAGE_ROUTER.length + 2 + 2 * count;
    }

    /** Get Instance Attribute List on the Symbol Object, returning one page of symbol info. */
    static byte[] symbolList(String program, int startInstance) {
        var path = new ByteArrayOutputStream();
        // A non-null program puts a symbolic segment for "Program:" plus its name ahead of the
        // Symbol class segment. A null program sends the class segment alone.
        if (program != null) {
            LogixAddress.symbolic(path, "Program:" + program);
        }
        path.write(0x20);
        path.write(CLASS_SYMBOL);
        // The instance always uses the 16-bit form, even for a small start instance.
        path.write(0x25);
        path.write(0x00);
        u16(path, startInstance);
        var data = new ByteArrayOutputStream();
        // Two attribute ids are requested, name then symbol type. symbols() parses each instance's
        // reply in that order.
        u16(data, 2);
        u16(data, 1); // name
        u16(data, 2); // symbol type
        return request(GET_INSTANCE_ATTRIBUTE_LIST, path.toByteArray(), data.toByteArray());
    }

    /** One controller tag. */
    record Symbol(int instance, String name, int type) {}

    /** Parses symbol-object instances until the data runs out. */
    static List<Symbol> symbols(byte[] data) throws ProtocolException {
        var out = new ArrayList<Symbol>();
        int p = 0;
        // Each entry is a 4-byte instance, a 2-byte name length, the name bytes and a 2-byte type,
        // or 8 plus the name length in bytes. An entry cut short anywhere throws instead of being
        // dropped.
        while (p < data.length) {
            if (p + 6 > data.length) {
                throw new ProtocolException("Truncated symbol list");
            }
            // The unsigned instance is narrowed to int, so an id at or above 2^31 comes out
            // negative.
            int instance = (int) u32(data, p);
            int length = u16(data, p + 4);
            p += 6;
            if (p + length + 2 > data.length) {
                throw new ProtocolException("Truncated symbol list");
            }
            // ISO-8859-1 maps each byte to one char, so any byte sequence decodes without
            // replacement.
            String name = new String(data, p, length, StandardCharsets.ISO_8859_1);
            p += length;
            int type = u16(data, p);
            p += 2;
            out.add(new Symbol(instance, name, type));
        }
        return out;
    }

    /** Parses a CIP reply starting at {@code off}; its data runs to the end of {@code bytes}. */
    static Reply parseReply(byte[] bytes, int off) throws ProtocolException {
        if (bytes.length < off + 4) {
            throw new ProtocolException("Truncated CIP reply");
        }
        // The byte at off + 1 is not read. The general status is at off + 2 and the count of
        // extended status words at off + 3.
        int service = bytes[off] & 0xff;
        int status = bytes[off + 2] & 0xff;
        int extendedWords = bytes[off + 3] & 0xff;
        int p = off + 4;
        // Each extended word takes 2 bytes, so the data starts after them; one extended word puts
        // the data at off + 6.
        if (bytes.length < p + 2 * extendedWords) {
            throw new ProtocolException("Truncated CIP status");
        }
        int[] extended = new int[extendedWords];
        for (int i = 0; i < extendedWords; i++) {
            extended[i] = u16(bytes, p + 2 * i);
        }
        p += 2 * extendedWords;
        return new Reply(service, status, extended, Arrays.copyOfRange(bytes, p, bytes.length));
    }

    /** Splits a Multiple Service Packet reply into the replies of its embedded services. */
    static List<Reply> multipleReplies(Reply reply, int expected) throws ProtocolException {
        byte[] d = reply.data();
        if (d.length < 2) {
            throw new ProtocolException("Truncated multiple service reply");
        }
        int count = u16(d, 0);
        // Requiring exactly the number of services sent lets callers match replies to requests by
        // position.
        if (count != expected) {
            throw new ProtocolException("Service count mismatch");
        }
        if (d.length < 2 + 2 * count) {
            throw new ProtocolException("Truncated multiple service reply");
        }
        var out = new ArrayList<Reply>(count);
        for (int i = 0; i < count; i++) {
            // Each reply runs from its offset to the next offset, and the last runs to the end of
            // d. Offsets count from the start of d, the same base multipleServicePacket uses.
            int start = u16(d, 2 + 2 * i);
            int end = i + 1 < count ? u16(d, 2 + 2 * (i + 1)) : d.length;
            if (start > end || end > d.length) {
                throw new ProtocolException("Bad service offsets");
            }
            out.add(parseReply(Arrays.copyOfRange(d, start, end), 0));
        }
        return out;
    }

    // --- in-memory little-endian numbers -----------------------------------

    static void u16(ByteArrayOutputStream out, int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits of its argument, so these writers
        // drop higher bits without error.
        out.write(value);
        out.write(value >> 8);
    }

    static void u32(ByteArrayOutputStream out, long value) {
        for (int i = 0; i < 4; i++) {
            out.write((int) (value >>> (8 * i)));
        }
    }

    static int u16(byte[] b, int off) {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8);
    }

    static long u32(byte[] b, int off) {
        // The 0xffL masks build the value in a long, so the result lies in 0..2^32-1 and is never
        // negative.
        return (b[off] & 0xffL) | ((b[off + 1] & 0xffL) << 8) | ((b[off + 2] & 0xffL) << 16)
                | ((b[off + 3] & 0xffL) << 24);
    }
}
