/*
 * Decides which stored project resources are listed and opened as applications, and encodes them
 * for the wire. The private list pages through every non-retired project head, sorts the heads by
 * resource id, gives each slug to the first project that claims it, and then filters through a
 * caller-supplied predicate. The public list and forDisplay differ only in that predicate. admits,
 * require and admitsView apply role lists from the project or view body, with EDITOR always
 * passing. find and checkAddresses resolve and guard the slug and former-address namespace that
 * list builds.
 */
package com.rennerio.scadaops.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.ResourceRevision;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

/**
 * Which projects open here as applications, and under which address.
 *
 * <p>An application opens at {@code /app/<slug>}. Any number of projects may carry the same slug; the first in id
 * order keeps it and the others are listed without one.
 */
public final class ProjectApps {
    /** The one role that may configure every application here. */
    public static final String EDITOR = "#resources.edit";

    /** Roles admitted to every application, disabled or role-gated. */
    static final Set<String> ALWAYS = Set.of(EDITOR);

    private ProjectApps() { }

    /**
     * The project's own role list; editors, and everyone when the list is missing or empty, are admitted.
     */
    public static boolean admits(JsonNode projectBody, Set<String> roleNames) {
        // The editor check comes first, so an editor passes even a role list that omits them.
        for (var role : roleNames) if (ALWAYS.contains(role)) return true;
        var roles = projectBody.path("app").path("roles");
        // A missing app.roles, a non-array value and an empty array all admit everyone.
        if (!roles.isArray() || roles.isEmpty()) return true;
        // Elements are compared by asText, so a numeric element 5 matches a role named "5".
        for (var role : roles) if (roleNames.contains(role.asText())) return true;
        return false;
    }

    /**
     * Denies disabled projects to everyone but editors, and projects whose role list excludes the caller.
     *
     * @throws Failure when the project may not be opened.
     */
    public static void require(JsonNode projectBody, Set<String> roleNames) {
        boolean configures = roleNames.stream().anyMatch(ALWAYS::contains);
        // A missing enabled field counts as true.
        if (!projectBody.path("enabled").asBoolean(true) && !configures)
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                "This application is disabled");
        // Editors cleared the disabled check above, and admits returns true for them as well.
        if (!admits(projectBody, roleNames))
            throw new Failure(Failure.Code.PERMISSION_DENIED,
                "Your role may not open this application");
    }

    /**
     * A view's own role list; editors, and everyone when the list is missing or empty, are admitted.
     */
    public static boolean admitsView(JsonNode viewBody, Set<String> roleNames) {
        // Same rules as admits, but the roles are read from the view body itself rather than from
        // app.roles.
        for (var role : roleNames) if (ALWAYS.contains(role)) return true;
        var roles = viewBody.path("roles");
        if (!roles.isArray() || roles.isEmpty()) return true;
        for (var role : roles) if (roleNames.contains(role.asText())) return true;
        return false;
    }

    /**
     * Removes from every chain entry the views the roles may not see, always keeping {@code alwaysView}.
     */
    public static ObjectNode withoutHiddenViews(ObjectNode runtime, Set<String> roleNames, UUID alwaysView) {
        // When alwaysView is null, kept is null, which asText("") never equals, so no view is
        // exempt.
        String kept = alwaysView == null ? null : alwaysView.toString();
        // Mutates runtime in place and returns the same instance; entries whose views are not an
        // array are skipped.
        for (var entry : runtime.path("chain")) {
            var views = entry.path("views");
            if (!views.isArray()) continue;
            var it = views.elements();
            while (it.hasNext()) {
                var view = it.next();
                // The exempt view stays even when its own roles exclude the caller.
                if (view.path("resourceId").asText("").equals(kept)) continue;
                if (!admitsView(view.path("body"), roleNames)) it.remove();
            }
        }
        return runtime;
    }

    /**
     * One listed project: its id, its address (null when unset or held by another project), its body, and the
     * addresses it kept from before.
     */
    public record App(UUID projectId, String slug, JsonNode body, List<String> former) {
        /**
         * Null becomes an empty list, and the list is copied so later changes to the caller's list
         * do not show here.
         */
        public App { former = former == null ? List.of() : List.copyOf(former); }
        public App(UUID projectId, String slug, JsonNode body) { this(projectId, slug, body, List.of()); }
    }

    /** Every enabled application the caller may open; a project whose slug collides is listed without one. */
    public static List<App> list(ResourceAdministration administration, Invocation invocation, Set<String> roleNames) {
        return list(administration, invocation, roleNames, false);
    }

    /**
     * With {@code disabledToo}, editors also see disabled applications.
     */
    public static List<App> list(ResourceAdministration administration, Invocation invocation, Set<String> roleNames, boolean disabledToo) {
        // disabledToo alone shows nothing extra; the caller must also hold EDITOR.
        boolean edits = disabledToo && roleNames.stream().anyMatch(ALWAYS::contains);
        return list(administration, invocation, (id, body)
                -> admits(body, roleNames) && (body.path("enabled").asBoolean(true) || edits));
    }

    /**
     * The project with this id, only while it is enabled; role lists are not consulted.
     */
    public static Optional<App> forDisplay(ResourceAdministration administration, Invocation invocation, UUID projectId) {
        // Slugs are still assigned over all projects, so the returned App has a null slug when a
        // project with a lower id holds the same slug.
        return list(administration, invocation, (id, body)
                -> id.equals(projectId) && body.path("enabled").asBoolean(true)).stream().findFirst();
    }

    private static List<App> list(ResourceAdministration administration, Invocation invocation, BiPredicate<UUID, JsonNode> admitted) {
        List<ResourceRevision> heads = new ArrayList<>();
        UUID after = null;
        for (;;) {
            // Fetches pages of up to 1,000, each starting after the last resource id of the
            // previous page.
            var page = administration.list(invocation, ProjectBundles.PROJECT, null, after, 1_000);
            for (var p : page) if (!p.revision().retired()) heads.add(p.revision());
            // A full page means more may follow: 2,500 projects take three calls returning 1,000,
            // 1,000 and 500.
            if (page.size() < 1_000) break;
            // The cursor is the last entry of the page even when that entry is retired, because
            // retired revisions are dropped only from heads.
            after = page.getLast().revision().content().resourceId();
        }
        // Sorting by id makes slug ownership independent of page order; UUID comparison orders by
        // the signed high bits, then the signed low bits.
        heads.sort(Comparator.comparing(h -> h.content().resourceId()));
        var owners = new HashMap<String, UUID>();
        var apps = new ArrayList<App>();
        for (var head : heads) {
            var body = CanonicalJson.object(head.content().bodyJson());
            var id = head.content().resourceId();
            var slug = body.path("app").path("slug").asText(null);
            // Ownership is settled before the predicate runs: if projects a < b share "plant" and
            // a is disabled or hidden from the caller, b is still listed with a null slug and a is
            // absent.
            if (slug != null && owners.putIfAbsent(slug, id) != null) slug = null;
            if (admitted.test(id, body)) apps.add(new App(id, slug, body, formerOf(body)));
        }
        // Final order is by lower-cased label; List.sort is stable, so equal labels keep id order.
        apps.sort(Comparator.comparing(a -> label(a.body()).toLowerCase(Locale.ROOT)));
        return apps;
    }

    /** Resolves an address to an application: current slugs first, then project ids, then former addresses. */
    public static Optional<App> find(List<App> apps, String key) {
        // Slug matches are case-sensitive and id matches are not; former addresses come last, so a
        // current slug wins over another application's former address.
        for (var a : apps) if (key.equals(a.slug())) return Optional.of(a);
        for (var a : apps) if (key.equalsIgnoreCase(a.projectId().toString())) return Optional.of(a);
        for (var a : apps) if (a.former().contains(key)) return Optional.of(a);
        return Optional.empty();
    }

    static List<String> formerOf(JsonNode body) {
        var out = new ArrayList<String>();
        // Text elements are taken; a missing former yields an empty list.
        for (var f : body.path("app").path("former")) if (f.isTextual()) out.add(f.asText());
        return out;
    }

    /** Rejects a project whose current or former addresses another project already holds. */
    public static void checkAddresses(UUID projectId, JsonNode body, Map<UUID, JsonNode> others) {
        // Maps each address held by another project to a phrase naming its holder, used in the
        // error message.
        var claimed = new HashMap<String, String>();
        for (var other : others.entrySet()) {
            // Skips the project itself, so re-saving it with its own addresses passes.
            if (other.getKey().equals(projectId)) continue;
            var name = label(other.getValue());
            var slug = other.getValue().path("app").path("slug").asText(null);
            // putIfAbsent keeps the first phrase in the map's iteration order when two other
            // projects claim the same address.
            if (slug != null) claimed.putIfAbsent(slug, "the address of the application " + name);
            for (var former : formerOf(other.getValue())) claimed.putIfAbsent(former, "an address the application " + name + " kept from before");
        }
        var mine = new ArrayList<String>();
        var slug = body.path("app").path("slug").asText(null);
        if (slug != null) mine.add(slug);
        mine.addAll(formerOf(body));
        // Only collisions with other projects are checked; an address repeated within this body
        // passes.
        for (var address : mine) {
            var owner = claimed.get(address);
            // For example, a slug "plant" held by an application labelled Boiler fails with
            // "/app/plant is the address of the application Boiler, and two applications cannot
            // share an address".
            if (owner != null) throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                "/app/" + address + " is " + owner + ", and two applications cannot share an address");
        }
    }

    /**
     * Falls back from app.header.title to title to name, and finally to "", skipping blank values
     * at the first two steps.
     */
    static String label(JsonNode body) {
        var header = body.path("app").path("header").path("title").asText("");
        if (!header.isBlank()) return header;
        var title = body.path("title").asText("");
        return title.isBlank() ? body.path("name").asText("") : title;
    }

    /**
     * Encodes one application for the wire; brand fields that are not set are sent as null.
     */
    public static ObjectNode encode(App app) {
        ObjectNode node = WireJson.object();
        node.put("projectId", app.projectId().toString());
        // The slug is null when unset or when another project owns it.
        if (app.slug() == null) node.putNull("slug"); else node.put("slug", app.slug());
        node.put("name", app.body().path("name").asText(""));
        node.put("title", label(app.body()));
        var description = app.body().path("description").asText(null);
        if (description == null) node.putNull("description"); else node.put("description", description);
        // theme defaults to "system" and hidden to false when absent.
        node.put("theme", app.body().path("theme").asText("system"));
        node.put("hidden", app.body().path("app").path("hidden").asBoolean(false));
        var brand = app.body().path("app").path("brand");
        ObjectNode b = node.putObject("brand");
        for (var key : List.of("shortName", "themeColor", "backgroundColor", "titleTemplate")) {
            // Non-text values are sent as null, the same as unset ones.
            if (brand.path(key).isTextual()) b.put(key, brand.path(key).asText());
            else b.putNull(key);
        }
        // icon is sent only as a boolean saying whether a text icon is present; its value is not
        // encoded.
        b.put("icon", brand.path("icon").isTextual());
        return node;
    }

    /**
     * Keeps the order of the given list.
     */
    public static ArrayNode encode(List<App> apps) {
        ArrayNode array = WireJson.array();
        for (var a : apps) array.add(encode(a));
        return array;
    }
}
