/*
 * Serves the operator screens for roles, zones, effective permissions and "who can" lookups. Each
 * public method first authorizes the caller through the backend. It then reads or changes the
 * AccessStore, writes a security audit entry for every change, and returns Jackson JSON nodes.
 * Reads use one store snapshot per call, so roles, includes and zones agree within a single
 * answer. Role reachability comes from a breadth-first walk over includes (paths), which both the
 * effective view and whoCan use. covers then decides whether a grant's scope reaches a given
 * resource or tag path.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Operator administration of roles and zones.
 *
 * <p>Every change is audited, edits carry the revision the editor loaded, and
 * the editor's held roles are passed along with each change.
 */
public final class AccessAdministration {

    /**
     * Permission IDs checked against the host. ROLES_EDIT is taken from Roles so both classes
     * compare against the same ID, and it also labels every audit record written by audit().
     */
    public static final NamespacedId ROLES_READ = new NamespacedId("com.rennerio.scadaops/roles.read");
    public static final NamespacedId ROLES_EDIT = com.rennerio.scadaops.kernel.Roles.ROLES_EDIT;
    public static final NamespacedId USERS_READ = new NamespacedId("com.rennerio.scadaops/users.read");

    /**
     * The one source of authorization, auditing, users and the access store; store() asks it for
     * the store on every call instead of keeping a reference.
     */
    private final WebBackend backend;

    public AccessAdministration(WebBackend backend) {
        this.backend = Objects.requireNonNull(backend);
    }

    private AccessStore store() {
        return backend.access();
    }

    /** Viewing administration needs either read permission: roles first, users when roles is denied. */
    private void requireRead(Invocation invocation) {
        // Only a permission denial falls through to the users.read check; any other failure code
        // from the first check is rethrown unchanged. If users.read is also denied, that second
        // failure reaches the caller.
        try {
            backend.authorizeHost(invocation, ROLES_READ);
        } catch (Failure refused) {
            if (refused.code() != Failure.Code.PERMISSION_DENIED) {
                throw refused;
            }
            backend.authorizeHost(invocation, USERS_READ);
        }
    }

    /**
     * Builds the detail map in insertion order and caps the reason at 1000 characters; for example
     * "Role created: " followed by a 1200-character name is cut to its first 1000 characters.
     */
    private void audit(Invocation invocation, String what, String type, String name, String id) {
        var d = new LinkedHashMap<String, String>();
        d.put("resourceType", type);
        d.put("resourceId", id);
        String reason = what + ": " + name;
        d.put("reason", reason.length() > 1000 ? reason.substring(0, 1000) : reason);
        backend.recordSecurity(invocation, ROLES_EDIT, d);
    }

    // Permissions.

    public ArrayNode permissions(Invocation invocation, String query) {
        requireRead(invocation);
        ArrayNode out = WireJson.array();
        // The catalog's search decides what the query matches; each hit becomes one object whose
        // resource types are copied into an array.
        for (var p : store().catalog().search(query)) {
            ObjectNode n = out.addObject();
            n.put("id", p.id().toString());
            n.put("name", p.shortName());
            n.put("label", p.label());
            n.put("description", p.description());
            n.put("area", p.area());
            n.put("scope", p.scope().name());
            ArrayNode types = n.putArray("resourceTypes");
            p.resourceTypes().forEach(types::add);
        }
        return out;
    }

    // Roles.

    public ArrayNode roles(Invocation invocation) {
        requireRead(invocation);
        // One snapshot serves every role in the list, so inherited grants and holder counts are
        // all evaluated against the same state.
        var snapshot = store().snapshot();
        var holders = holdersOrNone(invocation);
        ArrayNode out = WireJson.array();
        java.util.List<Roles.Role> sorted = new java.util.ArrayList<>(snapshot.roles().values());
        // Case-insensitive name order, so "alarms" sorts before "Operators".
        sorted.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        for (var r : sorted) {
            out.add(role(r, snapshot, holders));
        }
        return out;
    }

    /** Every role, by ID and name, for the people screen to present by name rather than by GUID. */
    public ArrayNode roleNames() {
        // Same case-insensitive order as roles(), but only id and name per role, with no holder
        // counting or inheritance work and no invocation to authorize.
        java.util.List<Roles.Role> sorted = new java.util.ArrayList<>(store().snapshot().roles().values());
        sorted.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        ArrayNode out = WireJson.array();
        for (var r : sorted) {
            out.addObject().put("id", r.id().toString()).put("name", r.name());
        }
        return out;
    }

    /** How many people hold a role is something only a caller with users.read may learn: otherwise, no holders are counted. */
    private java.util.List<AccessStore.Holder> holdersOrNone(Invocation invocation) {
        // Any Failure from the users.read check yields an empty list, so role() reports zero
        // holders instead of refusing the whole request.
        try {
            backend.authorizeHost(invocation, USERS_READ);
            return store().holders();
        } catch (Failure refused) {
            return java.util.List.of();
        }
    }

    /**
     * An unknown ID raises NOT_FOUND; holders are fetched only once the role is known to exist.
     */
    public ObjectNode role(Invocation invocation, UUID id) {
        requireRead(invocation);
        var snapshot = store().snapshot();
        Roles.Role r = snapshot.role(id);
        if (r == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such role");
        }
        return role(r, snapshot, holdersOrNone(invocation));
    }

    /**
     * Renders one role: its own grants, its direct includes as sorted strings, the grants of every
     * role reached through includes, a holder count, and the revision an editor sends back as
     * baseRevision.
     */
    private ObjectNode role(Roles.Role r,
    		AccessStore.Snapshot snapshot,
    		java.util.List<AccessStore.Holder> holders) {
        ObjectNode n = WireJson.object();
        n.put("id", r.id().toString());
        n.put("name", r.name());
        n.put("description", r.description());
        n.put("protected", r.protectedRole());
        n.put("everything", r.everything());
        n.set("permissions", com.rennerio.scadaops.kernel.Roles.grantsJson(r.grants()));
        ArrayNode inc = n.putArray("includes");
        r.includes().stream().map(UUID::toString).sorted().forEach(inc::add);
        // Everything this role reaches through its includes.
        ArrayNode inherited = n.putArray("inherited");
        // Any closure entry for the role itself is skipped, so its own grants appear only under
        // "permissions" and not again as inherited.
        for (var via : com.rennerio.scadaops.kernel.Roles.closure(r.id(), snapshot.roles())) {
            if (via.id().equals(r.id())) {
                continue;
            }
            // An included all-powerful role contributes one "*" line in addition to any grants it
            // lists.
            if (via.everything()) {
                inherited.addObject().put("permission", "*").put("from", via.name());
            }
            for (var g : via.grants()) {
                ObjectNode i = inherited.addObject();
                i.put("permission", g.permission().toString());
                i.put("from", via.name());
                i.set("scope", com.rennerio.scadaops.kernel.Roles.scopeJson(g.scope()));
            }
        }
        // Counts holders whose assignments, resolved through the snapshot, contain this role; an
        // empty holder list always gives 0.
        int held = 0;
        for (var h : holders) {
            if (snapshot.heldRoles(h.assignments()).contains(r.id())) {
                held++;
            }
        }
        n.put("holders", held);
        n.put("revision", r.revision());
        return n;
    }

    public ObjectNode createRole(Invocation invocation, com.fasterxml.jackson.databind.JsonNode body) {
        backend.authorizeHost(invocation, ROLES_EDIT);
        // Grants are validated against the catalog and includes are parsed before the store is
        // called, so a malformed body fails before anything is written. A missing name goes to the
        // store as null and a missing description as "". The reply is re-read through
        // role(invocation, id), which applies the read check and counts holders.
        var created = store().createRole(backend.held(invocation),
                body.path("name").asText(null),
                body.path("description").asText(""),
                com.rennerio.scadaops.kernel.Roles.grants(body.path("permissions"), store().catalog()),
                includes(body.path("includes")));
        audit(invocation, "Role created", "role", created.name(), created.id().toString());
        return role(invocation, created.id());
    }

    /**
     * "Save copy": a new role carrying the source's permissions and includes.
     * The editor's held roles are passed exactly as on {@code createRole}, and the
     * copy starts unheld.
     * The Administrator role is refused: its power is structural,
     * not a list of grants a copy could carry.
     */
    public ObjectNode cloneRole(Invocation invocation, UUID id, com.fasterxml.jackson.databind.JsonNode body) {
        backend.authorizeHost(invocation, ROLES_EDIT);
        Roles.Role source = store().snapshot().role(id);
        if (source == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such role");
        }
        if (source.everything()) {
            throw new Failure(Failure.Code.CONFLICT,
                    "The Administrator role is not copied: it gives every permission");
        }
        // A textual name in the body wins; otherwise, for example, a source named "Operators"
        // gives "Copy of Operators". A null body is accepted here.
        String name = body != null && body.path("name").isTextual()
        		? body.path("name").asText()
        		: "Copy of " + source.name();
        // Description, grants and includes are taken from the source as they stand; the copy gets
        // its own ID and revision from the store.
        var created = store().createRole(backend.held(invocation),
                name, source.description(), source.grants(), source.includes());
        audit(invocation, "Role created as a copy of " + source.name(), "role",
                created.name(), created.id().toString());
        return role(invocation, created.id());
    }

    /** Only the fields actually present change; the rest keep their value. */
    public ObjectNode updateRole(Invocation invocation, UUID id,
    		com.fasterxml.jackson.databind.JsonNode body) {
        backend.authorizeHost(invocation, ROLES_EDIT);
        // Read before the update so the audit text can compare names, grants and includes; when it
        // is null the comparisons are skipped.
        Roles.Role before = store().snapshot().role(id);
        // Text fields and baseRevision of the wrong JSON type go to the store as null, so a
        // revision sent as a string is dropped. For permissions and includes, the key's presence
        // alone decides: "includes": null parses to an empty set and so clears the includes.
        Roles.Role after = store().updateRole(backend.held(invocation), id,
                body.path("baseRevision").isIntegralNumber() ? body.path("baseRevision").longValue() : null,
                body.path("name").isTextual() ? body.path("name").asText() : null,
                body.path("description").isTextual() ? body.path("description").asText() : null,
                body.has("permissions")
                		? com.rennerio.scadaops.kernel.Roles.grants(body.path("permissions"),
                		store().catalog())
                		: null,
                body.has("includes") ? includes(body.path("includes")) : null);
        // Say what actually changed.
        var what = new java.util.ArrayList<String>();
        if (before != null && !before.name().equals(after.name())) {
            what.add("renamed from " + before.name());
        }
        if (before != null && !before.grants().equals(after.grants())) {
            what.add("permissions changed");
        }
        if (before != null && !before.includes().equals(after.includes())) {
            what.add("includes changed");
        }
        // For example, a rename plus new grants audits "Role changed: renamed from Old,
        // permissions changed"; a description-only edit audits plain "Role changed".
        audit(invocation, "Role changed" + (what.isEmpty() ? "" : ": " + String.join(", ", what)), "role",
                after.name(), id.toString());
        return role(invocation, id);
    }

    /**
     * Deletion is two-step: without confirmation the role is NOT
     * deleted and the caller receives what it would break, unless it is
     * completely unused, which deletes without asking.
     */
    public ObjectNode deleteRole(Invocation invocation, UUID id, boolean confirm) {
        backend.authorizeHost(invocation, ROLES_EDIT);
        Roles.Role role = store().snapshot().role(id);
        if (role == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such role");
        }
        // The three lists are summed. For example, 0 roles, 2 people and 0 elsewhere counts as
        // used, so without confirm nothing is deleted and the usage is returned with
        // deleted=false.
        ObjectNode usage = roleUsage(invocation, id);
        boolean used = usage.path("roles").size() + usage.path("people").size()
        		+ usage.path("elsewhere").size() > 0;
        if (used && !confirm) {
            ObjectNode out = WireJson.object();
            out.put("deleted", false);
            out.set("usage", usage);
            return out;
        }
        // Reached when the role is unused or the caller confirmed; the usage computed before
        // deletion is returned in both answers.
        store().deleteRole(backend.held(invocation), id);
        audit(invocation, "Role deleted", "role", role.name(), id.toString());
        ObjectNode out = WireJson.object();
        out.put("deleted", true);
        out.set("usage", usage);
        return out;
    }

    /**
     * Roles and people that depend on the role come from the store; "elsewhere" lists whatever
     * backend.roleReferences reports for the ID.
     */
    public ObjectNode roleUsage(Invocation invocation, UUID id) {
        requireRead(invocation);
        var usage = store().usage(id);
        ObjectNode n = WireJson.object();
        ArrayNode roles = n.putArray("roles");
        usage.roles().forEach(roles::add);
        ArrayNode people = n.putArray("people");
        usage.people().forEach(people::add);
        ArrayNode elsewhere = n.putArray("elsewhere");
        backend.roleReferences(id).forEach(elsewhere::add);
        return n;
    }

    /**
     * A missing or null node yields an empty set, and a non-array fails. Each element must parse
     * as a role UUID through Roles.uuid. Duplicates collapse in the set before the limit of 50 is
     * checked, so 60 entries naming 50 distinct roles pass.
     */
    private static java.util.Set<UUID> includes(com.fasterxml.jackson.databind.JsonNode node) {
        var out = new java.util.LinkedHashSet<UUID>();
        if (node == null || node.isNull() || node.isMissingNode()) {
            return out;
        }
        if (!node.isArray()) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "includes must be a list");
        }
        for (var n : node) {
            out.add(com.rennerio.scadaops.kernel.Roles.uuid(n.asText(null), "role"));
        }
        if (out.size() > Roles.MAX_INCLUDES) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 50 roles");
        }
        return out;
    }

    // Zones.

    public ArrayNode zones(Invocation invocation) {
        requireRead(invocation);
        ArrayNode out = WireJson.array();
        java.util.List<Roles.Zone> sorted = new java.util.ArrayList<>(store().snapshot().zones().values());
        sorted.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        for (var z : sorted) {
            out.add(zone(z));
        }
        return out;
    }

    /**
     * Entry points are emitted as sorted enum names, while networks keep the zone's own order.
     */
    private static ObjectNode zone(Roles.Zone z) {
        ObjectNode n = WireJson.object();
        n.put("id", z.id().toString());
        n.put("name", z.name());
        n.put("description", z.description());
        ArrayNode nets = n.putArray("networks");
        z.networks().forEach(nets::add);
        ArrayNode eps = n.putArray("entryPoints");
        z.entryPoints().stream().map(Enum::name).sorted().forEach(eps::add);
        n.put("revision", z.revision());
        return n;
    }

    public ObjectNode createZone(Invocation invocation, com.fasterxml.jackson.databind.JsonNode body) {
        backend.authorizeHost(invocation, ROLES_EDIT);
        // Networks and entry points are validated by Roles before the store is called, so a bad
        // list fails before anything is created.
        var z = store().createZone(body.path("name").asText(null),
                body.path("description").asText(""),
                com.rennerio.scadaops.kernel.Roles.networks(body.path("networks")),
                com.rennerio.scadaops.kernel.Roles.entryPoints(body.path("entryPoints")));
        audit(invocation, "Zone created", "zone", z.name(), z.id().toString());
        return zone(z);
    }

    public ObjectNode updateZone(Invocation invocation, UUID id,
    		com.fasterxml.jackson.databind.JsonNode body) {
        backend.authorizeHost(invocation, ROLES_EDIT);
        // Uses the same null-for-absent convention as updateRole; the audit always says "Zone
        // changed" without listing what differed.
        var z = store().updateZone(backend.held(invocation), id,
                body.path("baseRevision").isIntegralNumber() ? body.path("baseRevision").longValue() : null,
                body.path("name").isTextual() ? body.path("name").asText() : null,
                body.path("description").isTextual() ? body.path("description").asText() : null,
                body.has("networks")
                		? com.rennerio.scadaops.kernel.Roles.networks(body.path("networks"))
                		: null,
                body.has("entryPoints")
                		? com.rennerio.scadaops.kernel.Roles.entryPoints(body.path("entryPoints"))
                		: null);
        audit(invocation, "Zone changed", "zone", z.name(), id.toString());
        return zone(z);
    }

    /** A zone in use needs explicit confirmation to delete. */
    public ObjectNode deleteZone(Invocation invocation, UUID id, boolean confirm) {
        backend.authorizeHost(invocation, ROLES_EDIT);
        // Only people count as usage here, unlike role deletion, which also counts dependent roles
        // and outside references.
        var z = store().snapshot().zones().get(id);
        if (z == null) {
            throw new Failure(Failure.Code.NOT_FOUND, "No such zone");
        }
        java.util.List<String> people = store().zoneUsage(id);
        ObjectNode out = WireJson.object();
        ArrayNode p = out.putArray("people");
        people.forEach(p::add);
        // A zone with no people is deleted at once whatever confirm says; the people list is part
        // of both answers.
        if (!people.isEmpty() && !confirm) {
            out.put("deleted", false);
            return out;
        }
        store().deleteZone(id);
        audit(invocation, "Zone deleted", "zone", z.name(), id.toString());
        out.put("deleted", true);
        return out;
    }

    // Effective permissions.

    /**
     * Everything one user can actually do, each line carrying the zones of the
     * assignment it came from and the chain of roles that granted it.
     */
    public ObjectNode effective(Invocation invocation, UUID user) {
        // Requires roles.read only, with no users.read fallback as in requireRead.
        backend.authorizeHost(invocation, ROLES_READ);
        UserDirectory.User u = backend.user(user)
        		.orElseThrow(() -> new Failure(Failure.Code.NOT_FOUND, "User not found"));
        var snapshot = store().snapshot();

        ObjectNode out = WireJson.object();
        out.put("user", u.id().toString());
        out.put("username", u.username());
        out.put("enabled", u.enabled());
        ArrayNode list = out.putArray("permissions");
        boolean everything = false;
        // Each assignment is walked on its own, so a permission reachable through two assignments
        // is listed twice, each time with that assignment's zones and route.
        for (var a : u.roles()) {
            var zones = zoneNames(a.zones(), snapshot);
            for (var step : paths(a.role(), snapshot.roles())) {
                var r = step.role();
                if (r.everything()) {
                    everything = true;
                    ObjectNode n = list.addObject();
                    n.put("permission", "*");
                    n.put("label", "Every permission");
                    n.put("area", "Everything");
                    n.set("scope", com.rennerio.scadaops.kernel.Roles.scopeJson(
                    		com.rennerio.scadaops.kernel.Roles.Scope.ALL));
                    n.set("via", strings(step.via()));
                    n.set("zones", strings(zones));
                }
                for (var g : r.grants()) {
                    // Grants for permissions absent from the catalog still appear, labelled with
                    // their ID and an empty area.
                    var p = store().catalog().get(g.permission().toString());
                    ObjectNode n = list.addObject();
                    n.put("permission", g.permission().toString());
                    n.put("label", p == null ? g.permission().toString() : p.label());
                    n.put("area", p == null ? "" : p.area());
                    n.set("scope", com.rennerio.scadaops.kernel.Roles.scopeJson(g.scope()));
                    n.set("via", strings(step.via()));
                    n.set("zones", strings(zones));
                }
            }
        }
        out.put("everything", everything);
        return out;
    }

    /** One reachable role and the route by which it is reached from the assigned one. */
    private record Step(Roles.Role role, java.util.List<String> via) {}

    /**
     * Breadth-first walk over includes from the assigned role. A role is marked seen when it is
     * dequeued, so each role appears once, with its shortest route, and include cycles end.
     * Includes missing from the map are skipped, and an unknown start gives an empty list.
     * Example: A includes B and C, and B includes C; the output is A [A], B [A,B], C [A,C], and
     * the later C [A,B,C] is dropped.
     */
    private static java.util.List<Step> paths(UUID start,
    		Map<UUID, com.rennerio.scadaops.kernel.Roles.Role> roles) {
        var out = new java.util.ArrayList<Step>();
        var seen = new java.util.HashSet<UUID>();
        var todo = new java.util.ArrayDeque<Step>();
        var first = roles.get(start);
        if (first == null) {
            return out;
        }
        todo.add(new Step(first, java.util.List.of(first.name())));
        while (!todo.isEmpty()) {
            var s = todo.poll();
            if (!seen.add(s.role().id())) {
                continue;
            }
            out.add(s);
            for (var inc : s.role().includes()) {
                var r = roles.get(inc);
                if (r == null) {
                    continue;
                }
                var via = new java.util.ArrayList<>(s.via());
                via.add(r.name());
                todo.add(new Step(r, via));
            }
        }
        return out;
    }

    /**
     * Zones no longer in the snapshot show as "a deleted zone". The names are sorted in natural
     * order, so the same zones always print the same way.
     */
    private static java.util.List<String> zoneNames(java.util.Set<UUID> zones,
    		AccessStore.Snapshot snapshot) {
        var out = new java.util.ArrayList<String>();
        for (var z : zones) {
            var zone = snapshot.zones().get(z);
            out.add(zone == null ? "a deleted zone" : zone.name());
        }
        out.sort(null);
        return out;
    }

    private static com.fasterxml.jackson.databind.node.ArrayNode strings(java.util.List<String> values) {
        var a = com.rennerio.scadaops.kernel.http.WireJson.array();
        values.forEach(a::add);
        return a;
    }

    // "Who can".

    /**
     * Who holds a permission on a resource or a tag path.
     * A resource answers from the grants' scopes; a tag path additionally
     * narrows the holders to those holding one of the roles its access rules admit.
     *
     * <p>Zones are not checked: each answer only lists the zones of the
     * assignment it came through.
     */
    public ArrayNode whoCan(Invocation invocation,
    		String permission,
    		UUID resource,
    		UUID provider,
    		String path) {
        backend.authorizeHost(invocation, ROLES_READ);
        // The permission is resolved once through the catalog, and its ID is what each role's
        // grants are compared against.
        var p = store().catalog().require(permission);
        var snapshot = store().snapshot();

        // A tag path narrows the holders to those holding a role that admits it;
        // the admitting roles are looked up once rather than per holder.
        java.util.Set<String> tagRoles = null;
        if (provider != null && path != null) {
            // Looked up only when both provider and path are given; otherwise no tag filtering
            // applies.
            tagRoles = backend.tagRolesFor(provider, path, p.id());
        }

        ArrayNode out = WireJson.array();
        for (var h : store().holders()) {
            // Every way this person holds the permission here: a direct grant
            // and an inherited one are both listed.
            java.util.Map<String, ObjectNode> found = new java.util.LinkedHashMap<>();

            for (var a : h.assignments()) {
                for (var step : paths(a.role(), snapshot.roles())) {
                    var r = step.role();
                    com.rennerio.scadaops.kernel.Roles.Scope scope = null;
                    // An all-powerful role covers everything. Otherwise, if several grants name
                    // the permission, the scope of the last one in the list is used.
                    if (r.everything()) {
                        scope = com.rennerio.scadaops.kernel.Roles.Scope.ALL;
                    } else {
                        for (var rg : r.grants()) {
                            if (rg.permission().equals(p.id())) {
                                scope = rg.scope();
                            }
                        }
                    }
                    if (scope == null || !covers(scope, resource, provider, path)) {
                        continue;
                    }
                    ObjectNode n = WireJson.object();
                    n.set("via", strings(step.via()));
                    n.set("zones", strings(zoneNames(a.zones(), snapshot)));
                    n.put("scoped", !scope.all());
                    // The key joins the route with the assignment's zone set, for example
                    // "Ops>Viewer" then "@" and the zones; putIfAbsent keeps the first entry for a
                    // repeated route and zone set.
                    found.putIfAbsent(String.join(">", step.via()) + "@" + a.zones(), n);
                }
            }
            if (found.isEmpty()) {
                continue;
            }

            // A null or empty admitting set leaves holders unfiltered; otherwise the person must
            // hold at least one of the listed roles.
            if (tagRoles != null && !tagRoles.isEmpty()) {
                boolean admitted = false;
                java.util.Set<UUID> held = snapshot.heldRoles(h.assignments());
                for (var r : tagRoles) {
                    try {
                        if (held.contains(UUID.fromString(r))) {
                            admitted = true;
                        }
                    } catch (IllegalArgumentException ignored) {
                        // A role that is not a UUID admits no one: not an error.
                    }
                }
                if (!admitted) {
                    continue;
                }
            }

            ObjectNode n = out.addObject();
            n.put("user", h.id().toString());
            n.put("username", h.username());
            n.put("enabled", h.enabled());
            ArrayNode ways = n.putArray("through");
            found.values().forEach(ways::add);
        }
        return out;
    }

    /**
     * A resource takes precedence, so the path is not consulted when one is given. A path check
     * needs both provider and path. For example, a grant scoped to one resource, asked about
     * another resource, returns false.
     */
    static boolean covers(com.rennerio.scadaops.kernel.Roles.Scope scope,
    		UUID resource, UUID provider, String path) {
        if (scope.all()) {
            return true;
        }
        if (resource != null) {
            return scope.resources().contains(resource);
        }
        if (provider != null && path != null) {
            for (var t : scope.paths()) {
                if (t.covers(provider, path)) {
                    return true;
                }
            }
            return false;
        }
        // A scoped grant asked about without a resource or path: held somewhere, so yes.
        return true;
    }
}
