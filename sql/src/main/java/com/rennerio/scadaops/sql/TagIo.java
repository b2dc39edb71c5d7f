/*
 * Reads and writes the values of one tag provider's signals through the host's `SignalProvider`,
 * and converts between JDBC values and wire `TypedValue`s. Each `read` or `write` looks up the
 * running signal provider and the live provider, opens one session, sends the ids in chunks of
 * 256, and closes the session in a `finally` block even when a chunk fails. The static helpers
 * (`typed`, `number`, `same`) hold the conversion and comparison rules that trigger evaluation
 * also uses. Conversion failures become null or false rather than exceptions.
 */
package com.rennerio.scadaops.sql;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.signals.SignalProvider;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/// Reads and writes the tag values a group references through one
/// `SignalProvider` session per call (open, chunked read-or-write, close)
/// against the live provider, never once-per-tag round trips. Reads are
/// addressed by universal id; decoded values surface as a JDBC value plus
/// the wire kind they were read in.
final class TagIo
{
    /**
     * Supplies the signal provider, the live-provider map and the invocation context passed on
     * every open, read and write.
     */
    private final SqlRuntime.Host host;
    /**
     * Every `SignalId` built here pairs this provider with a universal signal id, so one instance
     * only ever addresses one provider's tags.
     */
    private final UUID providerId;

    /// One tag read: the decoded JDBC value and its wire kind
    /// (null kind = no value).
    record Value(Object jdbc, TypedValue.Kind kind) {
        /**
         * Shared result for an absent reply or sample: both fields null.
         */
        static final Value MISSING = new Value(null, null);
    }

    /// One tag write: a universal signal id and its value.
    record Write(UUID signal, TypedValue value) {}

    TagIo(SqlRuntime.Host host, UUID providerId)
    {
        this.host = host;
        this.providerId = providerId;
    }

    private SignalProvider signals()
    {
        // Looked up on each call rather than cached, so a provider that stops between cycles
        // surfaces as an UNAVAILABLE failure on the next call.
        return host.signals().orElseThrow(() ->
            new Failure(Failure.Code.UNAVAILABLE, "No signal provider is running"));
    }

    private SignalProvider.Provider provider()
    {
        // Checked before a session is opened, so an unknown provider id fails without touching the
        // signal provider.
        SignalProvider.Provider p = host.providers().get(providerId);
        if (p == null) {
            throw new Failure(Failure.Code.UNAVAILABLE,
                "Tag provider " + providerId + " is not live");
        }
        return p;
    }

    /// Read every id in one session, in chunks of 256; one `Value` per id,
    /// same order.
    List<Value> read(List<UUID> ids)
    {
        // An empty id list still opens and closes a session and returns an empty list.
        var signals = signals();
        var provider = provider();
        var out = new ArrayList<Value>(ids.size());
        var session = signals.open(host.invocation(), provider);
        try {
            // Example: 600 ids give chunks 0–255, 256–511 and 512–599, which means three reads on
            // the same session.
            for (int from = 0; from < ids.size(); from += 256) {
                var chunk = ids.subList(from, Math.min(ids.size(), from + 256));
                var requests = new ArrayList<SignalProvider.SignalId>(chunk.size());
                for (var id : chunk) {
                    requests.add(new SignalProvider.SignalId(providerId, id));
                }
                var results = signals.read(host.invocation(), session, requests);
                for (int i = 0; i < chunk.size(); i++) {
                    // A short reply leaves the rest missing.
                    out.add(value(i < results.size() ? results.get(i) : null));
                }
            }
        } finally {
            signals.close(session);
        }
        return out;
    }

    private static Value value(SignalProvider.ReadResult r)
    {
        // A result without a sample is missing. A sample whose value is null still goes through
        // `jdbcValue` with its quality, but carries a null kind.
        if (r == null || r.sample() == null) {
            return Value.MISSING;
        }
        var typed = r.sample().value();
        return new Value(
            SqlRuntime.jdbcValue(typed, r.sample().quality()),
            typed == null ? null : typed.type());
    }

    /// Write in one session, in chunks of 256; the results are collected
    /// in request order.
    List<SignalProvider.WriteResult> write(List<Write> writes)
    {
        // Returns before any provider lookup, so an empty batch succeeds even when no provider is
        // running.
        if (writes.isEmpty()) {
            return List.of();
        }
        var signals = signals();
        var provider = provider();
        var out = new ArrayList<SignalProvider.WriteResult>(writes.size());
        var session = signals.open(host.invocation(), provider);
        try {
            for (int from = 0; from < writes.size(); from += 256) {
                var chunk = writes.subList(from, Math.min(writes.size(), from + 256));
                var requests = new ArrayList<SignalProvider.WriteRequest>(chunk.size());
                for (var w : chunk) {
                    requests.add(new SignalProvider.WriteRequest(
                        new SignalProvider.SignalId(providerId, w.signal()), w.value()));
                }
                // Results are appended as the provider returns them per chunk, so the output
                // follows request order only as far as each reply does.
                out.addAll(signals.write(host.invocation(), session, requests));
            }
        } finally {
            signals.close(session);
        }
        return out;
    }

    /// JDBC value -> [TypedValue] of the given wire kind. NULL or anything
    /// unrepresentable is null. Without a known kind the value falls back
    /// to its own natural kind.
    static TypedValue typed(Object v, TypedValue.Kind kind)
    {
        if (v == null) {
            return null;
        }
        // With no known wire kind, for example before the tag was ever read with a value, the
        // value's own type decides.
        if (kind == null) {
            return SqlRuntime.typedValue(v);
        }
        try {
            return switch (kind) {
                case BOOLEAN -> new TypedValue(kind, bool(v));
                case STRING -> new TypedValue(kind, text(v));
                case FLOAT64 -> new TypedValue(kind, number(v).doubleValue());
                case FLOAT32 -> new TypedValue(kind, number(v).floatValue());
                // Every integer width receives the same unbounded `BigInteger`. Range checks for
                // the narrower kinds are left to `TypedValue`.
                case INT8, UINT8, INT16, UINT16, INT32, UINT32, INT64, UINT64 ->
                    new TypedValue(kind, integer(v));
                case TIMESTAMP -> new TypedValue(kind, instant(v));
                default -> SqlRuntime.typedValue(v);
            };
        } catch (IllegalArgumentException | ArithmeticException | DateTimeException e) {
            return null;
        }
    }

    private static boolean bool(Object v)
    {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            // Any non-zero number is true: 0.5 gives true, and 0 or 0.0 gives false.
            return number(n).signum() != 0;
        }
        var s = v.toString().trim();
        // Only true/false (any case) and 1/0 are accepted after trimming. Text such as "yes"
        // throws.
        if (s.equalsIgnoreCase("true") || s.equals("1")) {
            return true;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0")) {
            return false;
        }
        throw new IllegalArgumentException("Not a boolean");
    }

    private static String text(Object v)
    {
        if (v instanceof Timestamp t) {
            // Timestamps become ISO-8601 UTC text, so they match the text form of an `Instant`.
            return t.toInstant().toString();
        }
        if (v instanceof Double || v instanceof Float) {
            // Floats keep Java's own text, for example 1.0E10, instead of being expanded.
            return v.toString();
        }
        if (v instanceof Number n) {
            // Plain form avoids exponents: a `BigDecimal` of 1E+3 becomes "1000".
            return number(n).toPlainString();
        }
        return v.toString();
    }

    /// Integer kinds take the value rounded half up to a whole number.
    private static BigInteger integer(Object v)
    {
        // Example: 2.5 becomes 3 and -2.5 becomes -3. After `setScale(0)` there is no fraction
        // left, so `toBigIntegerExact` cannot fail here.
        return number(v).setScale(0, RoundingMode.HALF_UP)
            .toBigIntegerExact();
    }

    private static Instant instant(Object v)
    {
        if (v instanceof Timestamp t) {
            return t.toInstant();
        }
        if (v instanceof Instant i) {
            return i;
        }
        if (v instanceof Number n) {
            // Numbers are epoch milliseconds. Fractions are truncated by `longValue`, so 1500.9
            // becomes 1970-01-01T00:00:01.500Z.
            return Instant.ofEpochMilli(n.longValue());
        }
        return Instant.parse(v.toString().trim());
    }

    static BigDecimal number(Object v)
    {
        if (v instanceof BigDecimal d) {
            return d;
        }
        if (v instanceof BigInteger i) {
            return new BigDecimal(i);
        }
        if (v instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Floating values go through their decimal string form. Non-finite
        // values (NaN, ±Infinity) have no decimal and are rejected.
        if (v instanceof Float || v instanceof Double) {
            // A `Float` is widened first, so 0.1f becomes 0.10000000149011612 rather than 0.1.
            double d = ((Number) v).doubleValue();
            if (!Double.isFinite(d)) {
                throw new IllegalArgumentException("Not finite");
            }
            return new BigDecimal(Double.toString(d));
        }
        if (v instanceof Number n) {
            // Remaining `Number` types go through `longValue`, which is exact for `Integer`,
            // `Long`, `Short` and `Byte`.
            return BigDecimal.valueOf(n.longValue());
        }
        // Anything else must parse as decimal text after trimming, for example " 12.50 " becomes
        // 12.50. Otherwise `NumberFormatException` is thrown.
        return new BigDecimal(v.toString().trim());
    }

    /// Same-value comparison: byte arrays by content, booleans as
    /// booleans, numbers by value; everything else by its text form.
    static boolean same(Object a, Object b)
    {
        if (a == null || b == null) {
            return a == b;
        }
        // A byte array paired with any other type falls through to the text comparison below.
        if (a instanceof byte[] x && b instanceof byte[] y) {
            return Arrays.equals(x, y);
        }
        // Booleans are tested before numbers, so `true` and the number 1 compare as booleans and
        // count as the same.
        if (a instanceof Boolean || b instanceof Boolean) {
            return sameBoolean(a, b);
        }
        if (a instanceof Number || b instanceof Number) {
            // If either side is a number, both are compared numerically: 1 and "1.0" are the same.
            return sameNumber(a, b);
        }
        return Objects.equals(text(a), text(b));
    }

    // Unrepresentable on either side = not the same.
    private static boolean sameBoolean(Object a, Object b)
    {
        try {
            return bool(a) == bool(b);
        } catch (IllegalArgumentException | ArithmeticException e) {
            return false;
        }
    }

    private static boolean sameNumber(Object a, Object b)
    {
        try {
            // `compareTo` ignores scale, so 1.0 and 1.00 are the same where `equals` would differ.
            return number(a).compareTo(number(b)) == 0;
        } catch (IllegalArgumentException | ArithmeticException e) {
            return false;
        }
    }
}
