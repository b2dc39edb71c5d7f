/*
 * Loads a JSON catalog of feature families from the classpath and turns each entry into an
 * immutable Family record, keeping the parsed document so classify can copy its source, version
 * and statement into every result. classify calls familyOf for each imported node to pick one
 * primary family and records the node there with its own outcome. It then lets secondary add
 * PARTIAL copies to other families whose note prefixes match the node's notes. The result holds
 * per-family counts and items, plus an open list of every item that was not converted, and
 * markdown renders the same families as a table.
 */
package com.rennerio.scadaops.kernel.migration.inventory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.kernel.http.WireJson;
import com.rennerio.scadaops.kernel.ignition.SessionImports;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The Ignition feature families, loaded from {@code ignition-inventory.json}.
 *
 * <p>Each family declares its status, translator, oracle and known differences,
 * and how nodes are matched to it. {@link #classify} sorts imported nodes into
 * these families; a node no family claims goes to {@link #FALLBACK}.
 */
public final class IgnitionInventory {

    /**
     * Class.getResourceAsStream resolves a name without a leading slash relative to this class's
     * package, so the file must sit beside the class on the classpath.
     */
    static final String RESOURCE = "ignition-inventory.json";

    /** The family that keeps every item no other family claims. */
    static final String FALLBACK = "other-resources";

    /** One declared family. */
    public record Family(
            String id,
            String title,
            String status,
            String translator,
            String oracle,
            List<String> differences,
            List<String> kinds,
            List<String> paths,
            List<String> notes) {

        /**
         * List.copyOf makes each list unmodifiable and rejects a null list or null element with
         * NullPointerException; texts never yields nulls, so records built from the catalog pass.
         */
        public Family {
            differences = List.copyOf(differences);
            kinds = List.copyOf(kinds);
            paths = List.copyOf(paths);
            notes = List.copyOf(notes);
        }
    }

    /**
     * Kept whole because classify reads the top-level source, version and statement fields; json()
     * hands out deep copies so callers cannot change it.
     */
    private final JsonNode json;
    private final List<Family> families;

    private IgnitionInventory(JsonNode json) {
        this.json = Objects.requireNonNull(json);
        var loaded = new ArrayList<Family>();
        // path returns a missing node rather than null, so a catalog without a families array
        // loads with no families; declaration order is kept and decides which family wins in
        // familyOf.
        for (JsonNode node : json.path("families")) {
            loaded.add(family(node));
        }
        this.families = List.copyOf(loaded);
    }

    /** Loads the catalog from the classpath. */
    public static IgnitionInventory load() {
        // try-with-resources closes the stream even when parsing throws; a read or parse error
        // surfaces as UncheckedIOException.
        try (InputStream in = IgnitionInventory.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing " + RESOURCE);
            }
            return new IgnitionInventory(WireJson.MAPPER.readTree(in));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** A copy of the catalog document itself. */
    public JsonNode json() {
        return json.deepCopy();
    }

    public List<Family> families() {
        return families;
    }

    /**
     * Fields are read through path(), so an absent field gives a default value instead of an
     * exception; the three match lists come from a nested match object.
     */
    private static Family family(JsonNode node) {
        JsonNode match = node.path("match");
        return new Family(
                node.path("id").asText(),
                node.path("title").asText(),
                node.path("status").asText(),
                node.path("translator").asText(),
                node.path("oracle").asText(),
                texts(node.path("differences")),
                texts(match.path("kinds")),
                texts(match.path("paths")),
                texts(match.path("notes")));
    }

    private static List<String> texts(JsonNode array) {
        var out = new ArrayList<String>();
        for (JsonNode node : array) {
            out.add(node.asText());
        }
        return out;
    }

    /**
     * The family one node belongs to.
     */
    public Family familyOf(SessionImports.Node node) {
        // 1. A family matching by kind alone, without path prefixes.
        for (Family family : families) {
            // Order matters: a kind-only family beats any path prefix, and a prefix beats a family
            // that declares the kind alongside prefixes. Example: a node of kind k at path A/B
            // goes to family X declaring kinds [k] and no paths, even if family Y lists prefix A/.
            // The fallback is excluded here so its kinds cannot shadow a real family.
            if (family.kinds().contains(node.kind()) && family.paths().isEmpty()
                    && !family.id().equals(FALLBACK)) {
                return family;
            }
        }
        // 2. A family whose path prefix matches the node's path.
        for (Family family : families) {
            for (String prefix : family.paths()) {
                // Plain startsWith in declaration order; the first family with any matching prefix
                // wins whatever the node's kind, and this stage can also pick the fallback.
                if (node.path().startsWith(prefix)) {
                    return family;
                }
            }
        }
        // 3. Any family declaring the node's kind.
        for (Family family : families) {
            // Reached only when no kind-only family and no prefix matched; this catches families
            // that declare the kind but whose prefixes the path missed.
            if (family.kinds().contains(node.kind())) {
                return family;
            }
        }
        // 4. Everything else goes to the fallback family.
        return byId(FALLBACK);
    }

    private Family byId(String id) {
        for (Family family : families) {
            if (family.id().equals(id)) {
                return family;
            }
        }
        throw new IllegalStateException("No family " + id);
    }

    /**
     * Classifies every node into families: the outcome of each item and the
     * reasons that outcome carries.
     *
     * <p>A node is counted in its primary family, and as a partial item in every
     * other family whose note prefixes match one of its notes, so the family
     * summaries can add up to more than the item count.
     */
    public ObjectNode classify(List<SessionImports.Node> nodes) {
        // Seeding a list for every family, in catalog order, means buckets.get finds a list for
        // any family id and that families with no items still appear with zero counts.
        var buckets = new LinkedHashMap<String, List<ObjectNode>>();
        for (Family family : families) {
            buckets.put(family.id(), new ArrayList<>());
        }
        ArrayNode openItems = WireJson.array();

        for (SessionImports.Node node : nodes) {
            Family primary = familyOf(node);
            // The primary item carries the node's own outcome, and all of its notes as reasons
            // because null prefixes select every note.
            ObjectNode item = item(node, node.outcome(), reasons(node.notes(), null));
            buckets.get(primary.id()).add(item);
            if (!node.outcome().equals("CONVERTED")) {
                // A deep copy, so adding the family field leaves the bucketed item unchanged;
                // CONVERTED is the only outcome kept out of the open list.
                openItems.add(item.deepCopy().put("family", primary.id()));
            }
            // It skips the primary family, so a node never appears twice in one family.
            secondary(node, primary, buckets);
        }

        ObjectNode out = WireJson.object();
        out.put("source", json.path("source").asText());
        // asInt reads a missing version as 0.
        out.put("inventoryVersion", json.path("version").asInt());
        out.put("statement", json.path("statement").asText());
        out.put("items", nodes.size());
        ArrayNode families = out.putArray("families");
        for (Family family : this.families) {
            families.add(family(family, buckets.get(family.id())));
        }
        out.set("open", openItems);
        return out;
    }

    /**
     * A node can carry notes about a second family without changing where its
     * outcome lives. Those notes are added as a PARTIAL item to that second
     * family.
     */
    private void secondary(SessionImports.Node node, Family primary,
                           Map<String, List<ObjectNode>> buckets) {
        for (Family family : families) {
            // Families without note prefixes can never receive secondary items, so they are
            // skipped before matching.
            if (family == primary || family.notes().isEmpty()) {
                continue;
            }
            // Example: family notes [alarm] and node notes [alarm: priority lost, history] give
            // one PARTIAL item whose only reason is the first note.
            List<String> about = reasons(node.notes(), family.notes());
            if (!about.isEmpty()) {
                buckets.get(family.id()).add(item(node, "PARTIAL", about));
            }
        }
    }

    private static ObjectNode item(SessionImports.Node node, String outcome,
                                   List<String> reasons) {
        ObjectNode item = WireJson.object();
        item.put("path", node.path());
        item.put("kind", node.kind());
        item.put("outcome", outcome);
        ArrayNode list = item.putArray("reasons");
        reasons.forEach(list::add);
        return item;
    }

    /**
     * The notes starting with one of the given prefixes and containing a colon;
     * {@code null} selects every note.
     */
    private static List<String> reasons(List<String> notes, List<String> prefixes) {
        var out = new ArrayList<String>();
        for (String note : notes) {
            if (prefixes == null) {
                out.add(note);
            } else {
                for (String prefix : prefixes) {
                    // A note equal to the prefix, or prefixed but without a colon, never counts;
                    // break keeps a note from being added once per matching prefix.
                    if (note.startsWith(prefix) && note.contains(":")) {
                        out.add(note);
                        break;
                    }
                }
            }
        }
        return out;
    }

    private static ObjectNode family(Family family, List<ObjectNode> items) {
        ObjectNode node = WireJson.object();
        node.put("id", family.id());
        node.put("title", family.title());
        node.put("status", family.status());
        node.put("translator", family.translator());
        node.put("oracle", family.oracle());
        ArrayNode differences = node.putArray("differences");
        family.differences().forEach(differences::add);
        // Only these three outcomes are counted; an item with any other outcome is still listed
        // but adds to no count.
        node.put("converted", count(items, "CONVERTED"));
        node.put("partial", count(items, "PARTIAL"));
        node.put("unsupported", count(items, "UNSUPPORTED"));
        ArrayNode list = node.putArray("items");
        items.forEach(list::add);
        return node;
    }

    private static int count(List<ObjectNode> items, String outcome) {
        int n = 0;
        for (ObjectNode item : items) {
            if (item.path("outcome").asText().equals(outcome)) {
                n++;
            }
        }
        return n;
    }

    /**
     * A markdown rendering of the family table, generated from the loaded
     * families.
     */
    public String markdown() {
        var out = new StringBuilder();
        out.append("| Family | Status | Translator | Oracle | Known differences |\n");
        out.append("| --- | --- | --- | --- | --- |\n");
        for (Family family : families) {
            out.append("| ").append(cell(family.title()));
            out.append(" | ").append(family.status());
            out.append(" | ").append(cell(family.translator()));
            out.append(" | ").append(cell(family.oracle()));
            // All differences share one cell, joined with semicolons.
            out.append(" | ").append(cell(String.join("; ", family.differences())));
            out.append(" |\n");
        }
        return out.toString();
    }

    private static String cell(String text) {
        // Escaping pipes keeps a value from ending its markdown table cell early.
        return text.replace("|", "\\|");
    }
}
