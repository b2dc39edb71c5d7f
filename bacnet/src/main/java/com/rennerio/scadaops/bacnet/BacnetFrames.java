/*
 * Builds and parses BACnet/IP datagrams in three nested layers. On the way out, bvlc wraps an NPDU
 * from npdu or globalBroadcastNpdu, which in turn wraps an APDU from confirmedRequest,
 * unconfirmedRequest, simpleAck or abort. On the way in, parse checks the BVLC header and hands
 * over to npduFrame, which skips any destination specifier, keeps the routed source and returns
 * the APDU bytes in a Frame. apdu then decodes that APDU header into an Apdu, whose reader walks
 * the service data. Route is both what npdu addresses and what Frame.replyRoute returns, so a
 * reply retraces the router path its request came through.
 */
package com.rennerio.scadaops.bacnet;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Objects;

/**
 * BACnet/IP frame handling — Annex J BVLL wrapper onto the NPDU and APDU.
 *
 * <p>Application services are built with {@link BacnetTags}. Routed
 * addressing is supported: NPDU parsing extracts SNET/SADR, and
 * {@link #npdu} can address a device behind routers through DNET/DADR.
 *
 * <p>This class also centralises the protocol constants referenced across the
 * BACnet package.
 */
final class BacnetFrames {

    /** Annex J BVLL type octet. */
    static final int BVLC_TYPE = 0x81;

    /**
     * parse treats BVLC_RESULT and BVLC_FORWARDED_NPDU specially and unwraps three more functions.
     * Any other function comes back as a Frame with no APDU.
     */
    static final int BVLC_RESULT = 0x00;
    static final int BVLC_FORWARDED_NPDU = 0x04;
    static final int BVLC_REGISTER_FOREIGN_DEVICE = 0x05;
    static final int BVLC_DISTRIBUTE_BROADCAST = 0x09;
    static final int BVLC_ORIGINAL_UNICAST = 0x0A;
    static final int BVLC_ORIGINAL_BROADCAST = 0x0B;

    /** APDU PDU types — the high nibble of the first octet. */
    static final int PDU_CONFIRMED_REQUEST = 0;
    /**
     * Together these cover every value of the high nibble that apdu accepts; any other nibble is
     * rejected as an unknown type.
     */
    static final int PDU_UNCONFIRMED_REQUEST = 1;
    static final int PDU_SIMPLE_ACK = 2;
    static final int PDU_COMPLEX_ACK = 3;
    static final int PDU_SEGMENT_ACK = 4;
    static final int PDU_ERROR = 5;
    static final int PDU_REJECT = 6;
    static final int PDU_ABORT = 7;

    /** Service choices. */
    static final int SERVICE_CONFIRMED_COV_NOTIFICATION = 1;
    /**
     * Confirmed and unconfirmed services are numbered separately, so a service value means
     * something only together with the PDU type it came with.
     */
    static final int SERVICE_SUBSCRIBE_COV = 5;
    static final int SERVICE_READ_PROPERTY = 12;
    static final int SERVICE_READ_PROPERTY_MULTIPLE = 14;
    static final int SERVICE_WRITE_PROPERTY = 15;
    static final int SERVICE_I_AM = 0;
    static final int SERVICE_UNCONFIRMED_COV_NOTIFICATION = 2;
    static final int SERVICE_WHO_IS = 8;

    /** APDU capacity to advertise — code 5 = 1476 octets. */
    static final int MAX_APDU = 1476;

    /**
     * This code is written into octet 1 of every confirmed request and must stay in step with
     * MAX_APDU.
     */
    static final int MAX_APDU_CODE = 5;

    /** Largest datagram read. */
    static final int MAX_DATAGRAM = 1600;

    /**
     * This class holds only constants and static helpers and is never instantiated.
     */
    private BacnetFrames() {
    }

    /**
     * Where a BACnet device's traffic goes: the UDP transport address plus the
     * DNET/DADR the NPDU must carry — {@code null} fields mean a directly
     * addressed device, present fields a device behind routers
     * ({@code network} 1..65535, MAC of 0..7 octets).
     */
    record Route(InetSocketAddress address, Integer network, byte[] mac) {

        /**
         * A routed route may have an empty MAC but never a null one. A direct route may carry a
         * MAC, but npdu ignores it.
         */
        Route {
            if (network != null && (network < 1 || network > 65535)) {
                throw new IllegalArgumentException(
                        "Network number must be 1..65535");
            }
            if (network != null && (mac == null || mac.length > 7)) {
                throw new IllegalArgumentException(
                        "A routed address needs a MAC of 0..7 octets");
            }
            // The incoming array is cloned, so later changes by the caller do not alter the route.
            mac = mac == null ? null : mac.clone();
        }

        static Route direct(final InetSocketAddress address) {
            return new Route(address, null, null);
        }

        /**
         * Whether a route is routed depends only on the network number, not on the MAC.
         */
        boolean routed() {
            return network != null;
        }

        /**
         * The default record equality compares arrays by identity. Comparing MAC contents instead
         * makes two routes to the same device equal, for example as map keys.
         */
        @Override
        public boolean equals(final Object o) {
            return o instanceof Route r
                    && address.equals(r.address)
                    && Objects.equals(network, r.network)
                    && Arrays.equals(mac, r.mac);
        }

        @Override
        public int hashCode() {
            // This combines the same three fields, by content, as equals, keeping the two
            // consistent.
            return 31 * address.hashCode() + Objects.hashCode(network)
                    + Arrays.hashCode(mac);
        }

        @Override
        public String toString() {
            final String host = address.getAddress().getHostAddress() + ":"
                    + address.getPort();
            // For example, a routed route prints as <host>:<port> network 5 mac 0a, and a direct
            // one as <host>:<port> only.
            return routed() ? host + " network " + network + " mac "
                    + hex(mac) : host;
        }
    }

    /**
     * One received datagram, fully unwrapped: for a forwarded NPDU the
     * originator is reported, not the forwarding BBMD. The APDU is
     * {@code null} for BVLC results, unhandled BVLC functions and
     * network-layer messages. {@code sourceNetwork}/{@code sourceMac} carry
     * the NPDU source address when present, so a reply can be routed back.
     */
    record Frame(int function, InetSocketAddress source,
                 Integer sourceNetwork, byte[] sourceMac,
                 int bvlcResult, byte[] apdu) {

        /** How to answer this frame: its origin plus any routed-return data. */
        Route replyRoute() {
            // The source MAC is dropped when no source network was present, so a reply to a
            // directly reached sender stays unrouted and equals Route.direct(source).
            return new Route(source, sourceNetwork,
                    sourceNetwork == null ? null : sourceMac);
        }
    }

    /** Wrap an NPDU in a BVLC with the given function. */
    static byte[] bvlc(final int function, final byte[] npdu) {
        // The BVLC length counts its own 4 header octets, big-endian. For example, a 10-octet NPDU
        // gives a length of 14, written as 0x00 0x0E.
        final int length = 4 + npdu.length;
        final byte[] out = new byte[length];
        out[0] = (byte) BVLC_TYPE;
        out[1] = (byte) function;
        out[2] = (byte) (length >> 8);
        out[3] = (byte) length;
        System.arraycopy(npdu, 0, out, 4, npdu.length);
        return out;
    }

    /** Register-Foreign-Device: the {@code ttlSeconds} goes out as two octets. */
    static byte[] registerForeignDevice(final int ttlSeconds) {
        // The BVLC length is fixed at 6. A TTL of 300 goes out as 0x01 0x2C; bits above the low 16
        // are dropped.
        return new byte[] {(byte) BVLC_TYPE, (byte) BVLC_REGISTER_FOREIGN_DEVICE,
                0, 6, (byte) (ttlSeconds >> 8), (byte) ttlSeconds};
    }

    /**
     * An NPDU around an APDU, with the expecting-reply bit as given and, when
     * the {@code destination} route is routed, DNET/DADR and a hop count.
     */
    static byte[] npdu(final Route destination, final boolean expectingReply,
                       final byte[] apdu) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(apdu.length + 12);
        out.write(0x01); // NPDU version
        // A null destination is allowed and produces a plain local NPDU with no routing fields.
        int control = expectingReply ? 0x04 : 0x00; // expecting-reply bit
        if (destination != null && destination.routed()) {
            control |= 0x20; // destination specifier present
        }
        out.write(control);
        // For example, network 5 with MAC {0x0A} and a reply expected gives 01 24 00 05 01 0A FF,
        // followed by the APDU.
        if (destination != null && destination.routed()) {
            out.write(destination.network() >> 8);
            out.write(destination.network());
            // DLEN is taken from the MAC, so an empty MAC writes 0 with no address octets after
            // it.
            out.write(destination.mac().length);
            out.writeBytes(destination.mac());
            out.write(0xFF); // hop count 255
        }
        out.writeBytes(apdu);
        return out.toByteArray();
    }

    /**
     * An NPDU addressed to the global broadcast: control 0x20, DNET 0xFFFF,
     * DADR absent, hop count 0xFF.
     */
    static byte[] globalBroadcastNpdu(final byte[] apdu) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(apdu.length + 6);
        out.write(0x01); // NPDU version
        out.write(0x20); // control: destination specifier present
        out.write(0xFF);
        out.write(0xFF); // DNET = global broadcast
        out.write(0x00); // DADR length 0: no MAC
        out.write(0xFF); // hop count 255
        out.writeBytes(apdu);
        return out.toByteArray();
    }

    /** A confirmed request APDU, unsegmented. */
    static byte[] confirmedRequest(final int invokeId, final int service,
                                   final byte[] data) {
        final byte[] out = new byte[4 + data.length];
        // Octet 0 holds only the PDU type, so every flag is clear, including the segmented-message
        // flag.
        out[0] = (byte) (PDU_CONFIRMED_REQUEST << 4);
        // Max segments unspecified, max APDU code.
        out[1] = (byte) MAX_APDU_CODE;
        // Only the low 8 bits are kept: invoke id 256 goes out as 0. The service choice is
        // truncated the same way.
        out[2] = (byte) invokeId;
        out[3] = (byte) service;
        System.arraycopy(data, 0, out, 4, data.length);
        return out;
    }

    static byte[] unconfirmedRequest(final int service, final byte[] data) {
        // Unconfirmed requests have no invoke id and no APDU size octet, so the service choice
        // follows octet 0 directly.
        final byte[] out = new byte[2 + data.length];
        out[0] = (byte) (PDU_UNCONFIRMED_REQUEST << 4);
        out[1] = (byte) service;
        System.arraycopy(data, 0, out, 2, data.length);
        return out;
    }

    /** SimpleACK-PDU. */
    static byte[] simpleAck(final int invokeId, final int service) {
        // Echoes the request's invoke id and service choice; there is no service data.
        return new byte[] {(byte) (PDU_SIMPLE_ACK << 4), (byte) invokeId, (byte) service};
    }

    /** Abort-PDU. */
    static byte[] abort(final int invokeId, final int reason) {
        return new byte[] {(byte) (PDU_ABORT << 4), (byte) invokeId, (byte) reason};
    }

    /**
     * Unwrap one datagram. Anything that is not a well-formed BACnet/IP packet
     * surfaces as {@link BacnetFormatException}.
     */
    static Frame parse(final byte[] data, final int length,
                       final InetSocketAddress from) {
        // Only length is trusted, not data.length, so a receive buffer larger than the datagram
        // can be passed as is.
        if (length < 4 || (data[0] & 0xFF) != BVLC_TYPE) {
            throw new BacnetFormatException("Not a BACnet/IP datagram");
        }
        final int function = data[1] & 0xFF;
        // The big-endian BVLC length must equal the received length exactly. For example, octets
        // 0x00 0x18 require length 24.
        final int declared = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        if (declared != length) {
            // UDP datagrams are self-delimiting; a mismatch means corruption.
            throw new BacnetFormatException("BVLC length mismatch");
        }
        if (function == BVLC_RESULT) {
            if (length < 6) {
                throw new BacnetFormatException("Short BVLC result");
            }
            // A BVLC result carries only this two-octet code; the frame has no APDU, and
            // bvlcResult is -1 for every other function.
            final int code = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
            return new Frame(function, from, null, null, code, null);
        }
        int offset = 4;
        InetSocketAddress source = from;
        if (function == BVLC_FORWARDED_NPDU) {
            if (length < 10) {
                throw new BacnetFormatException("Short forwarded NPDU");
            }
            // Octets 4 to 7 hold the originator's IPv4 address and octets 8 to 9 its port. The
            // NPDU therefore starts at octet 10, and source is replaced by the originator.
            source = new InetSocketAddress(address(data, 4),
                    ((data[8] & 0xFF) << 8) | (data[9] & 0xFF));
            offset = 10;
        } else if (function != BVLC_ORIGINAL_UNICAST
                && function != BVLC_ORIGINAL_BROADCAST
                && function != BVLC_DISTRIBUTE_BROADCAST) {
            // Not handled here; let the caller decide to ignore it.
            return new Frame(function, from, null, null, -1, null);
        }
        // Original unicast, original broadcast and distribute-broadcast all carry the NPDU right
        // after the 4-octet header.
        return npduFrame(function, source, data, offset, length);
    }

    /** Parses the NPDU within a frame, extracting any routed source address. */
    private static Frame npduFrame(final int function,
                                   final InetSocketAddress source,
                                   final byte[] data, final int offset,
                                   final int length) {
        // The version and control octets must both be present before any bit of control is tested.
        if (length - offset < 2) {
            throw new BacnetFormatException("Short NPDU");
        }
        if (data[offset] != 0x01) {
            throw new BacnetFormatException("Unsupported NPDU version");
        }
        final int control = data[offset + 1] & 0xFF;
        int pos = offset + 2;
        // DNET and DLEN are checked here, but the DADR length is not checked until the final pos >
        // length test.
        if ((control & 0x20) != 0) { // DNET present (DLEN + DADR) — skip it
            need(data, pos, 3, length);
            final int dlen = data[pos + 2] & 0xFF;
            pos += 3 + dlen;
        }
        Integer snet = null;
        byte[] sadr = null;
        // For example, octets 00 07 01 2A give source network 7 and a one-octet source address
        // {0x2A}; replyRoute uses these to answer through the router.
        if ((control & 0x08) != 0) { // SNET present (SLEN + SADR)
            need(data, pos, 3, length);
            snet = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            final int slen = data[pos + 2] & 0xFF;
            need(data, pos + 3, slen, length);
            sadr = Arrays.copyOfRange(data, pos + 3, pos + 3 + slen);
            pos += 3 + slen;
        }
        // The hop count is present only when a destination specifier is, and it follows the source
        // fields, so it is skipped last.
        if ((control & 0x20) != 0) {
            pos++; // hop count follows the source address
        }
        // This catches a DLEN that runs past the datagram when no source address follows to trip
        // need.
        if (pos > length) {
            throw new BacnetFormatException("Truncated NPDU");
        }
        if ((control & 0x80) != 0) { // network-layer message, not ours
            return new Frame(function, source, snet, sadr, -1, null);
        }
        // The APDU is copied from pos up to length, so octets beyond the datagram in the buffer
        // are never included.
        return new Frame(function, source, snet, sadr, -1,
                Arrays.copyOfRange(data, pos, length));
    }

    private static void need(final byte[] data, final int pos, final int count,
                             final int length) {
        // Checking against both the declared length and the array size stops reads past either
        // bound.
        if (pos + count > length || pos + count > data.length) {
            throw new BacnetFormatException("Truncated NPDU address");
        }
    }

    private static InetAddress address(final byte[] data, final int offset) {
        try {
            // The four octets become an IPv4 address directly, with no name lookup.
            return InetAddress.getByAddress(Arrays.copyOfRange(data, offset, offset + 4));
        } catch (final UnknownHostException e) {
            throw new BacnetFormatException("Bad forwarded address");
        }
    }

    /** A decoded APDU header; {@link #reader} walks the service data. */
    record Apdu(int type, int invokeId, int service, boolean segmented,
                int reason, byte[] data, int dataOffset) {

        /**
         * The reader covers from the end of the header to the end of the array.
         */
        BacnetTags.Reader reader() {
            return new BacnetTags.Reader(data, dataOffset, data.length);
        }
    }

    /** Decode an APDU header; {@link BacnetFormatException} on malformed bytes. */
    static Apdu apdu(final byte[] apdu) {
        if (apdu.length < 2) {
            throw new BacnetFormatException("Short APDU");
        }
        final int type = (apdu[0] & 0xFF) >> 4;
        switch (type) {
            case PDU_CONFIRMED_REQUEST -> {
                // The segmented flag (0x08) adds sequence-number and proposed-window octets. That
                // moves the service choice from octet 3 to octet 5, and both cases read it at
                // header - 1.
                final boolean segmented = (apdu[0] & 0x08) != 0;
                final int header = segmented ? 6 : 4;
                if (apdu.length < header) {
                    throw new BacnetFormatException("Short confirmed request");
                }
                // The invoke id sits in octet 2 because octet 1 holds the max-segments and
                // max-APDU fields.
                return new Apdu(type, apdu[2] & 0xFF, apdu[header - 1] & 0xFF,
                        segmented, -1, apdu, header);
            }
            case PDU_SIMPLE_ACK -> {
                if (apdu.length < 3) {
                    throw new BacnetFormatException("Short simple ACK");
                }
                return new Apdu(type, apdu[1] & 0xFF, apdu[2] & 0xFF,
                        false, -1, apdu, 3);
            }
            case PDU_COMPLEX_ACK -> {
                final boolean segmented = (apdu[0] & 0x08) != 0;
                // A complex ACK has no max-APDU octet, so the invoke id is octet 1 and the service
                // choice is octet 2, or octet 4 when segmented.
                final int header = segmented ? 5 : 3;
                if (apdu.length < header) {
                    throw new BacnetFormatException("Short complex ACK");
                }
                return new Apdu(type, apdu[1] & 0xFF, apdu[header - 1] & 0xFF,
                        segmented, -1, apdu, header);
            }
            case PDU_UNCONFIRMED_REQUEST -> {
                // Unconfirmed requests carry no invoke id, so -1 stands in; the length check at
                // the top already guarantees octet 1.
                return new Apdu(type, -1, apdu[1] & 0xFF, false, -1, apdu, 2);
            }
            case PDU_ERROR -> {
                if (apdu.length < 3) {
                    throw new BacnetFormatException("Short error PDU");
                }
                return new Apdu(type, apdu[1] & 0xFF, apdu[2] & 0xFF,
                        false, -1, apdu, 3);
            }
            case PDU_SEGMENT_ACK -> {
                // A segment ACK has no service choice, so service is -1 and callers must match it
                // by invoke id alone.
                return new Apdu(type, apdu[1] & 0xFF, -1, false, -1, apdu, 2);
            }
            case PDU_REJECT, PDU_ABORT -> {
                if (apdu.length < 3) {
                    throw new BacnetFormatException("Short reject/abort PDU");
                }
                // Reject and abort carry their reason in octet 2 and no service choice, so service
                // is -1 and reason is set.
                return new Apdu(type, apdu[1] & 0xFF, -1, false, apdu[2] & 0xFF, apdu, 3);
            }
            default -> throw new BacnetFormatException("Unknown APDU type " + type);
        }
    }

    /** Lower-case hex, for routed MAC diagnostics. */
    static String hex(final byte[] bytes) {
        // Null gives an empty string rather than failing, so callers can pass an unrouted MAC.
        if (bytes == null) {
            return "";
        }
        final StringBuilder out = new StringBuilder(bytes.length * 2);
        for (final byte b : bytes) {
            // Each octet becomes two lower-case digits, so {0x0A, 0xFF} gives 0aff.
            out.append(String.format("%02x", b & 0xFF));
        }
        return out.toString();
    }
}
