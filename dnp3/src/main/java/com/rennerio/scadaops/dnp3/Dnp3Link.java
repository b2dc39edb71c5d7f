/*
 * Builds and parses DNP3 link-layer frames on a byte stream. encode lays out the ten-byte header
 * and splits user data into CRC-protected blocks. read scans for the start pair, checks the header
 * and every block, and returns a Frame with the CRCs stripped. The control-byte helpers pack and
 * unpack the direction flag, primary flag and function code, and u16/putU16 carry the
 * little-endian addresses in both directions.
 */
package com.rennerio.scadaops.dnp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * DNP3 link-layer frame: 0x0564 start, a length byte, a control byte,
 * a 16-bit destination and source address, and the two-byte CRC covering the
 * first eight bytes. User data follows in blocks of at most 16 bytes, each
 * with its own CRC — up to 250 bytes per frame in a 292-byte wire frame.
 */
final class Dnp3Link {

    static final int START1 = 0x05;
    static final int START2 = 0x64;
    static final int HEADER = 10;                  // start(2) length control dest src crc
    static final int BLOCK = 16;                   // user data per CRC block
    /**
     * LEN is 5 + 250 = 255 at this limit, the largest value one unsigned byte holds.
     */
    static final int MAX_USER_DATA = 250;          // link frame maximum

    // control
    static final int DIR = 0x80;                   // from master
    static final int PRM = 0x40;                   // primary

    // primary functions
    static final int RESET_LINK_STATES = 0;
    static final int TEST_LINK_STATES = 2;
    static final int CONFIRMED_USER_DATA = 3;
    static final int UNCONFIRMED_USER_DATA = 4;
    static final int REQUEST_LINK_STATUS = 9;

    // secondary functions
    static final int ACK = 0;
    static final int LINK_STATUS = 11;
    static final int NOT_SUPPORTED = 15;

    private Dnp3Link() {
    }

    /** A link frame; its user data is held without the block CRCs. */
    record Frame(int control, int destination, int source, byte[] data) {
        int function() {
            return control & 0x0F;
        }

        boolean primary() {
            return (control & PRM) != 0;
        }

        boolean fromMaster() {
            return (control & DIR) != 0;
        }
    }

    /** A frame failing a link-layer CRC or length check, so a reader can
     *  count line errors separately from protocol problems. */
    static final class CrcError extends Dnp3Protocol.ProtocolException {
        @java.io.Serial
        private static final long serialVersionUID = 1L;

        CrcError(String message) {
            super(message);
        }
    }

    /**
     * The function is masked to four bits so it cannot spill into the flag bits; control(true,
     * true, REQUEST_LINK_STATUS) gives 0x80 | 0x40 | 0x09 = 0xC9.
     */
    static int control(boolean fromMaster, boolean primary, int function) {
        int value = function & 0x0F;
        if (fromMaster) {
            value |= DIR;
        }
        if (primary) {
            value |= PRM;
        }
        return value;
    }

    static byte[] encode(Frame frame) {
        // A null payload becomes a header-only frame, the form used for link requests and replies.
        byte[] data = frame.data() == null ? new byte[0] : frame.data();
        if (data.length > MAX_USER_DATA) {
            throw new IllegalArgumentException("Link frame user data exceeds " + MAX_USER_DATA + " bytes");
        }
        // Ceiling division: 20 user bytes give (20 + 15) / 16 = 2 blocks, a 34-byte frame and LEN
        // 25, while an empty payload gives 0 blocks and just the header.
        int blocks = (data.length + BLOCK - 1) / BLOCK;
        byte[] out = new byte[HEADER + data.length + 2 * blocks];
        out[0] = (byte) START1;
        out[1] = (byte) START2;
        // LEN counts control + address + user data, not the CRCs.
        out[2] = (byte) (5 + data.length);
        out[3] = (byte) frame.control();
        putU16(out, 4, frame.destination());
        putU16(out, 6, frame.source());
        Dnp3Crc.append(out, 0, 8);

        int at = HEADER;
        for (int from = 0; from < data.length; from += BLOCK) {
            int n = Math.min(BLOCK, data.length - from);
            System.arraycopy(data, from, out, at, n);
            Dnp3Crc.append(out, at, n);
            // Each block is followed by its two CRC bytes, so the write position moves by n + 2,
            // and only the last block can be shorter than 16.
            at += n + 2;
        }
        return out;
    }

    /** Reads one frame, reassembling user data across its CRC blocks. */
    static Frame read(InputStream in) throws IOException {
        byte[] header = new byte[HEADER];
        // syncStart consumes the start pair, so it is written back here; the header CRC check
        // covers all of the first eight bytes.
        syncStart(in);
        header[0] = (byte) START1;
        header[1] = (byte) START2;
        readFully(in, header, 2, HEADER - 2);
        if (!Dnp3Crc.check(header, 0, HEADER - 2)) {
            throw new CrcError("link header CRC mismatch");
        }
        int length = header[2] & 0xFF;
        // The byte caps LEN at 255, so userLength never exceeds MAX_USER_DATA.
        if (length < 5) {
            throw new CrcError("link length below 5");
        }
        int userLength = length - 5;
        byte[] data = new byte[userLength];
        boolean intact = true;
        byte[] block = new byte[BLOCK + 2];
        for (int from = 0; from < userLength; from += BLOCK) {
            // Mirrors the block split in encode: LEN 25 gives 20 user bytes, read as an 18-byte
            // block and then a 6-byte block, CRCs included.
            int n = Math.min(BLOCK, userLength - from);
            readFully(in, block, 0, n + 2);
            intact &= Dnp3Crc.check(block, 0, n);
            System.arraycopy(block, 0, data, from, n);
        }
        if (!intact) {
            // Every block must be consumed before reporting, or the next
            // frame parse starts inside the damaged payload.
            throw new CrcError("link data CRC mismatch");
        }
        return new Frame(header[3] & 0xFF, u16(header, 4), u16(header, 6), data);
    }

    /** Discards bytes until an 0x0564 pair appears — resync after a bad CRC. */
    private static void syncStart(InputStream in) throws IOException {
        int previous = -1;
        while (true) {
            int cur = in.read();
            if (cur < 0) {
                throw new EOFException("connection closed");
            }
            // previous moves on every byte, so a run such as 05 05 64 still syncs on its last two
            // bytes.
            if (previous == START1 && cur == START2) {
                return;
            }
            previous = cur;
        }
    }

    private static void readFully(InputStream in, byte[] buffer, int offset, int count) throws IOException {
        int done = 0;
        // InputStream.read may return fewer bytes than asked, so it loops until count is met, and
        // -1 ends the frame as a closed connection.
        while (done < count) {
            int n = in.read(buffer, offset + done, count - done);
            if (n < 0) {
                throw new EOFException("connection closed");
            }
            done += n;
        }
    }

    /**
     * Little-endian: bytes 0x34, 0x12 read as 0x1234.
     */
    static int u16(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) | ((bytes[offset + 1] & 0xFF) << 8);
    }

    static void putU16(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) value;
        bytes[offset + 1] = (byte) (value >>> 8);
    }
}
