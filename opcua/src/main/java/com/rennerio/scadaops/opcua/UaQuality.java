/*
 * Translates between OPC UA status codes and the platform's quality codes in both directions, and
 * classifies write results. Two static tables are filled once when the class loads. The forward
 * table keys quality codes by the upper 16 bits of a status. The reverse table keeps the first
 * status registered for each code. Statuses missing from the tables fall back to their severity
 * bits.
 */
package com.rennerio.scadaops.opcua;

import com.rennerio.scadaops.sdk.connectors.ConnectorProvider;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;

/** Maps OPC UA StatusCodes (and platform qualities). */
public final class UaQuality {

    /**
     * Only static members are used, so no instances are created.
     */
    private UaQuality() {}

    //StatusCode en UInt32, SeverityCodes: bits 31–30, Bad → 10, Uncertain → 01, Good → 00
    /** status code (upper 16 bits) → QualityCode */
    private static final Map<Long, QualityCode> CODES = new HashMap<>();
    /** QualityCode → first status code registered for it */
    private static final Map<QualityCode, Long> STATUSES = new HashMap<>();

    // Registration order matters: the first status mapped to a code is the one reported back for it.
    static {
        map(0x0000_0000L, QualityCode.GOOD);
        map(0x0096_0000L, QualityCode.GOOD_OVERRIDE);
        map(0x4000_0000L, QualityCode.UNCERTAIN);
        map(0x408F_0000L, QualityCode.UNCERTAIN_LAST_KNOWN_VALUE);
        map(0x4090_0000L, QualityCode.UNCERTAIN_LAST_KNOWN_VALUE);
        map(0x4091_0000L, QualityCode.UNCERTAIN);
        map(0x4092_0000L, QualityCode.UNCERTAIN_INITIAL_VALUE);
        map(0x4093_0000L, QualityCode.UNCERTAIN_SENSOR_NOT_ACCURATE);
        map(0x4094_0000L, QualityCode.UNCERTAIN_EU_EXCEEDED);
        map(0x8000_0000L, QualityCode.BAD);
        map(0x8004_0000L, QualityCode.BAD_DEVICE_BUSY);
        map(0x8005_0000L, QualityCode.BAD_COMM_FAILURE);
        map(0x800A_0000L, QualityCode.BAD_TIMEOUT);
        map(0x800D_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x8010_0000L, QualityCode.BAD_DEVICE_BUSY);
        map(0x8011_0000L, QualityCode.BAD_TYPE_MISMATCH);
        map(0x801F_0000L, QualityCode.BAD_ACCESS_DENIED);
        // These entries add more statuses for BAD_NOT_CONNECTED without changing its reverse
        // mapping, which stays 0x800D_0000 because that status was registered earlier.
        map(0x8026_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x8025_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x8027_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x800E_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x800C_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x8031_0000L, QualityCode.BAD_COMM_FAILURE);
        map(0x8032_0000L, QualityCode.BAD_WAITING_FOR_INITIAL_DATA);
        map(0x8033_0000L, QualityCode.BAD_ADDRESS_INVALID);
        map(0x8034_0000L, QualityCode.BAD_ADDRESS_INVALID);
        map(0x8035_0000L, QualityCode.BAD_ADDRESS_INVALID);
        map(0x8036_0000L, QualityCode.BAD_ADDRESS_INVALID);
        map(0x8038_0000L, QualityCode.BAD_TYPE_MISMATCH);
        map(0x803A_0000L, QualityCode.BAD_ACCESS_DENIED);
        map(0x803B_0000L, QualityCode.BAD_READ_ONLY);
        map(0x803C_0000L, QualityCode.BAD_WRITE_REJECTED);
        map(0x8073_0000L, QualityCode.BAD_READ_ONLY);
        map(0x8074_0000L, QualityCode.BAD_TYPE_MISMATCH);
        map(0x8085_0000L, QualityCode.BAD_TIMEOUT);
        map(0x8086_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x8022_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x8089_0000L, QualityCode.BAD_CONFIGURATION);
        map(0x808A_0000L, QualityCode.BAD_NOT_CONNECTED);
        map(0x808B_0000L, QualityCode.BAD_DEVICE_FAILURE);
        map(0x808C_0000L, QualityCode.BAD_DEVICE_FAILURE);
        map(0x808D_0000L, QualityCode.BAD_OUT_OF_SERVICE);
        map(0x80AE_0000L, QualityCode.BAD_NOT_CONNECTED);

    }

    /**
     * Masking drops the low 16 bits, so keys never carry them. A repeated status would overwrite
     * the forward entry, while putIfAbsent keeps the first status per code.
     */
    private static void map(long status, QualityCode code) {
        CODES.put(status & 0xFFFF0000L, code);
        STATUSES.putIfAbsent(code, status & 0xFFFF0000L);
    }

    // map platform quality → OPC UA status code
    public static long status(Quality quality) {
        // A missing quality is reported as the all-good status 0.
        if (quality == null) {
            return 0L;
        }
        // The quality's code is a string matched against QualityCode names; a null or unknown name
        // falls through to the severity-only result.
        Long mapped = quality.code() == null ? null : statusOf(quality.code());
        if (mapped != null) {
            return mapped;
        }
        // The fallback returns only the severity bits, e.g. any Bad quality without a mapped code
        // gives 0x8000_0000.
        return switch (quality.severity()) {
            case GOOD -> 0x0000_0000L;
            case UNCERTAIN -> 0x4000_0000L;
            case BAD -> 0x8000_0000L;
        };
    }

    /**
     * valueOf throws IllegalArgumentException for names that are not QualityCode constants, which
     * is turned into null. A valid name with no registered status also yields null.
     */
    private static Long statusOf(String code) {
        try {
            return STATUSES.get(QualityCode.valueOf(code));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Quality code derived from an OPC UA status code; unmapped codes fall back to their severity. */
    public static QualityCode code(long status) {
        // The lookup ignores the low 16 bits, so 0x800A_1234 still finds BAD_TIMEOUT.
        QualityCode code = CODES.get(status & 0xFFFF0000L);
        if (code != null) {
            return code;
        }
        // An unmapped status is classified by Milo's severity checks, e.g. 0x80FF_0000 becomes
        // BAD.
        StatusCode statusCode = new StatusCode(status);
        return statusCode.isBad()
                ? QualityCode.BAD
                : statusCode.isUncertain() ? QualityCode.UNCERTAIN : QualityCode.GOOD;
    }

    /** Raw OPC UA status code as 0x-prefixed hex text. */
    public static String raw(long status) {
        // Masking to 32 bits keeps the output at eight hex digits even when the long carries
        // higher bits, e.g. 0x800A0000 prints as "0x800A0000".
        return String.format(Locale.ROOT, "0x%08X", status & 0xFFFF_FFFFL);
    }

    /** OPC UA StatusCode → Quality carrying the raw status text; null counts as Good. */
    public static Quality quality(StatusCode status) {
        // A null status is treated as 0, giving GOOD with raw text "0x00000000".
        long value = status == null ? 0L : status.getValue();
        // No diagnostic text is attached to qualities built from a status alone.
        return Quality.of(code(value), null, raw(value));
    }

    /**
     * Quality from an explicit platform quality code and diagnostic,
     * carrying the raw OPC UA status code.
     */
    public static Quality quality(QualityCode code, String diagnostic, long status) {
        // The given code is used as is; the status only supplies the raw text.
        return Quality.of(code, diagnostic, raw(status));
    }

    /** OPC UA write StatusCode → end-to-end write status. */
    public static ConnectorProvider.WriteStatus writeStatus(long status) {
        StatusCode statusCode = new StatusCode(status);
        if (statusCode.isGood()) {
            return ConnectorProvider.WriteStatus.CONFIRMED;
        }
        long base = status & 0xFFFF0000L;
        // The timeout check must come before the severity checks, because both statuses are Bad
        // and would otherwise be REJECTED; 0x8085_0000 gives INDETERMINATE instead.
        if (base == 0x800A0000L // BadTimeout
                || base == 0x80850000L) {  // BadRequestTimeout
            return ConnectorProvider.WriteStatus.INDETERMINATE;
        }
        // Uncertain statuses count as accepted, and every remaining Bad status is rejected.
        if (statusCode.isUncertain()) {
            return ConnectorProvider.WriteStatus.ACCEPTED;
        }
        return ConnectorProvider.WriteStatus.REJECTED;
    }
}
