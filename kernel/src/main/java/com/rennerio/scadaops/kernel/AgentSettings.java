/*
 * Holds the AI Operator's per-instance limits as an immutable record, builds new values by
 * applying JSON patches to a current value, and writes them back in a fixed JSON shape. Every
 * value, whether built directly, read from storage or patched, passes through the compact
 * constructor, so the bounds hold for every instance. Reading starts from DEFAULT and applies the
 * stored object as a patch, so the same field helpers serve both stored data and user updates.
 * parse catches any failure and falls back to DEFAULT, while with lets Failure reach its caller.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

import java.util.UUID;

/**
 * Typed instance settings for the disabled-by-default AI Operator. Persisted as {@code agents};
 * every numeric field is checked against inclusive bounds, {@code actionPolicy} is validated as a
 * known enum, and a patch replaces only the fields it names. Validation failures raise
 * {@link Failure Failure(INVALID_CONFIGURATION)}.
 */
public record AgentSettings(
        boolean enabled, UUID connectionId, String model, int maxSteps,
        long maxDurationMs, long maxTokens, int maxRunsPerUser, ActionPolicy actionPolicy) {

    public static final String NAME = "agents";
    /**
     * Bounds are inclusive at both ends, so the constructor rejects a value one past either limit,
     * such as maxSteps 0 or 31.
     */
    public static final int MIN_STEPS = 1, MAX_STEPS = 30;
    public static final long MIN_DURATION_MS = 1_000, MAX_DURATION_MS = 300_000;
    public static final long MIN_TOKENS = 1_000, MAX_TOKENS = 10_000_000;
    /**
     * The lower bound for maxRunsPerUser is the literal 1 in the constructor, not a named
     * constant.
     */
    public static final int MAX_RUNS_PER_USER = 10;
    /**
     * Measured with String.length, so in UTF-16 code units. Values that come from a patch are
     * stripped before this check.
     */
    static final int MAX_MODEL = 256;

    public enum ActionPolicy {
        READ_ONLY("read-only"), CONFIGURED_APPROVAL("configured-approval");
        private final String wire;
        ActionPolicy(String wire) { this.wire = wire; }
        /** Stable wire token used in the stored form. */
        public String wire() {
            return wire;
        }
        /**
         * The match is exact and case-sensitive against the wire token, so an enum constant name
         * such as READ_ONLY is rejected. The preauthorized-scoped branch only changes the error
         * message, and both paths throw.
         */
        static ActionPolicy parse(String text) {
            for (ActionPolicy policy : values()) {
                if (policy.wire.equals(text)) {
                    return policy;
                }
            }
            if ("preauthorized-scoped".equals(text)) {
                throw invalid("actionPolicy preauthorized-scoped is not supported");
            }
            throw invalid("actionPolicy must be read-only or configured-approval");
        }
    }

    /** Start disabled with conservative bounds. */
    public static final AgentSettings DEFAULT = new AgentSettings(
            false, null, null, 12, 120_000, 200_000, 2, ActionPolicy.READ_ONLY);

    /** Enforces every bound and the enum. A null {@code actionPolicy} keeps the read-only default. */
    public AgentSettings {
        // Defaulting here covers both direct construction and patching, so a record never holds a
        // null policy and toJson can call wire() without a null check.
        if (actionPolicy == null) {
            actionPolicy = ActionPolicy.READ_ONLY;
        }
        if (maxSteps < MIN_STEPS || maxSteps > MAX_STEPS) {
            throw invalid("maxSteps must be " + MIN_STEPS + " to " + MAX_STEPS);
        }
        if (maxDurationMs < MIN_DURATION_MS || maxDurationMs > MAX_DURATION_MS) {
            throw invalid("maxDurationMs must be " + MIN_DURATION_MS + " to " + MAX_DURATION_MS);
        }
        if (maxTokens < MIN_TOKENS || maxTokens > MAX_TOKENS) {
            throw invalid("maxTokens must be " + MIN_TOKENS + " to " + MAX_TOKENS);
        }
        if (maxRunsPerUser < 1 || maxRunsPerUser > MAX_RUNS_PER_USER) {
            throw invalid("maxRunsPerUser must be 1 to " + MAX_RUNS_PER_USER);
        }
        // A null model is allowed and means unset; only a model that is present but blank or too
        // long fails. Blank text from a patch never reaches this check, because text maps it to
        // null.
        if (model != null && (model.isBlank() || model.length() > MAX_MODEL)) {
            throw invalid("model must be 1 to " + MAX_MODEL + " characters");
        }
    }

    /** Settings without an explicit policy; they are read-only. */
    public AgentSettings(
            boolean enabled, UUID connectionId, String model, int maxSteps,
            long maxDurationMs, long maxTokens, int maxRunsPerUser) {
        this(enabled, connectionId, model, maxSteps, maxDurationMs, maxTokens, maxRunsPerUser,
                ActionPolicy.READ_ONLY);
    }

    /** Stored value, or the conservative default for an instance that never configured it. */
    public static AgentSettings read(SystemSettings settings) {
        // A stored value that fails to parse is not an error here, since parse logs and returns
        // DEFAULT. Corrupt storage therefore reads the same as an instance that was never
        // configured.
        return settings.get(NAME).map(AgentSettings::parse).orElse(DEFAULT);
    }

    /** Lenient read of the stored form; missing fields keep defaults, corrupt data yields the defaults. */
    static AgentSettings parse(String json) {
        try {
            // An out-of-range stored number also throws Failure from the constructor and lands in
            // the catch, so one bad field discards every stored field, not just that one.
            return DEFAULT.with(JSON.readTree(json));
        } catch (Exception ex) {
            System.getLogger(AgentSettings.class.getName())
                    .log(System.Logger.Level.WARNING,
                            "Stored agent settings are not valid; using defaults", ex);
            return DEFAULT;
        }
    }

    /** The current settings with the fields present in {@code patch} replaced. */
    public AgentSettings with(JsonNode patch) {
        // A JSON array or scalar is rejected rather than treated as an empty patch. An empty
        // object returns an equal copy.
        if (patch == null || !patch.isObject()) {
            throw invalid("settings must be an object");
        }
        // Every field is resolved before construction, so a Failure from any helper or from the
        // bounds check leaves this instance untouched and never applies part of a patch.
        return new AgentSettings(
                flag(patch, "enabled", enabled),
                uuid(patch, "connectionId", connectionId),
                text(patch, "model", model),
                integer(patch, "maxSteps", maxSteps),
                number(patch, "maxDurationMs", maxDurationMs),
                number(patch, "maxTokens", maxTokens),
                integer(patch, "maxRunsPerUser", maxRunsPerUser),
                policy(patch, actionPolicy));
    }

    /**
     * Absent and JSON null both keep the current value, so a patch cannot clear enabled. Text such
     * as "true" is rejected.
     */
    private static boolean flag(JsonNode patch, String field, boolean current) {
        JsonNode value = patch.get(field);
        if (value == null || value.isNull()) {
            return current;
        }
        if (!value.isBoolean()) {
            throw invalid(field + " must be a boolean");
        }
        return value.booleanValue();
    }

    /**
     * Unlike flag and number, an explicit null or empty string clears the id, while an absent key
     * keeps it. Whitespace-only text is not treated as empty and fails UUID parsing.
     */
    private static UUID uuid(JsonNode patch, String field, UUID current) {
        if (!patch.has(field)) {
            return current;
        }
        JsonNode value = patch.get(field);
        if (value.isNull() || (value.isTextual() && value.textValue().isEmpty())) {
            return null;
        }
        if (!value.isTextual()) {
            throw invalid(field + " must be a resource id");
        }
        try {
            return UUID.fromString(value.textValue());
        } catch (IllegalArgumentException ex) {
            throw invalid(field + " must be a resource id");
        }
    }

    /**
     * Blank text, not only empty text, clears the model. Other text is stripped, so "  m " is
     * stored as "m".
     */
    private static String text(JsonNode patch, String field, String current) {
        if (!patch.has(field)) {
            return current;
        }
        JsonNode value = patch.get(field);
        if (value.isNull() || (value.isTextual() && value.textValue().isBlank())) {
            return null;
        }
        if (!value.isTextual()) {
            throw invalid(field + " must be a string");
        }
        return value.textValue().strip();
    }

    /**
     * Absent or null keeps the current value. A fractional value such as 1.5 fails
     * isIntegralNumber, and an integer beyond long range fails canConvertToLong, so neither is
     * truncated.
     */
    private static long number(JsonNode patch, String field, long current) {
        JsonNode value = patch.get(field);
        if (value == null || value.isNull()) {
            return current;
        }
        if (!value.isIntegralNumber() || !value.canConvertToLong()) {
            throw invalid(field + " must be an integer");
        }
        return value.longValue();
    }

    /**
     * The range is checked against int before the narrowing cast. For example, 3000000000 passes
     * number but throws here instead of wrapping to a negative int; the record bounds are applied
     * later in the constructor.
     */
    private static int integer(JsonNode patch, String field, int current) {
        long value = number(patch, field, current);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw invalid(field + " is out of range");
        }
        return (int) value;
    }

    /**
     * Null keeps the current policy, so a patch cannot reset to read-only by sending null and must
     * send "read-only".
     */
    private static ActionPolicy policy(JsonNode patch, ActionPolicy current) {
        JsonNode value = patch.get("actionPolicy");
        if (value == null || value.isNull()) {
            return current;
        }
        if (!value.isTextual()) {
            throw invalid("actionPolicy must be a string");
        }
        return ActionPolicy.parse(value.textValue());
    }

    /**
     * Returns rather than throws, so each call site writes throw invalid(...) and the compiler
     * sees that the branch ends there.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }

    /** Canonical stored form; insertion order is fixed, so equal values store equal bytes. */
    public ObjectNode toJson() {
        // Nulls are written explicitly rather than omitted, so every key is always present and the
        // stored shape never varies.
        ObjectNode node = JSON.createObjectNode();
        node.put("enabled", enabled);
        if (connectionId == null) {
            node.putNull("connectionId");
        } else {
            node.put("connectionId", connectionId.toString());
        }
        if (model == null) {
            node.putNull("model");
        } else {
            node.put("model", model);
        }
        node.put("maxSteps", maxSteps);
        node.put("maxDurationMs", maxDurationMs);
        node.put("maxTokens", maxTokens);
        node.put("maxRunsPerUser", maxRunsPerUser);
        // Stores the wire token, which ActionPolicy.parse accepts back, so toJson output
        // round-trips through parse.
        node.put("actionPolicy", actionPolicy.wire());
        return node;
    }

    /**
     * Declared after DEFAULT, and static initializers run in order; this works only because
     * building DEFAULT never touches JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
}
