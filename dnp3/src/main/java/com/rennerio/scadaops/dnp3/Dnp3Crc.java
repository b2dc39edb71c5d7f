/*
 * The DNP3 link-layer CRC: CRC-16 with polynomial 0x3D65 (processed bit-reversed as 0xA6BC), initial
 * value 0 and the result inverted, sent low byte first behind the bytes it covers.
 */
package com.rennerio.scadaops.dnp3;

/** The CRC that protects each link header and each user data block. */
final class Dnp3Crc {

    private static final int[] TABLE = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA6BC : crc >>> 1;
            }
            TABLE[i] = crc;
        }
    }

    private Dnp3Crc() {
    }

    private static int crc(byte[] buf, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc = (crc >>> 8) ^ TABLE[(crc ^ buf[i]) & 0xFF];
        }
        return ~crc & 0xFFFF;
    }

    /** Writes the CRC of {@code len} bytes from {@code off} into the two bytes after them. */
    static void append(byte[] buf, int off, int len) {
        int crc = crc(buf, off, len);
        buf[off + len] = (byte) crc;
        buf[off + len + 1] = (byte) (crc >>> 8);
    }

    /** Whether the two bytes after the {@code len} bytes from {@code off} hold their CRC. */
    static boolean check(byte[] buf, int off, int len) {
        int crc = crc(buf, off, len);
        return (buf[off + len] & 0xFF) == (crc & 0xFF) && (buf[off + len + 1] & 0xFF) == crc >>> 8;
    }
}
