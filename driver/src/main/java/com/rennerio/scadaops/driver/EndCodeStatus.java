/*
 * Models one end-code transaction as a record of kind, raw code and mapped quality, built only
 * through static factories, and derives read quality, write quality, write confirmation and a
 * prefixed machine status from the kind through switches. Only endCode stores a real code and a
 * quality chosen by the caller; ok stores GOOD, and the other factories store code 0 and BAD, a
 * quality the derivations never read for those kinds.
 */
package com.rennerio.scadaops.driver;

import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.util.Locale;

/**
 * The outcome of exactly one device transaction, for devices that answer
 * each request with an end code.
 *
 * @param prefix             the driver's diagnostic prefix the status words
 *                           are built from
 * @param kind               {@link Kind#OK} when the device replied with a
 *                           successful end code
 * @param code               the raw 16-bit end code (0 when there is none)
 * @param endCodeQuality     the quality a failed end code maps to
 *                           ({@link Kind#END_CODE} only)
 * @param diagnostic         human-readable diagnosis, or {@code null} on success
 */
public record EndCodeStatus(
        String prefix, EndCodeStatus.Kind kind, int code, QualityCode endCodeQuality, String diagnostic)
        implements DriverStatus {

    public static EndCodeStatus ok(String prefix) {
        // Success carries no diagnostic, and providerStatus likewise returns null for it.
        return new EndCodeStatus(prefix, Kind.OK, 0, QualityCode.GOOD, null);
    }

    public static EndCodeStatus endCode(
            String prefix, int code, QualityCode quality, String name) {
        // The code is written as four uppercase hex digits; code 258 with name N gives "End code
        // 0x0102: N".
        String text = String.format(Locale.ROOT, "End code 0x%04X: %s", code, name);
        return new EndCodeStatus(prefix, Kind.END_CODE, code, quality, text);
    }

    public static EndCodeStatus timeout(String prefix) {
        return of(prefix, Kind.TIMEOUT, "Device response timeout");
    }

    public static EndCodeStatus disconnected(String prefix) {
        return of(prefix, Kind.DISCONNECTED, "Not connected to the device");
    }

    public static EndCodeStatus linkLost(String prefix) {
        return of(prefix, Kind.LINK_LOST, "Connection to the device lost");
    }

    public static EndCodeStatus protocol(String prefix, String message) {
        return of(prefix, Kind.PROTOCOL, message);
    }

    public static EndCodeStatus typeMismatch(String prefix, String message) {
        return of(prefix, Kind.TYPE_MISMATCH, message);
    }

    public static EndCodeStatus addressInvalid(String prefix, String message) {
        return of(prefix, Kind.ADDRESS_INVALID, message);
    }

    public static EndCodeStatus disabled(String prefix) {
        return of(prefix, Kind.DISABLED, "Connection disabled");
    }

    private static EndCodeStatus of(String prefix, Kind kind, String diagnostic) {
        return new EndCodeStatus(prefix, kind, 0, QualityCode.BAD, diagnostic);
    }

    /**
     * True only for an end code the driver mapped to BAD_ADDRESS_INVALID; the ADDRESS_INVALID kind
     * does not count.
     */
    public boolean isAddressError() {
        return kind == Kind.END_CODE && endCodeQuality == QualityCode.BAD_ADDRESS_INVALID;
    }

    public boolean ok() {
        return kind == Kind.OK;
    }

    /** Machine-readable status; {@code null} on success. */
    public String providerStatus() {
        // The switch has no default, so adding a Kind fails compilation until the new kind gets a
        // status here.
        return switch (kind) {
            case OK -> null;
            // For example, prefix p and code 42 give "p:end=0x002A".
            case END_CODE -> prefix
                    + String.format(Locale.ROOT, ":end=0x%04X", code);
            case TIMEOUT -> prefix + ":timeout";
            // A lost link and a connection never made share this status and read quality; they
            // differ only in writeStatus.
            case DISCONNECTED, LINK_LOST -> prefix + ":disconnected";
            case PROTOCOL -> prefix + ":protocol";
            case TYPE_MISMATCH -> prefix + ":type-mismatch";
            case ADDRESS_INVALID -> prefix + ":address-invalid";
            case DISABLED -> prefix + ":disabled";
        };
    }

    /** The normalized quality a read of this outcome reports. */
    public QualityCode readQuality() {
        return switch (kind) {
            case OK -> QualityCode.GOOD;
            // The driver chooses the quality for each end code when it builds the status.
            case END_CODE -> endCodeQuality;
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            case DISCONNECTED, LINK_LOST -> QualityCode.BAD_NOT_CONNECTED;
            case PROTOCOL -> QualityCode.BAD_COMM_FAILURE;
            case TYPE_MISMATCH -> QualityCode.BAD_TYPE_MISMATCH;
            case ADDRESS_INVALID -> QualityCode.BAD_ADDRESS_INVALID;
            case DISABLED -> QualityCode.BAD_DISABLED;
        };
    }

    /**
     * A plain bad end code on a write means the device rejected it; every
     * other outcome reports its read quality.
     */
    public QualityCode writeQuality() {
        // Only the plain BAD mapping becomes BAD_WRITE_REJECTED; an end code mapped to a more
        // specific quality, such as BAD_ADDRESS_INVALID, keeps that quality.
        return kind == Kind.END_CODE && endCodeQuality == QualityCode.BAD
                ? QualityCode.BAD_WRITE_REJECTED
                : readQuality();
    }

    /**
     * The confirmation the outcome grants a write.
     *
     * <p>A timeout, lost link or protocol failure may have happened after the
     * device applied the write, so those are indeterminate rather than
     * rejected.
     */
    public ConnectorProvider.WriteStatus writeStatus() {
        return switch (kind) {
            case OK -> ConnectorProvider.WriteStatus.CONFIRMED;
            case TIMEOUT, LINK_LOST, PROTOCOL ->
                    ConnectorProvider.WriteStatus.INDETERMINATE;
            // Covers END_CODE, DISCONNECTED, TYPE_MISMATCH, ADDRESS_INVALID and DISABLED, so
            // DISCONNECTED is rejected while LINK_LOST is indeterminate.
            default -> ConnectorProvider.WriteStatus.REJECTED;
        };
    }

    /** The kind of outcome. */
    public enum Kind {
        OK,
        /** Device reported an unsuccessful end code. */
        END_CODE,
        TIMEOUT,
        DISCONNECTED,
        /** Connection lost mid-session. */
        LINK_LOST,
        /** Protocol-level failure; the diagnostic carries its message. */
        PROTOCOL,
        /** Address cannot back the requested value kind. */
        TYPE_MISMATCH,
        /** Address rejected by the driver. */
        ADDRESS_INVALID,
        /** Connection disabled; maps to {@link QualityCode#BAD_DISABLED}. */
        DISABLED
    }
}
