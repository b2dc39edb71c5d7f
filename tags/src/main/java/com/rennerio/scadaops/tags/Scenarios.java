/*
 * Parses a JSON simulation scenario into immutable records, then turns those records into signal
 * values over time. parse checks every field against fixed limits and turns any runtime error that
 * is not already a Failure into an INVALID_CONFIGURATION Failure, so callers see a single failure
 * type. The private helpers build Generator, Window, Target and Check values from the bottom up.
 * The generation half keeps no state: value, quality and stale work only from a parsed record and
 * the seconds into the run (plus a sample index for RANDOM), so the same inputs always give the
 * same result.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.QualityCode;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.UUID;

/** Simulation scenario parsing and signal generators. */
final class Scenarios {

    /**
     * Upper bound on tags per scenario, enforced in targets.
     */
    static final int MAX_TARGETS = 500;
    /**
     * Longest run in seconds; also the default and the cap for a check's withinSeconds.
     */
    static final int MAX_DURATION = 8 * 60 * 60;
    /**
     * Bounds for a target's rateMs in milliseconds; an absent rateMs defaults to 1000, which lies
     * inside them.
     */
    static final int MIN_RATE = 100, MAX_RATE = 60_000;
    /**
     * Per-target limit on quality or stale windows, per-scenario limit on checks, and the longest
     * SEQUENCE values list.
     */
    static final int MAX_WINDOWS = 50, MAX_CHECKS = 50, MAX_SEQUENCE = 1000;

    /** How far a timestamp may be shifted either way. */
    static final int MAX_OFFSET = 24 * 60 * 60;
    /**
     * Parsed with valueOf, so the JSON kind must match a constant exactly; each kind has its own
     * parser that accepts only that kind's keys.
     */
    enum Kind { CONSTANT, SINE, RAMP, RANDOM, STEP, SEQUENCE }
    /**
     * ALARM_ACTIVE and ALARM_CLEARED need an alarm or a path, and VALUE_REACHED needs a path and a
     * scalar value; NO_DEVICE_WRITE has no further requirement in check.
     */
    enum CheckKind { ALARM_ACTIVE, ALARM_CLEARED, VALUE_REACHED, NO_DEVICE_WRITE }

    /** Generated values keep twelve significant digits. */
    private static final MathContext DIGITS = new MathContext(12, RoundingMode.HALF_EVEN);

    /**
     * One record serves every kind, and fields a kind does not use hold null, an empty list or 0.
     * min and max serve SINE, RAMP, RANDOM and STEP, value belongs to CONSTANT, values and
     * stepSeconds to SEQUENCE, atSeconds to STEP and seed to RANDOM.
     */
    record Generator(Kind kind, BigDecimal min, BigDecimal max, double periodSeconds,
                     Object value, List<Object> values, double stepSeconds, double atSeconds,
                     long seed) {}

    /**
     * quality is null for stale windows, which only mark time.
     */
    record Window(double atSeconds, double forSeconds, QualityCode quality) {

        /**
         * Half-open span: a window at 10 for 5 covers 10 up to but not including 15, so a window
         * starting at 15 takes over cleanly.
         */
        boolean covers(double seconds) {
            return seconds >= atSeconds && seconds < atSeconds + forSeconds;
        }
    }

    /**
     * timeOffsetSeconds lies within plus or minus MAX_OFFSET; quality and stale may be empty
     * lists.
     */
    record Target(String path, Generator value, int rateMs, List<Window> quality,
                  double timeOffsetSeconds, List<Window> stale) {}

    /**
     * withinSeconds defaults to MAX_DURATION; value is null when absent and is only checked to be
     * a scalar for VALUE_REACHED.
     */
    record Check(CheckKind kind, String alarm, String path, int withinSeconds, Object value) {}

    record ScenarioDef(String name, String description, UUID providerId, int durationSeconds,
                       boolean loop, List<Target> targets, List<Check> checks) {}

    private Scenarios() {}

    /**
     * Fields are validated in a fixed order, so the first bad field decides the error; targets
     * come after duration because windows are bounded by it.
     */
    static ScenarioDef parse(String body) {
        try {
            Map<String, Object> json = Json.object(body);
            TagCodec.allowed(json, Set.of("name", "description", "providerId",
                    "durationSeconds", "loop", "targets", "checks"));
            var name = TagCodec.string(json, "name", true);
            if (name.isBlank() || name.length() > 255) {
                throw new IllegalArgumentException("name is 1 to 255 characters");
            }
            var description = TagCodec.string(json, "description", false);
            if (description != null && description.length() > 1024) {
                throw new IllegalArgumentException("description is at most 1024 characters");
            }
            var providerId = TagCodec.uuid(json, "providerId", true);
            // The -1 fallback makes an absent durationSeconds fail the range check below, so the
            // field is in effect required.
            var duration = whole(json.get("durationSeconds"), "durationSeconds", -1);
            if (duration < 1 || duration > MAX_DURATION) {
                throw new IllegalArgumentException("durationSeconds is 1 to " + MAX_DURATION);
            }
            var loop = flag(json, "loop");
            var targets = targets(json.get("targets"), duration);
            var checks = checks(json.get("checks"));
            return new ScenarioDef(name, description, providerId, duration, loop, targets, checks);
        } catch (RuntimeException broken) {
            if (broken instanceof Failure known) {
                throw known;
            }
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "Invalid simulation scenario: " + broken.getMessage());
        }
    }

    // ----- Parsing ---------------------------------------------------------

    private static List<Target> targets(Object raw, int duration) {
        var items = objects(raw, "targets");
        // An empty list is rejected as well as an oversized one, so a scenario always drives at
        // least one tag.
        if (items.isEmpty() || items.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("targets holds 1 to " + MAX_TARGETS + " tags");
        }
        var result = new ArrayList<Target>();
        var seen = new HashSet<String>();
        for (var item : items) {
            var target = target(item, duration);
            // Duplicates are detected on the normalized path, so two spellings that
            // Names.normalize maps to the same path are still rejected.
            if (!seen.add(target.path())) {
                throw new IllegalArgumentException("Tag " + target.path() + " is listed twice");
            }
            result.add(target);
        }
        // The returned list is unmodifiable.
        return List.copyOf(result);
    }

    private static Target target(Map<String, Object> json, int duration) {
        TagCodec.allowed(json, Set.of("path", "value", "rateMs", "quality", "timeOffsetSeconds", "stale"));
        // The length check applies to the normalized path, not to the text as sent.
        var path = Names.normalize(TagCodec.string(json, "path", true));
        if (path.isEmpty() || path.length() > 1024) {
            throw new IllegalArgumentException("path is 1 to 1024 characters");
        }
        var value = generator(TagCodec.object(json, "value", true), path);
        var rate = whole(json.get("rateMs"), path + ": rateMs", 1000);
        if (rate < MIN_RATE || rate > MAX_RATE) {
            throw new IllegalArgumentException(path + ": rateMs is " + MIN_RATE + " to " + MAX_RATE);
        }
        // Quality windows must carry a quality code; stale windows must not have one.
        var quality = windows(json.get("quality"), path + ": quality", duration, true);
        var stale = windows(json.get("stale"), path + ": stale", duration, false);
        // The offset defaults to 0 and may be negative or fractional; the absolute value is
        // checked, so both -86400 and 86400 pass.
        var offset = number(json.get("timeOffsetSeconds"), path + ": timeOffsetSeconds", 0);
        if (Math.abs(offset) > MAX_OFFSET) {
            throw new IllegalArgumentException(path + ": timeOffsetSeconds is -" + MAX_OFFSET + " to " + MAX_OFFSET);
        }
        return new Target(path, value, rate, quality, offset, stale);
    }

    private static Generator generator(Map<String, Object> json, String path) {
        var where = path + ": value";
        var kind = kind(TagCodec.string(json, "kind", true), where);
        return switch (kind) {
            case CONSTANT -> constant(json, where);
            case SINE, RAMP -> periodic(json, kind, where);
            case RANDOM -> random(json, where);
            case STEP -> step(json, where);
            case SEQUENCE -> sequence(json, where);
        };
    }

    private static Kind kind(String text, String where) {
        try {
            // valueOf is case-sensitive, so "sine" is rejected.
            return Kind.valueOf(text);
        } catch (IllegalArgumentException broken) {
            throw new IllegalArgumentException(where + ".kind must be CONSTANT, SINE, RAMP, RANDOM, STEP or SEQUENCE");
        }
    }

    private static Generator constant(Map<String, Object> json, String where) {
        TagCodec.allowed(json, Set.of("kind", "value"));
        // An absent value reaches scalar as null and is rejected there, so CONSTANT needs a value.
        return new Generator(Kind.CONSTANT, null, null, 0, scalar(json.get("value"), where + ".value"),
                List.of(), 0, 0, 0);
    }

    private static Generator periodic(Map<String, Object> json, Kind kind, String where) {
        TagCodec.allowed(json, Set.of("kind", "min", "max", "periodSeconds"));
        var min = required(json, "min", where);
        var max = required(json, "max", where);
        // compareTo ignores scale, so min 1.0 and max 1 count as equal and are allowed, giving a
        // flat signal.
        if (min.compareTo(max) > 0) {
            throw new IllegalArgumentException(where + ".min must not be above max");
        }
        // Must be above 0 because sine and ramp divide by the period.
        var period = positive(json.get("periodSeconds"), where + ".periodSeconds");
        return new Generator(kind, min, max, period, null, List.of(), 0, 0, 0);
    }

    private static Generator random(Map<String, Object> json, String where) {
        TagCodec.allowed(json, Set.of("kind", "min", "max", "seed"));
        var min = required(json, "min", where);
        var max = required(json, "max", where);
        if (min.compareTo(max) > 0) {
            throw new IllegalArgumentException(where + ".min must not be above max");
        }
        // An absent seed defaults to 1; the seed must fit an int even though the record field is a
        // long.
        var seed = whole(json.get("seed"), where + ".seed", 1);
        return new Generator(Kind.RANDOM, min, max, 0, null, List.of(), 0, 0, seed);
    }

    private static Generator step(Map<String, Object> json, String where) {
        TagCodec.allowed(json, Set.of("kind", "min", "max", "atSeconds"));
        // Unlike periodic and random there is no min-below-max check: min is simply the value
        // before the step and max the value after it, so a downward step is allowed.
        var low = required(json, "min", where);
        var high = required(json, "max", where);
        // The -1 fallback makes atSeconds required; nothing here bounds it by the scenario
        // duration.
        var at = number(json.get("atSeconds"), where + ".atSeconds", -1);
        if (at < 0) {
            throw new IllegalArgumentException(where + ".atSeconds must be 0 or more");
        }
        return new Generator(Kind.STEP, low, high, 0, null, List.of(), 0, at, 0);
    }

    private static Generator sequence(Map<String, Object> json, String where) {
        TagCodec.allowed(json, Set.of("kind", "values", "stepSeconds"));
        // One pattern check rejects a missing values key, a non-list, an empty list and an
        // oversized list.
        if (!(json.get("values") instanceof List<?> list) || list.isEmpty() || list.size() > MAX_SEQUENCE) {
            throw new IllegalArgumentException(where + ".values holds 1 to " + MAX_SEQUENCE + " values");
        }
        var values = new ArrayList<Object>();
        for (var item : list) {
            // Each item must be a number, boolean or short text; nested lists or objects fail.
            values.add(scalar(item, where + ".values"));
        }
        // Must be above 0 because value divides seconds by it.
        var step = positive(json.get("stepSeconds"), where + ".stepSeconds");
        return new Generator(Kind.SEQUENCE, null, null, 0, null, List.copyOf(values), step, 0, 0);
    }

    private static BigDecimal required(Map<String, Object> json, String key, String where) {
        // Only a BigDecimal counts as a number here, so an absent key and a value of any other
        // type fail with the same message.
        if (json.get(key) instanceof BigDecimal value) {
            return value;
        }
        throw new IllegalArgumentException(where + "." + key + " must be a number");
    }

    /**
     * Accepts numbers, booleans and text up to 1024 characters; null, longer text, lists and
     * objects are rejected.
     */
    private static Object scalar(Object value, String where) {
        if (value instanceof BigDecimal || value instanceof Boolean) {
            return value;
        }
        if (value instanceof String text && text.length() <= 1024) {
            return text;
        }
        throw new IllegalArgumentException(where + " must be a number, boolean or text");
    }

    private static List<Window> windows(Object raw, String where, int duration, boolean quality) {
        // Absent or JSON null means no windows.
        if (raw == null || raw == Json.NULL) {
            return List.of();
        }
        var items = objects(raw, where);
        if (items.size() > MAX_WINDOWS) {
            throw new IllegalArgumentException(where + " holds at most " + MAX_WINDOWS + " windows");
        }
        var result = new ArrayList<Window>();
        for (var item : items) {
            result.add(window(item, where, duration, quality));
        }
        return List.copyOf(result);
    }

    private static Window window(Map<String, Object> json, String where, int duration, boolean quality) {
        TagCodec.allowed(json, quality ? Set.of("atSeconds", "forSeconds", "quality")
                : Set.of("atSeconds", "forSeconds"));
        var at = number(json.get("atSeconds"), where + ".atSeconds", -1);
        // The start must fall inside the run: with durationSeconds 60, atSeconds 59.5 passes and
        // 60 fails. The length is not bounded, so a window may run past the end.
        if (at < 0 || at >= duration) {
            throw new IllegalArgumentException(where + ".atSeconds is 0 to below durationSeconds");
        }
        var length = positive(json.get("forSeconds"), where + ".forSeconds");
        // Stale windows carry no quality code.
        QualityCode code = quality ? qualityCode(json, where) : null;
        return new Window(at, length, code);
    }

    private static QualityCode qualityCode(Map<String, Object> json, String where) {
        var text = TagCodec.string(json, "quality", true);
        try {
            // Case-sensitive match against the QualityCode constant names.
            return QualityCode.valueOf(text);
        } catch (IllegalArgumentException broken) {
            throw new IllegalArgumentException(where + ".quality " + text + " is not a quality code");
        }
    }

    private static List<Check> checks(Object raw) {
        if (raw == null || raw == Json.NULL) {
            return List.of();
        }
        var items = objects(raw, "checks");
        if (items.size() > MAX_CHECKS) {
            throw new IllegalArgumentException("checks holds at most " + MAX_CHECKS + " checks");
        }
        var result = new ArrayList<Check>();
        for (var item : items) {
            result.add(check(item));
        }
        return List.copyOf(result);
    }

    private static Check check(Map<String, Object> json) {
        TagCodec.allowed(json, Set.of("kind", "alarm", "path", "withinSeconds", "value"));
        var text = TagCodec.string(json, "kind", true);
        CheckKind kind;
        try {
            kind = CheckKind.valueOf(text);
        } catch (IllegalArgumentException broken) {
            throw new IllegalArgumentException("checks: kind must be ALARM_ACTIVE, ALARM_CLEARED, VALUE_REACHED "
                    + "or NO_DEVICE_WRITE");
        }
        var alarm = TagCodec.string(json, "alarm", false);
        var path = TagCodec.string(json, "path", false);
        if (path != null) {
            // Normalized the same way as target paths.
            path = Names.normalize(path);
        }
        // An absent withinSeconds defaults to the maximum run length, not to this scenario's
        // duration.
        var within = whole(json.get("withinSeconds"), "checks: withinSeconds", MAX_DURATION);
        if (within < 1 || within > MAX_DURATION) {
            throw new IllegalArgumentException("checks: withinSeconds is 1 to " + MAX_DURATION);
        }
        var value = json.get("value");
        // The JSON null marker becomes a plain Java null, so the record never carries Json.NULL.
        if (value == Json.NULL) {
            value = null;
        }
        var names = kind == CheckKind.ALARM_ACTIVE || kind == CheckKind.ALARM_CLEARED;
        // Either an alarm or a path is enough; blank strings count as missing.
        if (names && blank(alarm) && blank(path)) {
            throw new IllegalArgumentException("checks: " + kind + " names an alarm or a path");
        }
        if (kind == CheckKind.VALUE_REACHED) {
            if (blank(path)) {
                throw new IllegalArgumentException("checks: VALUE_REACHED names a path");
            }
            // Because Json.NULL was already turned into null above, an explicit null value fails
            // here just as an absent one does.
            value = scalar(value, "checks: value");
        }
        return new Check(kind, alarm, path, within, value);
    }

    private static boolean blank(String text) {
        return text == null || text.isBlank();
    }

    /**
     * Every element is checked before the unchecked cast, so non-object items are rejected up
     * front. Map keys are not checked, and the same list is returned rather than a copy.
     */
    private static List<Map<String, Object>> objects(Object raw, String where) {
        if (!(raw instanceof List<?> list)) {
            throw new IllegalArgumentException(where + " is a list");
        }
        for (var item : list) {
            if (!(item instanceof Map)) {
                throw new IllegalArgumentException(where + " holds objects");
            }
        }
        @SuppressWarnings("unchecked")
        var result = (List<Map<String, Object>>) list;
        return result;
    }

    /**
     * Absent or JSON null gives the fallback. intValueExact rejects a fractional part or a value
     * outside the int range: 2.0 gives 2, while 1.5 fails.
     */
    private static int whole(Object value, String where, int fallback) {
        if (value == null || value == Json.NULL) {
            return fallback;
        }
        try {
            return ((BigDecimal) value).intValueExact();
        } catch (ClassCastException | ArithmeticException broken) {
            throw new IllegalArgumentException(where + " must be a whole number");
        }
    }

    private static double number(Object value, String where, double fallback) {
        if (value == null || value == Json.NULL) {
            return fallback;
        }
        if (value instanceof BigDecimal number) {
            // doubleValue may lose precision for long decimals.
            return number.doubleValue();
        }
        throw new IllegalArgumentException(where + " must be a number");
    }

    private static double positive(Object value, String where) {
        // The -1 fallback makes the key required, since -1 fails the check below.
        var number = number(value, where, -1);
        if (number <= 0) {
            throw new IllegalArgumentException(where + " must be above 0");
        }
        return number;
    }

    private static boolean flag(Map<String, Object> json, String key) {
        var value = json.get(key);
        // An absent loop flag means false.
        if (value == null || value == Json.NULL) {
            return false;
        }
        if (value instanceof Boolean flag) {
            return flag;
        }
        throw new IllegalArgumentException(key + " must be a boolean");
    }

    // ----- Generation ------------------------------------------------------

    /** The value a generator produces {@code seconds} into the run. */
    static Object value(Generator generator, double seconds, long sampleIndex) {
        // Only RANDOM uses sampleIndex; CONSTANT ignores both the time and the index.
        return switch (generator.kind()) {
            case CONSTANT -> generator.value();
            case SINE -> sine(generator, seconds);
            case RAMP -> ramp(generator, seconds);
            case RANDOM -> random(generator, sampleIndex);
            // The switch happens exactly at atSeconds: with atSeconds 30, second 29.9 gives min
            // and second 30 gives max.
            case STEP -> seconds < generator.atSeconds() ? generator.min() : generator.max();
            // The index is floor(seconds / stepSeconds) modulo the list size, so the list repeats:
            // with step 2 and three values, seconds 0 to 1.99 pick item 0, 2 picks item 1, and 6
            // wraps back to item 0.
            case SEQUENCE -> generator.values().get((int) (Math.floor(seconds / generator.stepSeconds())
                    % generator.values().size()));
        };
    }

    private static BigDecimal sine(Generator generator, double seconds) {
        var phase = 2 * Math.PI * seconds / generator.periodSeconds();
        // (1 - cos) / 2 starts at 0 at second 0 and reaches 1 half a period in. With period 60,
        // second 15 gives 0.5 and second 30 gives 1, so the value runs from min to max and back to
        // min each period.
        var fraction = (1 - Math.cos(phase)) / 2;
        return between(generator, fraction);
    }

    private static BigDecimal ramp(Generator generator, double seconds) {
        var spans = seconds / generator.periodSeconds();
        // Only the fractional part of the elapsed periods is used. With period 10, second 25 gives
        // spans 2.5 and fraction 0.5, halfway from min to max; the value falls back to min at each
        // whole period.
        return between(generator, spans - Math.floor(spans));
    }

    private static BigDecimal random(Generator generator, long sampleIndex) {
        // A fresh generator is seeded from the seed mixed with the sample index, so a given seed
        // and index always give the same value, whatever the call order, and no state is carried
        // between samples.
        var generated = new SplittableRandom(generator.seed() ^ (sampleIndex * 0x9E3779B97F4A7C15L));
        // nextDouble returns a fraction in [0, 1).
        return between(generator, generated.nextDouble());
    }

    private static BigDecimal between(Generator generator, double fraction) {
        var span = generator.max().subtract(generator.min());
        // The fraction scales the span. With min 10, max 20 and fraction 0.25, the span 10 becomes
        // 2.5 and the result 12.5; the product and the sum are both rounded to twelve digits, and
        // trailing zeros are stripped.
        var offset = span.multiply(BigDecimal.valueOf(fraction), DIGITS);
        return generator.min().add(offset).round(DIGITS).stripTrailingZeros();
    }

    /** The quality a target holds {@code seconds} in, or {@code null} outside every quality window. */
    static QualityCode quality(Target target, double seconds) {
        // When windows overlap, the first one in list order wins.
        for (var window : target.quality()) {
            if (window.covers(seconds)) {
                return window.quality();
            }
        }
        return null;
    }

    /** Whether {@code seconds} falls in one of the target's stale windows. */
    static boolean stale(Target target, double seconds) {
        // Any covering window marks the target stale, whatever the order.
        for (var window : target.stale()) {
            if (window.covers(seconds)) {
                return true;
            }
        }
        return false;
    }
}
