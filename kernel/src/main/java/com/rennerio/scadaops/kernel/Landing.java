/*
 * Holds the validated landing configuration and answers two questions after sign-in: which
 * application path a user is sent to, and whether the account is confined to the applications.
 * parse turns the stored JSON into this immutable record, rejecting any unknown key or malformed
 * value with an INVALID_CONFIGURATION Failure, and toJson writes back a shape that parse accepts
 * again. At sign-in, targetsFor orders the matching role targets before the fallback. pathFor then
 * takes the first target whose application is installed and builds its /app/ path, and
 * applicationsOnly checks the user and role lists.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Where a user lands after signing in. Pure values — the resolution
 * against the installed apps lives beside them, {@link ProjectApps}.
 *
 * <p>A target names an <em>application</em> ({@link ProjectApps.App})
 * and optionally a page inside it: {@code page == null} is the
 * application's landing page, anything else a sub-page. The kernel
 * touches neither: it redirects, the application renders.
 *
 * <p>The <em>fallback</em> is where everybody not listed in a role
 * target lands. An account holding one of the applications-only roles —
 * or named among the users — is confined to the applications.
 */
public record Landing(Landing.Target fallback, List<Landing.RoleTarget> byRole, Set<UUID> onlyRoles,
        Set<String> onlyUsers) {

    /** The system-settings key the landing targets are stored under. */
    public static final String SETTINGS = "landing";

    /** A role's own landing target. */
    public record RoleTarget(UUID role, Target target) {
    }

    /** Nothing configured. */
    public static final Landing NONE = new Landing(null, List.of(), Set.of(), Set.of());

    /** Field caps: settings, not an inventory. */
    public static final int MAX_ROLES = 100;

    public static final int MAX_USERS = 500;

    /**
     * Copies the collections into immutable ones, so the record cannot be changed through the
     * caller's collections, and null collections or elements are rejected. Only fallback may be
     * null. Set.copyOf keeps no insertion order, and toJson sorts for that reason.
     */
    public Landing {
        byRole = List.copyOf(byRole);
        onlyRoles = Set.copyOf(onlyRoles);
        onlyUsers = Set.copyOf(onlyUsers);
    }

    /**
     * Reads the landing settings, strictly: every field is validated on
     * write, so what is saved is what lands — no legacy shapes, no
     * repair. Anything but an object is rejected.
     */
    public static Landing parse(JsonNode json) {
        if (json == null || !json.isObject()) {
            throw invalid("The landing settings are an object");
        }
        // Unknown top-level keys are rejected rather than ignored, so a misspelt key such as
        // "defaults" fails instead of silently losing its value.
        var fields = json.fieldNames();
        while (fields.hasNext()) {
            var name = fields.next();
            if (!Set.of("default", "roles", "applicationsOnly").contains(name)) {
                throw invalid("'" + name + "' is no landing setting");
            }
        }
        // A missing or null default leaves fallback null, so an account with no matching role
        // target gets no landing from here.
        var fallback = target(json.path("default"), "default");
        var byRole = new ArrayList<RoleTarget>();
        var roles = json.path("roles");
        if (!roles.isMissingNode() && !roles.isNull()) {
            if (!roles.isArray()) {
                throw invalid("roles is a list of {role, app, page?}");
            }
            // The cap counts entries before any is parsed, so 101 entries fail even if some of
            // them are invalid anyway.
            if (roles.size() > MAX_ROLES) {
                throw invalid("roles holds at most " + MAX_ROLES + " roles");
            }
            // Duplicates are detected on the parsed UUID, so the same id written once in upper
            // case and once in lower case counts as listed twice.
            var seen = new HashSet<UUID>();
            int i = 0;
            for (var r : roles) {
                var where = "roles[" + i++ + "]";
                if (!r.isObject()) {
                    throw invalid(where + " is {role, app, page?}");
                }
                // A missing role reads as an empty string and fails UUID parsing, so every entry
                // must name a role.
                var role = role(r.path("role").asText(""), where + ".role");
                if (!seen.add(role)) {
                    throw invalid(where + ": a role is listed twice");
                }
                // target accepts only app and page, so role is removed from a deep copy, which
                // also leaves the input node unchanged.
                var copy = r.deepCopy();
                ((ObjectNode) copy).remove("role");
                var t = target(copy, where);
                if (t != null) {
                    byRole.add(new RoleTarget(role, t));
                }
            }
        }
        // Duplicates collapse silently in these linked sets, unlike in the roles list. User names
        // collapse only when they match exactly, although applicationsOnly compares them ignoring
        // case.
        var onlyRoles = new LinkedHashSet<UUID>();
        var onlyUsers = new LinkedHashSet<String>();
        var only = json.path("applicationsOnly");
        if (!only.isMissingNode() && !only.isNull()) {
            if (!only.isObject()) {
                throw invalid("applicationsOnly is {roles, users}");
            }
            // As with roles, the caps count raw entries, duplicates included.
            var roleList = list(only.path("roles"), "applicationsOnly.roles");
            if (roleList.size() > MAX_ROLES) {
                throw invalid("applicationsOnly.roles holds at most " + MAX_ROLES + " roles");
            }
            for (var r : roleList) {
                onlyRoles.add(role(r.asText(""), "applicationsOnly.roles"));
            }
            var userList = list(only.path("users"), "applicationsOnly.users");
            if (userList.size() > MAX_USERS) {
                throw invalid("applicationsOnly.users holds at most " + MAX_USERS + " names");
            }
            for (var u : userList) {
                // Names are stripped before the length check, so "  ops  " is stored as "ops" and
                // a whitespace-only name is rejected.
                var name = u.asText("").strip();
                if (name.isEmpty() || name.length() > 128) {
                    throw invalid("applicationsOnly.users are user names of 1 to 128 characters");
                }
                onlyUsers.add(name);
            }
        }
        return new Landing(fallback, byRole, onlyRoles, onlyUsers);
    }

    private static JsonNode list(JsonNode node, String where) {
        // An absent or null list is treated as empty rather than as an error.
        if (node.isMissingNode() || node.isNull()) {
            return WireJson.array();
        }
        if (!node.isArray()) {
            throw invalid(where + " is a list");
        }
        return node;
    }

    private static UUID role(String id, String where) {
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            throw invalid(where + ": '" + id + "' is no role id");
        }
    }

    public record Target(String app, String page) {
    }

    /** The valid shapes: an address slug or project id; optional page path. */
    static final Pattern APP = Pattern.compile(
            "[a-z0-9][a-z0-9-]{0,62}|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /**
     * A page is one to eight segments of 1 to 64 characters, joined by single slashes, with no ?,
     * #, backslash or control character. For example, lines/3/overview matches, while a//b fails
     * because a segment cannot be empty.
     */
    static final Pattern PAGE =
            Pattern.compile("[^/?#\\\\\\p{Cntrl}]{1,64}(/[^/?#\\\\\\p{Cntrl}]{1,64}){0,7}");

    /** Absent/{@code null} → {@code null}. */
    private static Target target(JsonNode node, String where) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        if (!node.isObject()) {
            throw invalid(where + " is {app, page?}");
        }
        var fields = node.fieldNames();
        while (fields.hasNext()) {
            var name = fields.next();
            if (!Set.of("app", "page").contains(name)) {
                throw invalid(where + ": '" + name + "' is no part of a landing");
            }
        }
        // A missing app reads as an empty string and fails the pattern, so app is required.
        // Surrounding spaces are stripped first.
        var app = node.path("app").asText("").strip();
        if (!APP.matcher(app).matches()) {
            throw invalid(where + ".app is an application's address or project id");
        }
        // A page that is absent, null or not a string counts as no page. Leading and trailing
        // slashes are trimmed, so "/lines/3/" becomes "lines/3".
        var page = node.path("page").isTextual()
                ? node.path("page").asText().strip().replaceAll("^/+|/+$", "") : "";
        if (!page.isEmpty()) {
            if (!PAGE.matcher(page).matches()) {
                throw invalid(where + ".page is a page of the application (segments joined by /, no ? # or \\)");
            }
            for (var segment : page.split("/")) {
                // Beyond what PAGE checks, this rejects segments made only of whitespace or only
                // of dots, such as . and ..
                if (segment.isBlank() || segment.matches("\\.+")) {
                    throw invalid(where + ".page has an empty segment or one of dots");
                }
            }
        }
        // Project ids are lowercased, so an upper-case UUID and its lower-case spelling are stored
        // alike; a slug is already lowercase and passes unchanged. An empty page becomes null,
        // which means the application's landing page.
        return new Target(app.toLowerCase(Locale.ROOT).matches("[0-9a-f-]{36}")
                ? app.toLowerCase(Locale.ROOT) : app, page.isEmpty() ? null : page);
    }

    /** The stored shape — {@code default} may be null. */
    public ObjectNode toJson() {
        // Every key is always written, with null for an absent default or page and empty arrays
        // for the confinement lists. parse reads this shape back to an equal Landing.
        var node = WireJson.object();
        if (fallback == null) {
            node.putNull("default");
        } else {
            node.set("default", json(fallback));
        }
        var roles = node.putArray("roles");
        for (var r : byRole) {
            var item = json(r.target());
            // The role key goes in first and app and page are copied after it, giving {role, app,
            // page}.
            var withRole = WireJson.object();
            withRole.put("role", r.role().toString());
            withRole.setAll(item);
            roles.add(withRole);
        }
        var only = node.putObject("applicationsOnly");
        var rs = only.putArray("roles");
        // Sorting keeps the stored JSON stable regardless of set iteration order.
        onlyRoles.stream().map(UUID::toString).sorted().forEach(rs::add);
        var us = only.putArray("users");
        onlyUsers.stream().sorted().forEach(us::add);
        return node;
    }

    private static ObjectNode json(Target t) {
        var node = WireJson.object();
        node.put("app", t.app());
        if (t.page() == null) {
            node.putNull("page");
        } else {
            node.put("page", t.page());
        }
        return node;
    }

    /** A one-line description. */
    public String summary() {
        // For example, a fallback app plant with page lines/3, no role targets and one confined
        // user gives "default plant/lines/3; applications only: 0 roles, 1 users".
        var out = new StringBuilder("default ").append(fallback == null ? "none" : label(fallback));
        for (var r : byRole) {
            out.append(", role ").append(r.role()).append(' ').append(label(r.target()));
        }
        out.append("; applications only: ")
                .append(onlyRoles.size()).append(" roles, ").append(onlyUsers.size()).append(" users");
        return out.toString();
    }

    private static String label(Target t) {
        return t.app() + (t.page() == null ? "" : "/" + t.page());
    }

    /** The targets of the given roles in order, then the fallback. */
    List<Target> targetsFor(Set<String> roleIds) {
        // roleIds are matched against the lower-case string form of each UUID, so ids given in
        // upper case find no target. The order is that of the configured roles list, not of
        // roleIds, and the fallback, when set, always comes last.
        var out = new ArrayList<Target>();
        for (var r : byRole) {
            if (roleIds.contains(r.role().toString())) {
                out.add(r.target());
            }
        }
        if (fallback != null) {
            out.add(fallback);
        }
        return out;
    }

    /** The path of the first target whose application is installed. */
    public Optional<String> pathFor(Set<String> roleIds, List<ProjectApps.App> apps) {
        // Skips targets for which ProjectApps.find returns nothing, so a role target whose app is
        // absent falls through to the next target and finally to the fallback. The result is empty
        // when no target resolves.
        for (var t : targetsFor(roleIds)) {
            var app = ProjectApps.find(apps, t.app());
            if (app.isEmpty()) {
                continue;
            }
            // The path uses the found app's slug when it has one, else its project id, whichever
            // form the target named.
            var key = app.get().slug() != null ? app.get().slug() : app.get().projectId().toString();
            var path = new StringBuilder("/app/").append(key);
            if (t.page() != null) {
                for (var segment : t.page().split("/")) {
                    path.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
                }
            }
            return Optional.of(path.toString());
        }
        return Optional.empty();
    }

    /**
     * An account reached the applications list: is it confined to the
     * applications?
     */
    public boolean applicationsOnly(String username, Set<String> roleIds) {
        // User names match ignoring case. A null username skips the user list, and only the roles
        // decide.
        if (username != null && onlyUsers.stream().anyMatch(u -> u.equalsIgnoreCase(username))) {
            return true;
        }
        for (var r : onlyRoles) {
            // Role ids compare as lower-case UUID strings, as in targetsFor.
            if (roleIds.contains(r.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the Failure rather than throwing it, so each call site reads throw invalid(...) and
     * the compiler sees the branch end there.
     */
    private static Failure invalid(String message) {
        return new Failure(Failure.Code.INVALID_CONFIGURATION, message);
    }
}
