/*
 * Defines and validates one tag's configuration as an immutable record whose compact constructor
 * rejects any invalid combination with a Failure coded INVALID_CONFIGURATION. Each nested Source
 * variant, scale, deadband and history record first checks its own fields when it is built. The
 * tag constructor then checks the rules that span fields: data type against element type, source,
 * scale, limits and deadband, and the deadband against the display span. The shorter constructors
 * fill trailing arguments with null or an empty list and pass down to the canonical one, so every
 * path runs the full validation. writable, sourceKind, descriptorKind and grouped derive behaviour
 * from the source variant by switching over the sealed Source interface.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.SignalDescriptor;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A tag definition, validated on construction.
 *
 * <ul>
 *   <li>{@code dataType} is concrete — MISSING/NULL are not value types.</li>
 *   <li>{@code scale} applies to DEVICE sources only, on a numeric
 *       type (integer or BOOLEAN for BIT_INVERSION), in
 *       {@link LinearScale}'s own form.</li>
 *   <li>{@code writeLimits} applies to MEMORY and DEVICE sources, on a
 *       numeric type.</li>
 *   <li>{@code deadband} needs a numeric type, and a PERCENT deadband
 *       needs a display engineering span on {@code display}.</li>
 *   <li>Alarm ids unique, names unique, alarm count ≤ 32.</li>
 *   <li>Expression length ≤ 4096; REFERENCE/DERIVED target paths must
 *       start with {@code "./"} or {@code "../"}.</li>
 *   <li>{@code unit}, when present, at most 64 characters.</li>
 * </ul>
 *
 * An {@code ARRAY} tag carries its element's leaf type in
 * {@code elementType}, any other kind forbids one, and the structured
 * kinds carry no scale, alarm, write limit or deadband.
 * {@code MemorySource.initial} must {@link Structured#conforms} to the
 * declared shape.
 */
public record TagDef(
        UUID providerId,
        UUID folderId,
        String name,
        TypedValue.Kind dataType,
        Source source,
        UUID groupId,
        boolean enabled,
        Access access,
        String unit,
        LinearScale scale,
        HistoryDef history,
        List<AlarmDefinition> alarms,
        SignalDescriptor.WriteLimits writeLimits,
        Deadband deadband,
        SignalDescriptor.Display display,
        SignalDescriptor.Security security,
        TypedValue.Kind elementType) {

    public static final Duration MIN_QUERY_RATE = Duration.ofSeconds(1);
    /**
     * Upper bound enforced by checkAlarms; the error message is built from this constant, so
     * changing it updates the message too.
     */
    public static final int MAX_ALARMS = 32;
    /**
     * Maximum role length used by checkRole; that method's message spells out 128 as text, so a
     * change here also means editing the message.
     */
    public static final int MAX_ROLE = 128;
    public static final int MAX_CHAIN = 8;
    /**
     * Cap on QuerySource parameters, checked after the caller's map has been copied.
     */
    public static final int MAX_QUERY_PARAMS = 64;
    /** The concrete value types a tag may carry. */
    public static final Set<TypedValue.Kind> DATA_TYPES =
            EnumSet.complementOf(EnumSet.of(TypedValue.Kind.MISSING, TypedValue.Kind.NULL));
    /** The leaf types an array's elementType may take — no ENUM,
     * ARRAY or STRUCT. */
    public static final Set<TypedValue.Kind> ELEMENT_TYPES = EnumSet.complementOf(
            EnumSet.of(TypedValue.Kind.MISSING, TypedValue.Kind.NULL, TypedValue.Kind.ENUM,
                    TypedValue.Kind.ARRAY, TypedValue.Kind.STRUCT));

    /** Scalar constructor: no element type. */
    public TagDef(UUID providerId, UUID folderId, String name, TypedValue.Kind dataType,
            Source source, UUID groupId, boolean enabled, Access access, String unit,
            LinearScale scale, HistoryDef history, List<AlarmDefinition> alarms,
            SignalDescriptor.WriteLimits writeLimits, Deadband deadband,
            SignalDescriptor.Display display, SignalDescriptor.Security security) {
        // Passes a null elementType, so this constructor always fails for an ARRAY dataType in
        // checkElementType and serves only non-array tags.
        this(providerId, folderId, name, dataType, source, groupId, enabled, access, unit,
                scale, history, alarms, writeLimits, deadband, display, security, null);
    }

    /** No deadband, no display, no security. */
    public TagDef(UUID providerId, UUID folderId, String name, TypedValue.Kind dataType,
            Source source, UUID groupId, boolean enabled, Access access, String unit,
            LinearScale scale, HistoryDef history, List<AlarmDefinition> alarms,
            SignalDescriptor.WriteLimits writeLimits) {
        // Delegates to the constructor above with null deadband, display and security; each
        // shorter constructor adds one default and steps up the chain.
        this(providerId, folderId, name, dataType, source, groupId, enabled, access, unit,
                scale, history, alarms, writeLimits, null, null, null);
    }

    /** No limits, no deadband, no display, no security. */
    public TagDef(UUID providerId, UUID folderId, String name, TypedValue.Kind dataType,
            Source source, UUID groupId, boolean enabled, Access access, String unit,
            LinearScale scale, HistoryDef history, List<AlarmDefinition> alarms) {
        // Null write limits skip checkWriteLimits entirely.
        this(providerId, folderId, name, dataType, source, groupId, enabled, access, unit,
                scale, history, alarms, null);
    }

    /** No alarms, no limits, no deadband, no display, no security. */
    public TagDef(UUID providerId, UUID folderId, String name, TypedValue.Kind dataType,
            Source source, UUID groupId, boolean enabled, Access access, String unit,
            LinearScale scale, HistoryDef history) {
        // An empty list rather than null; null would also be accepted, because the canonical
        // constructor turns a null alarms list into an empty one.
        this(providerId, folderId, name, dataType, source, groupId, enabled, access, unit,
                scale, history, List.of());
    }

    /**
     * Steps run in a fixed order. The element type is checked before Structured.conforms receives
     * it. alarms is normalised before checkStructured and checkAlarms call isEmpty and size on it.
     * Failures surface one at a time, the first broken rule winning. folderId, groupId, history,
     * display and security are not null-checked here.
     */
    public TagDef {
        Objects.requireNonNull(providerId, "providerId");
        Names.check(name, "Tag name");
        Objects.requireNonNull(dataType, "dataType");
        // DATA_TYPES is every Kind except MISSING and NULL, so, for example, a MISSING dataType
        // stops here.
        if (!DATA_TYPES.contains(dataType)) {
            throw invalid("Unsupported tag data type " + dataType);
        }
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(access, "access");
        // A null unit is allowed; the length counts UTF-16 chars, so 64 is a char limit, not a
        // code-point limit.
        if (unit != null && unit.length() > 64) {
            throw invalid("Unit must be at most 64 characters");
        }
        // Must precede the memory-initial check below, which relies on elementType already
        // matching dataType.
        checkElementType(dataType, elementType);
        // Reassigning the parameter sets the stored field. List.copyOf makes an unmodifiable copy
        // and throws NullPointerException if any element is null.
        alarms = alarms == null ? List.of() : List.copyOf(alarms);
        if (Structured.structured(dataType)) {
            // Structured kinds are checked only for forbidden extras here; whether the
            // MemorySource initial value has the right shape is left to Structured.conforms.
            checkStructured(dataType, scale, alarms, writeLimits, deadband);
        }
        // Runs for every type. A structured type with a scale has already failed above, so it
        // never reaches the numeric checks.
        checkScale(scale, dataType, source);
        // Only a memory source carries an initial value, so other sources skip this shape check.
        if (source instanceof MemorySource m
                && !Structured.conforms(m.initial(), dataType, elementType)) {
            throw invalid("Memory initial value type must match dataType");
        }
        checkAlarms(alarms);
        checkWriteLimits(writeLimits, dataType, source);
        // The deadband check reads display's engineering span before checkDisplay looks at the
        // format; the two checks touch different display fields.
        checkDeadband(deadband, dataType, display);
        checkDisplay(display);
        checkSecurity(security);
    }

    /**
     * Examples: BOOLEAN with elementType null passes; BOOLEAN with any elementType fails at the
     * first throw; ARRAY with null fails; ARRAY with STRUCT fails because ELEMENT_TYPES leaves out
     * ENUM, ARRAY and STRUCT.
     */
    static void checkElementType(TypedValue.Kind dataType, TypedValue.Kind elementType) {
        if (dataType != TypedValue.Kind.ARRAY) {
            if (elementType != null) {
                throw invalid("elementType applies to ARRAY tags only");
            }
            return;
        }
        if (elementType == null) {
            throw invalid("An ARRAY tag needs an elementType");
        }
        if (!ELEMENT_TYPES.contains(elementType)) {
            throw invalid("Unsupported array element type " + elementType);
        }
    }

    private static void checkStructured(TypedValue.Kind dataType, LinearScale scale,
            List<AlarmDefinition> alarms, SignalDescriptor.WriteLimits writeLimits,
            Deadband deadband) {
        // Every structured kind other than ARRAY is reported as "Document".
        String what = dataType == TypedValue.Kind.ARRAY ? "Array" : "Document";
        if (scale != null) {
            throw invalid(what + " tags cannot be scaled");
        }
        if (!alarms.isEmpty()) {
            throw invalid(what + " tags cannot have alarms");
        }
        if (writeLimits != null) {
            throw invalid(what + " tags cannot have write limits");
        }
        if (deadband != null) {
            throw invalid(what + " tags cannot have a deadband");
        }
    }

    /**
     * Only the mode decides the type rule. Ranges and filter weight were already checked by
     * LinearScale's own constructor.
     */
    static void checkScale(LinearScale scale, TypedValue.Kind dataType, Source source) {
        if (scale == null) {
            return;
        }
        if (!(source instanceof DeviceSource)) {
            throw invalid("Scaling applies to device tags only");
        }
        // BIT_INVERSION is the one mode that accepts BOOLEAN; every other mode requires
        // Values.isNumeric.
        if (scale.mode() == LinearScale.Mode.BIT_INVERSION) {
            // Integer bits or a BOOLEAN value; the numeric check does
            // not apply.
            if (!Values.isInteger(dataType) && dataType != TypedValue.Kind.BOOLEAN) {
                throw invalid("BIT_INVERSION scaling requires an integer or BOOLEAN data type");
            }
            return;
        }
        if (!Values.isNumeric(dataType)) {
            throw invalid("Scaling requires a numeric data type");
        }
    }

    static void checkWriteLimits(SignalDescriptor.WriteLimits limits,
            TypedValue.Kind dataType, Source source) {
        if (limits == null) {
            return;
        }
        // The type is checked before the source, so a non-numeric tag on the wrong source reports
        // the type error.
        if (!Values.isNumeric(dataType)) {
            throw invalid("Write limits require a numeric data type");
        }
        // Expression, reference, derived, query and system sources all fail here.
        if (!(source instanceof MemorySource) && !(source instanceof DeviceSource)) {
            throw invalid("Write limits apply to memory and device tags only");
        }
    }

    /**
     * An ABSOLUTE deadband needs only a numeric type. A PERCENT deadband also needs both engLow
     * and engHigh present on display.
     */
    static void checkDeadband(Deadband deadband, TypedValue.Kind dataType,
            SignalDescriptor.Display display) {
        if (deadband == null) {
            return;
        }
        if (!Values.isNumeric(dataType)) {
            throw invalid("A deadband requires a numeric data type");
        }
        // Both ends must be non-null; a null display counts as having no span.
        boolean span = display != null && display.engLow() != null && display.engHigh() != null;
        if (deadband.mode() == Deadband.Mode.PERCENT && !span) {
            throw invalid("A PERCENT deadband needs display.engLow and display.engHigh");
        }
    }

    /**
     * A null display or null format means nothing to validate.
     */
    static void checkDisplay(SignalDescriptor.Display display) {
        if (display == null || display.format() == null) {
            return;
        }
        // A blank format is rejected outright before any parsing.
        if (display.format().isBlank()) {
            throw invalid("Display format must not be blank");
        }
        try {
            // The DecimalFormat is built only to see whether the pattern parses; the instance is
            // discarded.
            new DecimalFormat(display.format());
        } catch (IllegalArgumentException ex) {
            throw invalid("Display format is not a decimal pattern: " + display.format());
        }
    }

    static void checkSecurity(SignalDescriptor.Security security) {
        if (security == null) {
            return;
        }
        // List.of throws NullPointerException if either role set is null, so security must carry
        // both sets, even empty ones.
        for (Set<String> roles : List.of(security.readRoles(), security.writeRoles())) {
            for (String role : roles) {
                checkRole(role);
            }
        }
    }

    /** Shape of a role id; tag security names roles by id. */
    static final Pattern ROLE_ID = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    /**
     * Checks run in order: presence and length, then the id pattern, then control characters. The
     * first one to fail decides the message.
     */
    private static void checkRole(String role) {
        if (role == null || role.isBlank() || role.length() > MAX_ROLE) {
            throw invalid("Role names must be 1 to 128 characters");
        }
        if (!ROLE_ID.matcher(role).matches()) {
            throw invalid("Tag security names roles by id: '" + role + "' is not a role id");
        }
        for (int i = 0; i < role.length(); i++) {
            if (Character.isISOControl(role.charAt(i))) {
                throw invalid("Role names must not contain control characters");
            }
        }
    }

    /**
     * HashSet.add returns false on a repeat, so the second alarm with an id or name already seen
     * fails. For example, two alarms named "High" fail on the second. Ids are checked before names
     * on each alarm.
     */
    static void checkAlarms(List<AlarmDefinition> alarms) {
        if (alarms.size() > MAX_ALARMS) {
            throw invalid("At most " + MAX_ALARMS + " alarms per signal");
        }
        Set<UUID> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        for (AlarmDefinition alarm : alarms) {
            if (!ids.add(alarm.id())) {
                throw invalid("Duplicate alarm id " + alarm.id());
            }
            if (!names.add(alarm.name())) {
                throw invalid("Duplicate alarm name " + alarm.name());
            }
        }
    }

    private static void checkExpression(String expression, String what) {
        // Blank means empty or all whitespace. The upper bound counts UTF-16 chars.
        if (expression == null || expression.isBlank() || expression.length() > 4096) {
            throw invalid(what + " must be 1 to 4096 characters");
        }
    }

    private static void checkTarget(UUID id, String path, String idName, String pathName) {
        // The comparison is true when both are null or both are set. So an id of X with a path of
        // "./a" fails, and so does neither being given.
        if ((id == null) == (path == null)) {
            throw invalid("Exactly one of " + idName + " and " + pathName + " is required");
        }
        if (path == null) {
            return;
        }
        // A target path is always relative.
        if (!path.startsWith("./") && !path.startsWith("../")) {
            throw invalid(pathName + " must start with ./ or ../");
        }
        // The length is checked only after the prefix, so an over-long path without a prefix
        // reports the prefix error.
        if (path.length() > 1024) {
            throw invalid(pathName + " must be at most 1024 characters");
        }
    }

    /** Where a signal's value comes from. */
    public sealed interface Source
            permits DeviceSource, MemorySource, ExpressionSource, ReferenceSource,
                    DerivedSource, QuerySource, SystemSource {
    }

    /** A value held by the module, optionally persistent. */
    public record MemorySource(TypedValue initial, boolean persistent) implements Source {
        /**
         * Only presence is checked here; whether initial fits the tag's dataType is checked by
         * TagDef.
         */
        public MemorySource {
            Objects.requireNonNull(initial, "initial");
        }
    }

    /** An address on a connection. The address string is not
     * interpreted here. */
    public record DeviceSource(UUID connectionId, String address) implements Source {
        public DeviceSource {
            Objects.requireNonNull(connectionId, "connectionId");
            // Empty or over 1024 chars fails; the content is not otherwise checked.
            if (address == null || address.isEmpty() || address.length() > 1024) {
                throw invalid("Device address must be 1 to 1024 characters");
            }
        }
    }

    /** A read-only formula. {@code execution} defaults to event-driven;
     * a timed {@code condition} makes evaluation fixed-rate. */
    public record ExpressionSource(String expression, Execution execution, Conditions.Spec condition)
            implements Source {
        public enum Execution { EVENT_DRIVEN, FIXED_RATE }
        public ExpressionSource {
            checkExpression(expression, "Expression");
            // Defaulting here means fixedRate never sees a null execution.
            if (execution == null) {
                execution = Execution.EVENT_DRIVEN;
            }
        }

        /** No condition. */
        public ExpressionSource(String expression, Execution execution) {
            // No condition, so only the declared execution decides fixed-rate evaluation.
            this(expression, execution, null);
        }

        /** Event-driven, no condition. */
        public ExpressionSource(String expression) {
            this(expression, Execution.EVENT_DRIVEN, null);
        }

        /** Fixed-rate evaluation: declared, or implied by a timed
         * condition. */
        boolean fixedRate() {
            // For example, EVENT_DRIVEN with a timed condition returns true, and this feeds
            // TagDef.grouped.
            return execution == Execution.FIXED_RATE || (condition != null && condition.timed());
        }
    }

    /** The target's value, named by id or by a relative path. */
    public record ReferenceSource(UUID targetId, String targetPath) implements Source {
        public ReferenceSource {
            // Exactly one of id and relative path; see checkTarget.
            checkTarget(targetId, targetPath, "targetId", "targetPath");
        }

        /** A target named by id. */
        public ReferenceSource(UUID targetId) {
            // Null path, so checkTarget requires a non-null targetId.
            this(targetId, null);
        }
    }

    /** A source's value through a {@code read} expression; a null
     * {@code write} makes the signal read-only. */
    public record DerivedSource(
            UUID sourceId, String sourcePath, String read, String write) implements Source {
        public DerivedSource {
            // The target rule is checked first, then read. write is checked only when present, and
            // a null write is what makes writable return false.
            checkTarget(sourceId, sourcePath, "sourceId", "sourcePath");
            checkExpression(read, "Derived read expression");
            if (write != null) {
                checkExpression(write, "Derived write expression");
            }
        }

        /** A source named by id. */
        public DerivedSource(UUID sourceId, String read, String write) {
            // Source by id only; sourcePath is null.
            this(sourceId, null, read, write);
        }
    }

    /** A query with named expression parameters. A null parameters map
     * is none. */
    public record QuerySource(UUID queryId, Map<String, String> params) implements Source {
        public QuerySource {
            Objects.requireNonNull(queryId, "queryId");
            // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the
            // record from later changes to the caller's map. A null key or value survives the copy
            // and is rejected by the loop below.
            params = params == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
            // Counted after the copy, so 65 entries fail even though each may be valid.
            if (params.size() > MAX_QUERY_PARAMS) {
                throw invalid("At most " + MAX_QUERY_PARAMS + " query parameters");
            }
            for (Map.Entry<String, String> param : params.entrySet()) {
                // One letter or underscore, then up to 63 letters, digits or underscores, so 1 to
                // 64 chars. For example, "_x2" passes and "2x" fails.
                if (param.getKey() == null || !param.getKey().matches("[A-Za-z_][A-Za-z0-9_]{0,63}")) {
                    throw invalid("Query parameter names must be identifiers");
                }
                // Each value is an expression under the same 1-to-4096-char rule as
                // ExpressionSource.
                checkExpression(param.getValue(), "Query parameter " + param.getKey());
            }
        }
    }

    /** An engine metric by path. */
    public record SystemSource(String metric) implements Source {
        public SystemSource {
            // The metric path is checked for length only.
            if (metric == null || metric.isEmpty() || metric.length() > 512) {
                throw invalid("System metric path must be 1 to 512 characters");
            }
        }
    }

    /** The access side of writability: a READ_WRITE signal accepts
     * writes exactly when {@link TagDef#writable} holds. */
    public enum Access { READ_ONLY, READ_WRITE }

    /**
     * Scaling of a raw value. Ranged modes must not degenerate to zero
     * span. A null {@code mode} means LINEAR and a null {@code clamp}
     * means NONE.
     *
     * <p>LINEAR and SQUARE_ROOT take the four range values.
     * EXPONENTIAL_FILTER instead carries only {@code filterWeight}, in
     * {@code [0, 1)}; BIT_INVERSION takes neither. Unranged modes take
     * no range values and clamp NONE.
     */
    public record LinearScale(
            BigDecimal rawLow, BigDecimal rawHigh,
            BigDecimal engLow, BigDecimal engHigh,
            Mode mode, Clamp clamp, BigDecimal filterWeight) {

        /** The scaling law. */
        public enum Mode {
            /**
             * The order of constants is part of the enum; ranged() picks out the two modes that
             * use raw and engineering ranges.
             */
            LINEAR, SQUARE_ROOT, EXPONENTIAL_FILTER, BIT_INVERSION;

            boolean ranged() {
                return this == LINEAR || this == SQUARE_ROOT;
            }
        }

        /** How an out-of-range raw value maps to engineering. */
        public enum Clamp {
            NONE, LOW, HIGH, BOTH;

            /**
             * BOTH answers true here and in high(); NONE answers false to both.
             */
            boolean low() {
                return this == LOW || this == BOTH;
            }

            boolean high() {
                return this == HIGH || this == BOTH;
            }
        }

        /**
         * Defaults are applied before ranged() is called, so a null mode is validated as LINEAR
         * and a null clamp as NONE, which the unranged branch requires.
         */
        public LinearScale {
            if (mode == null) {
                mode = Mode.LINEAR;
            }
            if (clamp == null) {
                clamp = Clamp.NONE;
            }
            if (mode.ranged()) {
                checkRanges(rawLow, rawHigh, engLow, engHigh, filterWeight);
            } else {
                checkUnranged(mode, rawLow, rawHigh, engLow, engHigh, clamp, filterWeight);
            }
        }

        /** Unclamped LINEAR scaling. */
        public LinearScale(BigDecimal rawLow, BigDecimal rawHigh,
                BigDecimal engLow, BigDecimal engHigh) {
            // The common LINEAR case with no clamping and no weight.
            this(rawLow, rawHigh, engLow, engHigh, Mode.LINEAR, Clamp.NONE, null);
        }

        /** A ranged mode with clamping, no filter weight. */
        public LinearScale(BigDecimal rawLow, BigDecimal rawHigh, BigDecimal engLow,
                BigDecimal engHigh, Mode mode, Clamp clamp) {
            // Any mode may be passed. An unranged mode given ranges fails in checkUnranged, and
            // EXPONENTIAL_FILTER fails here for lack of a weight.
            this(rawLow, rawHigh, engLow, engHigh, mode, clamp, null);
        }

        /** The ranges of a ranged mode must not degenerate to zero span. */
        private static void checkRanges(BigDecimal rawLow, BigDecimal rawHigh,
                BigDecimal engLow, BigDecimal engHigh, BigDecimal filterWeight) {
            // All four bounds are needed even for SQUARE_ROOT.
            if (rawLow == null || rawHigh == null || engLow == null || engHigh == null) {
                throw invalid("LINEAR and SQUARE_ROOT scaling need rawLow, rawHigh, engLow and engHigh");
            }
            // compareTo ignores scale, so 1.0 and 1.00 count as equal and make an empty range. A
            // reversed range such as rawLow 10, rawHigh 0 passes.
            if (rawLow.compareTo(rawHigh) == 0 || engLow.compareTo(engHigh) == 0) {
                throw invalid("Scale ranges must not be empty");
            }
            // A ranged mode forbids a weight even when the value would be in range.
            if (filterWeight != null) {
                throw invalid("filterWeight applies to EXPONENTIAL_FILTER only");
            }
        }

        /** A filter carries a weight and nothing else; BIT_INVERSION
         * takes neither. BIT_INVERSION's data type is checked in
         * {@link TagDef#checkScale}. */
        private static void checkUnranged(Mode mode, BigDecimal rawLow, BigDecimal rawHigh,
                BigDecimal engLow, BigDecimal engHigh, Clamp clamp, BigDecimal filterWeight) {
            if (rawLow != null || rawHigh != null || engLow != null || engHigh != null) {
                throw invalid(mode + " scaling takes no raw or engineering range");
            }
            // Clamp is reached only after the defaulting in the constructor, so a null clamp
            // already reads NONE here.
            if (clamp != Clamp.NONE) {
                throw invalid(mode + " scaling takes no clamp");
            }
            if (mode == Mode.BIT_INVERSION) {
                if (filterWeight != null) {
                    throw invalid("filterWeight applies to EXPONENTIAL_FILTER only");
                }
                return;
            }
            // From here on the mode can only be EXPONENTIAL_FILTER.
            if (filterWeight == null) {
                throw invalid("EXPONENTIAL_FILTER scaling needs a filterWeight");
            }
            // A half-open interval: 0 and 0.5 pass, while 1 and -0.1 fail.
            if (filterWeight.signum() < 0 || filterWeight.compareTo(BigDecimal.ONE) >= 0) {
                throw invalid("filterWeight must be at least 0 and below 1");
            }
        }

        /** A first-order filter with the given smoothing weight. */
        public static LinearScale filter(BigDecimal weight) {
            // The weight goes through the same checks, so filter(BigDecimal.ONE) throws.
            return new LinearScale(null, null, null, null, Mode.EXPONENTIAL_FILTER, Clamp.NONE, weight);
        }

        /** Bit inversion, with no ranges. */
        public static LinearScale bitInversion() {
            // Always valid by itself; TagDef.checkScale adds the data-type rule.
            return new LinearScale(null, null, null, null, Mode.BIT_INVERSION, Clamp.NONE, null);
        }
    }

    /** A non-negative deadband, in absolute units or, for PERCENT,
     * against the tag's display engineering span. */
    public record Deadband(Mode mode, BigDecimal value) {
        public enum Mode { ABSOLUTE, PERCENT }

        public Deadband {
            Objects.requireNonNull(mode, "mode");
            Objects.requireNonNull(value, "value");
            // Zero is allowed; only a negative value fails.
            if (value.signum() < 0) {
                throw invalid("Deadband must not be negative");
            }
        }
    }

    /** History settings; {@code maxInterval}, when set, must be
     * positive. */
    public record HistoryDef(boolean enabled, UUID storeId, Mode mode,
            BigDecimal deadband, Duration maxInterval) {
        public enum Mode { CHANGE, PERIODIC, DEADBAND }

        public HistoryDef {
            Objects.requireNonNull(mode, "mode");
            // A deadband is required in every mode, including CHANGE and PERIODIC; zero passes.
            Objects.requireNonNull(deadband, "deadband");
            if (deadband.signum() < 0) {
                throw invalid("History deadband must not be negative");
            }
            // A null maxInterval is accepted; zero and negative durations fail.
            if (maxInterval != null && (maxInterval.isNegative() || maxInterval.isZero())) {
                throw invalid("History maxInterval must be positive");
            }
        }
    }

    /** Whether a write to this signal is accepted. */
    public boolean writable() {
        // Access is checked first, so a READ_ONLY tag is never writable whatever its source.
        if (access != Access.READ_WRITE) {
            return false;
        }
        // The switch has no default, so adding a Source variant stops compilation here until it is
        // handled.
        return switch (source) {
            case MemorySource m -> true;
            case DeviceSource d -> true;
            case ReferenceSource r -> true;
            case DerivedSource d -> d.write() != null;
            case ExpressionSource e -> false;
            case QuerySource q -> false;
            case SystemSource s -> false;
        };
    }

    /** The descriptor's source discriminator: system metrics present
     * as memory values. */
    public SignalDescriptor.SourceKind descriptorKind() {
        // SystemSource is mapped to MEMORY before the text lookup. Every other kind goes through
        // valueOf, which needs a SourceKind constant spelled exactly as sourceKind returns it.
        if (source instanceof SystemSource) {
            return SignalDescriptor.SourceKind.MEMORY;
        }
        return SignalDescriptor.SourceKind.valueOf(sourceKind());
    }

    /** The source discriminator as text. */
    public String sourceKind() {
        return switch (source) {
            case DeviceSource d -> "DEVICE";
            case MemorySource m -> "MEMORY";
            case ExpressionSource e -> "EXPRESSION";
            case ReferenceSource r -> "REFERENCE";
            case DerivedSource d -> "DERIVED";
            case QuerySource q -> "QUERY";
            case SystemSource s -> "SYSTEM";
        };
    }

    /** Whether the source runs in a group: device and query sources,
     * and fixed-rate expressions. */
    boolean grouped() {
        // && binds tighter than ||, so the fixedRate test applies only to an ExpressionSource.
        return source instanceof DeviceSource
                || source instanceof QuerySource
                || source instanceof ExpressionSource e && e.fixedRate();
    }

    /** A copy with the given enabled flag. */
    TagDef withEnabled(boolean enabled) {
        // Goes through the canonical constructor, so every check reruns on the copy and alarms is
        // copied again.
        return new TagDef(providerId, folderId, name, dataType, source, groupId,
                enabled, access, unit, scale, history, alarms, writeLimits, deadband,
                display, security, elementType);
    }

    /**
     * Returns the Failure instead of throwing it, so call sites write throw invalid(...) and the
     * compiler sees each branch end.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
