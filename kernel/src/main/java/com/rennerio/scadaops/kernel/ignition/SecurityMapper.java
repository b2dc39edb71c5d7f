/*
 * Reads a tag's readPermissions and writePermissions objects, walks each security-level tree to
 * collect role names, and writes them as readRoles and writeRoles arrays under a security member
 * of the output node. Each side is handled on its own, so one can be refused while the other is
 * written. Levels that are not roles, and shapes that cannot be expressed, are reported through
 * Notes rather than approximated.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps the security of a tag onto the read and write roles the template
 * takes.
 *
 * <p>Only the leaf levels directly under {@code Authenticated/Roles} become
 * roles. Any other leaf level is reported as not imported, except
 * {@code Public}, {@code Authenticated} and {@code Authenticated/Roles}
 * themselves. SCADAOps roles are any-of, so an AllOf over several roles is
 * refused.</p>
 */
final class SecurityMapper {

    /** The most roles a tag can list. */
    private static final int MAX_ROLES = 32;

    private SecurityMapper() {
    }

    static void map(Props props, Notes notes, ObjectNode out) {
        // Built detached and attached only when a side wrote roles, so a tag without roles gets no
        // security member.
        ObjectNode security = out.objectNode();
        roles(props, "readPermissions", "readRoles", notes, security);
        roles(props, "writePermissions", "writeRoles", notes, security);
        if (!security.isEmpty()) {
            out.set("security", security);
        }
    }

    private static void roles(Props props, String field, String target,
            Notes notes, ObjectNode security) {
        JsonNode permissions = props.get(field);
        if (permissions.isMissingNode()) {
            return;
        }
        if (!permissions.isObject() || Props.binding(permissions)) {
            notes.drop(field, "not a permission object");
            return;
        }
        // The LinkedHashSet drops repeated role names, matched case-sensitively, and keeps them in
        // first-seen order in the output array.
        Set<String> roles = new LinkedHashSet<>();
        List<String> other = new ArrayList<>();
        // A missing securityLevels iterates as empty, which leads to the empty-roles return below.
        for (JsonNode level : permissions.path("securityLevels")) {
            walk(level, "", roles, other);
        }
        if (!other.isEmpty()) {
            notes.drop(field, "the security levels "
                    + String.join(", ", other) + " are not imported");
        }
        if (roles.isEmpty()) {
            // No level names a role: the tag is not restricted by role.
            return;
        }
        // A missing type counts as AnyOf. AllOf over a single role means the same as AnyOf, so it
        // passes.
        boolean allOf = permissions.path("type").asText("AnyOf")
                .equalsIgnoreCase("AllOf");
        if (allOf && roles.size() > 1) {
            notes.refuse(field, "AllOf over several roles cannot be expressed: "
                    + "SCADAOps roles are any-of");
            return;
        }
        // Both refusals write nothing for this side, so the tag gets no role list for it.
        if (roles.size() > MAX_ROLES) {
            notes.refuse(field, "more than " + MAX_ROLES + " roles");
            return;
        }
        ArrayNode list = security.putArray(target);
        roles.forEach(list::add);
        // The report names the roles so that they can be reviewed.
        unknownRoles(field, roles, notes);
    }

    private static void unknownRoles(String field, Set<String> roles, Notes notes) {
        notes.info(field + " names " + String.join(", ", roles)
                + ": the roles of those names here, made with no permissions "
                + "where there are none");
    }

    /**
     * Paths join level names with /, and only leaves are classified. For Authenticated > Roles >
     * Operator, the leaf Operator has parent Authenticated/Roles and becomes a role. Authenticated
     * > Supervisor is listed as other, under the path Authenticated/Supervisor. The comparisons
     * ignore case, but role names keep theirs.
     */
    private static void walk(JsonNode level, String parent, Set<String> roles,
            List<String> other) {
        String name = level.path("name").asText("");
        String path = parent.isEmpty() ? name : parent + "/" + name;
        JsonNode children = level.path("children");
        if (children.isArray() && !children.isEmpty()) {
            for (JsonNode child : children) {
                walk(child, path, roles, other);
            }
            return;
        }
        if (parent.equalsIgnoreCase("Authenticated/Roles") && !name.isBlank()) {
            // A named leaf directly under Authenticated/Roles is a role.
            roles.add(name);
        } else if (!path.equalsIgnoreCase("Authenticated")
                && !path.equalsIgnoreCase("Public")
                && !path.equalsIgnoreCase("Authenticated/Roles")) {
            // Any other leaf is a level the importer does not map.
            other.add(path);
        }
    }
}
