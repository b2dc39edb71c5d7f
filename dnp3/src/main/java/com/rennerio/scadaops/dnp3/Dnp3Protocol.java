/*
 * Builds and parses DNP3 messages at two layers. segment splits an outgoing application fragment
 * into transport segments with a rolling six-bit sequence, and Reassembler joins incoming segments
 * back into one fragment, keeping the part-built buffer and the next expected sequence between
 * calls. request and confirm build single-fragment requests whose octet 0 comes from control, and
 * parseResponse splits a received fragment into a Fragment of control, function, IIN word and
 * object bytes. The IIN constants, their refusal mask and iinNames turn a response IIN word into
 * names for diagnostics, and failures at either layer surface as ProtocolException.
 */
package com.rennerio.scadaops.dnp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

/**
 * DNP3 wire constants and the small pure helpers for the transport and application layers.
 */
final class Dnp3Protocol {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private Dnp3Protocol() {}

    /** The outstation answered with something this master does not understand. */
    static class ProtocolException extends IOException {
        private static final long serialVersionUID = 1L;

        ProtocolException(String message) {
            super(message);
        }
    }

    /* ---------------------------------------------------------------- transport */

    static final int TRANSPORT_FIN = 0x80;
    /**
     * Transport header bits; the remaining low six bits carry the segment sequence, which segment
     * and Reassembler mask with 0x3F.
     */
    static final int TRANSPORT_FIR = 0x40;

    /** Data bytes per transport segment. */
    static final int MAX_SEGMENT_PAYLOAD = 249;

    /** An application fragment larger than this is refused instead of allocated. */
    static final int MAX_FRAGMENT = 4096;

    /* ---------------------------------------------------------------- application */

    static final int AC_FIR = 0x80;
    /**
     * Application control bits; the low four bits hold the application sequence, which control()
     * masks with 0x0F.
     */
    static final int AC_FIN = 0x40;
    static final int AC_CON = 0x20;
    static final int AC_UNS = 0x10;

    /* request function codes */
    static final int CONFIRM = 0x00;
    static final int READ = 0x01;
    static final int WRITE = 0x02;
    static final int SELECT = 0x03;
    static final int OPERATE = 0x04;
    static final int DIRECT_OPERATE = 0x05;
    static final int ENABLE_UNSOLICITED = 0x14;
    static final int DISABLE_UNSOLICITED = 0x15;

    /* response function codes */
    static final int RESPONSE = 0x81;
    static final int UNSOLICITED_RESPONSE = 0x82;

    /* internal indications, low byte of the response IIN word */
    static final int IIN_ALL_STATIONS = 0x0001;
    static final int IIN_CLASS_1_EVENTS = 0x0002;
    static final int IIN_CLASS_2_EVENTS = 0x0004;
    static final int IIN_CLASS_3_EVENTS = 0x0008;
    static final int IIN_NEED_TIME = 0x0010;
    static final int IIN_LOCAL_CONTROL = 0x0020;
    static final int IIN_DEVICE_TROUBLE = 0x0040;
    static final int IIN_DEVICE_RESTART = 0x0080;

    /* internal indications, high byte of the response IIN word */
    static final int IIN_NO_FUNC_CODE_SUPPORT = 0x0100;
    static final int IIN_OBJECT_UNKNOWN = 0x0200;
    static final int IIN_PARAMETER_ERROR = 0x0400;
    static final int IIN_EVENT_BUFFER_OVERFLOW = 0x0800;
    static final int IIN_ALREADY_EXECUTING = 0x1000;
    static final int IIN_CONFIG_CORRUPT = 0x2000;

    /** The IIN bits by which the outstation refuses a request. */
    static final int IIN_REQUEST_ERRORS = IIN_NO_FUNC_CODE_SUPPORT | IIN_OBJECT_UNKNOWN | IIN_PARAMETER_ERROR
            | IIN_ALREADY_EXECUTING;

    /**
     * Indexed by bit number, so entry n names bit 1 << n in the order of the IIN constants above;
     * iinNames reads all 16 entries, so the array must keep exactly 16.
     */
    private static final String[] IIN_NAMES = {"ALL_STATIONS", "CLASS_1_EVENTS", "CLASS_2_EVENTS", "CLASS_3_EVENTS",
            "NEED_TIME", "LOCAL_CONTROL", "DEVICE_TROUBLE", "DEVICE_RESTART", "NO_FUNC_CODE_SUPPORT", "OBJECT_UNKNOWN",
            "PARAMETER_ERROR", "EVENT_BUFFER_OVERFLOW", "ALREADY_EXECUTING", "CONFIG_CORRUPT", "IIN2_6", "IIN2_7"};

    /** Comma-separated names of the set IIN bits, for diagnostics. */
    static String iinNames(int iin) {
        StringJoiner names = new StringJoiner(",");
        // Walks the bits from lowest to highest, so names come out in bit order: 0x0102 gives
        // "CLASS_1_EVENTS,NO_FUNC_CODE_SUPPORT", zero gives an empty string, and bits above 15 are
        // ignored.
        for (int bit = 0; bit < 16; bit++) {
            if ((iin & (1 << bit)) != 0) {
                names.add(IIN_NAMES[bit]);
            }
        }
        return names.toString();
    }

    /* ---------------------------------------------------------------- segmentation */

    /**
     * Cut an application fragment into transport segments: FIR on the first, FIN on the last and one running sequence
     * across them.
     *
     * @param fragment application data, application control byte included
     * @return one byte[] per segment, transport header first
     */
    static List<byte[]> segment(byte[] fragment, int firstSequence) {
        List<byte[]> segments = new ArrayList<>();
        // Only six bits of sequence fit the header, so the caller's counter wraps here and 63 is
        // followed by 0.
        int sequence = firstSequence & 0x3F;
        int offset = 0;
        // A do-while, so an empty fragment still yields one segment that holds only a header with
        // FIR and FIN both set.
        do {
            // A 600-byte fragment gives segments of 249, 249 and 102 data bytes, FIR on the first
            // and FIN on the third.
            int length = Math.min(MAX_SEGMENT_PAYLOAD, fragment.length - offset);
            byte[] segment = new byte[1 + length];
            int header = sequence;
            if (offset == 0) {
                header |= TRANSPORT_FIR;
            }
            // A fragment that fits in one segment gets FIR and FIN on the same header.
            if (offset + length == fragment.length) {
                header |= TRANSPORT_FIN;
            }
            segment[0] = (byte) header;
            System.arraycopy(fragment, offset, segment, 1, length);
            segments.add(segment);
            offset += length;
            // The sequence advances once per segment, so the caller's next sequence is
            // firstSequence plus the number of segments returned, modulo 64.
            sequence = (sequence + 1) & 0x3F;
        } while (offset < fragment.length);
        return segments;
    }

    /**
     * Rebuilds application fragments from transport segments.
     *
     * <p>A segment with FIR starts a new fragment; every other segment has to follow the previous one in sequence.
     */
    static final class Reassembler {

        /**
         * Null whenever no fragment is in progress: before the first FIR, after a finished
         * fragment, after any error and after reset.
         */
        private ByteArrayOutputStream buffer;
        /**
         * Sequence the next non-FIR segment must carry; only consulted while buffer is non-null.
         */
        private int expected;

        /**
         * @return the complete fragment once the FIN segment arrived, or {@code null} while more segments have to come
         * @throws ProtocolException on an empty segment, a segment without a first one or out of sequence, or a
         *                           fragment too large to hold
         */
        byte[] accept(byte[] segment) throws ProtocolException {
            if (segment.length < 1) {
                throw new ProtocolException("empty transport segment");
            }
            int header = segment[0] & 0xFF;
            int sequence = header & 0x3F;
            // A FIR segment always starts over, dropping any unfinished fragment without error,
            // and its own sequence is accepted whatever expected held.
            if ((header & TRANSPORT_FIR) != 0) {
                buffer = new ByteArrayOutputStream();
            } else if (buffer == null) {
                throw new ProtocolException("transport segment without a first segment");
            } else if (sequence != expected) {
                // Dropping the buffer on a gap makes later segments of the same fragment fail as
                // having no first segment until a new FIR arrives.
                buffer = null;
                throw new ProtocolException(
                        "transport segment out of sequence (expected " + expected + ", got " + sequence + ")");
            }
            buffer.write(segment, 1, segment.length - 1);
            // Checked after writing, against the accumulated data only: 16 full segments hold 3984
            // bytes and pass, the 17th brings 4233 and is refused.
            if (buffer.size() > MAX_FRAGMENT) {
                buffer = null;
                throw new ProtocolException("fragment exceeds " + MAX_FRAGMENT + " bytes");
            }
            // Taken from the segment just accepted, so after a FIR the count continues from that
            // segment's own number.
            expected = (sequence + 1) & 0x3F;
            if ((header & TRANSPORT_FIN) == 0) {
                return null;
            }
            // The buffer is cleared once the fragment is handed out, so the next segment must
            // start with FIR.
            byte[] fragment = buffer.toByteArray();
            buffer = null;
            return fragment;
        }

        /** Discards any part-built fragment. */
        void reset() {
            buffer = null;
        }
    }

    /* ---------------------------------------------------------------- application APDUs */

    /**
     * Octet 0 of every application fragment: FIR and FIN always set, the sequence in the low four bits.
     */
    static int control(int sequence, boolean requestConfirm, boolean unsolicited) {
        // The sequence keeps four bits, so 17 becomes 1; fragments built here are always
        // single-fragment.
        int control = AC_FIR | AC_FIN | (sequence & 0x0F);
        if (requestConfirm) {
            control |= AC_CON;
        }
        if (unsolicited) {
            control |= AC_UNS;
        }
        return control;
    }

    /** A whole single-fragment request: control, then function code, then its object headers. */
    static byte[] request(int sequence, int function, byte[] objects) {
        // Two header octets precede the object headers; an empty objects array gives a two-byte
        // request.
        byte[] out = new byte[2 + objects.length];
        out[0] = (byte) control(sequence, false, false);
        out[1] = (byte) function;
        System.arraycopy(objects, 0, out, 2, objects.length);
        return out;
    }

    /** A confirm for the given sequence, with the UNS bit set when it confirms an unsolicited response. */
    static byte[] confirm(int sequence, boolean unsolicited) {
        // A confirm carries no object headers, so it is always exactly two octets.
        return new byte[]{(byte) control(sequence, false, unsolicited), CONFIRM};
    }

    /** A response fragment, split into its fixed header and the object data behind it. */
    record Fragment(int control, int function, int iin, byte[] objects) {

        /**
         * These accessors decode the stored control octet with the same bits control() uses to
         * build one.
         */
        int sequence() {
            return control & 0x0F;
        }

        boolean fir() {
            return (control & AC_FIR) != 0;
        }

        boolean fin() {
            return (control & AC_FIN) != 0;
        }

        boolean con() {
            return (control & AC_CON) != 0;
        }

        boolean uns() {
            return (control & AC_UNS) != 0;
        }
    }

    /** Parses the fixed header of a response fragment. */
    static Fragment parseResponse(byte[] apdu) throws ProtocolException {
        // Control, function and both IIN octets are required; the object data may be empty.
        if (apdu.length < 4) {
            throw new ProtocolException("response fragment shorter than 4 bytes");
        }
        int function = apdu[1] & 0xFF;
        if (function != RESPONSE && function != UNSOLICITED_RESPONSE) {
            throw new ProtocolException("unexpected function code " + function + " from the outstation");
        }
        // The IIN word arrives low octet first: octets 0x02 then 0x01 give 0x0102, matching the
        // low and high byte split of the IIN constants.
        int iin = (apdu[2] & 0xFF) | ((apdu[3] & 0xFF) << 8);
        // The object bytes are copied into a new array, so the Fragment does not share the input
        // array.
        byte[] objects = new byte[apdu.length - 4];
        System.arraycopy(apdu, 4, objects, 0, objects.length);
        return new Fragment(apdu[0] & 0xFF, function, iin, objects);
    }
}
