/*
 * One member of a resolved type after inheritance, recording where it was declared, whether an
 * override replaced it, its alarms and its effective rules. The explicit canonical constructor
 * checks the required fields and the kind-dependent shape before assigning every field, and
 * replaces a null alarm list with an empty immutable one.
 */
package com.rennerio.scadaops.sdk.models;

import com.rennerio.scadaops.sdk.alarms.AlarmDefinition;
import com.rennerio.scadaops.sdk.data.TypedValue;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A member after inheritance. */
public record ResolvedMember(UUID memberId, String path, Kind kind,
                             /** Null only for `INSTANCE` members. */
                             TypedValue.Kind dataType,
                             /** Non-null only for `INSTANCE` members. */
                             UUID nestedTypeId,
                             /** Declaring type in the lineage. */
                             UUID declaredBy,
                             /** Non-null when a local override replaced the base. */
                             UUID overriddenBy,
                             /** Source template, if any. */
                             String sourceTemplate,
                             String unit,
                             /** Alarms on the member. */
                             List<AlarmDefinition> alarms,
                             /** Effective constraints after inheritance (null = none). */
                             MemberRules rules) {

    /** Shape of a resolved member. */
    public enum Kind { DEVICE, MEMORY, EXPRESSION, INSTANCE }

    public ResolvedMember(UUID memberId, String path, Kind kind, TypedValue.Kind dataType,
                          UUID nestedTypeId, UUID declaredBy, UUID overriddenBy,
                          String sourceTemplate, String unit,
                          List<AlarmDefinition> alarms, MemberRules rules) {
        Objects.requireNonNull(memberId);
        Objects.requireNonNull(path);
        Objects.requireNonNull(kind);
        // declaredBy is required, while overriddenBy, sourceTemplate, unit and rules may be null.
        Objects.requireNonNull(declaredBy);
        // INSTANCE has a nested type and no data type; the rest mirror it.
        if ((kind == Kind.INSTANCE) != (nestedTypeId != null)
                || (kind == Kind.INSTANCE) == (dataType != null)) {
            // Examples: INSTANCE with a nested type and no data type passes; DEVICE with a data
            // type and no nested type passes; INSTANCE with a data type, or MEMORY without one,
            // throws.
            throw new IllegalArgumentException("INSTANCE members have a nested type and no data type");
        }
        // List.copyOf both freezes the alarms and rejects null entries.
        alarms = alarms == null ? List.of() : List.copyOf(alarms);
        // A hand-written canonical constructor must assign every component itself, including the
        // reassigned alarms.
        this.memberId = memberId;
        this.path = path;
        this.kind = kind;
        this.dataType = dataType;
        this.nestedTypeId = nestedTypeId;
        this.declaredBy = declaredBy;
        this.overriddenBy = overriddenBy;
        this.sourceTemplate = sourceTemplate;
        this.unit = unit;
        this.alarms = alarms;
        this.rules = rules;
    }
}
