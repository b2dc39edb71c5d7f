/*
 * Describes the result of one S7 exchange as a kind, an integer code and an optional diagnostic
 * text, and turns it into the driver-facing views: a provider status string, a read quality, a
 * write status and a write quality. Only RETURN_CODE and HEADER_ERROR carry a meaningful code; the
 * other kinds use 0. The read and write quality mappings both switch on kind and then on the
 * return code, so the two have to be kept in step. S7Status is a record, so its instances are
 * immutable and can be shared.
 */
package com.rennerio.scadaops.s7;

import com.rennerio.scadaops.driver.DriverStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.util.Locale;

/** Outcome of an S7 exchange, with its diagnostic and quality mapping. */
record S7Status(Kind kind, int code, String diagnostic) implements DriverStatus {

    /** Payload return-code byte meaning "success". */
    static final int SUCCESS = 0xFF;

    /**
     * Each kind comes from one factory or shared constant. The code-to-quality switches below are
     * exhaustive over this enum, so adding a kind forces new cases in providerStatus and
     * readQuality.
     */
    enum Kind {
        OK,            // payload return code 0xFF
        RETURN_CODE,   // payload return code != 0xFF
        HEADER_ERROR,  // S7 header error class / code
        TIMEOUT,       // the device did not answer in time
        DISCONNECTED,  // not connected to the device
        LINK_LOST,     // the connection to the device was lost
        PROTOCOL,      // protocol-level failure
        TYPE_MISMATCH, // data type mismatch
        ADDRESS_INVALID, // the tag address is invalid
        DISABLED       // the connection is disabled
    }

    /**
     * Shared instances for kinds that carry no code; their code is always 0. OK has no diagnostic,
     * so its diagnostic is null.
     */
    static final S7Status OK = new S7Status(Kind.OK, 0, null);
    static final S7Status TIMEOUT = new S7Status(Kind.TIMEOUT, 0, "Device response timeout");
    static final S7Status DISCONNECTED =
            new S7Status(Kind.DISCONNECTED, 0, "Not connected to the device");
    static final S7Status LINK_LOST =
            new S7Status(Kind.LINK_LOST, 0, "Connection to the device lost");
    static final S7Status DISABLED = new S7Status(Kind.DISABLED, 0, "Connection disabled");

    /**
     * When the code is 0xFF, the shared OK is returned. Any other code gets a formatted
     * diagnostic; for example, 0x05 becomes "S7 return code 0x05: address out of range".
     */
    static S7Status returnCode(int code) {
        if (code == SUCCESS) {
            return OK;
        }
        return new S7Status(Kind.RETURN_CODE, code, "S7 return code " + hex(code) + ": " + name(code));
    }

    static S7Status headerError(int errorClass, int errorCode) {
        // The class goes in the high byte and the code in the low byte, so class 0x81 and code
        // 0x04 give 0x8104. This layout only holds when errorCode fits in one byte.
        int code = (errorClass << 8) | errorCode;
        return new S7Status(Kind.HEADER_ERROR, code, "S7 error " + hex(code));
    }

    static S7Status protocol(String message) {
        return new S7Status(Kind.PROTOCOL, 0, message);
    }

    static S7Status typeMismatch(String message) {
        return new S7Status(Kind.TYPE_MISMATCH, 0, message);
    }

    static S7Status addressInvalid(String message) {
        return new S7Status(Kind.ADDRESS_INVALID, 0, message);
    }

    /** Human-readable names of payload return codes. */
    static String name(int code) {
        // Codes not listed here, including 0xFF itself, fall through to "unknown".
        return switch (code) {
            case 0x01 -> "hardware fault";
            case 0x03 -> "accessing the object not allowed";
            case 0x05 -> "address out of range";
            case 0x06 -> "data type not supported";
            case 0x07 -> "data type inconsistent";
            case 0x0A -> "object does not exist";
            default -> "unknown";
        };
    }

    /** Whether this failure is a return code that points at the tag's address. */
    boolean isAddressError() {
        // This is true only for the RETURN_CODE kind, so an ADDRESS_INVALID status still returns
        // false.
        return kind == Kind.RETURN_CODE
                && (code == 0x05 || code == 0x0A); // out of range | object does not exist
    }

    @Override
    public boolean ok() {
        return kind == Kind.OK;
    }

    @Override
    public String providerStatus() {
        // Header errors are printed as four hex digits to keep both bytes, so 0x8104 gives
        // "s7:error=0x8104". DISCONNECTED and LINK_LOST share one string, and OK yields null.
        return switch (kind) {
            case OK -> null;
            case RETURN_CODE -> "s7:return=" + hex(code);
            case HEADER_ERROR -> "s7:error=" + String.format(java.util.Locale.ROOT, "0x%04X", code);
            case TIMEOUT -> "s7:timeout";
            case DISCONNECTED, LINK_LOST -> "s7:disconnected";
            case PROTOCOL -> "s7:protocol";
            case TYPE_MISMATCH -> "s7:type-mismatch";
            case ADDRESS_INVALID -> "s7:address-invalid";
            case DISABLED -> "s7:disabled";
        };
    }

    @Override
    public QualityCode readQuality() {
        return switch (kind) {
            case OK -> QualityCode.GOOD;
            // Unlisted return codes become plain BAD. Every header error maps to device failure,
            // whatever its class or code.
            case RETURN_CODE -> switch (code) {
                case 0x0A, 0x05 -> QualityCode.BAD_ADDRESS_INVALID;
                case 0x06, 0x07 -> QualityCode.BAD_TYPE_MISMATCH;
                case 0x03 -> QualityCode.BAD_ACCESS_DENIED;
                case 0x01 -> QualityCode.BAD_DEVICE_FAILURE;
                default -> QualityCode.BAD;
            };
            case HEADER_ERROR -> QualityCode.BAD_DEVICE_FAILURE;
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            case DISCONNECTED, LINK_LOST -> QualityCode.BAD_NOT_CONNECTED;
            case PROTOCOL -> QualityCode.BAD_COMM_FAILURE;
            case TYPE_MISMATCH -> QualityCode.BAD_TYPE_MISMATCH;
            case ADDRESS_INVALID -> QualityCode.BAD_ADDRESS_INVALID;
            case DISABLED -> QualityCode.BAD_DISABLED;
        };
    }

    @Override
    public com.rennerio.scadaops.sdk.connectors.ConnectorProvider.WriteStatus writeStatus() {
        return switch (kind) {
            case OK -> com.rennerio.scadaops.sdk.connectors.ConnectorProvider.WriteStatus.CONFIRMED;
            // Timeouts, lost links and protocol failures leave the write's outcome unknown.
            case TIMEOUT, LINK_LOST, PROTOCOL ->
                    com.rennerio.scadaops.sdk.connectors.ConnectorProvider.WriteStatus.INDETERMINATE;
            // Every other failure counts as a rejected write.
            default -> com.rennerio.scadaops.sdk.connectors.ConnectorProvider.WriteStatus.REJECTED;
        };
    }

    /** Return codes map like reads, except unknown ones mean a rejected write; all other kinds
     *  use the read quality. */
    @Override
    public QualityCode writeQuality() {
        // This repeats the read mapping, and only the default differs. For example, return code
        // 0x10 reads as BAD but writes as BAD_WRITE_REJECTED. Every non-RETURN_CODE kind,
        // including OK, goes through readQuality.
        return switch (kind) {
            case RETURN_CODE -> switch (code) {
                case 0x0A, 0x05 -> QualityCode.BAD_ADDRESS_INVALID;
                case 0x06, 0x07 -> QualityCode.BAD_TYPE_MISMATCH;
                case 0x03 -> QualityCode.BAD_ACCESS_DENIED;
                case 0x01 -> QualityCode.BAD_DEVICE_FAILURE;
                default -> QualityCode.BAD_WRITE_REJECTED;
            };
            default -> readQuality();
        };
    }

    /**
     * The format pads to at least two digits and widens for larger values, so 5 gives "0x05" and
     * 0x1234 gives "0x1234".
     */
    static String hex(int code) {
        return String.format(java.util.Locale.ROOT, "0x%02X", code);
    }
}
