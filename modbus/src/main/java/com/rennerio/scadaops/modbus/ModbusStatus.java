/*
 * Represents the outcome of one Modbus request as a Kind, the device exception code when the Kind
 * is EXCEPTION, and a diagnostic text. of turns a failure from an asynchronous call into one of
 * these values. The instance methods translate a status for callers: providerStatus gives the
 * status string, readQuality the quality of read values, and writeStatus with writeQuality the
 * result of a write. Shared constants cover the outcomes with fixed text, and exception and of
 * build the rest.
 */
package com.rennerio.scadaops.modbus;

import com.digitalpetri.modbus.exceptions.ModbusCrcException;
import com.digitalpetri.modbus.exceptions.ModbusResponseException;
import com.digitalpetri.modbus.exceptions.ModbusTimeoutException;
import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * Classification of a Modbus result.
 *
 * <p>Maps the library's {@link ModbusTimeoutException},
 * {@link ModbusResponseException} and {@link ModbusCrcException} failures to
 * read qualities, write statuses and provider status strings.
 */
record ModbusStatus(Kind kind, int exception, String diagnostic) {

    /**
     * of never yields OK, TYPE_MISMATCH, ADDRESS_INVALID, READ_ONLY or DISABLED; those come only
     * from the constants or direct construction.
     */
    enum Kind {
        OK, EXCEPTION, TIMEOUT, DISCONNECTED, CRC,
        TYPE_MISMATCH, ADDRESS_INVALID, READ_ONLY, DISABLED
    }

    /**
     * These constants keep the exception field at 0; it is only read when kind is EXCEPTION.
     */
    static final ModbusStatus OK = new ModbusStatus(Kind.OK, 0, null);
    static final ModbusStatus TIMEOUT = new ModbusStatus(
            Kind.TIMEOUT, 0, "Device response timeout");
    static final ModbusStatus DISCONNECTED = new ModbusStatus(
            Kind.DISCONNECTED, 0, "Not connected to the device");
    static final ModbusStatus DISABLED = new ModbusStatus(
            Kind.DISABLED, 0, "Connection disabled");

    /**
     * The diagnostic embeds the code in hex, so code 2 gives "Modbus exception 0x02".
     */
    static ModbusStatus exception(int code) {
        return new ModbusStatus(Kind.EXCEPTION, code,
                "Modbus exception " + hex(code));
    }

    /**
     * Classify a library failure, unwrapping the completion wrappers the
     * asynchronous API puts around the real cause.
     */
    static ModbusStatus of(Throwable failure) {
        // Strips CompletionException and ExecutionException layers first, stopping at a wrapper
        // with no cause, which is then examined by itself.
        Throwable t = failure;
        while ((t instanceof CompletionException
                || t instanceof ExecutionException)
                && t.getCause() != null) {
            t = t.getCause();
        }
        // Walks the remaining cause chain, and the first level that matches decides. A
        // CompletionException around a ModbusTimeoutException yields TIMEOUT, and an outer timeout
        // wrapping an inner response exception also yields TIMEOUT.
        for (Throwable c = t; c != null; c = c.getCause()) {
            if (c instanceof ModbusResponseException response) {
                return exception(response.getExceptionCode());
            }
            if (c instanceof ModbusTimeoutException || c instanceof TimeoutException) {
                return TIMEOUT;
            }
            if (c instanceof ModbusCrcException) {
                return new ModbusStatus(Kind.CRC, 0, "CRC or framing error");
            }
        }
        // Anything unrecognised, including a null failure, is treated as a lost connection.
        return DISCONNECTED;
    }

    boolean isIllegalAddress() {
        // Uses the same codes 2 and 3 that readQuality maps to BAD_ADDRESS_INVALID.
        return kind == Kind.EXCEPTION && (exception == 2 || exception == 3);
    }

    /**
     * The {@code status} string reported to the provider, or null when OK.
     */
    String providerStatus() {
        // There is no default branch, so adding a Kind fails to compile until it is handled here,
        // in readQuality and in writeQuality.
        return switch (kind) {
            case OK -> null;
            case EXCEPTION -> "modbus:exception=" + hex(exception);
            case TIMEOUT -> "modbus:timeout";
            case DISCONNECTED -> "modbus:disconnected";
            case CRC -> "modbus:crc";
            case TYPE_MISMATCH -> "modbus:type-mismatch";
            case ADDRESS_INVALID -> "modbus:address-invalid";
            case READ_ONLY -> "modbus:read-only";
            case DISABLED -> "modbus:disabled";
        };
    }

    QualityCode readQuality() {
        return switch (kind) {
            case OK -> QualityCode.GOOD;
            // Standard Modbus exception codes apply: 2 and 3 are illegal address and value, 5 and
            // 6 acknowledge and busy, and 0x0A and 0x0B the gateway failures. Unlisted codes fall
            // back to plain BAD.
            case EXCEPTION -> switch (exception) {
                case 0x02, 0x03 -> QualityCode.BAD_ADDRESS_INVALID;
                case 0x06, 0x05 -> QualityCode.BAD_DEVICE_BUSY;
                case 0x04, 0x08 -> QualityCode.BAD_DEVICE_FAILURE;
                case 0x0A -> QualityCode.BAD_NOT_CONNECTED;
                case 0x0B -> QualityCode.BAD_TIMEOUT;
                case 0x01 -> QualityCode.BAD_CONFIGURATION;
                default -> QualityCode.BAD;
            };
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            case DISCONNECTED -> QualityCode.BAD_NOT_CONNECTED;
            case CRC -> QualityCode.BAD_COMM_FAILURE;
            case TYPE_MISMATCH -> QualityCode.BAD_TYPE_MISMATCH;
            // On a read, READ_ONLY is reported as an invalid address; writeQuality gives it its
            // own BAD_READ_ONLY.
            case ADDRESS_INVALID, READ_ONLY -> QualityCode.BAD_ADDRESS_INVALID;
            case DISABLED -> QualityCode.BAD_DISABLED;
        };
    }

    /**
     * sent only matters for DISCONNECTED. If the request had already gone out, the outcome is
     * unknown; otherwise the write never happened and is rejected.
     */
    ConnectorProvider.WriteStatus writeStatus(boolean sent) {
        return switch (kind) {
            case OK -> ConnectorProvider.WriteStatus.CONFIRMED;
            // Exception 0x05 (acknowledge): the device accepted the request
            // but has not confirmed that it finished it.
            case EXCEPTION -> switch (exception) {
                case 0x05 -> ConnectorProvider.WriteStatus.ACCEPTED;
                // 0x0B means a gateway got no answer from its target, so it is not known whether
                // the write was applied.
                case 0x0B -> ConnectorProvider.WriteStatus.INDETERMINATE;
                default -> ConnectorProvider.WriteStatus.REJECTED;
            };
            // A timeout after the request reached the wire removes all proof:
            // the device may or may not have applied it.
            case TIMEOUT, CRC -> ConnectorProvider.WriteStatus.INDETERMINATE;
            case DISCONNECTED -> sent
                    ? ConnectorProvider.WriteStatus.INDETERMINATE
                    : ConnectorProvider.WriteStatus.REJECTED;
            // TYPE_MISMATCH, ADDRESS_INVALID, READ_ONLY and DISABLED all end here as REJECTED.
            default -> ConnectorProvider.WriteStatus.REJECTED;
        };
    }

    /**
     * Differs from readQuality for exceptions: 0x05 counts as GOOD, and only 0x02 is an invalid
     * address. 0x01, 0x03 and unlisted codes become BAD_WRITE_REJECTED.
     */
    QualityCode writeQuality() {
        return switch (kind) {
            case OK -> QualityCode.GOOD;
            case EXCEPTION -> switch (exception) {
                case 0x02 -> QualityCode.BAD_ADDRESS_INVALID;
                case 0x05 -> QualityCode.GOOD;
                case 0x06 -> QualityCode.BAD_DEVICE_BUSY;
                case 0x04, 0x08 -> QualityCode.BAD_DEVICE_FAILURE;
                case 0x0A -> QualityCode.BAD_NOT_CONNECTED;
                case 0x0B -> QualityCode.BAD_TIMEOUT;
                default -> QualityCode.BAD_WRITE_REJECTED;
            };
            case TIMEOUT -> QualityCode.BAD_TIMEOUT;
            case DISCONNECTED -> QualityCode.BAD_NOT_CONNECTED;
            case CRC -> QualityCode.BAD_COMM_FAILURE;
            case TYPE_MISMATCH -> QualityCode.BAD_TYPE_MISMATCH;
            case ADDRESS_INVALID -> QualityCode.BAD_ADDRESS_INVALID;
            case READ_ONLY -> QualityCode.BAD_READ_ONLY;
            case DISABLED -> QualityCode.BAD_DISABLED;
        };
    }

    static String hex(int code) {
        // Locale.ROOT keeps the digits ASCII. The format prints at least two uppercase hex digits,
        // so 11 gives 0x0B and 300 gives 0x12C.
        return String.format(Locale.ROOT, "0x%02X", code);
    }
}
