/*
 * Optional value constraints for a member, each rule null when absent, with allowed values kept as
 * a never-null list. The constructor rejects rule sets that could never be satisfied or that
 * exceed the size caps. isRequired and isNullable turn the nullable Booleans into defaults of not
 * required and nullable, any() reports whether at least one rule is set, and equals and hashCode
 * cover all eleven components.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.List;
import java.util.Objects;

/**
 * Value rules for a member.
 *
 * A null field means the rule is absent.
 */
public record MemberRules(Boolean required, Boolean nullable, TypedValue defaultValue,
                          List<TypedValue> allowed, Double min, Double max,
                          Integer minLength, Integer maxLength, String pattern,
                          Integer minItems, Integer maxItems) {

    /** Longest allowed `pattern`. */
    public static final int MAX_PATTERN = 512;

    /** Allowed values per member. */
    public static final int MAX_ALLOWED = 256;

    public MemberRules {
        // Defensive copy keeps record equality and immutability honest.
        allowed = allowed == null ? List.of() : List.copyOf(allowed);
        // Checked after the null-to-empty step, so a null allowed list becomes empty and passes;
        // List.copyOf throws on null entries.
        if (allowed.size() > MAX_ALLOWED) {
            throw new IllegalArgumentException("At most " + MAX_ALLOWED + " allowed values");
        }
        // NaN and infinities would break bounds comparisons.
        if ((min != null && !Double.isFinite(min))
                || (max != null && !Double.isFinite(max))) {
            throw new IllegalArgumentException("min and max must be finite");
        }
        // Inverted bounds could never validate.
        if (min != null && max != null && min > max) {
            // Equal bounds are accepted, for example min 5 and max 5, while min 6 with max 5
            // throws.
            throw new IllegalArgumentException("min must not exceed max");
        }
        // Lengths are counts: a negative bound is never satisfiable.
        if ((minLength != null && minLength < 0)
                || (maxLength != null && maxLength < 0)) {
            throw new IllegalArgumentException("Lengths must not be negative");
        }
        // Compared only when both are set; minLength 3 with no maxLength passes.
        if (minLength != null && maxLength != null && minLength > maxLength) {
            throw new IllegalArgumentException("minLength must not exceed maxLength");
        }
        // The same checks for item counts.
        if ((minItems != null && minItems < 0)
                || (maxItems != null && maxItems < 0)) {
            throw new IllegalArgumentException("Item counts must not be negative");
        }
        if (minItems != null && maxItems != null && minItems > maxItems) {
            throw new IllegalArgumentException("minItems must not exceed maxItems");
        }
        // Only the length is checked here; the text is not compiled as an expression.
        if (pattern != null && pattern.length() > MAX_PATTERN) {
            throw new IllegalArgumentException("pattern is longer than " + MAX_PATTERN);
        }
    }

    /** True when the member must be present. */
    public boolean isRequired() {
        // A null required counts as false, so absence means optional.
        return Boolean.TRUE.equals(required);
    }

    /** True when an explicit null is acceptable; absence means yes. */
    public boolean isNullable() {
        return !Boolean.FALSE.equals(nullable);
    }

    /** True when any rule is present. */
    public boolean any() {
        // allowed is tested by emptiness because the constructor never leaves it null, so an empty
        // list counts as no rule.
        return required != null || nullable != null || defaultValue != null
                || !allowed.isEmpty()
                || min != null || max != null
                || minLength != null || maxLength != null || pattern != null
                || minItems != null || maxItems != null;
    }

    @Override
    public boolean equals(Object o) {
        // Compares every component, with Objects.equals covering the nullable rules and allowed
        // compared directly because it is never null.
        return o instanceof MemberRules r
                && Objects.equals(required, r.required)
                && Objects.equals(nullable, r.nullable)
                && Objects.equals(defaultValue, r.defaultValue)
                && allowed.equals(r.allowed)
                && Objects.equals(min, r.min)
                && Objects.equals(max, r.max)
                && Objects.equals(minLength, r.minLength)
                && Objects.equals(maxLength, r.maxLength)
                && Objects.equals(pattern, r.pattern)
                && Objects.equals(minItems, r.minItems)
                && Objects.equals(maxItems, r.maxItems);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven components that equals compares, so equal rule sets get equal
        // hash codes.
        return Objects.hash(required, nullable, defaultValue, allowed, min, max,
                minLength, maxLength, pattern, minItems, maxItems);
    }
}
