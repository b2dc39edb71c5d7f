/*
 * Computes an accounted byte cost for typed values, samples and read results, and throws
 * CAPACITY_EXHAUSTED once any running total passes 4 MiB. Each value node adds 64, each text adds
 * 2 plus 6 per character, a sample adds 512 plus its quality texts, and a read result adds 128.
 * The limit is checked after every addition, so oversized nested data fails partway through the
 * walk.
 */
package com.rennerio.scadaops.sdk.signals;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.Quality;
import com.rennerio.scadaops.sdk.data.Sample;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Shared signal-family byte accounting. */
public final class SignalBytes {
    private SignalBytes() {
    }

    /** Resource ceiling for accounted signal payload values: 4 MiB. */
    private static final long RESOURCE_LIMIT = 4L * 1024 * 1024;

    private static long text(String value) {
        // Null costs nothing, and "abc" costs 2 + 3 * 6 = 20.
        return value == null ? 0 : 2 + value.length() * 6;
    }

    private static long checked(long bytes) {
        if (bytes > RESOURCE_LIMIT) throw new Failure(Failure.Code.CAPACITY_EXHAUSTED, "Signal payload byte budget exceeded");
        return bytes;
    }

    @SuppressWarnings("unchecked")
    private static long measured(TypedValue value, long[] used) {
        // used is a one-element array shared down the recursion, so every nested child adds to one
        // running total checked against the limit.
        used[0] = checked(used[0] + 64);
        switch (value.type()) {
            // STRING, ENUM and BYTES data are all read as String here, and every other scalar kind
            // costs only the 64 base.
            case STRING, ENUM, BYTES -> used[0] = checked(used[0] + text((String) value.data()));
            case ARRAY -> {
                for (var child : (List<TypedValue>) value.data()) measured(child, used);
            }
            case STRUCT -> {
                for (var entry : ((Map<String, TypedValue>) value.data()).entrySet()) {
                    // Structure keys are counted as text, in addition to each entry's value.
                    used[0] = checked(used[0] + text(entry.getKey()));
                    measured(entry.getValue(), used);
                }
            }
            default -> {
            }
        }
        return used[0];
    }

    /** Accounted bytes of one {@link TypedValue}, nested array and structure entries included. */
    public static long value(TypedValue value) {
        Objects.requireNonNull(value);
        return measured(value, new long[]{0});
    }

    /** Accounted bytes of one published {@link Sample}. */
    public static long sample(Sample sample) {
        Objects.requireNonNull(sample);
        Quality quality = sample.quality();
        // For example, a sample with null quality texts and a scalar numeric value costs 512 + 64
        // = 576.
        return checked(512 + text(quality.code()) + text(quality.diagnostic())
                + text(quality.providerStatus()) + value(sample.value()));
    }

    /** Accounted bytes of one per-signal {@link SignalProvider.ReadResult}. */
    public static long result(SignalProvider.ReadResult result) {
        Objects.requireNonNull(result);
        // A result carrying an error instead of a sample costs 128.
        return checked(128 + (result.sample() == null ? 0 : sample(result.sample())));
    }
}
