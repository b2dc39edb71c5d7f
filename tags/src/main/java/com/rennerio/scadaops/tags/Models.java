/*
 * Holds the limits, allowed field sets and parsed record shapes used to validate type and instance
 * definitions. The record constructors enforce required ids and names through Names.check and copy
 * their collections into immutable ones, so a built record cannot change through the caller's
 * lists or maps. Validation problems become Failure values with the invalid-configuration code,
 * which invalid builds and its callers throw.
 */
package com.rennerio.scadaops.tags;

import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.data.TypedValue;
import com.rennerio.scadaops.sdk.models.ParameterDef;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class Models {

    private Models() {}

    /** Value kinds a parameter may have. */
    static final Set<TypedValue.Kind> PARAMETER_KINDS = EnumSet.of(TypedValue.Kind.BOOLEAN,
            TypedValue.Kind.STRING, TypedValue.Kind.INT32, TypedValue.Kind.INT64, TypedValue.Kind.FLOAT64,
            TypedValue.Kind.DECIMAL);

    /** Built-in parameter names. */
    static final String INSTANCE_NAME = "InstanceName";
    static final String INSTANCE_PATH = "InstancePath";
    static final String TYPE_NAME = "TypeName";
    /**
     * The built-in names are gathered into one set for membership checks, and Set.of rejects
     * duplicates, so the three constants must stay distinct.
     */
    static final Set<String> BUILT_INS = Set.of(INSTANCE_NAME, INSTANCE_PATH, TYPE_NAME);

    /** Most members one type may declare. */
    static final int MAX_MEMBERS = 1000;

    /** Deepest nesting followed. */
    static final int MAX_DEPTH = 8;
    static final int MAX_PARAMETERS = 64;
    /** Most override entries. */
    static final int MAX_OVERRIDES = 1000;

    /** Longest description. */
    static final int MAX_DESCRIPTION = 1024;

    /** Fields a signal member may carry. */
    static final Set<String> SIGNAL_FIELDS = Set.of("id", "name", "folder", "dataType", "elementType", "source",
            "groupId", "enabled", "access", "unit", "scale", "history", "writeLimits", "alarms", "description",
            "deadband", "display", "security", "rules");

    /** Fields a nested-instance member may carry. */
    static final Set<String> NESTED_FIELDS = Set.of("id", "name", "folder", "instanceOf", "description");

    /**
     * The fields an instance member override may set; {@code name}, {@code dataType} and
     * {@code elementType} are not among them.
     */
    static final Set<String> PATCH_FIELDS = Set.of("folder", "source", "groupId", "enabled", "access", "unit",
            "scale", "history", "writeLimits", "alarms", "description", "parameters", "deadband", "display",
            "security", "rules");

    /** The fields a patch on a nested instance may set. */
    static final Set<String> NESTED_PATCH_FIELDS = Set.of("folder", "description", "parameters");

    /** A parsed type definition; the collections are copied immutably. */
    record TypeDef(UUID providerId, String name, UUID parentTypeId, String description,
                   List<ParameterDef> parameters, List<MemberDef> members,
                   Map<String, TypedValue> parameterDefaults,
                   Map<String, Map<String, Object>> overrides) {

        TypeDef {
            Objects.requireNonNull(providerId);
            Names.check(name, "Type name");
            // List.copyOf and Map.copyOf throw NullPointerException on null elements, keys or
            // values, so a null parameter, member, default or override entry fails here; the inner
            // override maps are not deep-copied.
            parameters = List.copyOf(parameters);
            members = List.copyOf(members);
            parameterDefaults = Map.copyOf(parameterDefaults);
            overrides = Map.copyOf(overrides);
        }
    }

    /**
     * One direct member. Exactly one of {@code dataType} and {@code nestedTypeId} is set; {@code body}
     * is kept beside the parsed shape.
     */
    record MemberDef(UUID id, String name, String folder, TypedValue.Kind dataType, UUID nestedTypeId,
                     Map<String, Object> body) {

        MemberDef {
            Objects.requireNonNull(id);
            Names.check(name, "Member name");
            // The two null tests are compared with each other, so the member is rejected when both
            // are null and when both are set; for example, a member with dataType INT32 and no
            // nestedTypeId passes.
            if ((dataType == null) == (nestedTypeId == null)) {
                throw invalid("A member is either a signal or a nested instance");
            }
            // Unlike the collections in TypeDef, the body map is kept as passed rather than
            // copied.
            Objects.requireNonNull(body);
        }

        boolean nested() {
            return nestedTypeId != null;
        }

        /** The member's path relative to its owner, folder included. */
        String relativePath() {
            // Example: folder "Motors" and name "Speed" give "Motors/Speed", and with no folder
            // the name alone is the path.
            return folder == null ? name : folder + "/" + name;
        }
    }

    /** A parsed instance definition; the type is required and the maps are copied immutably. */
    record InstanceDef(UUID providerId, UUID folderId, String name, UUID typeId, boolean enabled,
                       Map<String, Object> parameters, Map<String, Map<String, Object>> overrides) {

        /**
         * The folder id may be null while the type id may not, and parameter values stay untyped
         * objects at this stage.
         */
        InstanceDef {
            Objects.requireNonNull(providerId);
            Names.check(name, "Instance name");
            Objects.requireNonNull(typeId);
            // As in TypeDef, a null key or value in either map makes the copy throw.
            parameters = Map.copyOf(parameters);
            overrides = Map.copyOf(overrides);
        }
    }

    /**
     * Returns the failure rather than throwing it, so callers write throw invalid(...), as
     * MemberDef does.
     */
    static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
