/*
 * Builds and parses FINS messages for the connector. command wraps a Route, a service id and a
 * command code around parameter bytes from memoryRead, memoryWrite or multipleRead, and tcpFrame
 * adds the FINS/TCP header when the link is TCP. On the way back, sid pairs a reply with its
 * request, and response checks the reply and strips its header and end code. words, multipleWords
 * or cpuData then decode the data. A non-zero end code becomes an EndCodeException, and status
 * maps such a code to a quality and a readable name.
 */
package com.rennerio.scadaops.omron;

import com.rennerio.scadaops.driver.EndCodeException;
import com.rennerio.scadaops.driver.EndCodeStatus;
import com.rennerio.scadaops.driver.MalformedResponseException;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * FINS command framing, response parsing and end-code mapping. All fields are
 * big-endian on the wire.
 */
final class OmronProtocol {

    /** Prefix of this connector's end-code statuses. */
    static final String PREFIX = "fins";

    /**
     * Command codes are two bytes, main code high and sub code low; command writes them in that
     * order after the header.
     */
    static final int MEMORY_READ = 0x0101;
    static final int MEMORY_WRITE = 0x0102;
    static final int MULTIPLE_READ = 0x0104;
    static final int CPU_DATA_READ = 0x0501;

    /** ICF through SID. */
    static final int HEADER = 10;

    static final int MAX_POINTS = 128;

    static final int TCP_NODE_REQUEST = 0;
    static final int TCP_NODE_RESPONSE = 1;
    static final int TCP_FRAME = 2;

    static final int TCP_HEADER = 16;
    static final int MAX_FRAME = 4096;

    private OmronProtocol() {
    }

    /** A route reaching the unit, and the address this host answers on. */
    record Route(int dna, int da1, int da2, int sna, int sa1, int sa2) {
    }

    /**
     * Output is the 10-byte header, the two command bytes, then params; a memory read with its 6
     * parameter bytes gives an 18-byte frame. ByteArrayOutputStream.write keeps only the low 8
     * bits, so route fields and sid are sent modulo 256.
     */
    static byte[] command(Route route, int sid, int command, byte[] params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER + 2 + params.length);
        out.write(0x80); // ICF
        out.write(0x00); // reserved
        out.write(0x02); // gateway count
        out.write(route.dna());
        out.write(route.da1());
        out.write(route.da2());
        out.write(route.sna());
        out.write(route.sa1());
        out.write(route.sa2());
        out.write(sid);
        out.write(command >> 8);
        out.write(command);
        out.writeBytes(params);
        return out.toByteArray();
    }

    /** The service id a response echoes, which pairs it with its request. */
    static int sid(byte[] frame) {
        // Byte 9 is the last header byte; a frame too short to hold it yields -1, which no masked
        // byte value from 0 to 255 can equal.
        return frame.length < HEADER ? -1 : frame[9] & 0xFF;
    }

    /** @throws EndCodeException when the controller answered with one. */
    static byte[] response(byte[] frame, int command) throws IOException {
        // At least 14 bytes are needed: the header, the echoed command and the two end-code bytes.
        if (frame.length < HEADER + 4) {
            throw new MalformedResponseException("Short FINS response");
        }
        // Bit 0x40 of the ICF marks a response; a frame without it is a command, not a reply.
        if ((frame[0] & 0x40) == 0) {
            throw new MalformedResponseException("Not a FINS response");
        }
        int echoed = (frame[10] & 0xFF) << 8 | (frame[11] & 0xFF);
        if (echoed != command) {
            throw new MalformedResponseException("FINS response to another command");
        }
        // Masking clears the top bit of the main code and the top two bits of the sub code, so
        // those flag bits alone never turn success into an error: bytes 0x80 0xC0 give 0x0000 and
        // pass.
        int endCode = (frame[12] & 0x7F) << 8 | (frame[13] & 0x3F);
        if (endCode != 0) {
            throw new EndCodeException(endCode);
        }
        return Arrays.copyOfRange(frame, 14, frame.length);
    }

    /** Memory area read: area, word, bit, count big-endian. */
    static byte[] memoryRead(int area, int word, int count) {
        // The bit byte is always 0, and word and count are cut to 16 bits; word 0x1234 with count
        // 10 gives area, 0x12, 0x34, 0, 0x00, 0x0A.
        return new byte[] {(byte) area, (byte) (word >> 8), (byte) word, 0,
                (byte) (count >> 8), (byte) count};
    }

    /** Memory area write: area, word, bit, count big-endian, then the data. */
    static byte[] memoryWrite(int area, int word, int bit, int count, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(6 + data.length);
        out.write(area);
        out.write(word >> 8);
        out.write(word);
        // Here the bit byte comes from the caller, where memoryRead always sends 0.
        out.write(bit);
        out.write(count >> 8);
        out.write(count);
        out.writeBytes(data);
        return out.toByteArray();
    }

    /**
     * Each item is {area, word} and becomes four bytes: area, word high, word low and a zero bit.
     * The reply, three bytes per item, is checked by multipleWords against the same list in the
     * same order.
     */
    static byte[] multipleRead(List<int[]> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(items.size() * 4);
        for (int[] item : items) {
            out.write(item[0]);
            out.write(item[1] >> 8);
            out.write(item[1]);
            out.write(0x00);
        }
        return out.toByteArray();
    }

    static int[] words(byte[] data, int count) throws MalformedResponseException {
        // Exactly two bytes per word are required; bytes 0x12 0x34 0xAB 0xCD with count 2 give
        // 0x1234 and 0xABCD.
        if (data.length != count * 2) {
            throw new MalformedResponseException(
                    "FINS read returned " + data.length + " bytes for " + count + " words");
        }
        int[] out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = (data[i * 2] & 0xFF) << 8 | (data[i * 2 + 1] & 0xFF);
        }
        return out;
    }

    /**
     * Three bytes per item, area first. Read back rather than assumed: a unit
     * that returned the wrong area would otherwise be accepted silently.
     */
    static int[] multipleWords(byte[] data, List<int[]> items) throws MalformedResponseException {
        if (data.length != items.size() * 3) {
            throw new MalformedResponseException("FINS multiple read returned a wrong length");
        }
        int[] out = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Items are matched by position, so the list passed here must be the one given to
            // multipleRead.
            if ((data[i * 3] & 0xFF) != items.get(i)[0]) {
                throw new MalformedResponseException("FINS multiple read returned another area");
            }
            out[i] = (data[i * 3 + 1] & 0xFF) << 8 | (data[i * 3 + 2] & 0xFF);
        }
        return out;
    }

    /** Packs words big-endian, two bytes each. */
    static byte[] bytes(int[] words) {
        // Inverse of words: 0x1234 becomes 0x12 0x34, and bits above 16 are dropped.
        byte[] out = new byte[words.length * 2];
        for (int i = 0; i < words.length; i++) {
            out[i * 2] = (byte) (words[i] >> 8);
            out[i * 2 + 1] = (byte) words[i];
        }
        return out;
    }

    /** The controller-model field and the controller-version field, trimmed. */
    static String[] cpuData(byte[] data) throws MalformedResponseException {
        // Both 20-byte fields sit in the first 40 bytes; anything after them is ignored.
        if (data.length < 40) {
            throw new MalformedResponseException("Short CPU unit data");
        }
        return new String[] {text(data, 0, 20), text(data, 20, 20)};
    }

    static String text(byte[] data, int offset, int length) {
        // The field ends at the first NUL or after length bytes; the caller must make sure offset
        // plus length fits in data, as cpuData does.
        int end = offset;
        while (end < offset + length && data[end] != 0) {
            end++;
        }
        // ISO_8859_1 maps every byte to one char, so the printable-range test below sees the raw
        // byte values.
        String raw = new String(data, offset, end - offset, StandardCharsets.ISO_8859_1);
        // Non-printable characters become spaces.
        StringBuilder clean = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            clean.append(c >= 0x20 && c < 0x7F ? c : ' ');
        }
        return clean.toString().trim();
    }

    static byte[] tcpFrame(int command, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(TCP_HEADER + payload.length);
        out.writeBytes("FINS".getBytes(StandardCharsets.US_ASCII));
        // Length counted from the command field: command, error and payload.
        int length = 8 + payload.length;
        writeInt(out, length);
        writeInt(out, command);
        writeInt(out, 0); // no error code
        out.writeBytes(payload);
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        // Big-endian: the high byte goes first, and write keeps only the low 8 bits of each
        // shifted value.
        out.write(value >> 24);
        out.write(value >> 16);
        out.write(value >> 8);
        out.write(value);
    }

    /**
     * Names only the listed codes; any other, including 0x0000, comes back as "unknown".
     */
    static String name(int code) {
        return switch (code) {
            case 0x0001 -> "service canceled";
            case 0x0101 -> "local node not in network";
            case 0x0102 -> "token timeout";
            case 0x0103 -> "retries failed";
            case 0x0104 -> "too many send frames";
            case 0x0105 -> "node address range error";
            case 0x0106 -> "node address duplication";
            case 0x0201 -> "destination node not in network";
            case 0x0202 -> "unit missing";
            case 0x0203 -> "third node missing";
            case 0x0204 -> "destination node busy";
            case 0x0205 -> "response timeout";
            case 0x0401 -> "undefined command";
            case 0x0402 -> "not supported by model or version";
            case 0x1001 -> "command too long";
            case 0x1002 -> "command too short";
            case 0x1003 -> "elements and data do not match";
            case 0x1004 -> "command format error";
            case 0x1101 -> "no area type";
            case 0x1103 -> "address range exceeded";
            case 0x1104 -> "address range exceeded";
            case 0x110B -> "response too long";
            case 0x110C -> "parameter error";
            case 0x2101 -> "read only";
            case 0x2102 -> "write protected";
            case 0x2201 -> "not executable in the current mode";
            case 0x2205 -> "service in progress";
            default -> "unknown";
        };
    }

    static EndCodeStatus status(int code) {
        // The main code in the high byte picks a group quality; 0x0205 falls in group 0x02 and
        // gives BAD_COMM_FAILURE.
        QualityCode quality = switch (code >> 8) {
            case 0x01, 0x02, 0x03 -> QualityCode.BAD_COMM_FAILURE;
            case 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26 -> QualityCode.BAD_DEVICE_FAILURE;
            default -> QualityCode.BAD;
        };
        // Address and access errors take precedence over their group.
        quality = switch (code) {
            // For example, 0x2102 first gets BAD_DEVICE_FAILURE from group 0x21, then
            // BAD_ACCESS_DENIED here; 0x1101 goes from BAD to BAD_ADDRESS_INVALID.
            case 0x1101, 0x1103, 0x1104 -> QualityCode.BAD_ADDRESS_INVALID;
            case 0x2101, 0x2102 -> QualityCode.BAD_ACCESS_DENIED;
            default -> quality;
        };
        return EndCodeStatus.endCode(PREFIX, code, quality, name(code));
    }
}
