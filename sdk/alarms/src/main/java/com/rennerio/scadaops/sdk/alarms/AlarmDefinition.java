/*
 * Holds one validated, immutable alarm declaration. The compact constructor fills in defaults for
 * missing values: zero delays, zero deadband, an empty pipeline list and Options.NONE. It rejects
 * bad configuration by throwing Failure with INVALID_CONFIGURATION, and a null id, mode, priority
 * or ack mode with a NullPointerException. The mode decides which of setpoint, bit, expression and
 * the band's high bound must be present. The shorter constructors and the with* copies all pass
 * through the canonical constructor, so every instance, copies included, is checked again.
 */
package com.rennerio.scadaops.sdk.alarms;

import com.rennerio.scadaops.sdk.Failure;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The administrator's declaration of one alarm.
 */
public record AlarmDefinition(
        UUID id,
        String name,
        boolean enabled,
        Mode mode,
        String setpoint,
        Integer bit,
        String expression,
        AlarmPriority priority,
        BigDecimal deadband,
        Duration onDelay,
        Duration offDelay,
        AckMode ackMode,
        String label,
        String notes,
        List<UUID> pipelines,
        Options options) {
    /**
     * The mode picks the required inputs. ABOVE_SETPOINT, BELOW_SETPOINT, EQUAL, NOT_EQUAL,
     * BETWEEN and OUTSIDE need a setpoint, and the last two also need Options.setpointHigh.
     * BIT_STATE needs a bit and EXPRESSION needs an expression. BAD_QUALITY, OUT_OF_RANGE and
     * ANY_CHANGE take none of these.
     */
    public enum Mode {
        ABOVE_SETPOINT,
        BELOW_SETPOINT,
        EQUAL,
        NOT_EQUAL,
        BIT_STATE,
        EXPRESSION,
        BAD_QUALITY,
        BETWEEN,
        OUTSIDE,
        OUT_OF_RANGE,
        ANY_CHANGE
    }

    /**
     * When Options receives a null source, it stores SYSTEM.
     */
    public enum TimestampSource {
        SYSTEM,
        VALUE
    }

    /**
     * Optional alarm refinements. {@code setpointHigh} is the high bound of the BETWEEN and
     * OUTSIDE bands.
     */
    public record Options(
            String setpointHigh,
            boolean inclusiveLow,
            boolean inclusiveHigh,
            String displayPath,
            boolean ackNotesRequired,
            boolean shelvingAllowed,
            TimestampSource timestampSource,
            Map<String, String> properties,
            List<UUID> clearPipelines,
            List<UUID> ackPipelines) {
        /** No refinements: no band, no display path, shelving allowed, system timestamps. */
        public static final Options NONE = new Options(null, false, false, null, false, true, TimestampSource.SYSTEM, Map.of(), null, null);

        /** The maximum number of custom properties one alarm may carry. */
        public static final int MAX_PROPERTIES = 32;

        /**
         * Blank strings become null before any check, so a blank setpointHigh counts as absent.
         * For example, "  " with mode BETWEEN fails the band check in the outer constructor.
         */
        public Options {
            if (setpointHigh != null && setpointHigh.isBlank()) setpointHigh = null;
            if (setpointHigh != null && setpointHigh.length() > 4096) invalid("Setpoint too long");
            if (displayPath != null && displayPath.isBlank()) displayPath = null;
            if (displayPath != null && displayPath.length() > 1024) invalid("Display path too long");
            timestampSource = timestampSource == null ? TimestampSource.SYSTEM : timestampSource;
            properties = properties(properties);
            // Clear and ack pipeline lists follow the same rules as the main list: null becomes
            // empty, at most MAX_PIPELINES entries, and no null or repeated ids.
            clearPipelines = AlarmDefinition.pipelines(clearPipelines);
            ackPipelines = AlarmDefinition.pipelines(ackPipelines);
        }

        /**
         * Null becomes an empty map. Otherwise the method checks the entry count, every name and
         * every value, then returns a read-only copy sorted by name.
         */
        private static Map<String, String> properties(Map<String, String> properties) {
            if (properties == null) return Map.of();
            if (properties.size() > MAX_PROPERTIES) invalid("An alarm has at most " + MAX_PROPERTIES + " properties");
            for (var entry : properties.entrySet()) {
                var name = entry.getKey();
                // One leading letter or underscore plus up to 63 more characters gives the
                // 64-character limit. A name that starts with a digit, such as "1x", is rejected.
                if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]{0,63}"))
                    invalid("Alarm property names are identifiers of at most 64 characters");
                if (entry.getValue() == null || entry.getValue().isBlank())
                    invalid("Alarm property " + name + " needs a value");
                // A null value never reaches this length check, because invalid always throws on
                // the line above.
                if (entry.getValue().length() > 4096) invalid("Alarm property " + name + " too long");
            }
            // The TreeMap copy sorts entries by name, and later changes to the caller's map do not
            // reach the stored one.
            return Collections.unmodifiableMap(new TreeMap<>(properties));
        }
    }

    public enum AckMode {
        MANUAL,
        AUTO,
        UNUSED
    }

    /**
     * The cap is inclusive, so exactly 24 hours passes and 24 hours plus one second fails, for
     * both onDelay and offDelay.
     */
    public static final Duration MAX_DELAY = Duration.ofHours(24);

    /** The most notification pipelines one alarm may name. */
    public static final int MAX_PIPELINES = 4;

    public AlarmDefinition {
        Objects.requireNonNull(id);
        // The name must be 1 to 128 characters, not blank, and contain no '/'. A name such as
        // "a/b" is rejected.
        if (name == null || name.isBlank() || name.length() > 128 || name.contains("/")) {
            invalid("Alarm name must be 1 to 128 characters without '/'");
        }
        Objects.requireNonNull(mode);
        Objects.requireNonNull(priority);
        Objects.requireNonNull(ackMode);
        // After these two lines neither delay is ever null, so the comparisons below can run
        // without null checks.
        onDelay = onDelay == null ? Duration.ZERO : onDelay;
        offDelay = offDelay == null ? Duration.ZERO : offDelay;
        if (onDelay.isNegative()
                || offDelay.isNegative()
                || onDelay.compareTo(MAX_DELAY) > 0) {
            invalid("Alarm delays must be between 0 and 24 hours");
        }
        if (offDelay.compareTo(MAX_DELAY) > 0) {
            invalid("Alarm delays must be between 0 and 24 hours");
        }
        // A missing deadband becomes zero. Zero is allowed and only a negative value is rejected.
        deadband = deadband == null ? BigDecimal.ZERO : deadband;
        if (deadband.signum() < 0) invalid("Alarm deadband must not be negative");
        boolean setpointMode =
                switch (mode) {
                    case ABOVE_SETPOINT, BELOW_SETPOINT, EQUAL, NOT_EQUAL, BETWEEN, OUTSIDE -> true;
                    default -> false;
                };
        // This is an exact-presence rule. ABOVE_SETPOINT with "" fails because the setpoint is
        // missing, and BIT_STATE with "5" fails because it is a stray setpoint. A blank setpoint
        // on a mode that needs none passes and is stored unchanged.
        if (setpointMode != (setpoint != null && !setpoint.isBlank())) {
            invalid("Setpoint is required exactly for setpoint modes");
        }
        if ((mode == Mode.BIT_STATE) != (bit != null)) {
            invalid("bit is required exactly for BIT_STATE");
        }
        // The range is 0 to 63 inclusive. Both -1 and 64 fail.
        if (bit != null && (bit < 0 || bit > 63)) invalid("bit must be 0 to 63");
        if ((mode == Mode.EXPRESSION) != (expression != null && !expression.isBlank())) {
            invalid("expression is required exactly for EXPRESSION");
        }
        // Length limits apply whatever the mode, including a blank setpoint stored for a mode that
        // needs none.
        if (setpoint != null && setpoint.length() > 4096) invalid("Setpoint too long");
        if (expression != null && expression.length() > 4096) invalid("Expression too long");
        if (label != null && label.length() > 1024) invalid("Label too long");
        if (notes != null && notes.length() > 4096) invalid("Notes too long");
        // The main pipeline list is normalized and checked here, so pipelines() is never null.
        pipelines = pipelines(pipelines);
        // Options must be defaulted before the band check below, which reads
        // options.setpointHigh().
        options = options == null ? Options.NONE : options;
        // The high bound of a band is required exactly for the two band modes, so
        // an ordinary alarm cannot carry a stray one and a band cannot omit it.
        boolean range = mode == Mode.BETWEEN || mode == Mode.OUTSIDE;
        if (range != (options.setpointHigh() != null)) {
            invalid("setpointHigh is required exactly for BETWEEN and OUTSIDE");
        }
    }

    /**
     * An alarm with no refinements.
     */
    public AlarmDefinition(
            UUID id,
            String name,
            boolean enabled,
            Mode mode,
            String setpoint,
            Integer bit,
            String expression,
            AlarmPriority priority,
            BigDecimal deadband,
            Duration onDelay,
            Duration offDelay,
            AckMode ackMode,
            String label,
            String notes,
            List<UUID> pipelines) {
        // Delegates with Options.NONE, so a BETWEEN or OUTSIDE alarm built this way always fails,
        // because NONE carries no setpointHigh.
        this(
                id,
                name,
                enabled,
                mode,
                setpoint,
                bit,
                expression,
                priority,
                deadband,
                onDelay,
                offDelay,
                ackMode,
                label,
                notes,
                pipelines,
                Options.NONE);
    }

    /**
     * An alarm with no notification pipelines and no refinements.
     */
    public AlarmDefinition(
            UUID id,
            String name,
            boolean enabled,
            Mode mode,
            String setpoint,
            Integer bit,
            String expression,
            AlarmPriority priority,
            BigDecimal deadband,
            Duration onDelay,
            Duration offDelay,
            AckMode ackMode,
            String label,
            String notes) {
        // Delegates with an empty pipeline list and Options.NONE, and the same band restriction
        // applies.
        this(
                id,
                name,
                enabled,
                mode,
                setpoint,
                bit,
                expression,
                priority,
                deadband,
                onDelay,
                offDelay,
                ackMode,
                label,
                notes,
                List.of(),
                Options.NONE);
    }

    /** The same definition with notification pipelines. */
    public AlarmDefinition withPipelines(List<UUID> pipelines) {
        // The new list is checked like any other. Fields that were already normalized pass through
        // unchanged, so only the pipelines can cause a failure.
        return new AlarmDefinition(
                id,
                name,
                enabled,
                mode,
                setpoint,
                bit,
                expression,
                priority,
                deadband,
                onDelay,
                offDelay,
                ackMode,
                label,
                notes,
                pipelines,
                options);
    }

    /** The same definition with the given refinements. */
    public AlarmDefinition withOptions(Options options) {
        // Passing null gives Options.NONE. The new options must still match the mode:
        // withOptions(Options.NONE) on a BETWEEN alarm throws.
        return new AlarmDefinition(
                id,
                name,
                enabled,
                mode,
                setpoint,
                bit,
                expression,
                priority,
                deadband,
                onDelay,
                offDelay,
                ackMode,
                label,
                notes,
                pipelines,
                options);
    }

    /**
     * The size is checked before the elements, so five ids fail on the count alone. [a, a] fails
     * as "must be unique". The method returns an immutable copy that does not track the caller's
     * list.
     */
    private static List<UUID> pipelines(List<UUID> pipelines) {
        if (pipelines == null) return List.of();
        if (pipelines.size() > MAX_PIPELINES) invalid("An alarm names at most " + MAX_PIPELINES + " pipelines");
        var seen = new HashSet<UUID>();
        for (var pipeline : pipelines) {
            if (pipeline == null) invalid("Pipeline ids must not be null");
            if (!seen.add(pipeline)) invalid("Pipeline ids must be unique");
        }
        return List.copyOf(pipelines);
    }

    /**
     * Always throws, so the calls written as plain statements above stop the constructor at the
     * first problem found.
     */
    private static void invalid(String message) {
        throw new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
