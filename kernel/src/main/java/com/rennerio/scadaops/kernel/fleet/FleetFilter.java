/*
 * Holds the fleet pane's optional filters, read from query parameters and tested against inventory
 * entries. parse trims every value, turns blanks into null and splits the label into a key and an
 * optional value. Malformed labels and unknown freshness names are refused with
 * INVALID_CONFIGURATION. apply first gives each inventory entry its labels, then drops the entries
 * that fail any set filter. It edits the inventory node in place and returns that same node.
 */
package com.rennerio.scadaops.kernel.fleet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rennerio.scadaops.sdk.Failure;

/**
 * The fleet pane's filters, applied to what the inventory knows — server-side,
 * because one screen per filtered gateway does not scale to a plant.
 *
 * @param environment expected value, ignoring case
 * @param freshness   LIVE, STALE or UNREACHABLE
 * @param labelKey    {@code label=key:value}, or a key alone for mere presence
 * @param labelValue  optional; null matches presence only
 * @param module      a module id the gateway declared, ignoring case
 * @param version     a version prefix: {@code 1.8} matches {@code 1.8.0}
 * @param text        case-insensitive substring over names, ids and environment
 */
public record FleetFilter(String environment,
                          FleetInventory.Freshness freshness,
                          String labelKey,
                          String labelValue,
                          String module,
                          String version,
                          String text) {

    /**
     * A filter with every field null; empty compares against it.
     */
    public static final FleetFilter NONE = new FleetFilter(null, null, null, null, null, null, null);

    /**
     * Reads the filters carried as query parameters. A freshness that names no
     * real freshness is refused rather than ignored: a panel that believes it
     * filtered when it matched nothing is the lie this screen exists to prevent.
     */
    public static FleetFilter parse(java.util.function.Function<String, String> param) {
        String label = blankToNull(param.apply("label"));
        String labelKey = null;
        String labelValue = null;
        if (label != null) {
            // "env:prod" gives key "env" and value "prod", and "env" alone gives key "env" with a
            // null value. "env:" gives an empty value, which only an empty label value matches.
            // ":prod" leaves the key empty and is refused.
            int colon = label.indexOf(':');
            labelKey = colon < 0 ? label : label.substring(0, colon).trim();
            labelValue = colon < 0 ? null : label.substring(colon + 1).trim();
            if (labelKey.isEmpty()) {
                throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                        "label must be key or key:value");
            }
        }
        // blankToNull trims each value and turns a blank or absent parameter into null, so a blank
        // query parameter sets no filter.
        return new FleetFilter(
                blankToNull(param.apply("environment")),
                freshness(blankToNull(param.apply("freshness"))),
                labelKey, labelValue,
                blankToNull(param.apply("module")),
                blankToNull(param.apply("version")),
                blankToNull(param.apply("text")));
    }

    private static FleetInventory.Freshness freshness(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Accepts any case, so "live" parses as LIVE; any other name throws Failure instead of
            // filtering to nothing.
            return FleetInventory.Freshness.valueOf(value.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            throw new Failure(Failure.Code.INVALID_CONFIGURATION,
                    "freshness must be LIVE, STALE or UNREACHABLE");
        }
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** True when no filter is set. */
    public boolean empty() {
        // Record equality compares every component, so the filter is empty only when all seven are
        // null.
        return equals(NONE);
    }

    /**
     * Whether the gateway the inventory entry describes passes every filter.
     * Judged from the entry, which is what the operator sees.
     */
    public boolean matches(JsonNode entry) {
        // Every filter must pass, and evaluation stops at the first one that fails.
        return environmentMatches(entry)
                && freshnessMatches(entry)
                && labelMatches(entry)
                && moduleMatches(entry)
                && versionMatches(entry)
                && textMatches(entry);
    }

    private boolean environmentMatches(JsonNode entry) {
        if (environment == null) {
            return true;
        }
        return environment.equalsIgnoreCase(entry.path("environment").asText(""));
    }

    private boolean freshnessMatches(JsonNode entry) {
        if (freshness == null) {
            return true;
        }
        return freshness.name().equals(entry.path("freshness").asText());
    }

    private boolean labelMatches(JsonNode entry) {
        if (labelKey == null) {
            return true;
        }
        JsonNode value = entry.path("labels").path(labelKey);
        // The label must be present as text; a missing key, or a number or object value, fails
        // even a presence-only filter. A value filter compares exactly, with case, unlike
        // environment.
        if (!value.isTextual()) {
            return false;
        }
        return labelValue == null || labelValue.equals(value.textValue());
    }

    private boolean moduleMatches(JsonNode entry) {
        if (module == null) {
            return true;
        }
        for (JsonNode m : entry.path("modules")) {
            if (module.equalsIgnoreCase(m.path("moduleId").asText())) {
                return true;
            }
        }
        return false;
    }

    private boolean versionMatches(JsonNode entry) {
        if (version == null) {
            return true;
        }
        String reported = entry.path("version").asText("");
        // Matches whole version segments: "1.8" matches "1.8" and "1.8.0" but not "1.80".
        return reported.equals(version) || reported.startsWith(version + ".");
    }

    private boolean textMatches(JsonNode entry) {
        if (text == null) {
            return true;
        }
        String needle = text.toLowerCase(java.util.Locale.ROOT);
        // The search is over identity fields only; labels and modules are not searched.
        for (String field : new String[]{"name", "linkName", "gatewayId", "linkId", "environment"}) {
            String value = entry.path(field).asText("");
            if (value.toLowerCase(java.util.Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Attaches each entry's labels and prunes the entries that do not match, so
     * the label filter matches on the labels the list shows.
     */
    public ObjectNode apply(ObjectNode inventory, java.util.function.Function<String, java.util.Map<String, String>> labels) {
        // Mutates the given inventory: entries gain labels, and the gateways array is replaced by
        // the array of kept entries.
        com.fasterxml.jackson.databind.node.ArrayNode gateways =
                (com.fasterxml.jackson.databind.node.ArrayNode) inventory.get("gateways");
        com.fasterxml.jackson.databind.node.ArrayNode kept = gateways.arrayNode();
        for (JsonNode entry : gateways) {
            ObjectNode node = (ObjectNode) entry;
            // Labels are attached before matching because the label filter reads the entry's
            // labels field.
            attachLabels(node, labels);
            if (matches(entry)) {
                kept.add(entry);
            }
        }
        inventory.set("gateways", kept);
        return inventory;
    }

    private static void attachLabels(ObjectNode entry,
                                     java.util.function.Function<String, java.util.Map<String, String>> labels) {
        // Labels are looked up by link id first, then by gateway id.
        java.util.Map<String, String> found = labelsOf(entry.path("linkId"), labels);
        if (found.isEmpty()) {
            found = labelsOf(entry.path("gatewayId"), labels);
        }
        // When neither id has labels, the entry is left as it is, including any labels it already
        // had.
        if (found.isEmpty()) {
            return;
        }
        // putObject replaces any labels already on the entry with the looked-up ones.
        ObjectNode node = entry.putObject("labels");
        found.forEach(node::put);
    }

    private static java.util.Map<String, String> labelsOf(JsonNode id,
                                                          java.util.function.Function<String, java.util.Map<String, String>> labels) {
        if (!id.isTextual()) {
            return java.util.Map.of();
        }
        java.util.Map<String, String> found = labels.apply(id.textValue());
        // A lookup that returns null counts as no labels, which lets attachLabels fall back to the
        // gateway id.
        return found == null ? java.util.Map.of() : found;
    }
}
