package com.rennerio.scadaops.history;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.history.HistoryProvider;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

final class SampleRows {
    static final int MAX_TEXT = 4096;

    private static final Instant MIN = Instant.parse("0001-01-01T00:00:00Z");

    private static final Instant MAX = Instant.parse("9999-12-31T23:59:59.999999999Z");

    private static final DateTimeFormatter MICROS =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSSSS'Z'").withZone(ZoneOffset.UTC);

    private SampleRows() {
    }

    static short severity(Quality.Severity severity) {
        return (short) severity.ordinal();
    }

    static Quality.Severity severity(int stored) {
        return Quality.Severity.values()[stored];
    }

    static void checkRange(Instant time) {
        if (time.isBefore(MIN) || time.isAfter(MAX)) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "History timestamps must lie between years 0001 and 9999");
        }
    }

    static Instant micros(Instant time) {
        return Instant.ofEpochSecond(time.getEpochSecond(), time.getNano() / 1000 * 1000);
    }

    static short subMicros(Instant time) {
        return (short) (time.getNano() % 1000);
    }

    static String timestamp(Instant time) {
        return MICROS.format(micros(time));
    }

    static Double number(TypedValue value) {
        Object data = value.data();
        return switch (value.type()) {
            case BOOLEAN -> ((Boolean) data) ? 1.0 : 0.0;
            case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
                    ((BigInteger) data).doubleValue();
            case DECIMAL -> finite(((BigDecimal) data).doubleValue());
            case FLOAT32 -> finite(((Float) data).doubleValue());
            case FLOAT64 -> finite((Double) data);
            default -> null;
        };
    }

    static String text(TypedValue value) {
        if (value.type() != TypedValue.Kind.STRING && value.type() != TypedValue.Kind.ENUM) {
            return null;
        }
        String text = (String) value.data();
        if (text.length() > MAX_TEXT) {
            int end = MAX_TEXT;
            // Avoid cutting a surrogate pair in half
            if (Character.isHighSurrogate(text.charAt(end - 1))) {
                end--;
            }
            text = text.substring(0, end);
        }
        return text.replace('\u0000', '\uFFFD');
    }

    private static Double finite(double value) {
        return Double.isFinite(value) ? value : null;
    }

    /** Appends one tab-separated row in PostgreSQL COPY text format. */
    static void appendCopyLine(
            StringBuilder out,
            int ord,
            int batch,
            long seriesId,
            HistoryProvider.Point point,
            byte[] payload) {
        Sample sample = point.sample();
        boolean known = sample.sourceTime() != null;
        Instant ts = known ? sample.sourceTime() : sample.receiveTime();
        checkRange(ts);
        checkRange(sample.receiveTime());
        Double number = number(sample.value());
        String text = text(sample.value());
        out.append(ord).append('\t').append(batch).append('\t').append(seriesId).append('\t');
        out.append(timestamp(ts)).append('\t').append(subMicros(ts)).append('\t');
        out.append(timestamp(sample.receiveTime())).append('\t')
                .append(subMicros(sample.receiveTime())).append('\t');
        out.append(known ? 't' : 'f').append('\t');
        out.append(point.eventId()).append('\t');
        if (number == null) {
            out.append("\\N");
        } else {
            out.append(Double.toString(number));
        }
        out.append('\t');
        if (text == null) {
            out.append("\\N");
        } else {
            escape(out, text);
        }
        out.append('\t');
        out.append("\\\\x").append(HexFormat.of().formatHex(payload)).append('\t');
        out.append(sample.quality().normalized().code()).append('\t');
        out.append(severity(sample.quality().severity())).append('\t');
        out.append(sample.origin().epoch()).append('\t');
        out.append(sample.origin().sequence()).append('\n');
    }

    static byte[] utf8(StringBuilder text) {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void escape(StringBuilder out, String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\' -> out.append("\\\\");
                case '\t' -> out.append("\\t");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                default -> out.append(c);
            }
        }
    }
}
