/*
 * Classifies the outcome of one BACnet request and translates it into the SDK's terms. Factory
 * methods and shared constants build the outcomes, keeping the numeric BACnet class and code
 * beside a readable diagnostic. ok, providerStatus, readQuality, writeStatus and writeQuality each
 * map the kind, and for errors the code, onto the SDK's vocabulary. fromFlags derives an outcome
 * from a point's StatusFlags rather than from a failed request.
 */
package com.rennerio.scadaops.bacnet;

import com.rennerio.scadaops.driver.DriverStatus;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

/**
 * The outcome of one confirmed request, in the words the provider SDK speaks. BACnet distinguishes
 * an Error, a Reject, an Abort and a segmented reply that cannot be reassembled; each of them is a
 * different statement about the request that was attempted.
 */
record BacnetStatus(BacnetStatus.Kind kind, int errorClass, int errorCode, String diagnostic) implements DriverStatus {

    /**
     * What happened to the request. {@code OUT_OF_SERVICE} and {@code OVERRIDDEN} are not failures of
     * the connection: the device answered and the value is valid, but the point is not under its
     * normal control — so they read {@code UNCERTAIN}.
     */
    enum Kind {
        OK,
        OUT_OF_SERVICE,
        OVERRIDDEN,
        FAULT,
        ERROR,
        REJECT,
        ABORT,
        SEGMENTATION,
        TIMEOUT,
        /**
         * DISCONNECTED and LINK_LOST share a provider status and read quality, but a write counts
         * as rejected for DISCONNECTED and as indeterminate for LINK_LOST.
         */
        DISCONNECTED,
        LINK_LOST,
        PROTOCOL,
        TYPE_MISMATCH,
        ADDRESS_INVALID,
        DISABLED
    }

    static final BacnetStatus OK = new BacnetStatus(Kind.OK, 0, 0, null);
    static final BacnetStatus OUT_OF_SERVICE =
            new BacnetStatus(Kind.OUT_OF_SERVICE, 0, 0, "The point is out of service");
    static final BacnetStatus OVERRIDDEN =
            new BacnetStatus(Kind.OVERRIDDEN, 0, 0, "The point is overridden");
    static final BacnetStatus FAULT =
            new BacnetStatus(Kind.FAULT, 0, 0, "The point reports a fault or is unreliable");
    static final BacnetStatus SEGMENTATION =
            new BacnetStatus(Kind.SEGMENTATION, 0, 0, "The device sent a segmented reply; segmentation is not supported");
    static final BacnetStatus TIMEOUT = new BacnetStatus(Kind.TIMEOUT, 0, 0, "Device response timeout");
    static final BacnetStatus DISCONNECTED = new BacnetStatus(Kind.DISCONNECTED, 0, 0, "Not connected to the device");
    static final BacnetStatus LINK_LOST = new BacnetStatus(Kind.LINK_LOST, 0, 0, "Connection to the device lost");
    static final BacnetStatus DISABLED = new BacnetStatus(Kind.DISABLED, 0, 0, "Connection disabled");

    /**
     * Keeps the numeric class and code so that providerStatus and the quality mapping can reread
     * them later.
     */
    static BacnetStatus error(int errorClass, int errorCode) {
        var text = "BACnet error " + BacnetObjects.errorClassName(errorClass)
                + "/" + BacnetObjects.errorCodeName(errorCode);
        return new BacnetStatus(Kind.ERROR, errorClass, errorCode, text);
    }

    static BacnetStatus reject(int reason) {
        // The reject reason goes into the errorCode slot, and errorClass stays 0. providerStatus
        // and serviceUnsupported read the reason from there.
        return new BacnetStatus(Kind.REJECT, 0, reason,
                "BACnet reject: " + BacnetObjects.rejectName(reason));
    }

    static BacnetStatus abort(int reason) {
        return new BacnetStatus(Kind.ABORT, 0, reason,
                "BACnet abort: " + BacnetObjects.abortName(reason));
    }

    static BacnetStatus protocol(String message) {
        return new BacnetStatus(Kind.PROTOCOL, 0, 0, message);
    }

    static BacnetStatus typeMismatch(String message) {
        return new BacnetStatus(Kind.TYPE_MISMATCH, 0, 0, message);
    }

    static BacnetStatus addressInvalid(String message) {
        return new BacnetStatus(Kind.ADDRESS_INVALID, 0, 0, message);
    }

    /** Reads StatusFlags: bit 1 fault, bit 3 out-of-service, bit 2 overridden, in that order of precedence. */
    static BacnetStatus fromFlags(BacnetValue.BitString flags) {
        // Missing flags are taken as a normal point.
        if (flags == null) return OK;
        if (flags.get(1)) return FAULT;
        if (flags.get(3)) return OUT_OF_SERVICE;
        if (flags.get(2)) return OVERRIDDEN;
        return OK;
    }

    @Override public boolean ok() {
        // A value the device flags as out of service or overridden is still the device's value.
        return kind == Kind.OK || kind == Kind.OUT_OF_SERVICE || kind == Kind.OVERRIDDEN;
    }

    @Override public String providerStatus() {
        // The switch has no default, so adding a Kind fails compilation until it is mapped here
        // and in readQuality.
        return switch (kind) {
            case OK -> null;
            case OUT_OF_SERVICE -> "bacnet:out-of-service";
            case OVERRIDDEN -> "bacnet:overridden";
            case FAULT -> "bacnet:fault";
            case ERROR -> "bacnet:error=" + BacnetObjects.errorClassName(errorClass)
                    + "/" + BacnetObjects.errorCodeName(errorCode);
            case REJECT -> "bacnet:reject=" + BacnetObjects.rejectName(errorCode);
            case ABORT -> "bacnet:abort=" + BacnetObjects.abortName(errorCode);
            case SEGMENTATION -> "bacnet:segmentation";
            case TIMEOUT -> "bacnet:timeout";
            case DISCONNECTED, LINK_LOST -> "bacnet:disconnected";
            case PROTOCOL -> "bacnet:protocol";
            case TYPE_MISMATCH -> "bacnet:type-mismatch";
            case ADDRESS_INVALID -> "bacnet:address-invalid";
            case DISABLED -> "bacnet:disabled";
        };
    }

    @Override public QualityCode readQuality() {
        return switch (kind) {
            case OK -> QualityCode.GOOD;
            case OUT_OF_SERVICE, OVERRIDDEN -> QualityCode.UNCERTAIN;
            case FAULT -> QualityCode.BAD_DEVICE_FAILURE;
            // Only ERROR consults the error code; reject and abort reasons never reach
            // errorQuality.
            case ERROR -> errorQuality(QualityCode.BAD);
            case REJECT, ABORT, SEGMENTATION, PROTOCOL -> QualityCode.BAD_COMM_FAILURE;
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            case DISCONNECTED, LINK_LOST -> QualityCode.BAD_NOT_CONNECTED;
            case TYPE_MISMATCH -> QualityCode.BAD_TYPE_MISMATCH;
            case ADDRESS_INVALID -> QualityCode.BAD_ADDRESS_INVALID;
            case DISABLED -> QualityCode.BAD_DISABLED;
        };
    }

    private QualityCode errorQuality(QualityCode fallback) {
        // Codes are matched before the class, so a class-4 error with code 9 still reads as a type
        // mismatch. The fallback differs between read (BAD) and write (BAD_WRITE_REJECTED).
        return switch (errorCode) {
            case 9 -> QualityCode.BAD_TYPE_MISMATCH;     // invalid-datatype
            case 31, 32, 42, 50 -> QualityCode.BAD_ADDRESS_INVALID;  // unknown-object/-property, arrays
            case 40 -> QualityCode.BAD_ACCESS_DENIED;    // write-access-denied
            case 3 -> QualityCode.BAD_DEVICE_BUSY;
            default -> errorClass == 4 ? QualityCode.BAD_ACCESS_DENIED : fallback; // security
        };
    }

    @Override public ConnectorProvider.WriteStatus writeStatus() {
        // FAULT and DISCONNECTED fall to the default and count as rejected.
        return switch (kind) {
            case OK, OUT_OF_SERVICE, OVERRIDDEN -> ConnectorProvider.WriteStatus.CONFIRMED;
            // The frame left; whether the device obeyed is unknowable from here.
            case SEGMENTATION, TIMEOUT, LINK_LOST, PROTOCOL -> ConnectorProvider.WriteStatus.INDETERMINATE;
            // Everything else, fault included, counts as a refused write.
            default -> ConnectorProvider.WriteStatus.REJECTED;
        };
    }

    @Override public QualityCode writeQuality() {
        return switch (kind) {
            case OK, OUT_OF_SERVICE, OVERRIDDEN -> QualityCode.GOOD;
            case ERROR -> errorQuality(QualityCode.BAD_WRITE_REJECTED);
            case REJECT, ABORT -> QualityCode.BAD_WRITE_REJECTED;
            // For example, TIMEOUT becomes BAD_TIMEOUT, FAULT becomes BAD_DEVICE_FAILURE and
            // DISCONNECTED becomes BAD_NOT_CONNECTED, the same as on read.
            default -> readQuality();
        };
    }

    /** {@code true} when the requested service is not something the device implements at all. */
    boolean serviceUnsupported() {
        // For ERROR, any code in class 5 qualifies, as does code 45 in any class. For REJECT, only
        // reason 9 qualifies.
        return (kind == Kind.REJECT && errorCode == 9) // unrecognized-service
                || (kind == Kind.ERROR && (errorClass == 5 || errorCode == 45)); // services | optional-functionality-not-supported
    }
}
