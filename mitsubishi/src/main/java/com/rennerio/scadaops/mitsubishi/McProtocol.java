/*
 * Encodes SLMP requests as binary 3E or 4E frames and decodes the fixed parts of responses.
 * request wraps a command part built by batch, batchWrite, bitWrite or randomRead in the header.
 * McClient calls dataLength and serial while reading, then response to check the whole frame and
 * strip the end code. All multi-byte fields are little-endian through le16, u16 and device, which
 * rely on ByteArrayOutputStream.write keeping only the low eight bits of its argument. name and
 * status turn a non-zero end code into text and a quality code.
 */
package com.rennerio.scadaops.mitsubishi;

import com.rennerio.scadaops.driver.EndCodeException;
import com.rennerio.scadaops.driver.EndCodeStatus;
import com.rennerio.scadaops.driver.MalformedResponseException;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The SLMP frame (MELSEC communication protocol, 3E/4E frame) as bytes. Requests
 * and the end code of responses only; no data types. The data part of a response carries
 * device values in device (little-endian) byte order, two bytes per word.
 */
final class McProtocol {
    private McProtocol() {
    }

    /**
     * Prefix under which end-code statuses are reported.
     */
    static final String PREFIX = "mc";

    // request subheaders
    static final int REQUEST_3E = 0x50;
    static final int REQUEST_4E = 0x54;
    // response subheaders
    static final int RESPONSE_3E = 0xD0;
    static final int RESPONSE_4E = 0xD4;

    static final int BATCH_READ = 0x0401;
    static final int BATCH_WRITE = 0x1401;
    static final int RANDOM_READ = 0x0403;
    static final int CPU_MODEL = 0x0101;

    static final int WORD_UNITS = 0x00;
    static final int BIT_UNITS = 0x01;

    // point limit handed to the read planner
    static final int MAX_POINTS = 0xC0;

    /**
     * 3E: subheader 2, network 1, PC 1, module I/O 2, station 1 and length 2 bytes, 9 in all; 4E
     * adds a 2-byte serial and 2 fixed bytes, 13 in all.
     */
    static final int HEADER_3E = 9; // subheader .. data length
    static final int HEADER_4E = 13; // subheader .. data length

    /**
     * Routing fields of the request header: network number, PC number, request destination
     * module I/O and station number; {@code timer} is the CPU monitoring timer.
     */
    record Route(int networkNo, int pcNo, int moduleIo, int stationNo, int timer) {
    }

    /** Builds a complete request frame for one command. */
    static byte[] request(boolean is4E, int serial, Route route, int command, int subcommand,
            byte[] data) {
        // The length counts the timer, command and subcommand (2 bytes each) plus the data, so a
        // batch read with its 6-byte part gives 12 and a 3E frame of 9 + 12 = 21 bytes.
        int length = 6 + data.length; // monitoring timer .. data
        // The capacity is sized for the larger 4E header, so one estimate serves both frames.
        var out = new ByteArrayOutputStream(HEADER_4E + 8 + data.length);
        if (is4E) {
            out.write(REQUEST_4E);
            out.write(0); // subheader
            // The serial sits at offset 2, where serial() reads the echo in responses.
            le16(out, serial);
            le16(out, 0); // fixed
        } else {
            out.write(REQUEST_3E);
            out.write(0);
        }
        out.write(route.networkNo());
        out.write(route.pcNo());
        le16(out, route.moduleIo());
        out.write(route.stationNo());
        le16(out, length);
        le16(out, route.timer());
        le16(out, command);
        le16(out, subcommand);
        out.writeBytes(data);
        return out.toByteArray();
    }

    /** The data length of a response from its header-through-length bytes. */
    static int dataLength(byte[] header, boolean is4E) throws MalformedResponseException {
        int expected = is4E ? RESPONSE_4E : RESPONSE_3E;
        // The second subheader byte must be zero for both frame kinds.
        if ((header[0] & 0xFF) != expected || header[1] != 0) {
            throw new MalformedResponseException("Not an MC protocol "
                    + (is4E ? "4E" : "3E") + " response");
        }
        // The length field occupies the last two header bytes, at offset 7 on 3E and 11 on 4E.
        int at = is4E ? 11 : 7;
        return u16(header, at);
    }

    /** The 4E serial echo, or {@code -1} for a frame too short to carry one. */
    static int serial(byte[] frame) {
        // A frame shorter than 4 bytes gives -1, which no 16-bit serial ever equals.
        return frame.length < 4 ? -1 : u16(frame, 2);
    }

    /**
     * Validates a whole response frame and returns its data part.
     *
     * @throws EndCodeException on a non-zero end code
     */
    static byte[] response(byte[] frame, boolean is4E) throws IOException {
        int header = is4E ? HEADER_4E : HEADER_3E;
        // The header plus two bytes are needed before the end code can be read.
        if (frame.length < header + 2) {
            throw new MalformedResponseException("Short MC response");
        }
        int length = dataLength(frame, is4E);
        // The length includes the 2-byte end code, and the frame must be exactly header + length;
        // example: a 3E read of two words has length 6 and a 15-byte frame, and bytes 11..14 are
        // returned.
        if (length < 2 || frame.length != header + length) {
            throw new MalformedResponseException("MC response length does not match its header");
        }
        int endCode = u16(frame, header);
        // Data is returned only when the end code is 0.
        if (endCode != 0) throw new EndCodeException(endCode);
        return Arrays.copyOfRange(frame, header + 2, frame.length);
    }

    /** A batch request part: device area, head and point count. */
    static byte[] batch(int code, int head, int points) {
        var out = new ByteArrayOutputStream(6);
        // Three head bytes, the area code, then a 2-byte point count: 6 bytes.
        device(out, code, head);
        le16(out, points);
        return out.toByteArray();
    }

    /** Batch Write in word units: the part followed by the values, device byte order. */
    static byte[] batchWrite(int code, int head, int[] words) {
        var out = new ByteArrayOutputStream(6 + words.length * 2);
        out.writeBytes(batch(code, head, words.length));
        for (int w : words) {
            // Only the low 16 bits of each value are sent.
            le16(out, w);
        }
        return out.toByteArray();
    }

    /** Batch Write in bit units for one bit (one bit per byte, high nibble carries the bit). */
    static byte[] bitWrite(int code, int point, boolean value) {
        var out = new ByteArrayOutputStream(7);
        out.writeBytes(batch(code, point, 1));
        // A point is written as one byte with its value in the high nibble, so on is 0x10.
        out.write(value ? 0x10 : 0x00);
        return out.toByteArray();
    }

    /** A Random Read part: two counts, then device entries, words first then dwords. */
    static byte[] randomRead(List<int[]> words, List<int[]> dwords) {
        var out = new ByteArrayOutputStream(2 + 4 * (words.size() + dwords.size()));
        // Each count is written as one byte, so only list sizes up to 255 are encoded intact.
        out.write(words.size());
        out.write(dwords.size());
        // Each entry holds the area code at [0] and the head at [1].
        for (int[] w : words) device(out, w[0], w[1]);
        for (int[] d : dwords) device(out, d[0], d[1]);
        return out.toByteArray();
    }

    /** Turns little-endian byte pairs into words, checking the length. */
    static int[] words(byte[] data, int count) throws MalformedResponseException {
        // Example: a count of 2 needs exactly 4 bytes, and bytes 34 12 78 56 give 0x1234 and
        // 0x5678.
        if (data.length != count * 2) {
            throw new MalformedResponseException(
                    "MC read returned " + data.length + " bytes for " + count + " words");
        }
        var out = new int[count];
        for (int i = 0; i < count; i++) {
            out[i] = u16(data, 2 * i);
        }
        return out;
    }

    /** CPU model name (blanks trimmed) and the model code as 4 hex digits. */
    static String[] cpuModel(byte[] data) throws MalformedResponseException {
        if (data.length < 16 + 2) {
            throw new MalformedResponseException("Short CPU model response");
        }
        // The first 16 bytes are the blank-padded ASCII name, and the next two bytes are the model
        // code.
        String name = new String(data, 0, 16, StandardCharsets.US_ASCII).trim();
        String code = String.format(Locale.ROOT, "0x%04X", u16(data, 16));
        return new String[] {printable(name), code};
    }

    // non-printable characters become blanks
    private static String printable(String text) {
        var out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only 0x20..0x7E are kept, then the result is trimmed again because blanks may now
            // sit at the ends.
            out.append(c >= 0x20 && c < 0x7F ? c : ' ');
        }
        return out.toString().trim();
    }

    // device specification in request byte order: head low byte, middle, high, then area code
    private static void device(ByteArrayOutputStream out, int code, int head) {
        // write() keeps the low byte, so these three calls emit bits 0-7, 8-15 and 16-23 of head.
        out.write(head);
        out.write(head >> 8);
        out.write(head >> 16);
        out.write(code);
    }

    static void le16(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
    }

    static int u16(byte[] b, int off) {
        // The masks stop sign extension: bytes FF 7F give 0x7FFF, and bytes 00 80 give 0x8000
        // rather than a negative value.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    /** Common SLMP end-code meanings; unknown codes stay generic. */
    static String name(int code) {
        return switch (code) {
            case 0xC050 -> "ASCII data cannot be converted";
            case 0xC051, 0xC052, 0xC053, 0xC054 -> "number of points out of range";
            case 0xC056 -> "request exceeds the maximum address";
            case 0xC058, 0xC061 -> "request data length mismatch";
            case 0xC059 -> "command or subcommand not supported";
            case 0xC05B -> "the CPU cannot read or write the device";
            case 0xC05C -> "request content error";
            case 0xC05F -> "request cannot be executed by the CPU";
            case 0xC060 -> "request content error for a bit device";
            default -> "unknown";
        };
    }

    static EndCodeStatus status(int code) {
        QualityCode quality = switch (code) {
            // Point-count and maximum-address codes mean an invalid address, and 0xC05B means
            // access denied; every other code, listed or not, is plain BAD.
            case 0xC051, 0xC052, 0xC053, 0xC054, 0xC056 -> QualityCode.BAD_ADDRESS_INVALID;
            case 0xC05B -> QualityCode.BAD_ACCESS_DENIED;
            default -> QualityCode.BAD;
        };
        return EndCodeStatus.endCode(PREFIX, code, quality, name(code));
    }
}
