/*
 * Holds the rules for roles, zones and grants as pure functions and immutable records. Incoming
 * JSON is checked and turned into records by the codec methods. The inheritance methods walk role
 * includes to expand an assignment into grants that carry its zones. The containment methods then
 * decide whether an actor's own grants are at least as broad as a configuration they try to give.
 * Zones are matched against a request's origin by entry point and by address prefix. Only the
 * static JSON mapper is shared.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.NamespacedId;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The pure rules of roles and zones. No database, no framework, so every rule can be
 * exercised without one.
 *
 * A role is named permissions for parts of the system, never whole modules.
 * Cycles between roles are refused, never silently repaired.
 */
public final class Roles {
    private Roles() {}

    /** The JSON codec. */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Upper bounds on what configuration may hold; half of MAX_ZONES also caps the networks one
     * zone may list, giving 100.
     */
    public static final int MAX_ROLES = 1000;
    public static final int MAX_ZONES = 200;
    public static final int MAX_GRANTS = 500;
    public static final int MAX_INCLUDES = 50;
    public static final int MAX_ITEMS = 1000;

    /** How a request entered. The browser surface and the API-key surface stand apart. */
    public enum EntryPoint { BROWSER, API_KEY }

    /** Where a request came from: where the connection sat and how it entered. */
    public record Origin(InetAddress address, EntryPoint entry) {
        public Origin { Objects.requireNonNull(entry); }

        /**
         * Only text made of hex digits, colons and dots reaches getByName, so a host name is never
         * looked up. Anything else, or text that fails to parse, leaves the address null, and a
         * null address fails every zone that lists networks.
         */
        public static Origin of(String address, EntryPoint entry) {
            InetAddress at = null;
            if (address != null && address.matches("[0-9a-fA-F:.]+")) {
                try { at = InetAddress.getByName(address); } catch (UnknownHostException ignored) {}
            }
            return new Origin(at, entry);
        }
    }

    /** What a grant may touch: everything, or chosen items. */
    public record Scope(boolean all, Set<UUID> resources, List<IdentityDirectory.TagPath> paths) {
        /**
         * Both collections are copied into immutable ones, so a scope cannot change after it is
         * built. A scope marked all that also lists items is refused, which keeps the two forms
         * apart.
         */
        public Scope {
            resources = resources == null ? Set.of() : Set.copyOf(resources);
            paths = paths == null ? List.of() : List.copyOf(paths);
            if (all && (!resources.isEmpty() || !paths.isEmpty()))
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A scope is everything or chosen items");
        }

        public static final Scope ALL = new Scope(true, Set.of(), List.of());

        /** No items and not everything. */
        boolean empty() { return !all && resources.isEmpty() && paths.isEmpty(); }

        /** Whether this scope reaches everything the other does. */
        boolean covers(Scope other) {
            // Resources must be a subset of this scope's resources. Each of the other's paths must
            // be covered by at least one path here, through TagPath.covers. A scope that is not
            // all never covers one that is.
            if (all) return true;
            if (other.all) return false;
            if (!resources.containsAll(other.resources)) return false;
            for (IdentityDirectory.TagPath p : other.paths)
                if (paths.stream().noneMatch(q -> q.covers(p))) return false;
            return true;
        }
    }

    /** A permission with its scope, as a role gives it. */
    public record RoleGrant(NamespacedId permission, Scope scope) {
        public RoleGrant {
            Objects.requireNonNull(permission);
            scope = scope == null ? Scope.ALL : scope;
        }
    }

    /**
     * A named set of access for parts of the system, never whole modules. It may
     * include other roles, whose grants it gains with its own.
     */
    public record Role(UUID id, String name, String description, boolean protectedRole,
                       boolean everything, List<RoleGrant> grants, Set<UUID> includes, long revision) {
        /**
         * A null description becomes empty and null collections become empty immutable ones, so
         * later code never checks for null.
         */
        public Role {
            Objects.requireNonNull(id);
            name = Objects.requireNonNull(name);
            description = description == null ? "" : description;
            grants = grants == null ? List.of() : List.copyOf(grants);
            includes = includes == null ? Set.of() : Set.copyOf(includes);
        }
    }

    /**
     * Where access may be used: networks and the way the request entered. A zone
     * with neither narrows nothing; one with both needs both to hold.
     */
    public record Zone(UUID id, String name, String description, List<String> networks,
                       Set<EntryPoint> entryPoints, long revision) {
        public Zone {
            Objects.requireNonNull(id);
            name = Objects.requireNonNull(name);
            description = description == null ? "" : description;
            networks = networks == null ? List.of() : List.copyOf(networks);
            entryPoints = entryPoints == null ? Set.of() : Set.copyOf(entryPoints);
        }

        /** Whether an origin falls inside this zone. */
        public boolean contains(Origin origin) {
            if (origin == null) return false;
            if (!entryPoints.isEmpty() && !entryPoints.contains(origin.entry())) return false;
            if (networks.isEmpty()) return true;
            if (origin.address() == null) return false;
            for (String n : networks) if (inNetwork(origin.address(), n)) return true;
            return false;
        }
    }

    /** A role held in chosen zones; empty zones means everywhere. */
    public record Assignment(UUID role, Set<UUID> zones) {
        /**
         * An empty zone set means the role holds everywhere, not nowhere.
         */
        public Assignment { Objects.requireNonNull(role); zones = zones == null ? Set.of() : Set.copyOf(zones); }
    }

    // ---- Validation ----

    static String name(String name, String what) {
        // The length limit is counted after stripping, so surrounding whitespace does not count.
        // Characters below 0x20 and DEL are refused, and the stripped text is returned.
        if (name == null || name.isBlank() || name.strip().length() > 64)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, what + " name must be 1 to 64 characters");
        String n = name.strip();
        if (!n.chars().allMatch(c -> c >= 0x20 && c != 0x7f))
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, what + " name has a control character");
        return n;
    }

    /** A description may have line feeds, but no other control characters. */
    static String description(String text) {
        if (text == null) return "";
        // The 512 limit is counted on the raw text before stripping. Tabs and carriage returns
        // count as control characters and are refused; only line feeds pass.
        if (text.length() > 512 || !text.chars().allMatch(c -> c >= 0x20 || c == '\n'))
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "The description is at most 512 characters");
        return text.strip();
    }

    /** The key names are compared by, ignoring case. */
    static String nameKey(String name) {
        return name.strip().toLowerCase(Locale.ROOT);
    }

    // ---- Networks ----

    /** A network address and prefix, or a single address, as written. Names are never resolved. */
    static String network(String text) {
        if (text == null || text.isBlank() || text.length() > 64)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A network is an address or address/prefix");
        String t = text.strip();
        String[] parts = t.split("/", -1);
        if (parts.length > 2) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid network " + t);
        InetAddress base = literal(parts[0]);
        // The prefix range comes from the parsed address length: 0 to 32 for v4 and 0 to 128 for
        // v6.
        int max = base.getAddress().length * 8;
        int prefix = max;
        if (parts.length == 2) {
            try { prefix = Integer.parseInt(parts[1]); }
            catch (NumberFormatException bad) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid prefix in " + t); }
            if (prefix < 0 || prefix > max)
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid prefix in " + t);
        }
        return base.getHostAddress() + "/" + prefix;
    }

    /** A literal address; text that looks like a name is refused. */
    private static InetAddress literal(String text) {
        // The character check comes first so that getByName only parses literal text and never
        // performs a name lookup.
        if (!text.matches("[0-9a-fA-F:.]+") || (!text.contains(":") && !text.matches("[0-9.]+")))
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A network is an address, not a name");
        try { return InetAddress.getByName(text); }
        catch (UnknownHostException bad) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid address " + text); }
    }

    /** Whether an address is inside a network given as address/prefix. */
    static boolean inNetwork(InetAddress address, String network) {
        // Expects the address/prefix text that network() writes. A base that does not parse makes
        // the network match nothing rather than throw.
        String[] parts = network.split("/", -1);
        InetAddress base;
        try { base = literal(parts[0]); }
        catch (Failure bad) { return false; }
        byte[] a = address.getAddress();
        byte[] b = base.getAddress();
        // A v4 address met on a dual stack arrives as a v6 mapped one; a v4 network
        // must reach it.
        if (a.length == 16 && b.length == 4 && mapped(a)) a = Arrays.copyOfRange(a, 12, 16);
        // A v4 address and a v6 network, or the reverse, never match.
        if (a.length != b.length) return false;
        int prefix = parts.length == 2 ? Integer.parseInt(parts[1]) : b.length * 8;
        // The mask is the top prefix bits set. For a v4 /24, (2^32 - 1) shifted right 8 then left
        // 8 gives 0xFFFFFF00. A /0 gives a zero mask, so every address of that family matches.
        BigInteger mask = prefix == 0 ? BigInteger.ZERO :
                BigInteger.ONE.shiftLeft(b.length * 8).subtract(BigInteger.ONE)
                        .shiftRight(b.length * 8 - prefix).shiftLeft(b.length * 8 - prefix);
        // BigInteger(1, bytes) reads the bytes as an unsigned number, so high bytes such as 0xff
        // do not turn negative and spoil the comparison.
        return new BigInteger(1, a).and(mask).equals(new BigInteger(1, b).and(mask));
    }

    private static boolean mapped(byte[] a) {
        // A v4-mapped v6 address has ten zero bytes followed by two 0xff bytes.
        for (int i = 0; i < 10; i++) if (a[i] != 0) return false;
        return a[10] == (byte) 0xff && a[11] == (byte) 0xff;
    }

    // ---- Inheritance ----

    /** Every role a role reaches, itself first, cycles cut short. */
    static List<Role> closure(UUID start, Map<UUID, Role> roles) {
        // A breadth-first walk. The seen set stops both cycles and roles reached twice, so each
        // role appears once. Ids with no role in the map are skipped without failing. The start
        // role comes first when it exists; the order among includes follows iteration of each
        // includes set.
        List<Role> out = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        Deque<UUID> todo = new ArrayDeque<>();
        todo.add(start);
        while (!todo.isEmpty()) {
            UUID id = todo.poll();
            if (!seen.add(id)) continue;
            Role role = roles.get(id);
            if (role == null) continue;
            out.add(role);
            todo.addAll(role.includes());
        }
        return out;
    }

    /** Including a role must not reach back to the including one; such an include is refused. */
    static void requireNoCycle(UUID role, Set<UUID> includes, Map<UUID, Role> roles) {
        // Checks a proposed change before it is stored. A copy of the map has the role's includes
        // replaced by the proposed ones, and the walk then starts from each included role.
        // Example: A already includes B and B proposes to include A. The walk from A reaches B
        // through A's includes, so the change is refused. The other fields of the replacement role
        // serve only the walk.
        if (includes.contains(role))
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A role cannot include itself");
        Map<UUID, Role> with = new HashMap<>(roles);
        Role current = with.get(role);
        with.put(role, new Role(role, current == null ? "" : current.name(), "", false, false, List.of(), includes, 1));
        for (UUID included : includes)
            for (Role r : closure(included, with))
                if (r.id().equals(role))
                    throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                            "Including " + nameOf(included, roles) + " would make " + nameOf(role, roles) + " include itself");
    }

    private static String nameOf(UUID id, Map<UUID, Role> roles) {
        Role r = roles.get(id);
        return r == null ? "a role that is gone" : r.name();
    }

    /** The grants a role held in zones gives, over its closure, each carrying those zones. */
    static Set<IdentityDirectory.Grant> grants(UUID role, Set<UUID> zones, Map<UUID, Role> roles, UUID via) {
        // Every role in the closure adds its grants, each carrying the assignment's zones and the
        // same via. A role marked everything adds one everything grant besides its listed ones.
        // The linked set drops equal grants and keeps first-seen order.
        Set<IdentityDirectory.Grant> out = new LinkedHashSet<>();
        for (Role r : closure(role, roles)) {
            if (r.everything()) out.add(IdentityDirectory.Grant.everything(zones, via));
            for (RoleGrant g : r.grants()) out.add(grant(g, zones, via));
        }
        return out;
    }

    static IdentityDirectory.Grant grant(RoleGrant g, Set<UUID> zones, UUID via) {
        // A scope over everything is written with empty resources and paths and the all flag set,
        // so covers() decides on the flag alone.
        String module = module(g.permission());
        return new IdentityDirectory.Grant(module, g.permission(),
                g.scope().all() ? Set.of() : g.scope().resources(), g.scope().all(),
                g.scope().all() ? List.of() : g.scope().paths(), zones, false, via);
    }

    /** The module that declares a permission. */
    static String module(NamespacedId permission) {
        // Permissions in the gateway's own namespace belong to the gateway module. Any other
        // permission belongs to the text before its first slash, so "vendor.mod/thing.read" maps
        // to "vendor.mod".
        String s = permission.toString();
        if (s.startsWith("com.rennerio.scadaops/")) return "com.rennerio.scadaops.gateway";
        return s.substring(0, s.indexOf('/'));
    }

    /** Everything a set of assignments hands out. */
    static Set<IdentityDirectory.Grant> grants(Collection<Assignment> assignments, Map<UUID, Role> roles) {
        Set<IdentityDirectory.Grant> out = new LinkedHashSet<>();
        // The assigned role is passed as via, so grants gained through included roles still point
        // back to the assignment that gave them.
        for (Assignment a : assignments) out.addAll(grants(a.role(), a.zones(), roles, a.role()));
        return out;
    }

    /** Which roles a set of assignments holds, the includes expanded. */
    static Set<UUID> heldRoles(Collection<Assignment> assignments, Map<UUID, Role> roles) {
        Set<UUID> out = new LinkedHashSet<>();
        // Roles reached through several assignments are listed once, in first-seen order.
        for (Assignment a : assignments)
            for (Role r : closure(a.role(), roles)) out.add(r.id());
        return out;
    }

    // ---- Containment ----

    /** Whether one grant covers another: at least as broad, and in no smaller zone. */
    static boolean covers(IdentityDirectory.Grant holder, IdentityDirectory.Grant target) {
        // Only an everything holder covers an everything target. Any other holder must name the
        // same module and permission.
        if (target.everything() && !holder.everything()) return false;
        if (!holder.everything() && (!holder.moduleId().equals(target.moduleId())
                || !holder.permission().equals(target.permission()))) return false;
        // A zone on either side narrows the grant and the holder's reach alike, so
        // only a holder everywhere can give a grant that is.
        if (!holder.zones().isEmpty() && (target.zones().isEmpty() || !holder.zones().containsAll(target.zones())))
            return false;
        // From here only breadth is compared: a holder on all resources covers any matching
        // target, and a target on all resources needs such a holder.
        if (holder.everything() || holder.allResources()) return true;
        if (target.allResources() || target.everything()) return false;
        if (!holder.resources().containsAll(target.resources())) return false;
        for (IdentityDirectory.TagPath p : target.paths())
            if (holder.paths().stream().noneMatch(q -> q.covers(p))) return false;
        return true;
    }

    /** The target grants a holder set does not cover. Empty means holding may give it. */
    static List<IdentityDirectory.Grant> uncovered(Collection<IdentityDirectory.Grant> holder,
                                                   Collection<IdentityDirectory.Grant> target) {
        // Each target must be covered by a single holder grant, since coverage is not combined
        // across grants. A holder with one grant on R1 and another on R2 does not cover a target
        // on {R1, R2}.
        List<IdentityDirectory.Grant> out = new ArrayList<>();
        for (IdentityDirectory.Grant t : target)
            if (holder.stream().noneMatch(h -> covers(h, t))) out.add(t);
        return out;
    }

    /** Refuses a configuration the actor is not themselves contained within, naming what exceeds them. */
    static void requireCovered(Collection<IdentityDirectory.Grant> holder,
                               Collection<IdentityDirectory.Grant> target,
                               PermissionCatalog catalog, String doing) {
        // The names go into a linked set, so two missing grants with the same label are named
        // once, in the order found.
        List<IdentityDirectory.Grant> missing = uncovered(holder, target);
        if (missing.isEmpty()) return;
        Set<String> names = new LinkedHashSet<>();
        for (IdentityDirectory.Grant g : missing) names.add(describe(g, catalog));
        throw new Failure(Failure.Code.PERMISSION_DENIED,
                "You cannot " + doing + ": it gives " + String.join(", ", names)
                        + ", which you do not hold yourself as widely");
    }

    /** A grant as a human would name it, for the refusal that names what exceeds them. */
    static String describe(IdentityDirectory.Grant g, PermissionCatalog catalog) {
        // A permission missing from the catalog is named by its raw id, so the refusal can still
        // be built.
        if (g.everything()) return "every permission";
        PermissionCatalog.Permission p = catalog.get(g.permission().toString());
        String label = p == null ? g.permission().toString() : p.label();
        if (!g.allResources()) label += " (on chosen items)";
        if (!g.zones().isEmpty()) label += " (in some zones)";
        return label;
    }

    // ---- Managing access ----

    /** Permissions on the users and on the access around them. */
    public static final NamespacedId USERS_EDIT = new NamespacedId("com.rennerio.scadaops/users.edit");
    public static final NamespacedId ROLES_EDIT = new NamespacedId("com.rennerio.scadaops/roles.edit");

    /** Managing access for real: every permission, or users and roles on all resources. */
    static boolean managesAccess(Collection<IdentityDirectory.Grant> grants) {
        // The two permissions may come from separate grants, and each must be on all resources. A
        // single everything grant is enough on its own.
        boolean users = false, roles = false;
        for (IdentityDirectory.Grant g : grants) {
            if (g.everything()) return true;
            if (!g.allResources()) continue;
            if (g.is("com.rennerio.scadaops.gateway", USERS_EDIT)) users = true;
            if (g.is("com.rennerio.scadaops.gateway", ROLES_EDIT)) roles = true;
        }
        return users && roles;
    }

    // ---- Codecs ----

    public static ArrayNode assignmentsJson(Collection<Assignment> assignments) {
        // Zone ids are sorted so the same assignment always writes the same JSON; assignments keep
        // the order they are given.
        ArrayNode out = JSON.createArrayNode();
        for (Assignment a : assignments) {
            ObjectNode n = out.addObject();
            n.put("role", a.role().toString());
            ArrayNode z = n.putArray("zones");
            a.zones().stream().map(UUID::toString).sorted().forEach(z::add);
        }
        return out;
    }

    /** Stored assignments. A bad row is a loud failure, not an empty role set. */
    static List<Assignment> assignments(String json) {
        // Blank storage means no assignments. Text that is not JSON fails as UNAVAILABLE rather
        // than reading as an empty role set.
        if (json == null || json.isBlank()) return List.of();
        try { return assignments(JSON.readTree(json)); }
        catch (JsonProcessingException bad) {
            throw new Failure(Failure.Code.UNAVAILABLE, "Stored role assignments are not readable");
        }
    }

    /**
     * Each entry is either a bare role id string or an object with a role and optional zones. A
     * role given twice is refused. The count is checked after each insert, so the 51st distinct
     * role fails.
     */
    public static List<Assignment> assignments(JsonNode node) {
        if (node == null || node.isNull()) return List.of();
        if (!node.isArray()) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "roles must be a list");
        Map<UUID, Assignment> out = new LinkedHashMap<>();
        for (JsonNode n : node) {
            UUID role;
            Set<UUID> zones = new LinkedHashSet<>();
            if (n.isTextual()) {
                role = uuid(n.asText(), "role");
            } else {
                if (!n.isObject()) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A role is given by its id");
                // A missing role field gives null text, which uuid() turns into an invalid-id
                // failure.
                role = uuid(n.path("role").asText(null), "role");
                JsonNode z = n.path("zones");
                if (!z.isMissingNode() && !z.isNull()) {
                    if (!z.isArray()) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "zones must be a list");
                    for (JsonNode zone : z) zones.add(uuid(zone.asText(null), "zone"));
                }
            }
            if (out.containsKey(role)) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "A role is given twice");
            out.put(role, new Assignment(role, zones));
            if (out.size() > MAX_INCLUDES) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most " + MAX_INCLUDES + " roles");
        }
        return List.copyOf(out.values());
    }

    /**
     * RuntimeException covers both null text and malformed text, so either becomes the same
     * configuration failure.
     */
    public static UUID uuid(String text, String what) {
        try { return UUID.fromString(text); }
        catch (RuntimeException bad) { throw new Failure(Failure.Code.INVALID_CONFIGURATION, "Invalid " + what + " id"); }
    }

    static ArrayNode grantsJson(Collection<RoleGrant> grants) {
        ArrayNode out = JSON.createArrayNode();
        for (RoleGrant g : grants) {
            ObjectNode n = out.addObject();
            n.put("permission", g.permission().toString());
            n.set("scope", scopeJson(g.scope()));
        }
        return out;
    }

    /**
     * Resource ids are sorted for stable output; paths keep their stored order.
     */
    static ObjectNode scopeJson(Scope s) {
        ObjectNode n = JSON.createObjectNode();
        n.put("all", s.all());
        ArrayNode r = n.putArray("resources");
        s.resources().stream().map(UUID::toString).sorted().forEach(r::add);
        ArrayNode p = n.putArray("paths");
        for (IdentityDirectory.TagPath t : s.paths()) {
            ObjectNode o = p.addObject();
            o.put("provider", t.provider().toString());
            o.put("folder", t.folder());
        }
        return n;
    }

    /**
     * Permissions by namespaced id, each with its scope. A permission must be known
     * to the catalog, and a scope that covers nothing is rejected. At most one grant
     * per permission.
     */
    static List<RoleGrant> grants(JsonNode node, PermissionCatalog catalog) {
        // The size limit is checked on the raw list before any entry is parsed.
        if (node == null || node.isNull() || node.isMissingNode()) return List.of();
        if (!node.isArray()) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "permissions must be a list");
        if (node.size() > MAX_GRANTS) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most " + MAX_GRANTS + " permissions");
        Map<NamespacedId, RoleGrant> out = new LinkedHashMap<>();
        for (JsonNode n : node) {
            // A string entry names the permission directly and gets a scope over everything. An
            // object entry names it in its permission field and may carry a scope.
            String name = n.isTextual() ? n.asText() : n.path("permission").asText(null);
            PermissionCatalog.Permission p = catalog.get(name);
            if (p == null) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "No permission " + name);
            Scope scope = n.isObject() ? scope(n.path("scope"), p) : Scope.ALL;
            // Duplicates are keyed by the catalog's id for the permission, and put returns the
            // earlier grant when the key repeats, which triggers the refusal.
            if (out.put(p.id(), new RoleGrant(p.id(), scope)) != null)
                throw new Failure(Failure.Code.INVALID_CONFIGURATION, p.label() + " is given twice");
        }
        return List.copyOf(out.values());
    }

    static Scope scope(JsonNode n, PermissionCatalog.Permission p) {
        // A scope with all set to true returns everything and ignores any items listed beside it.
        // A missing resources or paths field iterates as empty.
        if (n == null || n.isMissingNode() || n.isNull() || n.path("all").asBoolean(false)) return Scope.ALL;
        Set<UUID> resources = new LinkedHashSet<>();
        List<IdentityDirectory.TagPath> paths = new ArrayList<>();
        for (JsonNode r : n.path("resources")) resources.add(uuid(r.asText(null), "resource"));
        for (JsonNode t : n.path("paths")) try {
            paths.add(new IdentityDirectory.TagPath(uuid(t.path("provider").asText(null), "provider"),
                    t.path("folder").asText("")));
        } catch (IllegalArgumentException bad) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, bad.getMessage());
        }
        // Resources and paths share one limit of MAX_ITEMS.
        if (resources.size() + paths.size() > MAX_ITEMS)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most " + MAX_ITEMS + " items in a scope");
        // Paths fit only tag permissions, chosen items only resource permissions.
        if (!paths.isEmpty() && p.scope() != PermissionCatalog.Scope.TAGS)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    p.label() + " cannot be limited to tag providers or folders");
        if (!resources.isEmpty() && p.scope() != PermissionCatalog.Scope.RESOURCES)
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, p.label() + " cannot be limited to chosen items");
        // A scope that is not everything yet lists no items would grant nothing, so it is refused.
        // For example {"all": false} alone.
        Scope s = new Scope(false, resources, paths);
        if (s.empty())
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    p.label() + " is limited to nothing: choose items, or give it on everything");
        return s;
    }

    /** Networks as given. Order is kept, duplicates collapse, and the list is bounded. */
    static List<String> networks(JsonNode node) {
        List<String> out = new ArrayList<>();
        if (node == null || node.isNull() || node.isMissingNode()) return out;
        if (!node.isArray()) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "networks must be a list");
        for (JsonNode n : node) {
            String net = network(n.asText(null));
            if (!out.contains(net)) out.add(net);
        }
        if (out.size() > MAX_ZONES / 2) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "At most 100 networks");
        return out;
    }

    static Set<EntryPoint> entryPoints(JsonNode node) {
        // Enum.valueOf matches the exact constant name, so "browser" in lower case is refused. An
        // empty list narrows nothing in Zone.contains.
        Set<EntryPoint> out = EnumSet.noneOf(EntryPoint.class);
        if (node == null || node.isNull() || node.isMissingNode()) return out;
        if (!node.isArray()) throw new Failure(Failure.Code.INVALID_CONFIGURATION, "entryPoints must be a list");
        for (JsonNode n : node) try {
            out.add(EntryPoint.valueOf(n.asText()));
        } catch (IllegalArgumentException bad) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION, "An entry point is BROWSER or API_KEY");
        }
        return out;
    }
}
