/*
 * A fixed lookup table from Perspective component type names to the renderer's component types.
 * Each entry also lists the properties carried across, with their renamed keys. kind builds an
 * exact entry, and loose builds one with a note describing what is lost. of is the lookup and
 * returns null for anything not listed. Map.ofEntries rejects a duplicate key when the class
 * loads, so each Ignition type appears exactly once.
 */
package com.rennerio.scadaops.kernel.ignition;

import java.util.Map;
import java.util.Set;

/**
 * Perspective component types mapped to the renderer's vocabulary, with
 * property names as tables rather than guesses. Entries carrying a note
 * convert with a loss the import reports.
 */
final class PerspectiveComponents {

    /** One Ignition component type the renderer can represent. */
    record Kind(String type, Map<String, String> props, String note) {

        /**
         * Decided by the renderer type's prefix, so coordinate, flex and tab containers all count,
         * including the column and breakpoint ones that become flex.
         */
        boolean container() { return type.startsWith("container."); }
    }

    /**
     * Shared property maps keyed by Ignition property name, with the renderer name as the value;
     * RANGE serves every component whose value lies between a min and a max.
     */
    private static final Map<String, String> VALUE = Map.of("value", "value");
    private static final Map<String, String> RANGE = Map.of("value", "value", "min", "min", "max", "max");
    /**
     * Several Ignition types may map to one renderer type: label and markdown both become
     * display.label, with markdown's source renamed to text.
     */
    static final Map<String, Kind> TYPES = Map.ofEntries(
        // ── containers ────────────────────────────────────────────────────
        kind("ia.container.coord", "container.coordinate", Map.of()),
        kind("ia.container.flex", "container.flex", Map.of("direction", "direction")),
        loose("ia.container.column", "container.flex", Map.of(), "a column container becomes a flex column"),
        loose("ia.container.breakpt", "container.flex", Map.of(), "a breakpoint container becomes a flex column"),
        kind("ia.container.tab", "container.tabs", Map.of()),

        // ── display ───────────────────────────────────────────────────────
        kind("ia.display.label", "display.label", Map.of("text", "text")),
        loose("ia.display.markdown", "display.label", Map.of("source", "text"),
            "markdown is shown as plain text"),
        kind("ia.display.led-display", "display.led", VALUE),
        kind("ia.display.image", "display.image", Map.of("source", "src")),
        kind("ia.display.progress", "display.progress", RANGE),
        kind("ia.display.cylindrical-tank", "symbol.tank", RANGE),
        kind("ia.chart.gauge", "display.gauge", RANGE),
        kind("ia.chart.simple-gauge", "display.gauge", RANGE),
        kind("ia.display.table", "display.table", Map.of("data", "rows")),

        // Trend series are not carried over.
        loose("ia.chart.timeseries", "display.trend", Map.of(),
            "the trend's series are not migrated: add its signals in the designer"),
        loose("ia.chart.powerchart", "display.trend", Map.of(),
            "the trend's series are not migrated: add its signals in the designer"),

        kind("ia.display.alarmstatustable", "display.alarmTable", Map.of()),

        // ── views ─────────────────────────────────────────────────────────
        kind("ia.display.view", "view.embed", Map.of()),
        loose("ia.display.flex-repeater", "data.repeater", Map.of(),
            "a repeater repeats model instances in SCADAOps: set its model type in the designer"),

        // ── inputs ────────────────────────────────────────────────────────
        kind("ia.input.button", "input.button", Map.of("text", "text")),
        kind("ia.input.text-field", "input.textField", Map.of("text", "value")),
        kind("ia.input.numeric-entry-field", "input.numeric", RANGE),
        kind("ia.input.toggle-switch", "input.toggle", Map.of("selected", "value")),
        kind("ia.input.checkbox", "input.checkbox", Map.of("selected", "value", "text", "label")),
        kind("ia.input.slider", "input.slider", RANGE),
        kind("ia.input.dropdown", "input.dropdown", Map.of("value", "value", "options", "options")),
        loose("ia.input.multi-state-button", "display.multiState", VALUE,
            "a multi-state button becomes a multi-state indicator: it does not write"));

    /** Component types seen in example exports. */
    static final Set<String> SEEN_IN_EXAMPLES = Set.of(
        "ia.container.coord", "ia.container.flex", "ia.display.label",
        "ia.display.flex-repeater",
        "ia.input.button", "ia.input.text-field",
        "ia.display.alarmstatustable",
        "ia.chart.timeseries", "ia.chart.gauge");

    private PerspectiveComponents() { }

    /**
     * Exact conversion: the null note is what marks an entry as lossless.
     */
    private static Map.Entry<String, Kind> kind(String ignition, String type, Map<String, String> props) {
        return Map.entry(ignition, new Kind(type, props, null));
    }

    /**
     * A non-null note marks the conversion as lossy.
     */
    private static Map.Entry<String, Kind> loose(String ignition, String type, Map<String, String> props, String note) {
        return Map.entry(ignition, new Kind(type, props, note));
    }

    /** Null for unknown types. */
    static Kind of(String type) {
        // The null check is needed because maps built by Map.ofEntries throw NullPointerException
        // on a null key lookup instead of returning null.
        return type == null ? null : TYPES.get(type);
    }
}
