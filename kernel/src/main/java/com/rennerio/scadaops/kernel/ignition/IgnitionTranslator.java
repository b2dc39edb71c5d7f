/*
 * Translates an indexed Ignition export into a tag bundle, keeping a Notes record for every node.
 * translate builds a single-use instance: the constructor indexes the export and wires type
 * shapes, path resolution and UDT translation over the same index and namespace. run then
 * translates each entry in index order, prunes tags whose source owner was not imported, reports
 * every entry, and assembles the bundle. Index order matters because a node is imported only if
 * its parent folder already was. An error on any node sets the errors flag, which the tag import
 * turns into a dry run.
 */
package com.rennerio.scadaops.kernel.ignition;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.TagBundles;
import com.rennerio.scadaops.kernel.http.WireJson;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Turns an Ignition {@code tags.json} export into a tag bundle.
 *
 * <p>Every node of the export is accounted for ({@link Notes}): a mapped one
 * is written, a dropped one is named, a broken one is reported. Names are
 * checked against SCADAOps's own grammar before anything is written.
 */
final class IgnitionTranslator {

    private final IgnitionImportRequest request;
    private final IgnitionTarget.Namespace target;
    private final ImportIndex index;
    private final PathResolver resolver;
    private final UdtTranslator udts;

    /** One node's account: where it came from, where it went, or why not. */
    record Node(String path, String kind, Notes.Outcome outcome,
            List<String> notes, List<String> missing) {

        Node(String path, String kind, Notes.Outcome outcome, List<String> notes) {
            this(path, kind, outcome, notes, List.of());
        }
    }

    /** The bundle, every node's account, whether any node errored, and the event scripts. */
    record Translation(TagBundles.Bundle bundle, List<Node> nodes, boolean errors,
            List<TagEventScripts.Script> scripts) {

        Translation(TagBundles.Bundle bundle, List<Node> nodes, boolean errors) {
            this(bundle, nodes, errors, List.of());
        }
    }

    /**
     * Mutable state filled in by run; each instance runs once, so nothing is reset. The linked
     * maps keep bundle items in index order.
     */
    private final java.util.List<Node> nodes = new ArrayList<>();
    /**
     * Every entry gets its notes in translate, including refused ones, so report() and
     * dropDanglingReferences can look them up without a null check.
     */
    private final Map<UUID, Notes> notes = new LinkedHashMap<>();
    private final Map<UUID, TagBundles.Item> folders = new LinkedHashMap<>();
    private final Map<UUID, TagBundles.Item> instances = new LinkedHashMap<>();
    private final Map<UUID, TagBundles.Item> tags = new LinkedHashMap<>();
    private final List<TagBundles.Item> types = new ArrayList<>();
    private final List<TagEventScripts.Script> scripts = new ArrayList<>();
    /**
     * Set by add() during reporting, so it also counts errors added by dropDanglingReferences.
     */
    private boolean errors;

    private IgnitionTranslator(IgnitionImportRequest request,
            IgnitionTarget.Namespace target, IdSource ids) {
        this.request = request;
        this.target = target;
        // The index mints ids through ids; shapes, resolver and udts all share this one index and
        // namespace, and udts also uses the resolver.
        this.index = ImportIndex.of(request.export(), ids);
        TypeShapes shapes = new TypeShapes(index, target.types());
        this.resolver = new PathResolver(index, target, shapes);
        this.udts = new UdtTranslator(index, shapes, request, target, resolver);
    }

    static Translation translate(IgnitionImportRequest request, IgnitionTarget.Namespace target) {
        return translate(request, target, IdSource.RANDOM);
    }

    /** The ids of the translated nodes come from {@code ids}. */
    static Translation translate(
            IgnitionImportRequest request, IgnitionTarget.Namespace target, IdSource ids) {
        return new IgnitionTranslator(request, target, ids).run();
    }

    private Translation run() {
        // The first pass fills the item maps; reporting waits for a second pass because pruning
        // can still add errors to a tag's notes.
        for (ImportIndex.Entry entry : index.entries()) {
            translate(entry);
        }
        dropDanglingReferences();
        for (ImportIndex.Entry entry : index.entries()) {
            report(entry);
        }
        TagBundles.Bundle bundle = new TagBundles.Bundle(Instant.now(),
                request.providerId(), "", "", List.of(), List.copyOf(folders.values()),
                types, List.copyOf(instances.values()), List.copyOf(tags.values()), List.of());
        // The cap counts bundle items after pruning; event scripts are not counted. For example,
        // 1001 resources throws, before the engine is called.
        if (bundle.size() > 1000) {
            throw IgnitionImportRequest.invalid("The export holds " + bundle.size()
                    + " resources, more than 1000 in one import: export a smaller folder");
        }
        // Keep only the scripts whose tag is still part of the import.
        List<TagEventScripts.Script> kept = new ArrayList<>();
        // Pruning can remove a tag after its scripts were collected, so scripts are filtered
        // against the final tag map.
        for (TagEventScripts.Script script : scripts) {
            if (tags.containsKey(script.tagId())) {
                kept.add(script);
            }
        }
        return new Translation(bundle, nodes, errors, kept);
    }

    private void translate(ImportIndex.Entry entry) {
        Notes n = new Notes();
        notes.put(entry.id(), n);
        // Definitions are handled by udts, and their report reads udts notes instead of the notes
        // registered here.
        if (entry.kind() == ImportIndex.Kind.TYPE) {
            type(entry);
            return;
        }
        if (entry.kind() == ImportIndex.Kind.TYPE_FOLDER) {
            // Type folders never enter folders; their children are types or UNKNOWN entries, which
            // never reach parentImported.
            n.info("a folder of UDT definitions: its definitions become types named by their path");
            return;
        }
        if (entry.kind() == ImportIndex.Kind.UNKNOWN) {
            unknown(entry, n);
            return;
        }
        // The parent check short-circuits the name check, and a refused folder never enters
        // folders, so refusal cascades to everything beneath it.
        if (!parentImported(entry, n) || !named(entry, n)) {
            return;
        }
        switch (entry.kind()) {
            case FOLDER -> folder(entry, n);
            case TAG -> tag(entry, n);
            case INSTANCE -> instance(entry, n);
            default -> { }
        }
    }

    private void unknown(ImportIndex.Entry entry, Notes n) {
        String tagType = entry.json().path("tagType").asText("");
        // The message depends on where the record sits: a tag inside the definitions folder and a
        // truly unsupported type are told apart.
        if (entry.parent() != null && entry.parent().kind() == ImportIndex.Kind.TYPE_FOLDER) {
            n.refuse("tagType", "only UDT definitions are imported from " + ImportIndex.TYPES_FOLDER);
        } else {
            n.refuse("tagType", "the tag type " + tagType + " is not supported");
        }
    }

    private boolean parentImported(ImportIndex.Entry entry, Notes n) {
        // Root-level entries always pass; any other entry needs its parent already in folders,
        // which the index's parent-before-child order makes possible.
        if (entry.parent() == null || folders.containsKey(entry.parent().id())) {
            return true;
        }
        n.refuse("its folder " + entry.parent().pathText() + " is not imported");
        return false;
    }

    private boolean named(ImportIndex.Entry entry, Notes n) {
        if (validName(entry.name())) {
            return true;
        }
        n.refuse("name", "\"" + entry.name() + "\" is not a valid SCADAOps name");
        return false;
    }

    private UUID folderId(ImportIndex.Entry entry) {
        return entry.parent() == null ? null : entry.parent().id();
    }

    private void folder(ImportIndex.Entry entry, Notes n) {
        ObjectNode body = base(entry);
        UUID parent = folderId(entry);
        if (parent != null) {
            body.put("parentId", parent.toString());
        }
        body.put("name", entry.name());
        // A folder maps only its name and parent; any other properties are handed to reportUnused
        // on its notes.
        new Props(entry.json()).reportUnused(n);
        folders.put(entry.id(), new TagBundles.Item(entry.id(), body));
    }

    private void tag(ImportIndex.Entry entry, Notes n) {
        TagContext context = TagContext.tag(request, target, resolver, entry.folder());
        ObjectNode fields = TagTranslator.translate(new Props(entry.json()), context, n);
        // A tag refused during field translation is never stored and collects no scripts.
        if (n.refused()) {
            return;
        }
        ObjectNode body = base(entry);
        UUID folder = folderId(entry);
        if (folder != null) {
            body.put("folderId", folder.toString());
        }
        body.put("name", entry.name());
        // setAll runs last, so a translated field with the same key replaces providerId, folderId
        // or name.
        body.setAll(fields);
        tags.put(entry.id(), new TagBundles.Item(entry.id(), body));
        if (request.scriptProjectId() != null) {
            eventScripts(entry, n);
        }
    }

    /** Collect a tag's event scripts for the script project. */
    private void eventScripts(ImportIndex.Entry entry, Notes n) {
        // The script path joins the namespace's folder path and the export path: folder [Plant]
        // and entry [Line1, Speed] give Plant/Line1/Speed.
        java.util.List<String> placed = new ArrayList<>(target.folderPath());
        placed.addAll(entry.path());
        scripts.addAll(TagEventScripts.collect(entry.json().path("eventScripts"), entry.id(),
                request.scriptProjectId(), request.providerId(), entry.pathText(),
                String.join("/", placed), n));
    }

    private void instance(ImportIndex.Entry entry, Notes n) {
        // A null body or a refusal keeps the instance out, and pruning then drops tags whose
        // source belongs to it.
        ObjectNode body = udts.instance(entry, folderId(entry), n);
        if (body != null && !n.refused()) {
            instances.put(entry.id(), new TagBundles.Item(entry.id(), body));
        }
    }

    private void type(ImportIndex.Entry entry) {
        // The definition is found by identity with this entry; if a later definition with the same
        // type path replaced it in the map, there is no match and nothing is added.
        for (ImportIndex.Type type : index.types().values()) {
            if (type.entry() != entry) {
                continue;
            }
            ObjectNode body = udts.type(type.typePath()).body();
            if (body != null && !udts.notes(type.typePath()).refused()) {
                types.add(new TagBundles.Item(entry.id(), body));
            }
        }
    }

    private ObjectNode base(ImportIndex.Entry entry) {
        ObjectNode body = WireJson.object();
        body.put("providerId", request.providerId().toString());
        return body;
    }

    /**
     * Drop, until none is left, every tag whose source tag belongs to a tag
     * or instance that is not part of the import, and report it as an error.
     */
    private void dropDanglingReferences() {
        // Repeats until a pass removes nothing: if C sources B and B sources a missing instance, a
        // pass that reaches C before B keeps C and drops B, and the next pass drops C.
        boolean changed = true;
        while (changed) {
            changed = false;
            // The loop iterates over a copy, so removing from tags inside it is allowed.
            for (Map.Entry<UUID, TagBundles.Item> entry : List.copyOf(tags.entrySet())) {
                // A null owner means the source is not a node of the import, and the tag is kept.
                UUID owner = resolver.owner(sourceSignal(entry.getValue().body()));
                if (owner != null && !tags.containsKey(owner) && !instances.containsKey(owner)) {
                    notes.get(entry.getKey())
                            .error("sourceTagPath", "its source tag is not imported");
                    tags.remove(entry.getKey());
                    changed = true;
                }
            }
        }
    }

    private static UUID sourceSignal(JsonNode body) {
        JsonNode source = body.path("source");
        // targetId is preferred; sourceId is used only when targetId yields no id.
        UUID target = AdministrationTarget.uuid(source.path("targetId"));
        return target != null ? target : AdministrationTarget.uuid(source.path("sourceId"));
    }

    private void report(ImportIndex.Entry entry) {
        if (entry.kind() == ImportIndex.Kind.TYPE) {
            reportType(entry);
            return;
        }
        // Every non-type entry has notes from translate, so the lookup never yields null.
        add(entry.pathText(), kind(entry.kind()), notes.get(entry.id()));
    }

    private void reportType(ImportIndex.Entry entry) {
        for (ImportIndex.Type type : index.types().values()) {
            if (type.entry() != entry) {
                continue;
            }
            // A definition yields one TYPE line, then one MEMBER line for each of its members.
            add(entry.pathText(), "TYPE", udts.notes(type.typePath()));
            for (UdtTranslator.MemberNode member : udts.members(type.typePath())) {
                add(member.path(), "MEMBER", member.notes());
            }
        }
    }

    private void add(String path, String kind, Notes n) {
        if (n.error()) {
            errors = true;
        }
        nodes.add(new Node(path, kind, n.outcome(), n.lines(), n.missing()));
    }

    private static String kind(ImportIndex.Kind kind) {
        return switch (kind) {
            // Type folders are reported as ordinary folders.
            case FOLDER, TYPE_FOLDER -> "FOLDER";
            case TAG -> "TAG";
            case INSTANCE -> "INSTANCE";
            case TYPE -> "TYPE";
            case UNKNOWN -> "UNKNOWN";
        };
    }

    /**
     * True when {@code name} is a valid SCADAOps name: non-empty, at most 128
     * characters, no surrounding whitespace, no {@code /}, {@code {}, {@code }}
     * and no control characters.
     */
    static boolean validName(String name) {
        // Length counts UTF-16 units: 128 passes and 129 fails.
        if (name == null || name.isEmpty() || name.length() > 128) {
            return false;
        }
        // Leading or trailing whitespace fails: " Pump" is refused, while "Pump 1" passes.
        if (!name.equals(name.strip())) {
            return false;
        }
        Set<Character> forbidden = new HashSet<>(List.of('/', '{', '}'));
        for (char c : name.toCharArray()) {
            // Character.isISOControl covers U+0000 to U+001F and U+007F to U+009F.
            if (forbidden.contains(c) || Character.isISOControl(c)) {
                return false;
            }
        }
        return true;
    }
}
