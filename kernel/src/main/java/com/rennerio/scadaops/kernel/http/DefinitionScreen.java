/*
 * Builds a per-caller screen from the tag providers the caller can list and a tag-security reader,
 * then rewrites definition JSON or text so that names of tags the caller may not read are
 * replaced. Each pass collects distinct candidate strings from the answer and any extra sources:
 * whole texts, quoted and braced names, and object keys. It refuses once the candidate cap is
 * reached, then asks the reader which candidates name denied tags, by id or by provider and path.
 * The denied names are substituted longest first. An absent catalog fails the read rather than
 * returning unscreened text.
 */
package com.rennerio.scadaops.kernel.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.rennerio.scadaops.kernel.FeatureBackend;
import com.rennerio.scadaops.kernel.ResourceStore;
import com.rennerio.scadaops.kernel.TagReadSecurity;
import com.rennerio.scadaops.kernel.WebBackend;
import com.rennerio.scadaops.sdk.Failure;
import com.rennerio.scadaops.sdk.Invocation;
import com.rennerio.scadaops.sdk.NamespacedId;
import com.rennerio.scadaops.sdk.ResourceWrite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces the names of tags the caller may not read in definition text with
 * {@link #HIDDEN}. A caller who may edit resources is not screened:
 * {@link #forCaller} returns {@code null} for them.
 *
 * <p>Candidates are whole texts, quoted names and braced names. Each is checked
 * against the caller's denied tags, as an id when it is UUID-shaped, otherwise as
 * a {@code [provider]path} or as a bare path under every provider.</p>
 */
final class DefinitionScreen {

    /** The resource types whose definitions are screened. */
    static final Set<NamespacedId> TYPES = Set.of(
            new NamespacedId("com.rennerio.scadaops.pipelines/pipeline"),
            new NamespacedId("com.rennerio.scadaops.workflows/chart"),
            new NamespacedId("com.rennerio.scadaops.scripts/script"),
            new NamespacedId("com.rennerio.scadaops.views/projectRelease"),
            new NamespacedId("com.rennerio.scadaops.views/publishSnapshot"),
            new NamespacedId("com.rennerio.scadaops.views/libraryRelease"),
            new NamespacedId("com.rennerio.scadaops.reports/report"),
            new NamespacedId("com.rennerio.scadaops.views/view"),
            new NamespacedId("com.rennerio.scadaops.tags/type"),
            new NamespacedId("com.rennerio.scadaops.tags/instance"));

    static final NamespacedId VIEW = new NamespacedId("com.rennerio.scadaops.views/view");

    /** A copy that skips UUID-shaped candidates and checks paths only. */
    DefinitionScreen pathsOnly() {
        // The copy shares the reader and the provider list, and only screenIds differs.
        // UUID-shaped candidates are then skipped in hidden(), so they are neither checked nor
        // replaced.
        DefinitionScreen copy = new DefinitionScreen(reader, providers);
        copy.screenIds = false;
        return copy;
    }

    /** One tag provider, by name and id. */
    record Provider(String name, UUID id) {}

    /** Quoted and braced names in a text, and a {@code [provider]path} reference. */
    private static final Pattern QUOTED = Pattern.compile("(['\"])([^'\"\\n\\r]{1,1024}?)\\1");
    /**
     * A braced name holds 1 to 1024 characters with no brace or line break. QUOTED above is lazy,
     * needs the same quote character to close, and forbids either quote character inside.
     */
    private static final Pattern BRACED = Pattern.compile("\\{([^{}\\n\\r]{1,1024})\\}");
    /**
     * Splits "[default]Area/Pump" into provider "default" and path "Area/Pump"; the provider part
     * ends at the first closing bracket.
     */
    private static final Pattern BRACKETED = Pattern.compile("^\\[([^\\]]+)\\](.+)$");

    /** Longest whole text or bare path checked, in characters. */
    static final int MAX_PATH = 1024;

    /** Most candidates collected from one document; reaching it refuses the read. */
    static final int MAX_CANDIDATES = 50_000;

    /** Refusal for a document with too many candidates to check. */
    static final String TOO_MANY = "This holds too many names to check for tags hidden from you: an engineer or an administrator can open it";

    /**
     * True unless pathsOnly() cleared it on a fresh copy.
     */
    private boolean screenIds = true;

    private final TagReadSecurity.Reader reader;
    private final List<Provider> providers;

    DefinitionScreen(TagReadSecurity.Reader reader, Map<String, UUID> providers) {
        this(reader, list(providers));
    }

    private DefinitionScreen(TagReadSecurity.Reader reader, List<Provider> providers) {
        this.reader = reader;
        // List.copyOf keeps the map's iteration order in an unmodifiable list.
        this.providers = List.copyOf(providers);
    }

    private static List<Provider> list(Map<String, UUID> providers) {
        List<Provider> out = new ArrayList<>();
        providers.forEach((name, id) -> out.add(new Provider(name, id)));
        return out;
    }

    /**
     * The screen for this caller, or {@code null} when the caller may edit resources.
     */
    static DefinitionScreen forCaller(WebBackend backend, Invocation invocation) {
        // Callers get null for an editor and must read it as "send unscreened".
        if (backend.features().editsResources(invocation)) {
            return null;
        }
        List<Provider> providers = new ArrayList<>();
        // Pages through tag providers 1000 at a time, each page starting after the last resource
        // id seen. A page shorter than 1000 ends the loop, so an exactly full final page costs one
        // more, empty request.
        UUID after = null;
        while (true) {
            List<ResourceStore.Listed> page = backend.resources().list(invocation,
                    FeatureBackend.TAG_PROVIDER, null, after, 1000);
            for (ResourceStore.Listed listed : page) {
                ResourceWrite content = listed.revision().content();
                String name = ResourceStore.name(content.bodyJson());
                // A provider with no readable name is known by its id text.
                providers.add(new Provider(name == null ? content.resourceId().toString() : name, content.resourceId()));
            }
            if (page.size() < 1000) {
                break;
            }
            after = page.getLast().revision().content().resourceId();
        }
        return new DefinitionScreen(backend.tagSecurity().reader(invocation), providers);
    }

    static boolean screened(NamespacedId type) {
        return TYPES.contains(type);
    }

    // --- values ------------------------------------------------------------

    /**
     * Replaces hidden names in {@code answer} in place, checking the names found in
     * it and in {@code sources}. Returns {@code true} when anything was replaced.
     */
    boolean screen(JsonNode answer, JsonNode... sources) {
        // The LinkedHashSet drops duplicates and keeps first-seen order, so the cap counts
        // distinct names.
        Set<String> candidates = new LinkedHashSet<>();
        // Sources only add candidates; just the answer is rewritten.
        collect(answer, candidates);
        for (JsonNode source : sources) {
            if (source != null) {
                collect(source, candidates);
            }
        }
        // collect() stops adding at the cap, and reaching it exactly throws PERMISSION_DENIED, so
        // a partly checked document is never returned.
        refuseBeyondCap(candidates);
        List<String> hidden = hidden(candidates);
        if (hidden.isEmpty()) {
            return false;
        }
        replace(answer, hidden);
        return true;
    }

    /**
     * {@code text} with hidden names replaced, checking the names found in it and
     * in {@code sources}.
     */
    String screenText(String text, JsonNode... sources) {
        if (text == null) {
            return null;
        }
        Set<String> candidates = new LinkedHashSet<>();
        candidates(text, candidates);
        for (JsonNode source : sources) {
            if (source != null) {
                collect(source, candidates);
            }
        }
        refuseBeyondCap(candidates);
        List<String> hidden = hidden(candidates);
        // Returns the very same String when nothing is hidden.
        return hidden.isEmpty() ? text : replaced(text, hidden);
    }

    private static void refuseBeyondCap(Set<String> candidates) {
        if (candidates.size() >= MAX_CANDIDATES) {
            throw new Failure(Failure.Code.PERMISSION_DENIED, TOO_MANY);
        }
    }

    private static void collect(JsonNode node, Set<String> out) {
        // Stops recursion early once the cap is reached.
        if (out.size() >= MAX_CANDIDATES) {
            return; // refused afterwards by refuseBeyondCap
        }
        if (node == null) {
            return;
        }
        if (node.isTextual()) {
            candidates(node.asText(), out);
        } else if (node.isObject()) {
            node.properties().forEach(e -> {
                // Keys are candidates too, because replace() also rewrites keys.
                candidates(e.getKey(), out);
                collect(e.getValue(), out);
            });
        } else if (node.isArray()) {
            for (JsonNode item : node) {
                collect(item, out);
            }
        }
    }

    /**
     * Adds the whole stripped text (when short and on one line) and every quoted or
     * braced name in it.
     */
    private static void candidates(String text, Set<String> out) {
        if (text == null || text.isBlank() || out.size() >= MAX_CANDIDATES) {
            return;
        }
        // For example, "  Area/Pump  " adds "Area/Pump". A multi-line script has a newline, so
        // only its quoted and braced parts are added.
        String whole = text.strip();
        if (whole.length() <= MAX_PATH && whole.indexOf('\n') < 0) {
            out.add(whole);
        }
        Matcher quoted = QUOTED.matcher(text);
        while (quoted.find() && out.size() < MAX_CANDIDATES) {
            // Groups are found in the unstripped text but stored stripped.
            out.add(quoted.group(2).strip());
        }
        Matcher braced = BRACED.matcher(text);
        while (braced.find() && out.size() < MAX_CANDIDATES) {
            out.add(braced.group(1).strip());
        }
    }

    /** Of these candidates, the ones naming a tag this caller may not read, longest first. */
    private List<String> hidden(Collection<String> candidates) {
        // Ids are gathered for one batched deniedKnown call. Paths are grouped by provider id and
        // then relative path, each keeping every candidate text that produced it, so one
        // deniedPaths call per provider covers them.
        Set<String> hidden = new HashSet<>();
        List<UUID> ids = new ArrayList<>();
        Map<UUID, List<String>> idText = new LinkedHashMap<>();
        Map<UUID, Map<String, List<String>>> byProvider = new LinkedHashMap<>();

        for (String candidate : candidates) {
            // A quoted blank such as ' ' strips to an empty candidate and is skipped here.
            if (candidate.isEmpty()) {
                continue;
            }
            // Only a 36-character text that parses as a UUID counts as an id, and such a text is
            // never also checked as a path.
            UUID id = uuid(candidate);
            // A copy from pathsOnly() checks no ids.
            if (id != null && !screenIds) {
                continue;
            }
            if (id != null) {
                ids.add(id);
                idText.computeIfAbsent(id, k -> new ArrayList<>()).add(candidate);
            } else {
                Matcher bracketed = BRACKETED.matcher(candidate);
                if (bracketed.matches()) {
                    // For example, "[Default]Area/Pump" matches a provider named "default" in any
                    // case, or one whose id equals the bracket text. It is then checked as
                    // "Area/Pump" under each match.
                    List<UUID> named = providers(bracketed.group(1).strip());
                    if (named.isEmpty()) {
                        // A provider this caller cannot name: hidden.
                        hidden.add(candidate);
                    }
                    for (UUID provider : named) {
                        add(byProvider, provider, relative(bracketed.group(2)), candidate);
                    }
                } else {
                    // A bare path is checked under every provider.
                    String relative = relative(candidate);
                    // For example, "/Area/Pump" is checked as "Area/Pump" under every provider.
                    // Bracketed paths are not length-capped at this point.
                    if (!relative.isEmpty() && relative.length() <= MAX_PATH) {
                        for (Provider provider : providers) {
                            add(byProvider, provider.id(), relative, candidate);
                        }
                    }
                }
            }
        }

        if (!ids.isEmpty()) {
            // Only denied ids come back, and idText maps each one to the candidate texts to hide.
            for (UUID denied : reader.deniedKnown(ids)) {
                hidden.addAll(idText.getOrDefault(denied, List.of()));
            }
        }
        byProvider.forEach((providerId, paths) -> {
            // Hide the texts that named a denied path, and the path itself.
            for (String path : reader.deniedPaths(providerId, paths.keySet())) {
                hidden.addAll(paths.get(path));
                // Hiding the relative path too means "Area/Pump" is replaced inside other texts
                // even when only "[default]Area/Pump" was a candidate.
                hidden.add(path);
            }
        });

        if (reader.catalogAbsent()) {
            // Without the catalog nothing can be shown screened.
            throw new Failure(Failure.Code.UNAVAILABLE,
                    "The tag catalog is not answering, so this cannot be shown with the tags your role may not read left out: try again in a moment");
        }
        hidden.remove(null);
        // Names shorter than two characters are dropped, so no single character is ever replaced
        // throughout a text.
        hidden.removeIf(h -> h.length() < 2);
        List<String> out = new ArrayList<>(hidden);
        // Longest first, so a longer name is replaced before a shorter one inside it.
        out.sort(Comparator.comparingInt(String::length).reversed().thenComparing(s -> s));
        return out;
    }

    /** The providers a reference names: by id, or by name case-insensitively. */
    private List<UUID> providers(String ref) {
        List<UUID> out = new ArrayList<>();
        // When ref is not a UUID, id is null and only the name can match; an id listed twice is
        // added once.
        UUID id = uuid(ref);
        for (Provider p : providers) {
            boolean named = p.id().equals(id) || p.name().equalsIgnoreCase(ref);
            if (named && !out.contains(p.id())) {
                out.add(p.id());
            }
        }
        return out;
    }

    private static void add(Map<UUID, Map<String, List<String>>> byProvider, UUID provider, String relative, String candidate) {
        byProvider.computeIfAbsent(provider, k -> new LinkedHashMap<>())
                .computeIfAbsent(relative, k -> new ArrayList<>())
                .add(candidate);
    }

    private static String relative(String path) {
        String p = path.strip();
        // Only leading slashes are removed; inner and trailing ones stay.
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static UUID uuid(String text) {
        // The length test sends most texts straight to null without attempting a parse.
        if (text.length() != 36) {
            return null; // not UUID-shaped
        }
        try {
            return UUID.fromString(text);
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    // --- replacement ---------------------------------------------------------

    /**
     * Replaces hidden names in object keys and text values, to any depth. Where a
     * text value in an object becomes {@link #HIDDEN}, the value fields beside it
     * are cleared.
     */
    private static void replace(JsonNode node, List<String> hidden) {
        if (node instanceof ObjectNode object) {
            // A key is a name too: {"Drive.Speed": …} would send the name.
            List<Map.Entry<String, JsonNode>> entries = new ArrayList<>(object.properties());
            boolean renamed = false;
            for (Map.Entry<String, JsonNode> e : entries) {
                if (!e.getKey().equals(replaced(e.getKey(), hidden))) {
                    renamed = true;
                }
            }
            if (renamed) {
                // The object is cleared and refilled only when some key changes, and refilling
                // keeps the original key order.
                object.removeAll();
                for (Map.Entry<String, JsonNode> e : entries) {
                    String key = replaced(e.getKey(), hidden);
                    // Replaced keys can collapse into the same text: number them.
                    String unique = key;
                    int n = 2;
                    while (object.has(unique)) {
                        // For example, two keys that both become HIDDEN end up as "a tag hidden
                        // from you" and "a tag hidden from you (2)".
                        unique = key + " (" + n++ + ")";
                    }
                    object.set(unique, e.getValue());
                }
            }

            boolean namedHidden = false;
            // Iterates a copy because set() replaces values during the loop.
            for (Map.Entry<String, JsonNode> e : new ArrayList<>(object.properties())) {
                JsonNode value = e.getValue();
                if (value.isTextual()) {
                    String text = replaced(value.asText(), hidden);
                    if (!text.equals(value.asText())) {
                        object.set(e.getKey(), TextNode.valueOf(text));
                        // Only a value that became HIDDEN as a whole marks the object; a name
                        // replaced inside a longer text clears nothing.
                        if (text.equals(HIDDEN)) {
                            namedHidden = true;
                        }
                    }
                } else {
                    replace(value, hidden);
                }
            }
            if (namedHidden) {
                // Clear the values that belong to the hidden tag.
                for (String key : List.of("value", "values", "previous", "oldValue", "newValue", "written")) {
                    if (object.has(key)) {
                        object.putNull(key);
                    }
                }
            }
        } else if (node instanceof ArrayNode array) {
            for (int i = 0; i < array.size(); i++) {
                JsonNode value = array.get(i);
                // Array items are replaced the same way, but values beside them are never cleared.
                if (value.isTextual()) {
                    String text = replaced(value.asText(), hidden);
                    if (!text.equals(value.asText())) {
                        array.set(i, TextNode.valueOf(text));
                    }
                } else {
                    replace(value, hidden);
                }
            }
        }
    }

    /** Stands in for a hidden name. */
    static final String HIDDEN = "a tag hidden from you";

    /**
     * {@code text} with every occurrence of a hidden name that is not part of a
     * longer path replaced; a text that is a hidden name as a whole becomes
     * {@link #HIDDEN}.
     */
    static String replaced(String text, List<String> hidden) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        String out = text;
        for (String h : hidden) {
            // When the whole (stripped) text equals a hidden name, the result is HIDDEN, even if
            // earlier names had already been replaced inside it.
            if (out.equals(h) || out.strip().equals(h)) {
                return HIDDEN;
            }
            int at = out.indexOf(h);
            if (at < 0) {
                continue;
            }
            // Only where the name is not part of a longer path.
            StringBuilder b = new StringBuilder();
            int end = 0;
            int from = 0;
            // Worked case: hidden "Pump" in "Pump and Pump2". At 0 the match ends before a space,
            // so it is replaced. At 9 it is followed by '2', so it is kept. The result is "a tag
            // hidden from you and Pump2".
            while (at >= 0) {
                end = at + h.length();
                if (bounded(out, at, end)) {
                    b.append(out, from, at).append(HIDDEN);
                    from = end;
                }
                // The search resumes at end, so overlapping occurrences are not considered.
                at = out.indexOf(h, end);
            }
            b.append(out.substring(from));
            out = b.toString();
        }
        return out;
    }

    private static boolean bounded(String text, int at, int end) {
        // Letters, digits, '/', '_', '-' and '.' join a path, so "Area/Pump" inside
        // "Area/Pump/Speed" is left alone because a '/' follows it.
        return (at == 0 || !pathChar(text.charAt(at - 1)))
                && (end == text.length() || !pathChar(text.charAt(end)));
    }

    private static boolean pathChar(char c) {
        return Character.isLetterOrDigit(c) || c == '/' || c == '_' || c == '-' || c == '.';
    }
}
