/*
 * Classifies how a DNP3 read or write ended and translates each outcome into the driver's terms: a
 * provider status string, a read quality, a write status and a write quality. Fixed outcomes are
 * shared constants, while point, analogPoint, control and iin build instances from a point's flags
 * octet, a control status or a response IIN word, keeping that raw number in code so the mappings
 * can refine their choice. writeQuality falls back to readQuality except for refused controls and
 * echo mismatches, and ok() counts uncertain points as usable.
 */
package com.rennerio.scadaops.dnp3;

import com.rennerio.scadaops.driver.DriverStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.util.Locale;

/**
 * The ways a DNP3 read or write can end, and the quality and write status each of them maps to.
 */
record Dnp3Status(Dnp3Status.Kind kind, int code, String diagnostic) implements DriverStatus {

    /**
     * providerStatus and readQuality switch over every kind without a default, so the compiler
     * requires a new kind to be added to both.
     */
    enum Kind {
        OK, POINT_UNCERTAIN, POINT_BAD, WAITING, UNKNOWN_POINT, CONTROL_STATUS, ECHO_MISMATCH,
        IIN_ERROR, SELECT_TIMEOUT, TIMEOUT, DISCONNECTED, LINK_LOST, PROTOCOL,
        TYPE_MISMATCH, ADDRESS_INVALID, READ_ONLY, DISABLED
    }

    /**
     * Carries code 0 and no diagnostic; providerStatus gives null for it.
     */
    static final Dnp3Status OK = new Dnp3Status(Kind.OK, 0, null);

    /** No usable response from the outstation. */
    static final Dnp3Status TIMEOUT = new Dnp3Status(Kind.TIMEOUT, 0, "Outstation response timeout");

    /** No response to the SELECT, so nothing was operated. */
    static final Dnp3Status SELECT_TIMEOUT = new Dnp3Status(Kind.SELECT_TIMEOUT, 0,
            "No response to the select; nothing was operated");

    /**
     * Shares its provider status and quality with LINK_LOST, but writeStatus makes only LINK_LOST
     * indeterminate and reports this one as REJECTED.
     */
    static final Dnp3Status DISCONNECTED = new Dnp3Status(Kind.DISCONNECTED, 0, "Not connected to the outstation");

    /** The channel died while a request was on its way: the control may or may not have executed. */
    static final Dnp3Status LINK_LOST = new Dnp3Status(Kind.LINK_LOST, 0, "Connection to the outstation lost");

    static final Dnp3Status DISABLED = new Dnp3Status(Kind.DISABLED, 0, "Connection disabled");

    /** Subscribed before the outstation reported the point; BAD until a value arrives. */
    static final Dnp3Status WAITING = new Dnp3Status(Kind.WAITING, 0,
            "Waiting for the outstation to report the point");

    /** The outstation does not report this point at all, so BAD with an invalid address rather than waiting. */
    static final Dnp3Status UNKNOWN_POINT = new Dnp3Status(Kind.UNKNOWN_POINT, 0,
            "The outstation does not report this point");

    /**
     * Read as a communication failure, but on a write reported as BAD_WRITE_REJECTED with a
     * REJECTED status.
     */
    static final Dnp3Status ECHO_MISMATCH = new Dnp3Status(Kind.ECHO_MISMATCH, 0,
            "The control response does not repeat the request");

    static final Dnp3Status READ_ONLY = new Dnp3Status(Kind.READ_ONLY, 0, "Only bo and ao points accept writes");

    /** Status of a point from its DNP3 flags octet. */
    static Dnp3Status point(int flags) {
        // Tests run in priority order: 0x05 is BAD for lost communication even though on line,
        // 0x00 is BAD as off line, 0x03 is uncertain and 0x01 is OK.
        if ((flags & 0x04) != 0) { // COMM_LOST
            return new Dnp3Status(Kind.POINT_BAD, flags, "The outstation lost communication to the point");
        }
        if ((flags & 0x01) == 0) {
            return new Dnp3Status(Kind.POINT_BAD, flags, "The point is off line");
        }
        // The mask covers 0x02, 0x08 and 0x10, which uncertainQuality later tells apart.
        if ((flags & 0x1A) != 0) { // restarted or forced
            return new Dnp3Status(Kind.POINT_UNCERTAIN, flags, "Restarted or forced point");
        }
        return OK;
    }

    /** Like {@link #point(int)}, also screening the analog over-range and reference-error flags. */
    static Dnp3Status analogPoint(int flags) {
        // A result from the common flags wins over the analog ones, so 0x21 is uncertain as over
        // range, but 0x23 reports as restarted.
        Dnp3Status status = point(flags);
        if (status.kind() != Kind.OK) {
            return status;
        }
        if ((flags & 0x60) != 0) { // OVER_RANGE / REFERENCE_ERROR
            return new Dnp3Status(Kind.POINT_UNCERTAIN, flags, "Over range or reference error");
        }
        return OK;
    }

    /** A control answered with a status other than SUCCESS. */
    static Dnp3Status control(int status) {
        // The raw status stays in code for writeQuality; 7 gives "Control refused with status 7
        // LOCAL".
        return new Dnp3Status(Kind.CONTROL_STATUS, status,
                "Control refused with status " + status + " " + name(status));
    }

    /** The request-error bits of a response's IIN word. */
    static Dnp3Status iin(int iin) {
        // Only the refusal bits are kept, so event and restart indications in the same word are
        // dropped: 0x0182 keeps 0x0100 and names only NO_FUNC_CODE_SUPPORT.
        int errors = iin & Dnp3Protocol.IIN_REQUEST_ERRORS;
        return new Dnp3Status(Kind.IIN_ERROR, errors, "Outstation refused the request: " + Dnp3Protocol.iinNames(errors));
    }

    static Dnp3Status protocol(String message) {
        return new Dnp3Status(Kind.PROTOCOL, 0, message);
    }

    static Dnp3Status typeMismatch(String message) {
        return new Dnp3Status(Kind.TYPE_MISMATCH, 0, message);
    }

    static Dnp3Status addressInvalid(String message) {
        return new Dnp3Status(Kind.ADDRESS_INVALID, 0, message);
    }

    /** Name of a control status code, for operator messages. */
    static String name(int status) {
        // Any code outside 0 to 12, negative ones included, is named UNDEFINED.
        return switch (status) {
            case 0 -> "SUCCESS";
            case 1 -> "TIMEOUT";
            case 2 -> "NO_SELECT";
            case 3 -> "FORMAT_ERROR";
            case 4 -> "NOT_SUPPORTED";
            case 5 -> "ALREADY_ACTIVE";
            case 6 -> "HARDWARE_ERROR";
            case 7 -> "LOCAL";
            case 8 -> "TOO_MANY_OBJS";
            case 9 -> "NOT_AUTHORIZED";
            case 10 -> "AUTOMATION_INHIBIT";
            case 11 -> "PROCESSING_LIMITED";
            case 12 -> "OUT_OF_RANGE";
            default -> "UNDEFINED";
        };
    }

    /** An uncertain point is still reported; the flags travel in {@link #providerStatus()}. */
    @Override
    public boolean ok() {
        return kind == Kind.OK || kind == Kind.POINT_UNCERTAIN;
    }

    @Override
    public String providerStatus() {
        return switch (kind) {
            case OK -> null;
            // The flags are printed as two uppercase hex digits under the root locale, so code
            // 0x1A gives "dnp3:flags=0x1A".
            case POINT_UNCERTAIN, POINT_BAD -> String.format(Locale.ROOT, "dnp3:flags=0x%02X", code);
            case WAITING -> "dnp3:waiting";
            case UNKNOWN_POINT -> "dnp3:unknown-point";
            case CONTROL_STATUS -> "dnp3:control=" + code;
            case ECHO_MISMATCH -> "dnp3:echo-mismatch";
            case IIN_ERROR -> "dnp3:iin=" + Dnp3Protocol.iinNames(code);
            case SELECT_TIMEOUT -> "dnp3:select-timeout";
            case TIMEOUT -> "dnp3:timeout";
            case DISCONNECTED, LINK_LOST -> "dnp3:disconnected";
            case PROTOCOL -> "dnp3:protocol";
            case TYPE_MISMATCH -> "dnp3:type-mismatch";
            case ADDRESS_INVALID -> "dnp3:address-invalid";
            case READ_ONLY -> "dnp3:read-only";
            case DISABLED -> "dnp3:disabled";
        };
    }

    @Override
    public QualityCode readQuality() {
        return switch (kind) {
            case OK -> QualityCode.GOOD;
            case POINT_UNCERTAIN -> uncertainQuality();
            // The COMM_LOST bit separates a communication failure from an off-line point, matching
            // the order point() tests them in.
            case POINT_BAD -> (code & 0x04) != 0
                    ? QualityCode.BAD_COMM_FAILURE : QualityCode.BAD_OUT_OF_SERVICE;
            case WAITING -> QualityCode.BAD_WAITING_FOR_INITIAL_DATA;
            case UNKNOWN_POINT -> QualityCode.BAD_ADDRESS_INVALID;
            // These kinds only arise from requests, yet are mapped here because writeQuality falls
            // back to this switch.
            case CONTROL_STATUS, IIN_ERROR -> QualityCode.BAD_WRITE_REJECTED;
            case ECHO_MISMATCH, PROTOCOL -> QualityCode.BAD_COMM_FAILURE;
            case SELECT_TIMEOUT, TIMEOUT -> QualityCode.BAD_TIMEOUT;
            case DISCONNECTED, LINK_LOST -> QualityCode.BAD_NOT_CONNECTED;
            case TYPE_MISMATCH -> QualityCode.BAD_TYPE_MISMATCH;
            case ADDRESS_INVALID -> QualityCode.BAD_ADDRESS_INVALID;
            case READ_ONLY -> QualityCode.BAD_READ_ONLY;
            case DISABLED -> QualityCode.BAD_DISABLED;
        };
    }

    private QualityCode uncertainQuality() {
        // Tested in priority order: a point both restarted and over range, such as 0x23, reports
        // UNCERTAIN_INITIAL_VALUE.
        if ((code & 0x02) != 0) { // restarted
            return QualityCode.UNCERTAIN_INITIAL_VALUE;
        }
        if ((code & 0x18) != 0) { // forced
            return QualityCode.UNCERTAIN;
        }
        if ((code & 0x20) != 0) { // over range
            return QualityCode.UNCERTAIN_EU_EXCEEDED;
        }
        // Reached when only the reference-error bit 0x40 made the analog point uncertain.
        return QualityCode.UNCERTAIN_SENSOR_NOT_ACCURATE;
    }

    /**
     * A refused write is definitive; only a timeout, a lost link or an unparseable response leaves the outcome
     * undetermined, which is what {@link ConnectorProvider.WriteStatus#INDETERMINATE} means.
     */
    @Override
    public ConnectorProvider.WriteStatus writeStatus() {
        // The default also covers outcomes where the request never went out, such as DISCONNECTED,
        // SELECT_TIMEOUT, DISABLED and READ_ONLY.
        return switch (kind) {
            case OK -> ConnectorProvider.WriteStatus.CONFIRMED;
            case TIMEOUT, LINK_LOST, PROTOCOL -> ConnectorProvider.WriteStatus.INDETERMINATE;
            default -> ConnectorProvider.WriteStatus.REJECTED;
        };
    }

    @Override
    public QualityCode writeQuality() {
        return switch (kind) {
            // LOCAL and NOT_AUTHORIZED deny access rather than reject the value
            case CONTROL_STATUS -> code == 7 || code == 9
                    ? QualityCode.BAD_ACCESS_DENIED : QualityCode.BAD_WRITE_REJECTED;
            // For writes a mismatched echo counts as a rejection, not the communication failure it
            // reads as.
            case ECHO_MISMATCH -> QualityCode.BAD_WRITE_REJECTED;
            // Every other kind, IIN refusals included, takes the same quality a read would report.
            default -> readQuality();
        };
    }
}
