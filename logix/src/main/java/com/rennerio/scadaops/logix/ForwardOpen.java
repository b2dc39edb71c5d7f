/*
 * Builds Connection Manager requests that open and close a class-3 connection, and reads the
 * connection ids back from the open reply. request writes the timing bytes, a zero
 * originator-to-target id, the caller's target-to-originator id, the connection triad, two
 * identical RPI and parameter blocks and the connection path. It then wraps that body with the
 * Forward Open or Large Forward Open service. close repeats the triad and path under Forward
 * Close, opened takes the two ids from the reply, and connectionPath is shared by both builders.
 */
package com.rennerio.scadaops.logix;

import java.io.ByteArrayOutputStream;

/** Builders for Forward Open / Large Forward Open / Forward Close. */
final class ForwardOpen {
    static final long RPI_MICROS = 2_000_000;        // 2 s
    static final int TIMEOUT_MULTIPLIER = 3;
    /**
     * Multiplication binds before the shift, so 2,000,000 × 4 = 8,000,000, shifted left by 3 gives
     * 64,000,000 µs, or 64 s.
     */
    static final long TIMEOUT_MICROS = RPI_MICROS * 4 << TIMEOUT_MULTIPLIER;

    private static final int TRANSPORT_CLASS_3 = 0xA3;
    private static final int PARAMETERS_16 = 0x4200;
    private static final long PARAMETERS_32 = 0x4200_0000L;
    private static final int PRIORITY_TICK = 10, TIMEOUT_TICKS = 5;
    /**
     * 511 is the largest size that fits the low nine bits of the 16-bit parameter word without
     * touching the bits that PARAMETERS_16 sets.
     */
    static final int STANDARD_LIMIT = 511;

    private ForwardOpen() {}

    record Triad(int connectionSerial, int vendorId, long originatorSerial) {}

    record Opened(long originatorToTarget, long targetToOriginator) {}

    static byte[] request(boolean large, Triad triad, long targetToOriginator, int size, byte[] route) {
        // Larger sizes would spill into the PARAMETERS_16 bits, so they must use the large form
        // with its 32-bit parameter word.
        if (!large && size > STANDARD_LIMIT)
            throw new IllegalArgumentException("Forward Open carries at most " + STANDARD_LIMIT + " bytes");
        var body = new ByteArrayOutputStream();
        body.write(PRIORITY_TICK);
        body.write(TIMEOUT_TICKS);
        // Left as zero here; opened reads the id that the reply carries at offset 0.
        Cip.u32(body, 0L);                           // O->T id
        Cip.u32(body, targetToOriginator);           // T->O id
        Cip.u16(body, triad.connectionSerial());
        Cip.u16(body, triad.vendorId());
        Cip.u32(body, triad.originatorSerial());
        // The three zero bytes that follow fill out a four-byte field.
        body.write(TIMEOUT_MULTIPLIER);
        body.write(0);
        body.write(0);
        body.write(0);
        // Both directions get the same RPI and size; for example, a standard request of size 500
        // writes 0x4200 | 0x1F4 = 0x43F4.
        for (int direction = 0; direction < 2; direction++) {
            Cip.u32(body, RPI_MICROS);
            if (large) Cip.u32(body, PARAMETERS_32 | size);
            else Cip.u16(body, PARAMETERS_16 | size);
        }
        body.write(TRANSPORT_CLASS_3);
        var path = connectionPath(route);
        // The path length is counted in 16-bit words.
        body.write(path.length / 2);
        body.writeBytes(path);
        int service = large ? 0x5B : 0x54;           // Large Forward Open : Forward Open
        return Cip.request(service, Cip.CONNECTION_MANAGER, body.toByteArray());
    }

    /**
     * Names the connection by its triad alone, so the caller must pass the same triad it gave to
     * request.
     */
    static byte[] close(Triad triad, byte[] route) {
        var body = new ByteArrayOutputStream();
        body.write(PRIORITY_TICK);
        body.write(TIMEOUT_TICKS);
        Cip.u16(body, triad.connectionSerial());
        Cip.u16(body, triad.vendorId());
        Cip.u32(body, triad.originatorSerial());
        var path = connectionPath(route);
        body.write(path.length / 2);
        // Unlike request, the word count is followed by a zero byte before the path.
        body.write(0);
        body.writeBytes(path);
        return Cip.request(0x4E, Cip.CONNECTION_MANAGER, body.toByteArray()); // Forward Close
    }

    static Opened opened(byte[] data) throws Cip.ProtocolException {
        // Both 32-bit ids must be present, and any bytes after the first eight are ignored.
        if (data.length < 8) throw new Cip.ProtocolException("Truncated Forward Open reply");
        return new Opened(Cip.u32(data, 0), Cip.u32(data, 4));
    }

    /** The route, padded to a 16-bit boundary, then the Message Router. */
    static byte[] connectionPath(byte[] route) {
        var path = new ByteArrayOutputStream();
        path.writeBytes(route);
        if (route.length % 2 == 1) path.write(0);     // keep the 16-bit boundary
        path.writeBytes(Cip.MESSAGE_ROUTER);
        return path.toByteArray();
    }
}
